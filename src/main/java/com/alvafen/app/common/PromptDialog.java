/*
 * A DialogFragment that collects a title, message, button labels, optional image, secondary
 * message and custom view, plus one click listener, through chainable setters and many configure
 * overloads. onCreateDialog styles a CustomDialogBuilder and then calls setup, which reads every
 * field. Configuration must therefore happen before the dialog is created, and later setter calls
 * do not change a dialog that is already built. Every button that setup adds shares the one owner
 * listener, which tells the buttons apart by its which argument. onResume then restyles the
 * buttons of the dialog that onCreateDialog stored.
 */
package com.alvafen.app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.alvafen.R;
import com.alvafen.util.CustomDialogBuilder;

public class PromptDialog extends DialogFragment {

    /**
     * Shared by every button in setup; stays null unless a configure overload or setOwner supplies
     * it.
     */
    protected DialogInterface.OnClickListener owner;

    /**
     * Null means setup adds no negative or neutral button; an int is a string resource for the
     * label.
     */
    private Integer cancelButton = null;
    private Integer neutralButton = null;

    private int title; // Resource ID for the title. If title > 0, this has priority
    private int positiveButton;
    /**
     * String resource for the message; the default 0 makes setup fall back to messageString.
     */
    private int message;
    private CharSequence messageString;
    /**
     * Null secondaryMessage or image means setup skips that builder call.
     */
    private Integer secondaryMessage;
    private Integer image;
    private CharSequence titleString;
    private View customView;
    /**
     * Handed to the builder as a subtitle, shown together with customView.
     */
    private String messageAboveCustomView;
    /**
     * Read once, in onCreateDialog, as the builder's title-hidden flag.
     */
    private boolean noTitle = false;

    /**
     * The default label is the platform OK string, while the configureOk* methods use the app's
     * own R.string.ok.
     */
    public PromptDialog() {
        positiveButton = android.R.string.ok;
    }

