/*
 * A SeekBar that draws a bold gray text label centred over its thumb and forwards its own change
 * events to one outside listener. The constructor sets the bar as its own listener through super.
 * The overridden setOnSeekBarChangeListener only stores the outside listener, which the three
 * callbacks pass events to. onSizeChanged picks a font size from the view width, setOverlayText
 * stores the label and asks for a redraw, and onDraw places the label from the current progress.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarWithText extends SeekBar implements SeekBar.OnSeekBarChangeListener{
	private static final String SAMPLE_TEXT = "0000"; // Used to get a max size of Text
	private static final int MAX_FONT_SIZE = 44;
	private static final int MIN_FONT_SIZE = 32;
	private static final int TEXT_MARGIN = 50;
	private static final int LEFT_PLUS_RIGHT_TEXT_MARGINS = TEXT_MARGIN * 2;

	protected Paint textPaint;
	protected String overlayText = "";
	
	protected OnSeekBarChangeListener wrappedSeekbarChangeListener;
	
	public SeekBarWithText(Context context) {
		this(context, null);
	}
	
	public SeekBarWithText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SeekBarWithText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Goes through super because this class's own setOnSeekBarChangeListener only stores a
		// listener to forward to; calling it here would leave the base bar with no listener.
		super.setOnSeekBarChangeListener(this);
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.LEFT);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// With no label, or while disabled, only the bar itself is drawn.
		if (overlayText.length() == 0 || !isEnabled()) 
			return;

		canvas.save();
		// how far along bar?
        int thumbPos = ((getWidth() - 2 * getThumbOffset()) * getProgress() / getMax()) + getThumbOffset();
        // adjust for middle
        int textAdjustment  = (int) textPaint.measureText(overlayText) / 2;

        // Text is centred vertically in the view and starts half its measured width left of the
        // thumb, so it is centred over it.
        float textBaseline = (getHeight() - textPaint.descent() - textPaint.ascent()) / 2;
        // Example: width 500, thumb offset 25, progress 50 and max 100 give thumbPos 450*50/100+25
        // = 250, and an 80 px wide label starts at x 210.
        canvas.drawText(overlayText,(float) (thumbPos - textAdjustment), textBaseline, textPaint); 
        canvas.restore();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		if(wrappedSeekbarChangeListener != null)
			wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Leaves 50 px on each side, so a 300 px wide view allows 200 px of text; until the first
		// size change the paint keeps its default size.
		int maxTextWidth = w - LEFT_PLUS_RIGHT_TEXT_MARGINS;
		setFontSmallEnoughToFit( maxTextWidth);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(wrappedSeekbarChangeListener != null)
			wrappedSeekbarChangeListener.onStartTrackingTouch(seekBar);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(wrappedSeekbarChangeListener != null)
			wrappedSeekbarChangeListener.onStopTrackingTouch(seekBar);
	}
	
	/**
	 * Starts at 44 and steps down by one until the four-digit sample fits or the size reaches 32,
	 * so at 32 the sample may still be wider than the limit.
	 */
	protected void setFontSmallEnoughToFit(int maxTextWidth) {
		int fontSize = MAX_FONT_SIZE;
		textPaint.setTextSize(fontSize);
		float textWidth = textPaint.measureText(SAMPLE_TEXT); 

		while (textWidth > maxTextWidth && fontSize > MIN_FONT_SIZE) {
			fontSize--;
			textPaint.setTextSize(fontSize);
			textWidth = textPaint.measureText(SAMPLE_TEXT); 
		}
			
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// Replaces any earlier outside listener; passing null stops forwarding.
		this.wrappedSeekbarChangeListener = l;
	}

	/**
	 * The value must not be null, because onDraw calls length() on it.
	 */
	public void setOverlayText(String value) {
		overlayText = value;
		invalidate();
	}
}
