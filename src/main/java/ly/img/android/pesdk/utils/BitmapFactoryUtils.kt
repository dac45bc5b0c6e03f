/*
 * Loads bundled placeholder images.
 */
package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * The icon is read from a resource beside this class and decoded anew on every call.
 */
object BitmapFactoryUtils {
    /** The placeholder shown for a sticker whose source can't be read. */
    @JvmStatic
    fun missingOrBrokenIcon(): Bitmap =
        BitmapFactoryUtils::class.java.getResourceAsStream("missing_or_broken.png").use { BitmapFactory.decodeStream(it) }
}
