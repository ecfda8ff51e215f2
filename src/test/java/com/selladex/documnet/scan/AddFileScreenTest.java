/*
 * Robolectric tests that drive AddFileScreen: the add-file choice, the camera and gallery results,
 * the size limit, and the save, cancel and retake paths through CameraPreview, ending with touch
 * panning and zooming of the shown scan. Before each test, a fake media provider is registered
 * under MediaStore's authority and then the screen is set up. The helpers build on each other:
 * cameraIntent presses through the choice dialog, output reads where the camera must write, and
 * previewFromCamera writes that picture and opens CameraPreview from the intent the screen starts.
 * Picture making, waiting for work and reading a shown bitmap come from CameraPreviewTest.
 */
package com.selladex.documnet.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddFileScreenTest {
	private AddFileScreen screen;
	/**
	 * Kept so a test can read the rows the app inserted.
	 */
	private MediaProvider media;

	/**
	 * The device's media provider, for an app that targets SDK 22 and so still reads and writes
	 * the _data path (Robolectric's own provider refuses that, as for apps that target 29 on).
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * A row's index in this list is its ID in the URIs this provider hands out.
		 */
		final List<ContentValues> rows = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The first insert gets ID 0, so its URI ends in /0, and query reads that same row
			// back.
			return ContentUris.withAppendedId(uri, rows.size() - 1);
		}

		/**
		 * Selection, arguments and order are ignored. The result is always a single row, the one
		 * whose index ends the URI.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			ContentValues row = rows.get((int) ContentUris.parseId(uri));
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Deletes and updates change nothing and report zero rows.
		 */
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void open() {
		// The provider must be registered before the activity is set up, so that the activity's
		// resolver calls reach it from the start.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		screen = Robolectric.setupActivity(AddFileScreen.class);
	}

	private void hasCamera(boolean camera) {
		// Sets what the package manager reports for FEATURE_CAMERA. The tests below show that this
		// decides between the choice dialog and going straight to the gallery chooser.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, camera);
	}

	/**
	 * Fails unless the latest dialog is showing with exactly this body text; returns the dialog so
	 * the caller can press its buttons.
	 */
	private static Dialog shownDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(text, ((TextView) dialog.findViewById(R.id.dialogbody)).getText().toString());
		return dialog;
	}

	/** Add file, then the dialog's camera button: the camera intent it starts. */
	private Intent cameraIntent() {
		hasCamera(true);
		screen.findViewById(R.id.add_file).performClick();
		// The positive button is the camera choice in this dialog.
		shownDialog("Select Image").findViewById(R.id.positivebutton).performClick();
		// getNextStartedActivity removes the intent it returns, so a later call sees only
		// activities started after it.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static File output(Intent camera) {
		// The camera extra is read as a file URI, and its path is the file the camera is expected
		// to write.
		return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** A picture taken with the camera and handed to CameraPreview, which opens on it. */
	private CameraPreview previewFromCamera() throws Exception {
		Intent camera = cameraIntent();
		CameraPreviewTest.picture(output(camera), 400, 500, CameraPreviewTest.PAGE);
		// Delivers RESULT_OK for the request that started this camera intent, as if the camera had
		// returned.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		// The preview is built from the intent the screen started, so it gets the same extras the
		// app passed.
		return Robolectric.buildActivity(CameraPreview.class, shadowOf(screen).getNextStartedActivity())
				.setup().get();
	}

	@Test
	public void startsFromTheLauncherOnAddFile() {
		// Storage is marked mounted first, and the application's onCreate is run again, so that
		// the directory checks below depend on setup seeing mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().onCreate();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.selladex.documnet.scan");
		assertEquals(AddFileScreen.class.getName(), launch.getComponent().getClassName());
		AddFileScreen screen = Robolectric.buildActivity(AddFileScreen.class, launch).setup().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof SharedVariables);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add_file).getVisibility());
		File images = new File(SharedVariables.appRootDir, "DocScanFiles");
		assertTrue(images.isDirectory());
		assertEquals(images.getPath(), SharedVariables.appImagesDir);
	}

	@Test
	public void addFileOffersCameraOrGalleryAndOnlyTheGalleryWithNoCamera() {
		hasCamera(true);
		screen.findViewById(R.id.add_file).performClick();
		shownDialog("Select Image").dismiss();
		// Dismissing the choice dialog starts nothing.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		// With no camera, one click starts the chooser directly, wrapping an ACTION_PICK for
		// images.
		hasCamera(false);
		screen.findViewById(R.id.add_file).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
	}

	@Test
	public void cameraPictureGoesToThePreviewUnlessTooLarge() throws Exception {
		Intent camera = cameraIntent();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File taken = output(camera);
		assertEquals("SSLDocScanFiles", taken.getParentFile().getName());
		CameraPreviewTest.picture(taken, 40, 30, null);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Intent preview = shadowOf(screen).getNextStartedActivity();
		assertEquals(CameraPreview.class.getName(), preview.getComponent().getClassName());
		assertEquals(taken.getPath(), preview.getStringExtra("currentImagePath"));

		// setLength grows the same file to one byte over the limit without rewriting the picture.
		try (RandomAccessFile large = new RandomAccessFile(taken, "rw")) {
			large.setLength(SharedVariables.MAX_FILE_SIZE + 1);
		}
		// The same result delivered again is now refused: no preview starts, and the limit dialog
		// shows instead.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		shownDialog("File size limit exeeded").findViewById(R.id.dialogok).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void galleryPictureGoesToThePreviewThroughMediaStore() throws Exception {
		File picked = CameraPreviewTest.picture(new File(SharedVariables.appRootDir, "picked.jpg"),
				40, 30, null);
		ContentValues values = new ContentValues();
		// The row's _data holds the picked file's path. With the first insert, the returned URI
		// ends in 0, and the app is expected to read that path back through query.
		values.put(MediaStore.Images.Media.DATA, picked.getPath());
		Uri uri = screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		hasCamera(false);
		screen.findViewById(R.id.add_file).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();

		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(picked.getPath(),
				shadowOf(screen).getNextStartedActivity().getStringExtra("currentImagePath"));

		// A result with no data Intent starts nothing and shows the failure dialog.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		shownDialog("Unable to get Image");
	}

	@Test
	public void saveShowsStoresAndRegistersTheScan() throws Exception {
		CameraPreview preview = previewFromCamera();
		File taken = new File(preview.getIntent().getStringExtra("currentImagePath"));
		// Use, Crop and Save each run work in the background that finishWork waits out, so each
		// press must finish before the next.
		preview.findViewById(R.id.use_image_btn).performClick();
		CameraPreviewTest.finishWork();
		preview.findViewById(R.id.crop_image_btn).performClick();
		CameraPreviewTest.finishWork();
		preview.findViewById(R.id.save_image_btn).performClick();
		CameraPreviewTest.finishWork();
		// Runs what the save posted to the main thread, such as the preview finishing and the
		// screen showing the scan.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(preview.isFinishing());
		assertNotNull(((ImageView) screen.findViewById(R.id.scan_image)).getDrawable());
		File[] saved = new File(SharedVariables.imagesExternalStorageLocationFilePath,
				"SSLDocScanFiles").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("003[0-9a-f]{32}[0-9]{17}\\.jpg"));
		// The saved file is registered as the first row inserted into the media provider.
		assertEquals(saved[0].getPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		// The camera's original picture and the temp file are both gone after saving.
		assertFalse(taken.exists());
		assertFalse(SharedVariables.tempImageFile.exists());

		// a later refresh whose temp file is no picture leaves no recycled scan to draw
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		try (FileOutputStream out = new FileOutputStream(SharedVariables.tempImageFile)) {
			out.write("no picture".getBytes());
		}
		// The screen reloads the scan when it receives this broadcast action.
		screen.sendBroadcast(new Intent("Call Crop Refresh"));
		shadowOf(Looper.getMainLooper()).idle();
		// shown casts the drawable, so this passes only while the view still holds a
		// BitmapDrawable, one whose bitmap is null.
		assertEquals(null, CameraPreviewTest.shown((ImageView) screen.findViewById(R.id.scan_image)));
	}

	@Test
	public void cancelDeletesTheTempFileAndClosesThePreview() throws Exception {
		CameraPreview preview = previewFromCamera();
		// The temp file is created here so that its deletion can be observed.
		assertTrue(SharedVariables.tempImageFile.createNewFile());
		preview.findViewById(R.id.use_image_btn).performClick();
		CameraPreviewTest.finishWork();

		preview.findViewById(R.id.cancel_image_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preview.isFinishing());
		assertFalse(SharedVariables.tempImageFile.exists());
	}

	@Test
	public void retakeDeletesTheTempFileAndOffersTheChoiceAgain() throws Exception {
		CameraPreview preview = previewFromCamera();
		assertTrue(SharedVariables.tempImageFile.createNewFile());

		preview.findViewById(R.id.retake_image_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(preview.isFinishing());
		assertFalse(SharedVariables.tempImageFile.exists());
		// cameraIntent left the camera feature on, so retaking brings back the camera-or-gallery
		// dialog.
		shownDialog("Select Image");
	}

	@Test
	public void oneFingerMovesTheScanAndTwoZoomIt() throws Exception {
		// Points the temp file at a 200×100 picture, then broadcasts the refresh that loads it
		// into scan_image.
		SharedVariables.tempImageFile = CameraPreviewTest.picture(
				new File(SharedVariables.appRootDir, "crop_temp.png"), 200, 100, null);
		screen.sendBroadcast(new Intent("Call Crop Refresh"));
		shadowOf(Looper.getMainLooper()).idle();
		ImageView scan = screen.findViewById(R.id.scan_image);
		float[] values = new float[9];

		// A drag from (50, 50) to (80, 70), starting from no translation, should leave a
		// translation of 30 and 20.
		scan.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, 50));
		scan.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 80, 70));
		scan.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 80, 70));
		scan.getImageMatrix().getValues(values);
		assertEquals(30, values[Matrix.MTRANS_X], 0.01);
		assertEquals(20, values[Matrix.MTRANS_Y], 0.01);

		scan.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer's index is shifted into the action bits, so the masked action reads
		// ACTION_POINTER_DOWN. The fingers start 40 apart, at (100, 100) and (140, 100).
		scan.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN
				| 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 140, 100));
		// The fingers now sit 80 apart, so the scale is 80 / 40 = 2, about their first midpoint
		// (120, 100).
		scan.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 80, 100, 160, 100));
		scan.getImageMatrix().getValues(values);
		assertEquals(2, values[Matrix.MSCALE_X], 0.01);
		assertEquals(2, values[Matrix.MSCALE_Y], 0.01);
	}

	/** A touch event with one pointer for each x, y pair. */
	private static MotionEvent event(int action, float... xy) {
		// Each x, y pair makes one pointer, with IDs 0, 1 and so on in argument order.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// The remaining arguments are metaState, buttonState, x and y precision, deviceId,
		// edgeFlags, source and flags, in that order.
		return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
