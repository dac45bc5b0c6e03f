/*
 * The colour adjustments. gamma defaults to 1 and every other value to 0.
 */
package ly.img.android.pesdk.backend.model.state

class ColorAdjustmentSettings {
    var gamma = 1f
    var whites = 0f
    var blacks = 0f
    var clarity = 0f
    var shadow = 0f
    var contrast = 0f
    var exposure = 0f
    var highlight = 0f
    var saturation = 0f
    var brightness = 0f
    var temperature = 0f
    var sharpness = 0f

    /** Whether any value differs from its default. */
    fun hasNonDefaults() = gamma != 1f || floatArrayOf(
        whites, blacks, clarity, shadow, contrast, exposure, highlight, saturation, brightness, temperature, sharpness
    ).any { it != 0f }
}
