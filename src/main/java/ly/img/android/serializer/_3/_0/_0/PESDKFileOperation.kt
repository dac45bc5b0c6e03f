/*
 * The operations of the saved file, each naming its kind with a fixed type string and holding its
 * options. Transform, orientation, filter and trim make their options object up front and can't
 * replace it, so callers fill its fields. Adjustments, focus and sprite start with null options
 * that must be assigned.
 */
package ly.img.android.serializer._3._0._0

/** An operation of the file; [type] names its kind. */
abstract class PESDKFileOperation(val type: String)

class PESDKFileTransformOperation : PESDKFileOperation("transform") {
    val options = PESDKFileTransformOptions()
}

/** The crop, from [start] to [end] relative to the image, and the offset [rotation] in radians. */
class PESDKFileTransformOptions {
    var start: PESDKFileVector? = null
    var end: PESDKFileVector? = null
    var dimensions: PESDKFileDimensions? = null
    var rotation: Double? = null
}

class PESDKFileOrientationOperation : PESDKFileOperation("orientation") {
    val options = PESDKFileOrientationOptions()
}

class PESDKFileOrientationOptions {
    var rotation: Int? = null
    var flipHorizontally: Boolean? = null
}

class PESDKFileFilterOperation : PESDKFileOperation("filter") {
    val options = PESDKFileFilterOptions()
}

class PESDKFileFilterOptions {
    var identifier: String? = null
    var intensity: Float? = null
}

class PESDKFileAdjustmentsOperation : PESDKFileOperation("adjustments") {
    var options: PESDKFileAdjustmentsOptions? = null
}

class PESDKFileAdjustmentsOptions {
    var gamma: Float? = null
    var whites: Float? = null
    var blacks: Float? = null
    var clarity: Float? = null
    var shadows: Float? = null
    var contrast: Float? = null
    var exposure: Float? = null
    var highlights: Float? = null
    var saturation: Float? = null
    var brightness: Float? = null
    var temperature: Float? = null
    var sharpness: Float? = null
}

class PESDKFileFocusOperation : PESDKFileOperation("focus") {
    /**
     * Holds one of the PESDKFileFocus subclasses, which carries its own type.
     */
    var options: PESDKFileFocus? = null
}

class PESDKFileSpriteOperation : PESDKFileOperation("sprite") {
    /**
     * Its options collect the text, text design, sticker, frame, overlay and brush entries.
     */
    var options: PESDKFileSpriteOptions? = null
}

class PESDKFileTrimOperation : PESDKFileOperation("trim") {
    val options = PESDKFileTrimOptions()
}

/** Start and end of the kept part, in nanoseconds. */
class PESDKFileTrimOptions {
    /**
     * A Double holds whole nanoseconds exactly up to 2^53, about 104 days.
     */
    var startTime: Double? = null
    var endTime: Double? = null
}
