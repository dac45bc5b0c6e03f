/*
 * Holds the source being edited and its size. loadSourceInfo fills the size from an image source;
 * otherwise a video loader sets it.
 */
package ly.img.android.pesdk.backend.model.state

import android.util.Size
import ly.img.android.pesdk.backend.decoder.ImageSource

/** What is edited: an image source, or a video whose loader sets [sourceSize]. */
class LoadState {
    private var imageSource: ImageSource? = null

    var sourceSize = Size(0, 0)

    fun getImageSource() = imageSource

    fun setImageSource(source: ImageSource?) {
        imageSource = source
    }

    /** Reads the image source's size, if there is one. */
    fun loadSourceInfo() {
        // Without an image source, the size is left as it was.
        imageSource?.let { sourceSize = it.size }
    }
}
