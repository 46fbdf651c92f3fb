/*
 * Runs an Android settings screen that shows the preference hierarchy from XML, writes a fixed set
 * of default values on first start or when chosen from the options menu, and logs each setting
 * that changes. onCreate loads the preferences and fetches the default SharedPreferences store
 * that the screen's widgets persist to. The change listener is registered in onCreate and onResume
 * and unregistered in onPause and onDestroy, so logging happens only while the screen is in the
 * foreground. onStart treats a missing "store_login" key as a first run and calls defaultSettings,
 * which updates widgets and store together and commits once.
 */
package com.torvoria.android;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.torvoria.android.helper.Logger;

public class TorvoriaSettings extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set in onCreate; every later lifecycle method dereferences it, which works because the
	 * Activity lifecycle always runs onCreate before onStart, onResume, onPause and onDestroy.
	 */
	private SharedPreferences settings = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.getInstance().println("Settings", "onCreate");

		/* Load the settings overview */
		addPreferencesFromResource(R.xml.preferences);
		// PreferenceActivity widgets save to this default store, so the keys read and written here
		// are the same keys declared in the preference XML.
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menusettings, menu);
        return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, and any unlisted item id, returns true without passing the item to the
        // superclass.
        switch (item.getItemId()) {
        case R.id.ms_about:
            try {
            	// The cast requires the application object to be a MainHandler; a
            	// NameNotFoundException from the about dialog is only printed and the menu still
            	// reports the item as handled.
            	MainHandler handler = (MainHandler)getApplication();
		        handler.showAboutDialog(this);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
            break;
        case R.id.ms_defaults:
            defaultSettings();
            break;
        case R.id.ms_quit:
        	finish();
            break;
        }
        return true;
    }
    
	@Override
    protected void onStart() {
        super.onStart();
		Logger.getInstance().println("Settings", "onStart");
		// Check if this is the first run: if so, populate default settings
		if(!settings.contains("store_login")) {
			defaultSettings();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.getInstance().println("Settings", "onPause");
		// Stops logging while the screen is not visible; onResume registers the listener again.
		settings.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.getInstance().println("Settings", "onResume");
		settings.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.getInstance().println("Settings", "onDestroy");
		settings.unregisterOnSharedPreferenceChangeListener(this);
	}

	/* Methods */
	private void defaultSettings() {
		Logger.getInstance().println("Settings", "Setting default values");
		// All defaults go into one editor so that a single commit at the end writes them together.
		SharedPreferences.Editor se = settings.edit();
		try {
			// If the package lookup fails, only "version" is skipped and the remaining defaults
			// are still written.
			int version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
			se.putInt("version", version);
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
		}
		CheckBoxPreference cbp = (CheckBoxPreference)findPreference("login_layout");
		// Each block skips a preference that findPreference cannot find; it sets the widget first
		// and then stores the widget's own value, so the screen and the store agree.
		if(cbp != null) {
			cbp.setChecked(true);
			se.putBoolean("login_layout", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- login_layout: " + cbp.isChecked());
		}
		cbp = (CheckBoxPreference)findPreference("store_login");
		if(cbp != null) {
			cbp.setChecked(true);
			se.putBoolean("store_login", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- store_login: " + cbp.isChecked());
		}
		cbp = (CheckBoxPreference)findPreference("autologin");
		if(cbp != null) {
			cbp.setChecked(false);
			se.putBoolean("autologin", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- autologin: " + cbp.isChecked());
		}
		cbp = (CheckBoxPreference)findPreference("store_avatar");
		if(cbp != null) {
			cbp.setChecked(true);
			se.putBoolean("store_avatar", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- store_avatar: " + cbp.isChecked());
		}
		cbp = (CheckBoxPreference)findPreference("store_cache");
		if(cbp != null) {
			cbp.setChecked(true);
			se.putBoolean("store_cache", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- store_cache: " + cbp.isChecked());
		}
		cbp = (CheckBoxPreference)findPreference("net_allow");
		if(cbp != null) {
			cbp.setChecked(true);
			se.putBoolean("net_allow", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- net_allow: " + cbp.isChecked());
		}
		ListPreference lp = (ListPreference)findPreference("net_pref");
		if(lp != null) {
			// List values are strings and must match an entry in that list's values array in the
			// preference XML for the widget to show a selection.
			lp.setValue("3");
			se.putString("net_pref", lp.getValue());
			Logger.getInstance().println("Settings", "  -- net_pref: " + lp.getValue());
		}
		lp = (ListPreference)findPreference("codec_pref");
		if(lp != null) {
			lp.setValue("1");
			se.putString("codec_pref", lp.getValue());
			Logger.getInstance().println("Settings", "  -- codec_pref: " + lp.getValue());
		}
		cbp = (CheckBoxPreference)findPreference("use_bosh");
		if(cbp != null) {
			cbp.setChecked(false);
			se.putBoolean("use_bosh", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- use_bosh: " + cbp.isChecked());
		}
		cbp = (CheckBoxPreference)findPreference("use_tls");
		if(cbp != null) {
			cbp.setChecked(false);
			se.putBoolean("use_tls", cbp.isChecked());
			Logger.getInstance().println("Settings", "  -- use_tls: " + cbp.isChecked());
		}
		// commit writes synchronously and returns only after the whole batch has been saved.
		se.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Logger.getInstance().println("Settings", "Saving updated setting: "+ key);
		// Each branch assigns one of these and uses it only for that branch's log line.
		CheckBoxPreference cbp = null;
		ListPreference lp = null;
		if (key.equals("store_login")) {
			cbp = (CheckBoxPreference)findPreference("store_login");
			Logger.getInstance().println("Settings", "  -- store_login: " + cbp.isChecked());
		} else if (key.equals("login_layout")) {
			cbp = (CheckBoxPreference)findPreference("login_layout");
			Logger.getInstance().println("Settings", "  -- login_layout: " + cbp.isChecked());
		} else if (key.equals("autologin")) {
			cbp = (CheckBoxPreference)findPreference("autologin");
			Logger.getInstance().println("Settings", "  -- autologin: " + cbp.isChecked());
		} else if (key.equals("store_avatar")) {
			cbp = (CheckBoxPreference)findPreference("store_avatar");
			Logger.getInstance().println("Settings", "  -- store_avatar: " + cbp.isChecked());
		} else if (key.equals("store_cache")) {
			cbp = (CheckBoxPreference)findPreference("store_cache");
			Logger.getInstance().println("Settings", "  -- store_cache: " + cbp.isChecked());
		} else if (key.equals("net_allow")) {
			cbp = (CheckBoxPreference)findPreference("net_allow");
			Logger.getInstance().println("Settings", "  -- net_allow: " + cbp.isChecked());
		} else if (key.equals("net_pref")) {
			lp = (ListPreference)findPreference("net_pref");
			Logger.getInstance().println("Settings", "  -- net_pref: " + lp.getValue());
		} else if (key.equals("codec_pref")) {
			lp = (ListPreference)findPreference("codec_pref");
			Logger.getInstance().println("Settings", "  -- codec_pref: " + lp.getValue());
		} else if (key.equals("use_bosh")) {
			cbp = (CheckBoxPreference)findPreference("use_bosh");
			Logger.getInstance().println("Settings", "  -- use_bosh: " + cbp.isChecked());
		} else if (key.equals("use_tls")) {
			cbp = (CheckBoxPreference)findPreference("use_tls");
			Logger.getInstance().println("Settings", "  -- use_tls: " + cbp.isChecked());
		}
	}

}
