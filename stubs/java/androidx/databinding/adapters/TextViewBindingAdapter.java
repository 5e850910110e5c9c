// Stand-in for androidx.databinding.adapters.TextViewBindingAdapter (databinding-adapters): sets the text only when it differs from what is shown.
package androidx.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        CharSequence oldText = view.getText();
        if ((text == null || text.length() == 0) && (oldText == null || oldText.length() == 0)) {
            return;
        }
        if (!TextUtils.equals(text, oldText)) {
            view.setText(text);
        }
    }
}
