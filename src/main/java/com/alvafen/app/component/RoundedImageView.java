/*
 * Clips an image view's drawing to a rounded rectangle, either with one radius for all corners or
 * with separate radii per corner. The XML constructor reads cornerRadius and four per-corner
 * radii. A negative corner radius throws, and any positive one switches onDraw to the per-corner
 * array. On each draw the path is rebuilt to the current size and applied as the clip before the
 * image is painted. setHasShadow only changes the alpha, 0.4 when on and 1 when off.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.alvafen.R;

public class RoundedImageView extends AppCompatImageView
{
	/**
	 * Fallback when cornerRadius is absent in XML, and the radius the Context-only constructor
	 * uses.
	 */
	public static float DEFAULT_RADIUS = 15;
	
	/**
	 * Corner radius (pixels)
	 */
	private float radius;
	

	/**
	 * Corner radius (pixels) for LT oriented corner
	 */
	private float leftTopCornerRadius;
	/**
	 * Corner radius (pixels) for RT oriented corner
	 */
	private float rightTopCornerRadius;
	/**
	 * Corner radius (pixels) for LB oriented corner
	 */
	private float leftBottomCornerRadius;
	/**
	 * Corner radius (pixels) for RB oriented corner
	 */
	private float rightBottomCornerRadius;
	
	/**
	 * Chooses the branch in onDraw: true uses mRadii, false uses the single radius.
	 */
	private boolean customCorners = false;
    private boolean hasShadow = false;

	/**
	 * Both are reused across draws; onDraw resets the path and resizes the rect each time.
	 */
	private Path clipPath;
	private RectF rect;
	/**
	 * Eight values, an x and y radius per corner in the order Path.addRoundRect expects: left-top,
	 * right-top, right-bottom, left-bottom.
	 */
	private float[] mRadii = {0, 0, 0, 0, 0, 0, 0, 0};
	

	/**
	 * customCorners stays false and mRadii stays all zeros here, so onDraw rounds every corner
	 * with DEFAULT_RADIUS; the per-corner fields set below do not take part in drawing.
	 */
	public RoundedImageView(Context context)
	{
		super(context);
        radius = DEFAULT_RADIUS;
        leftTopCornerRadius = 15;
        rightTopCornerRadius = 0;
        leftBottomCornerRadius = 15;
        rightBottomCornerRadius = 0;
        clipPath = new Path();
        rect = new RectF(0, 0, this.getWidth(), this.getHeight());
	}

	public RoundedImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		
		super(context, attrs, defStyle);

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedImageView);

		try
		{
			// cornerRadius keeps a fractional pixel value, while the corner radii below are
			// rounded to whole pixels.
			setRadius(a.getDimension(R.styleable.RoundedImageView_cornerRadius, DEFAULT_RADIUS));
			setLeftTopCornerRadius(a.getDimensionPixelSize(R.styleable.RoundedImageView_leftTopRadius, 0));
			setRightTopCornerRadius(a.getDimensionPixelSize(R.styleable.RoundedImageView_rightTopRadius, 0));
			setLeftBottomCornerRadius(a.getDimensionPixelSize(R.styleable.RoundedImageView_leftBottomRadius, 0));
			setRightBottomCornerRadius(a.getDimensionPixelSize(R.styleable.RoundedImageView_rightBottomRadius, 0));
            hasShadow = a.getBoolean(R.styleable.RoundedImageView_hasShadow, false);
			// Checked only after all four setters have run; the exception leaves construction, and
			// the finally block still recycles the array.
			if (getLeftTopCornerRadius()  < 0 
				|| getRightTopCornerRadius() < 0
				|| getLeftBottomCornerRadius() < 0
				|| getRightBottomCornerRadius() < 0 
			){
				throw new IllegalArgumentException("radius values cannot be negative.");
			}
			// Example: leftTopRadius 20 with the others 0 makes this true, so only the top-left
			// corner is rounded and cornerRadius is ignored.
			setCustomCorners(getLeftTopCornerRadius() > 0
			   || getRightTopCornerRadius() > 0
			   || getLeftBottomCornerRadius() > 0 
			   || getRightBottomCornerRadius() > 0
			);
			// Each corner value is repeated for x and y, giving {20,20,0,0,0,0,0,0} for the
			// example above.
			setRadii(new float[]{getLeftTopCornerRadius(),getLeftTopCornerRadius(),
								getRightTopCornerRadius(),getRightTopCornerRadius(),
								getRightBottomCornerRadius(),getRightBottomCornerRadius(),
								getLeftBottomCornerRadius(),getLeftBottomCornerRadius()});

			clipPath = new Path();
			rect = new RectF(0, 0, this.getWidth(), this.getHeight());
		}
		finally
		{

			a.recycle();
		}
	}

	
	
	/**
	 * ====================
	 * 
	 * Getter/Setter methods
	 * 
	 * ====================
	 */
	private void setCustomCorners(boolean customCorners)
	{
		this.customCorners = customCorners;
	}

	private void setLeftBottomCornerRadius(float leftBottomCornerRadius)
	{
		this.leftBottomCornerRadius = leftBottomCornerRadius;
	}

	private void setLeftTopCornerRadius(float leftTopCornerRadius)
	{
		this.leftTopCornerRadius = leftTopCornerRadius;
	}

	private void setRadii(float[] radii)
	{
		this.mRadii = radii;
	}

	private void setRadius(float radius)
	{
		this.radius = radius;
	}

	private void setRightBottomCornerRadius(float rightBottomCornerRadius)
	{
		this.rightBottomCornerRadius = rightBottomCornerRadius;
	}

	private void setRightTopCornerRadius(float rightTopCornerRadius)
	{
		this.rightTopCornerRadius = rightTopCornerRadius;
	}

	public float getLeftBottomCornerRadius()
	{
		return leftBottomCornerRadius;
	}

	public float getLeftTopCornerRadius()
	{
		return leftTopCornerRadius;
	}

	/**
	 * Returns the stored array itself; RoundedImageViewWithShadow reads it for its own clip.
	 */
	public float[] getRadii()
	{
		return mRadii;
	}

	public float getRadius()
	{
		return radius;
	}

	public float getRightBottomCornerRadius()
	{
		return rightBottomCornerRadius;
	}

	public float getRightTopCornerRadius()
	{
		return rightTopCornerRadius;
	}

	public boolean isCustomCorners()
	{
		return customCorners;
	}
    
	@Override
	protected void onDraw(Canvas canvas)
	{
			// Rebuilt each draw because the view's size can change between layouts.
			clipPath.reset();
			rect.set(0, 0, this.getWidth(), this.getHeight());
		if (isCustomCorners())
		{
			clipPath.addRoundRect(rect, getRadii(), Path.Direction.CW);
		}
		else
		{
			clipPath.addRoundRect(rect, getRadius(), getRadius(), Path.Direction.CW);
		}

		// Clipping before super.onDraw makes the image drawn next stay inside the rounded shape.
		canvas.clipPath(clipPath);

		super.onDraw(canvas);
	}

    /**
     * The XML hasShadow value is only stored by the constructor; alpha changes only through this
     * method.
     */
    public void setHasShadow(boolean hasShadow){
        this.hasShadow = hasShadow;
        if(hasShadow){
            setAlpha(0.4f);
        }else{
            setAlpha(1f);
        }
    }


}
