/*
 * Shows the frame of an animated GIF that a looping time points at, as a GL texture.
 * setInputStream decodes the GIF and takes its size. Each change of time is mapped to a frame
 * index, and only a new index makes the decoder render frames in order and upload the last one
 * through uploadBitmap.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import java.io.InputStream

/** A texture that shows the frame of an animated GIF at [time]. */
class GlGifTexture : GlImageTexture() {
    private var decoder = StandardGifDecoder(BitmapProvider)

    /** The frame shown, -1 before the first. */
    var frameIndex = -1
        private set

    /** The time in ms; the animation loops. Only a change of frame renders and uploads it. */
    var time = 0L
        set(value) {
            field = value
            val index = frameAt(value)
            if (index != frameIndex) {
                showFrame(index)
            }
        }

    /** Decodes the GIF and takes its size; its frames are uploaded as [time] asks for them. */
    fun setInputStream(stream: InputStream) {
        decoder = StandardGifDecoder(BitmapProvider).apply { read(stream, 0) }
        textureWidth = decoder.width
        textureHeight = decoder.height
        // Reset so that the next time set uploads a frame even if its index matches the one shown
        // before.
        frameIndex = -1
    }

    /**
     * Subtracts each frame's delay from the time within one loop, and the first frame that drives
     * the rest below zero is the one shown. Example: delays 100, 50 and 100 make a loop of 250;
     * time 380 leaves 130, then 30, then -20, so frame 1. A time exactly on a boundary gives the
     * next frame.
     */
    private fun frameAt(time: Long): Int {
        val duration = (0 until decoder.frameCount).sumOf { decoder.getDelay(it).toLong() }
        var rest = if (duration > 0) time % duration else 0L
        for (index in 0 until decoder.frameCount) {
            rest -= decoder.getDelay(index)
            if (rest < 0) return index
        }
        return 0
    }

    /** Each frame is drawn over the one before it, so the decoder renders them in order. */
    private fun showFrame(index: Int) {
        if (index < decoder.currentFrameIndex) {
            decoder.resetFrameIndex()
        }
        var frame: Bitmap? = null
        while (decoder.currentFrameIndex < index) {
            decoder.advance()
            frame = decoder.nextFrame
        }
        frame?.let { uploadBitmap(it) }
        frameIndex = index
    }

    /**
     * Allocates a fresh bitmap or array on every request and keeps nothing for reuse.
     */
    private object BitmapProvider : GifDecoder.BitmapProvider {
        override fun obtain(width: Int, height: Int, config: Bitmap.Config): Bitmap = Bitmap.createBitmap(width, height, config)
        override fun release(bitmap: Bitmap) {}
        override fun obtainByteArray(size: Int) = ByteArray(size)
        override fun release(bytes: ByteArray) {}
        override fun obtainIntArray(size: Int) = IntArray(size)
        override fun release(array: IntArray) {}
    }
}
