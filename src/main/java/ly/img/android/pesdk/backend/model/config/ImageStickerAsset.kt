/*
 * Describes a sticker: its id, its image source, which colour options it offers, and whether it is
 * temporary.
 */
package ly.img.android.pesdk.backend.model.config

import ly.img.android.pesdk.backend.decoder.ImageSource

/** A sticker; a temporary one has no stable source, so a saved file embeds its image. */
class ImageStickerAsset(
    val id: String,
    val stickerSource: ImageSource,
    val optionMode: OPTION_MODE = OPTION_MODE.NO_OPTIONS,
    val isTemporary: Boolean = false
) {
    enum class OPTION_MODE { NO_OPTIONS, TINT_STICKER, COLORIZED_STICKER }
}
