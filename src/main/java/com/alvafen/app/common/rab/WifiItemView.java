/*
 * Shows one network name in its CheckedTextView and passes all three Checkable calls on to that
 * view. A list in single-choice mode that checks this row therefore checks the text.
 */
package com.alvafen.app.common.rab;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.alvafen.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * One Wi-Fi network row. The list's single choice checks the row, which checks its SSID text.
 */
@EViewGroup(R.layout.item_list_wifi)
public class WifiItemView extends LinearLayout implements Checkable {

    /**
     * Set by AndroidAnnotations once the layout is inflated; until then it is null, so bind and
     * the Checkable calls must come after that.
     */
    @ViewById(R.id.item_ssid)
    protected CheckedTextView checkSSID;

    public WifiItemView(Context context) {
        super(context);
    }

    public WifiItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(String ssid) {
        checkSSID.setText(ssid);
    }

    @Override
    public void setChecked(boolean checked) {
        checkSSID.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkSSID.isChecked();
    }

    @Override
    public void toggle() {
        checkSSID.toggle();
    }
}
