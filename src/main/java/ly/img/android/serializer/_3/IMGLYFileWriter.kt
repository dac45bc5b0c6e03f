/*
 * Turns the editor's settings into a serialized edit document with a header, an ordered list of
 * operations and an optional sticker asset library. Every public write method builds the document
 * anew through createFile, maps it with FileMapper and hands the map to IMGLYJsonWriter.
 * createFile calls loadImageInfo first, and it must come first: that call fills the shared fields
 * for image size, aspect, crop flip, rotation, scale and the image-to-crop matrix, which the
 * focus, sprite and transform writers read later. Each writer returns null to leave its part out,
 * and skipIfNotExists drops a part when a class it needs cannot be loaded.
 */
package ly.img.android.serializer._3

import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.Writer
import kotlin.math.roundToInt

import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.AbsStaticLayerReferance
import ly.img.android.pesdk.backend.model.state.BrushSettings
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.OverlaySettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.utils.FloatPointList
import ly.img.android.serializer._3._0._0.PESDKFile
import ly.img.android.serializer._3._0._0.PESDKFileAdjustments
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOperation
import ly.img.android.serializer._3._0._0.PESDKFileAdjustmentsOptions
import ly.img.android.serializer._3._0._0.PESDKFileAssetData
import ly.img.android.serializer._3._0._0.PESDKFileAssetLibrary
import ly.img.android.serializer._3._0._0.PESDKFileAssets
import ly.img.android.serializer._3._0._0.PESDKFileBrushFace
import ly.img.android.serializer._3._0._0.PESDKFileBrushOptions
import ly.img.android.serializer._3._0._0.PESDKFileBrushSprite
import ly.img.android.serializer._3._0._0.PESDKFileDimensions
import ly.img.android.serializer._3._0._0.PESDKFileFilterOperation
import ly.img.android.serializer._3._0._0.PESDKFileFocusOperation
import ly.img.android.serializer._3._0._0.PESDKFileFrameSprite
import ly.img.android.serializer._3._0._0.PESDKFileFrameSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocus
import ly.img.android.serializer._3._0._0.PESDKFileGaussianFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileImage
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocus
import ly.img.android.serializer._3._0._0.PESDKFileLinearFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileMeta
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocus
import ly.img.android.serializer._3._0._0.PESDKFileMirroredFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileOperation
import ly.img.android.serializer._3._0._0.PESDKFileOrientationOperation
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySprite
import ly.img.android.serializer._3._0._0.PESDKFileOverlaySpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFilePath
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocus
import ly.img.android.serializer._3._0._0.PESDKFileRadialFocusOptions
import ly.img.android.serializer._3._0._0.PESDKFileSprite
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOperation
import ly.img.android.serializer._3._0._0.PESDKFileSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileStickerAsset
import ly.img.android.serializer._3._0._0.PESDKFileStickerSprite
import ly.img.android.serializer._3._0._0.PESDKFileStickerSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileSuperColor
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextDesignSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTextSprite
import ly.img.android.serializer._3._0._0.PESDKFileTextSpriteOptions
import ly.img.android.serializer._3._0._0.PESDKFileTransformOperation
import ly.img.android.serializer._3._0._0.PESDKFileTrimOperation
import ly.img.android.serializer._3._0._0.PESDKFileVector
import ly.img.android.serializer._3.type.FileMapper
import ly.img.android.serializer._3.type.IMGLYJsonDate
import ly.img.android.serializer._3.type.IMGLYJsonSemVersion
import ly.img.android.serializer._3.type.IMGLYJsonWriter

import org.json.JSONException

/**
 * Holds per-write state in mutable fields. Each public write call refills that state from
 * settingsList, so one instance can be reused after the settings change.
 */
class IMGLYFileWriter(private val settingsList: SettingsList) {

    /**
     * Taken from the pool in loadImageInfo and recycled at the end of createFile, so it is only
     * valid while one createFile call runs.
     */
    private lateinit var imageRect: MultiRect
    /**
     * Width over height of the source. Relative x values are multiplied by it before a rotation,
     * so the rotation works in an undistorted space, and divided by it again afterwards.
     */
    private var imageAspect: Double = 0.0
    /**
     * Copied from TransformSettings. Sprite writers XOR it with their own flip, and toCropRadians
     * negates sprite angles when it is set.
     */
    private var cropIsHorizontalFlipped = false
    /**
     * The crop rotation in degrees, already negated when the crop is flipped, so toCropRadians can
     * add it to a sprite angle directly.
     */
    private var cropRotationValue = 0f
    /**
     * Ratio of an image side to a crop side, set in loadImageInfo. Sizes, widths and blur radii
     * are multiplied by it so that values relative to the image become relative to the crop.
     */
    private var cropScaleValue = 1.0
    /**
     * Reset and refilled by loadImageInfo. It maps a relative image point (0..1 on both axes) to a
     * relative crop point, where the crop's corners land on 0 and 1.
     */
    private val imageToCropCordMatrix: Transformation = Transformation.permanent()

