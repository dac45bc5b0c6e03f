/*
 * Builds an editor state from a photo, a temporary GIF sticker layer and a text layer, and prints
 * it as JSON through IMGLYFileWriter. It then draws the sticker with AnimatedStickerGlLayer at
 * three video times, printing the sprite size and GIF frame each time. Photo and sticker paths
 * come from system properties, falling back to the test resources. One SettingsList backs both the
 * writer and the layer's StateHandler, so the VideoState time set in the loop is the one each draw
 * reads.
 */
package ly.img.android

import android.graphics.Color
import android.graphics.Paint
import java.io.File
import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.serializer._3.IMGLYFileWriter
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saves a photo with a GIF sticker and a text as JSON, then plays the sticker: `mvn -q test -Dtest=Example [-Dphoto=PATH] [-Dsticker=PATH]`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val settingsList = SettingsList(*Feature.values())
        settingsList.getStateModel(LoadState::class.java).setImageSource(ImageSource(File(System.getProperty("photo") ?: "src/test/resources/photo.png")))
        // isTemporary makes the writer embed the sticker's bytes in the JSON asset library, as
        // IMGLYFileWriterTest checks.
        val sticker = ImageStickerLayerSettings(ImageStickerAsset("sticker", ImageSource(File(System.getProperty("sticker") ?: "src/test/resources/sticker.gif")), isTemporary = true))
        val layers = settingsList.getSettingsModel(LayerListSettings::class.java)
        layers.addLayer(sticker)
        layers.addLayer(TextLayerSettings(TextStickerConfig("Hello", FontAsset("imgly_font_open_sans_bold"), Color.WHITE, Color.BLACK, Paint.Align.CENTER)))
        println(IMGLYFileWriter(settingsList).writeJsonAsString())

        val layer = AnimatedStickerGlLayer(StateHandler(settingsList), sticker)
        for (milliseconds in listOf(0L, 150L, 250L)) {
            // Milliseconds to nanoseconds; with the resource sticker's 100 ms frames and no trim
            // set, 0, 150 and 250 ms fall in frames 0, 1 and 2.
            settingsList.getStateModel(VideoState::class.java).presentationTimeInNanoseconds = milliseconds * 1_000_000L
            layer.draw(Requested(1920, 1080))
            println("$milliseconds ms: sprite ${layer.spriteWidth} x ${layer.spriteHeight}, frame ${(layer.glTexture as? GlGifTexture)?.frameIndex}")
        }
    }
}
