/*
 * Reads an image file's format and size from its header, and gives its bytes as a stream or as
 * Base64 text.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Size
import java.io.File
import java.io.InputStream

/** An image in a file. */
class ImageSource(private val file: File) {

    /** Opens the file; the caller closes the stream. */
    val rawStream: InputStream
        get() = file.inputStream()

    /** The file's bytes as Base64, without line breaks. */
    val asBase64: String
        get() = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)

    /** The image's header, read once, without decoding its pixels. */
    private val bounds by lazy {
        BitmapFactory.Options().also { options ->
            options.inJustDecodeBounds = true
            // With inJustDecodeBounds set, decodeStream returns no bitmap but fills outWidth,
            // outHeight and outMimeType. On an unreadable file the sizes stay -1 and the mime type
            // stays null.
            rawStream.use { BitmapFactory.decodeStream(it, null, options) }
        }
    }

    /**
     * A null or unknown mime type falls through to UNSUPPORTED.
     */
    val imageFormat: ImageFileFormat
        get() = ImageFileFormat.values().firstOrNull { it.mimeType == bounds.outMimeType } ?: ImageFileFormat.UNSUPPORTED

    val size: Size
        get() = Size(bounds.outWidth, bounds.outHeight)
}
