/*
 * Lets a row slide its second child sideways to uncover the first. onInterceptTouchEvent takes
 * over a gesture only when it turns into a mostly horizontal drag. onTouchEvent then moves the
 * main view by translationX, limited to the range from minus the actions width to zero. On release
 * it snaps the row open or closed and tells the listener. downX, downY, startTranslation and
 * dragging are shared by both touch methods, while opened ties open and close to onLayout. With
 * fewer than two children, every move does nothing.
 */
package com.alvafen.app.common.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that slides its main view to the left to reveal the actions behind it. The first
 * child is the actions view (kept at the right edge), the second child is the main view on top.
 */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * Told when the row ends up opened or closed by a swipe.
     */
    public interface SwipeListener {
        void onOpened(SwipeRevealLayout view);

        void onClosed(SwipeRevealLayout view);
    }

    /**
     * Length of the snap animation used by open and close.
     */
    private static final int ANIMATION_MS = 200;

    /**
     * Distance in pixels a finger must travel before a move counts as a drag; read once in the
     * constructor.
     */
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Translation of the main view at touch-down; each move adds the finger offset to it, so a
     * drag on an open row continues from its open position.
     */
    private float startTranslation;
    /**
     * onLayout checks this so that a layout pass during a drag does not jump the row to its open
     * offset.
     */
    private boolean dragging = false;
    /**
     * Changed only by open and close, not by intermediate drag positions.
     */
    private boolean opened = false;
    private SwipeListener swipeListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * open and close do not call the listener; only a touch release does.
     */
    public void open(boolean animation) {
        moveTo(-getRevealWidth(), animation);
        opened = true;
    }

    public void close(boolean animation) {
        moveTo(0, animation);
        opened = false;
    }

    private View getMainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * Before the first layout this width is 0, so an early open moves nothing; onLayout applies
     * the real offset later.
     */
    private int getRevealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    private void moveTo(float translation, boolean animation) {
        View main = getMainView();
        if (main == null) {
            return;
        }
        // Stops a running animation, so its end cannot overwrite the position set now.
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(translation).setDuration(ANIMATION_MS).start();
        } else {
            main.setTranslationX(translation);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            // The actions view sits at the right edge, under the main view.
            View actions = getChildAt(0);
            int width = actions.getMeasuredWidth();
            // right - left is this layout's own width: in a row 400 wide with actions 120 wide,
            // the actions span 280 to 400.
            actions.layout(right - left - width, actions.getTop(), right - left, actions.getBottom());
            // A row opened before its first layout gets its offset once the width is known.
            if (opened && !dragging) {
                getMainView().setTranslationX(-width);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                View main = getMainView();
                startTranslation = main != null ? main.getTranslationX() : 0;
                // Not taking the down event lets a tap reach the children.
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // With a slop of 8, a move of dx 20 and dy 5 starts a drag, while dx 20 and dy 30
                // does not, so the list can still scroll.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    // Keeps the scrolling parent from taking over the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View main = getMainView();
        if (main == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = main.getTranslationX();
                // Claiming the down event keeps the moves that follow coming to this method.
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float translation = startTranslation + event.getX() - downX;
                // With actions 120 wide and a start of -120, a finger move of +50 gives -70; a
                // start of -120 with a move of -30 gives -150, which is clamped to -120.
                main.setTranslationX(Math.max(-getRevealWidth(), Math.min(0, translation)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Past half of the actions width the row opens, otherwise it closes.
                if (-main.getTranslationX() > getRevealWidth() / 2f) {
                    // With actions 120 wide, a release at -70 opens the row (70 > 60), and a
                    // release at -50 closes it. A cancel is handled the same way as a release.
                    open(true);
                    if (swipeListener != null) {
                        swipeListener.onOpened(this);
                    }
                } else {
                    close(true);
                    if (swipeListener != null) {
                        swipeListener.onClosed(this);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
