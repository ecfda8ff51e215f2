/*
 * Draws four draggable corner handles joined by lines into a closed outline, and moves one handle
 * at a time under the finger. A caller places the handles with setCoordinates, limits them with
 * setBoundaries and reads them back through the getters. Drawing and touch both use the icon's
 * size: lines run between icon centres, and a touch is shifted by half an icon so that it can be
 * compared with the stored top-left positions.
 */
package com.selladex.documnet.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The four crop handles over the picture. Each position is where a corner icon is drawn, in
 * screen coordinates: the icon's top-left, half an icon up and left of the point it marks.
 */
public class CropView extends View {
	/**
	 * One icon is used for all four handles, so its size sets both the centre offset and how far
	 * from a handle a touch may land and still grab it.
	 */
	private final Bitmap cornerIcon;
	private final Paint linePaint = new Paint();
	// left-top, right-top, right-bottom, left-bottom: the order the lines join them in
	private final float[] posX = new float[4], posY = new float[4];
	/**
	 * These stay zero until setBoundaries is called. Before that, every drag pins the handle to
	 * (0, 0), because clamping x between 0 and 0 gives 0 for any x.
	 */
	private float leftBoundary, rightBoundary, topBoundary, bottomBoundary;
	/**
	 * Index of the handle being dragged into posX and posY, or -1 while none is held.
	 */
	private int draggedHandle = -1;

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cornerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.corners);
		linePaint.setColor(Color.rgb(255, 140, 0));
		linePaint.setStrokeWidth(3);
	}

	public void setCoordinates(float leftTopX, float leftTopY, float rightTopX, float rightTopY,
			float leftBottomX, float leftBottomY, float rightBottomX, float rightBottomY) {
		// The parameters come in left-bottom before right-bottom, but right-bottom is stored at
		// index 2 and left-bottom at 3. This keeps the closing lines along the outline instead of
		// crossing it.
		posX[0] = leftTopX;
		posY[0] = leftTopY;
		posX[1] = rightTopX;
		posY[1] = rightTopY;
		posX[2] = rightBottomX;
		posY[2] = rightBottomY;
		posX[3] = leftBottomX;
		posY[3] = leftBottomY;
		invalidate();
	}

	/** The range each handle position may be dragged in. */
	public void setBoundaries(float left, float right, float top, float bottom) {
		// The limits apply to the stored top-left positions, not to the points the handles mark.
		leftBoundary = left;
		rightBoundary = right;
		topBoundary = top;
		bottomBoundary = bottom;
	}

	/**
	 * Every corner shares this icon, so this width and the height below hold for all four handles.
	 */
	public int getLeftBottomIcoBoundWidth() {
		return cornerIcon.getWidth();
	}

	public int getLeftBottomIcoBoundHeight() {
		return cornerIcon.getHeight();
	}

	public float getmLeftTopPosX() {
		return posX[0];
	}

	public float getmLeftTopPosY() {
		return posY[0];
	}

	public float getmRightTopPosX() {
		return posX[1];
	}

	public float getmRightTopPosY() {
		return posY[1];
	}

	public float getmRightBottomPosX() {
		return posX[2];
	}

	public float getmRightBottomPosY() {
		return posY[2];
	}

	public float getmLeftBottomPosX() {
		return posX[3];
	}

	public float getmLeftBottomPosY() {
		return posY[3];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Adding these halves moves each line end from the icon's top-left to its centre.
		float halfWidth = cornerIcon.getWidth() / 2f, halfHeight = cornerIcon.getHeight() / 2f;
		for (int i = 0; i < 4; i++) {
			// The modulo wraps index 3 back to 0, which draws the fourth edge and closes the
			// outline.
			int next = (i + 1) % 4;
			canvas.drawLine(posX[i] + halfWidth, posY[i] + halfHeight, posX[next] + halfWidth,
					posY[next] + halfHeight, linePaint);
		}
		// The icons are drawn after the lines so that they cover the line ends.
		for (int i = 0; i < 4; i++) {
			canvas.drawBitmap(cornerIcon, posX[i], posY[i], null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is moved into top-left space. With a 40-pixel icon, a touch at x = 100 becomes
		// 80, matching a handle stored at 80 whose centre is at 100.
		float x = event.getX() - cornerIcon.getWidth() / 2f;
		float y = event.getY() - cornerIcon.getHeight() / 2f;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// the nearest handle within an icon's reach of the touch
			draggedHandle = -1;
			float nearest = Float.MAX_VALUE;
			for (int i = 0; i < 4; i++) {
				// The larger of the two axis gaps, so the reach is a square. It is checked against
				// the icon width on both axes.
				float distance = Math.max(Math.abs(posX[i] - x), Math.abs(posY[i] - y));
				// Strict less-than keeps the first of two equally near handles.
				if (distance <= cornerIcon.getWidth() && distance < nearest) {
					nearest = distance;
					draggedHandle = i;
				}
			}
			// Returning false on a miss tells Android this view does not want the gesture, so it
			// receives none of that gesture's later events.
			return draggedHandle >= 0;
		case MotionEvent.ACTION_MOVE:
			if (draggedHandle >= 0) {
				// Clamped to the boundaries. With leftBoundary 20, a drag to x = -480 leaves the
				// handle at 20.
				posX[draggedHandle] = Math.max(leftBoundary, Math.min(rightBoundary, x));
				posY[draggedHandle] = Math.max(topBoundary, Math.min(bottomBoundary, y));
				invalidate();
			}
			return true;
		default:
			// Up, cancel and every other action let go of the handle.
			draggedHandle = -1;
			return true;
		}
	}
}
