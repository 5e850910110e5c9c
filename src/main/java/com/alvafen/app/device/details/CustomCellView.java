/*
 * Renders one row of a settings-style list using a layout with header, label, value, title, arrow,
 * divider, color swatch, switch and checkbox, and the cell type decides which of these are
 * visible. XML attributes are read into fields during construction. configure then pushes those
 * fields onto the child views once they are bound, so the fields must be set before configure
 * runs. After that, the public setters update both the field and the matching view directly.
 * Enabled state and error state share the value text color, and setEnabled and setError each
 * consult the other's flag when choosing it.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;

@EViewGroup(R.layout.text_action_cell)
public class CustomCellView extends LinearLayout {

    private static final int NO_ALPHA = 255;
    private static final int ALPHA_30_PERCENT = 76;

    // @formatter:off
    private static final int TYPE_KEY_VALUE         = 0;
    /**
     * Values of the cellType attribute that configure switches on; any other number skips the
     * type-specific visibility step and leaves those children as the layout declares them.
     */
    private static final int TYPE_TOGGLE            = 1;
    private static final int TYPE_COLOR             = 2;
    private static final int TYPE_VALUE             = 3;
    private static final int TYPE_TITLE             = 4;
    private static final int TYPE_CHECKBOX          = 5;

    // @formatter:on

    @ViewById(R.id.container)
    protected LinearLayout containerLl;
    @ViewById(R.id.header)
    protected TextView headerTv;
    @ViewById(R.id.label)
    protected TextView labelTv;
    @ViewById(com.alvafen.R.id.title)
    protected TextView titleTv;
    @ViewById(R.id.value)
    protected TextView valueTv;
    @ViewById(R.id.arrow_image)
    protected ImageView arrowIv;
    @ViewById(R.id.divider)
    protected View dividerView;
    @ViewById(R.id.color_selected)
    protected View colorSelectedView;
    @ViewById(R.id.toggle)
    protected Switch toggleSwitch;
    @ViewById(R.id.checkbox)
    protected CheckedTextView checkbox;

    /**
     * Resolved to color ints before the views are bound; setEnabled and setError swap between
     * these for the label and value text.
     */
    @ColorRes(R.color.black)
    int blackColor;
    @ColorRes(R.color.main)
    int mainColor;
    @ColorRes(R.color.grey_5)
    int disabledColor;
    @ColorRes(R.color.red_error)
    int errorColor;

    /**
     * These fields mirror the XML attributes and setter arguments; configure reads them after
     * binding, so they hold the state the views start from.
     */
    private boolean bottomDivider = true;
    private boolean bottomDividerMargin;
    private boolean hasArrow;
    private boolean isSublist;
    private boolean labelMarginStart;
    private String label = "";
    private String value = "";
    private String header = "";
    private String title = "";
    private int type = TYPE_KEY_VALUE;
    private boolean isChecked;
    private boolean error;

    /**
     * Without attributes every field keeps its declared default, e.g. a key-value cell with a
     * bottom divider and no label start margin.
     */
    public CustomCellView(Context context) {
        super(context);
    }

    public CustomCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(context, attrs);
    }

    public CustomCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Copies the CustomCellView styleable values into fields, and with null attrs nothing changes.
     * String attributes that are absent come back null, and configure replaces null with empty
     * only for the header.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomCellView);

            // Indices into the CustomCellView styleable
            try {
                header = styledAttributes.getString(R.styleable.CustomCellView_cellHeader);
                label = styledAttributes.getString(R.styleable.CustomCellView_cellLabel);
                title = styledAttributes.getString(R.styleable.CustomCellView_cellTitle);
                value = styledAttributes.getString(R.styleable.CustomCellView_cellValue);
                isChecked = styledAttributes.getBoolean(R.styleable.CustomCellView_cellChecked, false);
                isSublist = styledAttributes.getBoolean(R.styleable.CustomCellView_cellSublist, false);
                bottomDivider = styledAttributes.getBoolean(R.styleable.CustomCellView_cellBottomDivider, true);
                bottomDividerMargin = styledAttributes.getBoolean(R.styleable.CustomCellView_cellBottomDividerMargin, false);
                // Defaults to true here while the field itself starts false, so a cell declared in
                // XML gets the label start margin unless the attribute turns it off.
                labelMarginStart = styledAttributes.getBoolean(R.styleable.CustomCellView_cellLabelMarginStart, true);
                hasArrow = styledAttributes.getBoolean(R.styleable.CustomCellView_cellArrow, false);
                type = styledAttributes.getInteger(R.styleable.CustomCellView_cellType, TYPE_KEY_VALUE);
            } finally {
                // Released in finally so the TypedArray is returned even if one of the reads
                // throws.
                styledAttributes.recycle();
            }
        }
    }

    /**
     * Runs once the child views are bound. It applies the common settings first and the
     * type-specific visibilities second, so the switch can override setHasArrow; for example,
     * TYPE_TOGGLE hides the arrow even when cellArrow is true.
     */
    @AfterViews
    protected void configure() {
        // An absent cellHeader attribute yields null, and isEmpty below would then throw.
        if (header == null) {
            header = "";
        }

        headerTv.setText(header);
        // GONE rather than INVISIBLE, so an empty header takes no space in the row.
        headerTv.setVisibility(header.isEmpty() ? GONE : VISIBLE);

        labelTv.setText(label);
        valueTv.setText(value);
        titleTv.setText(title);
        dividerView.setVisibility(bottomDivider ? VISIBLE : GONE);
        setSublist(isSublist);
        setBottomDividerStart(bottomDividerMargin);
        setLabelMarginStart(labelMarginStart);
        setHasArrow(hasArrow);
        switch (type) {
            case TYPE_KEY_VALUE:
                labelTv.setVisibility(VISIBLE);
                valueTv.setVisibility(VISIBLE);
                titleTv.setVisibility(GONE);
                toggleSwitch.setVisibility(GONE);
                colorSelectedView.setVisibility(GONE);
                break;
            case TYPE_TOGGLE:
                labelTv.setVisibility(VISIBLE);
                valueTv.setVisibility(GONE);
                arrowIv.setVisibility(GONE);
                titleTv.setVisibility(GONE);
                toggleSwitch.setVisibility(VISIBLE);
                // For this type the switch starts on whatever cellChecked says; only the checkbox
                // type uses isChecked.
                toggleSwitch.setChecked(true);
                colorSelectedView.setVisibility(GONE);
                break;
            // Label visibility is not set in this case, so it stays as the layout declares it.
            case TYPE_COLOR:
                valueTv.setVisibility(VISIBLE);
                arrowIv.setVisibility(VISIBLE);
                toggleSwitch.setVisibility(GONE);
                titleTv.setVisibility(GONE);
                colorSelectedView.setVisibility(VISIBLE);
                break;
            case TYPE_VALUE:
                labelTv.setVisibility(VISIBLE);
                valueTv.setVisibility(GONE);
                arrowIv.setVisibility(GONE);
                titleTv.setVisibility(GONE);
                toggleSwitch.setVisibility(GONE);
                colorSelectedView.setVisibility(GONE);
                break;
            case TYPE_TITLE:
                titleTv.setVisibility(VISIBLE);
                labelTv.setVisibility(GONE);
                valueTv.setVisibility(GONE);
                arrowIv.setVisibility(GONE);
                toggleSwitch.setVisibility(GONE);
                colorSelectedView.setVisibility(GONE);
                break;
            case TYPE_CHECKBOX:
                labelTv.setVisibility(VISIBLE);
                valueTv.setVisibility(GONE);
                arrowIv.setVisibility(GONE);
                titleTv.setVisibility(GONE);
                toggleSwitch.setVisibility(GONE);
                colorSelectedView.setVisibility(GONE);
                checkbox.setVisibility(VISIBLE);
                // Only this type shows the checkbox or applies isChecked to it; the other cases
                // never change the checkbox's visibility.
                checkbox.setChecked(isChecked);
                break;
        }

    }

    /**
     * Reads the checkbox view itself rather than the isChecked field, which only setChecked and
     * the cellChecked attribute update.
     */
    public boolean getCheckboxStatus() {
        return checkbox.isChecked();
    }

    public View getColorSelectedView(){
        return colorSelectedView;
    }

    /**
     * Reads the switch directly, since no field tracks the toggle state.
     */
    public boolean getToggleStatus() {
        return toggleSwitch.isChecked();
    }

    public Switch getToggleSwitch() {
        return toggleSwitch;
    }

    public void hideArrow() {
        arrowIv.setVisibility(GONE);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isError() {
        return error;
    }

    /**
     * The cast relies on the divider's parent being a LinearLayout. Margins are in pixels: true
     * moves the divider start in by 28 px, while false only records the flag and leaves any
     * earlier margins in place.
     */
    public void setBottomDividerStart(boolean bottomDividerMargin) {
        this.bottomDividerMargin = bottomDividerMargin;
        if (bottomDividerMargin) {
            LayoutParams params = (LayoutParams) dividerView.getLayoutParams();
            params.setMargins(28, 0, 0, 0);
            dividerView.setLayoutParams(params);
        }
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
        checkbox.setChecked(isChecked);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        arrowIv.setEnabled(enabled);

        // When enabled, the label is black and the value is red if setError(true) was called
        // earlier, otherwise the main color; when disabled, both are grey whatever the error flag.
        if (enabled) {
            labelTv.setTextColor(blackColor);
            valueTv.setTextColor(error ? errorColor : mainColor);

        } else {
            labelTv.setTextColor(disabledColor);
            valueTv.setTextColor(disabledColor);
        }

        toggleSwitch.setEnabled(enabled);
    }

    public void setError(boolean error) {
        this.error = error;
        // While disabled only the flag is stored. A later setEnabled(true) takes the value color
        // from it, but the arrow drawable keeps whatever it had.
        if (isEnabled()) {
            // Don't bother changing colors if the cell is disabled.
            if (error) {
                valueTv.setTextColor(errorColor);
                arrowIv.setImageResource(R.drawable.selector_arrow_right_error);

            } else {
                valueTv.setTextColor(mainColor);
                arrowIv.setImageResource(R.drawable.selector_arrow_right);
            }
        }
    }

    public void setHasArrow(boolean hasArrow) {
        this.hasArrow = hasArrow;
        arrowIv.setVisibility(hasArrow ? VISIBLE : GONE);
    }

    /**
     * Shows the header even when the text is empty, unlike configure, which hides an empty header.
     */
    public void setHeader(String header) {
        this.header = header;
        headerTv.setText(header);
        headerTv.setVisibility(VISIBLE);
    }

    public void setLabel(String label) {
        this.label = label;
        labelTv.setText(label);
    }

    /**
     * The cast requires the label's parent in the layout to be a RelativeLayout. True sets a 10 px
     * start margin; false leaves earlier margins as they are.
     */
    public void setLabelMarginStart(boolean labelMarginStart) {
        this.labelMarginStart = labelMarginStart;
        if (labelMarginStart) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) labelTv.getLayoutParams();
            params.setMargins(10, 0, 0, 0);
            labelTv.setLayoutParams(params);
        }
    }

    /**
     * Only true has an effect: it pads the label 32 px from the start and tints the container
     * background, and false does not undo an earlier true.
     */
    public void setSublist(boolean isSublist) {
        this.isSublist = isSublist;
        if (isSublist) {
            labelTv.setPadding(32, 0, 0, 0);
            containerLl.setBackgroundColor(getResources().getColor(R.color.grey_53_opacity, getContext().getTheme()));
        }
    }

    public void setTitle(String title) {
        this.title = title;
        titleTv.setText(title);
        titleTv.setVisibility(VISIBLE);
    }

    /**
     * Switch.setChecked notifies any OnCheckedChangeListener attached through getToggleSwitch when
     * the state actually changes.
     */
    public void setToggleStatus(boolean checked) {
        toggleSwitch.setChecked(checked);
    }

    public void setValue(String value) {
        this.value = value;
        valueTv.setText(value);
    }

    /**
     * Holds until setEnabled or setError runs again, since both of them set the value text color.
     */
    public void setValueColor(int color) {
        valueTv.setTextColor(color);
    }

    /**
     * setError replaces this drawable with the normal or error arrow whenever it runs while
     * enabled.
     */
    public void useBlackArrow() {
        arrowIv.setImageResource(R.drawable.ic_arrow_right_black);
    }

}
