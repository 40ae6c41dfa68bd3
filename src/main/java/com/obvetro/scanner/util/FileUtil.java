package com.obvetro.scanner.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.obvetro.scanner.ui.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.List;

/**
 * 文件与目录工具 (all static). App files live in sub-folders of the app storage root (the external
 * files dir, else the internal files dir); gallery copies go to public folders named "Scanner".
 * The many folder getter names are one job and all resolve to the same folder for the same name.
 */
public final class FileUtil {

    /** Name of the app's folder inside the public gallery folders. */
    private static final String GALLERY_FOLDER = "Scanner";

    private FileUtil() {
    }

    /** App storage root: the external files dir, or the internal files dir when there is none. */
    private static File getRoot() {
        File root = MyApplication.getInstance().getExternalFilesDir(null);
        return root != null ? root : MyApplication.getInstance().getFilesDir();
    }

    /** Sub-folder name of the app storage root, created when missing. */
    public static File getDir(String name) {
        File dir = new File(getRoot(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Same as {@link #getDir(String)}. */
    public static File getDirectory(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getSubDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getSubDirectory(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getAppDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getFolder(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getOrCreateFolder(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getOrCreateDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getStorageSubDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getHandleDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getSignDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getTempDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getCacheDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getCacheSubDir(String name) {
        return getDir(name);
    }

    /** Same as {@link #getDir(String)}. */
    public static File getExportDir(String name) {
        return getDir(name);
    }

    /** Absolute path of {@link #getDir(String)}. */
    public static String getDirPath(String name) {
        return getDir(name).getAbsolutePath();
    }

    /** Same as {@link #getDirPath(String)}. */
    public static String getStoragePath(String name) {
        return getDirPath(name);
    }

    /** The app's folder inside the public gallery folder type (Environment.DIRECTORY_*), created when missing. */
    private static File getGalleryDir(String type) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), GALLERY_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Gallery folder for saved pictures: DCIM/Scanner. */
    public static File getAlbumDir() {
        return getGalleryDir(Environment.DIRECTORY_DCIM);
    }

    /** Same as {@link #getAlbumDir()}. */
    public static File getSaveDir() {
        return getAlbumDir();
    }

    /** Same as {@link #getAlbumDir()}. */
    public static File getExportDir() {
        return getAlbumDir();
    }

    /** Gallery folder for saved videos: Movies/Scanner. */
    public static File getVideoDirectory() {
        return getGalleryDir(Environment.DIRECTORY_MOVIES);
    }

    /**
     * File name + ext in the app folder dir. ext may be given with or without its dot, or "" for
     * none. With create, an empty file is made when it does not exist yet.
     */
    public static File getFile(String dir, String name, String ext, boolean create) {
        if (ext.length() > 0 && !ext.startsWith(".")) {
            ext = "." + ext;
        }
        File file = new File(getDir(dir), name + ext);
        if (create && !file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /** Same as {@link #getFile(String, String, String, boolean)}. */
    public static File createFile(String dir, String name, String ext, boolean create) {
        return getFile(dir, name, ext, create);
    }

    /** Same as {@link #getFile(String, String, String, boolean)}. */
    public static File createTempFile(String dir, String name, String ext, boolean create) {
        return getFile(dir, name, ext, create);
    }

    /** Copies src to dest, creating dest's folder. A null or missing src copies nothing. */
    public static void copyFile(String src, String dest) {
        if (src == null || !new File(src).isFile()) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            File destFile = new File(dest);
            File parent = destFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = new FileInputStream(src);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
                closeQuietly(out);
                new File(dest).delete();
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Deletes file; a folder is deleted with its contents when recursive, else only when empty. */
    public static void deleteFile(File file, boolean recursive) {
        if (file == null || !file.exists()) {
            return;
        }
        if (recursive && file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFile(child, true);
                }
            }
        }
        file.delete();
    }

    /** Same as {@link #deleteFile(File, boolean)}. */
    public static void delete(File file, boolean recursive) {
        deleteFile(file, recursive);
    }

    /** Empties the folder at path and keeps the folder itself; sub-folders go only when recursive. */
    public static void deleteFiles(String path, boolean recursive) {
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child, recursive);
            }
        }
    }

    /** Writes bitmap to path in format at quality (0-100), creating the folder. */
    public static void saveBitmap(Bitmap.CompressFormat format, int quality, Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            out = new FileOutputStream(file);
            bitmap.compress(format, quality, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /** Writes text to file as UTF-8, replacing its content. */
    public static void writeText(String text, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /** Same as {@link #writeText(String, File)}. */
    public static void writeFile(String text, File file) {
        writeText(text, file);
    }

    /** Content of the cache file name (".SYS", ".ACC") in the app storage root; "" when absent. */
    public static String readCache(String name) {
        File file = new File(getRoot(), name);
        if (!file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    /** Stores content as the cache file name that {@link #readCache(String)} reads. */
    public static void saveCache(String content, String name) {
        writeText(content, new File(getRoot(), name));
    }

    /** The list Java-serialised in file by {@link #writeList(List, File)}; null when missing or unreadable. */
    public static Object readList(File file) {
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /** Same as {@link #readList(File)}. */
    public static Object loadList(File file) {
        return readList(file);
    }

    /** Java-serialises list (its items must be Serializable) to file, replacing its content. */
    public static void writeList(List<?> list, File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(list);
        } finally {
            out.close();
        }
    }

    /** Same as {@link #writeList(List, File)}. */
    public static void saveList(List<?> list, File file) throws IOException {
        writeList(list, file);
    }

    /** Human-readable size, e.g. 512B, 1.5KB, 500MB, 2.25GB. */
    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(value) + units[unit];
    }

    public static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