    /**
     * Keyed by sticker id, so each temporary sticker's raster is embedded once, however many
     * layers use it.
     */
    private val pesdkStickerAssets = HashMap<String, PESDKFileStickerAsset>()

    private fun createFile(): PESDKFile {
        // Must run before any writer below, since every writer reads the fields this call sets.
        val imageType = loadImageInfo()
        // Clears the sticker assets so that none from an earlier write on this instance leaks into
        // the new document.
        pesdkStickerAssets.clear()

        return PESDKFile().apply {
            version = IMGLYJsonSemVersion(
                major = 3,
                minor = 8,
                patch = 0
            ) // Set the PESDKFileVersion
            image = PESDKFileImage().apply {
                width = imageRect.width.roundToInt()
                height = imageRect.height.roundToInt()
                type = imageType
            }
            meta = PESDKFileMeta().apply {
                platform = PESDKFileMeta.Platform.ANDROID
                version = "8.0.8"
                createdAt = IMGLYJsonDate()
            }
            // Operations appear in the call order shown here. A writer that returns null is
            // dropped by addNullSafe instead of leaving a gap.
            operations = PESDKFileOperationsList()
                .addNullSafe(writerTransformation())
                .addNullSafe(writerOrientation())
                .addNullSafe(writeFilter())
                .addNullSafe(writeAdjustments())
                .addNullSafe(writeFocus())
                .addNullSafe(writeLayer())
                .addNullSafe(writeTrim())
                .toTypedArray()

            // Must come after writeLayer, because writeStickerSprite fills pesdkStickerAssets
            // while the layers are walked.
            assetLibrary = writeAssetLibrary()

            // Recycled only after every writer has run, because writerTransformation and the
            // cropped-size math still read imageRect.
            imageRect.recycle()
        }
    }

    /**
     * Builds a fresh PESDKFile on each call and converts it into the generic map that the JSON
     * writer serializes.
     */
    private fun createHashMap(): Map<String, Any?> {
        val pesdkFile = createFile()
        return FileMapper.writeFrom(pesdkFile)
    }

    private fun loadImageInfo(): String {
        val loadState = settingsList.getStateModel(LoadState::class.java)
        // Loads the source info first, so that sourceSize below holds the current source's
        // dimensions.
        loadState.loadSourceInfo()

        imageRect = MultiRect.obtain(
            0, 0, loadState.sourceSize.width, loadState.sourceSize.height
        )
        imageAspect = imageRect.calculateAspect()

        val transformSettings = settingsList.getSettingsModel(TransformSettings::class.java)
        // maxRect is the crop as fractions of the image. Multiplying its width and height by the
        // image's pixel size gives the crop size in pixels.
        val maxRect = transformSettings.getRelativeCropRectInLimits(imageRect.obtainRounded())
        val cropWidth = maxRect.width() * imageRect.width()
        val cropHeight = maxRect.height() * imageRect.height()

        cropIsHorizontalFlipped = transformSettings.isHorizontalFlipped
        cropRotationValue = transformSettings.rotation
        // Under a horizontal flip the rotation runs the other way, so its sign is inverted once
        // here for every later use.
        cropRotationValue = if (cropIsHorizontalFlipped) -cropRotationValue else cropRotationValue
        // The side used depends on whether the crop is narrower than it is tall, and on whether
        // the orientation swaps the image axes. Example: a 4000x3000 image at orientation 0 with a
        // 0.5x0.5 crop gives 2000x1500; the crop is not narrower, so the ratio is 3000/1500 = 2.
        cropScaleValue = if (cropWidth < cropHeight) {
            val len = if (transformSettings.orientationRotation % 180 == 0) {
                imageRect.width()
            } else {
                imageRect.height()
            }
            len / cropWidth
        } else {
            val len = if (transformSettings.orientationRotation % 180 == 0) {
                imageRect.height()
            } else {
                imageRect.width()
            }
            len / cropHeight
        }


        // Map image coordinates into the crop coordinate space
        // -----------------------------------------------------------------------------------------
        val dstPoly = if (cropIsHorizontalFlipped) {
            floatArrayOf(
                1f, 0f,
                0f, 0f,
                0f, 1f,
                1f, 1f
            )
        } else {
            floatArrayOf(
                0f, 0f,
                1f, 0f,
                1f, 1f,
                0f, 1f
            )
        }
        // The crop corners in image space, with x stretched by the aspect so the rotation below
        // keeps right angles.
        val srcPoly = floatArrayOf(
            (maxRect.left() * imageAspect).toFloat(), maxRect.top().toFloat(),
            (maxRect.right() * imageAspect).toFloat(), maxRect.top().toFloat(),
            (maxRect.right() * imageAspect).toFloat(), maxRect.bottom().toFloat(),
            (maxRect.left() * imageAspect).toFloat(), maxRect.bottom().toFloat()
        )

        imageToCropCordMatrix.reset()
        // Rotates the corners by the negative crop rotation around the crop center. This gives
        // where the rotated crop's corners really sit on the image.
        imageToCropCordMatrix.setRotate(
            -transformSettings.rotation,
            (maxRect.centerX() * imageAspect).toFloat(),
            maxRect.centerY().toFloat()
        )
        imageToCropCordMatrix.mapPoints(srcPoly)
        // Undoes the aspect stretch on the four x values, bringing the corners back to relative
        // image coordinates.
        srcPoly[0] = srcPoly[0] / imageAspect.toFloat()
        srcPoly[2] = srcPoly[2] / imageAspect.toFloat()
        srcPoly[4] = srcPoly[4] / imageAspect.toFloat()
        srcPoly[6] = srcPoly[6] / imageAspect.toFloat()
        imageToCropCordMatrix.reset()
        // Maps the four rotated crop corners onto the unit square. Any relative image point mapped
        // through this matrix lands between 0 and 1 when it lies inside the crop.
        imageToCropCordMatrix.setPolyToPoly(srcPoly, 0, dstPoly, 0, 4)

        // The image's mime type, or "video" when the load state has no image source.
        return loadState.getImageSource()?.let { imageSource ->
            imageSource.imageFormat.mimeType
        } ?: "video"
    }


