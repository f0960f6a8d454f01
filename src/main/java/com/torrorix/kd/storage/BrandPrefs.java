/*
 * Stores one brand list string in a private SharedPreferences file named by the caller and returns
 * an empty string when it is unset. clearBrands wipes every key in that file, not only the brand
 * key.
 */
package com.torrorix.kd.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class BrandPrefs {
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;

	public BrandPrefs(Context context, String prefsName) {
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		edit = prefs.edit();
	}

	public String getBrands() {
		return prefs.getString("rclistData_brands", "");
	}

	public void setBrands(String brands) {
		edit.putString("rclistData_brands", brands);
		edit.commit();
	}
	
	public void clearBrands() {
		edit.clear();
		edit.commit();
	}

}
