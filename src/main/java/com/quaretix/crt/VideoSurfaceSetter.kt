/*
 * Stores the renderer's video SurfaceTexture into Compose state, so gallery video can play into
 * it.
 */
package com.quaretix.crt

import android.graphics.SurfaceTexture
import androidx.compose.runtime.MutableState

class VideoSurfaceSetter(
    private val videoSurfaceTex: MutableState<SurfaceTexture?>,
) : (SurfaceTexture) -> Unit {
    override fun invoke(st: SurfaceTexture) {
        videoSurfaceTex.value = st
    }
}
