// Stand-in for PanoramaGL for Android's PLView: an Activity showing a cube panorama. There is no
// OpenGL here: a plain view draws the cube face the camera looks at, and dragging turns the camera.
// onGLContextCreated (with a null GL10) is called once, after onCreate, as the app's set-up hook.
// Faces are kept in the order given: front, back, left, right, top, bottom.
package com.android.panoramagl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.android.panoramagl.enumeration.PLViewType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class PLView extends Activity {

	private final List<PLTexture> textures = new ArrayList<PLTexture>();
	private final PLCamera camera = new PLCamera();
	private PLViewType type = PLViewType.PLViewTypeUnknown;
	private boolean deviceOrientationEnabled, accelerometerEnabled, accelerometerLeftRightEnabled,
			accelerometerUpDownEnabled, scrollingEnabled, inertiaEnabled;
	private FaceView faceView;
	private boolean contextCreated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		faceView = new FaceView(this);
		setContentView(faceView);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!contextCreated) {
			contextCreated = true;
			onGLContextCreated(null);
		}
	}

	/** Set-up hook, called once the view exists. */
	protected void onGLContextCreated(GL10 gl) {
	}

	public PLCamera getCamera() {
		return camera;
	}

	public void setType(PLViewType type) {
		this.type = type;
	}

	public PLViewType getType() {
		return type;
	}

	public void addTextureAndRelease(PLTexture texture) {
		textures.add(texture);
		if (faceView != null) faceView.invalidate();
	}

	public void removeAllTextures() {
		for (PLTexture t : textures) t.recycle();
		textures.clear();
		if (faceView != null) faceView.invalidate();
	}

	public List<PLTexture> getTextures() {
		return Collections.unmodifiableList(textures);
	}

	public void setDeviceOrientationEnabled(boolean on) {
		deviceOrientationEnabled = on;
	}

	public void setAccelerometerEnabled(boolean on) {
		accelerometerEnabled = on;
	}

	public void setAccelerometerLeftRightEnabled(boolean on) {
		accelerometerLeftRightEnabled = on;
	}

	public void setAccelerometerUpDownEnabled(boolean on) {
		accelerometerUpDownEnabled = on;
	}

	public void setScrollingEnabled(boolean on) {
		scrollingEnabled = on;
	}

	public void setInertiaEnabled(boolean on) {
		inertiaEnabled = on;
	}

	/** Index of the cube face the camera looks at. */
	public int getCurrentFace() {
		if (camera.getPitch() > 45) return 4;
		if (camera.getPitch() < -45) return 5;
		int quadrant = Math.round(camera.getYaw() / 90f) % 4; // 0 front, 1 right, 2 back, 3 left
		return new int[] { 0, 3, 1, 2 }[quadrant];
	}

	private class FaceView extends View {
		private float lastX, lastY;
		private final Rect dst = new Rect();

		FaceView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (type != PLViewType.PLViewTypeCubeFaces) return;
			int face = getCurrentFace();
			if (face >= textures.size()) return;
			Bitmap b = textures.get(face).getBitmap();
			if (b == null || b.isRecycled()) return;
			dst.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(b, null, dst, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			if (!scrollingEnabled) return false;
			if (ev.getAction() == MotionEvent.ACTION_MOVE) {
				camera.rotate(ev.getX() - lastX, ev.getY() - lastY, getWidth());
				invalidate();
			}
			lastX = ev.getX();
			lastY = ev.getY();
			return true;
		}
	}
}
