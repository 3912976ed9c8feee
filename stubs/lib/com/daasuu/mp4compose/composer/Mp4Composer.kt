// Stand-in for com.daasuu.mp4compose.composer.Mp4Composer: small replacement written for this
// project, only the members the project calls.
package com.daasuu.mp4compose.composer

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Copies the samples of every track of an MP4 between the trim times into a new MP4 (no
 * re-encoding), on a background thread. Video starts at the key frame at or before the start.
 */
class Mp4Composer(private val srcPath: String, private val destPath: String) {

    private var trimStartMs = 0L
    private var trimEndMs = -1L
    private var listener: Listener? = null

    /**
     * Nothing in this stub ever calls onCanceled, because it has no cancel(). In the public
     * library, cancel() stops the work and the listener gets onCanceled.
     */
    interface Listener {
        /** From 0.0 to 1.0. */
        fun onProgress(progress: Double)

        fun onCompleted()

        fun onCanceled()

        fun onFailed(exception: Exception?)
    }

    /** Times in milliseconds; an end of zero or less keeps everything after the start. */
    fun trim(trimStartMs: Long, trimEndMs: Long): Mp4Composer {
        this.trimStartMs = trimStartMs
        this.trimEndMs = trimEndMs
        return this
    }

    fun listener(listener: Listener): Mp4Composer {
        this.listener = listener
        return this
    }

    fun start(): Mp4Composer {
        Thread({ compose() }, "Mp4Composer").start()
        return this
    }

    /**
     * The public library decodes and re-encodes the video through MediaCodec. Here the compressed
     * samples are copied unchanged, so the output keeps the source's codec, resolution and
     * bitrate.
     */
    private fun compose() {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var isMuxerStarted = false
        try {
            extractor.setDataSource(srcPath)
            val outputMuxer = MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = outputMuxer
            val muxerTracks = IntArray(extractor.trackCount)
            var bufferSize = DEFAULT_BUFFER_SIZE
            for (track in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(track)
                extractor.selectTrack(track)
                muxerTracks[track] = outputMuxer.addTrack(format)
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    outputMuxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                }
            }

            val startUs = trimStartMs * 1000
            val endUs = if (trimEndMs > 0) trimEndMs * 1000 else Long.MAX_VALUE
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            outputMuxer.start()
            isMuxerStarted = true

            val buffer = ByteBuffer.allocateDirect(bufferSize)
            val info = MediaCodec.BufferInfo()
            // Output times count from the first copied sample, which samples come ordered by.
            var firstTimeUs = -1L
            var lastProgress = 0.0
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val timeUs = extractor.sampleTime
                if (firstTimeUs < 0) firstTimeUs = timeUs
                if (timeUs in firstTimeUs..endUs) {
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    } else {
                        0
                    }
                    info.set(0, size, timeUs - firstTimeUs, flags)
                    outputMuxer.writeSampleData(muxerTracks[extractor.sampleTrackIndex], buffer, info)
                    if (endUs != Long.MAX_VALUE) {
                        val progress = ((timeUs - startUs).toDouble() / (endUs - startUs)).coerceIn(0.0, 1.0)
                        if (progress - lastProgress >= PROGRESS_STEP) {
                            lastProgress = progress
                            listener?.onProgress(progress)
                        }
                    }
                }
                extractor.advance()
            }

            outputMuxer.stop()
            isMuxerStarted = false
            outputMuxer.release()
            muxer = null
            extractor.release()
            listener?.onProgress(1.0)
            listener?.onCompleted()
        } catch (e: Exception) {
            try {
                if (isMuxerStarted) muxer?.stop()
                muxer?.release()
            } catch (ignored: Exception) {
            }
            extractor.release()
            File(destPath).delete()
            listener?.onFailed(e)
        }
    }

    private companion object {
        const val DEFAULT_BUFFER_SIZE = 1024 * 1024
        const val PROGRESS_STEP = 0.01
    }
}
