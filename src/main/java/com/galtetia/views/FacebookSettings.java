/*
 * Preference screen with two Facebook checkboxes, one to remember the account and one to share
 * comments, plus a login button. onCreate loads prefs first, then uploadConfig copies the stored
 * values into pulsado and pulsadoCompartir, and only then are the checkboxes initialised from
 * those flags, so this order is required. Clicks flip the flags. save writes back only the values
 * that differ from what is stored, and it runs on the save item, on back, home and "atras" before
 * the screen closes. The login button is handed to the shared FacebookInstance, and activity
 * results are passed on to the active Facebook Session.
 */
package com.galtetia.views;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.facebook.android.FacebookButtonPreference;
import com.facebook.android.FacebookInstance;
import com.galtetia.store.Preferences;

public class FacebookSettings extends SherlockPreferenceActivity 
{
	private CheckBoxPreference check, checkCompartir;
	/**
	 * Flags mirror the two checkboxes and are seeded by uploadConfig before the boxes are built.
	 */
	private boolean pulsado, pulsadoCompartir;
	private Preferences prefs;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle icicle)
	{
		setTheme(com.slidingmenu.lib.R.style.Theme_Sherlock);
		super.onCreate(icicle);
		addPreferencesFromResource(com.galtetia.makeapp.R.layout.facebook_settings);
		setTitle(com.galtetia.makeapp.R.string.facebook_preferences_title);
		//inicializar las propiedades del navbar

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		this.prefs = Preferences.getInstance(this);
		this.uploadConfig();
		this.initCheckbox();
		this.initCheckboxShareOnFacebookComments();
		this.initFacebookButton();
	}

	// -------- INICIAR CHECKBOX Y ACTUALIZAR CONFIGURACIÓN --------------------
	/**
	 * Método para iniciar el checkbox y actualizar la configuración.
	 */
	private void initCheckbox()
	{
		this.check = (CheckBoxPreference) findPreference("recordarFacebook");
		this.check.setChecked(pulsado);
		// The click handler flips the flag and sets the box to match, keeping both in step, and
		// returns true to mark the click as handled.
		this.check.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				pulsado = !pulsado;
				check.setChecked(pulsado);
				return true;

			}
		});
	}
	// -------------------------------------------------------------------------
	
	// ---------- INICIAR CHECKBOX PARA COMPARTIR COMENTARIOS POR FACEBOOK -----------------
	
	private void initCheckboxShareOnFacebookComments()
	{
		// Same pattern as initCheckbox, for the "compartirComentariosFacebook" preference.
		this.checkCompartir = (CheckBoxPreference) findPreference("compartirComentariosFacebook");
		this.checkCompartir.setChecked(pulsadoCompartir);
		this.checkCompartir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference)
			{
				pulsadoCompartir = !pulsadoCompartir;
				checkCompartir.setChecked(pulsadoCompartir);
				return true;

			}
		});
	}
	// -------------------------------------------------------------------------
	
	private void initFacebookButton()
	{
		FacebookButtonPreference fbp = (FacebookButtonPreference) this.findPreference("loginFacebookButton");
		// The shared Facebook instance receives this activity, the prefs loaded in onCreate and
		// the login button from the preference, so prefs must be set before this runs.
		FacebookInstance.getInstance(this).setActivity(this);
		FacebookInstance.getInstance(this).setPrefs(prefs);
		FacebookInstance.getInstance(this).setLoginButton(fbp.getFacebookButton());
	}
	
	private void uploadConfig()
	{
		this.pulsado = this.prefs.getSaveFacebookAccount();
		this.pulsadoCompartir = this.prefs.getShareFacebookMessage();
	}
	
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// Inflates the menu with the "atras" and save items handled in onMenuItemSelected.
		getSupportMenuInflater().inflate(com.galtetia.makeapp.R.menu.menupreferences2, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case android.R.id.home:
			// Leaving through home or "atras" saves first, so changes are kept without pressing
			// save.
			save();
			salir();
			return true;
		
		case com.galtetia.makeapp.R.id.atras_menupref2:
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

	// ------------ MÉTODO PARA GUARDAR LA CONFIGURACIÓN ------------------------
	private void save() 
	{
		//Guarda la opción del checkbox de recordar a usuario en Facebook
		this.pulsado = this.check.isChecked();
		// The stored value is written only when the box differs from it, so an unchanged setting
		// causes no write.
		if(this.pulsado!=this.prefs.getSaveFacebookAccount())
			this.prefs.setSaveFacebookAccount(this.pulsado);
		
		//Guarda la opción para permitir compartir comentarios por Facebook
		this.pulsadoCompartir = this.checkCompartir.isChecked();
		if(this.pulsadoCompartir!=this.prefs.getShareFacebookMessage())
			this.prefs.setShareFacebookMessage(this.pulsadoCompartir);
	}
	// -------------------------------------------------------------------------
	
	
	// ------------------ MÉTODO DE SALIDA -------------------------------------
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key is consumed so that saving always happens before the screen closes.
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_BACK:
			save();
			salir();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void salir() 
	{
		this.finish();
	}
	//-------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() 
	{
		// References are cleared before super.onDestroy; drawables are unbound afterwards,
		// starting from the content root.
		cleanFacebookSettings();
		super.onDestroy();
		//DELETE THE BACKGROUND IMAGES
		unbindDrawables(findViewById(android.R.id.content));
	}

	private void unbindDrawables(View view) 
	{
        if(view!=null)
        {
	        if (view.getBackground() != null) {
	            view.getBackground().setCallback(null);
	        }
	        if (view instanceof ViewGroup) 
	        {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
		        {
		            unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		        // AdapterView does not support removeAllViews, so only its children are visited.
		        if (!(view instanceof AdapterView))
		        	((ViewGroup) view).removeAllViews();
	        }
        }
    }
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    Session session = Session.getActiveSession();
	    // The login flow's result reaches the Facebook session only when one is active; if there
	    // is none, the result is ignored.
	    if (session != null)
	        session.onActivityResult(this, requestCode, resultCode, data);
	}
	
	private void cleanFacebookSettings() 
	{
		this.prefs = null;
		this.check = null;
		this.checkCompartir = null;
	}
}
