/*
 * Applies BLE push notifications to the items of the session's current location. Dimming
 * notifications reach devices only, through the dim and power rules inherited from
 * ResponseListener. Color pushes reach any matching item and raise a ColorChangedEvent when its
 * color actually changed. Both paths find the item by the event's aviId and do nothing when no
 * item has it. The single shared instance receives events through the onEvent overloads once
 * start() has registered it.
 */
package com.alvafen.app.ble.response.dimming;

import android.util.Log;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ColorPushEvent;
import com.alvafen.app.ble.response.event.PushEvent;
import com.alvafen.app.ble.response.event.ReadDimmingNotificationEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class BLEPushMessageResponseListener extends ResponseListener {
    private static final String TAG = BLEPushMessageResponseListener.class.getSimpleName();

    @Bean
    protected AviOnSession session;

    private void updateDeviceStatus(ReadDimmingNotificationEvent event) {
        Optional<OperableItem> optionalOperableItem = fetchOperableItem(event);
        // Groups or other item kinds with this aviId are skipped, so the cast below only ever sees
        // devices.
        if (optionalOperableItem.isPresent() && Item.Tag.DEVICE.equals(optionalOperableItem.get().getTypeTag())) {
            Device device = (Device) optionalOperableItem.get();
            updateOperableItemDimState(device, event.getResponse().getDimming());
        }
    }

    private Optional<OperableItem> fetchOperableItem(PushEvent event) {
        // Expects the session to already hold a current location, and only searches items within
        // it.
        Location currentLocation = session.getCurrentLocation();
        return currentLocation.findOperableItem(event.getAviId());
    }

    private void updateDeviceColorStatus(ColorPushEvent event) {
        Optional<OperableItem> optionalOperableItem = fetchOperableItem(event);
        if (optionalOperableItem.isPresent()) {
            OperableItem operableItem = optionalOperableItem.get();
            // colorUpdate runs only for items that support color, and its result decides whether
            // an event is posted.
            boolean notify = operableItem.supportColor() && operableItem.colorUpdate(event.getResponse());
            if (notify) {
                Log.d(TAG, "Notify new color for aviId " + event.getAviId());
                eventManager.post(new ColorChangedEvent(event));
            }
        }
    }

    public void onEvent(ReadDimmingNotificationEvent event) {
        updateDeviceStatus(event);
    }

    public void onEvent(ColorPushEvent event) {
        updateDeviceColorStatus(event);
    }
}
