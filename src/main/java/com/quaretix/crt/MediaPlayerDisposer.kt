/*
 * Releases the held MediaPlayer when its DisposableEffect leaves composition, and ignores any
 * exception release throws.
 */
package com.quaretix.crt

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MediaPlayerDisposer(
    private val mediaPlayerHolder: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { mediaPlayerHolder.value?.release() }
    }
}
