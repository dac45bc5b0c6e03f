/*
 * Holds one OpenGL ES 2.0 texture. uploadBitmap creates the GL texture on first use and fills it,
 * and bindTexture makes it visible to a shader's sampler. Every call needs the GL thread with a
 * current context.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils

/** A 2D texture in the current OpenGL ES 2.0 context. */
abstract class GlTexture {
    var textureWidth = 0
        protected set
    var textureHeight = 0
        protected set

    /**
     * glGenTextures never hands out zero, so zero marks that no GL texture was made yet.
     */
    private var textureHandle = 0
    private var filter = GLES20.GL_LINEAR

    /** Sets the min and mag filter, such as [GLES20.GL_LINEAR]. */
    fun setBehave(filter: Int) {
        this.filter = filter
    }

    /** Uploads [bitmap]; the first upload makes the GL texture. */
    protected fun uploadBitmap(bitmap: Bitmap) {
        if (textureHandle == 0) {
            val handles = IntArray(1)
            GLES20.glGenTextures(1, handles, 0)
            textureHandle = handles[0]
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
        // The filter is applied only here, so a setBehave call takes effect at the next upload.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
        // Clamp to edge, which OpenGL ES 2.0 needs for textures whose sides aren't powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    }

    /** Binds this texture to texture unit [unit]. */
    fun bindTexture(unit: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle)
    }
}