    /**
     * Catches only NoClassDefFoundError and turns it into null. Every other exception still
     * propagates out of the write call.
     */
    private fun <T> skipIfNotExists(block: () -> T): T? = try {
        block()
    } catch (e: NoClassDefFoundError) {
        null
    }

    /**
     * Adds the crop rotation to a sprite angle and wraps the sum into one turn. Example: 30° with
     * a crop rotation of 10° gives 40°, about 0.698 rad. When flipped with a transform rotation of
     * 10°, it gives (-30 - 10 + 360) % 360 = 320°.
     */
    private fun toCropRadians(deg: Float) = Math.toRadians(
        (((if (cropIsHorizontalFlipped) -deg else deg) + cropRotationValue) + 360).toDouble() % 360
    )

    /**
     * Returns null when every color adjustment is at its default, so no adjustments operation is
     * written.
     */
    private fun writeAdjustments() = skipIfNotExists {
        val adjustments = settingsList.getSettingsModel(ColorAdjustmentSettings::class.java)
        if (adjustments.hasNonDefaults()) PESDKFileAdjustmentsOperation().apply {

            val colorAdjustmentsOptions = PESDKFileAdjustmentsOptions()
            // Values above neutral keep their offset, and values below it are doubled. Example:
            // gamma 1.5 gives 0.5, while gamma 0.75 gives -0.25 / 0.5 = -0.5.
            colorAdjustmentsOptions.gamma = (adjustments.gamma - 1f).let { if (it > 0) it else it / 0.5f }
            colorAdjustmentsOptions.whites = adjustments.whites
            colorAdjustmentsOptions.blacks = adjustments.blacks
            colorAdjustmentsOptions.clarity = adjustments.clarity
            // Shadows are always halved, for example 0.4 gives 0.2.
            colorAdjustmentsOptions.shadows = adjustments.shadow / 2
            // Only positive contrast is halved. Example: 0.6 gives 0.3, while -0.6 stays -0.6.
            colorAdjustmentsOptions.contrast = adjustments.contrast.let { if (it > 0) it / 2 else it }
            colorAdjustmentsOptions.exposure = adjustments.exposure
            colorAdjustmentsOptions.highlights = adjustments.highlight
            colorAdjustmentsOptions.saturation = adjustments.saturation
            colorAdjustmentsOptions.brightness = adjustments.brightness
            colorAdjustmentsOptions.temperature = adjustments.temperature
            colorAdjustmentsOptions.sharpness = adjustments.sharpness
            options = colorAdjustmentsOptions
        } else {
            null
        }
    }

    /**
     * With no temporary sticker collected, the document carries no asset library at all.
     */
    private fun writeAssetLibrary() = if (pesdkStickerAssets.size < 1) {
        null
    } else {
        skipIfNotExists {
            PESDKFileAssetLibrary().apply {
                assets = PESDKFileAssets().also {
                    it.stickers = pesdkStickerAssets.values.toTypedArray()
                }
            }
        }
    }

