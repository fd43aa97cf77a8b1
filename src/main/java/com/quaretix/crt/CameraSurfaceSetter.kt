/*
 * Stores the renderer's camera SurfaceTexture into Compose state, and is passed on as a plain
 * callback.
 */
package com.quaretix.crt

import android.graphics.SurfaceTexture
import androidx.compose.runtime.MutableState

class CameraSurfaceSetter(
    private val cameraSurfaceTex: MutableState<SurfaceTexture?>,
) : (SurfaceTexture) -> Unit {
    override fun invoke(st: SurfaceTexture) {
        cameraSurfaceTex.value = st
    }
}
