/*
 * A text design's placement and look: position, rotation, flip, text, seed, colour, padding,
 * inversion and width, all set directly.
 */
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.config.TextDesignAsset
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

/** A text design; its position is relative to the image. */
class TextDesignLayerSettings(val stickerConfig: TextDesignAsset) : AbsLayerSettings() {
    var stickerX = 0.5
    var stickerY = 0.5
    var stickerRotation = 0f
    var isHorizontalFlipped = false
    var text = ""
    var seed = 0L
    var color = -1
    var paddingRelativeToImageSmallerSide = 0.0
    var isInverted = false
    var relativeWidth = 0.5
}
