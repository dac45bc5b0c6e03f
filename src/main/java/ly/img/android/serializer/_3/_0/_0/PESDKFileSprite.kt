/*
 * The sprite kinds of the sprite operation: text, text design, sticker, frame, overlay and brush.
 * Each names itself with a fixed type string and holds nullable options, and
 * PESDKFileSpriteOptions gathers them in the order added. The enums here turn Android and settings
 * values into the file's names: text alignment from Paint.Align, and blend modes from their
 * lower-case ids.
 */
package ly.img.android.serializer._3._0._0

import android.graphics.Paint

/** A sprite of the sprite operation; [type] names its kind. Positions are in crop space. */
abstract class PESDKFileSprite(val type: String)

class PESDKFileSpriteOptions {
    val sprites = ArrayList<PESDKFileSprite>()

    /** Adds [sprite]; a null is skipped. */
    fun addSprite(sprite: PESDKFileSprite?) {
        if (sprite != null) sprites.add(sprite)
    }
}

class PESDKFileTextSprite : PESDKFileSprite("text") {
    var options: PESDKFileTextSpriteOptions? = null
}

class PESDKFileTextSpriteOptions {
    enum class Alignment {
        LEFT, CENTER, RIGHT;

        companion object {
            /**
             * Maps every Paint.Align value one to one, so the when needs no else branch.
             */
            fun fromValue(align: Paint.Align) = when (align) {
                Paint.Align.LEFT -> LEFT
                Paint.Align.CENTER -> CENTER
                Paint.Align.RIGHT -> RIGHT
            }
        }
    }

    var text: String? = null
    var fontIdentifier: String? = null
    var fontSize: Double? = null
    var color: PESDKFileSuperColor? = null
    var backgroundColor: PESDKFileSuperColor? = null
    var alignment: Alignment? = null
    var maxWidth: Double? = null
    var position: PESDKFileVector? = null
    var rotation: Double? = null
    var flipHorizontally: Boolean? = null
}

class PESDKFileTextDesignSprite : PESDKFileSprite("textdesign") {
    var options: PESDKFileTextDesignSpriteOptions? = null
}

class PESDKFileTextDesignSpriteOptions {
    var identifier: String? = null
    var text: String? = null
    var seed: Long? = null
    var color: PESDKFileSuperColor? = null
    var padding: Double? = null
    var width: Double? = null
    var position: PESDKFileVector? = null
    var rotation: Double? = null
    var isInverted: Boolean? = null
    var flipHorizontally: Boolean? = null
}

class PESDKFileStickerSprite : PESDKFileSprite("sticker") {
    var options: PESDKFileStickerSpriteOptions? = null
}

class PESDKFileStickerSpriteOptions {
    var identifier: String? = null
    var tintMode: String? = null
    var tintColor: PESDKFileSuperColor? = null
    var dimensions: PESDKFileDimensions? = null
    var position: PESDKFileVector? = null
    var rotation: Double? = null
    var flipHorizontally: Boolean? = null
    var flipVertically: Boolean? = null
    var alpha: Float? = null
    var adjustments: PESDKFileAdjustments? = null
}

/** A sticker's own colour adjustments. */
class PESDKFileAdjustments {
    var brightness: Float? = null
    var contrast: Float? = null
    var saturation: Float? = null
}

class PESDKFileFrameSprite : PESDKFileSprite("frame") {
    var options: PESDKFileFrameSpriteOptions? = null
}

class PESDKFileFrameSpriteOptions {
    var identifier: String? = null
    var size: Float? = null
    var alpha: Float? = null
}

class PESDKFileOverlaySprite : PESDKFileSprite("overlay") {
    var options: PESDKFileOverlaySpriteOptions? = null
}

class PESDKFileOverlaySpriteOptions {
    /**
     * The same names, in the same order, as the settings BlendMode.
     */
    enum class BlendMode {
        NORMAL, MULTIPLY, OVERLAY, SCREEN, LIGHTEN, DARKEN;

        /**
         * forValue compares against each name in lower case, which Kotlin's lowercase() does
         * without regard to the device locale. So the settings id "multiply" gives MULTIPLY, and
         * an unknown id gives null.
         */
        companion object {
            /** The mode whose lower-case name is [id], or null. */
            fun forValue(id: String) = values().firstOrNull { it.name.lowercase() == id }
        }
    }

    var identifier: String? = null
    var blendMode: BlendMode? = null
    var intensity: Float? = null
}

class PESDKFileBrushSprite : PESDKFileSprite("brush") {
    var options: PESDKFileBrushOptions? = null
}

class PESDKFileBrushOptions {
    var paths: Array<PESDKFilePath>? = null
}

/** One brush stroke. */
class PESDKFilePath {
    var points: Array<PESDKFileVector>? = null
    var brush: PESDKFileBrushFace? = null
}

class PESDKFileBrushFace {
    var size: Double? = null
    var hardness: Float? = null
    var color: PESDKFileSuperColor? = null
}
