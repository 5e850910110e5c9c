/*
 * Abstract base that keeps the View passed at construction in a final, package-visible field for
 * subclasses and same-package code.
 */
package com.alvafen.app;

import android.view.View;

public abstract class PagerViewHolder {

    final View itemView;

    public PagerViewHolder(View itemView) {
        this.itemView = itemView;
    }
}
