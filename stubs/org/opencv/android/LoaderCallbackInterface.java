/*
 * Stand-in for OpenCV's Android SDK class of the same name, which no registry serves for the JVM
 * (see README). Only the members that the app calls.
 */
package org.opencv.android;

public interface LoaderCallbackInterface {
	/** The OpenCV library is ready. */
	int SUCCESS = 0;

	void onManagerConnected(int status);
}
