/*
 * Stand-in for the native audio engine (libkolbaudiolib), which is not served anywhere and drives
 * the audio device. It keeps the engine's state and the sounds it is given, and plays nothing:
 * SPPlayer.loadSound reads fileLength bytes at offSet of fileName and answers a new id for them
 * (-1 when the bytes can't be read), releaseSound frees that id's bytes, and SPAudioCore's initialize,
 * start and stop set the engine's state. The Probe functions let the tests read that state.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define MAX_SOUNDS 4096

static void *sounds[MAX_SOUNDS];
static int next_id, initialized, running;

JNIEXPORT jint JNICALL Java_ralvaria_com_kolbaudiolib_player_SPPlayer_loadSound(JNIEnv *env, jobject self,
        jstring fileName, jint fileLength, jint offSet, jboolean looping, jboolean mp3, jboolean fastVolumeRamp) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (!file) return -1;
    void *bytes = malloc(fileLength > 0 ? fileLength : 1);
    int ok = fseek(file, offSet, SEEK_SET) == 0 && fread(bytes, 1, fileLength, file) == (size_t) fileLength;
    fclose(file);
    if (!ok || next_id == MAX_SOUNDS) {
        free(bytes);
        return -1;
    }
    sounds[next_id] = bytes;
    return next_id++;
}

JNIEXPORT void JNICALL Java_ralvaria_com_kolbaudiolib_player_SPPlayer_releaseSound(JNIEnv *env, jobject self, jint id) {
    if (id < 0 || id >= MAX_SOUNDS) return;
    free(sounds[id]);
    sounds[id] = NULL;
}

JNIEXPORT void JNICALL Java_ralvaria_com_kolbaudiolib_core_SPAudioCore_initialize(JNIEnv *env, jobject self,
        jstring appName, jint appVersion) {
    initialized = 1;
}

JNIEXPORT void JNICALL Java_ralvaria_com_kolbaudiolib_core_SPAudioCore_start(JNIEnv *env, jobject self) {
    running = initialized;
}

JNIEXPORT void JNICALL Java_ralvaria_com_kolbaudiolib_core_SPAudioCore_stop(JNIEnv *env, jobject self) {
    running = 0;
}

JNIEXPORT jboolean JNICALL Java_stubs_EngineProbe_isRunning(JNIEnv *env, jclass cls) {
    return running;
}

JNIEXPORT jboolean JNICALL Java_stubs_EngineProbe_holds(JNIEnv *env, jclass cls, jint id) {
    return id >= 0 && id < MAX_SOUNDS && sounds[id] != NULL;
}
