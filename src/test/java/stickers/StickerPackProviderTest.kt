/*
 * Checks under Robolectric that buildStickerPack yields a pack with fixed identity fields and
 * thirty stickers, and that addStickers appends when its flag is true and replaces the list when
 * it is false.
 */
package stickers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StickerPackProviderTest {
    @Test
    fun buildsTheOnePackWithItsThirtyStickers() {
        val pack = StickerPackProvider.buildStickerPack(RuntimeEnvironment.getApplication(), false)
        assertEquals(
            listOf("drum_tiles", "Drum Tiles", "Example Studio", "com.examplestudio.drumtiles.stickercontentprovider"),
            listOf(pack.identifier, pack.name, pack.publisher, pack.contentProviderAuthority)
        )
        // The image files must run from sticker1.webp to sticker30.webp, in this order.
        assertEquals((1..30).map { "sticker$it.webp" }, pack.stickers.map { it["image_file"] })
        // Index 6 is the seventh sticker, sticker7.webp.
        assertEquals(listOf("🙂", "😊"), pack.stickers[6]["emojis"])
    }

    @Test
    fun appendPackageAddsStickersElseReplacesThem() {
        val pack = StickerPackProvider.buildStickerPack(RuntimeEnvironment.getApplication(), true)
        val extra = mapOf("image_file" to "extra.webp", "emojis" to listOf("🥁"))
        pack.addStickers(listOf(extra), true)
        // The thirty built stickers plus the one appended make 31.
        assertEquals(31, pack.stickers.size)
        pack.addStickers(listOf(extra), false)
        // With false, all 31 stickers are dropped and only extra is left.
        assertEquals(listOf(extra), pack.stickers)
    }
}
