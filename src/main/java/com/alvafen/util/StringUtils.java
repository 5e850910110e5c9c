/*
 * Static string helpers: a blank check that trims first, first-letter capitalisation, and
 * null-to-default substitution.
 */
package com.alvafen.util;

import com.google.common.base.Strings;

public class StringUtils
{
	
	public static final String EMPTY = "";
	
	/**
	*	Returns true if value is null, or the empty string (or all whitespace).
	*/
	public static final boolean isNullOrEmpty( String value )
	{
		value = ( value != null ) ? value.trim() : null;
		boolean isEmpty = Strings.isNullOrEmpty( value );
		
		return isEmpty;
	}
	
	public static final String upcaseFirstLetter( String value )
	{
		// Throws on an empty string, and capitalises before trimming, so " ab" comes back as "ab".
		value = new StringBuffer().append( Character.toUpperCase(value.charAt(0)) ).append( value.substring(1) ).toString();
		value = value.trim();
		
		return value;
	}
   
    public static String nullToDefault( String value, String defaultValue )
    {
    	String retVal = ( value == null ) ? defaultValue : value;
    	
    	return retVal;
    }
}
