/*
 * Draws a one-colour stroked rectangle just inside the canvas clip bounds on top of a
 * LinearLayout. The only constructor takes XML attributes, reads borderColor and borderWidth
 * through init, and builds the paint once, which onDraw then reuses.
 */
package com.alvafen.app.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvafen.R;

/**
 * LinearLayout that draws a stroked border around its clip bounds.
 */
public class BorderedLinearLayout extends LinearLayout
{
	private Paint strokePaint;
	private Rect rectClipBounds;

	public BorderedLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// LinearLayout skips onDraw by default when it has no background; this flag makes onDraw
		// run so the border appears.
		setWillNotDraw(false);
		init(attrs);
	}

	protected void init(AttributeSet attrs)
	{
		strokePaint = new Paint();

		// Defaults when the attributes are absent: a black stroke one pixel wide.
		int strokeColor = Color.BLACK;
		int strokeWidth = 1;

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BorderedLinearLayout);

		try
		{
			strokeColor = a.getColor(R.styleable.BorderedLinearLayout_borderColor, strokeColor);
			// Read as an int, so the width is a plain pixel count with no dimension unit
			// conversion.
			strokeWidth = a.getInt(R.styleable.BorderedLinearLayout_borderWidth, strokeWidth);
		}
		finally
		{
			// Recycled in finally so the TypedArray is returned even if a read throws.
			a.recycle();
		}

		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		// Reused on every draw as the target for getClipBounds.
		rectClipBounds = new Rect();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas)
	{

		canvas.getClipBounds(rectClipBounds);

		// Insets by one pixel from the clip's right and bottom edges; for clip bounds (0,0,100,50)
		// the stroke is drawn on (1,1,99,49).
		Rect rect = new Rect(1, 1, rectClipBounds.right - 1, rectClipBounds.bottom - 1);

		canvas.drawRect(rect, strokePaint);
	}

}
