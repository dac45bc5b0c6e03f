/*
 * The focus shapes of the file. Each subclass fixes the type string (linear, radial, mirrored or
 * gaussian) that a reader uses to pick it, and holds its own nullable options. Gaussian carries
 * only a blur radius; the others also carry start and end points.
 */
package ly.img.android.serializer._3._0._0

/** A focus of the file; [type] names its kind. Points are in crop space. */
abstract class PESDKFileFocus(val type: String)

class PESDKFileLinearFocus : PESDKFileFocus("linear") {
    var options: PESDKFileLinearFocusOptions? = null
}

class PESDKFileLinearFocusOptions {
    var start: PESDKFileVector? = null
    var end: PESDKFileVector? = null
    var blurRadius: Double? = null
}

class PESDKFileRadialFocus : PESDKFileFocus("radial") {
    var options: PESDKFileRadialFocusOptions? = null
}

class PESDKFileRadialFocusOptions {
    var start: PESDKFileVector? = null
    var end: PESDKFileVector? = null
    var blurRadius: Double? = null
    var gradientRadius: Float? = null
}

class PESDKFileMirroredFocus : PESDKFileFocus("mirrored") {
    var options: PESDKFileMirroredFocusOptions? = null
}

class PESDKFileMirroredFocusOptions {
    var start: PESDKFileVector? = null
    var end: PESDKFileVector? = null
    var size: Double? = null
    var blurRadius: Double? = null
    var gradientSize: Double? = null
}

class PESDKFileGaussianFocus : PESDKFileFocus("gaussian") {
    var options: PESDKFileGaussianFocusOptions? = null
}

class PESDKFileGaussianFocusOptions {
    var blurRadius: Double? = null
}
