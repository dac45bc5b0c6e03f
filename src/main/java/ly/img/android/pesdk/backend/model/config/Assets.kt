/*
 * Asset descriptions that the settings models and the saved file refer to, each identified by an
 * id string.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Paint

class OverlayAsset(val id: String) {
    companion object {
        @JvmField
        val NONE_BACKDROP = OverlayAsset("imgly_overlay_none")
    }
}

class FilterAsset(val id: String)

class FrameAsset(val id: String) {
    /**
     * FrameSettings starts with this id, so its default frame counts as none.
     */
    val isNonFrame: Boolean
        get() = id == "imgly_frame_none"
}

class FontAsset(val id: String)

class TextDesignAsset(val id: String)

class CropAspectAsset(val cropWidth: Double = 0.0, val cropHeight: Double = 0.0, val isHasFixedSize: Boolean = false)

class TextStickerConfig(val text: String, val font: FontAsset, val color: Int, val backgroundColor: Int, val align: Paint.Align)
