package com.obvetro.scanner.util;

import android.graphics.Bitmap;

public class JpegUtil {

    static {
        // Runs once when the class loads, so native_Compress always has its library.
        System.loadLibrary("jpeg-qy");
    }

    /**
     * @param bitmap      位图
     * @param quality     图片压缩质量
     * @param storagePath 存储位置
     */
    public static native void native_Compress(Bitmap bitmap, int quality, String storagePath);
}
