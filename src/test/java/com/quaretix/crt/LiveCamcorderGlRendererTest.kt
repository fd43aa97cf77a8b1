package com.quaretix.crt

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveCamcorderGlRendererTest {
    private val textures = mutableListOf<SurfaceTexture>()
    private val renderer = LiveCamcorderGlRenderer(
        ApplicationProvider.getApplicationContext(), { textures += it }, { textures += it },
    )

    private fun at(t: Float, name: String) = renderer.uniforms(t).toMap().getValue(name)

    @Test
    fun surfaceHandsOnBothTexturesAndFramesDraw() {
        renderer.onSurfaceCreated(null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, textures.size)
        renderer.onSurfaceChanged(null, 64, 48)
        renderer.bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
        renderer.onDrawFrame(null)
        renderer.params = QuareTixParameters(transportMode = 1)
        renderer.onDrawFrame(null)
    }

    @Test
    fun powerCollapsesAndReturnsOverTime() {
        assertEquals(1f, at(0f, "uPower"))
        renderer.powerOn = false
        assertEquals(1f, at(0f, "uPower"))
        assertEquals(0.5f, at(0.3f, "uPower"), 1e-4f)
        assertEquals(0f, at(1f, "uPower"))
        renderer.powerOn = true
        assertEquals(0f, at(0f, "uPower"))
        assertEquals(1f, at(1f, "uPower"))
    }

    @Test
    fun stompIsOneJoltThatDiesAway() {
        assertEquals(0f, at(0f, "uStomp"))
        renderer.stomp()
        assertEquals(1f, at(0f, "uStomp"))
        assertEquals(0.5f, at(0.4f, "uStomp"), 1e-4f)
        assertEquals(0f, at(1f, "uStomp"))
    }

    @Test
    fun cameraTurnsWithItsSensorAndMirrorsOnlyTheFrontLens() {
        renderer.setCameraSensorRotation(270)
        renderer.rotationSteps = 1
        renderer.frontCam = true
        assertEquals(4f, at(0f, "uQuarter"))
        assertEquals(1f, at(0f, "uMirror"))
        renderer.source = SourceKind.METRO
        assertEquals(1f, at(0f, "uQuarter"))
        assertEquals(0f, at(0f, "uMirror"))
        assertEquals(1f, at(0f, "uAnim"))
    }

    @Test
    fun galleryVideoIsDrawnFromItsExternalTexture() {
        renderer.source = SourceKind.GALLERY
        renderer.bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        assertEquals(1f, at(0f, "uSrc"))
        assertEquals(2f, at(0f, "uAspect"))
        renderer.videoAspect = 16f / 9f
        assertEquals(0f, at(0f, "uSrc"))
        assertEquals(16f / 9f, at(0f, "uAspect"))
        renderer.source = SourceKind.SMPTE
        assertEquals(3f, at(0f, "uSrc"))
    }

    @Test
    fun theFloatsThePassesDeclareAreTheOnesSet() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        val declared = listOf(
            R.raw.pass1_camera_tube, R.raw.pass2_composite_rf, R.raw.pass3_vcr_tape,
            R.raw.pass4_yc_decode, R.raw.pass5_halation, R.raw.pass6_crt_display,
        ).flatMap { id ->
            val src = res.openRawResource(id).bufferedReader().use { it.readText() }
            Regex("uniform float ([^;]+);").findAll(src).flatMap { m -> m.groupValues[1].split(",").map { it.trim() } }.toList()
        }.toSet()
        assertEquals(declared, renderer.uniforms(0f).map { it.first }.toSet())
    }
}
