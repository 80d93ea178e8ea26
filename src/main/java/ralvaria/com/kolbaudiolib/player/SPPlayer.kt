/*
 * Loads one sound at a time through native code and keeps the handle it returns in id, where -1
 * means nothing is loaded. loadAsset and loadFile follow the same path: release any current sound,
 * record the looping flag and path, work out the byte length, offset and whether the data starts
 * with an MP3 header, then pass these to loadSound. If reading or the native call fails, the error
 * is only logged, so id stays -1 and no exception reaches the caller. release frees the native
 * sound and resets id.
 */
package ralvaria.com.kolbaudiolib.player

import android.content.ContextWrapper
import android.os.ParcelFileDescriptor
import android.util.Log
import audio.AudioFileProbe
import storage.FileStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference

class SPPlayer(context: ContextWrapper) : FileStore {
    override var id = -1; private set

    private var looping = false

    private var path: String? = null

    private val context = WeakReference(context)

    private external fun loadSound(
        fileName: String,
        fileLength: Int,
        offSet: Int,
        looping: Boolean,
        mp3: Boolean,
        fastVolumeRamp: Boolean
    ): Int

    private external fun releaseSound(id: Int)

    @Throws(IOException::class)
    override fun loadAsset(fileName: String, looping: Boolean, immediate: Boolean) {
        // A previous sound is freed first so its native handle is not overwritten and lost.
        id.also {
            if (it != -1) {
                release()
            }
        }

        looping(looping)
        path(fileName)

        // The context is held weakly, so the Activity or Service must still exist when this runs.
        context.get()!!.run {
            val assetFileDescriptor = assets.openFd(fileName)
            try {
                // An asset stored inside the APK is a byte range, so the native loader gets the
                // package file path plus this offset and length instead of the asset name.
                val off = assetFileDescriptor.startOffset.toInt()
                val len = assetFileDescriptor.length.toInt()
                val mp3 = AudioFileProbe.hasMp3Header(assets.open(fileName))
                // The asset is read straight from the APK at its offset
                id(loadSound(packageResourcePath, len, off, looping, mp3, immediate))
            } catch (e: IOException) {
                Log.d("kolb_audio_lib", "Problemas com AssetFileDescriptor")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("kolb_audio_lib", "Problemas para carregar o som")
            } finally {
                assetFileDescriptor.close()
            }
        }
    }

    @Throws(IOException::class)
    override fun loadFile(path: String, looping: Boolean, immediate: Boolean) {
        id.also {
            if (it != -1) release()
        }
        looping(looping)
        path(path)
        val file = File(path)
        // The descriptor is opened only to read statSize; the native loader receives the path
        // itself with offset 0.
        val parcelFileDescriptor: ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            val mp3 = AudioFileProbe.hasMp3Header(FileInputStream(file))
            id(
                loadSound(
                    path,
                    parcelFileDescriptor.statSize.toInt(),
                    0, looping, mp3,
                    fastVolumeRamp = immediate
                )
            )
        } catch (e: IOException) {
            Log.d("kolb_audio_lib", "Problemas com ParcelFileDescriptor")
        } catch (e: UnsatisfiedLinkError) {
            Log.e("kolb_audio_lib", "Problemas para carregar o som")
        } finally {
            parcelFileDescriptor.close()
        }
    }

    fun release() {
        // Afterwards id is -1, which is how the load methods tell that nothing needs releasing.
        releaseSound(id)
        id(-1)
    }

    fun id(id: Int) {
        this.id = id
    }

    fun looping(looping: Boolean) {
        this.looping = looping
    }

    fun path(path: String) {
        this.path = path
    }
}
