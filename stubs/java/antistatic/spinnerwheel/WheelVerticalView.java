// Stand-in for antistatic.spinnerwheel.WheelVerticalView (android-spinnerwheel): shows the adapter's items around the current one and picks by vertical drag.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

public class WheelVerticalView extends LinearLayout {
    /**
     * Fixed at one item each side of the current one, whereas the library's wheel sets how many
     * show through setVisibleItems.
     */
    private static final int ITEMS_AROUND_CURRENT = 1;
    private static final float SIDE_ITEM_ALPHA = 0.4f;

    private AbstractWheelTextAdapter viewAdapter;
    private boolean cyclic;
    private int currentItem;
    private float dragStartY;
    private int dragStartItem;
    private int dragItemHeight;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        currentItem = Math.max(0, Math.min(currentItem, itemsCount() - 1));
        showItems();
    }

    public AbstractWheelTextAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        showItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        // Never animates, and clamps an out-of-range index on a non-cyclic wheel to the nearest
        // end, where the library ignores such an index.
        moveTo(index, false);
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /** Out-of-range indexes wrap round on a cyclic wheel and stop at the ends otherwise. */
    private void moveTo(int index, boolean byUser) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            currentItem = index;
            showItems();
            if (byUser) {
                viewAdapter.notifyScrollChanged();
            }
        }
    }

    private void showItems() {
        removeAllViews();
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        for (int offset = -ITEMS_AROUND_CURRENT; offset <= ITEMS_AROUND_CURRENT; offset++) {
            int index = currentItem + offset;
            if (cyclic) {
                index = ((index % count) + count) % count;
            }
            View item = viewAdapter.getItem(index, this);
            if (index < 0 || index >= count) {
                item.setVisibility(INVISIBLE);
            }
            if (offset != 0) {
                item.setAlpha(SIDE_ITEM_ALPHA);
            }
            addView(item);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                dragStartItem = currentItem;
                dragItemHeight = getChildCount() > 0 && getChildAt(0).getHeight() > 0
                        ? getChildAt(0).getHeight() : Math.max(1, getHeight() / (2 * ITEMS_AROUND_CURRENT + 1));
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging snaps by whole items with no fling or smooth scroll, both of which the
                // library's wheel has.
                moveTo(dragStartItem + Math.round((dragStartY - event.getY()) / dragItemHeight), true);
                return true;
            default:
                return true;
        }
    }
}