    /**
     * Returns null when the brush feature is off or nothing has been painted. Otherwise each paint
     * chunk becomes one path in crop coordinates.
     */
    private fun writeBrushSprite(settings: BrushSettings): PESDKFileSprite? = if (!settingsList.hasFeature(
            Feature.BRUSH
        )
    ) {
        null
    } else {
        skipIfNotExists {


            val chunks = settings.painting.paintChunks
            // The chunk list stays locked while its size and items are read, and it is unlocked on
            // the empty branch as well as after the loop.
            chunks.lock()
            if (chunks.size() == 0) {
                chunks.unlock()
                null
            } else {
                val paths = ArrayList<PESDKFilePath>()
                for (index in 0 until chunks.size()) {
                    val chunk = chunks.get(index)
                    // Copies the chunk's points and maps them from relative image space into crop
                    // space before they are written.
                    val points = FloatPointList(chunk.points.createArray())
                        .mapPoints(imageToCropCordMatrix)
                        .createArray()
                    val vectors = ArrayList<PESDKFileVector>(points.size)
                    var pointIndex = 0
                    var i = 0
                    // Pairs up the flat x,y array. For example, [x0, y0, x1, y1] gives two
                    // vectors; an odd trailing value would be skipped.
                    while (pointIndex < points.size / 2) {
                        vectors.add(PESDKFileVector(points[i++], points[i++]))
                        pointIndex++
                    }

                    paths.add(PESDKFilePath().apply {
                        this.points = vectors.toTypedArray()
                        brush = PESDKFileBrushFace().also {
                            // Writes a diameter scaled to the crop. Example: radius 0.01 with
                            // cropScaleValue 2 gives 0.04.
                            it.size = chunk.brush.radius * 2 * cropScaleValue
                            it.color = PESDKFileSuperColor(chunk.brush.color)
                            it.hardness = chunk.brush.hardness
                        }
                    })
                }
                chunks.unlock()

                PESDKFileBrushSprite().apply {
                    options = PESDKFileBrushOptions().also {
                        it.paths = paths.toTypedArray()
                    }
                }

            }
        }
    }

    private fun writeFilter() = skipIfNotExists {
        val filterSetting = settingsList.getSettingsModel(FilterSettings::class.java)
        // The "no filter" id means no filter operation is written.
        if (filterSetting.filter.id != "imgly_filter_none") {
            PESDKFileFilterOperation().also { pesdkFileFilterOperation ->
                pesdkFileFilterOperation.options.identifier = filterSetting.filter.id
                pesdkFileFilterOperation.options.intensity = filterSetting.intensity

            }
        } else {
            null
        }
    }

    /**
     * Chooses the focus writer by mode and wraps its options in a focus operation. NO_FOCUS, a
     * disabled feature or a skipped writer all give null.
     */
    private fun writeFocus() = if (!settingsList.hasFeature(Feature.FOCUS)) {
        null
    } else {
        skipIfNotExists {
            val focusSettings = settingsList.getSettingsModel(FocusSettings::class.java)

            when (focusSettings.focusMode) {
                FocusSettings.MODE.LINEAR -> writeLinearFocus(focusSettings)
                FocusSettings.MODE.RADIAL -> writeRadialFocus(focusSettings)
                FocusSettings.MODE.MIRRORED -> writeMirroredFocus(focusSettings)
                FocusSettings.MODE.GAUSSIAN -> writeGaussianFocus(focusSettings)
                FocusSettings.MODE.NO_FOCUS -> null
            }?.let {
                PESDKFileFocusOperation().also { op -> op.options = it }
            }
        }
    }

    /**
     * Returns null when the frame feature is off or the config is marked as no frame. Size and
     * opacity are written without crop scaling.
     */
    private fun writeFrameSprite(settings: FrameSettings) = if (!settingsList.hasFeature(
            Feature.FRAME
        ) || settings.frameConfig.isNonFrame
    ) {
        null
    } else {
        skipIfNotExists {
            PESDKFileFrameSprite().apply {
                options = PESDKFileFrameSpriteOptions().also {
                    it.identifier = settings.frameConfig.id
                    it.size = settings.frameScale
                    it.alpha = settings.frameOpacity
                }

            }
        }
    }

    private fun writeGaussianFocus(focusSettings: FocusSettings) = skipIfNotExists {
        PESDKFileGaussianFocus().apply {
            options = PESDKFileGaussianFocusOptions().also {
                // The intensity divided by 20, then scaled to the crop like the other sizes.
                it.blurRadius = (focusSettings.intensity / 20) * cropScaleValue
            }
        }
    }