    /**
     * Each configure overload sets owner, message and title. Variants with extra ints delegate to
     * a shorter overload and then add buttons. Setting both an int and a CharSequence message
     * keeps both fields, and setup prefers the resource when it is above 0.
     */
    public void configure(DialogInterface.OnClickListener owner, CharSequence message, CharSequence title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    public void configure(DialogInterface.OnClickListener owner, CharSequence message, CharSequence title, int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(DialogInterface.OnClickListener owner, CharSequence message, int title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    public void configure(DialogInterface.OnClickListener owner, CharSequence message, int title, int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(DialogInterface.OnClickListener owner, int message, int title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    public void configure(DialogInterface.OnClickListener owner, int message, int title, int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(DialogInterface.OnClickListener owner, int message, int title, int positiveButton, int neutralButton) {
        configure(owner, message, title, positiveButton);
        setNeutralButton(neutralButton);
    }

    public void configure(DialogInterface.OnClickListener owner, int message, int title, int positiveButton, int neutralButton, int cancelButton) {
        configure(owner, message, title, positiveButton);
        setNeutralButton(neutralButton);
        setCancelButton(cancelButton);
    }

    public void configure(DialogInterface.OnClickListener owner, int message, CharSequence title, int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configure(DialogInterface.OnClickListener owner, int message, CharSequence title) {
        setOwner(owner);
        setMessage(message);
        setTitle(title);
    }

    /**
     * Unlike the all-int overload, this one takes cancelButton before neutralButton, so the
     * argument order decides which label lands on which button.
     */
    public void configure(DialogInterface.OnClickListener owner, CharSequence message, int title, int positiveButton, int cancelButton, int neutralButton) {
        configure(owner, message, title, positiveButton);
        setNeutralButton(neutralButton);
        setCancelButton(cancelButton);
    }

    /**
     * No owner is set here, so button clicks go to whatever listener was set before, or null.
     */
    public void configureOk(String title, String message) {
        setTitle(title);
        setMessage(message);
        positiveButton = R.string.ok;
    }

    public void configurePositive(DialogInterface.OnClickListener owner, CharSequence message, String title, int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configurePositiveNegative(DialogInterface.OnClickListener owner, int message, String title, int positiveButton, int cancelButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(cancelButton);
    }

    public void configurePositive(DialogInterface.OnClickListener owner, int message, String title, int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configurePositive(DialogInterface.OnClickListener owner, CharSequence message, int title, int positiveButton) {
        configure(owner, message, title);
        setPositiveButton(positiveButton);
    }

    public void configurePositive(DialogInterface.OnClickListener owner, int message, int title, int positiveButton) {
        configure(owner, message, title, positiveButton);
    }

    public void configurePositiveNegative(DialogInterface.OnClickListener owner, int message, int title, int positiveButton, int cancelButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(cancelButton);
    }

    public void configurePositiveNegative(DialogInterface.OnClickListener owner, CharSequence message, int title, int positiveButton, int cancelButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(cancelButton);
    }

    public void configurePositiveNegative(DialogInterface.OnClickListener owner, String message, String title, int positiveButton, int cancelButton) {
        configure(owner, message, title, positiveButton);
        setCancelButton(cancelButton);
    }

    public void configureOkCancel(int title, int message, DialogInterface.OnClickListener owner) {
        setTitle(title);
        setMessage(message);
        positiveButton = R.string.ok;
        cancelButton = R.string.cancel;
        setOwner(owner);
    }

    /**
     * The empty string is what setup passes to builder.setTitle, since title stays 0; hiding the
     * title area is separate and needs hideTitle(true).
     */
    public void configureOkNoTitle(int message) {
        setTitle("");
        setMessage(message);
        positiveButton = R.string.ok;
    }

    public void configureOkNoTitle(String message) {
        setTitle("");
        setMessage(message);
        positiveButton = R.string.ok;
    }

    public void configurePositiveCancel(int title, int message, int positiveButton, DialogInterface.OnClickListener owner) {
        setTitle(title);
        setMessage(message);
        this.positiveButton = positiveButton;
        cancelButton = R.string.cancel;
        setOwner(owner);
    }

    public void configureOk(int title, int message) {
        setTitle(title);
        setMessage(message);
        positiveButton = R.string.ok;
    }

    /**
     * No message is set, so unless an earlier call set one, setup skips setMessage and only the
     * custom view shows.
     */
    public void configureOkCustomView(String title, View view, DialogInterface.OnClickListener owner) {
        setTitle(title);
        customView = view;
        positiveButton = R.string.ok;
        setOwner(owner);
    }

    public void configureOkCustomViewWithMessage(String title, String message, View view, DialogInterface.OnClickListener owner) {
        setTitle(title);
        messageAboveCustomView = message;
        customView = view;
        positiveButton = R.string.ok;
        setOwner(owner);
    }

    /**
     * Takes effect only if called before onCreateDialog, which is the only reader of noTitle.
     */
    public void hideTitle(boolean hide) {
        noTitle = hide;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Colours are applied first, then setup fills the content; subclasses that override setup
        // still get this styling.
        CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitleBackground(getActivity().getResources().getColor(R.color.white));
        builder.setTitleColor(getActivity().getResources().getColor(R.color.black));
        builder.setDividerColor(getActivity().getResources().getColor(R.color.white));
        builder.setTitleHidden(noTitle);
        setup(builder);
        // Kept in a field so that onResume can reach the buttons.
        return dialog = builder.create();
    }

    /**
     * Assigned only in onCreateDialog; onResume dereferences it, so it relies on the dialog having
     * been created first.
     */
    private AlertDialog dialog;

    @Override
    public void onResume() {
        super.onResume();
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setAllCaps(true);
        }
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negative != null) {
            negative.setAllCaps(true);
            // Negative and neutral buttons are greyed, while the positive one keeps the default
            // colour.
            negative.setTextColor(getResources().getColor(R.color.grey_5));
        }
        Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (neutral != null) {
            neutral.setAllCaps(true);
            neutral.setTextColor(getResources().getColor(R.color.grey_5));
        }
    }

    /**
     * Each setter only stores its value and returns this for chaining; nothing reaches the builder
     * until setup runs.
     */
    public PromptDialog setCancelButton(int cancelButton) {
        this.cancelButton = cancelButton;
        return this;
    }

    public PromptDialog setImage(int res) {
        this.image = res;
        return this;
    }

    public PromptDialog setMessage(int message) {
        this.message = message;
        return this;
    }

    public PromptDialog setMessage(CharSequence str) {
        messageString = str;
        return this;
    }

    public PromptDialog setNeutralButton(int neutralButton) {
        this.neutralButton = neutralButton;
        return this;
    }

    public PromptDialog setOwner(DialogInterface.OnClickListener owner) {
        this.owner = owner;
        return this;
    }

    public PromptDialog setPositiveButton(int positiveButton) {
        this.positiveButton = positiveButton;
        return this;
    }

    public PromptDialog setSecondaryMessage(int secondaryMessage) {
        this.secondaryMessage = secondaryMessage;
        return this;
    }

    public PromptDialog setTitle(int title) {
        this.title = title;
        return this;
    }

    public PromptDialog setTitle(CharSequence str) {
        titleString = str;
        return this;
    }

    /**
     * Protected so that subclasses can replace or extend what goes on the builder. Example for the
     * title: after setTitle(R.string.x) and setTitle("Hi"), title > 0 holds and the resource wins;
     * with title left at 0, titleString is passed even when it is null.
     */
    protected void setup(CustomDialogBuilder builder) {
        builder.setPositiveButton(positiveButton, owner);
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, owner);
        }
        if (cancelButton != null) {
            builder.setNegativeButton(cancelButton, owner);
        }
        if (title > 0) {
            builder.setTitle(title);
        } else {
            builder.setTitle(titleString);
        }
        // Same rule as the title: a positive resource id beats messageString.
        if (message > 0) {
            builder.setMessage(message);
        } else if (messageString != null) {
            // With no message at all, the message view stays gone.
            builder.setMessage(messageString);
        }
        if (secondaryMessage != null) {
            builder.setSecondaryMessage(secondaryMessage);
        }
        if (image != null) {
            builder.setImage(image);
        }
        if (customView != null) {
            builder.setCustomView(customView);
        }
        // Set independently of customView, so it can appear even when there is no custom view.
        if (messageAboveCustomView != null) {
            builder.setSubTitle(messageAboveCustomView);
        }
    }

}
