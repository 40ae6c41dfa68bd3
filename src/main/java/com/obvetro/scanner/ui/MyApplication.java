/*
 * Sets up process-wide services when the app starts: statistics auto-tracking, JLibrary, the
 * logger's logcat reader thread, a crash handler chained to the previous default handler, and
 * text-to-speech. The constructor publishes the static instance before onCreate runs. onTerminate
 * undoes the logging and TTS setup.
 */
package com.obvetro.scanner.ui;

import android.app.Application;

import com.baidu.mobstat.StatService;
import com.bun.miitmdid.core.JLibrary;
import com.obvetro.scanner.util.AppLogger;
import com.obvetro.scanner.util.CrashHandler;
import com.obvetro.scanner.util.TtsManager;

public class MyApplication extends Application {

	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	public MyApplication() {
		instance = this;
	}

	@Override
	public void onCreate() {

		//百度统计初始化
		//设置debug模式
        StatService.setDebugOn(false);
        StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
        //设置启动类型，必须在autoTrace或trace前调用
        StatService.setStartType(true);
        //使用自动统计
        StatService.autoTrace(this);
		
		super.onCreate();
		
		JLibrary.InitEntry(this);
		
		// 启动日志线程
		AppLogger logger = AppLogger.getInstance();
		logger.enabled = true;
		// The reader is built lazily from the logger's pid and log directory, and an existing
		// reader is reused rather than replaced.
		if (logger.logcatReader == null) {
			logger.logcatReader = logger.new LogcatReader(String.valueOf(logger.pid), logger.logDir);
		}
		logger.logcatReader.start();

		// 接管未捕获异常，保留原有处理器
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.context = this;
		// The order matters: reading the default handler after installing CrashHandler would
		// capture CrashHandler itself.
		crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		TtsManager.InstanceHolder.INSTANCE.initTts();
	}

	@Override
	public void onTerminate() {
		AppLogger logger = AppLogger.getInstance();
		logger.enabled = false;
		// The reader is stopped through its running flag. Nulling the field makes the next
		// onCreate build a fresh reader.
		if (logger.logcatReader != null) {
			logger.logcatReader.running = false;
			logger.logcatReader = null;
		}
		TtsManager.InstanceHolder.INSTANCE.release();
		super.onTerminate();
	}
}