    /**
     * Walks the layer list in order and adds one sprite for each layer type it knows. Each type
     * check has its own skipIfNotExists, so a class that cannot be loaded for one type does not
     * skip the other types for that layer.
     */
    private fun writeLayer() = skipIfNotExists {
        val layerSprite = PESDKFileSpriteOptions()
        val layerlistSettings = settingsList.getSettingsModel(LayerListSettings::class.java)
        // The read lock is held for the whole walk over the layer list and is released after it,
        // also when a writer throws.
        layerlistSettings.acquireLayerReadLock()
        try {
            layerlistSettings.layerSettingsList.forEach { settings: AbsLayerSettings ->

                // Static layer references are replaced by their static layer, if there is one
                val newSettings: AbsLayerSettings = skipIfNotExists {
                    (settings as? AbsStaticLayerReferance)?.getStatic(settingsList)
                } ?: settings

                skipIfNotExists {
                    if (newSettings is TextLayerSettings) {
                        layerSprite.addSprite(
                            writeTextSprite(newSettings)
                        )
                    }
                }
                skipIfNotExists {
                    if (newSettings is TextDesignLayerSettings) {
                        layerSprite.addSprite(
                            writeTextDesignSprite(newSettings)
                        )
                    }
                }
                skipIfNotExists {
                    if (newSettings is ImageStickerLayerSettings) {
                        layerSprite.addSprite(
                            writeStickerSprite(newSettings)
                        )
                    }
                }
                skipIfNotExists {
                    if (newSettings is FrameSettings) {
                        layerSprite.addSprite(
                            writeFrameSprite(newSettings)
                        )
                    }
                }
                skipIfNotExists {
                    if (newSettings is OverlaySettings) {
                        layerSprite.addSprite(
                            writeOverlaySprite(newSettings)
                        )
                    }
                }
                skipIfNotExists {
                    if (newSettings is BrushSettings) {
                        layerSprite.addSprite(
                            writeBrushSprite(newSettings)
                        )
                    }
                }
            }
        } finally {
            layerlistSettings.releaseLayerReadLock()
        }
        PESDKFileSpriteOperation().also {
            it.options = layerSprite
        }

    }

    /**
     * Builds a line through the focus center, rotated by focusAngle. The end point lies
     * focusInnerRadius away from the start, on the rotated upward axis. Example: center (0.5,
     * 0.5), aspect 2 and size 0.1 give stretched points (1, 0.5) and (1, 0.4), which at angle 0
     * become (0.5, 0.5) and (0.5, 0.4) before crop mapping.
     */
    private fun writeLinearFocus(focusSettings: FocusSettings) = skipIfNotExists {
        PESDKFileLinearFocus().apply {
            val pos = floatArrayOf(
                (focusSettings.focusX * imageAspect).toFloat(),
                focusSettings.focusY.toFloat()
            )
            val size = focusSettings.focusInnerRadius.toFloat()
            val roatedPositionVectorInImageSpace = floatArrayOf(
                pos[0], pos[1], pos[0], pos[1] - size
            )
            val matrix = Transformation.obtain().also {
                it.setRotate(
                    focusSettings.focusAngle,
                    pos[0],
                    pos[1]
                )
            }
            // Rotates in the aspect-stretched space, then divides only x back, because only x was
            // stretched.
            matrix.mapPoints(roatedPositionVectorInImageSpace)
            matrix.recycle()
            roatedPositionVectorInImageSpace[0] /= imageAspect.toFloat()
            roatedPositionVectorInImageSpace[2] /= imageAspect.toFloat()
            imageToCropCordMatrix.mapPoints(roatedPositionVectorInImageSpace)

            options = PESDKFileLinearFocusOptions().also {
                it.start = PESDKFileVector(
                    roatedPositionVectorInImageSpace[0],
                    roatedPositionVectorInImageSpace[1]
                )
                it.end = PESDKFileVector(
                    roatedPositionVectorInImageSpace[2],
                    roatedPositionVectorInImageSpace[3]
                )
                // Unlike the gaussian and radial writers, this blur radius is not multiplied by
                // cropScaleValue.
                it.blurRadius = focusSettings.intensity / 20.0
            }

        }
    }

