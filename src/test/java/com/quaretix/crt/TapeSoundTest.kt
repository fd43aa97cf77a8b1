package com.quaretix.crt

import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class TapeSoundTest {
    private fun strength(pcm: ShortArray, hz: Int) = hypot(
        pcm.indices.sumOf { pcm[it] * sin(2 * PI * hz * it / 44100) },
        pcm.indices.sumOf { pcm[it] * cos(2 * PI * hz * it / 44100) },
    )

    private fun rms(pcm: ShortArray) = sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size)

    /** What the recorder hands the encoder from a silent microphone, as [params] say. */
    private fun recorded(params: QuareTixParameters): ShortArray {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean) = size
        })
        passThroughAacEncoder()
        val out = ByteArrayOutputStream()
        val recorder = QuareTixAudioTapeRecorder()
        assertTrue(recorder.start({ params }, {}, { buf: ByteBuffer, _ ->
            synchronized(out) { out.write(ByteArray(buf.remaining()).also { buf.get(it) }) }
        }))
        val end = System.currentTimeMillis() + 10_000
        while (synchronized(out) { out.size() } < 88200 && System.currentTimeMillis() < end) Thread.sleep(10)
        recorder.stop()
        val bytes = ByteBuffer.wrap(synchronized(out) { out.toByteArray() }).order(ByteOrder.nativeOrder())
        return ShortArray(44100) { bytes.getShort() }
    }

    @Test
    fun humFollowsTheStandardAndTheMainsChoice() {
        for ((params, hz) in listOf(
            QuareTixParameters(standard = 1, mainsHum = 2) to 50,
            QuareTixParameters(standard = 0, mainsHum = 1) to 50,
            QuareTixParameters(standard = 0, mainsHum = 2) to 60,
        )) {
            val pcm = recorded(params.copy(audioBuzz = 1f, audioTapeWear = 0f))
            assertTrue("$params", strength(pcm, hz) > 10 * strength(pcm, 110 - hz))
        }
    }

    @Test
    fun wearDarkensTheToneAndRaisesTheHiss() {
        fun treated(wear: Float, tone: Double) = ShortArray(44100) { (tone * sin(2 * PI * 10_000 * it / 44100)).toInt().toShort() }
            .also { QuareTixAudioTapeRecorder().processPcmBuffer(it, it.size, wear, 0f, 60) }
        assertTrue(rms(treated(1f, 16000.0)) < 0.6 * rms(treated(0f, 16000.0)))
        assertTrue(rms(treated(1f, 0.0)) > 3 * rms(treated(0f, 0.0)))
    }

    @Test
    fun fullScaleInputStaysInRange() {
        val pcm = ShortArray(44100) { if (it / 40 % 2 == 0) Short.MAX_VALUE else Short.MIN_VALUE }
        QuareTixAudioTapeRecorder().processPcmBuffer(pcm, pcm.size, 1f, 1f, 50)
        assertTrue(pcm.all { it in -32112..32112 })
    }

    @Test
    fun savedNoticeWithoutAUriSaysTheRecordingFinished() {
        val uri = mutableStateOf<Uri?>(Uri.EMPTY)
        val name = mutableStateOf<String?>(null)
        SavedRecordingHandler(ApplicationProvider.getApplicationContext(), uri, name)(null, "QuareTix_b.mp4")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Recording finished (QuareTix_b.mp4)", ShadowToast.getTextOfLatestToast())
        assertEquals(null, uri.value)
        assertEquals("QuareTix_b.mp4", name.value)
    }
}
