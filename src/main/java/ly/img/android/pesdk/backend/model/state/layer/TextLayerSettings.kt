/*
 * A text's placement and size: position, rotation, flip, text size and width. Its style is fixed
 * by its config.
 */
package ly.img.android.pesdk.backend.model.state.layer

import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings

/** A text; its position is relative to the image. */
class TextLayerSettings(val stickerConfig: TextStickerConfig) : AbsLayerSettings() {
    var stickerX = 0.5
    var stickerY = 0.5
    var stickerRotation = 0f
    var isHorizontalFlipped = false
    var stickerTextSize = 0.05
    var stickerWidth = 0.5
}
