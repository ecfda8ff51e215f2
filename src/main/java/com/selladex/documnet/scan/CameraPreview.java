/*
 * Shows a photo whose path arrives in the intent, turned upright from its EXIF orientation, and
 * lets the user crop and adjust it before saving. On "use image" a native corner detector runs on
 * a worker thread, and the four handles of a CropView are placed over the detected corners, or
 * over the view's corners when none are found. Crop maps the handle screen positions back to
 * bitmap pixels and passes them to a native crop; the result becomes resultingImage. The gray,
 * enhanced, actual and rotate actions build resultingImageTemp from resultingImage plus the
 * accumulated rotation. Save writes that temp image, or else the crop, to
 * SharedVariables.tempImageFile and broadcasts a refresh to SharedVariables.FileActivity. Both
 * native methods depend on the libraries loaded by the OpenCV loader callback started in onResume.
 */
package com.selladex.documnet.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * Crops the image taken from the camera and applies scan effects to it. The
 * result is saved to the shared temp image file.
 */
public class CameraPreview extends Activity {
	/**
	 * Overlay holding the four draggable handles. Its positions are screen coordinates of a handle
	 * icon's top-left, so every conversion here adds or removes halfIconWidth and halfIconHeight.
	 */
	private CropView mView;
	/**
	 * Screen position of scan_image's top-left corner, captured after layout; it is the offset
	 * between screen coordinates and view coordinates.
	 */
	private int imagePosX = 0, imagePosY = 0;
	private ImageView mTakePicture, scan_image, crop_image;
	/**
	 * Display size in pixels from onCreate. It is passed to findSquare and caps the output size in
	 * savePhoto's out-of-memory retry.
	 */
	private int height, width;
	/**
	 * rbitmap is the upright source photo and the input to both detection and crop.
	 * resultingImageTemp is the derived copy shown after an effect or rotation, recycled and
	 * replaced each time an effect button is pressed.
	 */
	private Bitmap rbitmap, resultingImageTemp;
	/**
	 * Output of the native crop. The effect buttons always start from it, so it keeps the plain
	 * cropped pixels until the next crop.
	 */
	private Bitmap resultingImage;
	private String path;
	private Button save_image_btn,rotate_btn, cancel_image_btn, retake_image_btn, use_image_btn, crop_image_btn, back_image_btn,
			dont_crop_image_btn,grayScale,enhanced,actual;
	private RelativeLayout btm_crop_layout;
	private LinearLayout btm_final_layout,use_photo_layout; 
	/**
	 * Half the bounds of a handle icon, read from mView in getAllIds.
	 */
	private float halfIconWidth, halfIconHeight;
	/**
	 * Detected corners in bitmap pixels, copied from findSquare's points in the order left-top,
	 * right-top, right-bottom, left-bottom.
	 */
	private double crop_left_top_x, crop_left_top_Y, crop_right_top_x,
			crop_right_top_Y, crop_right_bottom_x, crop_right_bottom_Y,
			crop_left_bottom_x, crop_left_bottom_Y;
	private static final String TAG = "CameraPreview";
	private Activity context;
	private ProgressDialog progressDialog;
	int rotateCount;
	/**
	 * Total rotation added by the rotate button, in steps of 90. Each effect button applies it
	 * again to resultingImage, and backClicked resets it to 0 when a temp image exists.
	 */
	int rotationDegree;
	/**
	 * Called by OpenCVLoader after the initAsync call in onResume. On SUCCESS it loads the shared
	 * libraries; any other status goes to the base class handling.
	 */
	private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
		@Override
		public void onManagerConnected(int status) {
			switch (status) {
			case LoaderCallbackInterface.SUCCESS:
				Log.i(TAG, "OpenCV Loaded Successfully");
				try {
					// The shared C++ runtime and OpenCV are loaded before document_scanner. A
					// caught Exception is only printed.
					System.loadLibrary("gnustl_shared");
					System.loadLibrary("opencv_java3");
					System.loadLibrary("document_scanner");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				super.onManagerConnected(status);
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The window feature and flags are set first because requestWindowFeature must be called
		// before any content is added.
		setContentView(R.layout.main);
		// Path of the photo to show, decoded later in getAllIds.
		path = getIntent().getStringExtra("currentImagePath");
		// Destination written by savePhoto; the cancel and retake handlers delete it.
		SharedVariables.tempImageFile = new File(SharedVariables.appRootDir
				+ "/" + "crop_temp.png");
		context = this;
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		height = displaymetrics.heightPixels;
		width = displaymetrics.widthPixels;
		// Must run after setContentView, because it looks up views from R.layout.main.
		getAllIds();
	}

	/**
	 * Does nothing visible when no dialog is open. Clearing the field lets the next showProgress
	 * start fresh.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss();

		progressDialog = null;
	}

	/**
	 * Called on the UI thread before each background job. The job's UI-thread tail calls
	 * dismissProgressDialog.
	 */
	private void showProgress() {
		progressDialog = ProgressDialog.show(context, "", "please wait", true);
	}

	/**
	 * Used to rotate the image to its origin orientation in order to avoid
	 * image turn.
	 */
	public static Bitmap rotateBitmap(String src, Bitmap bitmap) {
		try {
			int orientation = getExifOrientation(src);

			// Orientation 1 means the pixels are already upright, so the same bitmap object is
			// returned without a copy.
			if (orientation == 1) {
				return bitmap;
			}

			Matrix matrix = new Matrix();
			// Values are the EXIF orientation codes 2 to 8. Each case builds the matrix that
			// undoes the stored transform.
			switch (orientation) {
			// 2 is a horizontal mirror.
			case 2:
				matrix.setScale(-1, 1);
				break;
			case 3:
				matrix.setRotate(180);
				break;
			// 4 is a vertical flip, built as a 180 turn followed by a horizontal mirror.
			case 4:
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			// 5 and 7 are transposes, built as a 90 or -90 turn followed by a mirror.
			case 5:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			// 6 needs a 90-degree clockwise turn and 8 a 90-degree counter-clockwise turn.
			case 6:
				matrix.setRotate(90);
				break;
			case 7:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;
			case 8:
				matrix.setRotate(-90);
				break;
			// Unknown codes leave the bitmap as it is.
			default:
				return bitmap;
			}
			try {
				// On success the input bitmap is recycled, so callers must keep only the returned
				// one. On OutOfMemoryError the input is kept and returned unchanged.
				Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				return oriented;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@SuppressWarnings("rawtypes")
	private static int getExifOrientation(String src) throws IOException {
		int orientation = 1;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				Class<?> exifClass = Class
						.forName("android.media.ExifInterface");
				Constructor<?> exifConstructor = exifClass
						.getConstructor(String.class);
				Object exifInstance = exifConstructor
						.newInstance(src);
				Method getAttributeInt = exifClass.getMethod("getAttributeInt",
						String.class, Integer.TYPE);
				Field tagOrientationField = exifClass
						.getField("TAG_ORIENTATION");
				String tagOrientation = (String) tagOrientationField.get(null);
				orientation = (Integer) getAttributeInt.invoke(exifInstance,
						tagOrientation, 1);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return orientation;
	}

	/**
	 * Binds the views, decodes and orients the source photo, and installs the effect and use-image
	 * listeners.
	 */
	private void getAllIds() {
		btm_crop_layout = (RelativeLayout) findViewById(R.id.btm_layout);
		btm_final_layout = (LinearLayout) findViewById(R.id.btm_final_layout);
		use_photo_layout = (LinearLayout) findViewById(R.id.use_photo_layout);
		mTakePicture = (ImageView) findViewById(R.id.startcamerapreview);
		save_image_btn = (Button) findViewById(R.id.save_image_btn);
		rotate_btn = (Button) findViewById(R.id.rotate_btn);
		cancel_image_btn = (Button) findViewById(R.id.cancel_image_btn);
		dont_crop_image_btn = (Button) findViewById(R.id.dont_crop_image_btn);
		scan_image = (ImageView) findViewById(R.id.scan_image);
		crop_image = (ImageView) findViewById(R.id.crop_image);
		retake_image_btn = (Button) findViewById(R.id.retake_image_btn);
		use_image_btn = (Button) findViewById(R.id.use_image_btn);
		crop_image_btn = (Button) findViewById(R.id.crop_image_btn);
		back_image_btn = (Button) findViewById(R.id.back_image_btn);
		mView = this.findViewById(R.id.left_top_view);
		halfIconWidth = mView.getLeftBottomIcoBoundWidth() / 2.0F;
		halfIconHeight = mView.getLeftBottomIcoBoundHeight() / 2.0F;

		// ARGB_8888 gives 4 bytes per pixel, which matches the CV_8UC4 Mats that bitmapToMat fills
		// later.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		// 32 KB scratch buffer for the decoder.
		options.inTempStorage = new byte[32 * 1024];
		rbitmap = BitmapFactory.decodeFile(path, options);
		// rotateBitmap may recycle the decoded bitmap, so the field is reassigned to its result.
		rbitmap = rotateBitmap(path, rbitmap);
		mTakePicture.setImageBitmap(rbitmap);
		
		grayScale = (Button)findViewById(R.id.gray_scale_btn);
		enhanced = (Button)findViewById(R.id.enhanced_btn);
		actual = (Button)findViewById(R.id.actual_btn);
		
		// Gray scale rebuilds the temp image from resultingImage, so it needs a crop to have run
		// first.
		grayScale.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
						// The previous temp image is recycled before it is replaced; the new
						// bitmap is set on crop_image at the end.
						if(resultingImageTemp!=null)
						resultingImageTemp.recycle();
				
						Matrix matrix= new Matrix();
					    Log.d(TAG, "rotation is::"+rotationDegree);
					    matrix.postRotate(rotationDegree);
				        // Starting from resultingImage each time keeps effects from stacking: gray
				        // followed by enhanced shows only enhanced, still rotated by
				        // rotationDegree.
				        resultingImageTemp = Bitmap.createBitmap(resultingImage,0 , 0, resultingImage.getWidth(), resultingImage.getHeight(), matrix, true);
						Mat m= new Mat(resultingImageTemp.getWidth(), resultingImageTemp.getHeight(),CvType.CV_8UC1);
						Utils.bitmapToMat(resultingImageTemp, m);
						// The RGBA Mat becomes one channel. matToBitmap then spreads that gray
						// value back over the ARGB pixels of the same bitmap.
						Imgproc.cvtColor(m, m, Imgproc.COLOR_RGB2GRAY );
						Utils.matToBitmap(m, resultingImageTemp);
						crop_image.setImageBitmap(resultingImageTemp);
						m.release();
					}
			
		});
		
		// Enhanced works like gray scale but keeps four channels and applies a linear contrast and
		// brightness change.
		enhanced.setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				if(resultingImageTemp!=null)
				resultingImageTemp.recycle();
				
				
									Matrix matrix= new Matrix();
								    Log.d(TAG, "rotation is::"+rotationDegree);
								    matrix.postRotate(rotationDegree);
							        resultingImageTemp = Bitmap.createBitmap(resultingImage,0 , 0, resultingImage.getWidth(), resultingImage.getHeight(), matrix, true);
									Mat m= new Mat(resultingImageTemp.getWidth(), resultingImageTemp.getHeight(),CvType.CV_8UC4);
									Utils.bitmapToMat(resultingImageTemp, m);
									// boost contrast and lower brightness
									m.convertTo(m, -1, 1.9, -80);
									
									// convertTo computes 1.9 * p - 80 per channel with saturation:
									// 100 becomes 110, 200 caps at 255, and 40 drops to 0. Alpha
									// 255 stays 255, so the image stays opaque.
									Utils.matToBitmap(m, resultingImageTemp);
									 crop_image.setImageBitmap(resultingImageTemp);
									 m.release();
			}
		});
		
// Actual shows the cropped result with the current rotation and no effect.
actual.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(resultingImageTemp!=null)
					resultingImageTemp.recycle();
				
