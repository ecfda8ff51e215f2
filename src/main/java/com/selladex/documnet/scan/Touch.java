/*
 * Pans an ImageView's picture with one finger and zooms it with two. Each move rebuilds the matrix
 * from savedMatrix, the snapshot taken when the gesture or the second finger began, rather than
 * adding onto the last move. The start point, the midpoint and oldDistance are the fixed anchors
 * each move is measured against.
 */
package com.selladex.documnet.scan;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Moves the saved scan with one finger and zooms it with two, through the ImageView's image
 * matrix.
 */
public class Touch implements View.OnTouchListener {
	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; it is the divisor for the zoom factor.
	 */
	private float oldDistance = 1f;
	// 1 finger down: drag, 2: zoom
	private int mode = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Starting from the view's current matrix lets a new gesture continue from where the
			// last one left the picture.
			matrix.set(view.getImageMatrix());
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistance = spacing(event);
			// Spacings of 10 pixels or less start no zoom, which also keeps the divisor away from
			// zero.
			if (oldDistance > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = 2;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture. The finger still down does not drag again until a
		// new ACTION_DOWN arrives.
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == 1) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == 2) {
				float newDistance = spacing(event);
				if (newDistance > 10f) {
					matrix.set(savedMatrix);
					// Fingers 40 pixels apart that spread to 80 give a scale of 2, centred on the
					// first midpoint.
					float scale = newDistance / oldDistance;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		// The matrix is applied on every event, down and up included, so it must already hold the
		// view's own matrix from ACTION_DOWN.
		view.setImageMatrix(matrix);
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
