/*
 * The overlay layer's settings: which overlay, how it blends, and how strongly.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.constant.BlendMode

class OverlaySettings : AbsLayerSettings() {
    /**
     * Defaults to the shared NONE_BACKDROP instance.
     */
    var overlayAsset: OverlayAsset? = OverlayAsset.NONE_BACKDROP
    var blendMode = BlendMode.NORMAL
    var intensity = 1f
}
