/*
 * Holds the state an over-the-air firmware update keeps for one item across its steps: the target
 * firmware, a step counter, a failure flag and a retry counter, all read and written by subclasses
 * and callers. It also marks the item's firmware-update local notification as resolved, and it
 * persists and broadcasts the item once its status changes.
 */
package com.alvafen.app.ota;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnNotificationsCenter;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.domain.AviOnLocalNotificationActionType;
import com.alvafen.domain.AviOnLocalNotificationCode;
import com.alvafen.domain.AviOnLocalNotificationTargetItemType;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public abstract class OTAUBaseViewModel extends ItemViewModel<Item, OTAUViewContext> {

    @Bean
    protected AviOnNotificationsCenter aviOnNotificationsCenter;

    /**
     * Taken from the application singleton when the object is built; getString resolves resource
     * ids through it.
     */
    protected AviOnApplication app = AviOnApplication.getInstance();
    protected int currentStep = 0;
    /**
     * Stays null until initialConfiguration is called, so getFirmware returns null before that.
     */
    protected Firmware firmware;
    protected Runnable retryConnectionTimeout = null;

    private boolean processFail = false;
    private int retryOTAAttempt = 0;

    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * We get the firmware to be updated to
     */
    public Firmware getFirmware() {
        return firmware;
    }

    /**
     * We get the hardware descriptor of the item being updated
     */
    public HardwareDescriptor getHardwareDescriptor() {
        // The cast requires the current item to implement HardwareDescriptorable; any other item
        // throws ClassCastException here.
        return ((HardwareDescriptorable)getItem()).getHardwareDescriptor();
    }

    public int getRetryOTAAttempt() {
        return retryOTAAttempt;
    }

    protected String getString(int i) {
        return app.getString(i);
    }

    /**
     * We set the firmware we need to update.
     */
    public void initialConfiguration(Firmware firmware) {
        this.firmware = firmware;
    }


    public boolean isProcessFail() {
        return processFail;
    }

    public void markAsResolvedOtaNotification() {

            // Maps the name of the item's type tag to a notification target type, so the resolved
            // notification matches this kind of item.
            AviOnLocalNotificationTargetItemType targetType =
                AviOnLocalNotificationTargetItemType.Companion.fromTargetType(item.getTypeTag().name());

        // Resolves only the FIRMWARE_UPDATE notification with the OPEN_OTA action for this item's
        // id and target type.
        aviOnNotificationsCenter.updateLocalNotificationToResolved(AviOnLocalNotificationCode.FIRMWARE_UPDATE,
                                                                   getAviId(), targetType,
                                                                   AviOnLocalNotificationActionType.OPEN_OTA);
    }

    public void resetCurrentStep() {
        currentStep = 0;
    }

    /**
     * We save the session and report that the item has changed
     */
    protected void saveStatusChange() {
        // The session is saved before anyone is told, then the in-app listener and the changes
        // service each receive the same item.
        getSession().save();
        ChangesListener.getInstance().notifyChanges(item);
        AviOnApplication.getInstance().getChangesService().itemUpdated(getItem());
    }

    public void setProcessFail(boolean processFail) {
        this.processFail = processFail;
    }

    public void setRetryOTAAttempt(int retryOTAAttempt) {
        this.retryOTAAttempt = retryOTAAttempt;
    }
}
