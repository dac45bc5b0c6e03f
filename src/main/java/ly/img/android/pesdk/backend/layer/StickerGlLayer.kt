/*
 * Draws a sticker as a textured quad. On its first call, draw sets up the shader program, and it
 * keeps retrying until the program links. onDrawLayer then builds the quad's corners in pixels,
 * maps them to clip space from the settings' position, rotation and flip, and draws glTexture.
 * Subclasses fill glTexture and the sprite size and set initialTextureRendered; until then nothing
 * is drawn.
 */
package ly.img.android.pesdk.backend.layer

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * A layer that draws the sticker of [settings] as a textured quad in an OpenGL ES 2.0 context.
 * Subclasses make [glTexture] in [glSetup] and set [initialTextureRendered] once it can be drawn.
 */
abstract class StickerGlLayer(protected val stateHandler: StateHandler, val settings: ImageStickerLayerSettings) {

    protected val renderTaskID = "StickerGlLayer" + System.identityHashCode(this)

    /**
     * Volatile, so a write made on one thread is seen by other threads without a lock.
     */
    @Volatile
    protected var cacheLoading = false

    @Volatile
    protected var initialTextureRendered = false

    var glTexture: GlTexture? = null
        protected set
    /**
     * Their ratio sets the quad's height, so spriteWidth must be non-zero before anything is
     * drawn.
     */
    var spriteWidth = 0
        protected set
    var spriteHeight = 0
        protected set

    /**
     * Stays false while glSetup fails, so every draw tries the setup again.
     */
    var isSetupDone = false
        private set

    private var program = 0

    protected abstract val loadPictureCacheTask: ThreadUtils.ReplaceThreadRunnable

    protected abstract fun internalLoadBitmapCache(pixelSize: Long, sync: Boolean): Boolean

    abstract fun refresh()

    abstract fun refreshSync(): Boolean

    /**
     * Built from the companion's values when the layer is made. Later changes to the SNAP_* values
     * reach only layers made afterwards.
     */
    open val snappingHelper = SnappingHelper(
        SNAP_RANGE_IN_DP,
        SNAP_PADDING_LEFT,
        SNAP_PADDING_TOP,
        SNAP_PADDING_RIGHT,
        SNAP_PADDING_BOTTOM,
        SNAP_TO_HORIZONTAL_CENTER,
        SNAP_TO_VERTICAL_CENTER,
        SORTED_ROTATION_SNAP_POINTS
    )

    /** The model of type [T] in the state handler's settings list. */
    protected inline fun <reified T : Any> stateHandlerResolve(): T =
        stateHandler.settingsList.getSettingsModel(T::class.java)

    /** Makes the sprite shader program; true when it links. */
    protected open fun glSetup(): Boolean {
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        return status[0] == GLES20.GL_TRUE
    }

    private fun compileShader(type: Int, source: String) = GLES20.glCreateShader(type).also {
        GLES20.glShaderSource(it, source)
        GLES20.glCompileShader(it)
    }

    /**
     * Runs once, right after the first glSetup that links and before the first onDrawLayer.
     */
    protected open fun afterGlSetupDone() {}

    /** Sets the layer up on its first call, then draws it into a frame of [requested]'s size. */
    fun draw(requested: Requested) {
        if (!isSetupDone) {
            isSetupDone = glSetup()
            if (isSetupDone) {
                afterGlSetupDone()
            }
        }
        onDrawLayer(requested)
    }

    /** Draws [glTexture] as the sticker's quad, centred on its position, turned and mirrored as set. */
    @Throws(InterruptedException::class)
    protected open fun onDrawLayer(requested: Requested) {
        val texture = glTexture
        if (!initialTextureRendered || texture == null) return

        // Example: a 1000×800 frame with relativeWidth 0.5 gives a width of 400 pixels, and a
        // 200×100 sprite then gives a height of 200.
        val width = (settings.relativeWidth * min(requested.width, requested.height)).toFloat()
        val height = width * spriteHeight / spriteWidth
        // Top left, top right, bottom left and bottom right, as a triangle strip.
        val corners = floatArrayOf(-width / 2, -height / 2, width / 2, -height / 2, -width / 2, height / 2, width / 2, height / 2)
        val toClipSpace = Transformation.obtain()
        // Each post step applies after the ones before it: mirror, turn by stickerRotation degrees
        // about the sticker's centre, then move it to its place in pixels.
        toClipSpace.postScale(if (settings.isHorizontalFlipped) -1f else 1f, 1f)
        toClipSpace.postRotate(settings.stickerRotation)
        toClipSpace.postTranslate((settings.stickerX * requested.width).toFloat(), (settings.stickerY * requested.height).toFloat())
        // Maps pixels to clip space with y turned upward: x' = 2x/width − 1 and y' = 1 −
        // 2y/height. So in a 1000×800 frame, pixel (500, 400) maps to (0, 0) and pixel (0, 0) maps
        // to (−1, 1).
        toClipSpace.postScale(2f / requested.width, -2f / requested.height)
        toClipSpace.postTranslate(-1f, 1f)
        toClipSpace.mapPoints(corners)
        // The matrix goes back to the pool here, so it must not be used after this line.
        toClipSpace.recycle()

        GLES20.glUseProgram(program)
        setAttribute("a_position", corners)
        setAttribute("a_texCoord", TEXTURE_COORDINATES)
        // The texture goes to unit 0, and the sampler uniform is set to the same unit.
        texture.bindTexture(0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_image"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun setAttribute(name: String, values: FloatArray) {
        // Client-side vertex arrays need a direct buffer in native byte order, four bytes per
        // float. Position 0 makes GL read from the first value.
        val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(values).position(0)
        val location = GLES20.glGetAttribLocation(program, name)
        GLES20.glEnableVertexAttribArray(location)
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer)
    }

    companion object {
        /**
         * Positions arrive already in clip space, so the vertex shader passes them through
         * unchanged.
         */
        private const val VERTEX_SHADER = "attribute vec2 a_position; attribute vec2 a_texCoord; varying vec2 v_texCoord;" +
            " void main() { gl_Position = vec4(a_position, 0.0, 1.0); v_texCoord = a_texCoord; }"
        private const val FRAGMENT_SHADER = "precision mediump float; uniform sampler2D u_image; varying vec2 v_texCoord;" +
            " void main() { gl_FragColor = texture2D(u_image, v_texCoord); }"
        /**
         * Uses the same corner order as the quad, so texture row 0, the bitmap's top row, lands on
         * the quad's top edge.
         */
        private val TEXTURE_COORDINATES = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

        @JvmField
        var CACHE_THRESHOLD = 2048L * 2048L

        @JvmField
        var SNAP_RANGE_IN_DP = 10f

        @JvmStatic
        var SNAP_PADDING_TOP = 0f
        @JvmStatic
        var SNAP_PADDING_LEFT = 0f
        @JvmStatic
        var SNAP_PADDING_RIGHT = 0f
        @JvmStatic
        var SNAP_PADDING_BOTTOM = 0f

        @JvmStatic
        var SNAP_TO_VERTICAL_CENTER = true
        @JvmStatic
        var SNAP_TO_HORIZONTAL_CENTER = true

        /**
         * Ascending, with both 0 and 360. The chosen array is handed to SnappingHelper as it is,
         * so changing its elements reaches helpers that already exist, while assigning a new array
         * reaches only later layers.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(0f, 90f, 180f, 270f, 360f)

        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
    }
}
