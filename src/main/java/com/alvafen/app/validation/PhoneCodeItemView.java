/*
 * Row view for one country: its fields are bound from the phone_code_item layout and bind fills
 * them from a PhoneCode, so bind may run only after the views are bound.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.PhoneCode;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup( R.layout.phone_code_item )
public class PhoneCodeItemView extends LinearLayout {
    @ViewById(R.id.item_name)
    TextView countryName;

    @ViewById
    ImageView checked;

    @ViewById(R.id.sort_key)
    TextView sortKey;

    @ViewById(R.id.sort_key_layout)
    View sortLayout;

    public PhoneCodeItemView(
            Context context,
            AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneCodeItemView(final Context context) {
        super(context);
    }

    public void bind(
            final PhoneCode code, final boolean showSortKey) {
        // For example, a country Chile with code 56 reads "Chile (56)"; the check mark shows only
        // for the selected country.
        countryName.setText(code.getCountry() + " (" + code.getCode() + ")");
        checked.setVisibility((code.isSelected()) ? View.VISIBLE : View.GONE);
        if (showSortKey) {
            sortLayout.setVisibility(View.VISIBLE);
            // The header letter is the first character of the country name.
            sortKey.setText(String.valueOf(code.getCountry().charAt(0)));
        } else {
            sortLayout.setVisibility(View.GONE);
        }
    }
}
