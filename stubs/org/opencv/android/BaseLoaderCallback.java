/*
 * Stand-in for OpenCV's Android SDK class of the same name, which no registry serves for the JVM
 * (see README). Only the members that the app calls.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	protected Context mAppContext;

	public BaseLoaderCallback(Context AppContext) {
		mAppContext = AppContext;
	}

	/** Any status but SUCCESS: there is no OpenCV Manager here to install or repair. */
	@Override
	public void onManagerConnected(int status) {
		Log.e("OpenCVLoader", "OpenCV did not load, status " + status);
	}
}
