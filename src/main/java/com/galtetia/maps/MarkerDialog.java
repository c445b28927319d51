/*
 * Builds, shows and returns a marker dialog in one static call, making a new Dialog each time. It
 * fills the texts and icon, then wires or hides two buttons according to the connection status
 * from Preferences and to singleMode. Each button action dismisses the dialog before starting the
 * next activity.
 */
package com.galtetia.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.AttractionDetailFragmentActivity;

/**
 * The dialog of a tapped map marker (Maps v1 and OpenStreetMap screens), as the Maps v2 screen
 * shows it: name, category and photo; its buttons open the attraction (not in single mode) and
 * Street View at the marker (online only).
 */
public class MarkerDialog {

	public static Dialog show(final Activity activity, String title, String category, String foto,
			boolean singleMode, final int idAttraction, final double lat, final double lon) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.customized_marker_dialog);
		// Cancelable, so the back key closes it without starting anything.
		dialog.setCancelable(true);
		// prefs.getStatus() gates both the remote photo and Street View; when it is false the
		// bundled icon is shown and the Street View button is hidden.
		final Preferences prefs = Preferences.getInstance(activity);

		((TextView) dialog.findViewById(R.id.category_att_marker)).setText(category);
		((TextView) dialog.findViewById(R.id.title_att_marker)).setText(title == null ? "" : title.toUpperCase());
		ImageView icon = (ImageView) dialog.findViewById(R.id.icon_att_marker);
		// A null foto falls back to the bundled icon even when online; otherwise the photo loads
		// through the shared memory cache.
		if (prefs.getStatus() && foto != null)
			ExternalBitmapWorkerTask.loadIcon(activity, icon, foto, MemoryCache.getInstance(activity).getMemoryCache());
		else
			icon.setImageResource(R.drawable.iconaguide);

		ImageButton streetView = (ImageButton) dialog.findViewById(R.id.button_att_street_view);
		if (prefs.getStatus())
			streetView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					try {
						// The URI carries the coordinates as Java prints doubles, e.g. lat 40.4
						// and lon -3.7 give "google.streetview:cbll=40.4,-3.7&cbp=1,180,,0,1.0";
						// if no activity can start, the error is only logged and the dialog is
						// already gone.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("google.streetview:cbll=" + lat + "," + lon + "&cbp=1,180,,0,1.0")));
					} catch (Exception e) {
						Log.e("ERROR MAPS", e.toString());
					}
				}
			});
		else
			streetView.setVisibility(View.GONE);

		ImageButton more = (ImageButton) dialog.findViewById(R.id.button_att_marker);
		// idAttraction is read only by this button, so in single mode it is never used.
		if (singleMode)
			more.setVisibility(View.GONE);
		else
			more.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					Bundle bundle = new Bundle();
					bundle.putInt("id", idAttraction);
					Intent intent = new Intent(activity, AttractionDetailFragmentActivity.class);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
			});

		dialog.show();
		return dialog;
	}
}
