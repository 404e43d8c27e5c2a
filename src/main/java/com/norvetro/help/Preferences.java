/*
 * Wraps SharedPreferences files, opened by name in MODE_PRIVATE, with typed writers and readers.
 * Each writer puts one value, commits it, then reads it back through the matching getXPref reader.
 * The writer repeats the write until the two agree, so it returns only after the value reads back
 * equal, and it then always returns true. The getXPreferences readers take a default from the
 * caller, while the getXPref readers use fixed defaults: "", 0, 0 and true.
 */
package com.norvetro.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class Preferences {
	
	/**
	 * @param context - активность
	 * @param name - название хранилища
	 * @param key - ключ параметра
	 * @param s - значение строки
	 * @param i - значение целого числа
	 * @param l - значение длинного числа
	 * @param b - значение "правда/ложь"
	 */
	
	
	
	//запись строкового параметра
	public static boolean setStringPreferences(Context context, 
			String name,  String key, String s) {
		boolean isSave = true;
		// Each pass reopens the file and makes a fresh editor, so a retry writes the value again
		// from scratch.
		while(isSave) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	    Editor edit = sPref.edit();
	    edit.putString(key, s);
	    edit.commit();
	    String test = getStringPref(context, name, key);
	    // null removes the key, which reads back as ""
		if(test.equals(s == null ? "" : s)) {
			isSave = false;
		}}
	    return true;
	}
	
	//запись целого параметра
	public static boolean setIntPreferences(Context context, String name, String key, int i) {
		boolean isSave = true;
		while(isSave) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	    Editor edit = sPref.edit();
	    edit.putInt(key, i);
	    edit.commit();
	    int test = getIntPref(context, name, key);
		if(test == i) {
			isSave = false;
		}}
	    return true;
	}
	
	//запись длинного числа	
	protected static boolean setLongPreferences(Context context, 
			String name, String key,	long l) {
		boolean isSave = true;
		while(isSave) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	    Editor edit = sPref.edit();
	    edit.putLong(key, l);
	    edit.commit();
	    long test = getLongPref(context, name, key);
		if(test == l) {
			isSave = false;
		}}
	    return true;
	}
	
	protected static boolean setBooleanPreferences(Context context, String name, String key,
			boolean b) {
		boolean isSave = true;
		while(isSave) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	    Editor edit = sPref.edit();
	    edit.putBoolean(key, b);
	    edit.commit();
	    // getBooleanPref defaults to true, so a missing key reads back as true; writing false ends
	    // the loop only once false is stored.
	    boolean test = getBooleanPref(context,name,key);
		if(test == b) {
			isSave = false;
		}	}
	    return true;
	}
	
	//получение строкового параметра
	
	public static String getStringPreferences(Context activity, String name, 
			String key, String none_available) {
		SharedPreferences sPref;
		sPref = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
		// Returns none_available only when key is absent; a key stored under another type makes
		// getString throw ClassCastException.
		return sPref.getString(key, none_available);
	}
	
	//получение целого числа
	public static int getIntPreferences(Context activity, String name, 
			String key, int none_available) {
		SharedPreferences sPref;
		sPref = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
		return sPref.getInt(key, none_available);
	}
	
	//получение длинного числа
	public static long getLongPreferences(Context activity, String name, 
			String key, int none_available) {
		SharedPreferences sPref;
		sPref = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
		// The default arrives as an int and is widened to long, so a default outside the int range
		// can't be given here.
		return sPref.getLong(key, none_available);
	}
	
	//получение Boolean
	public static boolean getBooleanPreferences(Context activity, String name, 
			String key, boolean none_available) {
		SharedPreferences sPref;
		sPref = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
		return sPref.getBoolean(key, none_available);
	}
	
	public static String getStringPref(Context context, String name, 
			String key) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// Missing strings read as an empty string, and setStringPreferences relies on that when it
		// compares after a null write.
		return sPref.getString(key, "");
	}
	
	public static int getIntPref(Context context, String name, 
			String key) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return sPref.getInt(key, 0);
	}
	
	public static long getLongPref(Context context, String name, 
			String key) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		return sPref.getLong(key, 0);
	}
	
	public static boolean getBooleanPref(Context context, String name, 
			String key) {
		SharedPreferences sPref;
		sPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// Missing booleans read as true here, unlike getBooleanPreferences, where the caller picks
		// the default.
		return sPref.getBoolean(key, true);
	}

}
