/*
 * Collects Wi-Fi scan results that arrive over several packets. Each later packet is appended, and
 * parse() pulls whole network records out of a buffer of unread bytes, leaving any partial record
 * there for the next packet. Each parsed network marks a notification as pending. notifyIfNeed()
 * then rebuilds the response from the list and the completion flag and posts it as an event.
 * dataStreamCompleted() sets that flag and forces a final notification.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.google.common.primitives.Bytes;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.ble.response.WifiScanMessageResponse;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.DataUtils;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class WifiScanResponseParser extends PushParser<WifiScanMessageResponse> implements DataStreamResponse {

    private static final String TAG = WifiScanResponseParser.class.getSimpleName();

    /**
     * Covers the length byte plus the number, signal and auth mode bytes, so a record with an SSID
     * of L bytes takes L + 4 bytes.
     */
    private static final int WIFI_EXTRA_INFO_SIZE = 4;

    /**
     * Header bytes, including the message id at index 2, that precede the records in the first
     * payload.
     */
    private static final int MESSAGE_HEADER_LENGTH = 3;

    private boolean dataStreamCompleted;

    private List<Wifi> wifiList;

    /**
     * Bytes received but not yet consumed as whole records.
     */
    private byte[] pendingData;

    /**
     * Has no initializer, so records that the base constructor's parse() finds in the first packet
     * keep their notification pending.
     */
    private boolean pendingNotification;

    private int streamNumber;

    public WifiScanResponseParser(long deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    public void appendNewData(byte[] data, int streamNumber) {
        // A packet is taken only if its number is higher than the last one accepted, or if none
        // has been accepted yet. Repeats and late packets are dropped: after packet 3, another
        // packet 3 or a packet 2 is ignored.
        if (this.streamNumber < streamNumber || this.streamNumber == 0) {
            AviOnLogger.i(TAG, "Data " + DataUtils.bytesToHex(data) + " number " + streamNumber);
            pendingData = Bytes.concat(pendingData, data);
            payload = Bytes.concat(payload, data);
            this.streamNumber = streamNumber;
            parse();
        }
    }

    @Override
    public void dataStreamCompleted() {
        AviOnLogger.i(TAG, "Data stream completed");
        dataStreamCompleted = true;
        pendingNotification = true;
        notifyIfNeed();
    }

    public List<Wifi> getWifiList() {
        return wifiList;
    }

    @Override
    public void notifyIfNeed() {
        if (pendingNotification) {
            // Rebuilt each time so the response carries the current list and completion flag.
            response = createResponse();
            response.setBody(payload);
            // Calls PushParser's final notifyMessage, which posts the response's event.
            super.notifyMessage();
            pendingNotification = false;
        }
    }

    @Override
    protected void parse() {
        // Until a network has been parsed, the buffer is rebuilt from the whole payload after the
        // header. That payload already includes any packet just appended, so those bytes are not
        // counted twice.
        if (wifiList == null || wifiList.size() == 0) {
            wifiList = Lists.newArrayList();
            pendingData = Arrays.copyOfRange(payload, MESSAGE_HEADER_LENGTH, payload.length);
            AviOnLogger.i(TAG, "Initialize data ");
        }
        boolean ready = pendingData.length > 0;

        // Each record: SSID length, SSID bytes, number, signal, auth mode
        while (ready) {
            Integer ssidByteSize = Byte.valueOf(pendingData[0]).intValue();
            int parsedLength = WIFI_EXTRA_INFO_SIZE;

            // An incomplete record stops the loop and stays buffered until more data comes; with L
            // = 5 it waits for 9 bytes.
            if (pendingData.length >= ssidByteSize + WIFI_EXTRA_INFO_SIZE) {

               // A zero SSID length adds no network but still skips 4 bytes.
               if (ssidByteSize > 0) {
                   byte[] ssidArray = Arrays.copyOfRange(pendingData, 1, ssidByteSize + 1);
                   String ssid = new String(ssidArray);
                   Integer number = Byte.valueOf(pendingData[ssidByteSize + 1]).intValue();
                   Integer signal = Byte.valueOf(pendingData[ssidByteSize + 2]).intValue();
                   Integer authMode = Byte.valueOf(pendingData[ssidByteSize + 3]).intValue();
                   AviOnLogger.i(TAG, "SSID: " + ssid + " number " + number + " signal " + signal + " authMode " + authMode);
                   Wifi wifi = new Wifi(number, ssid, ssidArray, signal, authMode);
                   parsedWifi(wifi);
                   parsedLength = ssidByteSize + WIFI_EXTRA_INFO_SIZE;
               }
                if (pendingData.length > parsedLength) {
                    pendingData = Arrays.copyOfRange(pendingData, parsedLength, pendingData.length);
                    AviOnLogger.i(TAG, "Removed previous parsed data");
                    ready = pendingData.length > 0;
                } else if (parsedLength == pendingData.length){
                    AviOnLogger.i(TAG, "Removed parsed data");
                    pendingData = new byte[0];
                    ready = false;
                }
                else {
                    ready = false;
                }
            }
            else {
                ready = false;
            }

        }
    }

    @Override
    protected WifiScanMessageResponse createNotificationResponse() {
        return new WifiScanMessageResponse(wifiList, dataStreamCompleted);
    }

    private void parsedWifi(Wifi wifi) {
        wifiList.add(wifi);
        pendingNotification = true;
    }

}
