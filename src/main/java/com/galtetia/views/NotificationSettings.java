/*
 * Shows a settings screen whose checkbox turns push notifications on or off, plus an entry that
 * opens the notification list. The checkbox state lives in pulsado, which is loaded from the
 * Preferences singleton at creation and flipped on each click. Nothing is stored until save runs,
 * from the save or back menu items, the home arrow, or the hardware Back key. save writes the flag
 * only when it differs from the stored value and a connection is reported.
 */
package com.galtetia.views;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.store.Preferences;
import com.galtetia.views.fragments.PullToRefreshNotificationDetailSherlock;
import com.slidingmenu.lib.R;

public class NotificationSettings extends SherlockPreferenceActivity {

	private boolean pulsado;

	private CheckBoxPreference check;

	private Preferences prefs;

	@Override
	public void onCreate(Bundle icicle) {
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(icicle);
		addPreferencesFromResource(com.galtetia.makeapp.R.layout.notifications_settings);

		setTitle(com.galtetia.makeapp.R.string.settings_push_setup);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		prefs = Preferences.getInstance(this);

		// Must run after prefs is assigned and before initCheckbox, because the checkbox's initial
		// tick is taken from pulsado.
		uploadConfig();

		initCheckbox();

		initList();

	}

	/**
	 * Inicializa los Checkbox
	 */
	private void initCheckbox() {

		check = (CheckBoxPreference) findPreference("activarNotificaciones");
		check.setChecked(pulsado);
		check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference arg0) {
				// Flips the in-memory flag and sets the checkbox to match, so the two stay equal;
				// returning true marks the click as handled.
				pulsado = !pulsado;
				check.setChecked(pulsado);
				return true;
			}
		}

		);
	}

	/**
	 * Inicializa la Lista de preferencias para las notificaciones
	 */
	private void initList() {

		PreferenceScreen pscr = (PreferenceScreen) findPreference("notificationList");

		Intent lista = new Intent(this, PullToRefreshNotificationDetailSherlock.class);
		// Tapping the notificationList entry starts this intent.
		pscr.setIntent(lista);
	}

	/**
	 * Se leen todos los parametros relevantes.
	 */
	private void uploadConfig() {
		//Se obtiene del almacenamiento si esta o no activado.
		pulsado = prefs.getC2DMActivated();
	}

	// --------------------- Menu de Opciones ---------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.menupreferences2, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

			// The back item and the home arrow both save before finishing, so leaving this way
			// keeps a pending change.
			case com.galtetia.makeapp.R.id.atras_menupref2:
			case android.R.id.home:
				save();
				salir();
				return true;

			case com.galtetia.makeapp.R.id.save_menupref2:
				save();
				return true;

			default:
				return super.onMenuItemSelected(featureId, item);
		}

	}

	/**
	 * Guarda las opciones del usuario.
	 */
	private void save() {

		final int TOAST_DURATION = Toast.LENGTH_LONG;//Duracion del Toast.

		//Cambio la variable de las Notificaciones.
		pulsado = check.isChecked();

		//Comprueba si se a modificado la configuracion inicial.
		if (pulsado != prefs.getC2DMActivated()) {
			//Si hay Conexion a Internet se realizan las operaciones de Registro y Des-Registro. 
			if (prefs.getStatus()) {
				// Example: the stored value is false and the user ticks the box, so pulsado is
				// true and differs; if getStatus is true, the register toast shows and true is
				// stored.
				if (pulsado) {
					Toast.makeText(this, com.galtetia.makeapp.R.string.push_start_register_toast,
							TOAST_DURATION).show();
				}else {
					Toast.makeText(this, com.galtetia.makeapp.R.string.push_start_unregister_toast,
							TOAST_DURATION).show();
				}
				
				prefs.setC2DMActivated(pulsado);
			}else {
				// With no connection the stored flag stays unchanged, even though the checkbox
				// shows the new choice.
				prefs.messageError();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back saves, then finishes, and returns true, so the default back handling is skipped.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			save();
			salir();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Sale de la activity
	 */
	private void salir() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
