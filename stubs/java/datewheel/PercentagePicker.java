// Stand-in for datewheel.PercentagePicker (the app's fork of a wheel picker): one wheel of percentages from a minimum to a maximum.
package datewheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.WheelVerticalView;

public class PercentagePicker extends LinearLayout {
    private final WheelVerticalView wheel;
    private final List<String> values = new ArrayList<>();
    private Listener listener;

    public interface Listener {
        void onValueChanged(String value);
    }

    public PercentagePicker(Context context) {
        this(context, null);
    }

    public PercentagePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheel = new WheelVerticalView(context);
        addView(wheel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Offers min% to max% and selects value%. */
    public void setValues(int value, int min, int max) {
        values.clear();
        for (int percentage = min; percentage <= max; percentage++) {
            values.add(percentage + "%");
        }
        ListWheelAdapter adapter = new ListWheelAdapter(getContext(), values);
        adapter.setOnScrollListener(() -> {
            if (listener != null) {
                listener.onValueChanged(getCurrentValue());
            }
        });
        wheel.setViewAdapter(adapter);
        wheel.setCurrentItem(value - min);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public String getCurrentValue() {
        return values.get(wheel.getCurrentItem());
    }
}
