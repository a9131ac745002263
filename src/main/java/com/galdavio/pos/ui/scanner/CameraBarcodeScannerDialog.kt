package com.galdavio.pos.ui.scanner

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.galdavio.pos.ui.components.systemBarHeights
import com.galdavio.pos.ui.i18n.Text
import kotlinx.coroutines.delay

/**
 * Fullscreen camera barcode scanner with a live viewfinder, a torch toggle and a
 * keyboard fallback for typing a code by hand.
 *
 * **Single shot** (default): delivers the first good read, plays the
 * `ScanFeedback` cue and closes.
 *
 * **Continuous** (`continuous = true`): keeps scanning after each read and shows a
 * "Done" button with the running total.
 */
@Composable
fun CameraBarcodeScannerDialog(
    onBarcodeScanned: (String) -> Unit,
    onDismiss: () -> Unit,
    title: String = "Scan a barcode",
    continuous: Boolean = false,
    note: ScanNote? = null,
    /** When set and [note] flagged the code unknown, the scanner shows an
     *  [UnknownBarcodeBanner] instead of the status chip. */
    onAddUnknown: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val (statusBar, navBarOnly) = systemBarHeights()
    // The bottom controls are padded by this sum of both bar heights, with a floor of 32dp.
    val navBar = statusBar + navBarOnly
    var torch by remember { mutableStateOf(false) }
    // On-screen fallback for typing a code by hand.
    var typing by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }
    var count by remember { mutableIntStateOf(0) }
    // Set once a single-shot scanner has delivered, so later reads are ignored.
    var done by remember { mutableStateOf(false) }
    // Number of accepted reads reported through [note].
    var added by remember { mutableIntStateOf(0) }
    // Once set, this stays set. From then on the button shows `added` instead of the local read
    // count.
    var sawNote by remember { mutableStateOf(false) }
    // Keyed on the note's timestamp, so each distinct `at` is counted once. A later note with the
    // same `at` is not counted again, and a null note changes nothing. A note already present on
    // first composition is counted.
    LaunchedEffect(note?.at) {
        if (note != null) {
            sawNote = true
            if (note.ok) {
                added++
            }
        }
    }
    // Prefer the caller's accepted count once it reports notes; otherwise the local read count.
    val shownCount = if (sawNote) added else count

    // Map a detected code to the caller. A single-shot scanner closes on the
    // first good read; continuous keeps going.
    fun deliver(code: String) {
        // The camera can report further reads before the dialog has closed. This guard drops them
        // after a single-shot delivery.
        if (done) return
        // The caller always receives the code before the count changes. Only single-shot mode
        // plays the feedback cue here.
        onBarcodeScanned(code)
        count++
        if (!continuous) {
            done = true
            // The cue plays before dismissal, while the context is still in use.
            ScanFeedback.ok(context)
            onDismiss()
        }
    }

    // Outside taps never close the dialog. Back and the close button still call onDismiss.
    // usePlatformDefaultWidth is off so that fillMaxSize can span the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = true
        )
    ) {
        // Fullscreen camera.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .imePadding() // lift the bottom controls above an open keyboard
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    // Keep the camera view from collapsing to nothing.
                    .heightIn(min = 68.dp)
            ) {
                // Camera reads and typed entries both go through deliver, so both are bound by the
                // same single-shot guard.
                LiveBarcodeCamera(::deliver, Modifier.fillMaxSize(), torchOn = torch)
                // Children of a Box stack in order, so the dim overlay sits above the feed and
                // below the header row.
                Viewfinder()
                // Header: close · title · torch.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RoundButton(Icons.Default.Close, "Close", onDismiss)
                    Text(
                        text = title,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
                    )
                    RoundButton(
                        if (torch) Icons.Default.FlashlightOn else Icons.Default.FlashlightOff,
                        "Torch"
                    ) { torch = !torch }
                }
            }

            // Bottom controls, held clear of the navigation bar.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = maxOf(navBar, 32.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An unknown code with an add handler gets an actionable banner;
                // otherwise the status chip.
                val unknown = note?.takeIf { !it.ok }?.unknownCode
                // The banner needs both an unknown code and an add handler. A failed note without
                // an unknown code, or a missing handler, falls back to the chip.
                if (unknown != null && onAddUnknown != null) {
                    UnknownBarcodeBanner(unknown, { onAddUnknown(unknown) }, onDismiss)
                } else {
                    ScanNoteChip(
                        note,
                        if (continuous) "Point at a barcode \u2014 each one is added" else "Point at a barcode"
                    )
                }

                // Keyboard fallback.
                val typeFocus = remember { FocusRequester() }
                if (typing) {
                    Surface(
                        color = Color.White,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Row(
                            modifier = Modifier.padding(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            OutlinedTextField(
                                value = typed,
                                onValueChange = { typed = it },
                                modifier = Modifier.weight(1f).focusRequester(typeFocus),
                                singleLine = true,
                                placeholder = { Text("Type the barcode") },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(
                                    onDone = {
                                        typed.trim().takeIf(String::isNotEmpty)?.let(::deliver)
                                    }
                                )
                            )
                            // isNotBlank matches the trim-and-nonempty check, so the button is
                            // never enabled for input that would be dropped.
                            TextButton(
                                enabled = typed.isNotBlank(),
                                onClick = { typed.trim().takeIf(String::isNotEmpty)?.let(::deliver) }
                            ) {
                                Text("Add")
                            }
                        }
                        // Focus the field as soon as it appears.
                        LaunchedEffect(typeFocus) { typeFocus.requestFocus() }
                    }
                }

                // "Type a barcode" (swap to manual entry) and, in continuous mode, "Done".
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Once manual entry opens, this toggle is hidden. Nothing here sets typing
                    // back to false.
                    if (!typing) {
                        OutlinedButton(
                            onClick = { typing = true },
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White)
                        ) {
                            Text("Type a barcode")
                        }
                    }
                    if (continuous) {
                        Button(onClick = onDismiss) {
                            // Reflects caller-accepted reads when notes arrive, otherwise every
                            // delivered read.
                            Text("Done ($shownCount)")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The scan feed, embeddable as a panel inside a screen rather than a fullscreen
 * modal: no dialog and no own close/title chrome. [actions] sits at the top-right
 * edge of the camera view, and a compact status chip sits over the bottom of the feed.
 */
@Composable
fun ScanPanel(
    onCode: (String) -> Unit,
    note: ScanNote?,
    modifier: Modifier = Modifier,
    frontCamera: Boolean = false,
    active: Boolean = true,
    hint: String = "Show a barcode to the camera",
    actions: @Composable RowScope.() -> Unit = {},
) {
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black)) {
        // When inactive, the camera is told to stop and the chip's idle line switches to the
        // paused text below.
        LiveBarcodeCamera(onCode, Modifier.fillMaxSize(), front = frontCamera, active = active)
        // Caller-supplied controls, right-aligned along the top edge.
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopEnd).padding(6.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
            content = actions,
        )
        // Compact status / idle hint over the bottom of the feed.
        androidx.compose.foundation.layout.Box(Modifier.align(Alignment.BottomCenter).padding(8.dp)) {
            ScanNoteChip(note, idle = if (active) hint else "Paused while taking payment")
        }
    }
}

