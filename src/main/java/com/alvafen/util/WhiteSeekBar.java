/*
 * A text-overlay seek bar that maps its zero-based progress onto a white temperature range and
 * swaps its progress drawable when it is enabled or disabled. setTemperatureBounds must come
 * before setting or reading a temperature, since both shift progress by the stored minimum.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.alvafen.R;

public class WhiteSeekBar extends SeekBarWithText{
	
	private int minWhiteValue;
	private int maxWhiteValue;
	
	public WhiteSeekBar(Context context) {
		this(context, null);
	}
	
	public WhiteSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public WhiteSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getMinWhiteValue()
	{
		return minWhiteValue;
	}

	public int getTemperatureValue()
	{
		 int progress = getProgress();
		 
		 progress += minWhiteValue;
		 
		 return progress;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if(wrappedSeekbarChangeListener != null)
			wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
	}

	/**
	 * Copies the old drawable's bounds to the new one, so it draws at the same size before the
	 * next layout.
	 */
	@Override
	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		if( enabled )
		{
			Rect bounds = getProgressDrawable().getBounds();
			this.setProgressDrawable( getResources().getDrawable( R.drawable.temp_dimming ) );
			getProgressDrawable().setBounds( bounds );
		}
		else
		{
			Rect bounds = getProgressDrawable().getBounds();
			this.setProgressDrawable( getResources().getDrawable( R.drawable.led_dimming_disabled ) );
			getProgressDrawable().setBounds( bounds );
		}
		invalidate();
	}


	/**
	 * Example: min 2700 and max 6500 give bar max 3800; setTemperatureValue(4000) sets progress
	 * 1300, and getTemperatureValue returns 4000.
	 */
	public void setTemperatureBounds( int min, int max )
	{
		minWhiteValue = min;
		maxWhiteValue = max;
		
		int range = maxWhiteValue - minWhiteValue;
		
		setMax( range );
	}

	public void setTemperatureValue( int temperatureValue )
	{
		setProgress( temperatureValue - minWhiteValue );
	}
	
}
