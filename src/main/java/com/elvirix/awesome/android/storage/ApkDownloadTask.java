/*
 * Downloads an APK from a URL into a file on external storage in the background and then hands it
 * to an installer on the main thread. The constructor fixes the file name and folder and deletes
 * any earlier copy. doInBackground either asks the foreground activity for write permission or
 * streams the URL into the file. onPostExecute closes the streams that doInBackground left open,
 * then picks an install route by device model, Android version and the Google branding flag. The
 * file and streams are kept in fields because both phases share them.
 */
package com.elvirix.awesome.android.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.NotifyDialogsActivity;
import com.elvirix.awesome.android.gui.chat.MessageUtils;
import com.inrico.pd01dmrmodel.InstallApkUtils;

import de.zaldevex.telco.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ApkDownloadTask extends  AsyncTask<String, Void, File> {
	
	
	   /**
	    * Log tag taken from the runtime class name, so a subclass logs under its own name.
	    */
	   private final String TAG = getClass().getSimpleName (); 
	   private Context context;
	   /**
	    * Default suffix only; the constructor always prefixes it, for example packageName "com.x"
	    * gives "com.x_update.apk", and a null or empty name gives "ptt_update.apk".
	    */
	   String filename = "_update.apk";
	   private static final boolean debugMode = true;
	   private String path = "";
	   private String packageName = "";
	   private InputStream in;
	   private OutputStream out; 
	   Uri destination;
	   File file;
	   
	
	public ApkDownloadTask(Context context, String packageName) {
	  this.context = context.getApplicationContext(); 
	  this.packageName = packageName;
	  
	  if (packageName != null && !packageName.equalsIgnoreCase(""))
		  filename = packageName + filename;
	  else
		  filename = "ptt" + filename;	  
	       
	  // The app's own external files folder is the default target; on API 26 and above with Google
	  // branding the public Downloads folder replaces it.
	  path = context.getExternalFilesDir(null).getPath() + "/"; 
	  
	  if (Build.VERSION.SDK_INT >= 26 && PTTService.currentBrandingGoogle) {
		  path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/";
	  }
      destination = Uri.parse("file://" + path + filename);
	  file = new File(path + filename);
	  // An earlier download with the same name is removed so the new copy starts from an empty
	  // file.
	  if (file.exists()) 
	      file.delete();        
	} 

	/**
	 * Only url[0] is used. On failure the result is null, which makes onPostExecute skip the
	 * install.
	 */
	@Override
	protected File doInBackground(String... url) {
	  Log.d("Loading file ", url[0]);
	  try {
	  Activity activity = null;
	  
	  // The activity is looked up in the order tab screen, login screen, notification dialogs; it
	  // is only needed to ask for permission.
	  if(ElvirixTabActivity.getInstance() == null) {
		  if (LoginActivity.getInstance()!=null) {
			  activity = LoginActivity.getInstance();
		  } else {
			  activity = NotifyDialogsActivity.getInstance();
		  }
		}	else {
		  activity = ElvirixTabActivity.getInstance();
	  }	 
	  // With an activity present on API 23 or above and no write permission, the task only
	  // requests the permission and downloads nothing, yet still returns the file. The streams
	  // then stay null, closing them fails in onPostExecute, and it returns before installing.
	  if (activity != null && 
			  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				 ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				 != PackageManager.PERMISSION_GRANTED) {
		  try {
		    if (debugMode) Log.e(TAG, "READ_PHONE_STATE permission not yet granted!");
		    activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, PTTService.EXTERNAL_STORAGE_REQUEST_CODE);
		  } catch (Exception e1) {
			  Log.e(TAG,"requestPermission failed "+e1);
		  }		 
	  } else {
	      // Both streams are stored in fields because onPostExecute is where they get closed.
	      this.in = new URL(url[0]).openStream();
	      this.out = new BufferedOutputStream(new FileOutputStream(file));	      
	      IOUtils.copy(in, this.out);
	  }
	  } catch (Exception e) {
	   Log.e("Error", e.getMessage());
	   return null;
	  }
	  
	  return file;
	}

	/**
	 * Runs on the main thread once doInBackground finishes. Any failure while closing either
	 * stream ends the method before the null check and before any install.
	 */
	@Override
	protected void onPostExecute(File param) {
		
		try {
			this.in.close();
			
		}
		catch(Exception x) {
			Log.e(TAG, x.toString());
			return;
		}
		
		try {
			this.out.close();
		}
		catch(Exception x) {
			Log.e(TAG, x.toString());
			return;
		}
		
		if (param == null) {
			return;
		}
		if (Build.MODEL.equalsIgnoreCase("t196_37m_34g_s_m0")) {
			// An empty package name falls back to the running service's own package, which the
			// silent installer needs.
			packageName = packageName.equals("") ? PTTService.getInstance().getPackageName() : packageName;
			
			Log.d(TAG,"recognized T526, start silent install package " + packageName + " path " + path + filename);
			InstallApkUtils.installApk(PTTService.getInstance().getApplicationContext(), 
					path + filename, packageName);
			return;
		}
		// This model gets a custom broadcast-style intent carrying the file path, sent through the
		// service, instead of a system installer.
		if (Build.MODEL.equalsIgnoreCase("TELO_TE300")) {
			Intent intent = new Intent("android.intent.action.VIEW.HIDE");
			intent.putExtra("path", path + filename);
			PTTService.getInstance().sendIntent(intent);
			return;
		}
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && PTTService.currentBrandingGoogle) {
		  android.app.Activity activity = null;
		  
		  if(ElvirixTabActivity.getInstance() == null) {
			  if (LoginActivity.getInstance()!=null) {
				  activity = LoginActivity.getInstance();
			  } else {
				  activity = NotifyDialogsActivity.getInstance();
			  }
			}	else {
			  activity = ElvirixTabActivity.getInstance();
		  }
		  
		  // This local name shadows the field. The app's package name is used as the FileProvider
		  // authority, so the manifest provider must be declared with that authority.
		  String packageName = PTTService.getInstance().getApplicationContext().getPackageName();
		  
		   Uri contentUri = FileProvider.getUriForFile(PTTService.getInstance(), packageName, file);
	      Intent shareIntent = (activity != null ? ShareCompat.IntentBuilder.from(activity).getIntent() : new Intent())
	              .setAction(Intent.ACTION_VIEW)
	              .setDataAndType(contentUri, "vnd.android.document/directory")
	              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	      
            context.startActivity(shareIntent);			 
		} else {
			 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {//API7.0以下用此方法升级
			       Intent promptInstall = new Intent(Intent.ACTION_VIEW)                          
			                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			            promptInstall.setDataAndType(destination, MessageUtils.getFileType(filename));    
			            context.startActivity(promptInstall);
			 } else {
				  android.app.Activity activity = null;
				  if(ElvirixTabActivity.getInstance() == null) {
					  if (LoginActivity.getInstance()!=null) {
						  activity = LoginActivity.getInstance();
					  } else { 
						  activity = NotifyDialogsActivity.getInstance();
					  }
				  } else
				  {
					  activity = ElvirixTabActivity.getInstance();
				  }
				  String packageName = PTTService.getInstance().getApplicationContext().getPackageName();
				  Uri contentUri = FileProvider.getUriForFile(PTTService.getInstance(), packageName, file);
			      // The ShareCompat builder is used when an activity exists, otherwise a plain
			      // Intent. NEW_TASK is required because the task starts it from the application
			      // context, and the read grant lets the installer open the content URI.
			      Intent shareIntent = (activity != null ? ShareCompat.IntentBuilder.from(activity).getIntent() : new Intent())
			              .setAction(Intent.ACTION_VIEW)
			              .setDataAndType(contentUri, MessageUtils.getFileType(filename))
			              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			      
			      context.startActivity(shareIntent);			      
			 }	
			 }			
		
	}
}