    /**
     * The two points sit focusInnerRadius to the left and right of the center, rotated by
     * focusAngle. The band size and the gradient (outer minus inner radius) are scaled to the
     * crop.
     */
    private fun writeMirroredFocus(focusSettings: FocusSettings) = skipIfNotExists {
        PESDKFileMirroredFocus().apply {
            val pos = floatArrayOf(
                (focusSettings.focusX * imageAspect).toFloat(),
                focusSettings.focusY.toFloat()
            )
            val size = focusSettings.focusInnerRadius.toFloat()
            val roatedPositionVectorInImageSpace = floatArrayOf(
                pos[0] - size, pos[1], pos[0] + size, pos[1]
            )
            val matrix = Transformation.obtain().also {
                it.setRotate(
                    focusSettings.focusAngle,
                    pos[0],
                    pos[1]
                )
            }
            matrix.mapPoints(roatedPositionVectorInImageSpace)
            matrix.recycle()
            roatedPositionVectorInImageSpace[0] /= imageAspect.toFloat()
            roatedPositionVectorInImageSpace[2] /= imageAspect.toFloat()
            imageToCropCordMatrix.mapPoints(roatedPositionVectorInImageSpace)

            options = PESDKFileMirroredFocusOptions().also {
                it.start = PESDKFileVector(
                    roatedPositionVectorInImageSpace[0],
                    roatedPositionVectorInImageSpace[1]
                )
                it.end = PESDKFileVector(
                    roatedPositionVectorInImageSpace[2],
                    roatedPositionVectorInImageSpace[3]
                )
                it.size = size.toDouble() * cropScaleValue
                it.blurRadius = (focusSettings.intensity / 20).toDouble()
                it.gradientSize = (focusSettings.focusOuterRadius - size) * cropScaleValue
            }

        }
    }

    /**
     * Returns null when the overlay feature is off or the backdrop is the none asset. A blend mode
     * with no mapped value throws NotImplementedError, which skipIfNotExists does not catch, so it
     * ends the whole write.
     */
    private fun writeOverlaySprite(settings: OverlaySettings) = if (!settingsList.hasFeature(
            Feature.OVERLAY
        ) || settings.overlayAsset == OverlayAsset.NONE_BACKDROP
    ) {
        null
    } else {
        skipIfNotExists {
            PESDKFileOverlaySprite().apply {
                options = PESDKFileOverlaySpriteOptions().also {
                    it.identifier = settings.overlayAsset!!.id
                    it.blendMode = PESDKFileOverlaySpriteOptions.BlendMode.forValue(settings.blendMode.id)
                        ?: throw NotImplementedError()
                    it.intensity = settings.intensity
                }

            }
        }
    }

    /**
     * The start point is the focus center. The end point lies one inner radius along the rotated x
     * axis, so its distance from the start encodes the radius after crop mapping.
     */
    private fun writeRadialFocus(focusSettings: FocusSettings) = skipIfNotExists {
        PESDKFileRadialFocus().apply {
            val pos = floatArrayOf(
                (focusSettings.focusX * imageAspect).toFloat(),
                focusSettings.focusY.toFloat()
            )
            val size = focusSettings.focusInnerRadius.toFloat()
            val roatedPositionVectorInImageSpace = floatArrayOf(
                pos[0], pos[1], pos[0] + size, pos[1]
            )
            val matrix = Transformation.obtain().also {
                it.setRotate(
                    focusSettings.focusAngle,
                    pos[0],
                    pos[1]
                )
            }
            matrix.mapPoints(roatedPositionVectorInImageSpace)
            matrix.recycle()
            roatedPositionVectorInImageSpace[0] /= imageAspect.toFloat()
            roatedPositionVectorInImageSpace[2] /= imageAspect.toFloat()
            imageToCropCordMatrix.mapPoints(roatedPositionVectorInImageSpace)

            options = PESDKFileRadialFocusOptions().also {
                it.start = PESDKFileVector(
                    roatedPositionVectorInImageSpace[0],
                    roatedPositionVectorInImageSpace[1]
                )
                it.end = PESDKFileVector(
                    roatedPositionVectorInImageSpace[2],
                    roatedPositionVectorInImageSpace[3]
                )
                it.blurRadius = (focusSettings.intensity / 20) * cropScaleValue
                // Written as outer minus inner radius, without cropScaleValue.
                it.gradientRadius =
                    focusSettings.focusOuterRadius - focusSettings.focusInnerRadius
            }

        }
    }


