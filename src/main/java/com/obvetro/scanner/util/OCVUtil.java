/*
 * Java side of a native image-processing library: the static block loads the "native-lib" shared
 * library, and every method except decode is a native declaration resolved from native code.
 * createOCVUtil returns a long handle, per its doc comment, that most instance methods take as
 * their first argument and cleanOCVUtil receives, so that handle has to be created before those
 * calls. decode is the one method implemented in Java; it turns Base64 text into a UTF-8 string.
 */
package com.obvetro.scanner.util;

import android.util.Base64;

/**
 * OpenCV的本地方法封装类
 */
public class OCVUtil {

    //使用NDK，加载底层cpp代码的so库
    static {
        try {
            // Loading in the static initializer runs before any native method of this class can be
            // called; an Exception thrown here is printed and sent to AppLogger under its error
            // tag instead of stopping class initialization.
            System.loadLibrary("native-lib");
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
        }
    }

    public static String decode(String key) {
        String decrypted = key;
        try {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the catch
            // below handles by leaving decrypted equal to key.
            byte[] plain_text = Base64.decode(key, Base64.NO_WRAP);
            decrypted = new String(plain_text, "utf-8");
        } catch (Exception e) {
            // 解码失败时原样返回key
            e.printStackTrace();
        }
        // Input that is not valid Base64 comes back unchanged, so callers cannot tell a failed
        // decode from a key that was never encoded.
        return decrypted;
    }

    /**
     * 创建一个OpenCV的C++实现类，并返回句柄
     */
    public native long createOCVUtil();

    public native void cutRect(long handle, long mt, long refMat, Object[] points);

    /**
     * 获取原图Mat
     */
    public native void getOriginMat(long handle, long mDst);

    /**
     * 获取原图路径和切边框的图路径
     */
    public native String getPaths(long handle);
    public native void sign(long handle, long Mat,long maskMat, boolean sign);

    public native String handlePhoto(long handle, String path);

    /**
     * 获取变换过后的图像
     *
     * @param isHander   是否是手写笔记
     */
    public native Object[] getTransformedImageArray(long handle, boolean isHander, int index, long mDst);

    public native void transformTs(long handle, long mat, long mDst, Object[] points);

    /**
     * 更换背景颜色
     */
    public native void changeBGColor(long handle, boolean isRmabg, long mSmallImg, long mat, long mask_mat, int fromR, int fromG, int fromB);

    /**
     * 生成证件照
     */
    public native void getIDPhoto(long handle, long mat, long mask_mat, long origin_mat, int type, int dpi, int bgColor, float size, boolean isCutDifMt);

    public native void filterByIndex(long handle, long mat, long origin_mat, int index, boolean isIDCard);
    public native int isBlack(String path,long mat);

    public native Object[] detectFace(long handle, long mat, String cascadeFileName);

    public native String blur1();
    public native String blur2();
    public native void cleanOCVUtil(long handle);

    public native Object[] getTransformedImageArrayByPath(String path, boolean isHander, int index, long mDst);


}
