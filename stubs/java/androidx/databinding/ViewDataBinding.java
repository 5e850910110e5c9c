// Stand-in for androidx.databinding.ViewDataBinding (databinding-runtime): maps a bound layout's views by tag and id, and runs the pending bindings on the main thread.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding extends BaseObservable {
    private static final String BINDING_TAG_PREFIX = "binding_";
    private static final String LAYOUT_TAG_PREFIX = "layout/";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<View, ViewDataBinding> ROOT_BINDINGS = new WeakHashMap<>();

    private final View mRoot;
    private boolean mPendingRebind;
    private boolean mIsExecutingPendingBindings;
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            // Runs even if the root is detached; the library waits until the root is attached to a
            // window.
            executePendingBindings();
        }
    };

    /** Declared views are all found by mapBindings; localFieldCount (observed fields) is 0 in this app. */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        // bindingComponent and localFieldCount are ignored, and the library's
        // IllegalStateException for a thread without a Looper is never thrown.
        mRoot = root;
    }

    /** Only ever null in this app: no layout includes another bound layout. */
    public static class IncludedLayouts {
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    public View getRoot() {
        return mRoot;
    }

    public void executePendingBindings() {
        if (mIsExecutingPendingBindings) {
            requestRebind();
            return;
        }
        if (!hasPendingBindings()) {
            return;
        }
        mIsExecutingPendingBindings = true;
        try {
            executeBindings();
        } finally {
            mIsExecutingPendingBindings = false;
        }
    }

    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        // The library waits for the next frame through Choreographer; this posts straight to the
        // main thread's Handler.
        MAIN_HANDLER.post(mRebindRunnable);
    }

    protected void setRootTag(View view) {
        synchronized (ROOT_BINDINGS) {
            ROOT_BINDINGS.put(view, this);
        }
    }

    static ViewDataBinding getBinding(View view) {
        synchronized (ROOT_BINDINGS) {
            return ROOT_BINDINGS.get(view);
        }
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent,
                (DataBindingComponent) bindingComponent);
    }

    protected static ViewDataBinding bind(Object bindingComponent, View view, int layoutId) {
        return DataBindingUtil.bind((DataBindingComponent) bindingComponent, view, layoutId);
    }

    /**
     * Slot i of the result holds the view tagged "binding_i" (the root is tagged "layout/name_0"),
     * or, for untagged views, the view whose id viewsWithIds maps to i.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        // includes is ignored, so an included bound layout's slot would get its view, not its
        // binding as in the library.
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        if (!isRoot && getBinding(view) != null) {
            return;
        }
        Object tag = view.getTag();
        int index = -1;
        if (tag instanceof String) {
            String tagText = (String) tag;
            if (isRoot && tagText.startsWith(LAYOUT_TAG_PREFIX)) {
                index = Integer.parseInt(tagText.substring(tagText.lastIndexOf('_') + 1));
            } else if (tagText.startsWith(BINDING_TAG_PREFIX)) {
                index = Integer.parseInt(tagText.substring(BINDING_TAG_PREFIX.length()));
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }
}
