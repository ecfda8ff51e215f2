/*
 * Stand-in for OpenCV's Android SDK class of the same name, which no registry serves for the JVM
 * (see README). It converts for real between Bitmap pixels and an RGBA CV_8UC4 Mat, and writes a
 * one-channel Mat back as grey pixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/** Fills mat, reallocated to the bitmap's size, with its pixels as RGBA bytes. */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int width = bmp.getWidth(), height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int argb = pixels[i];
			rgba[4 * i] = (byte) (argb >> 16);
			rgba[4 * i + 1] = (byte) (argb >> 8);
			rgba[4 * i + 2] = (byte) argb;
			rgba[4 * i + 3] = (byte) (argb >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	/** Writes an RGBA CV_8UC4 Mat, or a one-channel Mat as grey, into a bitmap of its size. */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		int width = mat.cols(), height = mat.rows(), channels = mat.channels();
		// A three-channel Mat is refused here, which OpenCV's matToBitmap accepts, and a mismatch
		// throws IllegalArgumentException, where OpenCV's throws CvException.
		if (bmp.getWidth() != width || bmp.getHeight() != height
				|| mat.depth() != CvType.CV_8U || (channels != 1 && channels != 4))
			throw new IllegalArgumentException("Mat " + mat + " does not fit the bitmap");
		byte[] data = new byte[width * height * channels];
		mat.get(0, 0, data);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			if (channels == 1) {
				int grey = data[i] & 0xff;
				pixels[i] = 0xff000000 | grey << 16 | grey << 8 | grey;
			} else {
				pixels[i] = (data[4 * i + 3] & 0xff) << 24 | (data[4 * i] & 0xff) << 16
						| (data[4 * i + 1] & 0xff) << 8 | (data[4 * i + 2] & 0xff);
			}
		}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
