/*
 * Stand-in for org.opencv.android.Utils (OpenCV's Android helpers, which no desktop OpenCV build
 * has): the Bitmap <-> Mat conversions re-implemented in Java on the OpenCV Java API.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Converts between Android bitmaps and RGBA Mats.
 */
public class Utils {

    private Utils() {
    }

    /**
     * Fills mat (re-created as CV_8UC4, bitmap height x width) with the bitmap's pixels as R, G,
     * B, A bytes. Like the bitmap's own memory, colours are premultiplied by alpha.
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int a = c >>> 24;
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            if (a != 255) {
                r = (r * a + 127) / 255;
                g = (g * a + 127) / 255;
                b = (b * a + 127) / 255;
            }
            rgba[i * 4] = (byte) r;
            rgba[i * 4 + 1] = (byte) g;
            rgba[i * 4 + 2] = (byte) b;
            rgba[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes mat into bmp (a mutable bitmap of the mat's size). mat is CV_8UC1 (grey), CV_8UC3
     * (RGB) or CV_8UC4 (RGBA); anything else, or another size, throws IllegalArgumentException.
     * premultiplyAlpha true means the mat holds plain (not premultiplied) colours; false means
     * they are premultiplied by alpha, as bitmapToMat makes them.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp, boolean premultiplyAlpha) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        if (mat.rows() != height || mat.cols() != width) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not match bitmap " + width + "x" + height);
        }
        Mat rgbaMat;
        int type = mat.type();
        if (type == CvType.CV_8UC4) {
            rgbaMat = mat;
        } else if (type == CvType.CV_8UC3) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA);
        } else if (type == CvType.CV_8UC1) {
            rgbaMat = new Mat();
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        } else {
            throw new IllegalArgumentException("Mat type " + CvType.typeToString(type)
                    + " is not CV_8UC1, CV_8UC3 or CV_8UC4");
        }
        byte[] rgba = new byte[width * height * 4];
        rgbaMat.get(0, 0, rgba);
        if (rgbaMat != mat) {
            rgbaMat.release();
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r = rgba[i * 4] & 0xFF;
            int g = rgba[i * 4 + 1] & 0xFF;
            int b = rgba[i * 4 + 2] & 0xFF;
            int a = rgba[i * 4 + 3] & 0xFF;
            if (!premultiplyAlpha && a != 255) {
                // setPixels takes plain colours, so premultiplied ones are divided back.
                r = a == 0 ? 0 : Math.min(255, (r * 255 + a / 2) / a);
                g = a == 0 ? 0 : Math.min(255, (g * 255 + a / 2) / a);
                b = a == 0 ? 0 : Math.min(255, (b * 255 + a / 2) / a);
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
