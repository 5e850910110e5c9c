package com.alvafen.app.device.list;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This class adds a dividing line between the listed items.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Its intrinsic height is used both as the space reserved above each row and as the drawn
     * thickness.
     */
    private Drawable mDivider;

    public DividerItemDecoration(Drawable divider) {
        super();
        mDivider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only when getChildAdapterPosition returns 0 is no space reserved. Every other row gets the divider's height
        // above it.
        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            // Don't draw a divider on the top
            return;
        }
        // Tells the RecyclerView to reserve empty space for the divider at the top of each row.
        outRect.top = mDivider.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the padded width of the list, not the child's width.
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        // Stops one short of childCount, so nothing is drawn below the last attached child, and
        // nothing at all with 0 or 1 children. Each divider sits below a child, in the space the
        // next row reserved.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + mDivider.getIntrinsicHeight();

            mDivider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            mDivider.draw(c);
        }
    }
}
