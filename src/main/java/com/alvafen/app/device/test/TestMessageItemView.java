/*
 * Shows one TestMessage as a list row: the raw text is split into two-character groups, tagged
 * with the message kind, and coloured according to that kind.
 */
package com.alvafen.app.device.test;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_test_message)
public class TestMessageItemView extends LinearLayout {

    /**
     * Stays null until the layout is inflated and bound, so bind needs a view that has been fully
     * built, for example through TestMessageItemView_.build.
     */
    @ViewById(R.id.message_raw)
    TextView messageText;

    public TestMessageItemView(Context context) {
        super(context);
    }

    public TestMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(TestMessage message) {
        StringBuilder sb = new StringBuilder(message.toString());
        // insert a space after every pair of characters
        for (int i = 0; i < message.toString().length() / 2; i++) {
            // Each earlier insert shifts the later positions by one, hence the + i. For "A1B2C3":
            // i=0 inserts at 2 giving "A1 B2C3", i=1 inserts at 5 giving "A1 B2 C3", and i=2
            // inserts at 8, the end, leaving a trailing space; an odd-length "ABC" only becomes
            // "AB C".
            sb.insert((i + 1) * 2 + i, ' ');
        }
        String msgString = sb.toString() + " -> " + message.getTestTypeMessage().name();
        // REQUEST, RESPONSE and ACK each add a second line with the verb, noun and code in their
        // own colour; any other kind stays black and shows only the first line.
        switch (message.getTestTypeMessage()) {
            case REQUEST:
                messageText.setTextColor(Color.DKGRAY);
                msgString += "\n" + message.getVerb() + " " + message.getNoun() + " " + message.getCode();
                break;
            case RESPONSE:
                messageText.setTextColor(Color.BLUE);
                msgString += "\n" + message.getVerb() + " " + message.getNoun() + " " + message.getCode();
                break;
            case ACK:
                messageText.setTextColor(Color.YELLOW);
                msgString += "\n" + message.getVerb() + " " + message.getNoun() + " " + message.getCode();
                break;
            default:
                messageText.setTextColor(Color.BLACK);
                break;
        }
        messageText.setText(msgString);
    }


}
