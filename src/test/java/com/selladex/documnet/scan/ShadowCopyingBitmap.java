/*
 * Robolectric shadow for Bitmap's seven-argument createBitmap. For a mutable source taken whole
 * and untransformed, it returns a new mutable copy in the source's config; every other call goes
 * on to the legacy shadow unchanged.
 */
package com.selladex.documnet.scan;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's legacy Bitmap hands back the source itself for a whole, untransformed
 * createBitmap; Android does that only for an immutable source and copies a mutable one, which
 * the filters rely on (they recycle their copy).
 */
@Implements(Bitmap.class)
public class ShadowCopyingBitmap extends ShadowLegacyBitmap {
	@Implementation
	protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height,
			Matrix matrix, boolean filter) {
		if (source.isMutable() && x == 0 && y == 0 && width == source.getWidth()
				&& height == source.getHeight() && (matrix == null || matrix.isIdentity()))
			return source.copy(source.getConfig(), true);
		return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, matrix, filter);
	}
}
