package com.elvirix.awesome.android.storage;

import android.util.Log;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to a "<version>-<time>.stacktrace" file in
 * CrashReporter.FILES_PATH, where ExceptionHandler.submitStackTraces finds it on the next start,
 * then hands the exception on to the handler it replaced.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = DefaultExceptionHandler.class.getSimpleName();

	private final Thread.UncaughtExceptionHandler defaultExceptionHandler;

	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String filename = CrashReporter.APP_VERSION + "-" + System.currentTimeMillis() + ".stacktrace";
		Log.d(TAG, "Writing unhandled exception to: " + CrashReporter.FILES_PATH + "/" + filename);
		try {
			PrintWriter writer = new PrintWriter(new FileWriter(CrashReporter.FILES_PATH + "/" + filename));
			e.printStackTrace(writer);
			writer.close();
		} catch (Exception ex) {
			Log.e(TAG, "could not write stack trace", ex);
		}
		if (defaultExceptionHandler != null) {
			defaultExceptionHandler.uncaughtException(t, e);
		}
	}
}
