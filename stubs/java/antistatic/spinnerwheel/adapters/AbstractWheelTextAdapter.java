// Stand-in for antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter (android-spinnerwheel fork): builds a wheel item view showing getItemText, and holds the fork's scroll listener.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.OnScrollChangedListener;

public abstract class AbstractWheelTextAdapter {
    protected Context context;
    private int itemResourceId;
    private int itemTextResourceId;
    private Typeface textTypeface;
    private Integer textColor;
    private OnScrollChangedListener onScrollListener;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public void setTextTypeface(Typeface typeface) {
        this.textTypeface = typeface;
    }

    /** The colour value (ARGB) of the item text. */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setOnScrollListener(OnScrollChangedListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /** Called by the wheel when the user has scrolled it to another item. */
    public void notifyScrollChanged() {
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged();
        }
    }

    /** The item layout (or a plain TextView without one) with the text of the item at index. */
    public View getItem(int index, ViewGroup parent) {
        View view;
        if (itemResourceId != 0) {
            view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        } else {
            TextView plain = new TextView(context);
            plain.setGravity(Gravity.CENTER);
            plain.setTextSize(24);
            view = plain;
        }
        TextView text = itemTextResourceId != 0 ? (TextView) view.findViewById(itemTextResourceId)
                : view instanceof TextView ? (TextView) view : null;
        if (text != null) {
            if (index >= 0 && index < getItemsCount()) {
                text.setText(getItemText(index));
            }
            if (textTypeface != null) {
                text.setTypeface(textTypeface);
            }
            if (textColor != null) {
                text.setTextColor(textColor);
            }
        }
        return view;
    }
}
