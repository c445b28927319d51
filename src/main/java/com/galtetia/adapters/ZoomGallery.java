/*
 * Scales each gallery child around its own centre by how far it sits from the gallery's horizontal
 * centre. Every constructor switches static transformations on, because Gallery only calls
 * getChildStaticTransformation when they are enabled.
 */
package com.galtetia.adapters;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Gallery of the related-services icons; the child at the centre is drawn full size and the others
 * shrink with their distance from it.
 */
public class ZoomGallery extends Gallery {

	private final Camera camera = new Camera();

	public ZoomGallery(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public ZoomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public ZoomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = getWidth() / 2;
		int childCentre = child.getLeft() + child.getWidth() / 2;
		// The distance is a fraction of half the gallery width, capped at 1; a gallery with width
		// 0 gives 0.
		float distance = centre == 0 ? 0 : Math.min(1f, Math.abs(centre - childCentre) / (float) centre);
		// Shrinks linearly from 1 at the centre to 0.6 at half a width or more. In a 600 px
		// gallery, a child centred at 450 is 0.5 away and drawn at 0.8.
		float scale = 1f - 0.4f * distance;
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		camera.save();
		camera.getMatrix(matrix);
		camera.restore();
		matrix.preScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
