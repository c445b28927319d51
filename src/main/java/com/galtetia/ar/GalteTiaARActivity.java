package com.galtetia.ar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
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
import com.libresoft.apps.ARviewer.Location.ARLocationManager;

/**
 * Augmented reality (menu "ar"): the guide's AR points placed around the user, each with its
 * bearing and distance from the user's location, nearest first. A tap opens the attraction.
 */
public class GalteTiaARActivity extends SherlockActivity {

	private final List<ARItem> puntos = new ArrayList<ARItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar_activity);
		setTitle(R.string.menu10);

		ListView list = (ListView) findViewById(R.id.list_ar);
		TextView empty = (TextView) findViewById(R.id.empty_ar);
		list.setEmptyView(empty);

		Location location = ARLocationManager.getInstance(this).getLocation();
		if (location == null) {
			empty.setText(R.string.loadPlaces);
			return;
		}
		String idioma = Preferences.getInstance(this).getDefaultLanguage();
		ARList datos = aGuideDatabase.getInstance(this).getDatosARList(idioma);

		List<Map<String, String>> filas = new ArrayList<Map<String, String>>();
		float[] results = new float[2];
		for (int i = 0; i < datos.getCount(); i++) {
			ARItem item = datos.getARItem(i);
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					item.getCoordenadas()[0], item.getCoordenadas()[1], results);
			item.setDistance(results[0] / 1000.0);
			puntos.add(item);
		}
		Collections.sort(puntos, new Comparator<ARItem>() {
			@Override
			public int compare(ARItem a, ARItem b) {
				return Double.compare(a.getDistance(), b.getDistance());
			}
		});
		for (ARItem item : puntos) {
			// bearing from north, clockwise, as the camera view would place the point
			Location.distanceBetween(location.getLatitude(), location.getLongitude(),
					item.getCoordenadas()[0], item.getCoordenadas()[1], results);
			Map<String, String> fila = new HashMap<String, String>();
			fila.put("titulo", item.getTitulo());
			fila.put("posicion", String.format(Locale.US, "%.2f km, %d°",
					item.getDistance(), Math.round((results[1] + 360) % 360)));
			filas.add(fila);
		}
		list.setAdapter(new SimpleAdapter(this, filas, android.R.layout.simple_list_item_2,
				new String[] { "titulo", "posicion" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
}
