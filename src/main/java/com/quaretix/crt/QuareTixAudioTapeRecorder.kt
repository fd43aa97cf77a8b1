/*
 * Captures mono 16-bit audio from the camcorder microphone source, runs it through a tape-style
 * degradation chain and encodes it to AAC on a background thread. start builds the AudioRecord and
 * encoder, then a worker loop reads PCM, fetches the current parameters for every block, rewrites
 * the block in place with processPcmBuffer, queues it with an elapsed-time timestamp and drains
 * encoded output to the callbacks. stop clears the running flag, waits for the worker to queue
 * end-of-stream and finish draining, then releases the recorder and codec. processPcmBuffer keeps
 * its delay line, oscillator phases and filter states in fields across calls, so blocks must
 * arrive in order from one thread.
 */
package com.quaretix.crt

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlin.random.Random

class QuareTixAudioTapeRecorder(
    private val sampleRate: Int = 44100
) {
    private var audioRecord: AudioRecord? = null
    private var audioCodec: MediaCodec? = null
    /**
     * Volatile so the worker loop sees the false written by stop on another thread.
     */
    @Volatile private var running = false
    private var workerThread: Thread? = null
    /**
     * Ring buffer of recent input that the flutter stage reads behind writePos; the longest delay
     * used, 48 + 38 = 86 samples, fits well inside 2048.
     */
    private val delayLine = FloatArray(2048)
    private var writePos = 0
    private var wowPhase = 0.0
    private var humPhase = 0.0
    /**
     * Filter states carry over between blocks so the filters have no jump at block edges.
     */
    private var hpPrevIn = 0f
    private var hpState = 0f
    private var lpState = 0f

    fun start(
        getParams: () -> QuareTixParameters,
        onFormatChanged: (MediaFormat) -> Unit,
        onEncodedSample: (ByteBuffer, MediaCodec.BufferInfo) -> Unit
    ): Boolean {
        return try {
            // The size floor is in bytes, and the recorder gets twice that for headroom.
            val minBuf = AudioRecord.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            ).coerceAtLeast(4096)
            val record = AudioRecord(
                MediaRecorder.AudioSource.CAMCORDER,
                sampleRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuf * 2
            )
            // A recorder that failed to initialise is released here, and start returns false
            // without creating the encoder.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return false
            }

            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
            }
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            // Fields are set before the worker starts so a later stop can find and release them.
            audioRecord = record
            audioCodec = codec
            running = true
            record.startRecording()

            workerThread = thread(name = "QuareTixAudioTapeThread", start = true) {
                val pcmBuf = ShortArray(1024)
                val info = MediaCodec.BufferInfo()
                var ptsUs = 0L
                val startNs = System.nanoTime()
                while (running) {
                    val readCount = record.read(pcmBuf, 0, pcmBuf.size)
                    if (readCount > 0) {
                        val p = getParams()
                        // 50 Hz hum is picked when standard is 1 or 2 or mainsHum is 1; anything
                        // else gives 60 Hz.
                        val fiftyHz = p.standard == 1 || p.standard == 2 || p.mainsHum == 1
                        val tapeMainsHz = if (fiftyHz) 50 else 60
                        processPcmBuffer(
                            pcm = pcmBuf,
                            count = readCount,
                            tapeWear = p.audioTapeWear,
                            audioBuzz = p.audioBuzz,
                            mainsHz = tapeMainsHz,
                        )
                        // Waits up to 10 ms; if no input buffer frees up, this processed block is
                        // dropped.
                        val inIdx = codec.dequeueInputBuffer(10_000)
                        if (inIdx >= 0) {
                            val inBuf = codec.getInputBuffer(inIdx)
                            if (inBuf != null) {
                                inBuf.clear()
                                for (i in 0 until readCount) inBuf.putShort(pcmBuf[i])
                                // Timestamps come from wall-clock time since the worker began, not
                                // from the count of samples read.
                                ptsUs = (System.nanoTime() - startNs) / 1000L
                                codec.queueInputBuffer(inIdx, 0, readCount * 2, ptsUs, 0)
                            }
                        }
                    }
                    // Non-blocking drain, so output is passed on while capture continues.
                    drainCodec(codec, info, false, onFormatChanged, onEncodedSample)
                }

                // Draining frees input buffers, so end-of-stream is always queued.
                var endIdx = codec.dequeueInputBuffer(10_000)
                while (endIdx < 0) {
                    drainCodec(codec, info, false, onFormatChanged, onEncodedSample)
                    endIdx = codec.dequeueInputBuffer(10_000)
                }
                ptsUs = (System.nanoTime() - startNs) / 1000L
                codec.queueInputBuffer(endIdx, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                // Blocking drain that returns only after the end-of-stream buffer comes out.
                drainCodec(codec, info, true, onFormatChanged, onEncodedSample)
            }
            true
        } catch (_: Throwable) {
            // Any failure during setup is cleaned up through stop, and start reports false.
            stop()
            false
        }
    }

    fun stop() {
        running = false
        try {
            // Gives the worker up to 1.5 s to finish end-of-stream handling before the codec is
            // stopped.
            workerThread?.join(1_500)
        } catch (_: Throwable) {
        }
        workerThread = null

        try { audioRecord?.stop() } catch (_: Throwable) {}
        try { audioRecord?.release() } catch (_: Throwable) {}
        audioRecord = null

        try { audioCodec?.stop() } catch (_: Throwable) {}
        try { audioCodec?.release() } catch (_: Throwable) {}
        audioCodec = null
    }

    private fun drainCodec(
        codec: MediaCodec,
        info: MediaCodec.BufferInfo,
        endOfStream: Boolean,
        onFormatChanged: (MediaFormat) -> Unit,
        onEncodedSample: (ByteBuffer, MediaCodec.BufferInfo) -> Unit
    ) {
        while (true) {
            // Polls without waiting during capture, and waits 10 ms per try while finishing.
            val outIdx = codec.dequeueOutputBuffer(info, if (endOfStream) 10_000 else 0)
            if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // In end-of-stream mode an empty poll just retries until the flagged buffer
                // appears.
                if (!endOfStream) break
                continue
            }
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onFormatChanged(codec.outputFormat)
                continue
            }
            if (outIdx >= 0) {
                val outBuf = codec.getOutputBuffer(outIdx)
                // Codec-config and empty buffers are skipped; position and limit narrow the buffer
                // to the valid bytes.
                if (outBuf != null && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    outBuf.position(info.offset)
                    outBuf.limit(info.offset + info.size)
                    onEncodedSample(outBuf, info)
                }
                codec.releaseOutputBuffer(outIdx, false)
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
            }
        }
    }

    fun processPcmBuffer(
        pcm: ShortArray,
        count: Int,
        tapeWear: Float,
        audioBuzz: Float,
        mainsHz: Int
    ) {
        val wear = tapeWear.coerceIn(0f, 1f)
        val buzz = audioBuzz.coerceIn(0f, 1f)
        // Any value other than 50 or 60 falls back to 60.
        val mainsHzResolved = when (mainsHz) {
            50, 60 -> mainsHz
            else -> 60
        }
        val wowFreq = 1.4
        val humFreq = mainsHzResolved.toDouble()
        // Wear 0 gives alpha 0.42 and wear 1 gives 0.18, so more wear lowers the cutoff.
        val lpAlpha = 0.42f - 0.24f * wear

        for (i in 0 until count) {
            val raw = pcm[i].toFloat() / 32768f
            delayLine[writePos] = raw
            wowPhase += (2.0 * Math.PI * wowFreq / sampleRate)
            // At wear 0 the swing is ±6 samples; at wear 1 it is ±32 from the slow term plus ±6
            // from the faster term.
            val flutter = sin(wowPhase) * (6.0 + 26.0 * wear) + sin(wowPhase * 4.6) * (6.0 * wear)
            // At full wear the delay ranges from 10 to 86 samples; toInt truncates toward zero.
            val delaySamples = 48 + flutter.toInt()
            // Adding the buffer size keeps the index non-negative, e.g. writePos 5 with delay 48
            // gives (5 − 48 + 2048) % 2048 = 2005.
            val readPos = (writePos - delaySamples + delayLine.size) % delayLine.size
            var s = delayLine[readPos]

            // High-pass keeps tone open-air while removing sub-rumble.
            val high = 0.978f * (hpState + s - hpPrevIn)
            hpPrevIn = s
            hpState = high
            s = high

            // Lightweight low-pass darkens treble with wear.
            lpState += lpAlpha * (s - lpState)
            s = lpState

            // Hiss amplitude runs from 0.005 at no wear to 0.033 at full wear.
            val hiss = (Random.nextFloat() * 2f - 1f) * (0.005f + 0.028f * wear)
            humPhase += (2.0 * Math.PI * humFreq / sampleRate)
            val hum = sin(humPhase).toFloat() * (0.026f * buzz)
            // Clamping to ±0.98 keeps s × 32767 inside the Short range.
            s = (s + hiss + hum).coerceIn(-0.98f, 0.98f)

            pcm[i] = (s * 32767f).toInt().toShort()
            // Advances after the read so the current sample is never read back in the same step.
            writePos = (writePos + 1) % delayLine.size
        }
    }
}
