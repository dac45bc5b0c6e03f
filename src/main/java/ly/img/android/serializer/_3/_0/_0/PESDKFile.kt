/*
 * The root of the saved-file model, with its version, meta data, image description, operations and
 * asset library. Also holds the value types they share: vectors, dimensions and colours.
 */
package ly.img.android.serializer._3._0._0

import android.graphics.Color
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion

/** The saved editor state; every field is written by its name, and a null is left out. */
class PESDKFile {
    var version: IMGLYJsonSemVersion? = null
    var meta: PESDKFileMeta? = null
    var image: PESDKFileImage? = null
    var operations: Array<PESDKFileOperation>? = null
    var assetLibrary: PESDKFileAssetLibrary? = null
}

class PESDKFileImage {
    var width: Int? = null
    var height: Int? = null
    /** The image's mime type, or "video". */
    var type: String? = null
}

class PESDKFileMeta {
    enum class Platform { ANDROID }

    var platform: Platform? = null
    var version: String? = null
    var createdAt: IMGLYJsonDate? = null
}

class PESDKFileAssetLibrary {
    var assets: PESDKFileAssets? = null
}

class PESDKFileAssets {
    var stickers: Array<PESDKFileStickerAsset>? = null
}

/** A sticker whose image is embedded in the file. */
class PESDKFileStickerAsset {
    var identifier: String? = null
    var raster: PESDKFileAssetData? = null
}

class PESDKFileAssetData(val eTag: String, val base64Value: String)

/**
 * The FloatArray form needs at least two values and ignores the rest.
 */
class PESDKFileVector(val x: Double, val y: Double) {
    /**
     * Floats are widened to Double, so 0.1f is written as 0.10000000149011612.
     */
    constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())

    /** The first two values, as x and y. */
    constructor(point: FloatArray) : this(point[0], point[1])
}

class PESDKFileDimensions(val width: Double, val height: Double)

/** A colour as red, green, blue and alpha, each 0..1. */
class PESDKFileSuperColor(color: Int) {
    /**
     * Divides each channel by 255, in r, g, b, a order. Example: alpha 128, red 255, green 0 and
     * blue 51 give [1.0, 0.0, 0.2, ≈0.502].
     */
    val rgba = arrayOf(Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color)).map { it / 255f }
}
