/*
 * Binds a behavior row. The behavior's times() text goes to the header and its naming to the
 * label, and a click on the container calls the handler's onClickItem with the current behavior
 * and locator. Each setter records its variable as a bit in mDirtyFlags under this object's lock
 * and requests a rebind. executeBindings takes and clears those bits and updates only the views
 * that the set bits affect. The click listener is created once in the constructor and attached on
 * the first full bind.
 */
package com.alvafen.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.alvafen.R;
import com.alvafen.app.device.details.BehaviorListHandlers;
import com.alvafen.domain.Behavior;
import com.alvafen.domain.ItemLocator;
import com.alvafen.generated.callback.OnClickListener;

public class ItemListBehaviorBindingImpl extends ItemListBehaviorBinding implements OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Views that have an id but no binding expression: arrow_image goes to slot 3 and divider
        // to slot 4, after the tagged container (0), header (1) and label (2).
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.arrow_image, 3);
        sViewsWithIds.put(R.id.divider, 4);
    }
    /**
     * This single click listener is created in the constructor with source id 1 and forwards to
     * _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback1;

    // item status
    private long mDirtyFlags = -1L;

    public ItemListBehaviorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemListBehaviorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[3]
            , (LinearLayout) bindings[0]
            , (View) bindings[4]
            , (TextView) bindings[1]
            , (TextView) bindings[2]
            );
        this.container.setTag(null);
        this.header.setTag(null);
        this.label.setTag(null);
        setRootTag(root);
        mCallback1 = new OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is the full-invalidate bit and the only one that installs the click
                // listener; through the 0x9 mask it also refreshes both texts.
                mDirtyFlags = 0x8L;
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
        // Variable ids: 1 is behavior, 3 is handler and 4 is locator; any other id sets nothing
        // and returns false.
        if (1 == variableId) {
            setBehavior((Behavior) variable);
        }
        else if (3 == variableId) {
            setHandler((BehaviorListHandlers) variable);
        }
        else if (4 == variableId) {
            setLocator((ItemLocator) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBehavior(@Nullable Behavior Behavior) {
        this.mBehavior = Behavior;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setHandler(@Nullable BehaviorListHandlers Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // The handler bit 0x2, like the locator bit 0x4, requests a rebind but matches neither
            // mask in executeBindings, since the click callback reads mHandler and mLocator at
            // click time.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setLocator(@Nullable ItemLocator Locator) {
        this.mLocator = Locator;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String behaviorTimes = null;
        Behavior behavior = mBehavior;
        java.lang.String behaviorNaming = null;

        // Example: setBehavior leaves the flags at 0x1, and 0x1 & 0x9 is nonzero, so both texts
        // are read again; with a null behavior, header and label are set to null text.
        if ((dirtyFlags & 0x9L) != 0) {
                if (behavior != null) {
                    // read behavior.times()
                    behaviorTimes = behavior.times();
                    // read behavior.naming
                    behaviorNaming = behavior.getNaming();
                }
        }
        // This runs only on a full invalidation, which the constructor triggers.
        if ((dirtyFlags & 0x8L) != 0) {
            this.container.setOnClickListener(mCallback1);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            TextViewBindingAdapter.setText(this.header, behaviorTimes);
            TextViewBindingAdapter.setText(this.label, behaviorNaming);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Reads the fields at click time; a null handler makes the click do nothing, while
        // behavior and locator are passed on even when null.
        Behavior behavior = mBehavior;
        BehaviorListHandlers handler = mHandler;
        ItemLocator locator = mLocator;
        boolean handlerJavaLangObjectNull = false;

        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {
            handler.onClickItem(behavior, locator);
        }
    }
    /* flag mapping
        flag 0 (0x1L): behavior
        flag 1 (0x2L): handler
        flag 2 (0x4L): locator
        flag 3 (0x8L): null
    flag mapping end*/
}
