package com.quaretix.crt

import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

@Composable
fun BroadcastStudioScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    var hasCameraPerm by remember { mutableStateOf(false) }
    var hasAudioPerm by remember { mutableStateOf(false) }
    var params by remember { mutableStateOf(QuareTixParameters()) }
    var sourceKind by remember { mutableStateOf(SourceKind.CAMERA) }
    var useFrontCam by remember { mutableStateOf(false) }
    var rotationSteps by remember { mutableIntStateOf(0) }
    var isRecording by remember { mutableStateOf(false) }
    var stompImpulse by remember { mutableStateOf(false) }
    var magnetMode by remember { mutableStateOf(false) }
    var crtPowerOn by remember { mutableStateOf(true) }
    var wipeEnabled by remember { mutableStateOf(false) }
    var wipePos by remember { mutableFloatStateOf(0f) }
    var magnetStains by remember { mutableStateOf<List<MagnetStain>>(emptyList()) }
    var selectedTab by remember { mutableIntStateOf(0) }
    var lastSavedUri by remember { mutableStateOf<Uri?>(null) }
    var lastSavedName by remember { mutableStateOf<String?>(null) }
    var activeRenderer by remember { mutableStateOf<LiveCamcorderGlRenderer?>(null) }
    var cameraSurfaceTex by remember { mutableStateOf<SurfaceTexture?>(null) }
    var videoSurfaceTex by remember { mutableStateOf<SurfaceTexture?>(null) }

    fun bindCamera(useFront: Boolean) {
        // Without a texture there is nothing to render into, so binding waits until one exists.
        val st = cameraSurfaceTex ?: return
        if (!hasCameraPerm) {
            return
        }
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, the thread CameraX requires for binding to a
        // lifecycle.
        future.addListener(
            {
                try {
                    val provider = future.get()
                    val preview = Preview.Builder().build()
                    val exec = Executors.newSingleThreadExecutor()
                    preview.setSurfaceProvider(exec) { req ->
                        st.setDefaultBufferSize(req.resolution.width, req.resolution.height)
                        val surface = Surface(st)
                        // A fresh Surface wraps the texture for each request and is released once
                        // the camera reports it is finished with it.
                        req.provideSurface(surface, exec) { surface.release() }
                    }
                    // All use cases are cleared first, so switching between front and back cameras
                    // leaves only the new preview bound.
                    provider.unbindAll()
                    val selector =
                        if (useFront) {
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        } else {
                            CameraSelector.DEFAULT_BACK_CAMERA
                        }
                    // The camera then opens and closes with the screen's lifecycle.
                    provider.bindToLifecycle(lifecycleOwner, selector, preview)
                } catch (e: Throwable) {
                    // Camera unavailable; the preview stays unbound.
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }
}
