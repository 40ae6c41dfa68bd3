/*
 * Sends app log messages to logcat with a "(Class.method:line): " prefix naming the caller, and
 * manages a log directory on external storage. getInstance builds one shared instance. Its
 * constructor finds that directory and, if it already exists, deletes files with unexpected names
 * or from earlier days. LogcatReader is a thread that runs the logcat command and appends each
 * matching line, time-stamped, to a new file named from the version code and its start time.
 */
package com.obvetro.scanner.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class AppLogger {

	private static AppLogger instance = null;

	private String logDirName = "LOG";
	public String logDir = null;
	public int pid;

	public boolean enabled = false;
	public LogcatReader logcatReader = null;

	public static String defaultTag = "scanner";
	public static String errorTag = "scanner";
	public static String debugTag = "debug";
	public static String infoTag = "scanner";
	public static String traceTag = "scanner";

	/**
	 * Compared with android.util.Log priorities. A value of 5 lets logMessage through, since it
	 * needs at least Log.DEBUG (3), and lets logException through, since it needs more than 0.
	 */
	private static int logLevel = 5;

	public static void logMessage(String tag, String message) {
		if (logLevel >= Log.DEBUG) {
			// Writes at error priority whenever the level check passes.
			Log.e(tag, formatMessage(message));
		}
	}

	public static void logException(String tag, String message, Throwable tr) {
		if (logLevel > 0) {
			String msg = formatMessage(message);
			if (tr == null) {
				Log.e(tag, msg);
			} else {
				Log.e(tag, msg, tr);
			}
		}
	}

	/**
	 * Trace Method and line number on which the method is called.
	 */
	private static String formatMessage(String message) {
		StackTraceElement[] sts = Thread.currentThread().getStackTrace();
		if (sts.length >= 5) {
			String className = sts[4].getClassName();
			int p = className.lastIndexOf(".");
			return "("
					+ className.substring(p + 1) + "."
					+ sts[4].getMethodName() + ":" + sts[4].getLineNumber()
					+ "): " + message;
		}
		return message;
	}

	/**
	 * Created lazily on the first call, so the directory work and log cleanup in the constructor
	 * run only then.
	 */
	public static AppLogger getInstance() {
		if (instance == null) {
			instance = new AppLogger();
		}
		return instance;
	}

	private AppLogger() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// logDir stays null unless storage is mounted and the directory is obtained, and a
			// null logDir skips both mkdirs and cleanup below.
			File d = FileUtil.getOrCreateDir(logDirName);
			if (d != null) {
				logDir = d.getAbsolutePath();
			}
		}
		if (logDir != null) {
			File ld = new File(logDir);
			if (!ld.exists()) {
				ld.mkdirs();
			} else {
				// Cleanup runs only on a directory that already existed.
				cleanOldLogs(ld);
			}
		}
		pid = android.os.Process.myPid();
	}

	private static void cleanOldLogs(File logDir) {
		File[] oldLogs = logDir.listFiles();
		if (oldLogs == null) {
			return;
		} else {
			// Indexes are collected during the scan and the files are deleted afterwards.
			List<Integer> indexes = new ArrayList<Integer>();
			for (int i = 0; i < oldLogs.length; i++) {
				String name = oldLogs[i].getName();
				// Names not shaped like <digits>-yyyy-MM-dd-HHmmss.txt are deleted outright. For
				// names that match, the date is the text between the first '-' and the first '.'.
				if (TextUtil.matchesRegex(
						"\\d+-\\d{4}-\\d{2}-\\d{2}-\\d{6}.txt", name)) {
					String date = name.substring(name.indexOf("-") + 1,
							name.indexOf("."));
					Date now = new Date(System.currentTimeMillis());
					SimpleDateFormat dateFormat = DateFormatUtils
							.getLocalDateFormat("yyyy-MM-dd-HHmmss");
					Date d;
					try {
						d = dateFormat.parse(date);
						Calendar calendarD = Calendar.getInstance();
						calendarD.setTime(d);
						calendarD.set(Calendar.HOUR_OF_DAY, 0);
						calendarD.set(Calendar.MINUTE, 0);
						calendarD.set(Calendar.SECOND, 0);
						calendarD.set(Calendar.MILLISECOND, 0);
						Calendar calendarT = Calendar.getInstance();
						calendarT.setTime(now);
						calendarT.set(Calendar.HOUR_OF_DAY, 0);
						calendarT.set(Calendar.MINUTE, 0);
						calendarT.set(Calendar.SECOND, 0);
						calendarT.set(Calendar.MILLISECOND, 0);
						// Both times are cut to local midnight, so diff counts calendar days. A
						// file from late the previous evening gives 1 and is deleted, while one
						// from earlier today gives 0 and is kept.
						int diff = (int) ((calendarT.getTime().getTime() - calendarD
								.getTime().getTime()) / (24 * 60 * 60 * 1000));
						if (diff > 0) {
							indexes.add(i);
						}
					} catch (ParseException e) {
						// A name that matches the pattern but does not parse is kept.
						e.printStackTrace();
					}
				} else {
					indexes.add(i);
				}
			}
			for (int i = 0; i < indexes.size(); i++) {
				oldLogs[indexes.get(i)].delete();
			}
		}
	}

	public final class LogcatReader extends Thread {

		private Process process;
		private BufferedReader reader = null;
		public volatile boolean running = true;
		String command = null;
		private FileOutputStream output = null;
		private String filter = null;

		/**
		 * The output file is opened here. If that fails, output stays null and run reads logcat
		 * but writes nothing.
		 */
		public LogcatReader(String pid, String logDir) {
			this.filter = pid;
			try {
				SimpleDateFormat dateFormat = DateFormatUtils
						.getLocalDateFormat("yyyy-MM-dd-HHmmss");
				String date = dateFormat.format(new Date());
				String versionCode = AppUtils.getVersionCode() + "";
				File logFile = new File(logDir, versionCode + "-" + date
						+ ".txt");
				output = new FileOutputStream(logFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			command = "logcat";
		}

		@Override
		public void run() {
			try {
				process = Runtime.getRuntime().exec(command);
				reader = new BufferedReader(new InputStreamReader(
						process.getInputStream(), "utf-8"), 1024);
				SimpleDateFormat dateFormat = DateFormatUtils
						.getLocalDateFormat("yyyy-MM-dd-HHmmss");
				String line = null;
				// Ends at end of stream or once running is cleared. Because readLine blocks, a
				// cleared flag is seen only after the next line arrives.
				while (running && (line = reader.readLine()) != null) {
					if (running) {
						if (line.length() == 0) {
							continue;
						} else {
							// Only lines containing the filter text are written, each prefixed
							// with the local time and two spaces.
							if (output != null && line.contains(filter)) {
								String time = dateFormat.format(new Date());
								output.write((time + "  " + line + "\n")
										.getBytes());
							}
						}
					}

				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs after a normal exit or an IOException: ends the logcat process, then closes
				// the reader and the file.
				if (process != null) {
					process.destroy();
					process = null;
				}
				if (reader != null) {
					try {
						reader.close();
						reader = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					output = null;
				}
			}
		}
	}

}
