/*
 * Keeps a fan control view and a device item's fan state in step. On construction it registers
 * itself as the view's listener and fills the view from the item's speed and mode. Each change
 * from the view sends the matching fan command over the application's BLE service using the
 * device's id, then records the new value on the item, so a later populateView shows it.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.app.common.OperableItemViewModel;

public class MultiplexDeviceDetailsViewModel implements FanControlsView.FanControlsChangedListener {
    private FanControlsView fanControlsView;
    private OperableItemViewModel deviceDetailsViewModel;

    public MultiplexDeviceDetailsViewModel(FanControlsView fanControlsView, OperableItemViewModel deviceDetailsViewModel) {
        this.deviceDetailsViewModel = deviceDetailsViewModel;
        this.fanControlsView = fanControlsView;
        this.fanControlsView.setFanControlsChangedListener(this);
        populateView();
    }

    public int getFanSpeed() {
        return deviceDetailsViewModel.getItem().fanSpeed().get();
    }

    public boolean isFanModeDown() {
        return deviceDetailsViewModel.getItem().fanSpeed().isFanModeDown();
    }

    @Override
    public void onFanSpeedChanged(int value) {
        setFanSpeed(value);
    }

    @Override
    public void onModeDownSelected() {
        setFanModeDown();
    }

    @Override
    public void onModeUpSelected() {
        setFanModeUp();
    }

    /**
     * Mode is treated as two-valued: any state not reported as down is shown as up.
     */
    public void populateView() {
        this.fanControlsView.setFanSpeed(getFanSpeed());
        if (isFanModeDown()) {
            this.fanControlsView.setFanModeDown();
        } else {
            this.fanControlsView.setFanModeUp();
        }
    }

    public void setFanModeDown() {
        // The command is sent before the item is updated, so the item holds the requested mode
        // without any confirmation from the device.
        AviOnApplication.getInstance().getBLEService().fanMode(deviceDetailsViewModel.getAviId(), FanMode.DOWN.getMode());
        deviceDetailsViewModel.getItem().fanSpeed().setFanMode(FanMode.DOWN);
    }

    public void setFanModeUp() {
        AviOnApplication.getInstance().getBLEService().fanMode(deviceDetailsViewModel.getAviId(), FanMode.UP.getMode());
        deviceDetailsViewModel.getItem().fanSpeed().setFanMode(FanMode.UP);
    }

    public void setFanSpeed(int value) {
        AviOnApplication.getInstance().getBLEService().fanSpeed(deviceDetailsViewModel.getAviId(), value);
        deviceDetailsViewModel.getItem().fanSpeed().set(value);
    }
}
