/*
 * Exposes the countdown state of the inherited OperableItem item: reading and setting its
 * countdown action and active flag, and replacing its Countdown record.
 */
package com.alvafen.app.countdown;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.Countdown;
import com.alvafen.domain.OperableItem;

import org.androidannotations.annotations.EBean;

@EBean
public class CountdownViewModel
    extends ItemViewModel<OperableItem, ViewModelContext> {
    private  Countdown countdown;

    public BluetoothLeService.CountdownAction getCountdownAction() {
        return item.getCountdownAction();
    }

    public boolean isActiveCountdown() {
        return item.isActiveCountdown();
    }

    /**
     * Returns what the item reports after the set, not the argument itself.
     */
    public BluetoothLeService.CountdownAction setCountdownAction(BluetoothLeService.CountdownAction countdownAction) {
        item.setCountdownAction(countdownAction);
        return item.getCountdownAction();
    }

    /**
     * Builds a fresh Countdown from the start timer and remaining values, sets it and the active
     * flag on the item, then calls the inherited save(); each call replaces the previous Countdown
     * object.
     */
    public void updateCountdown(long stimer, long remaining, boolean isActive) {
        countdown = new Countdown();
        countdown.setStimer(stimer);
        countdown.setRemaining(remaining);
        item.setCountdown(countdown);
        item.setActiveCountdown(isActive);
        save();
    }
}
