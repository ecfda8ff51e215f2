/*
 * Stand-in for OpenCV's Android SDK class of the same name, and for the OpenCV Manager app that it
 * binds to, which no registry serves for the JVM (see README). OpenCV's Java classes here are
 * Debian's, and the app loads their native library itself once it is told SUCCESS: the build makes
 * the libraries it asks for, opencv_java3 and gnustl_shared, as links to Debian's OpenCV JNI library
 * and the machine's GNU C++ runtime (target/native).
 */
package org.opencv.android;

import android.content.Context;

public class OpenCVLoader {
	public static final String OPENCV_VERSION_3_0_0 = "3.0.0";

	/** Answers the callback with SUCCESS, as the OpenCV Manager does once its library is installed. */
	public static boolean initAsync(String Version, Context AppContext,
			LoaderCallbackInterface Callback) {
		// Answers before returning and ignores Version and AppContext; OpenCV's answers later,
		// through a bound service.
		Callback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
		return true;
	}
}
