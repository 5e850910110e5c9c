/*
 * Shows one step of a multi-step progress display as a circular progress bar, a text label and an
 * image, with the image and visibilities set by StepState. The bar animates either once over a
 * given time or in an endless loop. Both kinds of animation call cancelAnimations first, so only
 * one runs at a time and the bar starts from zero. Every method but the constructor touches a
 * bound view, so each needs the layout to be inflated first.
 */
package com.alvafen.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.circular_step)
public class CircularStep extends HorizontalScrollView {

    /**
     * Length of each of the two phases of animateInfinite, so one full fill-and-empty cycle takes
     * twice this.
     */
    private static int INDETERMINATE_ANIMATION_TIME_IN_MILLIS = 2500;

    @ViewById(R.id.progress)
    protected HoloCircularProgressBar progress;

    @ViewById(R.id.text)
    protected TextView text;

    @ViewById(R.id.image)
    protected RoundedImageView image;

    /**
     * Set by animateFixedTime, while animatorSet belongs to animateInfinite. cancelAnimations
     * stops whichever of them exists.
     */
    private ObjectAnimator animation;

    private AnimatorSet animatorSet;

    private StepState stepState;

    /**
     * Tells the set's end listener whether to start the set again. cancelAnimations clears it to
     * end the loop.
     */
    private boolean animatorSetRunning = false;

    public enum StepState {
        INACTIVE,
        ACTIVE,
        DONE,
        ERROR
    }

    public CircularStep(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Fills the bar from 0 to 1 once over timeInMilis, slowing near the end. ObjectAnimator
     * reaches the bar's setProgress setter through the property name "progress".
     */
    public void animateFixedTime(int timeInMilis) {
        cancelAnimations();

        animation = ObjectAnimator.ofFloat(progress, "progress", 0, 1);
        animation.setDuration(timeInMilis);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    public void animateInfinite() {
        cancelAnimations();

        animatorSet = new AnimatorSet();

        // Phase one fills the bar while its start angle turns a full circle. Phase two empties it
        // while turning another full circle, so the arc keeps rotating the same way.
        PropertyValuesHolder phase1Progress = PropertyValuesHolder.ofFloat("progress", 0f, 1f);
        PropertyValuesHolder phase1Angle = PropertyValuesHolder.ofFloat("startAngle", 0f, 360f);
        PropertyValuesHolder phase2Progress = PropertyValuesHolder.ofFloat("progress", 1f, 0f);
        PropertyValuesHolder phase2Angle = PropertyValuesHolder.ofFloat("startAngle", 0f, 360f);

        ObjectAnimator startToEnd = ObjectAnimator.ofPropertyValuesHolder(progress, phase1Progress, phase1Angle);
        startToEnd.setDuration(INDETERMINATE_ANIMATION_TIME_IN_MILLIS);

        ObjectAnimator endToStart = ObjectAnimator.ofPropertyValuesHolder(progress, phase2Progress, phase2Angle);
        endToStart.setDuration(INDETERMINATE_ANIMATION_TIME_IN_MILLIS);

        animatorSet.playSequentially(startToEnd, endToStart);
        // An AnimatorSet does not repeat on its own, so this listener starts it again each time
        // both phases finish, for as long as the flag is set.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (animatorSetRunning) {
                    animatorSet.start();
                }
            }
        });

        animatorSet.start();
        animatorSetRunning = true;
    }

    public void cancelAnimations() {
        if (null != animation) {
            animation.cancel();
        }

        // The flag is cleared and the listeners removed before end(). end() reports the set as
        // ended, and the restart listener would otherwise start it again.
        if (null != animatorSet) {
            animatorSetRunning = false;
            animatorSet.removeAllListeners();
            animatorSet.end();
            animatorSet.cancel();
        }

        // Resets the bar to empty whether or not an animation was running, so a later animation or
        // state starts from zero.
        progress.clearAnimation();
        progress.setProgress(0f);
    }

    public void init(){
        image.setImageResource(R.drawable.cir_number_inactive);
        progress.setProgress(0f);
    }

    /**
     * The colour is reset to grey first, so only the ERROR case leaves it red, even after an
     * earlier ERROR state.
     */
    public void setState(StepState state) {
        this.stepState=state;
        text.setTextColor(getResources().getColor(R.color.grey_1));
        switch (state) {
            case INACTIVE:
                image.setImageResource(R.drawable.cir_back_grey_off);
                text.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
                break;

            case ACTIVE:
                image.setImageResource(R.drawable.cir_back_grey_on);
                text.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                break;

            case DONE:
                text.setVisibility(View.GONE);
                image.setImageResource(R.drawable.checked_icon_ota);
                progress.setVisibility(View.INVISIBLE);
                break;

            case ERROR:
                image.setImageResource(R.drawable.cir_back_grey_on);
                text.setTextColor(getResources().getColor(R.color.red));
                text.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
                break;

            default:
                image.setImageResource(R.drawable.cir_back_grey_off);
                progress.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Also resets the colour to grey, so setting text after an ERROR state drops its red.
     */
    public void setText(String str) {
       text.setText(str);
        text.setTextColor(getResources().getColor(R.color.grey_1));
    }
}
