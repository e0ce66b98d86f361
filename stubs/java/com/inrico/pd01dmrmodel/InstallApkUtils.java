// Stand-in for the device maker's com.inrico.pd01dmrmodel.InstallApkUtils (silent install on its
// own devices; not published anywhere). Only the member the app calls: it hands the package file
// to the system installer instead.
package com.inrico.pd01dmrmodel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class InstallApkUtils {

	/**
	 * asks the system installer to install the package file at apkPath (packageName names the
	 * package it holds)
	 */
	public static void installApk(Context context, String apkPath, String packageName) {
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(apkPath));
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(intent);
	}
}
