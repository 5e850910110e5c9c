/*
 * Builds the on-device path of a firmware image and checks whether that file exists. The check
 * also prompts for storage permission. Images sit in an ota folder under the app's files
 * directory. Each file is named from the vendor, product and microcontroller codes plus the
 * firmware id. The static helpers read everything through the application instance rather than the
 * injected fields.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Firmware;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.rest.RestAPI;
import com.alvafen.util.PermissionsHelper;

import java.io.File;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;

@EBean
public class FirmwareManager implements Subscriber {

    private static String TAG = "FirmwareManager";

    private EventManager eventManager = new EventManager();

    @RootContext
    protected Context context;

    @RestService
    public RestAPI myRestClient;

    @Bean
    protected AviOnSession aviOnSession;

    @Bean
    protected PermissionsHelper permissionsHelper;

    private static String DOWNLOAD_DIR = "/ota/";

    private static File getFirmwareDir() {
        // mkdirs creates the folder on first use and leaves an existing one alone; its boolean
        // result is ignored.
        File firmwareDirPath = new File(AviOnApplication.getInstance().getFilesDir() + DOWNLOAD_DIR);
        firmwareDirPath.mkdirs();
        return firmwareDirPath;
    }

    private static String getFirmwareFilename(Firmware firmware) {
        // A null firmware falls back to zeros and gives "0_0_0_0.img"; vendor 1, product 2,
        // microcontroller 3 and id 10 give "1_2_3_10.img".
        int id = 0;
        String prefix = getFirmwareFilenamePrefix(0, 0, 0);
        if (firmware != null) {
            id = firmware.getId();
            prefix = getFirmwareFilenamePrefix(firmware.getProduct().getVendorCode(), firmware.getProduct().getProductCode(), firmware.getMicrocontrollerId());
        }
        return prefix +"_"+ id + ".img";
    }

    private static String getFirmwareFilenamePrefix(int vendor, int product, int microcontroller) {
        return vendor + "_" + product + "_" +microcontroller;
    }

    public static String getFirmwarePath(Firmware firmwareItem) {
        return FirmwareManager.getFirmwareDir().toString() + "/" + FirmwareManager.getFirmwareFilename(firmwareItem);
    }

    public static boolean isAvailableFirmware(Firmware firmwareItem) {
        boolean isAvailable = false;
        try {
            AviOnLogger.v(TAG, "Check available firmware on: " + FirmwareManager.getFirmwarePath(firmwareItem));
            File firmwareFile = new File(FirmwareManager.getFirmwarePath(firmwareItem));
            // The result is stored before the permission check runs, so an exception thrown later
            // in this block still returns the existence found here.
            isAvailable = firmwareFile.exists();
            Runnable myRunnable = () -> {
                // Runs at once on the calling thread: if write permission is missing and no
                // earlier storage request is recorded, the current activity asks for it. This
                // never changes the returned value.
                if (!PermissionsHelper.isWriteExternalStoragePermissionGranted(AviOnApplication.getInstance().getCurrentActivity())) {
                    if (!UserManager.wasStoragePermissionRequested()) {
                        AviOnLogger.v(TAG, "Asking for permissions to download firmware");
                        AviOnApplication.getInstance().getPermissionsHelper().checkStoragePermission(
                                AviOnApplication.getInstance().getCurrentActivity(),
                                false,
                                true,
                                true);
                    }
                }
            };
            myRunnable.run();
        } catch (Exception e) {
            // A null firmware is logged as "null", otherwise its ids are listed; the method still
            // returns whatever existence was found before the failure.
            AviOnLogger.e(TAG, "Error checking available firmware " + (firmwareItem == null ? "null" : firmwareItem.getId() + " micro " + firmwareItem.getMicrocontrollerId() + " product: "  + firmwareItem.getProduct().getProductCode() + " vendor " +  firmwareItem.getProduct().getVendorCode()));
            e.printStackTrace();
        }
        return isAvailable;
    }

}
