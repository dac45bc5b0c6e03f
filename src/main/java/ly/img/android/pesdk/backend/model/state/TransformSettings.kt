/*
 * Holds the crop, flip, rotations and aspect choice, and turns the crop into fractions clamped to
 * the image.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.config.CropAspectAsset

/** The crop (relative to the image, turned by [rotation] degrees) and the orientation. */
class TransformSettings {
    /**
     * Fractions of the image. getRelativeCropRectInLimits clamps each edge to 0..1 on its own, so
     * (-0.1, 0.2, 1.3, 0.9) becomes (0, 0.2, 1, 0.9).
     */
    var cropRect = RectF(0f, 0f, 1f, 1f)
    var isHorizontalFlipped = false
    var rotation = 0f
    var orientationRotation = 0
    var orientationOffsetRotation = 0
    var aspectConfig = CropAspectAsset()

    /** The crop, clamped to the image, with the aspect of [imageRect]. */
    fun getRelativeCropRectInLimits(imageRect: Rect) = RelativeRectFast(
        cropRect.left.coerceIn(0f, 1f).toDouble(),
        cropRect.top.coerceIn(0f, 1f).toDouble(),
        cropRect.right.coerceIn(0f, 1f).toDouble(),
        cropRect.bottom.coerceIn(0f, 1f).toDouble(),
        imageRect.width().toDouble() / imageRect.height()
    )
}
