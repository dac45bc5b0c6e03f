/*
 * Holds a rect in fractions and derives its size and centre.
 */
package ly.img.android.pesdk.backend.model.chunk

/** A rect whose edges are fractions (0..1) of an image of the given w/h [aspect]. */
class RelativeRectFast(
    private val left: Double,
    private val top: Double,
    private val right: Double,
    private val bottom: Double,
    aspect: Double
) {
    fun left() = left
    fun top() = top
    fun right() = right
    fun bottom() = bottom
    /**
     * Example: left 0.2 and right 0.6 give width 0.4 and centerX 0.4.
     */
    fun width() = right - left
    fun height() = bottom - top
    fun centerX() = (left + right) / 2
    fun centerY() = (top + bottom) / 2
}
