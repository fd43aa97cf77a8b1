/*
 * Takes a finished recording's uri and name from any thread and posts a SavedNoticeAction to the
 * main thread, where it writes state and shows the toast.
 */
package com.quaretix.crt

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

class SavedRecordingHandler(
    private val ctx: Context,
    private val lastSavedUri: MutableState<Uri?>,
    private val lastSavedName: MutableState<String?>,
) : (Uri?, String) -> Unit {
    override fun invoke(uri: Uri?, name: String) {
        runOnUiThreadFallback(
            ctx,
            SavedNoticeAction(uri, name, ctx, lastSavedUri, lastSavedName),
        )
    }
}
