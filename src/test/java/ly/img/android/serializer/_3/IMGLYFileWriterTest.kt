/*
 * Checks the JSON that IMGLYFileWriter writes for a SettingsList by parsing it back with
 * JSONObject and finding operations and sprites by their type. Helpers set up the 40 x 20 resource
 * photo and add one layer of each kind, and the expected numbers are worked out from that size and
 * from the crop and turn each test sets. Some option objects are compared whole as text, so key
 * order and number format matter there.
 */
package ly.img.android.serializer._3

import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Base64
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.StringWriter
import kotlin.concurrent.thread
import kotlin.math.PI
import ly.img.android.Feature
import ly.img.android.pesdk.backend.brush.Brush
import ly.img.android.pesdk.backend.brush.PaintChunk
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.config.FilterAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.config.TextDesignAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.BlendMode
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
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IMGLYFileWriterTest {
    /**
     * The same file feeds the temporary sticker layers and the base64 check, so the embedded bytes
     * are compared with exactly what was read.
     */
    private val sticker = File("src/test/resources/sticker.gif")

    /** A state for the 40 x 20 PNG in the resources. */
    private fun settingsList(features: Array<Feature> = Feature.values()) = SettingsList(*features).apply {
        // The image block's expected width, height and MIME type, 40, 20 and image/png, follow
        // from this source.
        getStateModel(LoadState::class.java).setImageSource(ImageSource(File("src/test/resources/photo.png")))
    }

    /** A frame, an overlay, a brush stroke and, at (0.25, 0.25), a text, a text design and two temporary stickers turned by 30 degrees. */
    private fun SettingsList.withOneLayerOfEachKind() = apply {
        getSettingsModel(FrameSettings::class.java).frameConfig = FrameAsset("imgly_frame_dia")
        getSettingsModel(OverlaySettings::class.java).apply {
            overlayAsset = OverlayAsset("imgly_overlay_golden")
            blendMode = BlendMode.MULTIPLY
        }
        // One stroke of size 0.01 from (0, 0) to (0.5, 0.5) in image coordinates; the layer test
        // expects it in crop space.
        getSettingsModel(BrushSettings::class.java).painting.paintChunks.add(
            PaintChunk(Brush(0.01f, 0.5f, Color.RED), FloatPointList(floatArrayOf(0f, 0f, 0.5f, 0.5f)))
        )
        val layers = getSettingsModel(LayerListSettings::class.java)
        val text = TextStickerConfig("Hello", FontAsset("imgly_font_open_sans_bold"), Color.WHITE, Color.BLACK, Paint.Align.LEFT)
        val gif = ImageStickerAsset("gif", ImageSource(sticker), isTemporary = true)
        // All these layers sit at (0.25, 0.25), the centre of the crop set in the layer test, so
        // they are expected at (0.5, 0.5) there.
        layers.addLayer(TextLayerSettings(text).apply { stickerX = 0.25; stickerY = 0.25 })
        layers.addLayer(TextDesignLayerSettings(TextDesignAsset("imgly_text_design_blocks")).apply { stickerX = 0.25; stickerY = 0.25 })
        // Two layers on one temporary asset, so the asset library must list the sticker once.
        repeat(2) { layers.addLayer(ImageStickerLayerSettings(gif).apply { stickerX = 0.25; stickerY = 0.25; stickerRotation = 30f }) }
    }

    private fun SettingsList.json() = JSONObject(IMGLYFileWriter(this).writeJsonAsString())

    /**
     * Gives the first operation of the given type or null, so tests can assert that an operation
     * is absent.
     */
    private fun JSONObject.operation(type: String): JSONObject? = getJSONArray("operations").let { operations ->
        (0 until operations.length()).map { operations.getJSONObject(it) }.firstOrNull { it.getString("type") == type }
    }

    /**
     * The !! fails the test when no sprite operation is written; even with no sprites, one is
     * expected with an empty list.
     */
    private fun JSONObject.sprites() = operation("sprite")!!.getJSONObject("options").getJSONArray("sprites").let { sprites ->
        (0 until sprites.length()).map { sprites.getJSONObject(it) }
    }

    private fun JSONObject.vector(name: String) = getJSONObject(name).let { listOf(it.getDouble("x"), it.getDouble("y")) }

    private fun assertNear(expected: List<Double>, actual: List<Double>) =
        expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, 1e-6) }

    @Test
    fun everyOutputGivesTheSameJson() {
        // One writer gives five outputs: string, bytes, file, stream and Writer.
        val writer = IMGLYFileWriter(settingsList())
        val file = File.createTempFile("state", ".json").also { writer.writeJson(it) }
        val stream = ByteArrayOutputStream().also { writer.writeJson(it) }
        val text = StringWriter().also { writer.writeJson(it) }
        // createdAt is dropped from meta because it may differ between writes; a set of size one
        // then means all five texts agree.
        val outputs = listOf(writer.writeJsonAsString(), String(writer.writeJsonAsBytes()), file.readText(), stream.toString("UTF-8"), text.toString())
            .map { JSONObject(it).apply { getJSONObject("meta").remove("createdAt") }.toString() }
        assertEquals(1, outputs.toSet().size)

        val json = JSONObject(outputs[0])
        assertEquals("3.8.0", json.getString("version"))
        // JSONObject.toString escapes forward slashes, hence the backslash before the slash in
        // image/png.
        assertEquals("{\"width\":40,\"height\":20,\"type\":\"image\\/png\"}", json.getJSONObject("image").toString())
        assertEquals("android", json.getJSONObject("meta").getString("platform"))
        // Filter, adjustments, focus and trim at their defaults write no operation, nor do the
        // empty frame, overlay and brush layers a sprite.
        assertEquals(listOf("transform", "orientation", "sprite"), (0 until 3).map { json.getJSONArray("operations").getJSONObject(it).getString("type") })
        assertEquals(emptyList<JSONObject>(), json.sprites())
        // Without a fixed-size crop aspect no dimensions are written; the crop test sets 400 x 200
        // and expects them.
        assertFalse(json.operation("transform")!!.getJSONObject("options").has("dimensions"))
        // With no temporary sticker layer, no assetLibrary key is written.
        assertFalse(json.has("assetLibrary"))
    }

    @Test
    fun writesCropTurnedByTheOrientation() {
        val settingsList = settingsList()
        settingsList.getSettingsModel(TransformSettings::class.java).apply {
            cropRect = RectF(0.25f, 0.25f, 0.75f, 0.75f)
            orientationRotation = 90
            orientationOffsetRotation = -90
            isHorizontalFlipped = true
            // A fixed-size aspect, whose 400 x 200 come back as the transform's dimensions.
            aspectConfig = CropAspectAsset(400.0, 200.0, isHasFixedSize = true)
        }
        val json = settingsList.json()

        val transform = json.operation("transform")!!.getJSONObject("options")
        // Turned about its centre, the crop's half width 0.25 * aspect 2 becomes its half height.
        assertNear(listOf(0.375, 0.0), transform.vector("start"))
        // Likewise the half height 0.25 / 2 = 0.125 becomes the half width, so x spans 0.5 ± 0.125
        // and y spans 0.5 ± 0.5 about the unchanged centre.
        assertNear(listOf(0.625, 1.0), transform.vector("end"))
        assertEquals("{\"width\":400,\"height\":200}", transform.getJSONObject("dimensions").toString())
        // The rotation is in radians: 3π/2 is 270 degrees.
        assertEquals(3 * PI / 2, transform.getDouble("rotation"), 1e-9)
        // The orientation operation keeps orientationRotation as set, 90 in degrees, together with
        // the horizontal flip.
        assertEquals("{\"rotation\":90,\"flipHorizontally\":true}", json.operation("orientation")!!.getJSONObject("options").toString())
    }

    @Test
    fun writesFilterAndChangedAdjustments() {
        val settingsList = settingsList()
        settingsList.getSettingsModel(FilterSettings::class.java).apply {
            filter = FilterAsset("imgly_lut_ad1920")
            intensity = 0.5f
        }
        settingsList.getSettingsModel(ColorAdjustmentSettings::class.java).apply {
            gamma = 0.75f
            contrast = 0.6f
            shadow = 0.4f
            exposure = 0.2f
        }
        val json = settingsList.json()

        assertEquals("{\"identifier\":\"imgly_lut_ad1920\",\"intensity\":0.5}", json.operation("filter")!!.getJSONObject("options").toString())
        val adjustments = json.operation("adjustments")!!.getJSONObject("options")
        // Each expected value pairs with a setting: gamma 0.75 gives -0.5, contrast 0.6 and shadow
        // 0.4 are halved to 0.3 and 0.2, exposure 0.2 stays, and whites, left alone, reads 0. The
        // key is shadows, though the setting is shadow.
        assertNear(listOf(-0.5, 0.3, 0.2, 0.2, 0.0), listOf("gamma", "contrast", "shadows", "exposure", "whites").map { adjustments.getDouble(it) })
    }

    @Test
    fun writesEachFocusKindTurnedAndInCrop() {
        val settingsList = settingsList()
        val focus = settingsList.getSettingsModel(FocusSettings::class.java).apply {
            focusInnerRadius = 0.1f
            focusOuterRadius = 0.3f
            focusAngle = 90f
            intensity = 2f
        }
        // All four modes share the radii, angle and intensity set above; the state is written
        // again after each switch.
        val kinds = listOf(FocusSettings.MODE.LINEAR, FocusSettings.MODE.RADIAL, FocusSettings.MODE.MIRRORED, FocusSettings.MODE.GAUSSIAN).map {
            focus.focusMode = it
            settingsList.json().operation("focus")!!.getJSONObject("options")
        }
        assertEquals(listOf("linear", "radial", "mirrored", "gaussian"), kinds.map { it.getString("type") })
        val (linear, radial, mirrored, gaussian) = kinds.map { it.getJSONObject("options") }
        // Around the centre (0.5, 0.5) of an image twice as wide as high, turned by 90 degrees.
        assertNear(listOf(0.5, 0.5, 0.55, 0.5, 0.1), linear.vector("start") + linear.vector("end") + linear.getDouble("blurRadius"))
        // The inner radius 0.1 gives 2 pixels on either axis of the 40 x 20 image: 0.1 of its
        // height here, and 0.05 of its width at the linear end. gradientRadius 0.2 equals the
        // outer 0.3 minus the inner 0.1.
        assertNear(listOf(0.5, 0.6, 0.2), radial.vector("end") + radial.getDouble("gradientRadius"))
        // Mirrored starts 2 pixels off the centre in y, at 0.4, with size equal to the inner
        // radius 0.1 and gradientSize equal to the 0.2 gap.
        assertNear(listOf(0.5, 0.4, 0.1, 0.2), mirrored.vector("start") + mirrored.getDouble("size") + mirrored.getDouble("gradientSize"))
        assertEquals(0.1, gaussian.getDouble("blurRadius"), 1e-6)
    }

    @Test
    fun writesEachLayerInCropSpaceAndEmbedsATemporaryStickerOnce() {
        val settingsList = settingsList().withOneLayerOfEachKind()
        // The crop is the image's top left quarter turned by 90 degrees about its centre (0.25, 0.25),
        // which stays the centre of the crop; sizes are doubled (its height is half the image's).
        settingsList.getSettingsModel(TransformSettings::class.java).apply {
            cropRect = RectF(0f, 0f, 0.5f, 0.5f)
            rotation = 90f
        }
        val json = settingsList.json()

        // associateBy keeps the last sprite of each type at the place where its type first
        // appeared, so the two stickers make one entry and the key order is the writing order.
        val sprites = json.sprites().associateBy({ it.getString("type") }, { it.getJSONObject("options") })
        assertEquals(listOf("frame", "overlay", "brush", "text", "textdesign", "sticker"), sprites.keys.toList())
        assertEquals("imgly_frame_dia", sprites.getValue("frame").getString("identifier"))
        assertEquals("multiply", sprites.getValue("overlay").getString("blendMode"))
        val path = sprites.getValue("brush").getJSONArray("paths").getJSONObject(0)
        val points = path.getJSONArray("points").let { points -> (0 until points.length()).flatMap { points.getJSONObject(it).let { p -> listOf(p.getDouble("x"), p.getDouble("y")) } } }
        // Each point is taken from the crop centre (10, 5) in pixels, turned by 90 degrees and
        // scaled by the 20 x 10 crop: (0, 0) is (-10, -5), turned (5, -10), which is (0.25, -1)
        // crops, plus 0.5 gives (0.75, -0.5).
        assertNear(listOf(0.75, -0.5, 0.25, 1.5), points)
        assertEquals(0.04, path.getJSONObject("brush").getDouble("size"), 1e-6)
        assertNear(listOf(0.5, 0.5, 0.1), sprites.getValue("text").vector("position") + sprites.getValue("text").getDouble("fontSize"))
        assertEquals("left", sprites.getValue("text").getString("alignment"))
        assertNear(listOf(0.5, 0.5), sprites.getValue("textdesign").vector("position"))
        // The sticker's 30 degrees and the crop's 90 add up to the expected 120 degrees, written
        // in radians; its position at the crop centre maps to (0.5, 0.5) like the others.
        val stickerOptions = sprites.getValue("sticker")
        // 30 degrees on a crop turned by 90 degrees.
        assertNear(listOf(0.5, 0.5, 1.0, Math.toRadians(120.0)), stickerOptions.vector("position") + stickerOptions.getJSONObject("dimensions").getDouble("width") + stickerOptions.getDouble("rotation"))

        val stickers = json.getJSONObject("assetLibrary").getJSONObject("assets").getJSONArray("stickers")
        assertEquals(1, stickers.length())
        val raster = stickers.getJSONObject(0).getJSONObject("raster")
        // eTag carries the MIME type and base64Value the file bytes, encoded without line breaks
        // as NO_WRAP gives.
        assertEquals(listOf("image/gif", Base64.encodeToString(sticker.readBytes(), Base64.NO_WRAP)), listOf(raster.getString("eTag"), raster.getString("base64Value")))
    }

    @Test
    fun leavesOutTheSpritesAndFocusOfFeaturesThatAreOff() {
        // Only TEXT_DESIGN is on: every layer is still in the state, yet only the text design
        // sprite is expected, and with the stickers left out there is no asset library either.
        val settingsList = settingsList(arrayOf(Feature.TEXT_DESIGN)).withOneLayerOfEachKind()
        // A non-default focus mode, so a missing focus operation can only come from the feature
        // being off.
        settingsList.getSettingsModel(FocusSettings::class.java).focusMode = FocusSettings.MODE.LINEAR
        val json = settingsList.json()

        assertEquals(listOf("textdesign"), json.sprites().map { it.getString("type") })
        assertNull(json.operation("focus"))
        assertFalse(json.has("assetLibrary"))
    }

    @Test
    fun writesTheTrimOfAVideo() {
        val settingsList = SettingsList()
        // Only a source size is set and no image source; the image type is then expected to be
        // video.
        settingsList.getStateModel(LoadState::class.java).sourceSize = Size(1920, 1080)
        val trim = settingsList.getSettingsModel(TrimSettings::class.java).apply {
            startTimeInNanoseconds = 1_000_000_000L
            endTimeInNanoseconds = 5_000_000_000L
        }
        val json = settingsList.json()

        assertEquals("video", json.getJSONObject("image").getString("type"))
        assertEquals("{\"startTime\":1000000000,\"endTime\":5000000000}", json.operation("trim")!!.getJSONObject("options").toString())
        // A trim of the end alone keeps its end.
        trim.startTimeInNanoseconds = 0L
        // A zero start is left out of the options rather than written as 0.
        assertEquals("{\"endTime\":5000000000}", settingsList.json().operation("trim")!!.getJSONObject("options").toString())
    }

    @Test
    fun aWriterThatThrowsReleasesTheLayerList() {
        val settingsList = settingsList()
        val layers = settingsList.getSettingsModel(LayerListSettings::class.java)
        // Reading this temporary sticker's file is expected to fail, so the write throws
        // IOException while it walks the layer list.
        val gone = ImageStickerAsset("gone", ImageSource(File("src/test/resources/gone.gif")), isTemporary = true)
        layers.addLayer(ImageStickerLayerSettings(gone))
        assertThrows(IOException::class.java) { settingsList.json() }

        // addLayer on another thread must finish within 5 seconds; had the failed write kept the
        // layer list held, the thread would still be alive after join.
        val adding = thread { layers.addLayer(ImageStickerLayerSettings(gone)) }.apply { join(5000) }
        assertFalse(adding.isAlive)
    }

    @Test(expected = IOException::class)
    fun writingToANullStreamThrows() {
        // Casting null to OutputStream? selects the stream overload, which is expected to throw
        // IOException.
        IMGLYFileWriter(settingsList()).writeJson(null as OutputStream?)
    }
}
