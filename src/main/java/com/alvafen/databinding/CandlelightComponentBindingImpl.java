/*
 * Keeps a two-view layout, a container and a switch, in step with a CandlelightViewDataItem.
 * Setting the item or calling invalidateAll sets a bit in mDirtyFlags and requests a rebind, and
 * executeBindings later copies the item's active state into the switch's checked state. The
 * setters and executeBindings share mDirtyFlags and guard it with this object's lock. No
 * observable fields are watched, so only the setter or invalidateAll refreshes the switch.
 */
package com.alvafen.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.alvafen.app.settings.model.CandlelightViewDataItem;

public class CandlelightComponentBindingImpl extends CandlelightComponentBinding {

    /**
     * There are no included layouts and no id-only views, so mapBindings fills its two slots from
     * tagged views only: slot 0 is the container and slot 1 is the switch.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    // item status
    private long mDirtyFlags = -1L;

    public CandlelightComponentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private CandlelightComponentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (RelativeLayout) bindings[0]
            , (SwitchCompat) bindings[1]
            );
        // Clears the tags that mapBindings used to find these views, then stores this binding on
        // the root and schedules the first full bind.
        this.candlelightContainer.setTag(null);
        this.candlelightSwitch.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs; 0x2 alone is enough because executeBindings tests with
                // the 0x3 mask.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 2 is accepted; any other id sets nothing and returns false.
        if (2 == variableId) {
            setCandlelightBindingItem((CandlelightViewDataItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCandlelightBindingItem(@Nullable CandlelightViewDataItem CandlelightBindingItem) {
        this.mCandlelightBindingItem = CandlelightBindingItem;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear happen under one lock, so a setter that runs after this point sets
        // its bit again and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean candlelightBindingItemActive = false;
        CandlelightViewDataItem candlelightBindingItem = mCandlelightBindingItem;

        // Example: after setCandlelightBindingItem the flags are 0x1, and 0x1 & 0x3 is nonzero, so
        // the switch is updated; a null item leaves active false and unchecks the switch.
        if ((dirtyFlags & 0x3L) != 0) {
                if (candlelightBindingItem != null) {
                    // read candlelightBindingItem.active
                    candlelightBindingItemActive = candlelightBindingItem.isActive();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.candlelightSwitch, candlelightBindingItemActive);
        }
    }
    /* flag mapping
        flag 0 (0x1L): candlelightBindingItem
        flag 1 (0x2L): null
    flag mapping end*/
}