    /**
     * Returns null when the sticker feature is off. Otherwise this writes the sticker's placement
     * in crop space, and for a temporary sticker it also records the image as base64 once per id
     * in pesdkStickerAssets.
     */
    private fun writeStickerSprite(settings: ImageStickerLayerSettings) = if (!settingsList.hasFeature(
            Feature.STICKER
        )
    ) {
        null
    } else {
        skipIfNotExists {
            val stickerConfig = settings.stickerConfig

            if (stickerConfig.isTemporary && !pesdkStickerAssets.containsKey(stickerConfig.id)) {
                val source = stickerConfig.stickerSource
                pesdkStickerAssets[stickerConfig.id] = PESDKFileStickerAsset().apply {
                    identifier = stickerConfig.id
                    raster = PESDKFileAssetData(
                        eTag = source.imageFormat.mimeType,
                        base64Value = source.asBase64
                    )
                }
            }

            val positionPoint = floatArrayOf(
                settings.stickerX.toFloat(),
                settings.stickerY.toFloat()
            )
            imageToCropCordMatrix.mapPoints(positionPoint)

            // Colorized stickers export their ink color instead of the tint color. A color value
            // of 0 writes no tint at all.
            var stickerColor = settings.tintColor
            if (stickerConfig.optionMode == ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER) {
                stickerColor = settings.inkColor
            }
            PESDKFileStickerSprite().apply {
                options = PESDKFileStickerSpriteOptions().also {
                    it.tintColor = PESDKFileSuperColor(stickerColor).takeIf { stickerColor != 0 }
                    it.tintMode = settings.tintMode.id

                    it.dimensions = PESDKFileDimensions(
                        width = settings.relativeWidth * cropScaleValue,
                        height = settings.relativeHeight * cropScaleValue
                    )
                    it.identifier = stickerConfig.id
                    it.rotation = toCropRadians(settings.stickerRotation)
                    it.position = PESDKFileVector(positionPoint)
                    // A sprite flip and a crop flip cancel out: if both are set, the exported
                    // sprite is not flipped.
                    it.flipHorizontally = settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                    it.flipVertically = false
                    it.alpha = settings.opacity

                    // Uses the same contrast halving as writeAdjustments. It is only written when
                    // brightness, contrast or saturation is non-zero.
                    it.adjustments = PESDKFileAdjustments().also { stickerAdjustments ->
                        stickerAdjustments.brightness =
                            settings.brightness
                        stickerAdjustments.contrast =
                            settings.contrast.let { if (it > 0) it / 2 else it }
                        stickerAdjustments.saturation =
                            settings.saturation
                    }.takeIf { settings.contrast != 0f || settings.brightness != 0f || settings.saturation != 0f }

                }
            }
        }
    }

    /**
     * Writes text design layers with position, rotation and width in crop space. Returns null when
     * the text design feature is off, even though the position has already been mapped.
     */
    private fun writeTextDesignSprite(settings: TextDesignLayerSettings) = skipIfNotExists {
        val stickerConfig = settings.stickerConfig

        val positionPoint = floatArrayOf(
            settings.stickerX.toFloat(),
            settings.stickerY.toFloat()
        )
        imageToCropCordMatrix.mapPoints(positionPoint)

        if (!settingsList.hasFeature(Feature.TEXT_DESIGN)) {
            null
        } else {
            PESDKFileTextDesignSprite().apply {
                options = PESDKFileTextDesignSpriteOptions().also {
                    it.text = settings.text
                    it.seed = settings.seed
                    it.color = PESDKFileSuperColor(settings.color)
                    it.padding = settings.paddingRelativeToImageSmallerSide
                    it.position = PESDKFileVector(positionPoint)
                    it.rotation = toCropRadians(settings.stickerRotation)
                    it.isInverted = settings.isInverted
                    it.width = settings.relativeWidth * cropScaleValue
                    it.identifier = stickerConfig.id
                    it.flipHorizontally =
                        settings.isHorizontalFlipped xor cropIsHorizontalFlipped
                }

            }
        }
    }

    /**
     * Writes text layers with text, colors, font and alignment taken from the sticker config. Font
     * size and maximum width are multiplied by cropScaleValue, and the position and rotation are
     * in crop space. Returns null when the text feature is off.
     */
    private fun writeTextSprite(settings: TextLayerSettings) = skipIfNotExists {
        val stickerConfig = settings.stickerConfig

        val positionPoint = floatArrayOf(
            settings.stickerX.toFloat(),
            settings.stickerY.toFloat()
        )
        imageToCropCordMatrix.mapPoints(positionPoint)

        if (!settingsList.hasFeature(Feature.TEXT)) {
            null
        } else PESDKFileTextSprite().apply {
            options = PESDKFileTextSpriteOptions().also {
                it.alignment = PESDKFileTextSpriteOptions.Alignment.fromValue(stickerConfig.align)
                it.text = stickerConfig.text
                it.color = PESDKFileSuperColor(stickerConfig.color)
                it.backgroundColor = PESDKFileSuperColor(stickerConfig.backgroundColor)
                it.fontIdentifier = stickerConfig.font.id
                it.rotation = toCropRadians(settings.stickerRotation)
                it.fontSize = settings.stickerTextSize * cropScaleValue
                it.maxWidth = settings.stickerWidth * cropScaleValue
                it.position = PESDKFileVector(positionPoint)
                it.flipHorizontally =
                    settings.isHorizontalFlipped xor cropIsHorizontalFlipped
            }

        }
    }

