/*
 * Wraps a RoundedImageView, bound from layout rounded_shadow_image as item_thumbnail, inside a
 * RelativeLayout. onDraw clips this layout's own drawing to a rounded rectangle that reads the
 * child's radius. setHasShadow dims the child. The inflation and binding of roundedImageView
 * happen in the RoundedImageViewWithShadow_ subclass.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvafen.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.rounded_shadow_image)
public class RoundedImageViewWithShadow extends RelativeLayout
{
    /**
     * Null until the layout is inflated and bound; getImageView, onDraw and setHasShadow depend on
     * it being set.
     */
    @ViewById(R.id.item_thumbnail)
    protected RoundedImageView roundedImageView;
    
    /**
     * Has no setter and starts false, so onDraw takes the uniform-radius branch.
     */
    private boolean customCorners = false;

    private boolean hasShadow = false;

    private Path clipPath = new Path();
    /**
     * Reused across draws and resized to the current width and height in onDraw.
     */
    private RectF rect = new RectF();
    
   
    public RoundedImageViewWithShadow(Context context)
    {
        super(context);
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public RoundedImageViewWithShadow(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * ====================
     * 
     * Getter/Setter methods
     * 
     * ====================
     */
    
    public ImageView getImageView()
    {
        return roundedImageView;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        clipPath.reset();
        // Uses this layout's own size, while the radius comes from the child view.
        rect.set(0, 0, this.getWidth(), this.getHeight());
        if (customCorners)
        {
            clipPath.addRoundRect(rect, roundedImageView.getRadii(), Path.Direction.CW);
        }
        else
        {
            clipPath.addRoundRect(rect, roundedImageView.getRadius(),  roundedImageView.getRadius(), Path.Direction.CW);
        }

        // Clips everything super.onDraw draws for this layout to the rounded shape.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }

    /**
     * Changes the child's alpha and not this layout's, 0.4 when on and 1 when off; it throws if
     * called before roundedImageView is bound.
     */
    public void setHasShadow(boolean hasShadow)
    {
        this.hasShadow = hasShadow;
        if (hasShadow)
        {
            roundedImageView.setAlpha(0.4f);
        }
        else
        {
            roundedImageView.setAlpha(1f);
        }
    }

}
