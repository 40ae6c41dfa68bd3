/*
 * Builds zip archives the same way as ZipFolder: top-level items become entries under their own
 * names, and folders are walked recursively. Copying one file into an entry is split into a
 * separate method.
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

public final class ZipFolderAlt {

	/**
	 * The archive stream is closed even on failure, and entries already written remain in the
	 * file.
	 */
	public static void zipFiles(final Collection<File> pFiles,final File pZipFile) throws IOException {
		final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(pZipFile), 1024 * 1024));
		try {
			for (File file : pFiles) {
				addToZip(file, out, "");
			}
		} finally {
			out.close();
		}
	}

	private static void addToZip(final File pFile, final ZipOutputStream pZos, final String pInZipPath)
			throws IOException {
		// Top-level items use their bare name, and children are joined with the platform
		// separator, so folder d holding x.jpg yields d/x.jpg.
		String inZipPath = (pInZipPath.trim().length() == 0) ? pInZipPath + pFile.getName()
				: pInZipPath + File.separator + pFile.getName();
		inZipPath = new String(inZipPath.getBytes("utf-8"), "utf-8");

		// Directories only recurse and add no entry themselves; a null listing skips the folder.
		if (pFile.isDirectory()) {
			File[] files = pFile.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				addToZip(file, pZos, inZipPath);
			}
		} else {
			add2Zip(pFile, pZos, inZipPath);
		}

	}

	/**
	 * Copies one file in 1 MB chunks into a new entry named pInZipName. Two sources with the same
	 * name make putNextEntry throw a ZipException.
	 */
	private static void add2Zip(final File pFile, final ZipOutputStream pZos, final String pInZipName)
			throws IOException {
		byte[] buf = new byte[1024 * 1024];
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(pFile), 1024 * 1024);
		try {
			pZos.putNextEntry(new ZipEntry(pInZipName));
			int count;
			while ((count = in.read(buf)) != -1) {
				pZos.write(buf, 0, count);
			}
		} finally {
			in.close();
		}
		pZos.flush();
		pZos.closeEntry();
	}
}
