package com.alvafen.app.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.alvafen.domain.ItemLocator;

/**
 * Countdown whose ticks run as messages on the main looper; all times use
 * SystemClock.elapsedRealtime, so changing the wall clock does not shift the deadline.
 */
public abstract class CountDownTimerImproved {

    /**
     * Total duration of the countdown in millis.
     */
    private final long mMillisInFuture;

    /**
     * The interval in millis that the user receives callbacks
     */
    private final long mCountdownInterval;

    /**
     * Deadline in elapsedRealtime millis, set by start() and moved by resume().
     */
    private long mStopTimeInFuture;

    /**
     * boolean representing if the timer was cancelled
     */
    private boolean mCancelled = false;

    private boolean mPaused = false;

    private long mPauseTime;

    private long mMillisLeft;
    
    private ItemLocator mItemLocator;

    /**
     * @param millisInFuture The number of millis in the future from the call
     *   to {@link #start()} until the countdown is done and {@link #onFinish()}
     *   is called.
     * @param countDownInterval The interval along the way to receive
     *   {@link #onTick(long)} callbacks.
     */
    public CountDownTimerImproved(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
        mCancelled = true;
    }

    public long getMillisLeft() {
        return mMillisLeft;
    }

    public long getTotalMillis() {
        return mMillisInFuture;
    }

    public ItemLocator getItemLocator() {
        return mItemLocator;
    }

    public boolean isActive() {
        return !mCancelled;
    }

    public boolean isPaused() {
        return mPaused;
    }


    public long pause() {

        // Remaining time when paused, e.g. deadline 10000 at 7000 gives 3000. A queued message is
        // removed here; resume() schedules a new one.
        mHandler.removeMessages(MSG);
        mPauseTime = mStopTimeInFuture - SystemClock.elapsedRealtime();
        mPaused = true;

        return mPauseTime;

    }

    public long resume() {

        // The deadline is rebuilt from the saved remainder, e.g. 3000 resumed at 20000 gives
        // 23000.
        mStopTimeInFuture = mPauseTime + SystemClock.elapsedRealtime();

        mPaused = false;

        mHandler.sendMessage(mHandler.obtainMessage(MSG));

        return mPauseTime;

    }

    public void setItemLocator(ItemLocator itemLocator) {
        this.mItemLocator = itemLocator;
    }

    /**
     * Start the countdown.
     */
    public synchronized final CountDownTimerImproved start() {
        // A non-positive duration finishes at once, without scheduling or touching the flags.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        mCancelled = false;
        mPaused = false;
        return this;
    }


    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private static final int MSG = 1;


    // handles counting down
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimerImproved.this) {

                if (!mPaused) {

                    final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                    mMillisLeft = millisLeft;

                    if (millisLeft <= 0) {

                        mCancelled = true;
                        onFinish();

                    } else if (millisLeft < mCountdownInterval) {

                        // no tick, just delay until done
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);

                    } else {

                        // The next tick is aligned to this start time: with interval 1000 and an
                        // onTick taking 2300, delay -1300 becomes 700.
                        long lastTickStart = SystemClock.elapsedRealtime();

                        onTick(millisLeft);

                        // take into account user's onTick taking time to execute
                        long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                        // special case: user's onTick took more than interval to
                        // complete, skip to next interval
                        while (delay < 0) delay += mCountdownInterval;

                        // onTick may have called cancel(); no message is queued then.
                        if (!mCancelled) {
                            sendMessageDelayed(obtainMessage(MSG), delay);
                        }
                    }
                }
            }
        }
    };
}
