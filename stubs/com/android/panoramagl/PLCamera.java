// Stand-in for PanoramaGL for Android's PLCamera: where the viewer looks (yaw and pitch in degrees)
// and how drags turn it.
package com.android.panoramagl;

import com.android.panoramagl.structs.PLRange;

public class PLCamera {

	private boolean reverseRotation;
	private float rotateSensitivity = 30f;
	private float yaw, pitch;

	/** The field of view: the faces are drawn whole, so the range changes nothing. */
	public void setFovRange(PLRange range) {
	}

	public void setReverseRotation(boolean reverse) {
		reverseRotation = reverse;
	}

	public void setRotateSensitivity(float sensitivity) {
		rotateSensitivity = sensitivity;
	}

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}

	/** Turns by a drag of dx, dy pixels on a view of the given width. */
	void rotate(float dx, float dy, int viewWidth) {
		float degPerPx = rotateSensitivity * 3.6f / Math.max(1, viewWidth);
		float sign = reverseRotation ? 1f : -1f;
		yaw = ((yaw + sign * dx * degPerPx) % 360f + 360f) % 360f;
		pitch = Math.max(-90f, Math.min(90f, pitch + sign * -dy * degPerPx));
	}
}
