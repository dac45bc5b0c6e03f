/*
 * Uploads a single bitmap as a texture, taking its size first.
 */
package ly.img.android.opengl.textures

import android.graphics.Bitmap

/** A texture that shows one bitmap. */
open class GlImageTexture : GlTexture() {
    fun setBitmap(bitmap: Bitmap) {
        textureWidth = bitmap.width
        textureHeight = bitmap.height
        uploadBitmap(bitmap)
    }
}
