/*
 * Saves a controller's backlight settings by writing colour, colour index, intensity, backlight
 * flag and tone flag into its configuration and sending them over Bluetooth LE through
 * getBLEService(). saveChanges does both steps and confirms the changes once the device answers.
 * saveCreeConfigBLE sends the colour command and chains the tone command after it.
 * saveBacklightColor sets only the colour part and persists it through saveAndUpdate.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class CreeBacklightControllerDetailsViewModel extends BaseControllerDetailsViewModel<Controller>{

    private static int COLOR_OVERFLOW = 256 * 256 * 256;
    private static String TAG = "CreeBacklightControllerDetailsViewModel";


    @Background
    public void saveChanges(final MessageResponseCallback callback, int colorInt, int colorId, int intensity, boolean isBkOn, boolean isToneOn) {
        // Wraps the caller's callback so that confirmChanges runs before the caller is told,
        // whatever response code arrives.
        MessageResponseCallback tempCallback = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode messageResponseCode) {
                confirmChanges();
                callback.onMessageEnd(messageResponse, messageResponseCode);
            }
        };
        // The configuration is updated before the device command is sent, so it already holds the
        // new values while the Bluetooth call is pending.
        updateControllerAttr(colorInt, colorId, intensity, isBkOn, isToneOn);
        saveCreeConfigBLE(getAviId(), colorInt, intensity, isBkOn, isToneOn, tempCallback);
    }



    public void saveCreeConfigBLE(final long aviId, int colorInt, int intensity, boolean isBkOn, final boolean isToneOn, final MessageResponseCallback callback) {

        // With the backlight off the colour sent is 0, while updateControllerAttr in saveChanges
        // still stores the chosen colour.
        if (!isBkOn) { colorInt = 0; }

        // Example: -16776961 plus 16,777,216 gives 255; zero and positive values are sent
        // unchanged.
        final int colorNegativeToPositive = colorInt < 0 ? colorInt + COLOR_OVERFLOW : colorInt;
        getBLEService().creeBacklightColor(aviId, colorNegativeToPositive, intensity, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode messageResponseCode) {
                // The tone command is sent only after the colour command ends, whatever its
                // response code, and the callback receives only the tone response.
                getBLEService().creeBacklightTone(aviId, isToneOn, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                    @Override
                    public void onMessageEnd(AcknowledgeMessageResponse acknowledgeMessageResponse, MessageResponseCode messageResponseCode) {
                        callback.onMessageEnd(acknowledgeMessageResponse, messageResponseCode);
                    }
                });
            }
        });
    }

    public void saveBacklightColor(int colorInt, int colorId, int intensity, boolean isBkOn, MessageResponseCallback callback) {
        int colorToSend = isBkOn ? colorInt : 0;
        // the color is sent as an unsigned 24-bit value, so negative numbers are shifted by 16,777,216
        final int colorNegativeToPositive = colorToSend < 0 ? colorToSend + COLOR_OVERFLOW : colorToSend;
        // The configuration keeps the caller's colour even when 0 is sent because the backlight is
        // off.
        getControllerConfiguration().setOn(isBkOn);
        getControllerConfiguration().setBackgroundColor(colorInt);
        getControllerConfiguration().setBackgroundColorIndex(colorId);
        getBLEService().creeBacklightColor(getAviId(), colorNegativeToPositive, intensity, callback);
        // Saving happens right after the colour command is issued, without waiting for the
        // device's answer in callback.
        super.saveAndUpdate();
    }


    public void updateControllerAttr(int colorInt, int colorId, int intensity, boolean isBkOn, boolean isToneOn){
            ControllerConfiguration configuration = getItem().getControllerConfiguration();
            configuration.setBackgroundColor(colorInt);
            configuration.setBackgroundColorIndex(colorId);
            configuration.setIntensity(intensity);
            configuration.setOn(isBkOn);
            configuration.setToneOn(isToneOn);
    }
}
