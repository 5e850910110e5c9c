/*
 * Shows an on-screen hex keypad in the host activity in place of the system keyboard, and routes
 * its keys into the focused EditText or to the host. The constructor binds the keyboard view and
 * its listener. registerEditText makes a field show the pad on focus or click and hide it when
 * focus leaves. The host activity must implement OnHexKeyboardChangedListener, because the send,
 * clear-all and delete keys cast it to that interface.
 */
package com.alvafen.app.device.test;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hex Keyboard class. EditTexts activity must be registered so that we display the keyboard in focus.
 */
class HexKeyboard {

    /**
     * Set once in the constructor; used for focus lookup, system services and the listener casts.
     */
    private Activity mHostActivity;
    private KeyboardView mKeyboardView;

    /**
     * Inserts keys into the focused field, or forwards send, clear-all and delete to the host; the
     * press, text and swipe callbacks do nothing.
     */
    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        private final static int SEND_CODE = -3;
        private final static int CLEAR_ALL = -5;
        private final static int DELETE = -4;

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            // Only a view whose class is exactly EditText is handled, so keys do nothing when
            // focus is elsewhere or on an EditText subclass.
            if (focusCurrent == null || focusCurrent.getClass() != EditText.class) return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            if (primaryCode == SEND_CODE) {
                ((OnHexKeyboardChangedListener) mHostActivity).sendMessage();
            } else {
                if (primaryCode == CLEAR_ALL) {
                    ((OnHexKeyboardChangedListener) mHostActivity).clear(true);
                } else {
                    if (primaryCode == DELETE) {
                        ((OnHexKeyboardChangedListener) mHostActivity).clear(false);
                    } else {
                        // Any other code is taken as a character code and inserted at the cursor,
                        // so a key with code 65 inserts "A".
                        editable.insert(start, Character.toString((char) primaryCode));
                    }
                }
            }
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }

    };

    public HexKeyboard(Activity host, int viewRes, int layoutRes) {
        mHostActivity = host;

        // Keeps the system keyboard hidden so only the custom pad appears.
        mHostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The host's content view must already be set, or the lookup finds no view.
        mKeyboardView = mHostActivity.findViewById(viewRes);
        mKeyboardView.setKeyboard(new Keyboard(mHostActivity, layoutRes));
        // Turns off the key-press preview popup.
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
    }

    private void showCustomKeyboard(View v) {
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
        // Also hides the system keyboard for the window of the view that took focus; a null view
        // skips this.
        if (v != null)
            ((InputMethodManager) mHostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * Visibility drives the host's back handling: a visible pad is hidden before the activity
     * finishes.
     */
    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void registerEditText(int resid) {
        EditText edittext = mHostActivity.findViewById(resid);

        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showCustomKeyboard(v);
                else
                    hideCustomKeyboard();
            }
        });

        // A click shows the pad again even when the field already has focus, so no focus change
        // fires.
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard(v);
            }
        });

        // ORs the flag in so the existing input type is kept.
        edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    public void send() {
        ((OnHexKeyboardChangedListener) mHostActivity).sendMessage();
    }
}
