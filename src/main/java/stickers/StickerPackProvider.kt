/*
 * Supplies the app's one WhatsApp sticker pack by implementing StickerBuilder. Each call creates a
 * StickerPack with fixed metadata and then adds thirty entries. Each entry is a map with an
 * "image_file" webp name and an "emojis" list. The caller's appendPackage flag is passed through
 * unchanged to addStickers, so this object never decides how that flag is used.
 */
package stickers

import android.content.Context

import whatsapp.StickerBuilder
import whatsapp.StickerPack

/**
 * Holds no state, so a single shared instance can serve every caller.
 */
object StickerPackProvider : StickerBuilder {

    /**
     * Builds the pack anew on every call and caches nothing here, so any change to the sticker
     * list shows up on the next call.
     */
    override fun buildStickerPack(context: Context, appendPackage: Boolean): StickerPack {
        // The authority string names the content provider that serves the pack's files, so it has
        // to match that provider's declared authority. The identifier and image file names must
        // also match what that provider exposes.
        val stickerPack = StickerPack.create(
            context = context,
            contentProviderAuthority = "com.examplestudio.drumtiles.stickercontentprovider",
            identifier = "drum_tiles",
            name = "Drum Tiles",
            publisher = "Example Studio",
            trayImageFile = "sticker_icon.png",
            animated = false,
            publisherWebsite = "https://examplestudio.example",
            privacyPolicyWebsite = "http://examplestudio.example/privacy_policy_and_terms.pdf"
        )

        stickerPack.addStickers(
            listOf(
                mapOf("image_file" to "sticker1.webp", "emojis" to listOf("🥁","🎹","🎶")),
                mapOf("image_file" to "sticker2.webp", "emojis" to listOf("🥁","🎹","🎶")),
                mapOf("image_file" to "sticker3.webp", "emojis" to listOf("🥁","🎹","🎶")),
                mapOf("image_file" to "sticker4.webp", "emojis" to listOf("🥁","🎹","🎶")),
                mapOf("image_file" to "sticker5.webp", "emojis" to listOf("🥁","🎹","🎶")),
                mapOf("image_file" to "sticker6.webp", "emojis" to listOf("🥁","🎹","🎶")),
                mapOf("image_file" to "sticker7.webp", "emojis" to listOf("🙂","😊")),
                mapOf("image_file" to "sticker8.webp", "emojis" to listOf("😃","😀")),
                mapOf("image_file" to "sticker9.webp", "emojis" to listOf("😦","😧")),
                mapOf("image_file" to "sticker10.webp", "emojis" to listOf("😉","😘")),
                mapOf("image_file" to "sticker11.webp", "emojis" to listOf("😠","😡")),
                mapOf("image_file" to "sticker12.webp", "emojis" to listOf("😤","🤬")),
                mapOf("image_file" to "sticker13.webp", "emojis" to listOf("🤪","🤯")),
                mapOf("image_file" to "sticker14.webp", "emojis" to listOf("😠","😤")),
                mapOf("image_file" to "sticker15.webp", "emojis" to listOf("😜","🤪")),
                mapOf("image_file" to "sticker16.webp", "emojis" to listOf("🥺","😍")),
                mapOf("image_file" to "sticker17.webp", "emojis" to listOf("\uD83D\uDE35\u200D\uD83D\uDCAB","🥴")),
                mapOf("image_file" to "sticker18.webp", "emojis" to listOf("\u2639\uFE0F","🙁")),
                mapOf("image_file" to "sticker19.webp", "emojis" to listOf("😞","😔")),
                mapOf("image_file" to "sticker20.webp", "emojis" to listOf("😆","😂")),
                mapOf("image_file" to "sticker21.webp", "emojis" to listOf("😏","🙃")),
                mapOf("image_file" to "sticker22.webp", "emojis" to listOf("😭","😢")),
                mapOf("image_file" to "sticker23.webp", "emojis" to listOf("😒","😑")),
                mapOf("image_file" to "sticker24.webp", "emojis" to listOf("😃","😄")),
                mapOf("image_file" to "sticker25.webp", "emojis" to listOf("🤪","🤣")),
                mapOf("image_file" to "sticker26.webp", "emojis" to listOf("😋","😛")),
                mapOf("image_file" to "sticker27.webp", "emojis" to listOf("😴","🥱")),
                mapOf("image_file" to "sticker28.webp", "emojis" to listOf("😎","🤓")),
                mapOf("image_file" to "sticker29.webp", "emojis" to listOf("😏","🙂")),
                mapOf("image_file" to "sticker30.webp", "emojis" to listOf("😫","😩"))
            ),
            appendPackage
        )

        // The caller receives the pack with the stickers already added.
        return stickerPack
    }

}
