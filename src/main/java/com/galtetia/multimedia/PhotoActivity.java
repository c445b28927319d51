/*
 * Shows an image view with a take-photo button; opening the screen and each press of the button
 * start the system camera for a result. A successful result puts the returned picture in the image
 * view, and the request code ties that answer to this request.
 */
package com.galtetia.multimedia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.galtetia.makeapp.R;

/**
 * Funny photo (menu "funny_photo"): takes a picture through the camera app and shows it.
 */
public class PhotoActivity extends SherlockActivity {

	public static final int REQUEST_PHOTO = 1;

	private ImageView foto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_activity);
		setTitle(R.string.menu_funny_photo);
		foto = (ImageView) findViewById(R.id.photo_image);
		findViewById(R.id.photo_take).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		// Only on first creation: after a recreation such as a rotation the bundle is non-null, so
		// the camera is not started a second time.
		if (savedInstanceState == null) {
			takePhoto();
		}
	}

	private void takePhoto() {
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
		} catch (ActivityNotFoundException e) {
			// When no app handles the capture intent, the user only gets a short toast and the
			// screen stays as it is.
			Toast.makeText(this, R.string.no_results, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture, another request code or a result without extras all leave the
		// current picture shown.
		if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
			// Without an output Uri the camera returns a small picture in the "data" extra
			foto.setImageBitmap((Bitmap) data.getExtras().get("data"));
		}
	}
}
