/*
 * Screen for sending raw hex messages to one device and listing each request and its reply. Text
 * comes from the hex pad or the editor; sendMessageToTheMesh removes whitespace and validates it.
 * It then either sends at once or, for a battery-powered device, stores the text in batteryMessage
 * and shows a wake-up overlay. onEvent sends the stored text when a WakeUpPushEvent for deviceId
 * arrives, and clears both fields. sendMessage converts the text to bytes and passes them to the
 * BLE service. It adds a REQUEST entry to the list and, when a reply is expected, a RESPONSE or
 * ACK entry on completion.
 */
package com.alvafen.app.device.test;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.ble.response.event.WakeUpPushEvent;
import com.alvafen.app.common.OverlayDialog;
import com.alvafen.app.common.OverlayDialog_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Controller;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.google.common.base.Optional;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_send_test_message)
public class SendTestMessageActivity extends AuthorizedAviOnActivity implements OnHexKeyboardChangedListener {

    private static final String TAG = SendTestMessageActivity.class.getSimpleName();

    /**
     * Counted in hex characters after whitespace removal; 10 characters give 5 bytes, which keeps
     * data[4] in range for shouldWaitResponse.
     */
    private static final int MSG_MIN_LENGTH = 10;
    /**
     * Twelve hex characters, so it passes validation, and its fifth byte is nonzero, so a reply
     * callback is registered.
     */
    private static final String PING_MESSAGE = "06FF0000AA01";

    @ViewById(R.id.list)
    ListView list;
    @ViewById(R.id.device)
    protected TextView device;
    @ViewById(R.id.sendButton)
    protected Button sendButton;
    @ViewById(R.id.pingButton)
    protected Button pingButton;
    @ViewById(R.id.messageToSend)
    protected EditText messageToSend;
    @ViewById(R.id.messageCounter)
    protected TextView messageCounter;
    @ViewById(R.id.formatButton)
    protected Button formatButton;

    @Bean
    TestMessageAdapter testMessageAdapter;

    /**
     * Device the messages go to, passed in the launching intent; stays 0 when the extra is absent.
     */
    @Extra
    protected long deviceId = 0L;

