/*
 * Holds process-wide crash-report settings as mutable static fields. ExceptionHandler.register
 * fills in app and device details, and submitStackTraces reads them; FILES_PATH stays null until
 * register runs.
 */
package com.elvirix.awesome.android.storage;

public class CrashReporter {
	
	 public static String ANDROID_VERSION = "unknown";
	 public static String PHONE_MODEL = "unknown";
	 public static String APP_VERSION = "unknown";
	 public static String APP_PACKAGE = "unknown";
	 public static String FILES_PATH = null;
	 public static String URL  ="http://crashreport.vendor.example/index.php";
	 public static String TraceVersion  = "1.0.0";
	 public static String STATE = "";
	 public static String APP_NAME = "Unknown";
	 public static String APP_REVISION = "unknown";
}
