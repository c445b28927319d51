// Stand-in for PanoramaGL for Android's PLTexture: one panorama face, a copy of the image it was
// made from (the caller may recycle its bitmap right away).
package com.android.panoramagl;

import android.graphics.Bitmap;

public class PLTexture {

	private Bitmap bitmap;

	private PLTexture(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static PLTexture textureWithImage(Bitmap image) {
		return new PLTexture(image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, false));
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	void recycle() {
		if (bitmap != null) bitmap.recycle();
		bitmap = null;
	}
}
