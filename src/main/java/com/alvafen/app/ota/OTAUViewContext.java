/*
 * Callbacks the OTA view model uses to drive its screen: moves between steps and DFU mode,
 * per-step failures, progress percent, log text, waits for the mesh or a device wake-up, and the
 * tasks that load CS keys and merge them into an image.
 */
package com.alvafen.app.ota;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface OTAUViewContext extends ViewModelContext {

    void cancelledProcess();

    void failStep1();

    void failStep2();

    void failStep3();

    void failStep4();

    void finish();

    void loadCskeysFromXmlFileTask(int keyImageVersion);

    void mergeCSKeysToImageTask(String imagePath, int crystalTrim, String bootloaderVersionHex, String btAddress, String identityRoot, String encryptionRoot);

    void onOtaProgressUpdate(int percent);

    void showMessageLog(String msg);

    void step1();

    void step1dfu();

    void step2();

    void step3();

    void step4();

    void stepFinished();

    void waitingForMesh();

    void wakeUpForComplete();

    void wakeUpForStart();

}
