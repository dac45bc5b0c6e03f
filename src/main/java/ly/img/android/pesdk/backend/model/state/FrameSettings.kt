/*
 * The frame layer's settings. The default frame id is the one FrameAsset treats as none.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.FrameAsset

class FrameSettings : AbsLayerSettings() {
    var frameConfig = FrameAsset("imgly_frame_none")
    var frameScale = 1f
    var frameOpacity = 1f
}
