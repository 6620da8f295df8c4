/*
 * Reads and writes string values in one private SharedPreferences file named after the package,
 * opened on first use and kept in a static field. AppUtil.init must already have run, since the
 * file name comes from it.
 */
package com.dalrevia.toko.app.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PrefUtil {
	private static final String logTag = PrefUtil.class.getSimpleName();
	
	private static String prefsName = null;
	private static HashMap<String, Object> cache = null;
	private static SharedPreferences prefs;

    public static SharedPreferences getPreferences(Context context){
        // The first Context given opens the file; contexts passed later are not used to reopen it.
        if(prefs == null){
        	prefsName = AppUtil.getInstance().getPackageName();
            prefs = context.getSharedPreferences(
            		prefsName, Context.MODE_PRIVATE);
        }
        return prefs;
    }
    
    public static boolean putString(Context con, String key, String value) {
    	
        try {
            SharedPreferences.Editor editor = getPreferences(con).edit();
            
            editor.putString(key, value);
            // commit writes synchronously. A failed write or any exception makes putString
            // return false.
            return editor.commit();
        } catch (Exception e) {
        }
        
        return false;
    }

    public static String getString(Context con, String key) {
    	
        try {
        	// A missing key and any exception both give an empty string, never null.
        	return getPreferences(con).getString(key, "");
        } catch (Exception e) {
        }
        
        return "";
    }

	public static boolean contains(Context context, String key) {
		 // Unlike the other methods, exceptions are not caught here.
		 return getPreferences(context).contains(key);
	}
	
}
