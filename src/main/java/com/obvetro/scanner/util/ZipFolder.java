/*
 * Writes a set of files and folders into one zip archive. It recurses into folders, so entry names
 * keep their path relative to each given top-level item.
 */
package com.obvetro.scanner.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipFolder {

    /**
     * Each source becomes a top-level entry named after its file. The stream is closed even if one
     * file fails, but the partial archive stays on disk.
     */
    public static void zipFiles(Collection<File> srcFiles, File zipFile) throws IOException {
    	ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), 1048576));
        try {
            for (File srcFile : srcFiles) {
                addToZip(srcFile, out, "");
            }
        } finally {
            out.close();
        }
    }
    
	private static void addToZip(File srcFile, ZipOutputStream out, String path) throws IOException {
        // The first level uses the bare name, and deeper levels are joined with the platform
        // separator; for example, folder a holding b.txt gives entry a/b.txt.
        path += (path.trim().length() == 0) ? srcFile.getName() : File.separator + srcFile.getName();
        path = new String(path.getBytes("utf-8"),"utf-8");
        
        // A directory adds no entry of its own, so empty folders do not appear in the archive. A
        // folder whose listing returns null is skipped.
        if (srcFile.isDirectory()) {
            File[] files = srcFile.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
            	addToZip(file, out, path);
            }
        } else {
            int count;
            byte[] buf = new byte[1024 * 1024];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile), 1048576);
            try {
                // The entry is opened before copying, and closed only after the input stream has
                // been closed.
                out.putNextEntry(new ZipEntry(path));
                while ((count = in.read(buf)) != -1) {
                    out.write(buf, 0, count);
                }
            } finally {
                in.close();
            }
            out.flush();
            out.closeEntry();
        }
    }
	
}
