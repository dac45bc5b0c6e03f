/*
 * The tint modes a sticker layer can take, each with its id.
 */
package ly.img.android.pesdk.backend.model.constant

enum class TintMode(val id: String) {
    NONE("none"),
    SOLID("solid"),
    COLORIZED("colorized")
}
