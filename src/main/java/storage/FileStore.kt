/*
 * Interface with an Int id and two loaders, by path or asset name.
 */
package storage

import java.io.IOException

interface FileStore {
    val id: Int

    @Throws(IOException::class)
    fun loadFile(path: String, looping: Boolean, immediate: Boolean)

    @Throws(IOException::class)
    fun loadAsset(fileName: String, looping: Boolean, immediate: Boolean)
}
