/*
 * Lays out one compound-button view per item, built by a subclass, and reports the checked items
 * to a listener whenever any of those views is clicked. Selection can also be applied from outside
 * without notifying the listener.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CheckGroup<I, V extends CompoundButton> extends LinearLayout implements View.OnClickListener {

    /**
     * items and checks are parallel lists that addItem keeps aligned, so index i in one matches
     * index i in the other.
     */
    private List<I> items = new ArrayList<>();
    private List<V> checks = new ArrayList<>();
    private OnSelectItemsListener<I, V> listener;

    public CheckGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract V buildView(I item);

    public void addItem(I item) {
        V view = buildView(item);
        view.setOnClickListener(this);
        addView(view);
        checks.add(view);
        items.add(item);
    }

    public void addItems(Collection<I> collection) {
        for (I item : collection) {
            addItem(item);
        }
    }

    /**
     * Returns checked items in insertion order; an empty group, or one with nothing checked, gives
     * an empty list.
     */
    public List<I> getSelectedItems() {
        List<I> selected = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            V check = checks.get(i);
            I item = items.get(i);
            if (check.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public void onClick(View v) {
        listener.onSelectedItemsChange(this, getSelectedItems());
    }

    /**
     * Items are matched with contains, and so with equals; every item not in the list is
     * unchecked, and setChecked does not fire the click listener.
     */
    public void selectItems(List<I> list) {
        for (int i = 0; i < items.size(); i++) {
            V check = checks.get(i);
            I item = items.get(i);
            check.setChecked(list.contains(item));
        }
    }

    public void setListener(OnSelectItemsListener<I, V> listener) {
        this.listener = listener;
    }

    public interface OnSelectItemsListener<I, V extends CompoundButton> {
        void onSelectedItemsChange(CheckGroup<I, V> checkGroup, List<I> selected);
    }
}
