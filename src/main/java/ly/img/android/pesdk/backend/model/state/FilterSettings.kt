/*
 * The chosen filter and how strongly it applies, fully by default.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.FilterAsset

class FilterSettings {
    var filter = FilterAsset("imgly_filter_none")
    var intensity = 1f
}
