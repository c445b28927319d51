/*
 * Shows two Twitter checkbox preferences and a login button preference. Stored values are loaded
 * into pulsado and pulsadoCompartir before the checkboxes are built. Each click flips a field and
 * its box, and the values reach Preferences only through save. save runs on the back key, the save
 * item, home and the back item. initTwitterButton configures the shared TwitterInstance with this
 * activity, its preferences, setOnlyAuth(true) and the button.
 */
package com.galtetia.views;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.twitter.android.TwitterButtonPreference;
import com.twitter.android.TwitterInstance;

/**
 * Preferencias de Twitter de la aplicacion
 */
public class TwitterSettings extends SherlockPreferenceActivity {
	private Preferences prefs;
	private CheckBoxPreference check;
	private CheckBoxPreference checkCompartir;
	private boolean pulsado;
	private boolean pulsadoCompartir;
		
	@Override
	public void onCreate(Bundle icicle) {
		setTheme(com.slidingmenu.lib.R.style.Theme_Sherlock);
		super.onCreate(icicle);
		addPreferencesFromResource(R.layout.twitter_settings);
		setTitle(R.string.twitter_preferences_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		prefs = Preferences.getInstance(this);
		
		// Must run before the init methods, which copy pulsado and pulsadoCompartir into the
		// checkboxes.
		uploadConfig();
			
		initCheckbox();
		
		initCheckboxShareOnTwitterComments();
		
		initTwitterButton();
	}
	
	/**
	 * Inits the checkbox
	 */
	private void initCheckbox() {
		// Check mark rememberTwitter
		check = (CheckBoxPreference) findPreference("recordarTwitter");
		check.setChecked(pulsado);
		check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true stops the preference's own toggle, so the box changes only
				// through this handler. Nothing is stored until save runs.
				TwitterSettings.this.pulsado = !TwitterSettings.this.pulsado;
				TwitterSettings.this.check.setChecked(pulsado);
				return true;
			}
		});
	}
	
	/**
	 * Inits the checkbox
	 */
	private void initCheckboxShareOnTwitterComments() {
		// Check mark prompt comment on Twitter
		checkCompartir = (CheckBoxPreference) findPreference("compartirComentariosTwitter");
		checkCompartir.setChecked(pulsadoCompartir);
		checkCompartir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same pattern as the remember checkbox: the field is toggled, then pushed to the
				// box.
				TwitterSettings.this.pulsadoCompartir = !TwitterSettings.this.pulsadoCompartir;
				TwitterSettings.this.checkCompartir.setChecked(pulsadoCompartir);
				return true;
			}
		});
	}
	
	/**
	 * Creates the Twitter button to manage user account 
	 */
	private void initTwitterButton() {
		TwitterButtonPreference tbp = (TwitterButtonPreference)findPreference("loginTwitterButton");
		// All four calls configure the same shared instance returned by getInstance(this).
		TwitterInstance.getInstance(this).setActivity(this);
		TwitterInstance.getInstance(this).setPrefs(prefs);
		TwitterInstance.getInstance(this).setOnlyAuth(true);
		TwitterInstance.getInstance(this).setShareOnTwitterButton(tbp.getTwitterButton());
	}
	
	/**
	 * Loads the values that the user has stored.
	 */
	private void uploadConfig() {
		pulsado = prefs.getSaveTwitterAccount();
		pulsadoCompartir = prefs.getShareTwitterMessage();
	}

	// Pulsar el boton de retroceder del movil
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ok;
		
		// Back always saves and then closes; it never reaches default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Guardar la preferencia antes de destruir la actividad
			save();
			// Salir de la actividad
			salir();
			ok = true;
		}
		else {
			ok = super.onKeyDown(keyCode, event);
		}
		
		return ok;
	}	
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menupreferences2, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ok = true;
		
		switch (item.getItemId()) {
			// Saves but keeps the activity open.
			case R.id.save_menupref2:
				// Guardar la preferencia
				save();
				break;
	
			// The action bar home arrow behaves exactly like the back menu item.
			case android.R.id.home:
			case R.id.atras_menupref2:
				// Guardar la preferencia
				save();
				// Salir de la actividad
				salir();
				break;
	
			default:
				ok = super.onMenuItemSelected(featureId, item);
		}
				
		return ok;
	}	
	
	/**
	 * Saves the checkbox preferences.
	 */
	private void save() {
		// Reads the boxes and writes only values that differ from the stored ones, so an unchanged
		// screen triggers no write.
		pulsado = check.isChecked();
		pulsadoCompartir = checkCompartir.isChecked();
		if (pulsado != prefs.getSaveTwitterAccount()) {
			prefs.setSaveTwitterAccount(pulsado);
		}
		if (pulsadoCompartir != prefs.getShareTwitterMessage()) {
			prefs.setShareTwitterMessage(pulsadoCompartir);
		}
	}

   /**
    * Leaves the activity.
    */
	private void salir() {
		// Cerrar esta actividad
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Drops the preference and checkbox references before super.onDestroy and the drawable
		// unbinding.
		cleanTwitterSettings();
		super.onDestroy();
		unbindDrawables(findViewById(android.R.id.list));
	}
	
	/**
	 * Libera recursos al destruir la activity.
	 */
	private void unbindDrawables(View view) {
		// Walks depth-first: it detaches each background's callback, recurses into the children,
		// then removes them from the group unless it is an adapter view. A null view does nothing.
		if (view != null) {
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}
				if (!(view instanceof AdapterView)) {
					((ViewGroup) view).removeAllViews();
				}
			}
		}
	}
	
	/**
	 * Frees the view when destroy this activity.
	 */
	private void cleanTwitterSettings() {
		prefs = null;
		check = null;
		checkCompartir = null;
	}
}
