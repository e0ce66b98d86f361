/*
 * Handles crashes in two ways. An instance built with the constructor becomes the default
 * uncaught-exception handler: it schedules a restart of the login screen, stops the service and
 * exits the process. The static register method records app and device details in CrashReporter.
 * It then starts a thread that uploads every ".stacktrace" file from the app's files folder with
 * an HTTP POST, deletes the files, and wraps the current default handler in a
 * DefaultExceptionHandler. register needs PTTService to be running and must run before
 * submitStackTraces, which depends on FILES_PATH.
 */
package com.elvirix.awesome.android.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.LoginActivity;

import de.zaldevex.telco.voip.protocol.PTTClientType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
 public static String TAG = ExceptionHandler.class.getSimpleName();
 /**
  * Set by the constructor and used by uncaughtException to build the restart intent.
  */
 public static Context context;
 

  /**
   * When non-null, searchForStackTraces returns this array as is instead of listing the folder.
   */
  private static String stackTraceFileList[] = null;
   

  public ExceptionHandler(Context context) {
    ExceptionHandler.context = context;
    // Replaces any previous default handler outright; nothing is chained to it.
    Thread.setDefaultUncaughtExceptionHandler(this);
  }


 public static boolean register(Context context) {
	    Log.i(TAG, "Registering default exceptions handler");	    
	    
	    PackageManager pm = context.getPackageManager();
	    
	    PTTClientType clientType;
	    
	    try {
			// Needs a running PTTService. Only NameNotFoundException is caught, so any other
			// failure here leaves register.
			clientType = new AndroidPTTClient(PTTService.getInstance()).getClientType();			
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        
	        // For example versionName "2.3" and versionCode 45 give "2.3#45".
	        CrashReporter.APP_VERSION = pi.versionName + "#" + pi.versionCode;
	        CrashReporter.APP_PACKAGE = pi.packageName;
	        // Bit value 2 is ApplicationInfo.FLAG_DEBUGGABLE, so debuggable builds are reported as
	        // testing builds.
	        CrashReporter.STATE = (context.getApplicationInfo().flags & 2) != 0 ? "DEBUG (TESTING)":"RELEASE";
	        CrashReporter.APP_NAME = pi.packageName + "-" + clientType.getName();
	        CrashReporter.FILES_PATH = context.getFilesDir().getAbsolutePath();
	        CrashReporter.PHONE_MODEL = android.os.Build.MODEL;
	        CrashReporter.ANDROID_VERSION = android.os.Build.VERSION.RELEASE;
	    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    
    Log.i(TAG, "TRACE_VERSION: "+CrashReporter.TraceVersion);
    Log.d(TAG, "APP_VERSION: "+CrashReporter.APP_VERSION);
    Log.d(TAG, "APP_PACKAGE: "+CrashReporter.APP_PACKAGE);
    Log.d(TAG, "FILES_PATH: "+CrashReporter.FILES_PATH);
    Log.d(TAG, "URL: "+CrashReporter.URL);
    
    // Checked on the calling thread before the upload thread starts, so the result reflects files
    // that existed before they were sent and deleted.
    boolean result = searchForStackTraces().length > 0;
    
    // The upload runs on its own thread because Android rejects network I/O on the main thread.
    new Thread() 
    {
      @Override
      public void run() {
        submitStackTraces();

        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        if (currentHandler != null) {
            Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());
        }

        // This instanceof check keeps repeated register calls from wrapping the handler more than
        // once.
        if (!(currentHandler instanceof DefaultExceptionHandler)) {
            // don't register again if already registered

            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler( currentHandler ));
        }
      }
    }.start();

    return result;
  }

  /**
   * Sets the upload URL first, because register reads CrashReporter.URL.
   */
  public static void register(Context context, String URL) {
    Log.i(TAG, "Registering default exceptions handler: " + URL);
    CrashReporter.URL = URL;
    register(context);
  }
  
  /**
   * Lists the files folder, creating it first if needed, and keeps names ending in ".stacktrace".
   * For example ["1.2-a.stacktrace", "prefs.xml"] gives ["1.2-a.stacktrace"]. When the listing
   * fails it returns null.
   */
  private static String[] searchForStackTraces() {    
    if (stackTraceFileList != null) 
        return stackTraceFileList;       

    File dir = new File(CrashReporter.FILES_PATH + "/");

    // Try to create the files folder if it doesn't exist
    dir.mkdir();

    String[] result = dir.list();

    if (result != null) {   	
    	// Filter for ".stacktrace" files
    	List<String> list = new ArrayList<String>(result.length);
    	for (String file : result) {
    		if (file.endsWith(".stacktrace"))
    			list.add(file);
    	}
    	
    	return list.toArray(new String[] {});
    }

    return result;
  }

  /**
   * Uses the static context, so the constructor must have run before a crash.
   */
  @Override
  public void uncaughtException(Thread thread, Throwable ex) {

      Intent intent = new Intent(context, LoginActivity.class);        
      intent.putExtra("crash", true);
      // CLEAR_TASK together with NEW_TASK makes the relaunch start the login screen in a fresh
      // task, with the "crash" extra set.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
              Intent.FLAG_ACTIVITY_CLEAR_TASK |
              Intent.FLAG_ACTIVITY_NEW_TASK);  
      PendingIntent pendingIntent;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // from Android 12 a mutability flag is required
          pendingIntent = PendingIntent.getActivity(PTTService.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
      }
      else {
          pendingIntent = PendingIntent.getActivity(PTTService.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
      } 

      AlarmManager alarmManager = (AlarmManager) PTTService.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
      // The alarm fires 100 ms later, after this process has exited, which is how the app restarts
      // itself.
      alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100,
		    pendingIntent);
		// The service is stopped before the exit with status 2, so the restart begins from a clean
		// state.
		PTTService.getInstance().onDestroy();
		System.exit(2);
  }

  
  public static void submitStackTraces() {    
    try {
      Log.d(TAG, "Looking for exceptions in: " + CrashReporter.FILES_PATH);
     
      String[] list = searchForStackTraces();
      
      if (list != null && list.length > 0) {
        Log.d(TAG, "Found " + list.length + " stacktrace(s)");
        for (int i = 0; i < list.length; i++) {          
        	String filePath = CrashReporter.FILES_PATH + "/" + list[i];
        	// The part before the first "-" is treated as the version and is only logged; for
        	// example "2.3#45-17.stacktrace" gives "2.3#45".
        	String version = list[i].split("-")[0];

            Log.d(TAG, "Stacktrace in file '" + filePath + "' belongs to version " + version);
            StringBuilder contents = new StringBuilder();
            BufferedReader input = new BufferedReader(new FileReader(filePath));
            String line = null;
            String osInfo = android.os.Build.VERSION.RELEASE + " API level "+ Build.VERSION.SDK_INT;
            
            String deviceInfo = android.os.Build.MANUFACTURER
                    + " " + android.os.Build.BRAND + " " + android.os.Build.DEVICE
                    + " " + android.os.Build.ID + " " + android.os.Build.PRODUCT
                    + " (" + android.os.Build.MODEL +")";
            
            // Every line is copied with the platform line separator, so the uploaded text keeps
            // its line structure.
            while ((line = input.readLine()) != null) {
            if (osInfo == null)
            	osInfo = line;
            else if(deviceInfo == null)
                deviceInfo = line;
            
            
            if(line != null)
            {
              contents.append(line);
              contents.append(System.getProperty("line.separator"));
            }
          } 
          input.close();

          String stacktrace = contents.toString();

          Log.d(TAG, "Transmitting stack trace: " + stacktrace);

          // Each file is sent in its own POST request to CrashReporter.URL.
          HttpURLConnection conn = (HttpURLConnection) new URL(CrashReporter.URL).openConnection();
          
          conn.setRequestMethod("POST");
          
          ContentValues values = new ContentValues();

          // The name is built from the app version, the app name and the current time in
          // milliseconds, for example "2.3#45/com.x-Name-<millis>".
          values.put("filename", CrashReporter.APP_VERSION + "/" + CrashReporter.APP_NAME + "-" + System.currentTimeMillis());
          
          values.put("stacktrace", stacktrace);	          
          
          // Perform a POST request          
          StringBuilder result = new StringBuilder();
          boolean first = true;

          // "&" is appended only after the first pair. With exactly these two entries the body is
          // always "a=...&b=..." whichever order valueSet returns.
          for (Map.Entry<String, Object> entry : values.valueSet()) {
        	  try {
        		  result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
        		  result.append("=");
        		  result.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));        		  
        		  if (first) {
        			  result.append("&");
        			  first = false;
        		  }
        	  } catch (UnsupportedEncodingException e)
        	  {
        		  Log.e(TAG,"unsupported encoding exception "+e);
        	  }
          }

          conn.setDoOutput(true);
	      conn.setDoInput(true);

          OutputStream os = conn.getOutputStream();
	      BufferedWriter writer = new BufferedWriter(
	              new OutputStreamWriter(os, "UTF-8"));	  
	      writer.write(result.toString());
	      writer.flush();
	      writer.close();
	      os.close();	  
            
          conn.connect();
          
          // Reading the response code completes the request. A status other than 200 is only
          // logged, and the file is still deleted below.
          int result_code = conn.getResponseCode();
          
          if (result_code != 200) {
        	  Log.e(TAG,"Exception could not be sent "+result_code);
          } 
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      try {
        String[] list = searchForStackTraces();

        for (int i = 0; i < list.length; i++) {
          new File(CrashReporter.FILES_PATH + "/" + list[i]).delete();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
