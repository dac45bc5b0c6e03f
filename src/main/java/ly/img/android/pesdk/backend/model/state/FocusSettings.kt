/*
 * The focus mode and its geometry. It starts at NO_FOCUS, centred, with zero radii, angle and
 * intensity.
 */
package ly.img.android.pesdk.backend.model.state

/** The focus; its point is relative to the image. */
class FocusSettings {
    enum class MODE { NO_FOCUS, RADIAL, MIRRORED, LINEAR, GAUSSIAN }

    var focusMode = MODE.NO_FOCUS
    var focusX = 0.5
    var focusY = 0.5
    var focusInnerRadius = 0f
    var focusOuterRadius = 0f
    var focusAngle = 0f
    var intensity = 0f
}
