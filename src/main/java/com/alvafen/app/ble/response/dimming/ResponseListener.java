/*
 * Base for listeners that turn device responses into item state. Subclasses call the update
 * methods, which change the item in place and then post a ColorChangedEvent or ReadDimmingEvent on
 * this listener's event manager. start() and stop() attach and detach the listener from that
 * manager.
 */
package com.alvafen.app.ble.response.dimming;

import android.util.Log;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ColorPushEvent;
import com.alvafen.app.ble.response.event.ReadDimmingEvent;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

public abstract class ResponseListener implements Subscriber {
    private static final String TAG = ResponseListener.class.getSimpleName();
    /**
     * Dimming group value meaning mixed dims, per the log below; 1 means homogeneous.
     */
    private static final int GROUP_DIMMING_DEFAULT_STATE = 0;

    protected EventManager eventManager = new EventManager();

    public void start() {
        eventManager.register(this);
    }

    public void stop() {
        eventManager.unregister(this);
    }

    protected void updateOperableItemColorState(OperableItem operableItem, ReadColorResponse response) {

        boolean notify = false;

        // Only one branch applies, tried in order: white needs both white support and a WHITE
        // response, otherwise RGB beats RGBW. An item supporting none of them is left untouched
        // and no event is posted.
        if (operableItem.supportWhite() && ColorMode.WHITE.equals(response.getMode())){
            operableItem.colorMode(ColorMode.WHITE);
            operableItem.color(response.getKelvins());
            notify = true;
        }
        else if (operableItem.supportRGB()){
            operableItem.colorMode(ColorMode.RGB);
            operableItem.color(response.getColor());
            notify = true;
        }
        else if (operableItem.supportRGBW()){
            operableItem.colorMode(ColorMode.RGBW);
            operableItem.color(response.getColor());
            notify = true;
        }


        if (notify) {
            Log.d(TAG, "Notify new color for aviId " + operableItem.getAviId());
            eventManager.post(new ColorChangedEvent(new ColorPushEvent(operableItem.getAviId(), response)));
        }
    }

    protected void updateOperableItemDimState(OperableItem operableItem, int dimState){
        updateOperableItemDimState(operableItem, dimState, GROUP_DIMMING_DEFAULT_STATE);
    }

    protected void updateOperableItemDimState(OperableItem operableItem, int dimState, int dimmingGroup) {
        Log.d("updateOpDimState","OperableItem: " + operableItem.getName() + " DimmingGroup (1=hom, 0=mix): " + dimmingGroup + " isOn: " + operableItem.isOn());
        // When device is on brightness want to preserve the brightness state
        boolean toNotify = false;
        if (operableItem.supportDim()) {
            toNotify = true;
            // Dimmable items always notify, but dim is written only on a real change. On at 40
            // with dimState 40 is skipped, off with dimState 30 becomes 30, and off with 0 stays
            // as it is.
            if ((operableItem.isOn() && operableItem.dim() != dimState) || (operableItem.isOff() && dimState > 0)) {
                // It needs to update brightness
                operableItem.dim(dimState);
            }
            // Only a group reported with dimming group 0 is marked mixed; devices and homogeneous
            // groups are cleared.
            boolean hasMixedDims = (operableItem .getTypeTag().equals(Item.Tag.GROUP) && dimmingGroup == GROUP_DIMMING_DEFAULT_STATE);
            operableItem.setHasMixedDim(hasMixedDims);
        }
        // When it's a switchable device it can only preseve ON/OFF state
        else if (operableItem.supportPower() && ((operableItem.isOn() && dimState == 0) || (operableItem.isOff() && dimState > 0))) {
            toNotify = true;
            operableItem.power(dimState > 0); //True if it is ON, otherwise it is switched OFF.
        }
        if (toNotify) {
            Log.d(TAG, "Notify new dimming for aviId " + operableItem.getAviId() + " dim " + dimState + " dimGroup " + dimmingGroup);
            eventManager.post(new ReadDimmingEvent(operableItem));
        }
    }
}
