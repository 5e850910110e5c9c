/*
 * Static helpers that start an anim resource on a view, loaded with the application singleton as
 * context, and pair it with a visibility change.
 */
package com.alvafen.util;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;

public class AnimationUtils {

    /**
     * The view is set visible right after the fade starts, so it appears as the animation begins.
     */
    public static void fadeIn(View view) {
        view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(AviOnApplication.getInstance(), R.anim.fade_in));
        view.setVisibility(View.VISIBLE);
    }

    public static void fadeOut(View view) {
        // An already invisible view is left alone, so repeated calls don't replay the fade.
        if(view.getVisibility() != View.INVISIBLE) {
            view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(AviOnApplication.getInstance(), R.anim.fade_out));
            view.setVisibility(View.INVISIBLE);
        }
    }

    public static void increase(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(AviOnApplication.getInstance(), R.anim.increase_a_bit));
    }

    public static void shake(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(AviOnApplication.getInstance(), R.anim.shake));
    }


}
