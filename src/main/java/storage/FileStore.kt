package storage

import java.io.IOException

interface FileStore {
    val id: Int

    @Throws(IOException::class)
    fun writeFile(filePath: String, append: Boolean, force: Boolean)

    @Throws(IOException::class)
    fun deleteFile(filePath: String, recursive: Boolean, force: Boolean)
}