/**
 * A fading status chip: shows the latest read (✓ ok / ⚠ not ok) briefly,
 * else a quiet idle prompt.
 */
@Composable
fun ScanNoteChip(note: ScanNote?, idle: String) {
    // Only a note posted after this chip appeared may claim the line; an older
    // one shows the idle prompt instead.
    val mountedAt = remember { System.currentTimeMillis() }
    // Recomputed for each new note. A note timestamped before this chip was mounted starts stale
    // and never shows, and neither does a null note.
    var fresh by remember(note) { mutableStateOf(note != null && note.at >= mountedAt) }
    // A new note restarts this effect and cancels the pending delay, so each fresh note gets a
    // full 3.5 seconds.
    LaunchedEffect(note) {
        if (fresh) {
            delay(3500)
            fresh = false
        }
    }
    // Null once stale, and the idle prompt takes the line.
    val shown = note.takeIf { fresh }
    Surface(color = Color.Black.copy(alpha = .7f), shape = RoundedCornerShape(20.dp)) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (shown != null) {
                val ok = shown.ok
                Icon(
                    if (ok) Icons.Default.CheckCircle else Icons.Default.ErrorOutline,
                    contentDescription = null,
                    tint = Color(if (ok) 0xFF7FD69B else 0xFFFF9F94),
                    modifier = Modifier.size(18.dp)
                )
                // The gap exists only alongside the icon, so the idle text sits flush.
                Spacer(Modifier.width(8.dp))
            }
            Text(
                shown?.text ?: idle,
                color = Color.White,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun RoundButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // This is a 44dp circular touch target. The label doubles as the icon's content description
    // for accessibility.
    Surface(
        shape = CircleShape,
        color = Color.Black.copy(alpha = 0.5f),
        modifier = Modifier.size(44.dp),
        onClick = onClick
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = label, tint = Color.White)
        }
    }
}

/**
 * Dims the camera view and cuts a centred, rounded window clear of it,
 * outlined in white.
 */
@Composable
private fun Viewfinder() {
    // Offscreen compositing makes the BlendMode.Clear cut below erase only this canvas's own dim
    // layer, so the camera shows through the window; drawn straight onto the screen, the cut would
    // also clear the camera feed beneath it.
    Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
        // The window is 75% of the width, capped at 460dp, and 0.55 times as tall. A 400dp-wide
        // view gives 300 by 165dp; an 800dp-wide view hits the cap at 460 by 253dp.
        val w = (size.width * 0.75f).coerceAtMost(460.dp.toPx())
        val h = w * 0.55f
        // Centred on both axes. When the view is shorter than the window, y goes negative and the
        // window spills past the top.
        val topLeft = Offset((size.width - w) / 2, (size.height - h) / 2)
        // Dim everything...
        drawRect(Color.Black.copy(alpha = 0.45f))
        // ...then cut the window clear.
        drawRoundRect(
            color = Color.Transparent,
            topLeft = topLeft,
            size = Size(w, h),
            cornerRadius = CornerRadius(16.dp.toPx()),
            blendMode = BlendMode.Clear,
        )
        // A stroke is centred on its path, so half of this 2dp outline lies inside the cleared
        // window.
        val stroke = 2.dp.toPx()
        drawRoundRect(
            color = Color.White.copy(alpha = 0.9f),
            topLeft = topLeft,
            size = Size(w, h),
            cornerRadius = CornerRadius(16.dp.toPx()),
            style = Stroke(width = stroke),
        )
    }
}
