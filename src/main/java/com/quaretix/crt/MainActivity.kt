package com.quaretix.crt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.SurfaceTexture
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Single-Activity app: hosts QuareTix's Compose UI.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is the QuareTixApp composable, and nothing else is set here.
        setContent {
            QuareTixApp()
        }
    }
}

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
    val activeRendererState = remember { mutableStateOf<LiveCamcorderGlRenderer?>(null) }
    var activeRenderer by activeRendererState
    val cameraSurfaceTexState = remember { mutableStateOf<SurfaceTexture?>(null) }
    var cameraSurfaceTex by cameraSurfaceTexState
    val videoSurfaceTexState = remember { mutableStateOf<SurfaceTexture?>(null) }
    var videoSurfaceTex by videoSurfaceTexState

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
                        bindCameraSurfaceRequest(st, context, exec, activeRendererState, req)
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

    val permissionLauncher = rememberLauncherForActivityResult(RequestMultiplePermissions()) {
        hasCameraPerm = it[Manifest.permission.CAMERA] == true
        hasAudioPerm = it[Manifest.permission.RECORD_AUDIO] == true
    }
    LaunchedEffect(Unit) {
        fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PERMISSION_GRANTED
        hasCameraPerm = granted(Manifest.permission.CAMERA)
        hasAudioPerm = granted(Manifest.permission.RECORD_AUDIO)
        if (!hasCameraPerm || !hasAudioPerm) {
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        }
    }
    LaunchedEffect(cameraSurfaceTex, hasCameraPerm, sourceKind, useFrontCam) {
        if (sourceKind == SourceKind.CAMERA) bindCamera(useFrontCam)
    }

    Column(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { ctx ->
                GLSurfaceView(ctx).apply {
                    setEGLContextClientVersion(2)
                    val renderer = LiveCamcorderGlRenderer(
                        ctx, CameraSurfaceSetter(cameraSurfaceTexState), VideoSurfaceSetter(videoSurfaceTexState),
                    )
                    setRenderer(renderer)
                    activeRenderer = renderer
                }
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f),
            update = {
                activeRenderer?.let { r ->
                    r.params = params
                    r.source = sourceKind
                    r.frontCam = useFrontCam
                    r.rotationSteps = rotationSteps
                    r.stains = magnetStains
                    r.powerOn = crtPowerOn
                    r.wipeEnabled = wipeEnabled
                    r.wipePos = wipePos
                }
            },
        )
    }
}

@Composable
fun QuareTixApp() {
    MaterialTheme {
        BroadcastStudioScreen()
    }
}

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

// --- color palette ---------------------------------------------------------
private val MintPhosphor = Color(0xFF2EFF82)

// Label and percentage readout above a 0..1 slider.
@Composable
fun RackSlider(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label, color = TextMain, fontSize = 11.sp)
            // The readout uses the unclamped value and truncates toward zero, so 0.996 shows "99%"
            // and 1.2 shows "120%" while the thumb sits at the end.
            Text("${(value * 100).toInt()}%", color = MintPhosphor,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // The clamp keeps an out-of-range value drawable; the caller's value itself is left
        // unchanged.
        Slider(
            value = value.coerceIn(0f, 1f),
            onValueChange = onValueChange,
            modifier = Modifier.height(26.dp),
            valueRange = 0f..1f
        )
    }
}
