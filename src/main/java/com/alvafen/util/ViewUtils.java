/*
 * Static helpers for focus-dependent EditText hints, dp and pixel conversion, and enabling or
 * disabling either one view with a dimmed look or a whole view tree.
 */
package com.alvafen.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alvafen.app.AviOnApplication;
import com.alvafen.utilities.misc.KeyboardUtils;

public class ViewUtils
{
	
	protected static final float NO_ALPHA = 1.0f;
	protected static final float DISABLED_ALPHA = 0.4f;
	
	/**
	 * Sets the hint to match the current focus, then installs a focus listener that replaces any
	 * earlier one. On focus the listener clears the hint and shows the keyboard.
	 */
	public static void customHint( final EditText customHintEditText, final String hint )
	{
		if( customHintEditText.hasFocus() )
		{
			customHintEditText.setHint( "" );
		}
		else
		{
			customHintEditText.setHint( hint );
		}

		customHintEditText.setOnFocusChangeListener
		(
			new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange( View view, boolean hasFocus )
				{
					if( hasFocus )
					{
						customHintEditText.setHint( "" );
						
						KeyboardUtils.showKeyboard( AviOnApplication.getInstance(), customHintEditText );
					}
					else customHintEditText.setHint( hint );
				}
			}
		);
	}

	public static int dpToPixels( Context context, int dp )
	{
		// Uses horizontal dpi over 160: at 320 xdpi each dp is 2 px, so 10 dp gives 20.
		float densityDpi = context.getResources().getDisplayMetrics().xdpi;
		float pixelsPerDp = densityDpi / 160;
		int pixels = Math.round( dp * pixelsPerDp );

		return pixels;
	}
	
	/**
	 * A null view is ignored; disabling also sets alpha 0.4, and enabling sets alpha 1.
	 */
	public static void enableDisableView( View view, boolean status )
	{
		if( view != null )
		{
			view.setEnabled( status );
			enableDisableViewAppearance( view, status );
		}
	}
	
	private static void enableDisableViewAppearance( View view, boolean status )
	{
		if( view != null )
		{
			if( status ) view.setAlpha( ViewUtils.NO_ALPHA );
			else view.setAlpha( ViewUtils.DISABLED_ALPHA );
		}
	}

	public static int pixelsToDp(Context context, int pixels)
	{
		float densityDpi = context.getResources().getDisplayMetrics().xdpi;
		float pixelsPerDp = densityDpi / 160;
		// Inverse of dpToPixels with rounding: 45 px at 2 px per dp is 22.5, which rounds to 23.
		int dp = Math.round( pixels / pixelsPerDp );

		return dp;
	}
	
	/**
	 * Changes only the enabled flag on the view and every descendant, not alpha; the view must not
	 * be null.
	 */
	public static void setEnabledRecursive( View view, boolean enabled )
	{
		view.setEnabled( enabled );

		if( view instanceof ViewGroup )
		{
			ViewGroup viewGroup = (ViewGroup) view;

			for( int index = 0; index < viewGroup.getChildCount(); index++ )
			{
				View child = viewGroup.getChildAt( index );
				setEnabledRecursive( child, enabled );
			}
		}
	}
}
