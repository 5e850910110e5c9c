/*
 * A yes/no prompt that extends PromptDialog with a negative button. By default the buttons are OK
 * and Cancel, and both report to the same owner listener.
 */
package com.alvafen.app.common;

import android.content.DialogInterface;

import com.alvafen.util.CustomDialogBuilder;

public class ConfirmationDialog extends PromptDialog
{
    private int negativeButton;

    public ConfirmationDialog()
    {
        setPositiveButton(android.R.string.ok);
        negativeButton = android.R.string.cancel;
    }

    public ConfirmationDialog setNegativeButton(int negativeButtonId)
    {
        this.negativeButton = negativeButtonId;
        return this;
    }

    @Override
    protected void setup(CustomDialogBuilder builder)
    {
        super.setup(builder);
        // Added after the parent's setup, and it uses the same owner listener as the positive
        // button.
        builder.setNegativeButton(negativeButton, owner);
    }

    /**
     * Overridden so chained calls keep the ConfirmationDialog type.
     */
    @Override
    public ConfirmationDialog setOwner(DialogInterface.OnClickListener owner)
    {
        this.owner = owner;
        return this;
    }
}
