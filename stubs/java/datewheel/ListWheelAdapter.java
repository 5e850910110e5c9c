// Part of the datewheel stand-in: a spinner-wheel adapter over a list of texts, used by its pickers.
package datewheel;

import android.content.Context;

import java.util.List;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

class ListWheelAdapter extends AbstractWheelTextAdapter {
    private final List<String> values;

    ListWheelAdapter(Context context, List<String> values) {
        super(context);
        this.values = values;
    }

    @Override
    public int getItemsCount() {
        return values.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return values.get(index);
    }
}