								Matrix matrix= new Matrix();
							    Log.d(TAG, "rotation is::"+rotationDegree);
							    matrix.postRotate(rotationDegree);
						        resultingImageTemp = Bitmap.createBitmap(resultingImage,0 , 0, resultingImage.getWidth(), resultingImage.getHeight(), matrix, true);
								 crop_image.setImageBitmap(resultingImageTemp);
			}

		
		});
		
		
		// Runs native corner detection on a worker thread. It then switches to the crop screen on
		// the UI thread and, once scan_image is laid out, places the handles.
		use_image_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showProgress();
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							// Filled by findSquare; only a single-column result is read as
							// corners.
							Mat points = new Mat();
							Mat sourceImage = new Mat(rbitmap.getHeight(),
									rbitmap.getWidth(), CvType.CV_8UC4);
							Utils.bitmapToMat(rbitmap, sourceImage);
							// Receives native Mat addresses plus the screen size.
							findSquare(sourceImage.getNativeObjAddr(), points.getNativeObjAddr(), width, height);
							// The source Mat is released right after detection, since only the
							// points are used afterwards.
							if (sourceImage != null)
								sourceImage.release();
							final List<Point> po = new ArrayList<Point>();
							System.out.println("-----POINTS points.cols() ----"+points.cols());
							// Corners are read only when findSquare returned exactly one column,
							// the shape Mat_to_vector_Point2f reads. Otherwise po stays empty and
							// the handles fall back to the view's corners.
							if (points.cols() == 1)
							{
								Converters.Mat_to_vector_Point2f(points, po);
								
							}
							

							// View changes must run on the UI thread, so the visibility switch is
							// posted there.
							runOnUiThread(new Runnable() {
								public void run() {
									use_image_btn.setVisibility(View.GONE);
									retake_image_btn.setVisibility(View.GONE);
									use_photo_layout.setVisibility(View.GONE);
									btm_crop_layout.setVisibility(View.VISIBLE);
									mView.setVisibility(View.VISIBLE);
									crop_image_btn.setVisibility(View.VISIBLE);
									dont_crop_image_btn
											.setVisibility(View.VISIBLE);
									cancel_image_btn.setVisibility(View.VISIBLE);
									mTakePicture.setVisibility(View.GONE);
									scan_image.setVisibility(View.VISIBLE);

									// Setting the bitmap triggers a layout pass, which the
									// listener below waits for.
									scan_image.setImageBitmap(rbitmap);
									// The listener runs after layout so that getLocationOnScreen
									// and the view sizes are valid. It removes itself on its first
									// call so the handles are placed once.
									scan_image.getViewTreeObserver()
											.addOnGlobalLayoutListener(
													new OnGlobalLayoutListener() {
														@SuppressLint("NewApi")
														public void onGlobalLayout() {
															// The removal method was renamed in JELLY_BEAN, so
															// older devices use the old name.
															if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
																scan_image
																		.getViewTreeObserver()
																		.removeOnGlobalLayoutListener(
																				this);
															} else {
																scan_image
																		.getViewTreeObserver()
																		.removeGlobalOnLayoutListener(
																				this);
															}

															int[] loc_int = new int[2];
															scan_image
																	.getLocationOnScreen(loc_int);
															imagePosX = loc_int[0];
															imagePosY = loc_int[1];
															// Indices 0 to 3 assume four corners in the order
															// left-top, right-top, right-bottom, left-bottom.
															if (po.size() > 0) {
																crop_left_top_x = po
																		.get(0).x;
																crop_left_top_Y = po
																		.get(0).y;
																crop_right_top_x = po
																		.get(1).x;
																crop_right_top_Y = po
																		.get(1).y;
																crop_right_bottom_x = po
																		.get(2).x;
																crop_right_bottom_Y = po
																		.get(2).y;
																crop_left_bottom_x = po
																		.get(3).x;
																crop_left_bottom_Y = po
																		.get(3).y;
																Double[] ratioXY = getScreenRatio(rbitmap);

																float mLeftTopPosX, mLeftTopPosY, mRightTopPosX, mRightTopPosY, mLeftBottomPosX, mLeftBottomPosY, mRightBottomPosX, mRightBottomPosY;
																// Maps a corner from bitmap pixels to a handle
																// position on screen. It scales to view pixels,
																// shifts left by the half-icon size, then adds
																// the view's screen offset. With ratio 0.5, corner
																// X 400, half-icon 20 and imagePosX 30: 200 - 20 +
																// 30 = 210.
																mLeftTopPosX = (float) (ratioXY[1] * crop_left_top_x) - halfIconWidth
																		+ imagePosX;
																mLeftTopPosY = (float) (ratioXY[0] * crop_left_top_Y) - halfIconHeight
																		+ imagePosY;
																mRightTopPosX = (float) (ratioXY[1] * crop_right_top_x) - halfIconWidth
																		+ imagePosX;
																mRightTopPosY = (float) (ratioXY[0] * crop_right_top_Y) - halfIconHeight
																		+ imagePosY;
																mRightBottomPosX = (float) (ratioXY[1] * crop_right_bottom_x) - halfIconWidth
																		+ imagePosX;
																mRightBottomPosY = (float) (ratioXY[0] * crop_right_bottom_Y) - halfIconHeight
																		+ imagePosY;
																mLeftBottomPosX = (float) (ratioXY[1] * crop_left_bottom_x) - halfIconWidth
																		+ imagePosX;
																mLeftBottomPosY = (float) (ratioXY[0] * crop_left_bottom_Y) - halfIconHeight
																		+ imagePosY;

																mView.setCoordinates(
																		mLeftTopPosX,
																		mLeftTopPosY,
																		mRightTopPosX,
																		mRightTopPosY,
																		mLeftBottomPosX,
																		mLeftBottomPosY,
																		mRightBottomPosX,
																		mRightBottomPosY);
																// the else
																// executes
																// when no
																// corners
																// were
																// detected
															} else {
																// With no corners, handles go to the four corners of
																// scan_image's measured box. The argument order is
																// the one setCoordinates takes: left-top, right-top,
																// left-bottom, right-bottom.
																mView.setCoordinates(
																		0
																				+ imagePosX
																				- halfIconWidth,
																		0
																				+ imagePosY
																				- halfIconHeight,
																		scan_image
																				.getMeasuredWidth()
																				+ imagePosX
																				- halfIconWidth,
																		0
																				+ imagePosY
																				- halfIconHeight,
																		0
																				+ imagePosX
																				- halfIconWidth,
																		scan_image
																				.getMeasuredHeight()
																				+ imagePosY
																				- halfIconHeight,
																		scan_image
																				.getMeasuredWidth()
																				+ imagePosX
																				- halfIconWidth,
																		scan_image
																				.getMeasuredHeight()
																				+ imagePosY
																				- halfIconHeight);
															}
															// Screen right and bottom edges of the image view.
															float right = scan_image
																	.getMeasuredWidth()
																	+ imagePosX;
															float bottom = scan_image
																	.getMeasuredHeight()
																	+ imagePosY;

															Log.e(TAG,
																	"measured right is::"
																			+ right);
															Log.e(TAG,
																	"measured bottom is::"
																			+ bottom);
															// Limits handle movement to the view's screen box,
															// shifted by half an icon like the handle positions.
															// The order is left, right, top, bottom.
															mView.setBoundaries(
																	imagePosX
																			- halfIconWidth,
																	right
																			- halfIconWidth,
																	imagePosY
																			- halfIconHeight,
																	bottom
																			- halfIconHeight);
															// The dialog stays up until the handles are placed,
															// not just until detection ends.
															po.clear();
															dismissProgressDialog();
														}
													});
								}
							});
							
							// Releasing points here does not affect the UI runnable, because the
							// corners were already copied into po.
							if (points != null)
								points.release();
						} catch (Exception ex) {
							ex.printStackTrace();
							// On failure only the dialog is dismissed, and the screen keeps its
							// current state.
							runOnUiThread(new Runnable() {
								public void run() {
									dismissProgressDialog();
								}
							});
						}
					}
				});
				thread.start();
				
			}
		});

	}

	/**
	 * this is to perform crop functionality
	 * 
	 * @param v
	 */
	public void cropClicked(View v) {
		cropImageUsingOpenCv();
	}
	
	/**
	 * this is to perform rotate functionality
	 * 
	 * @param v
	 */
	public void rotatebtnClicked(View v){
		if(resultingImageTemp==null)
			resultingImageTemp= Bitmap.createBitmap(resultingImage);

		Matrix matrix= new Matrix();
	    rotateCount++;
	    matrix.postRotate(90);
	    rotationDegree=rotationDegree+90;
	   resultingImageTemp = Bitmap.createBitmap(resultingImageTemp,0 , 0, resultingImageTemp.getWidth(), resultingImageTemp.getHeight(), matrix, true);
	    
		crop_image.setImageBitmap(resultingImageTemp);
	}

	/**
	 * this is to reset the crop area to default screen
	 * 
	 * @param v
	 */
	public void undoOnClick(View v) {
		mView.setCoordinates(
				0 + imagePosX - halfIconWidth,
				0 + imagePosY - halfIconHeight,
				scan_image.getMeasuredWidth() + imagePosX - halfIconWidth, 0
						+ imagePosY - halfIconHeight, 0 + imagePosX
						- halfIconWidth, scan_image.getMeasuredHeight()
						+ imagePosY - halfIconHeight, scan_image
						.getMeasuredWidth() + imagePosX - halfIconWidth,
				scan_image.getMeasuredHeight() + imagePosY - halfIconHeight);
	}

	/**
	 * on cancel button click
	 * 
	 * @param v
	 */
	public void cancelClicked(View v) {
		if (SharedVariables.FileActivity != null) {
			if (SharedVariables.tempImageFile.exists())
				SharedVariables.tempImageFile.delete();
			Intent intent = new Intent("Call Crop Refresh");
			SharedVariables.FileActivity.sendBroadcast(intent);
		}
		finish();
	}

	/**
	 * Calls into OpenCV to crop the image
	 */

	public void cropImageUsingOpenCv() {
		showProgress();
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(
						displaymetrics);

				// Uses scan_image's current size, so it must run while the crop screen is laid
				// out.
				Double[] ratioXY = getImageRatio(rbitmap);
				float halfIconWidthInBitmap = (float) (ratioXY[1] * halfIconWidth);
				float halfIconHeightInBitmap = (float) (ratioXY[0] * halfIconHeight);
				Log.e("mview mLeftTopPosX before",
						String.valueOf(mView.getmLeftTopPosX()));
				Log.e("mview mLeftTopPosY before",
						String.valueOf(mView.getmLeftTopPosY()));
				Log.e("mview mRightTopPosX before",
						String.valueOf(mView.getmRightTopPosX()));
				Log.e("mview mRightTopPosY before",
						String.valueOf(mView.getmRightTopPosY()));
				Log.e("mview mRightBottomPosX before",
						String.valueOf(mView.getmRightBottomPosX()));
				Log.e("mview mRightBottomPosY before",
						String.valueOf(mView.getmRightBottomPosY()));
				Log.e("mview mLeftBottomPosX before",
						String.valueOf(mView.getmLeftBottomPosX()));
				Log.e("mview mLeftBottomPosY before",
						String.valueOf(mView.getmLeftBottomPosY()));
				float mSourceLeftTopPosX, mSourceLeftTopPosY, mSourceRightTopPosX, mSourceRightTopPosY, mSourceLeftBottomPosX, mSourceLeftBottomPosY, mSourceRightBottomPosX, mSourceRightBottomPosY;
				// With ratio 2.0 (a 1080-wide bitmap in a 540-wide view), half icon 20, handle x
				// 190 and imagePosX 30: 2 * 190 + 40 - 2 * 30 = 360. This is the bitmap x that the
				// forward mapping turns into 190.
				mSourceLeftTopPosX = (float) (ratioXY[1] * mView
						.getmLeftTopPosX()) + halfIconWidthInBitmap
						- (float) (ratioXY[1] * imagePosX);
				mSourceLeftTopPosY = (float) (ratioXY[0] * mView
						.getmLeftTopPosY()) + halfIconHeightInBitmap
						- (float) (ratioXY[0] * imagePosY);
				mSourceRightTopPosX = (float) (ratioXY[1] * mView
						.getmRightTopPosX()) + halfIconWidthInBitmap
						- (float) (ratioXY[1] * imagePosX);
				mSourceRightTopPosY = (float) (ratioXY[0] * mView
						.getmRightTopPosY()) + halfIconHeightInBitmap
						- (float) (ratioXY[0] * imagePosY);
				mSourceRightBottomPosX = (float) (ratioXY[1] * mView
						.getmRightBottomPosX()) + halfIconWidthInBitmap
						- (float) (ratioXY[1] * imagePosX);
				mSourceRightBottomPosY = (float) (ratioXY[0] * mView
						.getmRightBottomPosY()) + halfIconHeightInBitmap
						- (float) (ratioXY[0] * imagePosY);
				mSourceLeftBottomPosX = (float) (ratioXY[1] * mView
						.getmLeftBottomPosX()) + halfIconWidthInBitmap
						- (float) (ratioXY[1] * imagePosX);
				mSourceLeftBottomPosY = (float) (ratioXY[0] * mView
						.getmLeftBottomPosY()) + halfIconHeightInBitmap
						- (float) (ratioXY[0] * imagePosY);

				Log.e("mLeftTopPosX after",
						String.valueOf(mSourceLeftTopPosX));
				Log.e("mLeftTopPosY after",
						String.valueOf(mSourceLeftTopPosY));
				Log.e("mRightTopPosX after",
						String.valueOf(mSourceRightTopPosX));
				Log.e("mRightTopPosY after",
						String.valueOf(mSourceRightTopPosY));
				Log.e("mRightBottomPosX after",
						String.valueOf(mSourceRightBottomPosX));
				Log.e("mRightBottomPosY after",
						String.valueOf(mSourceRightBottomPosY));
				Log.e("mLeftBottomPosX after",
						String.valueOf(mSourceLeftBottomPosX));
				Log.e("mLeftBottomPosY after",
						String.valueOf(mSourceLeftBottomPosY));
				// The result bitmap is sized from croppedmat's cols and rows after the call, not
				// from this allocation.
				Mat sourcemat = new Mat(rbitmap.getHeight(), rbitmap.getWidth(), CvType.CV_8UC4);
				Mat croppedmat = new Mat(rbitmap.getHeight(), rbitmap.getWidth(), CvType.CV_8UC4);
				Utils.bitmapToMat(rbitmap, sourcemat);
				// Corners are passed in the order right-bottom, right-top, left-bottom, left-top,
				// matching crop's parameters.
				crop(sourcemat.getNativeObjAddr(), croppedmat.getNativeObjAddr(), mSourceRightBottomPosX, mSourceRightBottomPosY, mSourceRightTopPosX,mSourceRightTopPosY, mSourceLeftBottomPosX, mSourceLeftBottomPosY,mSourceLeftTopPosX ,mSourceLeftTopPosY);
				if (sourcemat != null)
					sourcemat.release();
				
				System.out.println("croppedmat width and height is: width: "+ croppedmat.width() + "Height: " + croppedmat.height());
				// The previous crop's result is recycled before the new one is made, for example
				// when cropping again after back.
				if (resultingImage != null) {
					resultingImage.recycle();
					resultingImage = null;
				}
				resultingImage = Bitmap.createBitmap(croppedmat.cols(),	croppedmat.rows(), Bitmap.Config.ARGB_8888);
				Utils.matToBitmap(croppedmat, resultingImage);
				if (croppedmat != null)
					croppedmat.release();
				
				runOnUiThread(new Runnable() {
					public void run() {
						btm_crop_layout.setVisibility(View.GONE);
						btm_final_layout.setVisibility(View.VISIBLE);
						mView.setVisibility(View.INVISIBLE);
						scan_image.setVisibility(View.GONE);
						crop_image.setVisibility(View.VISIBLE);
						
						System.out.println("rbitmap width and height is: width: "
								+ rbitmap.getWidth() + "Height: "+ rbitmap.getHeight());
						System.out.println("Before crop_image width and height is: width: "+ crop_image.getWidth() + "Height: "+ crop_image.getHeight());
						crop_image.setImageBitmap(resultingImage);
						
						// This listener only logs sizes after layout and removes itself on its
						// first call.
						crop_image.getViewTreeObserver().addOnGlobalLayoutListener(
								new OnGlobalLayoutListener() {
									@SuppressLint("NewApi")
									public void onGlobalLayout() {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											crop_image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
										} else {
											crop_image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
										}
										System.out.println("resultingImage width and height is: width: " + resultingImage.getWidth() + "Height: " + resultingImage.getHeight());
										System.out.println("After crop_image width and height is: width: " + crop_image.getWidth() + "Height: " + crop_image.getHeight());
									}
								});
						dismissProgressDialog();
					}
				});

			}
		});
		thread.start();
	}

	/**
	 * on don't crop on click
	 * 
	 * @param v
	 */
	public void dontCropOnClick(View v) {
		mView.setCoordinates(
				0 + imagePosX - halfIconWidth,
				0 + imagePosY - halfIconHeight,
				scan_image.getMeasuredWidth() + imagePosX - halfIconWidth, 0
						+ imagePosY - halfIconHeight, 0 + imagePosX
						- halfIconWidth, scan_image.getMeasuredHeight()
						+ imagePosY - halfIconHeight, scan_image
						.getMeasuredWidth() + imagePosX - halfIconWidth,
				scan_image.getMeasuredHeight() + imagePosY - halfIconHeight);

		cropImageUsingOpenCv();
	}

	/**
	 * on retake button on click
	 * 
	 * @param v
	 */
	public void retakeonClick(View v) {
		if (SharedVariables.FileActivity != null) {
			if (SharedVariables.tempImageFile.exists())
				SharedVariables.tempImageFile.delete();
			Intent intent = new Intent("Call Retake Image");
			SharedVariables.FileActivity.sendBroadcast(intent);
		}
		finish();
	}

	/**
	 * on back button click
	 * 
	 * @param v
	 */
	public void backClicked(View v) {
		mView.setVisibility(View.VISIBLE);
		btm_final_layout.setVisibility(View.GONE);
		crop_image.setVisibility(View.GONE);
		crop_image.setImageBitmap(null);
		scan_image.setVisibility(View.VISIBLE);
		btm_crop_layout.setVisibility(View.VISIBLE);
		crop_image_btn.setVisibility(View.VISIBLE);
		cancel_image_btn.setVisibility(View.VISIBLE);
		dont_crop_image_btn.setVisibility(View.VISIBLE);
		retake_image_btn.setVisibility(View.GONE);
		use_image_btn.setVisibility(View.GONE);
		if (resultingImageTemp != null) {
			resultingImageTemp.recycle();
			resultingImageTemp = null;
			rotationDegree=0;
		}
	}

	/**
	 * Image will be saved here.
	 * 
	 * @param bm the bitmap to save to the temp image file
	 * @return the source image path
	 */
	@SuppressLint("SimpleDateFormat")
	private String savePhoto(Bitmap bm) {
		try {
			Matrix mat = new Matrix();
			mat.postRotate(crop_image.getRotation());
			
			Bitmap bMapRotate;
			try {
			    bMapRotate = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
			} catch (OutOfMemoryError e) {
			    // The retry keeps only the top-left region capped at screen size: a 4000x3000
			    // bitmap on a 1080x1920 screen keeps 1080x1920.
			    bMapRotate = Bitmap.createBitmap(bm, 0, 0, Math.min(width, bm.getWidth()),
			    		Math.min(height, bm.getHeight()), mat, true);
			    e.printStackTrace();
			}
			
			// The stream is closed in finally, even when compress or flush throws.
			FileOutputStream image = new FileOutputStream(SharedVariables.tempImageFile);
			try {
				bMapRotate.compress(Bitmap.CompressFormat.JPEG, 100, image);
				image.flush();
			} finally {
				image.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;
	}

	/**
	 * on Done button click the image is saved to the temp image file
	 * 
	 * @param v
	 */
	public void saveClicked(View v) {
		showProgress();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (resultingImageTemp != null) {
					savePhoto(resultingImageTemp);
				} else
					savePhoto(resultingImage);
				runOnUiThread(new Runnable() {
					public void run() {
						if(SharedVariables.FileActivity!=null){
							Intent intent = new Intent("Call Crop Refresh");
							SharedVariables.FileActivity.sendBroadcast(intent);
						}
						
						dismissProgressDialog();
						finish();
					}

				});

			}
		});
		thread.start();
	}

	/**
	 * Both native methods take addresses of live Mats, which must not be released until the call
	 * returns.
	 */
	public native void findSquare(long sourceMatAddr, long pointsMatAddr, int width, int height);

	public native void crop(long sourceMatAddr, long croppedMatAddr,
			float mRightBottomX, float mRightBottomY, float mRightTopX,
			float mRightTopY, float mLeftBottomX, float mLeftBottomY,
			float mLeftTopX, float mLeftTopY);

	/**
	 * Recycles the bitmaps this activity owns and drops its view references.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTakePicture = null;
		scan_image = null;
		crop_image = null;
		height = 0;
		width = 0;
		if (rbitmap != null)
			rbitmap.recycle();
		rbitmap = null;
		path = null;
		save_image_btn = null;
		rotate_btn=null;
		cancel_image_btn = null;
		retake_image_btn = null;
		use_image_btn = null;
		crop_image_btn = null;
		back_image_btn = null;
		dont_crop_image_btn = null;
		imagePosX = 0;
		imagePosY = 0;
		resultingImage = null;
		btm_crop_layout = null;
		btm_final_layout = null;
		grayScale=null;
		enhanced=null;
		actual=null;
		if (resultingImageTemp != null)
			resultingImageTemp.recycle();
		resultingImageTemp=null;
		context = null;
		mView = null;
		if (progressDialog != null) {
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		}
		progressDialog = null;
		try {
			System.runFinalization();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Started on every resume; findSquare and crop depend on the libraries that the callback
		// loads.
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this,
				mLoaderCallback);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	/**
	 * Maps view pixels to bitmap pixels: [0] is the height ratio and [1] the width ratio. A
	 * 1080-wide bitmap in a 540-wide view gives [1] = 2.0. A view that is not yet laid out has
	 * size 0, which gives Infinity.
	 */
	public Double[] getImageRatio(Bitmap bitmap) {
		double heightRatio = (double) bitmap.getHeight()
				/ scan_image.getHeight();
		double widthRatio = (double) bitmap.getWidth()
				/ scan_image.getWidth();
		return new Double[] { heightRatio, widthRatio };
	}

	/**
	 * Converts bitmap pixels to view pixels, with the same index order as getImageRatio. The same
	 * 1080-wide bitmap in a 540-wide view gives [1] = 0.5.
	 */
	public Double[] getScreenRatio(Bitmap bitmap) {
		double heightRatio = (double) scan_image.getHeight()
				/ bitmap.getHeight();
		double widthRatio = (double) scan_image.getWidth() / bitmap.getWidth();
		return new Double[] { heightRatio, widthRatio };
	}

}
