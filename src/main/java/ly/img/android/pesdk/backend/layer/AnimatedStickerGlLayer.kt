package ly.img.android.pesdk.backend.layer

import android.opengl.GLES20
import android.util.Log
import java.io.InputStream
import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Representing a [StickerGlLayer] on surface, which plays an animated sticker.
 * The [AnimatedStickerGlLayer] is a worker on a present surface.
 * It works in Opengl ES 2.0 context.
 * This Layer supports animated GIF.
 * [GlGifTexture] or [GlImageTexture] will handle the image load and processing.
 * The layer inherited from [StickerGlLayer].
 *
 * In the inherited function `onDrawLayer(Requested)` the layer provide the time for the gif to enable the gif-player.
 *
 * @see StickerGlLayer
 */
open class AnimatedStickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings)
    : StickerGlLayer(stateHandler, settings) {

    /** The video state, providing the current presentation time. */
    private val videoState: VideoState by lazy { stateHandlerResolve() }
    /** The trim information to remove values to smoothly start at 0. */
    private val videoTrim: TrimSettings by lazy { stateHandlerResolve() }

    /**
     * Replaceable render task of this layer; it does nothing for animated stickers.
     * @see ThreadUtils.ReplaceThreadRunnable
     *
     * @see loadPictureCacheTask
     */
    protected inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        @Synchronized
        override fun run() {
        }
    }

    /**
     * The [LoadPictureCacheTask] instance of this layer.
     *
     * The [ThreadUtils] will handle the actual sequence and the uniqueness of runnables in the queue.
     */
    override val loadPictureCacheTask: LoadPictureCacheTask = LoadPictureCacheTask()

    /**
     * This function will do nothing but [cacheLoading] is set to `false`
     *
     * @param pixelSize Is ignored
     * @param sync      Is ignored
     * @return false
     */
    override fun internalLoadBitmapCache(pixelSize: Long, sync: Boolean): Boolean {
        // No bitmap cache is built for animated stickers, so the loading flag is cleared right
        // away.
        cacheLoading = false
        return false
    }

    /**
     * Refresh the current [AnimatedStickerGlLayer] by passing a new raw inputStream to the existing [GlGifTexture].
     * The [AnimatedStickerGlLayer] support only inputStream.
     * This function will request the raw inputStream and calls the [GlGifTexture.setInputStream] function.
     */
    override fun refresh() {
        // Before setup there is no texture to feed; glSetup opens the stream itself.
        if (!isSetupDone) {
            return
        }
        // A failing source is treated like a missing stream, and the current texture stays
        // unchanged.
        val inputStream: InputStream? = try {
            settings.stickerConfig.stickerSource.rawStream
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (inputStream != null) {
            // Only the input stream of the existing texture is replaced.
            (glTexture as? GlGifTexture)?.apply {
                setInputStream(inputStream)
                // The sprite size is read again because the new stream may have other dimensions.
                spriteWidth = textureWidth
                spriteHeight = textureHeight
            }
        }
    }

    /** Re-use [refresh()]. Nothing more to do here. */
    override fun refreshSync(): Boolean {
        refresh()
        // Returns true even when no stream could be opened.
        return true
    }

    /**
     * At first the base method [StickerGlLayer.glSetup] was called.
     * Then get the inputStream from the settings.
     *
     * If there is an inputStream the loading will be processed.
     * If there is no inputStream then a place holder will be created instead.
     *
     * Now the texture will be replaced and all sizes are applied.
     * At last [cacheLoading] is set to `false` and [initialTextureRendered] is set to `true`.
     *
     * @return If super was successful the true will be returned otherwise false.
     */
    override fun glSetup(): Boolean {
        // If the base setup fails, no texture is created and the flags are left unchanged.
        if (super.glSetup()) {
            val inputStream: InputStream? = try {
                settings.stickerConfig.stickerSource.rawStream
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            val glTexture: GlTexture
            if (inputStream != null) {
                glTexture = GlGifTexture().apply {
                    setBehave(GLES20.GL_LINEAR)
                    setInputStream(inputStream)
                    spriteWidth = textureWidth
                    spriteHeight = textureHeight
                }
            } else {
                // A placeholder texture is used so the layer still draws something when the stream
                // is missing.
                Log.e("IMGLY", "AnimatedStickerGlLayer can't load the animated gif sticker. Source stream is broken.")
                glTexture = GlImageTexture().apply {
                    setBehave(GLES20.GL_LINEAR)
                    setBitmap(BitmapFactoryUtils.missingOrBrokenIcon())
                    spriteWidth = textureWidth
                    spriteHeight = textureHeight
                }
            }

            this.glTexture = glTexture
            cacheLoading = false
            // The texture is usable at once, without a cache pass.
            initialTextureRendered = true

            return true
        }
        return false
    }

    /**
     * After the texture setUp, start loading the inputStream
     *
     * @see refresh
     */
    override fun afterGlSetupDone() {
        // This opens the raw stream a second time and passes it to the texture just created. When
        // the placeholder image texture is in use, nothing is replaced.
        refreshSync()
    }

    @Throws(InterruptedException::class)
    override fun onDrawLayer(requested: Requested) {
        // The presentation time is converted from nanoseconds to milliseconds, counted from the
        // trim start and clamped at 0. Example: 2_500_000_000 ns with trim start 1_000_000_000 ns
        // gives 1500 ms; any time before the trim start gives 0.
        val glTexture = this.glTexture as? GlGifTexture
        // If there is a video the time will represent the real presentation time.
        // The time lapsed of the '[videoTrim.startTimeInNanoseconds] to [videoState.presentationTimeInNanoseconds]'
        glTexture?.time = (videoState.presentationTimeInNanoseconds - videoTrim.startTimeInNanoseconds).butMin(0L) / 1000000L
        // The time is set before the base draw, so that draw renders the frame for this time.
        super.onDrawLayer(requested)
    }

    /**
     * The helper reads the companion values when each layer is constructed, so changing them
     * affects only layers created afterwards.
     */
    override val snappingHelper: SnappingHelper = SnappingHelper(
        SNAP_RANGE_IN_DP,
        SNAP_PADDING_LEFT,
        SNAP_PADDING_TOP,
        SNAP_PADDING_RIGHT,
        SNAP_PADDING_BOTTOM,
        SNAP_TO_HORIZONTAL_CENTER,
        SNAP_TO_VERTICAL_CENTER,
        SORTED_ROTATION_SNAP_POINTS
    )

    /**
     * Each value is copied from StickerGlLayer once, when this class is initialized; later changes
     * there are not seen here.
     */
    companion object {
        @JvmField
        var CACHE_THRESHOLD = StickerGlLayer.CACHE_THRESHOLD

        @JvmField
        var SNAP_RANGE_IN_DP = StickerGlLayer.SNAP_RANGE_IN_DP

        @JvmStatic
        var SNAP_PADDING_TOP = StickerGlLayer.SNAP_PADDING_TOP
        @JvmStatic
        var SNAP_PADDING_LEFT = StickerGlLayer.SNAP_PADDING_LEFT
        @JvmStatic
        var SNAP_PADDING_RIGHT = StickerGlLayer.SNAP_PADDING_RIGHT
        @JvmStatic
        var SNAP_PADDING_BOTTOM = StickerGlLayer.SNAP_PADDING_BOTTOM

        @JvmStatic
        var SNAP_TO_VERTICAL_CENTER = StickerGlLayer.SNAP_TO_VERTICAL_CENTER
        @JvmStatic
        var SNAP_TO_HORIZONTAL_CENTER = StickerGlLayer.SNAP_TO_HORIZONTAL_CENTER

        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = StickerGlLayer.SORTED_ROTATION_SNAP_POINTS_90

        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = StickerGlLayer.SORTED_ROTATION_SNAP_POINTS_45
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = StickerGlLayer.SORTED_ROTATION_SNAP_POINTS
    }
}
