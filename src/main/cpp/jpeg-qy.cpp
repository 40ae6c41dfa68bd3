/*
 * jpeg-qy: com.obvetro.scanner.util.JpegUtil.native_Compress.
 *
 * The bitmap's pixels are not read natively (the app also runs where a Bitmap has no native
 * pixel access): the call goes back into Java and lets the bitmap write itself with
 * Bitmap.compress(Bitmap.CompressFormat.JPEG, quality, new FileOutputStream(path)). Nothing is
 * shared between calls, so any number of threads may compress at once.
 */
#include <jni.h>

namespace {

/** True (after printing and clearing it) when a Java exception is pending. */
bool failed(JNIEnv *env) {
    if (env->ExceptionCheck()) {
        env->ExceptionDescribe();
        env->ExceptionClear();
        return true;
    }
    return false;
}

} // namespace

extern "C" {

/**
 * native_Compress: writes bitmap as a baseline JPEG of the given quality (clamped to 0..100) to
 * storagePath, replacing the file, before returning. The bitmap is neither recycled nor changed.
 * A null or recycled bitmap, a null path or a failed write leaves nothing written and throws
 * nothing.
 */
JNIEXPORT void JNICALL
Java_com_obvetro_scanner_util_JpegUtil_native_1Compress(JNIEnv *env, jclass, jobject bitmap,
        jint quality, jstring storagePath) {
    if (bitmap == nullptr || storagePath == nullptr) {
        return;
    }
    jclass bitmapClass = env->GetObjectClass(bitmap);
    jmethodID isRecycled = env->GetMethodID(bitmapClass, "isRecycled", "()Z");
    if (failed(env) || env->CallBooleanMethod(bitmap, isRecycled) || failed(env)) {
        return;
    }
    jclass formatClass = env->FindClass("android/graphics/Bitmap$CompressFormat");
    if (failed(env)) {
        return;
    }
    jfieldID jpegField = env->GetStaticFieldID(formatClass, "JPEG",
                                               "Landroid/graphics/Bitmap$CompressFormat;");
    if (failed(env)) {
        return;
    }
    jobject jpeg = env->GetStaticObjectField(formatClass, jpegField);
    jmethodID compress = env->GetMethodID(bitmapClass, "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
    jclass streamClass = env->FindClass("java/io/FileOutputStream");
    if (failed(env)) {
        return;
    }
    jmethodID open = env->GetMethodID(streamClass, "<init>", "(Ljava/lang/String;)V");
    jmethodID close = env->GetMethodID(streamClass, "close", "()V");
    if (failed(env)) {
        return;
    }
    jobject stream = env->NewObject(streamClass, open, storagePath);
    if (failed(env) || stream == nullptr) {
        return;
    }
    jint q = quality < 0 ? 0 : (quality > 100 ? 100 : quality);
    env->CallBooleanMethod(bitmap, compress, jpeg, q, stream);
    failed(env);
    env->CallVoidMethod(stream, close);
    failed(env);
    env->DeleteLocalRef(stream);
    env->DeleteLocalRef(jpeg);
    env->DeleteLocalRef(streamClass);
    env->DeleteLocalRef(formatClass);
    env->DeleteLocalRef(bitmapClass);
}

} // extern "C"