    /**
     * Times are written as nanosecond counts converted to doubles. Settings left at their defaults
     * give no trim operation.
     */
    private fun writeTrim() = skipIfNotExists {
        val trimSettings = settingsList.getSettingsModel(TrimSettings::class.java)

        // A start of 0 or below and an end of -1 or below are left out; the trim is kept while
        // either time survives.
        if (!trimSettings.hasNonDefaults()) {
            null
        } else {
            PESDKFileTrimOperation().also {
                it.options.startTime =
                    trimSettings.startTimeInNanoseconds.toDouble().takeIf { it > 0 }
                it.options.endTime = trimSettings.endTimeInNanoseconds.toDouble().takeIf { it > -1 }
            }.takeIf { it.options.startTime != null || it.options.endTime != null }
        }
    }

    /**
     * Writes the raw orientation rotation and horizontal flip, not the crop-space values used for
     * sprites.
     */
    private fun writerOrientation(): PESDKFileOperation {
        val transformSettings = settingsList.getSettingsModel(TransformSettings::class.java)

        return PESDKFileOrientationOperation().also {
            it.options.rotation = transformSettings.orientationRotation
            it.options.flipHorizontally = transformSettings.isHorizontalFlipped
        }
    }

    /**
     * Writes the crop as relative start and end corners, an optional fixed output size and the
     * offset rotation in radians.
     */
    private fun writerTransformation(): PESDKFileOperation {
        val transformSettings = settingsList.getSettingsModel(TransformSettings::class.java)

        var maxRect = transformSettings.getRelativeCropRectInLimits(
            imageRect.obtainRounded()
        )
        val aspect = imageRect.calculateAspect()

        // Reverse crop rect by orientation rotation
        if (transformSettings.orientationRotation % 180 != 0) {
            // Rotating by a quarter turn swaps the half-width and half-height, converted through
            // the aspect. Example: left 0.25, right 0.75, top 0.4, bottom 0.6 with aspect 2 give
            // dW = 0.5 and dH = 0.05, so the rect around (0.5, 0.5) becomes (0.45, 0.0, 0.55,
            // 1.0).
            val dW = (maxRect.right() - maxRect.left()) / 2.0 * aspect
            val dH = (maxRect.bottom() - maxRect.top()) / 2.0 / aspect

            val cX = (maxRect.right() + maxRect.left()) / 2.0
            val cY = (maxRect.bottom() + maxRect.top()) / 2.0

            maxRect = RelativeRectFast(cX - dH, cY - dW, cX + dH, cY + dW, aspect)
        }

        // Bring the offset rotation into the positive range
        var orientationRotation = transformSettings.orientationOffsetRotation.toDouble()
        if (orientationRotation < 0) {
            orientationRotation += 360.0
        }

        val aspectConfig = transformSettings.aspectConfig


        return PESDKFileTransformOperation().also {
            it.options.start = PESDKFileVector(
                maxRect.left(),
                maxRect.top()
            )
            it.options.end = PESDKFileVector(
                maxRect.right(),
                maxRect.bottom()
            )

            // Dimensions are only written when the aspect config has a fixed size. Otherwise the
            // field is null.
            it.options.dimensions = PESDKFileDimensions(
                aspectConfig.cropWidth,
                aspectConfig.cropHeight
            ).takeIf { aspectConfig.isHasFixedSize }

            // For example, an offset of -90° becomes 270°, which is written as about 4.712
            // radians.
            it.options.rotation = Math.toRadians(orientationRotation)
        }
    }

    /**
     * Builds the whole document, then writes it to the file. IO errors and JSON errors both
     * propagate to the caller.
     */
    @Throws(IOException::class, JSONException::class)
    fun writeJson(file: File) =
        IMGLYJsonWriter.writerJson(createHashMap(), file)

    @Throws(IOException::class, JSONException::class)
    fun writeJson(outputStream: OutputStream?) {
        val map = createHashMap()
        IMGLYJsonWriter.writerJson(map, outputStream ?: throw IOException("outputStream is null"))
    }

    @Throws(IOException::class, JSONException::class)
    fun writeJson(writer: Writer) =
        IMGLYJsonWriter.writerJson(createHashMap(), writer)

    /**
     * Returns the serialized document as bytes and leaves the encoding to IMGLYJsonWriter.
     */
    @Throws(JSONException::class)
    fun writeJsonAsBytes(): ByteArray = IMGLYJsonWriter.writerJsonAsByteArray(createHashMap())

    @Throws(JSONException::class)
    fun writeJsonAsString(): String = IMGLYJsonWriter.writerJsonAsString(createHashMap())

    /**
     * An ArrayList with a chainable add that ignores nulls. createFile uses it to collect the
     * writers' results in order and then convert them to an array.
     */
    private class PESDKFileOperationsList : ArrayList<PESDKFileOperation>() {
        fun addNullSafe(pesdkFileOperation: PESDKFileOperation?): PESDKFileOperationsList {
            if (pesdkFileOperation != null) {
                super.add(pesdkFileOperation)
            }
            return this
        }
    }
}
