/*
 * Static helpers that read a HardwareDescriptor to decide whether firmware or scenes updates
 * apply. They post visibility changes for the OTA icons onto the main thread and launch the
 * matching update activity.
 */
package com.alvafen.app.ota;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvafen.app.ota.custom.CustomOTAUActivity_;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptor;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.util.AnimationUtils;
import com.alvafen.util.ViewUtils;

public class OTAHelper {

    public static boolean hasAvailableOTA(HardwareDescriptor hardwareDescriptor) {
        // An update counts as available only when the firmware both needs an update and has one
        // available.
        return hardwareDescriptor.isFirmwareNeedsUpdate() && hardwareDescriptor.isFirmwareUpdateAvailable();
    }

    public static boolean isScenesUpdateAvailable(HardwareDescriptor hardwareDescriptor) {
        // A scenes update needs no installed scenes firmware, scenes firmware available, and a
        // firmware update available.
        return !hardwareDescriptor.hasScenesFirmware() && hardwareDescriptor.hasSceneFirmwareAvailable() &&
                hardwareDescriptor.isFirmwareUpdateAvailable();
    }

    public static void showAlertIcon(HardwareDescriptor hardwareDescriptor, ImageView downloadOTA, ViewGroup containerLayout,
                                     ImageView alertDownloadOTA, boolean activityActive) {
        // The show flag is computed on the caller's thread before posting, while showDFUAlertIcon
        // reads the descriptor inside the posted task.
        final boolean show = hasAvailableOTA(hardwareDescriptor) && activityActive;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            ViewUtils.enableDisableView(downloadOTA, show);
            downloadOTA.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            if (show)
                AnimationUtils.increase(downloadOTA);
            // The alert icon is hidden when the device is not in DFU status, and this method never
            // makes it visible.
            if (!hardwareDescriptor.isOnDFUStatus())
                alertDownloadOTA.setVisibility(View.INVISIBLE);
        });
    }

    public static void showDFUAlertIcon(HardwareDescriptor hardwareDescriptor, ImageView downloadOTA, ImageView alertDownloadOTA, boolean activityActive) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            boolean show = hardwareDescriptor.isOnDFUStatus() && activityActive;
            ViewUtils.enableDisableView(downloadOTA, show);
            downloadOTA.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            if (hardwareDescriptor.isOnDFUStatus())
                alertDownloadOTA.setVisibility(View.INVISIBLE);
        });
    }

    /**
     * The item must implement HardwareDescriptorable or the cast throws. With no firmware to
     * update nothing starts, microcontroller id 0 opens the standard activity, and any other id
     * opens the custom one with that id.
     */
    public static void startOTA(Item item, Context context) {
        Firmware firmware = ((HardwareDescriptorable) item).getHardwareDescriptor().firmwareToUpdate();
        if (firmware != null) {
            if (firmware.getMicrocontrollerId() == 0) {
                OTAUActivity_.intent(context)
                        .itemLocator(item.getLocator())
                        .start();
            } else {
                CustomOTAUActivity_.intent(context)
                        .itemLocator(item.getLocator())
                        .microcontrollerId(firmware.getMicrocontrollerId())
                        .start();
            }
        }
    }

}
