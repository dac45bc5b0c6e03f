/*
 * A sticker's placement and look: position, rotation, flip, tint, size, opacity, and its own
 * colour adjustments.
 */
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.TintMode
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

/** A sticker; its position is relative to the image, its size to the image's shorter side. */
class ImageStickerLayerSettings(val stickerConfig: ImageStickerAsset) : AbsLayerSettings() {
    var stickerX = 0.5
    var stickerY = 0.5
    var stickerRotation = 0f
    var isHorizontalFlipped = false
    var tintColor = 0
    var inkColor = 0
    var tintMode = TintMode.NONE
    /**
     * StickerGlLayer draws this fraction of the frame's shorter side as the width, and takes the
     * height from the sprite's aspect.
     */
    var relativeWidth = 0.5
    var relativeHeight = 0.5
    var opacity = 1f
    var brightness = 0f
    var contrast = 0f
    var saturation = 0f
}
