/*
 * Rebuilds a two-line list of the guide's AR points on every location update. onResume registers
 * with the shared ARLocationManager and passes its current location straight to onLocationChanged,
 * and onPause unregisters, so updates arrive only while the screen is in front. onLocationChanged
 * filters the points by the radius setting, sorts them nearest first into puntos and builds the
 * adapter rows in that same order. The click handler relies on that matching order to map a row
 * position to its item.
 */
package com.galtetia.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.galtetia.database.aGuideDatabase;
import com.galtetia.makeapp.R;
import com.galtetia.model.ARItem;
import com.galtetia.model.ARList;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.AttractionDetailFragmentActivity;
import com.libresoft.apps.ARviewer.ARPreferences;
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

/**
 * Augmented reality (menu "ar"): the guide's AR points around the user, each with its bearing
 * and, as the AR settings (ARPreferences) choose, its distance from the user's location; only
 * points within the settings' radius, nearest first. The list follows the location while the
 * screen is shown. A tap opens the attraction.
 */
public class GalteTiaARActivity extends SherlockActivity implements LocationListener {

	/**
	 * The items behind the list rows, index for index; only onLocationChanged replaces them.
	 */
	private final List<ARItem> puntos = new ArrayList<ARItem>();
	private ListView list;
	private TextView empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar_activity);
		setTitle(R.string.menu10);

		list = (ListView) findViewById(R.id.list_ar);
		empty = (TextView) findViewById(R.id.empty_ar);
		// The empty view shows while the adapter is null or has no rows; its text tells loading
		// apart from no results.
		list.setEmptyView(empty);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes puntos directly, which is valid because the rows are built
				// from puntos in the same order.
				ARItem item = puntos.get(position);
				Bundle bundle = new Bundle();
				bundle.putInt("id", item.getId());
				bundle.putString("titulo", item.getTitulo());
				Intent intent = new Intent(GalteTiaARActivity.this, AttractionDetailFragmentActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		ARLocationManager.getInstance(this).addLocationListener(this);
		// Fills the list at once from the manager's last location instead of waiting for the next
		// fix; a null location shows the loading text.
		onLocationChanged(ARLocationManager.getInstance(this).getLocation());
	}

	@Override
	protected void onPause() {
		// The listener is removed here to pair with its registration in onResume, so it is
		// registered once per visible period.
		ARLocationManager.getInstance(this).removeLocationListener(this);
		super.onPause();
	}

	/** Lists the points around the location (none while it is unknown). */
	@Override
	public void onLocationChanged(Location location) {
		// Cleared first so that both the null path and the rebuild start from an empty list.
		puntos.clear();
		if (location == null) {
			empty.setText(R.string.loadPlaces);
			list.setAdapter(null);
			return;
		}
		empty.setText(R.string.no_results);
		SharedPreferences ajustes = PreferenceManager.getDefaultSharedPreferences(this);
		// The radius is stored as a string in kilometres, with "5" as the default; a value that is
		// not a number makes parseDouble throw NumberFormatException.
		double radio = Double.parseDouble(ajustes.getString(ARPreferences.KEY_RADIUS, "5"));
		boolean distancias = ajustes.getBoolean(ARPreferences.KEY_SHOW_DISTANCE, true);
		String idioma = Preferences.getInstance(this).getDefaultLanguage();
		ARList datos = aGuideDatabase.getInstance(this).getDatosARList(idioma);

		List<Map<String, String>> filas = new ArrayList<Map<String, String>>();
		// Reused for every call: distanceBetween writes the distance in metres to results[0] and
		// the initial bearing to results[1].
		float[] results = new float[2];
		for (int i = 0; i < datos.getCount(); i++) {
			ARItem item = datos.getARItem(i);
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					item.getCoordenadas()[0], item.getCoordenadas()[1], results);
			// Converts metres to kilometres to match the radius, e.g. 2350 m gives 2.35; a point
			// exactly at the radius passes the <= test.
			item.setDistance(results[0] / 1000.0);
			if (item.getDistance() <= radio)
				puntos.add(item);
		}
		Collections.sort(puntos, new Comparator<ARItem>() {
			@Override
			public int compare(ARItem a, ARItem b) {
				// Ascending distance puts the nearest point first; Collections.sort is stable, so
				// equal distances keep the database order.
				return Double.compare(a.getDistance(), b.getDistance());
			}
		});
		// The bearing is computed again here because the first loop kept only the distance.
		for (ARItem item : puntos) {
			// bearing from north, clockwise, as the camera view would place the point
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					item.getCoordenadas()[0], item.getCoordenadas()[1], results);
			// The bearing lies between -180 and 180; adding 360 and taking the remainder maps it
			// into 0 to 360, e.g. -90 becomes 270.
			long rumbo = Math.round((results[1] + 360) % 360);
			Map<String, String> fila = new HashMap<String, String>();
			fila.put("titulo", item.getTitulo());
			// Locale.US keeps a dot as the decimal mark, e.g. "2.35 km, 270°"; without the
			// distance setting the row shows only "270°".
			fila.put("posicion", distancias ? String.format(Locale.US, "%.2f km, %d°", item.getDistance(), rumbo)
					: String.format(Locale.US, "%d°", rumbo));
			filas.add(fila);
		}
		// The titulo value goes to text1 and posicion to text2 of the platform's two-line row.
		list.setAdapter(new SimpleAdapter(this, filas, android.R.layout.simple_list_item_2,
				new String[] { "titulo", "posicion" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
