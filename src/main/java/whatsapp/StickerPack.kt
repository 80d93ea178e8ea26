package whatsapp

import android.content.Context

/**
 * A sticker pack's metadata and its stickers, each a map with "image_file" and "emojis".
 */
class StickerPack private constructor(
    val contentProviderAuthority: String,
    val identifier: String,
    val name: String,
    val publisher: String,
    val trayImageFile: String,
    val animated: Boolean,
    val publisherWebsite: String,
    val privacyPolicyWebsite: String
) {
    val stickers = mutableListOf<Map<String, Any>>()

    /**
     * With appendPackage the stickers follow those already held; without it they replace them.
     */
    fun addStickers(stickers: List<Map<String, Any>>, appendPackage: Boolean) {
        if (!appendPackage) this.stickers.clear()
        this.stickers.addAll(stickers)
    }

    companion object {
        fun create(
            context: Context,
            contentProviderAuthority: String,
            identifier: String,
            name: String,
            publisher: String,
            trayImageFile: String,
            animated: Boolean,
            publisherWebsite: String,
            privacyPolicyWebsite: String
        ) = StickerPack(
            contentProviderAuthority, identifier, name, publisher, trayImageFile, animated,
            publisherWebsite, privacyPolicyWebsite
        )
    }
}