    protected HexKeyboard hexKeyboard;
    /**
     * Shown while a battery device is woken; dismissed and cleared in onEvent.
     */
    private OverlayDialog overlayAwakeBatteryDialog;
    /**
     * Whitespace-free text held until the device's wake-up event; null means nothing is pending.
     */
    private String batteryMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.send_test_message_title));
    }

    @AfterViews
    protected void registerViews() {

        messageToSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the editor's send action is consumed; other actions go to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessageToTheMesh(messageToSend.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        messageToSend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows the length without whitespace, so "0A 1F" counts as 4.
                String message = getPlainMessage(s.toString());
                updateCounter(message.length());
            }
        });

        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Strips existing spaces before regrouping, so pressing the button repeatedly does
                // not add extra spaces; the cursor then moves to the end.
                applySpaceFormatting(getPlainMessage(messageToSend.getText().toString()));
                messageToSend.setSelection(messageToSend.getText().length());
            }
        });

        pingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPingMessage();
            }
        });

        // The keyboard must be built before registerEditText and before any back press, which
        // reads hexKeyboard.
        hexKeyboard = new HexKeyboard (this, R.id.keyboardView, R.xml.hex_keyboard);
        hexKeyboard.registerEditText(R.id.messageToSend);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessageToTheMesh(messageToSend.getText().toString());
            }
        });

        list.setAdapter(testMessageAdapter);
        device.setText(getResources().getString(R.string.msg_device_id, deviceId));
        updateCounter(0);
    }

    /**
     * AndroidAnnotations binds this by method name to the view with id clearButton.
     */
    @Click
    protected void clearButton() {
        messageToSend.getText().clear();
    }

    @Override
    public void onBackPressed() {
        // The first back press hides the hex pad; only a press while it is hidden finishes the
        // activity.
        if (hexKeyboard.isCustomKeyboardVisible()) {
            hexKeyboard.hideCustomKeyboard();
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration lasts only while resumed, so a wake-up event that arrives while paused does
        // not send the pending message.
        eventManager.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        eventManager.unregister(this);
    }

    public void onEvent(WakeUpPushEvent event) {
        AviOnLogger.i(TAG, "WakeUpPushEvent id: " + event.getAviId());
        // Ignores wake-ups from other devices and wake-ups with nothing pending; clearing
        // batteryMessage ensures the held text is sent once.
        if(event.getAviId() == deviceId && batteryMessage != null) {
            sendMessage(batteryMessage);
            batteryMessage = null;
            if(overlayAwakeBatteryDialog != null) {
                overlayAwakeBatteryDialog.dismiss();
                overlayAwakeBatteryDialog = null;
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void clear(boolean clearAll) {
        // Delete removes the last character, not the one before the cursor; an empty field is left
        // alone.
        int length = messageToSend.getText().length();
        if(length <= 0) return;
        if(clearAll) messageToSend.getText().clear();
        else messageToSend.getText().delete(length-1, length);
    }

    @Override
    public void sendMessage() {
        sendMessageToTheMesh(messageToSend.getText().toString());
    }

    private void hideKeyboard() {
        if (hexKeyboard.isCustomKeyboardVisible()) {
            hexKeyboard.hideCustomKeyboard();
        }
    }

    private void sendPingMessage() {
        sendMessageToTheMesh(PING_MESSAGE);
    }

    private String getPlainMessage(String original) {
        return original.replaceAll("\\s+","");
    }

    public static byte[] getBytesFromHexString(String s) {
        int len = s.length();
        byte[] data = new byte[len/2];

        // Reads two characters per byte, the first as the high nibble: "0A1F" gives 0x0A then
        // 0x1F. Callers pass only validated, even-length text.
        for (int idx=0, i=0; i < len; i+=2) {
            data[idx++] = (byte) ((Character.digit(s.charAt(i), 16)<<4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    private void sendMessageToTheMesh(String message) {
        String msg = getPlainMessage(message);
        // Whether the item is found decides only the battery check; a valid message for an unknown
        // deviceId is still sent directly.
        Optional<Item> itemOptional = session.getCurrentLocation().findItem(deviceId);
        if(validMessageFormat(msg) && itemOptional.isPresent()) {
            HardwareDescriptorable descriptorableObject = null;
            if(itemOptional.get().isHardwareDescriptorable()) {
                descriptorableObject = ((HardwareDescriptorable) itemOptional.get());
            }
            // Battery powered devices must be woken up first; the message is sent on the wake-up event
            if(descriptorableObject != null && descriptorableObject.getHardwareDescriptor().isBatteryPowered()) {
                batteryMessage = msg;
                overlayAwakeBatteryDialog = OverlayDialog_.builder()
                        .overlayType(OverlayDialog.OverlayType.WAKEUP_DISMISS)
                        .itemName(((Controller)descriptorableObject).getHardwareDescriptor().getProduct().getName())
                        .build();
                overlayAwakeBatteryDialog.show(getSupportFragmentManager(), "OVERLAY_DIALOG_FRAGMENT_ID");
            } else {
                sendMessage(msg);
            }
        } else {
            if(validMessageFormat(msg)) {
                sendMessage(msg);
            }
        }
    }

    private void sendMessage(String message) {
        final byte[] data = getBytesFromHexString(message);

        // A callback is made only when byte 4 is nonzero; otherwise no reply entry is listed.
        MessageResponseCallback callback = shouldWaitResponse(data) ? new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                TestTypeMessage tm = TestTypeMessage.RESPONSE;
                Verb verb = Verb.Companion.fromCode(data[0]);
                Noun noun = Noun.Companion.fromCode(data[1]);
                String hexString = "";
                // On success the list entry takes verb, noun and hex from the reply body, and a
                // READ verb marks it RESPONSE, otherwise ACK. On failure it keeps the request's
                // verb and noun with empty text.
                if (code.equals(MessageResponseCode.SUCCESS)) {
                    byte[] resp = response.getBody();
                    verb = Verb.Companion.fromCode(resp[0]);
                    noun = Noun.Companion.fromCode(resp[1]);
                    tm = (verb.equals(Verb.READ)) ? TestTypeMessage.RESPONSE : TestTypeMessage.ACK;
                    hexString = response.getBodyString();
                }
                updateDisplay(new TestMessage(hexString, tm, deviceId, verb, noun, code));
            }
        }
        : null;
        // The first four hex characters give the same verb and noun bytes as data[0] and data[1].
        Verb verb = Verb.Companion.fromCode(Integer.parseInt(message.substring(0, 2), 16));
        Noun noun = Noun.Companion.fromCode(Integer.parseInt(message.substring(2, 4), 16));
        getBLEService().sendRawMessage(deviceId, data, verb, noun, callback);
        // Listed with code UNKNOWN at once; any reply comes later as a separate entry through the
        // callback.
        updateDisplay(new TestMessage(message, TestTypeMessage.REQUEST, deviceId, verb, noun, MessageResponseCode.UNKNOWN));
        hideKeyboard();
    }

    private boolean shouldWaitResponse(byte[] data) {
        // Masks to 0..255 so a byte such as 0xAA counts as positive instead of negative.
        return (data[4]&0xFF) > 0;
    };

    private void updateCounter(int length) {
        // A length of 1 uses its own string; every other length, 0 included, fills the count into
        // the general string.
        String message = (length == 1) ? getResources().getString(R.string.message_counter_1) : getResources().getString(R.string.message_counter, length);
        messageCounter.setText(message);
    }

    private void applySpaceFormatting(String original) {
        StringBuilder stringBuilder = new StringBuilder(original.length() * 2);
        for (int i = 0; i < original.length(); i++) {
            // Even and odd positions use two different format strings, so characters are grouped
            // in pairs, one pair per byte.
            String theFormat = (i%2 == 0) ? getResources().getString(R.string.message_char_space_format, original.charAt(i)) : getResources().getString(R.string.message_char_no_space_format, original.charAt(i));
            stringBuilder.append(theFormat);
        }

        messageToSend.setText(stringBuilder);
    }

    private boolean validMessageFormat(String message) {
        // Each failed check returns false, so nothing is sent. Length checks also show a toast.
        if(message.length() < MSG_MIN_LENGTH) {
            Toast.makeText(this, getString(R.string.msg_min_characters),Toast.LENGTH_SHORT).show();
            return false;
        } else if(message.length()%2 != 0) {
            Toast.makeText(this, getString(R.string.msg_even_characters),Toast.LENGTH_SHORT).show();
            return false;
        } else if(!message.matches("[0-9a-fA-F]+")) {
            return false;
        }
        return true;
    }

    /**
     * AndroidAnnotations runs this on the UI thread, so the reply callback may call it from any
     * thread.
     */
    @UiThread
    protected void updateDisplay(TestMessage message){
        testMessageAdapter.addMessage(message);
        testMessageAdapter.notifyDataSetChanged();
    }

    /**
     * After 5000 ms posts a WakeUpPushEvent for deviceId, driving onEvent as a real wake-up would.
     */
    private void simulateWakeResponse() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                WakeUpMessageResponse response = new WakeUpMessageResponse(1, 1, 1, 1, 1);
                eventManager.post(new WakeUpPushEvent(deviceId, response));
            }
        }, 5000);
    }

}
