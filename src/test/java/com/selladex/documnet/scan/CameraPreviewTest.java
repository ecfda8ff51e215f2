/*
 * Robolectric tests for CameraPreview. Each test writes a JPEG showing a known four-cornered page
 * on a dark ground, opens the activity on it, presses buttons, and checks the crop handles, the
 * cropped page, the filters and rotation. Button work runs off the main thread behind a progress
 * dialog, so click waits with finishWork after each press. picture, finishWork and shown are also
 * used by AddFileScreenTest.
 */
package com.selladex.documnet.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
	static final int WIDTH = 800, HEIGHT = 1000;
	// a light page turned a little, corners left-top, right-top, right-bottom, left-bottom
	static final int[] PAGE = { 150, 120, 640, 170, 600, 780, 110, 730 };
	/**
	 * The page is light and the ground dark, so a red channel above 128 marks a page pixel.
	 */
	static final int PAGE_COLOUR = Color.rgb(240, 224, 160), GROUND = Color.rgb(30, 30, 30);

	private CameraPreview preview;
	private CropView handles;
	private ImageView scan;

	/** A JPEG larger than the screen: the page, or a plain dark ground where page is null. */
	static File picture(File file, int width, int height, int[] page) throws IOException {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = page != null && inside(page, x, y) ? PAGE_COLOUR : GROUND;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		// The target folder, often one of the app's, may not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// JPEG is lossy, so colours read back may differ a little from PAGE_COLOUR and GROUND.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	/**
	 * A point is inside when, for every edge taken in list order, the cross product of the edge
	 * with the vector to the point is not negative. For the edge (150, 120) to (640, 170) and the
	 * point (300, 300), that is 490 × 180 − 50 × 150 = 80700, so the point is on the inner side.
	 * Points on an edge give 0 and count as inside.
	 */
	private static boolean inside(int[] quad, int x, int y) {
		for (int i = 0; i < 8; i += 2) {
			// j wraps from the last corner back to the first, which closes the outline.
			int j = (i + 2) % 8;
			if ((quad[j] - quad[i]) * (y - quad[i + 1]) - (quad[j + 1] - quad[i + 1]) * (x - quad[i]) < 0)
				return false;
		}
		return true;
	}

	/** The page work runs on a thread of its own and ends by closing the progress dialog. */
	static void finishWork() throws InterruptedException {
		// Each pass sleeps so the worker thread can progress, then runs 20 ms of main-thread work,
		// such as the dialog's dismissal. After 1000 passes, at least five seconds of sleep, the
		// assertion fails.
		for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	static Bitmap shown(ImageView view) {
		// Works only for a BitmapDrawable; any other drawable throws ClassCastException.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private void open(int[] page) throws IOException {
		// Every test writes to the same cache file, picture.jpg, replacing the last one.
		open(picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg"),
				WIDTH, HEIGHT, page));
	}

	private void open(File file) {
		preview = Robolectric.buildActivity(CameraPreview.class,
				new Intent().putExtra("currentImagePath", file.getPath())).setup().get();
		handles = preview.findViewById(R.id.left_top_view);
		scan = preview.findViewById(R.id.scan_image);
	}

	private void click(int id) throws InterruptedException {
		preview.findViewById(id).performClick();
		finishWork();
	}

	/** Use, then Crop: the view that shows the cropped page. */
	private ImageView cropThePage() throws Exception {
		open(PAGE);
		click(R.id.use_image_btn);
		click(R.id.crop_image_btn);
		return preview.findViewById(R.id.crop_image);
	}

	private float[] handlePoints() {
		// Half the icon's width is added to both coordinates, turning each stored top-left into
		// the point the handle marks.
		float half = handles.getLeftBottomIcoBoundWidth() / 2f;
		return new float[] { handles.getmLeftTopPosX() + half, handles.getmLeftTopPosY() + half,
				handles.getmRightTopPosX() + half, handles.getmRightTopPosY() + half,
				handles.getmRightBottomPosX() + half, handles.getmRightBottomPosY() + half,
				handles.getmLeftBottomPosX() + half, handles.getmLeftBottomPosY() + half };
	}

	/** The handles mark the scan view's corners, on screen. */
	private void assertHandlesOnImageCorners() {
		int[] at = new int[2];
		scan.getLocationOnScreen(at);
		float right = at[0] + scan.getWidth(), bottom = at[1] + scan.getHeight();
		// Corners in handle order: left-top, right-top, right-bottom, left-bottom.
		float[] expected = { at[0], at[1], right, at[1], right, bottom, at[0], bottom };
		float[] points = handlePoints();
		for (int i = 0; i < 8; i++)
			assertEquals(expected[i], points[i], 0.01);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event with no meta state, sent straight to the handle view.
		handles.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void showsTheExifOrientationUpright() throws IOException {
		File file = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg"),
				300, 200, null);
		ExifInterface exif = new ExifInterface(file.getPath());
		// Orientation 6 is EXIF's 90-degree clockwise turn, so the 300×200 picture should show 200
		// wide and 300 tall.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		open(file);

		Bitmap shown = shown((ImageView) preview.findViewById(R.id.startcamerapreview));
		assertEquals(200, shown.getWidth());
		assertEquals(300, shown.getHeight());
	}

	@Test
	public void usePutsTheHandlesOnThePageCorners() throws Exception {
		open(PAGE);
		click(R.id.use_image_btn);

		assertEquals(View.VISIBLE, handles.getVisibility());
		int[] at = new int[2];
		scan.getLocationOnScreen(at);
		float[] points = handlePoints();
		for (int i = 0; i < 8; i += 2) {
			// Maps a handle point back into picture pixels: subtract the view's screen origin,
			// then scale by picture size over view size. In a 400-pixel-wide view, a point 75
			// pixels in gives 75 × 800 / 400 = 150, which is PAGE[0]. A difference of up to 6 is
			// allowed.
			assertEquals(PAGE[i], (points[i] - at[0]) * WIDTH / scan.getWidth(), 6);
			assertEquals(PAGE[i + 1], (points[i + 1] - at[1]) * HEIGHT / scan.getHeight(), 6);
		}
	}

	@Test
	public void useWithNoPagePutsTheHandlesOnTheImageCorners() throws Exception {
		open((int[]) null);
		click(R.id.use_image_btn);
		assertHandlesOnImageCorners();

		// a picture that cannot be read still closes the progress dialog
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		open(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg"));
		click(R.id.use_image_btn);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.retake_image_btn).getVisibility());
	}

	@Test
	public void handlesDragWithinTheImageAndUndoPutsThemBack() throws Exception {
		open(PAGE);
		click(R.id.use_image_btn);
		float[] points = handlePoints();

		// Presses on the point the left-top handle marks, which lies inside its grab reach.
		touch(MotionEvent.ACTION_DOWN, points[0], points[1]);
		touch(MotionEvent.ACTION_MOVE, points[0] + 15, points[1] + 10);
		assertEquals(points[0] + 15, handlePoints()[0], 0.01);
		assertEquals(points[1] + 10, handlePoints()[1], 0.01);
		// A drag far off screen is clamped to the boundaries, which the asserts expect at the scan
		// view's left-top. The right-top handle stays where it was.
		touch(MotionEvent.ACTION_MOVE, -500, -500);
		touch(MotionEvent.ACTION_UP, -500, -500);
		int[] at = new int[2];
		scan.getLocationOnScreen(at);
		assertEquals(at[0], handlePoints()[0], 0.01);
		assertEquals(at[1], handlePoints()[1], 0.01);
		assertEquals(points[2], handlePoints()[2], 0.01);

		ArrayList<View> undo = new ArrayList<View>();
		// The Undo button is found by its text inside btm_layout.
		preview.findViewById(R.id.btm_layout).findViewsWithText(undo, "Undo",
				View.FIND_VIEWS_WITH_TEXT);
		undo.get(0).performClick();
		assertHandlesOnImageCorners();
	}

	@Test
	public void cropStraightensThePageAndDontCropKeepsThePicture() throws Exception {
		ImageView cropped = cropThePage();
		assertEquals(View.VISIBLE, cropped.getVisibility());
		Bitmap page = shown(cropped);
		// as wide and as tall as the page's longer opposite edges: 492.5 and 611.3
		assertEquals(493, page.getWidth(), 8);
		assertEquals(611, page.getHeight(), 8);
		int[] pixels = new int[page.getWidth() * page.getHeight()];
		page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
		// Counts light pixels by red above 128. At over 95%, the crop must have kept the page and
		// left out nearly all the ground.
		int light = 0;
		for (int pixel : pixels)
			light += Color.red(pixel) > 128 ? 1 : 0;
		assertTrue(light > pixels.length * 0.95);

		// Going back and choosing not to crop shows the whole 800×1000 picture.
		click(R.id.back_image_btn);
		click(R.id.dont_crop_image_btn);
		assertEquals(WIDTH, shown(cropped).getWidth());
		assertEquals(HEIGHT, shown(cropped).getHeight());
	}

	@Test
	public void filtersRebuildTheCroppedPage() throws Exception {
		ImageView cropped = cropThePage();
		// This point lies well inside the cropped page, which is about 493×611.
		int x = 250, y = 300;

		click(R.id.gray_scale_btn);
		int grey = shown(cropped).getPixel(x, y);
		assertEquals(Color.red(grey), Color.green(grey));
		assertEquals(Color.red(grey), Color.blue(grey));
		// Luma weights: 0.299 × 240 + 0.587 × 224 + 0.114 × 160 ≈ 221.5, and the result must be
		// the same in all three channels.
		assertEquals(0.299 * 240 + 0.587 * 224 + 0.114 * 160, Color.red(grey), 6);

		// Red 240 and green 224 go past 255 and are clipped; blue gives 160 × 1.9 − 80 = 224.
		click(R.id.enhanced_btn);
		// 1.9 times, less 80
		assertColour(Color.rgb(255, 255, 224), shown(cropped).getPixel(x, y));

		click(R.id.actual_btn);
		// Actual brings back the page's own colour.
		assertColour(PAGE_COLOUR, shown(cropped).getPixel(x, y));
	}

	private static void assertColour(int expected, int actual) {
		assertEquals(Color.red(expected), Color.red(actual), 6);
		assertEquals(Color.green(expected), Color.green(actual), 6);
		assertEquals(Color.blue(expected), Color.blue(actual), 6);
	}

	@Test
	public void rotateTurnsThePageAndBackShowsTheHandles() throws Exception {
		ImageView cropped = cropThePage();
		Bitmap page = shown(cropped);

		// A quarter turn swaps the page's width and height.
		click(R.id.rotate_btn);
		assertEquals(page.getHeight(), shown(cropped).getWidth());
		assertEquals(page.getWidth(), shown(cropped).getHeight());

		// Back returns to the handles over the scan and hides the cropped view.
		click(R.id.back_image_btn);
		assertEquals(View.VISIBLE, handles.getVisibility());
		assertEquals(View.VISIBLE, scan.getVisibility());
		assertEquals(View.GONE, cropped.getVisibility());
	}
}
