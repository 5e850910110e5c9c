/*
 * A ViewPager that ignores touch until setPagingEnabled(true), overlaps neighbouring pages by a
 * dimension resource, and through its setAdapter overload registers a DeviceCarouselPagerAdapter
 * as its page listener and opens at the middle page.
 */
package com.alvafen.util.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.alvafen.app.logger.AviOnLogger;

public class InfiniteCarousel extends ViewPager {
    /**
     * False by default, so swipes are ignored until setPagingEnabled(true).
     */
    private boolean enabled;

    public static int SPACE_BETWEEN_VIEWS;

    public static int DEFAULT_PAGES = 3;

    private static String TAG = InfiniteCarousel.class.getSimpleName();

    private void setMargin() {
        // A negative margin overlaps neighbouring pages by the configured space, whatever sign the
        // dimension has.
        this.setPageMargin(-Math.abs(SPACE_BETWEEN_VIEWS));

        AviOnLogger.d(
                TAG, "Final page margin: " + SPACE_BETWEEN_VIEWS);
    }

    public InfiniteCarousel(Context context) {
        super(context);
        init(context);
    }

    public InfiniteCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        if (!isInEditMode()) {
            // SPACE_BETWEEN_VIEWS is static, so each new carousel overwrites the value shared by
            // all instances.
            SPACE_BETWEEN_VIEWS = (int) getResources().getDimension(R.dimen.carousel_item_space);
            this.setOffscreenPageLimit(DEFAULT_PAGES);
            setMargin();
        } else {
            // In the layout editor a sample item layout is inflated into the pager for the preview
            // instead.
            LayoutInflater layoutInflater
                    = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.item_device_associate, this, true);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (this.enabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (this.enabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

	@SuppressWarnings("rawtypes")
	public void setAdapter(DeviceCarouselPagerAdapter adapter) {
		super.setAdapter(adapter);
		addOnPageChangeListener(adapter);
		// FIRST_PAGE is the static field, holding the middle page of the most recently constructed
		// DeviceCarouselPagerAdapter.
		setCurrentItem(DeviceCarouselPagerAdapter.FIRST_PAGE);
	}

	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
