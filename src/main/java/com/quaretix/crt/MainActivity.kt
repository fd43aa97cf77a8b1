/*
 * Builds the studio screen: a GL preview over a scrolling control rack, all driven by Compose
 * state held in BroadcastStudioScreen. Taps and slider moves change that state, and the
 * AndroidView update block copies it onto the active LiveCamcorderGlRenderer. Effects keyed on
 * that state bind the camera, stomp, or start and stop recording. The renderer hands its camera
 * and video SurfaceTextures back through setter objects into state, which in turn triggers camera
 * binding or gives MediaPlayer a surface for gallery video. ChipRow, CompactChip and RackSlider
 * only render values and report picks back through callbacks.
 */
package com.quaretix.crt

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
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

/**
 * Keeps every piece of studio state in remembered Compose state, so it survives recomposition but
 * not leaving the composition. Several values are held as MutableState objects as well as
 * delegated vars, because helper classes outside this function write into them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BroadcastStudioScreen() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Both start false and are set from checkSelfPermission in the first LaunchedEffect, then from
    // the permission dialog's result.
    var hasCameraPerm by remember { mutableStateOf(false) }
    var hasAudioPerm by remember { mutableStateOf(false) }
    // Each edit replaces this with a new value, so Compose sees a change and the update block
    // pushes it to the renderer.
    var params by remember { mutableStateOf(QuareTixParameters()) }
    var sourceKind by remember { mutableStateOf(SourceKind.CAMERA) }
    var useFrontCam by remember { mutableStateOf(false) }
    // Quarter turns, cycled 0..3 by the Rotate chip.
    var rotationSteps by remember { mutableIntStateOf(0) }
    var isRecording by remember { mutableStateOf(false) }
    // One-shot flag: the Stomp chip sets it true and the stomp effect resets it after calling
    // stomp.
    var stompImpulse by remember { mutableStateOf(false) }
    var magnetMode by remember { mutableStateOf(false) }
    var crtPowerOn by remember { mutableStateOf(true) }
    var wipeEnabled by remember { mutableStateOf(false) }
    var wipePos by remember { mutableFloatStateOf(0f) }
    // The state object itself is kept so StainDragHandler can append stains from the pointer
    // handler; the var below reads the same state.
    val magnetStainsState = remember { mutableStateOf<List<MagnetStain>>(emptyList()) }
    var magnetStains by magnetStainsState
    var selectedTab by remember { mutableIntStateOf(0) }
    // Written by SavedNoticeAction on the main thread after a recording ends. The uri may be null,
    // in which case the name still shows but tapping it opens nothing.
    val lastSavedUriState = remember { mutableStateOf<Uri?>(null) }
    var lastSavedUri by lastSavedUriState
    val lastSavedNameState = remember { mutableStateOf<String?>(null) }
    var lastSavedName by lastSavedNameState
    // Set by the AndroidView factory and null until the GL view exists, so every use goes through
    // ?. and calls made before then do nothing.
    val activeRendererState = remember { mutableStateOf<LiveCamcorderGlRenderer?>(null) }
    var activeRenderer by activeRendererState
    // Filled by the setter callbacks the renderer receives; a new cameraSurfaceTex reruns the
    // camera-binding effect.
    val cameraSurfaceTexState = remember { mutableStateOf<SurfaceTexture?>(null) }
    var cameraSurfaceTex by cameraSurfaceTexState
    val videoSurfaceTexState = remember { mutableStateOf<SurfaceTexture?>(null) }
    var videoSurfaceTex by videoSurfaceTexState

    // Binds the chosen lens to this composition's lifecycle with a Preview whose output is the
    // renderer's camera SurfaceTexture. It returns early without a texture or camera permission,
    // and the effect keyed on both calls it again once they arrive.
    fun bindCamera(useFront: Boolean) {
        val st = cameraSurfaceTex ?: return
        if (!hasCameraPerm) {
            return
        }
        // The provider future completes asynchronously, and the listener runs on the main
        // executor.
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener(
            {
                try {
                    val provider = future.get()
                    val preview = Preview.Builder().build()
                    // Surface requests are answered on this executor, and the provided Surface is
                    // released on it once the camera is done with it.
                    val exec = Executors.newSingleThreadExecutor()
                    preview.setSurfaceProvider(exec) { req ->
                        bindCameraSurfaceRequest(st, context, exec, activeRendererState, req)
                    }
                    // Clearing earlier bindings first means a lens flip replaces the old preview
                    // instead of adding a second one.
                    provider.unbindAll()
                    val selector =
                        if (useFront) {
                            CameraSelector.DEFAULT_FRONT_CAMERA
                        } else {
                            CameraSelector.DEFAULT_BACK_CAMERA
                        }
                    provider.bindToLifecycle(lifecycleOwner, selector, preview)
                } catch (e: Throwable) {
                    // Camera unavailable; the preview stays unbound.
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    // Both flags are replaced from the result map; a permission absent from the map counts as
    // denied.
    val permissionLauncher = rememberLauncherForActivityResult(RequestMultiplePermissions()) {
        hasCameraPerm = it[Manifest.permission.CAMERA] == true
        hasAudioPerm = it[Manifest.permission.RECORD_AUDIO] == true
    }
    // Runs once per entry into the composition: it reads the current grants and asks for both
    // permissions together only if either is missing.
    LaunchedEffect(Unit) {
        fun granted(p: String) = ContextCompat.checkSelfPermission(context, p) == PERMISSION_GRANTED
        hasCameraPerm = granted(Manifest.permission.CAMERA)
        hasAudioPerm = granted(Manifest.permission.RECORD_AUDIO)
        if (!hasCameraPerm || !hasAudioPerm) {
            permissionLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        }
    }
    // Rebinds when the texture appears, camera permission changes, the source becomes CAMERA or
    // the lens flips; for other sources it does nothing.
    LaunchedEffect(cameraSurfaceTex, hasCameraPerm, sourceKind, useFrontCam) {
        if (sourceKind == SourceKind.CAMERA) bindCamera(useFrontCam)
    }

    // Because the effect is keyed on the flag, setting it true runs stomp once. Resetting it to
    // false reruns the effect, which then skips.
    LaunchedEffect(stompImpulse) {
        if (stompImpulse) {
            activeRenderer?.stomp()
            stompImpulse = false
        }
    }

    // Reacts to the REC chip and does nothing while no renderer exists. Turning off stops
    // recording. Turning on starts with audio only if RECORD_AUDIO was granted. If startRecording
    // returns false, the flag is reset, which reruns this effect and calls stopRecording.
    LaunchedEffect(isRecording) {
        val r = activeRenderer ?: return@LaunchedEffect
        if (!isRecording) {
            r.stopRecording()
        } else if (!r.startRecording(hasAudioPerm, SavedRecordingHandler(context, lastSavedUriState, lastSavedNameState))) {
            isRecording = false
        }
    }

    // Current gallery video player: MediaPlayerDisposer releases it when the screen leaves
    // composition, and stopVideo releases it before each new source.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    DisposableEffect(Unit) { MediaPlayerDisposer(player) }
    fun stopVideo() {
        player.value?.release()
        player.value = null
        activeRenderer?.videoAspect = 0f
    }
    // Gallery: a picture that decodes is the bitmap source, anything else plays as a looping video
    val picker = rememberLauncherForActivityResult(PickVisualMedia()) { uri ->
        val picture = uri?.let { context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream) }
        // A non-image pick is ignored until the renderer has supplied its video SurfaceTexture.
        val st = videoSurfaceTex
        if (picture != null) {
            activeRenderer?.bitmap = picture
        } else if (uri != null && st != null) {
            stopVideo()
            player.value = MediaPlayer().apply {
                setDataSource(context, uri)
                // MediaPlayer decodes frames into the renderer's video SurfaceTexture through this
                // Surface wrapper.
                setSurface(Surface(st))
                isLooping = true
                setOnPreparedListener {
                    // Width over height, with each side floored at 1 so a 0x0 report gives 1.0
                    // instead of dividing by zero; for example, 1920x1080 gives about 1.78.
                    activeRenderer?.videoAspect = maxOf(it.videoWidth, 1).toFloat() / maxOf(it.videoHeight, 1)
                    it.start()
                }
                // Preparation runs asynchronously, and the listener above starts playback once it
                // is ready.
                prepareAsync()
            }
        }
    }
    // The old video is stopped first. A bundled still is then decoded from assets and handed to
    // the renderer. Only GALLERY opens the picker, whose result sets the bitmap or starts a video.
    // Kinds with no asset path other than GALLERY only change sourceKind.
    fun chooseSource(kind: SourceKind) {
        sourceKind = kind
        stopVideo()
        kind.assetPath?.let { path -> activeRenderer?.bitmap = context.assets.open(path).use(BitmapFactory::decodeStream) }
        if (kind == SourceKind.GALLERY) picker.launch(PickVisualMediaRequest(PickVisualMedia.ImageAndVideo))
    }
    // Snapshot of params for this composition: the OSD and rack read it, and edit derives the new
    // set from it.
    val p = params
    // Applies a copy-style transform to the snapshot and stores the result; for example, edit {
    // copy(snow = 0.4f) } keeps every value but snow.
    fun edit(change: QuareTixParameters.() -> QuareTixParameters) {
        params = p.change()
    }

    // The studio itself takes the window's first focus, so the rack is not scrolled to a slider.
    Column(Modifier.fillMaxSize().background(Color(0xFF070B14)).focusable()) {
        // The preview is fixed at 4:3 of the full width; for example, 1080 px wide gives 810 px
        // tall.
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f)) {
            // The factory runs once to build the GL view. The update block runs after it and on
            // later recompositions, and copies every studio setting onto the renderer.
            AndroidView(
                factory = { ctx ->
                    GLSurfaceView(ctx).apply {
                        // Requests an OpenGL ES 2.0 context before the renderer is set, since
                        // setRenderer must come after it.
                        setEGLContextClientVersion(2)
                        // The renderer receives the two setters through which its SurfaceTextures
                        // reach Compose state.
                        val renderer = LiveCamcorderGlRenderer(
                            ctx, CameraSurfaceSetter(cameraSurfaceTexState), VideoSurfaceSetter(videoSurfaceTexState),
                        )
                        setRenderer(renderer)
                        // Publishing the renderer into state recomposes the screen, so later
                        // update passes and effect runs can reach it.
                        activeRenderer = renderer
                    }
                },
                modifier = Modifier.fillMaxSize(),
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
            // Overlay above the preview: it shows the OSD and, in magnet mode, takes the drags
            // that drop stains.
            Box(
                Modifier.matchParentSize().pointerInput(magnetMode) {
                    // pointerInput is keyed on magnetMode, so toggling the mode restarts the
                    // block. When the mode is off, the block returns at once and drags are not
                    // handled.
                    if (magnetMode) detectDragGestures(onDrag = StainDragHandler(this, magnetStainsState))
                }.padding(10.dp),
            ) {
                if (p.osdEnabled) {
                    // An out-of-range transportMode falls back to PLAY instead of throwing.
                    val transport = Transports.getOrElse(p.transportMode) { "PLAY" }
                    Column(
                        Modifier.background(if (p.osdBox) Color.Black.copy(alpha = 0.6f) else Color.Transparent)
                            .padding(6.dp),
                    ) {
                        // Two lines: the title, then the transport name and the tape speed label.
                        for (line in listOf(p.osdTitle, "$transport  ${p.tapeSpeedLabel}")) {
                            Text(line, color = Color.White, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                        }
                        // The marker follows isRecording, so it disappears when a failed start
                        // resets that flag.
                        if (isRecording) Text("\u25CF REC", color = Color(0xFFFF3B3B), fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
        // Scrollable rack under the preview; it takes the rest of the column's height.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(10.dp),
            verticalArrangement = Gap,
        ) {
            // Chip indexes map to SourceKind.entries, so the current ordinal marks the selected
            // chip and a pick i selects entries[i].
            ChipRow(SourceKind.entries.map { it.label }, sourceKind.ordinal) { chooseSource(SourceKind.entries[it]) }
            FlowRow(horizontalArrangement = Gap, verticalArrangement = Gap) {
                CompactChip("Flip", useFrontCam) { useFrontCam = !useFrontCam }
                // Cycles 0, 1, 2, 3, 0; the chip is lit for any non-zero rotation.
                CompactChip("Rotate", rotationSteps != 0) { rotationSteps = (rotationSteps + 1) % 4 }
                CompactChip("Stomp", stompImpulse) { stompImpulse = true }
                CompactChip("Magnet", magnetMode) { magnetMode = !magnetMode }
                CompactChip("Power", crtPowerOn) { crtPowerOn = !crtPowerOn }
                CompactChip("Wipe", wipeEnabled) { wipeEnabled = !wipeEnabled }
                // Only flips the flag; the recording effect does the actual start or stop.
                CompactChip("REC", isRecording) { isRecording = !isRecording }
            }
            // The position slider shows only while the wipe is on; wipePos keeps its value while
            // hidden.
            if (wipeEnabled) RackSlider("Wipe", wipePos) { wipePos = it }
            lastSavedName?.let { name ->
                Text(
                    "\u25B6 $name", color = CyanVfd, fontSize = 11.sp,
                    modifier = Modifier.clickable {
                        // Opens the saved file with an ACTION_VIEW intent and grants the receiver
                        // read access to the uri.
                        lastSavedUri?.let { context.startActivity(Intent(Intent.ACTION_VIEW, it).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
                    },
                )
            }
            val looks = QuareTixPresets.looks
            // A preset chip is lit only while params equals that preset. Once a rack edit makes
            // them differ, indexOfFirst gives -1 and no chip is lit.
            ChipRow(looks.map { "${it.presetName} \u00B7 ${it.badge}" }, looks.indexOfFirst { it == p }) { params = looks[it] }
            ChipRow(listOf("Signal", "Tape", "Tube", "Screen", "OSD & Audio"), selectedTab) { selectedTab = it }
            Column(Modifier.background(PanelBg).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val onOff = listOf("Off", "On")
                // Tabs 0 to 3 are matched directly, and the else branch is tab 4, OSD & Audio.
                when (selectedTab) {
                    0 -> {
                        // The chip index is stored as the value; for example, PAL writes standard
                        // = 1.
                        ChipRow(listOf("NTSC", "PAL", "SECAM", "405-line"), p.standard) { edit { copy(standard = it) } }
                        // Booleans use the Off/On pair, where index 1 means true.
                        ChipRow(onOff, if (p.palDelayLine) 1 else 0, "PAL delay line") { edit { copy(palDelayLine = it == 1) } }
                        ChipRow(listOf("Clear", "Sync cut", "Line cut"), p.scrambleMode, "Scramble") { edit { copy(scrambleMode = it) } }
                        ChipRow(listOf("Off", "50 Hz", "60 Hz"), p.mainsHum, "Mains hum") { edit { copy(mainsHum = it) } }
                        RackSlider("Dot crawl", p.dotCrawl) { edit { copy(dotCrawl = it) } }
                        RackSlider("Snow", p.snow) { edit { copy(snow = it) } }
                        RackSlider("Ghosting", p.ghosting) { edit { copy(ghosting = it) } }
                        RackSlider("Hanover bars", p.hanover) { edit { copy(hanover = it) } }
                        RackSlider("V-hold", p.vHold) { edit { copy(vHold = it) } }
                    }
                    1 -> {
                        ChipRow(listOf("Live", "VHS", "S-VHS", "Quad", "Hi8", "Beta", "Cassette"), p.vcrFormat) { edit { copy(vcrFormat = it) } }
                        ChipRow(listOf("SP", "LP", "EP"), p.tapeSpeed, "Speed") { edit { copy(tapeSpeed = it) } }
                        // Generation is stored 1-based and shown 0-based: picking 3rd (index 2)
                        // stores 3, and generation 1 lights the 1st chip.
                        ChipRow(listOf("1st", "2nd", "3rd", "4th"), p.generation - 1, "Generation") { edit { copy(generation = it + 1) } }
                        ChipRow(onOff, if (p.tbcLocked) 1 else 0, "TBC") { edit { copy(tbcLocked = it == 1) } }
                        // Uses the same Transports list as the OSD, so both read names by the same
                        // index.
                        ChipRow(Transports, p.transportMode) { edit { copy(transportMode = it) } }
                        RackSlider("Flagging", p.flagging) { edit { copy(flagging = it) } }
                        RackSlider("Dropouts", p.dropouts) { edit { copy(dropouts = it) } }
                        RackSlider("Flutter", p.flutter) { edit { copy(flutter = it) } }
                        RackSlider("Tracking", p.tracking) { edit { copy(tracking = it) } }
                    }
                    2 -> {
                        ChipRow(listOf("Clean", "Vidicon", "Plumbicon", "Saticon", "Orthicon", "CCD"), p.tubeType) { edit { copy(tubeType = it) } }
                        RackSlider("Tube lag", p.tubeLag) { edit { copy(tubeLag = it) } }
                        RackSlider("Registration", p.tubeReg) { edit { copy(tubeReg = it) } }
                        RackSlider("Chroma bleed", p.chromaBleed) { edit { copy(chromaBleed = it) } }
                        RackSlider("Edge ringing", p.edgeRing) { edit { copy(edgeRing = it) } }
                    }
                    3 -> {
                        ChipRow(listOf("Colour", "P4 white"), p.phosphorType, "Phosphor") { edit { copy(phosphorType = it) } }
                        ChipRow(listOf("Grille", "Shadow", "Slot"), p.maskType, "Mask") { edit { copy(maskType = it) } }
                        val zooms = listOf(1f, 1.5f, 2f, 3f)
                        // A zoomRatio not exactly in the list gives indexOf -1, so no chip is lit.
                        // A pick stores the exact float; for example, 1.5x stores 1.5f.
                        ChipRow(zooms.map { "${it}x" }, zooms.indexOf(p.zoomRatio), "Zoom") { edit { copy(zoomRatio = zooms[it]) } }
                        RackSlider("Scanlines", p.scanlines) { edit { copy(scanlines = it) } }
                        RackSlider("Curvature", p.curvature) { edit { copy(curvature = it) } }
                        RackSlider("Bloom", p.bloom) { edit { copy(bloom = it) } }
                    }
                    else -> {
                        ChipRow(onOff, if (p.osdEnabled) 1 else 0, "OSD") { edit { copy(osdEnabled = it == 1) } }
                        ChipRow(onOff, if (p.osdBox) 1 else 0, "OSD box") { edit { copy(osdBox = it == 1) } }
                        // Each keystroke writes the title straight into params, so the OSD follows
                        // the typing.
                        BasicTextField(
                            p.osdTitle, { edit { copy(osdTitle = it) } },
                            Modifier.fillMaxWidth().border(1.dp, CyanVfd).padding(6.dp),
                            textStyle = TextStyle(color = TextMain, fontFamily = FontFamily.Monospace),
                        )
                        RackSlider("Tape wear (sound)", p.audioTapeWear) { edit { copy(audioTapeWear = it) } }
                        RackSlider("Buzz (sound)", p.audioBuzz) { edit { copy(audioBuzz = it) } }
                    }
                }
            }
        }
    }
}

/**
 * Shared 6 dp spacing for the rack column and every chip row.
 */
