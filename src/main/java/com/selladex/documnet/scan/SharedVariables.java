/*
 * Application subclass whose onCreate picks the app's storage directories and stores them in
 * static fields, alongside static helpers for a modal alert and a unique file name. Because the
 * fields are static and set at application start, any activity can read them afterwards.
 * FileActivity is set by AddFileScreen, and tempImageFile is not assigned here.
 */
package com.selladex.documnet.scan;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class SharedVariables extends Application {
	/**
	 * Maximum size in bytes, compared with File.length() in AddFileScreen; larger files are
	 * refused with an alert.
	 */
	public static final long MAX_FILE_SIZE = 10427748;
	public static Context globalContext;
	public static String appRootDir;
	public static String appImagesDir;
	public static File tempImageFile = null;
	public static String imagesExternalStorageLocationFilePath = null;
	public static File imagesExternalStorageLocation = null;
	public static Activity FileActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		globalContext = getApplicationContext();
		// getExternalFilesDir returns null when external storage is unavailable. The
		// getAbsolutePath call below then throws, the catch swallows it, and the path stays null.
		imagesExternalStorageLocation = getExternalFilesDir(null);

		String state = Environment.getExternalStorageState();
		// A mounted or read-only state uses the external path; any other state falls back to the
		// internal files directory.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			try {
				imagesExternalStorageLocationFilePath = imagesExternalStorageLocation
						.getAbsolutePath();
			} catch (Exception e) {
			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			try {
				imagesExternalStorageLocationFilePath = imagesExternalStorageLocation
						.getAbsolutePath();
			} catch (Exception e) {
			}
		} else {
			try {
				imagesExternalStorageLocationFilePath = getFilesDir()
						.toString();
			} catch (Exception e) {
			}
		}

		// The storage state is checked a second time to set appRootDir and appImagesDir, each with
		// a DocScanFiles subfolder created by mkdirs.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File extDir = getExternalFilesDir(null);
			File privateImagesDir = new File(extDir, "DocScanFiles");
			privateImagesDir.mkdirs();
			appRootDir = extDir.getAbsolutePath();
			appImagesDir = privateImagesDir.getAbsolutePath();
		} else {
			File intDir = getFilesDir();
			File privateImagesDir = new File(intDir, "DocScanFiles");
			privateImagesDir.mkdirs();
			appRootDir = intDir.getAbsolutePath();
			appImagesDir = privateImagesDir.getAbsolutePath();

		}
	}

	/**
	 * The dialog cannot be cancelled by back or outside taps, so only the OK button closes it. The
	 * activity must still be alive to show it.
	 */
	public static void showAlertMessage(String displaytext, Activity activity) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.setContentView(R.layout.customdialoglayout);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		TextView dialogbody =  (TextView) dialog.findViewById(R.id.dialogbody);
		Button dialogok = (Button) dialog.findViewById(R.id.dialogok);
		dialogok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialogbody.setText(displaytext);
			dialog.show();
	}

	public static String imagenamewithdate() {
		// The UUID keeps its hyphens here; AddFileScreen strips them from fileName.
		return "003" + UUID.randomUUID() + dateForFileName();
	}

	public static String dateForFileName() {
		TimeZone tzGmt = TimeZone.getTimeZone("GMT");
		// "sssss" pads seconds to five digits, so second 7 becomes 00007 and the result is
		// 4+2+2+2+2+5 = 17 digits, in GMT.
		SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHHmmsssss");
		dateFormatGmt.setTimeZone(tzGmt);
		return dateFormatGmt.format(new Date().getTime());
	}

}
