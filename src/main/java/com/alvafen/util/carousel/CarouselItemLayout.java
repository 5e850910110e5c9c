package com.alvafen.util.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvafen.domain.ItemLocator;

/**
 * Root of a carousel page; the pager grows the page in the centre and shrinks its neighbours.
 */
public class CarouselItemLayout extends LinearLayout {

    private ItemLocator itemLocator;

    public CarouselItemLayout(Context context) {
        super(context);
    }

    public CarouselItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleBoth(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * The item this page shows.
     */
    public void setItemLocator(ItemLocator itemLocator) {
        this.itemLocator = itemLocator;
    }
}
