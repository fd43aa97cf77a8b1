package com.quaretix.crt

import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveCamcorderGlRendererTest {
    private val renderer = LiveCamcorderGlRenderer(ApplicationProvider.getApplicationContext(), {}, {})

    private fun at(t: Float, name: String) = renderer.uniforms(t).toMap().getValue(name)

    @Test
    fun framesDrawPlayingAndPaused() {
        renderer.onSurfaceCreated(null, null)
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
    fun theFloatsThePassesDeclareAreTheOnesSet() {
        val res = ApplicationProvider.getApplicationContext<android.content.Context>().resources
        val declared = R.raw::class.java.fields.flatMap { id ->
            val src = res.openRawResource(id.getInt(null)).bufferedReader().use { it.readText() }
            Regex("uniform float ([^;]+);").findAll(src).flatMap { m -> m.groupValues[1].split(",").map { it.trim() } }.toList()
        }.toSet()
        assertEquals(declared, renderer.uniforms(0f).map { it.first }.toSet())
    }
}
