/*
 * Tests AnimatedStickerGlLayer by what it exposes: the texture its first draw sets up, the GIF
 * frame picked from the video time, when refresh rereads the file, and when the snap range is
 * read. Each test has its own SettingsList, shared by every layer() it builds, so VideoState and
 * TrimSettings changes reach them.
 */
package ly.img.android.pesdk.backend.layer

import java.io.File
import ly.img.android.opengl.textures.GlGifTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnimatedStickerGlLayerTest {
    private val settingsList = SettingsList()
    private val requested = Requested(100, 50)

    /** A layer for the sticker in [file]; the GIFs in the resources have frames of 100 ms. */
    private fun layer(file: File) = AnimatedStickerGlLayer(
        StateHandler(settingsList),
        ImageStickerLayerSettings(ImageStickerAsset("sticker", ImageSource(file)))
    )

    /**
     * Overwrite is needed because createTempFile has already made the target; the copy can be
     * renamed over or deleted without touching the resources.
     */
    private fun copyOf(name: String) = File("src/test/resources/$name").copyTo(File.createTempFile("sticker", ".gif"), true)

    @Test
    fun setupTakesTheGifOrThePlaceholder() {
        val gif = layer(File("src/test/resources/sticker.gif")).apply { draw(requested) }
        assertTrue(gif.glTexture is GlGifTexture)
        assertEquals(listOf(8, 6), listOf(gif.spriteWidth, gif.spriteHeight))

        val broken = layer(File("missing.gif")).apply { draw(requested) }
        assertEquals(GlImageTexture::class.java, broken.glTexture!!.javaClass)
        assertEquals(listOf(32, 32), listOf(broken.spriteWidth, broken.spriteHeight))
        // One IMGLY log entry in all also shows that the valid GIF drawn first logged nothing
        // under that tag.
        assertEquals(1, ShadowLog.getLogsForTag("IMGLY").size)
    }

    @Test
    fun drawShowsTheFrameOfTheVideoTimeSinceTheTrimStart() {
        val layer = layer(File("src/test/resources/sticker.gif"))
        val video = settingsList.getStateModel(VideoState::class.java)
        settingsList.getSettingsModel(TrimSettings::class.java).startTimeInNanoseconds = 100_000_000L
        // 420 ms is 320 ms past the trim start; with the 20 ms named below, that makes the loop
        // 300 ms, three frames of 100 ms.
        fun frameAt(milliseconds: Long): Int {
            video.presentationTimeInNanoseconds = milliseconds * 1_000_000L
            layer.draw(requested)
            return (layer.glTexture as GlGifTexture).frameIndex
        }
        // 150 and 250 ms after the trim start, 20 ms into the second loop, and before the trim start.
        assertEquals(listOf(1, 2, 0, 0), listOf(frameAt(250), frameAt(350), frameAt(420), frameAt(50)))
        // The last draw, at 50 ms, came 50 ms before the trim start, and the texture time reads 0
        // rather than a negative value.
        assertEquals(0L, (layer.glTexture as GlGifTexture).time)
    }

    @Test
    fun refreshReadsTheSourceAgainOnlyAfterSetup() {
        val file = copyOf("sticker.gif")
        val layer = layer(file)
        layer.refresh()
        assertNull(layer.glTexture)

        layer.draw(requested)
        val texture = layer.glTexture
        // The larger GIF replaces the file under the same path; refresh keeps the same texture
        // object while the sprite size follows the new file.
        copyOf("sticker_large.gif").renameTo(file)
        layer.refresh()
        assertSame(texture, layer.glTexture)
        assertEquals(listOf(12, 10), listOf(layer.spriteWidth, layer.spriteHeight))

        // With the file gone, the texture and size from the last successful read stay as they
        // were.
        file.delete()
        layer.refresh()
        assertSame(texture, layer.glTexture)
        assertEquals(listOf(12, 10), listOf(layer.spriteWidth, layer.spriteHeight))
    }

    @Test
    fun snappingHelperKeepsTheValuesOfItsMaking() {
        val before = layer(File("src/test/resources/sticker.gif"))
        // SNAP_RANGE_IN_DP is global, so finally restores it; the first layer keeping the old
        // range shows that each layer reads it once, when made.
        val range = AnimatedStickerGlLayer.SNAP_RANGE_IN_DP
        AnimatedStickerGlLayer.SNAP_RANGE_IN_DP = range + 5f
        try {
            assertEquals(range, before.snappingHelper.snapRangeInDp)
            assertEquals(range + 5f, layer(File("src/test/resources/sticker.gif")).snappingHelper.snapRangeInDp)
        } finally {
            AnimatedStickerGlLayer.SNAP_RANGE_IN_DP = range
        }
    }
}
