package com.galdavio.pos.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Camera capture of an item photo, downscaled so the stored picture stays
 * small. The camera writes a full-res file through a FileProvider URI;
 * [prepare] turns it into a downscaled JPEG.
 */
object ItemPhoto {
    private const val MAX_SIDE = 800

    /** Where the camera should write the full-res capture — a FileProvider
     *  uri under cacheDir/item_photos/. */
    fun cameraTarget(context: Context): Pair<File, Uri> {
        val dir = File(context.cacheDir, "item_photos").apply { mkdirs() }
        // The file name is fixed, so each capture overwrites the previous one.
        val file = File(dir, "capture.jpg")
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", file,
        )
        return file to uri
    }

    /**
     * Downscale (inSampleSize), honour EXIF orientation, and re-encode the
     * captured image at [uri] to a JPEG of at most [MAX_SIDE]px. Returns the
     * JPEG bytes, or null if the file can't be read/decoded.
     */
    fun prepare(context: Context, uri: Uri): ByteArray? = runCatching {
        val resolver = context.contentResolver
        // Pass 1: bounds only, to choose a power-of-2 sample size (decode
        // cheap) without blowing memory on a full-res photo.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A non-positive width means the bounds pass couldn't decode the image, so prepare returns
        // null.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // Doubles only while both halved sides stay at least MAX_SIDE. For 4000×3000 this gives
        // sample 2 (2000×1500), because at 4 the height would be 750.
        while (bounds.outWidth / (sample * 2) >= MAX_SIDE &&
            bounds.outHeight / (sample * 2) >= MAX_SIDE) sample *= 2

        // Pass 2: decode at the sample size…
        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: return null

        // …then rotate to upright per EXIF (captures are often rotated).
        val degrees = resolver.openInputStream(uri)?.use {
            val o = ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL,
            )
            when (o) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        // Scale so the longest side is at most MAX_SIDE (inSampleSize only
        // halves), then rotate.
        val longest = maxOf(decoded.width, decoded.height)
        // Capped at 1 so small photos are never upscaled. For 2000×1500 this gives 0.4, so the
        // result is 800×600.
        val scale = minOf(1f, MAX_SIDE / longest.toFloat())
        // Scaling is applied first, then rotation. A 90° turn makes 800×600 become 600×800.
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(degrees) }
        // Filtering smooths the downscale.
        val out = Bitmap.createBitmap(
            decoded, 0, 0, decoded.width, decoded.height, matrix, true,
        )
        ByteArrayOutputStream().use { baos ->
            out.compress(Bitmap.CompressFormat.JPEG, 82, baos)
            baos.toByteArray()
        }
    }.getOrNull()
}
