/*
 * Produces a StickerPack for a context; ExampleApp implements it by delegating to
 * StickerPackProvider.
 */
package whatsapp

import android.content.Context

interface StickerBuilder {
    fun buildStickerPack(context: Context, appendPackage: Boolean): StickerPack
}
