/*
 * Builds, in code, a vertical layout holding a single-line text field that masks its input, with a
 * check box below it that switches the field between masked and plain text. Both constructors run
 * init, which creates the two children. The remaining public methods forward to the inner field,
 * and getPasswordEditText hands out the field itself for anything they don't cover.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

/**
 * A password field with a "show password" check box that reveals or hides the typed text.
 */
public class PasswordEditText extends LinearLayout {

    private EditText password;

    public PasswordEditText(Context context) {
        super(context);
        init(context);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        password = new EditText(context);
        password.setSingleLine(true);
        // The variation flag only counts together with the text class bit, so the field starts as
        // masked text.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(password, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        CheckBox showPassword = new CheckBox(context);
        showPassword.setText(R.string.show_password);
        showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The whole input type is set each time, so the class bit stays and only the
                // variation changes; checked shows the typed characters.
                password.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked
                        ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                // Puts the cursor back after the last character once the type has changed, so
                // typing goes on at the end.
                password.setSelection(password.getText().length());
            }
        });
        addView(showPassword, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        // Returns the text as it is now; later edits in the field do not change the returned
        // String.
        return password.getText().toString();
    }

    public void setText(String text) {
        password.setText(text);
    }

    public EditText getPasswordEditText() {
        return password;
    }

    /**
     * A null error clears the one shown.
     */
    public void setError(CharSequence error) {
        password.setError(error);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        password.setOnEditorActionListener(listener);
    }
}
