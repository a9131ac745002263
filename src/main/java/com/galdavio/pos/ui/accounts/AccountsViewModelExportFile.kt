/*
 * Downloads an accounting export through the view model's api and saves it in the cache's exports
 * folder. The network call, the body read and the file write each turn an IOException into a
 * logged, failed Result with a message for the user.
 */
package com.galdavio.pos.ui.accounts

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Download a backend export and write it into the app's cache directory,
 * returning the local [File].
 *
 * [path] is the API path *after* `api/v1/accounting/`.
 */

suspend fun AccountsViewModel.exportFile(path: String, context: Context, fileName: String): Result<File> {
    val res = try {
        api.downloadAccountsFile("api/v1/accounting/$path")
    } catch (e: IOException) {
        Log.w("Accounts", "export download failed", e)
        return Result.failure(IllegalStateException("Can't reach the server — nothing was exported."))
    }
    val bytes = try {
        val body = res.body()
        // An error status or a missing body fails with the server's error text, and no file is
        // written.
        if (!res.isSuccessful || body == null) {
            return Result.failure(IllegalStateException(errorText(res)))
        }
        // Reading the body streams from the network, so it can still throw after a successful
        // response.
        body.bytes()
    } catch (e: IOException) {
        Log.w("Accounts", "export download failed", e)
        return Result.failure(IllegalStateException("Can't reach the server — nothing was exported."))
    }
    return try {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        val file = File(dir, fileName)
        // The same fileName overwrites the earlier export.
        file.writeBytes(bytes)
        Result.success(file)
    } catch (e: IOException) {
        Log.w("Accounts", "export write failed", e)
        Result.failure(IllegalStateException("Couldn't save the file on this phone. Check its free space and try again."))
    }
}
