/*
 * Lets the user pick a document image from the camera or the gallery, passes the chosen file's
 * path to the CameraPreview activity, then shows and saves the image that comes back through
 * broadcasts. Each chosen file is first checked against SharedVariables.MAX_FILE_SIZE. A "Call
 * Crop Refresh" broadcast makes the receiver decode SharedVariables.tempImageFile, show it in
 * scan_image, write it as a JPEG, add it to the media store, and delete the camera file and the
 * temp file. A "Call Retake Image" broadcast reopens the camera-or-gallery choice. The activity
 * stores itself in SharedVariables.FileActivity, and its dialogs and alerts use that as their
 * context.
 */
package com.selladex.documnet.scan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddFileScreen extends Activity {
	/**
	 * Request code for the gallery chooser; onActivityResult uses it to tell gallery results apart
	 * from CAMERA_REQUEST results.
	 */
	private final int SELECT_PICTURE = 1;
	private final int CAMERA_REQUEST = 1888;
	private ImageView scan_image;
	/**
	 * Full path the camera app is told to write to; deleteUnwantedImages later deletes this file
	 * once the processed image is saved.
	 */
	private String cameraimagename = null;
	private Uri selectedImageUri;
	private String selectedImagePath = null;
	private AddFileScreenBroadcastReceiver broadcastReceiver;
	/**
	 * Base name without extension used by saveToSD; it is set once here, so every save in this
	 * activity uses the same name.
	 */
	private String fileName = null;
	/**
	 * Bitmap currently shown in scan_image; it is recycled before it is replaced and again in
	 * onDestroy.
	 */
	private Bitmap photo = null;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_file);

		// This must run before any dialog is built, because renderDialogForSelectImage and
		// showAlertMessage use FileActivity as their context.
		SharedVariables.FileActivity = AddFileScreen.this;

		broadcastReceiver = new AddFileScreenBroadcastReceiver();
		fileName = SharedVariables.imagenamewithdate();
		// UUID.toString() contains hyphens, so this leaves "003", 32 hex digits and the timestamp.
		// cameraimagename calls imagenamewithdate again, so it gets a different random name.
		fileName = fileName.replaceAll("-", "");
		cameraimagename = Environment.getExternalStorageDirectory()
				+ "/SSLDocScanFiles/" + SharedVariables.imagenamewithdate()
				+ ".jpg";
		broadcastReceiver = new AddFileScreenBroadcastReceiver();
		// Both actions go to the same receiver object, which branches on the action string; one
		// unregisterReceiver call in onDestroy removes both filters.
		IntentFilter infilter = new IntentFilter("Call Crop Refresh");
		registerReceiver(broadcastReceiver, infilter);

		IntentFilter infilter1 = new IntentFilter("Call Retake Image");
		registerReceiver(broadcastReceiver, infilter1);
		scan_image = (ImageView) findViewById(R.id.scan_image);
	}

	private void renderDialogForSelectImage() {
		// A new dialog is built on every renderMainDialog call. The positive button opens the
		// camera and the negative button opens the gallery.
		dialog = new Dialog(SharedVariables.FileActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_dialog_with_two_buttons);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView dialogbody = (TextView) dialog.findViewById(R.id.dialogbody);
		Button positivebutton = (Button) dialog
				.findViewById(R.id.positivebutton);
		Button negitivebutton = (Button) dialog.findViewById(R.id.negitivebutton);
		positivebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					Intent cameraIntent1 = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File cameraImagefolder = new File(Environment
							.getExternalStorageDirectory()
							+ "/SSLDocScanFiles/");
					// The folder must exist before the camera app can write the file at
					// cameraimagename.
					if (!cameraImagefolder.isDirectory()) {
						cameraImagefolder.mkdirs();
					}
					File file = new File(cameraimagename);
					Uri outputFileUri = Uri.fromFile(file);
					// With EXTRA_OUTPUT set, the full-size photo goes to this file, so the
					// CAMERA_REQUEST branch reads the file instead of the returned intent.
					cameraIntent1.putExtra(MediaStore.EXTRA_OUTPUT,
							outputFileUri);
					cameraIntent1.putExtra(
							MediaStore.EXTRA_SCREEN_ORIENTATION,
							ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					cameraIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(cameraIntent1, CAMERA_REQUEST);
				} catch (Exception e) {
					// Any failure to launch the camera, such as no app handling
					// ACTION_IMAGE_CAPTURE, ends here.
					SharedVariables.showAlertMessage("No Camera", SharedVariables.FileActivity);
				}
			}
		});

		negitivebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				getFromGallery();
			}
		});
		dialogbody.setText("Select Image");
	}

	private Dialog dialog = null;

	private void renderMainDialog() {
		renderDialogForSelectImage();

		PackageManager pm = getPackageManager();
		// If the device reports neither a back nor a front camera, the choice dialog is skipped
		// and the gallery opens directly.
		if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				&& !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			getFromGallery();
		} else {
			dialog.show();
		}
	}

	public void addFileOnClick(View v) {
		renderMainDialog();
	}

	private void getFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(Intent.createChooser(intent, "Select Image"),
				SELECT_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Cancelled results do nothing, and so does any request code other than the two
			// checked here, including 1000 from cropImageByOpenCV.
			if (resultCode == RESULT_OK) {
				if (requestCode == SELECT_PICTURE) {
					selectedImageUri = data.getData();
					selectedImageUri.getPath();
					// The gallery URI is turned into a file path through the media store. A null
					// path makes new File throw, which the outer catch reports as "Unable to get
					// Image".
					selectedImagePath = getPath(selectedImageUri);
					Log.e("TAG", "selected image path is::"
							+ selectedImagePath);
					File f = new File(selectedImagePath);
					long filesize = f.length();
					// File.length() counts bytes and returns 0 for a missing file. For example,
					// 10427749 bytes is refused and 10427748 bytes is accepted.
					if (filesize > SharedVariables.MAX_FILE_SIZE) {
						SharedVariables.showAlertMessage(
								"File size limit exeeded", SharedVariables.FileActivity);
					} else {
						cropImageByOpenCV(selectedImagePath);
					}
				} else if (requestCode == CAMERA_REQUEST) {
					// The camera file path was fixed before launch, so a null data intent does not
					// matter here.
					File f = new File(cameraimagename);
					long filesize = f.length();
					if (filesize > SharedVariables.MAX_FILE_SIZE) {
						SharedVariables.showAlertMessage(
								"File size limit exeeded", SharedVariables.FileActivity);
					} else {
						cropImageByOpenCV(cameraimagename);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			SharedVariables.showAlertMessage("Unable to get Image", this);
		}
	}

	private void cropImageByOpenCV(String currentImagePath) {
		Intent intent = new Intent(this, CameraPreview.class);
		intent.putExtra("currentImagePath", currentImagePath);
		// The path travels as the "currentImagePath" extra under request code 1000.
		startActivityForResult(intent, 1000);
	}

	/**
	 * helper to retrieve the path of an image URI
	 */
	public String getPath(Uri uri) {
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		// Only the first row's DATA column is read. A null cursor leaves path null.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	/**
	 * Registers a JPEG that has already been written with the external images table, using the
	 * current time as DATE_TAKEN.
	 */
	public static void addImageToGallery(final String filePath,
			final Context context) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	private void saveToSD(Bitmap bitmap, String image_name) {
		// The base directory is chosen in SharedVariables.onCreate, which is separate from the
		// camera folder built from getExternalStorageDirectory.
		String extStorageDirectory = SharedVariables.imagesExternalStorageLocationFilePath;
		File myNewFolder = new File(extStorageDirectory + "/SSLDocScanFiles");
		if (!myNewFolder.isDirectory()) {
			myNewFolder.mkdirs();
		}
		try {
			// Target is <imagesExternalStorageLocationFilePath>/SSLDocScanFiles/<image_name>.jpg,
			// at JPEG quality 100.
			String path = myNewFolder + "/" + image_name + ".jpg";
			FileOutputStream fileOutputStream = new FileOutputStream(path);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
				fileOutputStream.flush();
			} finally {
				fileOutputStream.close();
			}
			// Gallery registration and cleanup happen only after a successful write; if the write
			// throws, both steps are skipped.
			addImageToGallery(path, SharedVariables.FileActivity);
			deleteUnwantedImages();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SharedVariables.showAlertMessage("Unable to save Image", SharedVariables.FileActivity);
		} catch (IOException e) {
			e.printStackTrace();
			SharedVariables.showAlertMessage("Unable to save Image", SharedVariables.FileActivity);
		}
	}

	private Bitmap decodeFile(File f) {
		Bitmap bitmap = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only the width and height, so no pixel memory is allocated.
			o.inJustDecodeBounds = true;
			FileInputStream stream = new FileInputStream(f);
			BitmapFactory.decodeStream(stream, null, o);
			stream.close();

			int scale = 0;
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			// For example, a 3000x2000 image gets scale 4 and decodes to 750x500, and 2000x1000
			// gets scale 2 and decodes to 1000x500. At 1400x1400 the scale stays 0, and
			// BitmapFactory treats any value of 1 or less as full size.
			if (width_tmp > 2800 || height_tmp > 2800) {
				scale = 4;
			} else if (width_tmp > 1400 || height_tmp > 1400) {
				scale = 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inTempStorage = new byte[16 * 1024];
			o2.inPurgeable = true;
			o2.inSampleSize = scale;
			stream = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(stream, null, o2);
			stream.close();
		} catch (IOException e) {
		}
		return bitmap;
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
	}

	public void deleteUnwantedImages() {
		try {
			File f = new File(cameraimagename);
			if (f != null) {
				f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (SharedVariables.tempImageFile != null
				&& SharedVariables.tempImageFile.exists()) {
			SharedVariables.tempImageFile.delete();
		}
	}

	@Override
	protected void onDestroy() {
		// A dialog that is still showing is dismissed so it does not outlive this activity's
		// window.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
		if (photo != null) {
			// The view is detached before recycle so it never draws a recycled bitmap.
			scan_image.setImageBitmap(null);
			photo.recycle();
		}
		fileName = null;
		cameraimagename = null;
		selectedImagePath = null;
		selectedImageUri = null;
		photo = null;
		unregisterReceiver(broadcastReceiver);
		try {
			System.runFinalization();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class AddFileScreenBroadcastReceiver extends BroadcastReceiver {
		public AddFileScreenBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String name = intent.getAction();
				// Compares the action against the same strings registered in onCreate.
				if (name.equals("Call Crop Refresh")) {
					// The progress dialog is shown and dismissed within this one onReceive call.
					progressDialog = ProgressDialog.show(
							SharedVariables.FileActivity, "",
							"please wait", true);
					if (SharedVariables.tempImageFile != null
							&& SharedVariables.tempImageFile.exists()) {
						System.gc();
						// The old bitmap is freed before the new decode to keep two full images
						// out of memory at once.
						if (photo != null) {
							scan_image.setImageBitmap(null);
							photo.recycle();
						}
						photo = decodeFile(SharedVariables.tempImageFile);
						if (photo != null) {
							scan_image.setImageBitmap(photo);
							scan_image.setOnTouchListener(new Touch());
							// fileName does not change, so a second refresh in the same activity
							// overwrites the earlier JPEG.
							saveToSD(photo, fileName);
						}
					}
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} else if (name.equals("Call Retake Image")) {
					// Retaking goes through the same source choice; a camera retake writes to the
					// same cameraimagename path again.
					renderMainDialog();
				}
			}
		}
	}
}
