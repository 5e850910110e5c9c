/*
 * Static helpers that read, write, test and remove single values in the app's private
 * SharedPreferences file, which is named after the package. Every call fetches the preferences
 * again through AviOnApplication.getInstance(), so the application instance must exist before any
 * helper runs. Each write opens a new editor, applies one change and calls commit(), which writes
 * synchronously; its boolean result is dropped. Java picks the overload from the static type of
 * the default or value argument.
 */
package com.alvafen.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alvafen.app.AviOnApplication;

public final class SharedPreferencesUtils
{
	/**
	 * Package-private, so other classes in com.alvafen.util can read them.
	 */
	static final String OLD_1_11_0_TRANSFORMATION = "AES/GCM/NoPadding";
	static final String OLD_1_11_0_IV_SUFFIX = "_IV";
	/**
	 * Each transformation string is followed by the IV key suffix that goes with it.
	 */
	static final String TRANSFORMATION = "AES/OFB/NoPadding";
	static final String IV_SUFFIX = "_IV_420";

	private static SharedPreferences.Editor getEditor()
	{
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		
		return editor;
	}
	
	private static SharedPreferences getSharedPreferences()
	{
		Application application = AviOnApplication.getInstance();
		SharedPreferences sharedPreferences = application.getSharedPreferences( application.getPackageName(), Context.MODE_PRIVATE );
		
		return sharedPreferences;
	}

	public static boolean hasKey( String key )
	{
		return hasPreference( key );
	}
	
	public static boolean hasPreference( String key )
	{
		// True whatever type of value is stored under the key.
		return getSharedPreferences().contains( key );
	}
	
	/**
	 * Returns the default when the key is absent, and throws ClassCastException when the key holds
	 * a non-string value.
	 */
	public static String loadPreference( String key, String defaultValue )
	{
		String retVal = getSharedPreferences().getString( key, defaultValue );
	
	    return retVal;
	}
	
	public static void removePreference( String key )
	{
		SharedPreferences.Editor preferencesEditor = getEditor();
		preferencesEditor.remove( key );
		preferencesEditor.commit();
	}

    public static void savePreference( String key, String value )
	{
		SharedPreferences.Editor preferencesEditor = getEditor();
		preferencesEditor.putString( key, value );

		preferencesEditor.commit();
	}

    /**
     * Null when the key is absent.
     */
    public static String loadPreference( String key )
	{
		SharedPreferences sharedPreferences = getSharedPreferences();
		String preference = sharedPreferences.getString( key, null );
	
	    return preference;
	}
    
    /**
     * The Boolean default is unboxed for getBoolean, so a null default throws
     * NullPointerException; the Long, Integer and Float loads behave the same way.
     */
    public static Boolean loadPreference( String key, Boolean value )
	{
		SharedPreferences sharedPreferences = getSharedPreferences();
		Boolean retVal = sharedPreferences.getBoolean( key, value );
	
	    return retVal;
	}
    
    public static Long loadPreference( String key, Long value )
	{
		SharedPreferences sharedPreferences = getSharedPreferences();
	
		Long retVal = sharedPreferences.getLong( key, value );
	
	    return retVal;
	}
    
    /**
     * A null value throws NullPointerException when unboxed, as do the Integer, Long and Float
     * saves.
     */
    public static void savePreference( String key, Boolean value )
	{
		SharedPreferences.Editor preferencesEditor = getEditor();
		preferencesEditor.putBoolean( key, value );

		preferencesEditor.commit();
	}
    
    public static Integer loadPreference( String key, Integer value )
	{
		SharedPreferences sharedPreferences = getSharedPreferences();
		Integer retVal = sharedPreferences.getInt( key, value );
	
	    return retVal;
	}
    
    public static Float loadPreference( String key, Float value )
	{
		SharedPreferences sharedPreferences = getSharedPreferences();
		Float retVal = sharedPreferences.getFloat( key, value );
	
	    return retVal;
	}
    
    public static void savePreference( String key, Integer value )
	{
		SharedPreferences.Editor preferencesEditor = getEditor();
		
		preferencesEditor.putInt( key, value );
	
		preferencesEditor.commit();
	}
    
    public static void savePreference( String key, Long value )
	{
		SharedPreferences.Editor preferencesEditor = getEditor();
		
		preferencesEditor.putLong( key, value );
	
		preferencesEditor.commit();
	}
    
	public static void savePreference( String key, Float value )
	{
		SharedPreferences.Editor preferencesEditor = getEditor();
		preferencesEditor.putFloat( key, value );

		preferencesEditor.commit();
	}
}
