/*
 * The image formats, each with the mime type that ImageSource matches against.
 */
package ly.img.android.pesdk.backend.decoder

enum class ImageFileFormat(val mimeType: String) {
    JPEG("image/jpeg"),
    PNG("image/png"),
    GIF("image/gif"),
    WEBP("image/webp"),
    UNSUPPORTED("unsupported")
}