private val Gap = Arrangement.spacedBy(6.dp)
/**
 * The index order is the transportMode value, and the OSD and Tape tab both read it.
 */
private val Transports = listOf("PLAY", "PAUSE", "FF", "REW")

// A titled row of CompactChips, one of them selected.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipRow(names: List<String>, selected: Int, title: String? = null, onPick: (Int) -> Unit) {
    // The title line is left out when title is null.
    if (title != null) Text(title, color = TextMain, fontSize = 11.sp)
    FlowRow(horizontalArrangement = Gap, verticalArrangement = Gap) {
        // Selection is by index, so -1 or an index past the end lights no chip. A pick reports the
        // index, not the name.
        names.forEachIndexed { i, name -> CompactChip(name, i == selected) { onPick(i) } }
    }
}

@Composable
fun QuareTixApp() {
    MaterialTheme {
        BroadcastStudioScreen()
    }
}

// --- color palette ---------------------------------------------------------
private val MintPhosphor = Color(0xFF2EFF82)
/**
 * Internal colours shared beyond this file, while the rest stay private.
 */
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
    // Sizes the texture's buffers to the resolution the camera picked, before a Surface is created
    // over it.
    st.setDefaultBufferSize(req.resolution.width, req.resolution.height)
    activeRendererState.value?.setCameraAspect(req.resolution.width, req.resolution.height)
    // The listener keeps forwarding rotationDegrees on the main thread for as long as the request
    // reports changes.
    req.setTransformationInfoListener(ContextCompat.getMainExecutor(context)) { info ->
        activeRendererState.value?.setCameraSensorRotation(info.rotationDegrees)
    }
    val surface = Surface(st)
    // Only the Surface wrapper is released here, not the SurfaceTexture, which later bindings
    // reuse.
    req.provideSurface(surface, exec) { surface.release() }
}

/**
 * Queues block on the context's main executor, so callers on any thread can write Compose state
 * and show toasts there.
 */
internal fun runOnUiThreadFallback(ctx: Context, block: () -> Unit) {
    ContextCompat.getMainExecutor(ctx).execute { block() }
}

/**
 * Selection changes the background, border, text colour and weight.
 */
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

// Label and percentage readout above a 0..1 slider.
@Composable
fun RackSlider(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label, color = TextMain, fontSize = 11.sp)
            Text("${(value * 100).toInt()}%", color = MintPhosphor,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        Slider(
            value = value.coerceIn(0f, 1f),
            onValueChange = onValueChange,
            modifier = Modifier.height(26.dp),
            valueRange = 0f..1f
        )
    }
}
