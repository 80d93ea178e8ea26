/*
 * Inspects audio files: opens one read-only and exposes its raw descriptor number through
 * reflection, and tests whether a stream starts with an MP3 signature.
 */
package audio

import android.annotation.SuppressLint
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

object AudioFileProbe {

   @SuppressLint("DiscouragedPrivateApi")
   @Throws(FileNotFoundException::class, IllegalAccessException::class, NoSuchFieldException::class)
   fun openFileDescriptor(file: File): Pair<Triple<Int, Int, Int>, ParcelFileDescriptor> {
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

        // Reflect to access the private FileDescriptor::descriptor int; if that fails, the file is
        // closed before the exception goes on.
        val fdInt = try {
            val fdField = fd.fileDescriptor.javaClass.getDeclaredField("descriptor")
            fdField.isAccessible = true
            fdField.getInt(fd.fileDescriptor)
        } catch (e: Exception) {
            fd.close()
            throw e
        }
        val offset = 0
        val length = file.length().toInt()

        // Triple order is descriptor, length, offset; the caller owns the ParcelFileDescriptor and
        // must keep it open while using the number.
        return Pair(Triple(fdInt, length, offset), fd)
    }

  fun hasMp3Header(stream: InputStream): Boolean {
    try {
      val mp3MaxHeaderLength = 3
      val bytes = stream.readBytes()
      val header = ByteArray(mp3MaxHeaderLength)
      // Fewer than three bytes makes this throw, which the catch turns into false.
      System.arraycopy(bytes, 0, header, 0, mp3MaxHeaderLength)
      val mp3Headers = arrayOf(
        byteArrayOf(0x49, 0x44, 0x33), // Header starting with "ID3"
        byteArrayOf(0xFF.toByte(), 0xFB.toByte()) // MPEG-1 Layer III header
      )
      // Check if the header matches any of the MP3 headers
      for (mp3Header in mp3Headers) {
        var success = true
        // Only the signature's own length is compared, so bytes FF FB 90 match the two-byte
        // pattern.
        for (i in mp3Header.indices) {
          success = success and (header[i] == mp3Header[i])
        }
        if (success) {
          return true
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return false
  }
}
