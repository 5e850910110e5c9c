/*
 * Builds an AlertDialog whose body is one inflated custom layout, set as the dialog's view in the
 * constructor. The overridden and added setters write straight into views of that layout and make
 * each view visible, instead of using the framework's own title, icon and message areas. Before
 * handing off to the framework, show() hides the title panel if the title text is still empty.
 */
package com.alvafen.util;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

/**
 * 
 * Class that overrides default AlertDialog in order to be able to set a custom text color and make a dialog with no title.
 * 
 * 
 */
@Deprecated
public class CustomDialogBuilder extends AlertDialog.Builder {

    private View mDialogView;
    private View mDivider;
    private ImageView mIcon;
    private TextView mTitle;
    private TextView mSubTitle;
    private LinearLayout mTopPanel;

    public CustomDialogBuilder(Context context) {
        super(context, R.style.AvionAlertDialog);

        // Every setter below works on views of this single tree, which setView hands to the
        // framework as the dialog's content.
        mDialogView = View.inflate(context, R.layout.custom_dialog_layout, null);
        setView(mDialogView);

        mTopPanel = (LinearLayout) mDialogView.findViewById(R.id.top_panel);

        mTitle = (TextView) mDialogView.findViewById(R.id.title_text);
        mSubTitle = (TextView) mDialogView.findViewById(R.id.subtitle);
        // The icon shares the layout's one image view with setImage.
        mIcon = (ImageView) mDialogView.findViewById(R.id.alertImage);

        mDivider = mDialogView.findViewById(R.id.title_divider);

    }

    /**
     * Appends the inflated layout to the customPanel frame. Calling this or the View overload more
     * than once adds more children, which a FrameLayout stacks over each other.
     */
    public CustomDialogBuilder setCustomView(int layoutResId, Context context) {
        View customPanel = View.inflate(context, layoutResId, null);
        FrameLayout customView = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
        customView.addView(customPanel);
        return this;
    }

    public CustomDialogBuilder setDividerColor(int color) {
        mDivider.setBackgroundColor(color);
        return this;
    }

    public CustomDialogBuilder setDividerColor(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException for text it cannot parse.
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    /**
     * @param image
     *            The resource id for the image to set.
     */
    public AlertDialog.Builder setImage(int image) {
        // The return type is AlertDialog.Builder, so chained calls after this one reach only the
        // base builder's methods unless cast back.
        ImageView alertImageView = (ImageView) mDialogView.findViewById(R.id.alertImage);
        alertImageView.setImageResource(image);
        alertImageView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * @param message
     *            A string for the message to set.
     */
    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        // Overridden so the message lands in the layout's alertMessage view rather than in the
        // framework's own message area.
        TextView alertTextView = (TextView) mDialogView.findViewById(R.id.alertMessage);
        alertTextView.setText(message);
        alertTextView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * @param message
     *            The resource id for the message to set.
     */
    @Override
    public AlertDialog.Builder setMessage(int message) {
        TextView alertTextView = (TextView) mDialogView.findViewById(R.id.alertMessage);
        alertTextView.setText(message);
        alertTextView.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog.Builder setSecondaryMessage(int message) {
        // Writes a separate secondaryMessage view, so it can be shown alongside the main message.
        TextView alertTextView = (TextView) mDialogView.findViewById(R.id.secondaryMessage);
        alertTextView.setText(message);
        alertTextView.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialogBuilder setCustomView(View customPanel) {
        FrameLayout customView = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
        customView.addView(customPanel);
        return this;
    }

    @Override
    public CustomDialogBuilder setIcon(int resId) {
        // Neither setIcon overload touches the framework icon, and each only makes the image view
        // visible. Nothing in this class hides it again.
        mIcon.setImageResource(resId);
        mIcon.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public CustomDialogBuilder setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        mIcon.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialogBuilder setSubTitle(CharSequence text) {
        // Shows the subtitle even for empty text, unlike setTitle(CharSequence).
        mSubTitle.setText(text);
        mSubTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public CustomDialogBuilder setSubTitle(int resId) {
        mSubTitle.setText(resId);
        mSubTitle.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(CharSequence title) {
        // A null title throws at length(). An empty title hides the title view, and a later
        // non-empty title shows it again.
        mTitle.setText(title);
        if (title.length() == 0) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setVisibility(View.VISIBLE);
        }
        return this;
    }

    public void setTitleBackground(int color) {
        // setTitleBackground, setTitleTextSize and setTitleHidden return void, so each one ends a
        // builder chain.
        mTopPanel.setBackgroundColor(color);
    }

    public CustomDialogBuilder setTitleColor(int color) {
        mTitle.setTextColor(color);
        return this;
    }

    public CustomDialogBuilder setTitleColor(String color) {
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    @Override
    public CustomDialogBuilder setTitle(int resId) {
        // Unlike the CharSequence version, this never hides the title, but it shows it again. An
        // empty title is still caught by show().
        mTitle.setText(resId);
        mTitle.setVisibility(View.VISIBLE);
        return this;
    }

    public void setTitleTextSize(int dimens) {
        // TextView.setTextSize(float) reads the value as scaled pixels, so the int is taken as an
        // sp size, not as a resource id.
        mTitle.setTextSize(dimens);
    }

    public void setTitleHidden(boolean hidden) {
        // Acts on the whole top panel. setTitle only toggles the title view itself, so a panel
        // hidden here stays hidden after a new title is set.
        mTopPanel.setVisibility(hidden ? View.GONE: View.VISIBLE);
    }

    @Override
    public AlertDialog show() {
        // This only hides. A panel hidden by an earlier show or by setTitleHidden is not shown
        // again here, and the check runs on each call.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.top_panel).setVisibility(View.GONE);
        }
        return super.show();
    }
}
