/*
 * Stand-in for OpenCV's Android SDK class of the same name, which no registry serves for the JVM
 * (see README). Only the members that the app calls.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
	public BaseLoaderCallback(Context AppContext) {
	}

	/** Any status but SUCCESS: there is no OpenCV Manager here to install or repair. */
	@Override
	public void onManagerConnected(int status) {
		// This only logs; OpenCV's own class shows a dialog for a failed status.
		Log.e("OpenCVLoader", "OpenCV did not load, status " + status);
	}
}
