package com.quaretix.crt

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.camera.core.SurfaceRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService

internal val PanelBg = Color(0xFF0E1422)
private val BorderCol = Color(0xFF1E2B45)
internal val CyanVfd = Color(0xFF00E5FF)
private val TextMain = Color(0xFFE4EEF8)

// Surface request handling for BroadcastStudioScreen's camera binding: sizes the camera
// SurfaceTexture to the request and forwards aspect and sensor rotation to the active renderer.
private fun bindCameraSurfaceRequest(
    st: SurfaceTexture,
    context: Context,
    exec: ExecutorService,
    activeRendererState: MutableState<LiveCamcorderGlRenderer?>,
    req: SurfaceRequest
) {
    // The buffer size must be set before the Surface is created so camera frames arrive at the
    // requested resolution.
    st.setDefaultBufferSize(req.resolution.width, req.resolution.height)
    activeRendererState.value?.setCameraAspect(req.resolution.width, req.resolution.height)
    // Rotation can change after binding; each update is delivered on the main thread and dropped
    // while no renderer is active.
    req.setTransformationInfoListener(ContextCompat.getMainExecutor(context)) { info ->
        activeRendererState.value?.setCameraSensorRotation(info.rotationDegrees)
    }
    val surface = Surface(st)
    // Only the Surface is released when the camera finishes with it, on exec; the SurfaceTexture
    // stays owned by the caller.
    req.provideSurface(surface, exec) { surface.release() }
}

/**
 * Always posts, even from the main thread, so the block runs later rather than inline.
 */
internal fun runOnUiThreadFallback(ctx: Context, block: () -> Unit) {
    ContextCompat.getMainExecutor(ctx).execute { block() }
}

@Composable
fun CompactChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (selected) CyanVfd.copy(alpha = 0.16f) else PanelBg)
            .border(1.dp, if (selected) CyanVfd else BorderCol, RoundedCornerShape(7.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp)
    ) {
        Text(
            text = label,
            color = if (selected) Color(0xFF7DF9FF) else TextMain,
            fontSize = 10.5.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            fontFamily = FontFamily.Monospace
        )
    }
}
