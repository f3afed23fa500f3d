/*
 * Singleton cache of user preferences: construction reads every PrefKeys value from the per-user
 * Preferences node, using the key's default when unset, and get and set touch only that map.
 * Values given to set are never persisted until save writes the whole map back and flushes.
 */
package com.evmerex.service;

import com.evmerex.TinyUmbrella;
import com.evmerex.service.enums.PrefKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

public class PreferencesService {
	private static Logger log = Logger.getLogger("TinyUmbrella");
	private static PreferencesService _instance = new PreferencesService();
	private Map<PrefKeys, String> prefMap = new HashMap<PrefKeys, String>();
	private Preferences prefs = Preferences.userNodeForPackage(TinyUmbrella.class);

	public static PreferencesService getInstance() {
		return _instance;
	}
	
	
	private PreferencesService() {
		try{prefs.sync();}catch(Exception e){}
		this.load();
	}
	
	private void load() {
		for (PrefKeys key : PrefKeys.values()) {
			String value = prefs.get(key.name(), key.getDefault());
			
			this.prefMap.put(key, value);
		}
	}
	
	public void save() {
		for (Map.Entry<PrefKeys, String> entry : this.prefMap.entrySet()) {			
			prefs.put(entry.getKey().name(), entry.getValue());
		}
		try {
			prefs.flush();
			prefs.sync();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "AHHH CANNOT SAVE");
		}
	}

	public String set(PrefKeys key, String value) {
		return this.prefMap.put(key, value);
	}
	
	public String get(PrefKeys key) {
		return this.get(key, null);
	}
	
	public String get(PrefKeys key, String defaultValue) {
		// load puts every PrefKeys value in the map, so defaultValue is not reached for them, even
		// when the stored value is null.
		return this.prefMap.containsKey(key) ? this.prefMap.get(key) : defaultValue;
	}
	
	public boolean getBoolean(PrefKeys key) {
		String value = this.get(key);
		// Case-insensitive match of true, on, 1, yes, enable or enabled; null, empty or anything
		// else is false, e.g. "Yes" gives true and "y" false.
		return value != null && value.length() > 0 ? value.toLowerCase().matches("(?:true|on|1|yes|enabled?)") : false;
	}
}
