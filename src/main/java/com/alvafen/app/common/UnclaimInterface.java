package com.alvafen.app.common;

/**
 * Screen side of the unclaim (remove from account) process: UnClaimProcess reports each step and
 * its outcome through these calls.
 */
public interface UnclaimInterface {

    void onDeviceUnclaimProcess();

    void onBatteryDeviceUnclaimProcess();

    void askForForceRemove();

    void onItemNotFound();

    void onUnClaimCompleted();

    void onUnClaimFail();
}
