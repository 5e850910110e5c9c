/*
 * Runs the Wi-Fi setup of a Rab item over the BLE service in three steps: a ping, a Wi-Fi scan,
 * and sending the chosen network's password, with each result reported to the view. Scan lists and
 * status changes arrive as push events through an EventManager registration. That registration is
 * turned on after an acknowledged scan or a sent password, and off after each status update. The
 * selection is an index into the latest scan list, and Integer.MAX_VALUE means none. A password
 * given before the scan completes is held until a push marks it complete; after sending, a Timer
 * reads the status if no push decides the outcome, and that outcome updates and saves the item.
 */
package com.alvafen.app.common.rab;

import com.alvafen.app.ble.gateway.csr.command.parser.RabStatusResponseParser;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabStatusMessageResponse;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.ble.response.WifiScanMessageResponse;
import com.alvafen.app.ble.response.event.RabStatusPushEvent;
import com.alvafen.app.ble.response.event.WifiScanPushEvent;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.NewRabFirmwareVersionEvent;
import com.alvafen.domain.Rab;
import com.alvafen.domain.RemoteStatus;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.google.common.collect.Ordering;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class RabConfigurationViewModel
        extends ItemViewModel<Rab, RabConfigurationContext>
        implements Subscriber {

    private static final String TAG = "RabConfigurationViewModel";
    /**
     * Delays in milliseconds: 30000 (30 s) is used after a first CONNECTING status, and 100000
     * (100 s) after a password is sent.
     */
    private static int wifiConfigurationConnectingTimeout = 30000;
    private static int wifiConfigurationTimeout = 100000;
    /**
     * Minimum password length for any network whose auth mode is not OPEN.
     */
    private static int passwordMinimunLength = 8;
    /**
     * Index into wifiList; Integer.MAX_VALUE means no selection.
     */
    private int wifiSelectedIndex;
    private List<Wifi> wifiList;
    /**
     * Last status handled by rabStatusUpdated; starts OFFLINE and is used to tell a first
     * CONNECTING from a repeated one.
     */
    private RabStatusResponseParser.BLERabStatus currentstatus;
    private Timer ssidConfigurationTimer;
    /**
     * Read and written under synchronized(this) in step3 and onEvent, so the send-now-or-hold
     * decision and the completion check do not interleave.
     */
    private boolean scanCompleted;
    /**
     * Password held until a scan-complete push arrives; sendPassword clears it.
     */
    private String pendingPassword;
    private EventManager eventManager = new EventManager();

    public RabConfigurationViewModel() {
        // Starts with no selection and an OFFLINE status.
        this.wifiSelectedIndex = Integer.MAX_VALUE;
        this.currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;
    }

    private void listenEvents() {
        eventManager.register(this);
    }

    public void stopListenEvents() {
        eventManager.unregister(this);
    }

    private class OrderingBySignalStrength extends Ordering<Wifi> {
        @Override
        public int compare(Wifi x, Wifi y) {
            // Ascending by signal; callers reverse it to put the strongest first. Ints.compare
            // avoids the overflow that subtraction could cause.
            return com.google.common.primitives.Ints.compare(x.getSignal(), y.getSignal());
        }
    }

    public void start() {
        // Clears only the selection; wifiList and scanCompleted keep their values.
        setWifiSelectedIndex(Integer.MAX_VALUE);
    }

    @Background
    protected void scanWifi() {
        // Reset before the request so a password entered during a new scan is held instead of
        // sent.
        scanCompleted = false;
        getBLEService().scanWifi(getAviId(),
                (MessageResponseCallback<AcknowledgeMessageResponse>) (AcknowledgeMessageResponse response,
                                                                       MessageResponseCode code) -> {
                    boolean result = code.isSuccess();
                    view.onStep2Finish(result);
                    if (code.isSuccess()) {
                        // Listening starts only after the scan request is acknowledged, so scan
                        // pushes are handled only from then on.
                        listenEvents();
                    }
                });
    }

    @Background
    public void step1() {
        // Only a reachability check: the response body is ignored, and only the success of the
        // code is reported.
        getBLEService().ping(getAviId(),
                (MessageResponseCallback<PingMessageResponse>) (PingMessageResponse response,
                                                                MessageResponseCode code) -> {
                    boolean result = code.isSuccess();
                    view.onStep1Finish(result);
                });
    }

    @Background
    public void step2() {
        scanWifi();
    }

    @Background
    public void step3(String password) {
        // The view is told first, before the password is either sent or held.
        view.configuringWifi();
        synchronized (this) {
            if (scanCompleted) {
                sendPassword(password);
            }
            else {
                pendingPassword = password;
            }
        }
    }

    @Background
    protected void sendPassword(String password) {
        // Starts the 100 s timer before sending, so readRabStatus runs if no status push settles
        // the outcome.
        waitSSIDConfiguration(false);
        Wifi ssid = getSSIDData();
        if (ssid != null) {
            int number = ssid.getNumber();
            int authMode = ssid.getAuthMode();
            AviOnLogger.i(TAG, "Connecting SSID: " + getSelectedSSID());
            getBLEService().configureRab(
                    getAviId(),
                    getSelectedSSIDBytes(),
                    authMode, password,
                    number);
            listenEvents();
        }
        else {
            // With no valid selection, the timer just started is cancelled and listening stops
            // before failure is reported.
            cancelSSIDConfigurationTimeout();
            stopListenEvents();
            view.onStep3Finish(false);
        }
        // Cleared on both paths so a later scan-complete push does not send the same password
        // again.
        pendingPassword = null;
    }

    private void wifiConfigurationSucceeded() {
        getItem().setSsid(getSelectedSSID());
        getItem().setSsidBytes(getSelectedSSIDBytes());
        Rab.AuthenticationMethod authenticationMethod;
        try {
            // Maps the auth mode by ordinal into AuthenticationMethod. Any exception, such as an
            // ordinal equal to values().length or no selected network, falls back to UNDEFINED.
            authenticationMethod = Rab.AuthenticationMethod.values()[getSSIDData().getAuthMode()];
        } catch (Exception e){
            authenticationMethod = Rab.AuthenticationMethod.UNDEFINED;
        }
        getItem().setAuthenticationMethod(authenticationMethod);
        // The remote status is set OFFLINE even on success.
        getItem().getHardwareDescriptor().setRemoteStatus(RemoteStatus.OFFLINE);
        eventManager.post(new NewRabFirmwareVersionEvent(getAviId()));

        view.onStep3Finish(true);
    }

    private void wifiConfigurationFailed() {
        // Clears the SSID and resets the method to OPEN; the SSID bytes are not cleared here.
        getItem().setSsid(null);
        getItem().setAuthenticationMethod(Rab.AuthenticationMethod.OPEN);
        getItem().getHardwareDescriptor().setRemoteStatus(RemoteStatus.OFFLINE);
        this.currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;
        view.onStep3Finish(false);
    }

    private Wifi getSSIDData(){
        if (hasSelectedSSID()) {
            int selectedIndex = getWifiSelectedIndex();
            // A stale index gives null instead of throwing: for example, with selection 5 and a
            // new list of 3 networks, nothing is returned.
            if (wifiList != null && selectedIndex >= 0 && selectedIndex < wifiList.size()) {
                return wifiList.get(selectedIndex);
            }
        }
        return null;
    }
    public Boolean isOpenWIFI(){
        Boolean isOpen = Boolean.FALSE;
        Wifi wifi = getSSIDData();
        if (wifi != null){
            // Compares the raw auth mode with OPEN's ordinal; with no valid selection the result
            // stays false.
            isOpen = wifi.getAuthMode() == Rab.AuthenticationMethod.OPEN.ordinal();
        }
        return isOpen;
    }
    public int getWifiSelectedIndex() {
        return wifiSelectedIndex;
    }

    public boolean hasSelectedSSID() {
        // Any value other than the sentinel counts, including negative or out-of-range indexes;
        // getSSIDData still checks the range.
        return (getWifiSelectedIndex() != Integer.MAX_VALUE);
    }

    public void setWifiSelectedIndex(int wifiSelectedIndex) {
        this.wifiSelectedIndex = wifiSelectedIndex;
    }

    public void unselectSSID() {
        this.wifiSelectedIndex = Integer.MAX_VALUE;

    }

    public String getSelectedSSID() {

        Wifi ssid = getSSIDData();
        return ssid != null ? ssid.getName() : null;
    }

    public byte[] getSelectedSSIDBytes() {
        Wifi ssid = getSSIDData();
        return ssid != null ? ssid.getSsidBytes() : null;
    }

    public void onEvent(WifiScanPushEvent event) {
        // Pushes for other items are ignored.
        if (event.belongsTo(getItem())) {
            WifiScanMessageResponse response = event.getResponse();
            List<Wifi> list = response.getWifiList();
            // Order by signal strength, strongest first
            Collections.sort(list, new OrderingBySignalStrength().reverse());
            // Each push replaces the whole list; a selection is moved to the same network in the
            // latest scan, or cleared if it is no longer listed.
            Wifi selected = getSSIDData();
            wifiList = list;
            if (selected != null) {
                unselectSSID();
                for (int i = 0; i < list.size(); i++) {
                    // Matches on raw SSID bytes, and the first match wins. For example, if the
                    // selected network moves from index 2 to index 0 in the new sorted list, the
                    // selection becomes 0.
                    if (Arrays.equals(list.get(i).getSsidBytes(), selected.getSsidBytes())) {
                        setWifiSelectedIndex(i);
                        break;
                    }
                }
            }

            // Convert to SSID names
            List<String> ssidList = Lists.transform(list, (Wifi wifi) -> wifi.getName());
            // Whether the scan has delivered all networks
            synchronized (this) {
                // Taken from every push, so a later push not marked complete sets the flag back to
                // false.
                scanCompleted = event.getResponse().isWifisCompleted();
                if (scanCompleted && this.pendingPassword != null) {
                    // Sends the held password when a push reports the scan complete.
                    sendPassword(pendingPassword);
                }
            }

            // Send data to the view
            view.wifiListUpdated(ssidList);
        }
    }

    public void onEvent(RabStatusPushEvent event) {
        // Status pushes for other items are ignored.
        if (event.belongsTo(getItem())) {
            RabStatusMessageResponse response = event.getResponse();
            rabStatusUpdated(response);
        }
    }

    public void readRabStatus() {
        // Called when the timer fires; on a failed read it reports failure without changing or
        // saving the item.
        getBLEService().readRabStatus(getAviId(),
                (MessageResponseCallback<RabStatusMessageResponse>) (RabStatusMessageResponse response,
                                                                     MessageResponseCode code) -> {

                    if (code.isSuccess()) {
                        rabStatusUpdated(response);
                    } else {
                        view.onStep3Finish(false);
                    }
                });
    }

    private void rabStatusUpdated(RabStatusMessageResponse response) {

        // ONLINE or CONNECTED_TO_SERVER means success. A first CONNECTING arms the 30 s timer, and
        // a second CONNECTING fails without touching the item's Wi-Fi fields. UNKNOWN fails with
        // the item unchanged, and OFFLINE fails and clears the SSID.
        switch (response.status) {
            case CONNECTED_TO_SERVER:
            case ONLINE:
                wifiConfigurationSucceeded();
                this.currentstatus = response.status;
                break;
            case CONNECTING: {
                if (!currentstatus.equals(RabStatusResponseParser.BLERabStatus.CONNECTING)) {
                    this.currentstatus = RabStatusResponseParser.BLERabStatus.CONNECTING;
                    // Wait a timeout for connecting to finish
                    waitSSIDConfiguration(true);
                } else {
                    this.currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;
                    view.onStep3Finish(false);
                }
            }
            break;
            case UNKNOWN: {
                this.currentstatus = response.status;
                view.onStep3Finish(false);
            }
            break;
            case OFFLINE:
                wifiConfigurationFailed();
                this.currentstatus = RabStatusResponseParser.BLERabStatus.OFFLINE;
                break;
            default:
                break;
        }
        // Runs for every status, including unlisted ones. Listening stops here, so after a first
        // CONNECTING the outcome comes from the timer's readRabStatus rather than from later
        // pushes.
        save();
        stopListenEvents();
        ChangesListener.getInstance().notifyChanges(getItem());
        getApplication().getChangesService().itemUpdated(getItem());
    }

    /**
     * Runs on the Timer's own thread, not the main thread.
     */
    private class SSIDConfigurationTimeOutTask extends TimerTask {
        @Override
        public void run() {
            readRabStatus();
        }
    }

    public void waitSSIDConfiguration(boolean connectingTimeout) {
        // Each call cancels the previous Timer and creates a new one, which runs readRabStatus
        // once when the delay expires.
        cancelSSIDConfigurationTimeout();
        SSIDConfigurationTimeOutTask timerTask = new SSIDConfigurationTimeOutTask();
        ssidConfigurationTimer = new Timer();
        // For example, a true flag gives a 30000 ms delay and false gives 100000 ms.
        ssidConfigurationTimer.schedule(timerTask, (connectingTimeout)
                ? wifiConfigurationConnectingTimeout
                : wifiConfigurationTimeout);
    }

    public void cancelSSIDConfigurationTimeout() {
        if (ssidConfigurationTimer != null) {
            // cancel drops the scheduled task and ends the Timer's thread; setting the field to
            // null makes repeat calls do nothing.
            ssidConfigurationTimer.cancel();
            ssidConfigurationTimer.purge();
            ssidConfigurationTimer = null;
        }
    }

    public boolean isScanCompleted() {
        return scanCompleted;
    }

    /**
     * Validates if the given password meets the minimum required length.
     *
     * @param password the new password entered.
     * @return indication of whether the password length is valid.
     */
    public boolean isValidPassword(String password) {
        // On an open network any password passes, even an empty one. Otherwise at least 8
        // characters are needed, so "abcdefg" with 7 is rejected.
        return isOpenWIFI() || password.length() >= passwordMinimunLength;
    }
}
