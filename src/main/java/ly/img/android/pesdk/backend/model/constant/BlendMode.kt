/*
 * Blend modes, whose ids are their names in lower case.
 */
package ly.img.android.pesdk.backend.model.constant

enum class BlendMode(val id: String) {
    NORMAL("normal"),
    MULTIPLY("multiply"),
    OVERLAY("overlay"),
    SCREEN("screen"),
    LIGHTEN("lighten"),
    DARKEN("darken")
}
