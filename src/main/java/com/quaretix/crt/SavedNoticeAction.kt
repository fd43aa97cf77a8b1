/*
 * Runs on the main thread after a recording ends. It stores the uri and name in Compose state and
 * shows a long toast, worded as saved when the uri is non-null and as finished otherwise.
 */
package com.quaretix.crt

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

class SavedNoticeAction(
    private val uri: Uri?,
    private val name: String,
    private val ctx: Context,
    private val lastSavedUri: MutableState<Uri?>,
    private val lastSavedName: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        lastSavedUri.value = uri
        lastSavedName.value = name
        Toast.makeText(
            ctx,
            if (uri != null) "Saved $name to Movies/QuareTix" else "Recording finished ($name)",
            Toast.LENGTH_LONG,
        ).show()
    }
}
