/*
 * Stand-in for Fresco's native memory library "imagepipeline" (libimagepipeline.so), which the
 * served Fresco AARs carry only for Android ABIs: the six native functions of
 * com.facebook.imagepipeline.memory.NativeMemoryChunk, a block of memory outside the Java heap.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CHUNK(name) Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_##name

static void *address(jlong ptr) {
    return (void *) (intptr_t) ptr;
}

JNIEXPORT jlong JNICALL CHUNK(nativeAllocate)(JNIEnv *env, jclass cls, jint size) {
    void *memory = malloc(size);
    if (memory == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"),
                         "could not allocate native memory");
        return 0;
    }
    return (jlong) (intptr_t) memory;
}

JNIEXPORT void JNICALL CHUNK(nativeFree)(JNIEnv *env, jclass cls, jlong ptr) {
    free(address(ptr));
}

/* Memory -> byte[] */
JNIEXPORT void JNICALL CHUNK(nativeCopyToByteArray)(JNIEnv *env, jclass cls, jlong ptr,
                                                     jbyteArray array, jint offset, jint count) {
    (*env)->SetByteArrayRegion(env, array, offset, count, address(ptr));
}

/* byte[] -> memory */
JNIEXPORT void JNICALL CHUNK(nativeCopyFromByteArray)(JNIEnv *env, jclass cls, jlong ptr,
                                                       jbyteArray array, jint offset, jint count) {
    (*env)->GetByteArrayRegion(env, array, offset, count, address(ptr));
}

JNIEXPORT void JNICALL CHUNK(nativeMemcpy)(JNIEnv *env, jclass cls, jlong dst, jlong src, jint count) {
    memcpy(address(dst), address(src), count);
}

JNIEXPORT jbyte JNICALL CHUNK(nativeReadByte)(JNIEnv *env, jclass cls, jlong ptr) {
    return *(jbyte *) address(ptr);
}
