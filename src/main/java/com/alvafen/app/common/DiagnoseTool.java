/*
 * Runs a Bluetooth LE diagnostic of one item and reports it. diagnose pings the node, then reads
 * its date and time and, for devices only, its group count, schedule count, each schedule, scene
 * count and each scene, each request starting inside the previous request's callback. Results
 * collect in instance fields that all these callbacks share. sendDataToRadar turns them into one
 * radar event, tracks it, and posts a FINISHED bus event with the values as JSON. fetchSchedules
 * and fetchScenes walk ids one request at a time by calling themselves from each read's callback.
 */
package com.alvafen.app.common;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadSceneMessageResponse;
import com.alvafen.app.ble.response.ReadScheduleMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.bus.DiagnoseToolEvent;
import com.alvafen.bus.DiagnoseToolEvent.DiagnoseState;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.radar.DiagnoseRadarEvent;
import com.alvafen.radar.DiagnoseRadarEvent.SceneInfo;
import com.alvafen.radar.DiagnoseRadarEvent.ScheduleInfo;
import com.alvafen.radar.RadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.EBean;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class DiagnoseTool {
    private static String TAG = "DiagnoseTool";
    private String diagnoseTime;
    private String target;
    private EventManager eventManager = new EventManager();
    
    /**
     * Node id used by every request of the current run; set at the start of diagnose and read by
     * the nested callbacks and the fetch methods.
     */
    long aviId = 0;
    
    /**
     * Report fields: diagnose resets these at the start of each run, and requests that fail leave
     * them at these defaults.
     */
    String bridgeMAC = "";
    String bridgeInfo = "";
    boolean reachable = false;
    String version = "";
    String dateTimeStatus = "";
    String date = "";
    String time = "";
    String groups ="NONE";
    /**
     * Filled only by successful reads in fetchSchedules and fetchScenes, where their size is the
     * stop condition; sendDataToRadar replaces both with new empty lists after each report.
     */
    private List<ScheduleInfo> scheduleInfoList = Lists.newArrayList();
    private List<SceneInfo> sceneInfoList = Lists.newArrayList();

    /**
     * Turns a day bitmask into names, bit 0 for Sunday through bit 6 for Saturday, listed from SUN
     * onward with a trailing space. For days = 34 (bits 1 and 5) the result is "MON FRI ". If none
     * of bits 0 to 6 is set, as for 0 or 128, it returns "UNKNOWN " plus the raw number.
     */
    private String scheduleDays(int days) {
        
        int mon   = days & 0b000010;
        int tue  = days & 0b000100;
        int wed = days & 0b001000;
        int thu = days & 0b010000;
        int fri  = days & 0b100000;
        int sat  = days & 0b1000000;
        int sun = days & 0b0000001;
        
        String res = "";
        if (sun > 0) res = res + "SUN ";
        if (mon > 0) res = res + "MON ";
        if (tue > 0) res = res + "TUES ";
        if (wed > 0) res = res + "WED ";
        if (thu > 0) res = res + "THUR ";
        if (fri > 0) res = res + "FRI ";
        if (sat > 0) res = res + "SAT ";
        if ("".equals(res)) res = "UNKNOWN " + days;
        return res;
    }

    /**
     * Hour codes 0x20 and 0x40 are shown as SUNRISE and SUNSET, and the minute is then ignored;
     * other values become zero-padded clock text, so hour 7 and minute 5 give "07:05".
     */
    private String scheduleTime(int hour, int minute) {
        String res;
        if (hour == 0x20) {
            res = "SUNRISE";
        }
        else if (hour == 0x40) {
            res = "SUNSET";
        } else {
            res = String.format("%02d:%02d", hour, minute);
        }
        return res;
    }
    
    /**
     * Maps a trigger code to a label: 0x20 and 0x40 are dimming labels, 1 to 20 give a scene
     * number, and anything else is shown as "NONE " with the raw code, so 0 gives "NONE 0".
     */
    private String scheduleTrigger(int sceneId) {
        String res;
        if (sceneId == 0x20) {
            res = "DIM";
        } else if (sceneId == 0x40) {
            res = "LAST DIM";
        } else if (sceneId >= 1 && sceneId <= 20) {
            res = "Scene " + sceneId;
        } else {
            res = "NONE " + sceneId;
        }
        return res;
    }
    
    /**
     * A dim of -1 is reported as 255 (0xFF); every other value passes through unchanged.
     */
    private int scheduleDim(int dim) {
        if (dim == -1) dim = 0xFF;
        return dim;
    }
    
    /**
     * Builds the radar event from the current fields and lists, tracks it, prepares for the next
     * run and posts FINISHED. Every branch of the request chain in diagnose ends here.
     */
    final void sendDataToRadar(TrackEventExecutor trackEventExecutor) {
        RadarEvent event = new DiagnoseRadarEvent(
                diagnoseTime,
                target,
                bridgeMAC,
                bridgeInfo,
                reachable,
                version,
                dateTimeStatus,
                date,
                time,
                groups,
                this.scheduleInfoList,
                this.sceneInfoList);
        
        trackEventExecutor.trackEvent(event);
        
        // reset for another run
        this.scheduleInfoList = Lists.newArrayList();
        this.sceneInfoList = Lists.newArrayList();
        // set diagnose tool event string with json
        String jsonString = event.getValues().toString();
        try
        {
            JSONObject jsonObject = new JSONObject(event.getValues());
            // Indents 2 spaces per level, so the bus event carries readable multi-line JSON.
            jsonString = jsonObject.toString(2);
        } catch (JSONException e)
        {
        }
        eventManager.post(new DiagnoseToolEvent(DiagnoseState.FINISHED, jsonString));
    }
    /**
     * Starts an asynchronous diagnostic of item. Scalar results are reset first; the lists are
     * already empty from the previous sendDataToRadar or from field setup. Each later step is
     * requested from the callback of the one before, so requests to the node go out one at a time.
     */
    public void diagnose(final Item item, final AviOnSession aviOnSession, final TrackEventExecutor trackEventExecutor)
    {
        aviId=item.getAviId();
        bridgeMAC = "";
        bridgeInfo = "";
        reachable = false;
        version = "";
        dateTimeStatus = "";
        date = "";
        time = "";
        groups = "NONE";
        
        diagnoseTime = DateUtils.get().now().toString();
        // Label such as "ID: 12 NAME: Porch" that names the diagnosed item in the report.
        target = "ID: "+ item.getAviId() + " NAME: "+item.getName();
        getBLEService().ping(aviId, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code)
            {
                 // The bridge lookup runs whether or not the ping succeeded; with the mesh
                 // inactive, bridgeMAC and bridgeInfo stay empty.
                 if (getBLEService().isMeshActive()) {
                     bridgeMAC = AviOnApplication.getInstance().getBLEService().getLastConnectedDeviceMACAddress();
                     // Stays the answer when there is no session or location, the MAC cannot be
                     // sanitized, or no known hardware matches it.
                     bridgeInfo = "NOT IN MESH";
                     AviOnSession session = aviOnSession;
                     if (session != null && session.getCurrentLocation() != null) {
                         Optional<HardwareDescriptorable> hardwareDescriptorable = Optional.absent();
                         try {
                             // The MAC is sanitized before the lookup; an
                             // InvalidMACAddressException only prints a stack trace and leaves the
                             // descriptor absent.
                             hardwareDescriptorable = session.getCurrentLocation().getHardwareDescriptorable(MACAddressSanitizer.sanitizeAddressFromAnotherAddress(bridgeMAC));
                         } catch (InvalidMACAddressException e) {
                             e.printStackTrace();
                         }
                         if (hardwareDescriptorable.isPresent()){
                             HardwareDescriptorable device = hardwareDescriptorable.get();
                             bridgeInfo = "ID: " + device.getAviId() + " NAME: " + device.getName();
                         }
                     }
                 }
                // On ping failure the run ends at once, and date, time, groups and lists keep
                // their reset values.
                if (code.isSuccess()) {
                        reachable = true;
                        // Only a successful ping response is cast, since the version and flags
                        // come from it.
                        PingMessageResponse pingMessageResponse = (PingMessageResponse)response;
                        version = pingMessageResponse.getVersion();
                        // Flag ordinals 0 to 3 map to the four date/time combinations; any other
                        // ordinal leaves dateTimeStatus empty.
                        switch (pingMessageResponse.getFlags().ordinal()) {
                            case 0:
                                dateTimeStatus = "No Date - No time";
                                break;
                            case 1:
                                dateTimeStatus = "Date configured - No time";
                                break;
                            case 2:
                                dateTimeStatus = "No Date - Time configured";
                                break;
                            case 3:
                                dateTimeStatus = "Date configured - Time configured";
                                break;
                        }
    
                        // A failed date read only leaves date empty; the chain still goes on to
                        // readTime.
                        getBLEService().readDate(aviId, new MessageResponseCallback()
                        {
                            @Override
                            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                                if (MessageResponseCode.SUCCESS.equals(code))
                                {
                                    ReadDateMessageResponse dateResponse = (ReadDateMessageResponse) response;
                                    // Month abbreviation, day and year with the US locale, so the
                                    // month names do not depend on the phone's language.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
                                    date = dateFormat.format(dateResponse.getDateFromDevice());
                                }
    
                                getBLEService().readTime(aviId, new MessageResponseCallback()
                                {
                                    @Override
                                    public void onMessageEnd(MessageResponse response, MessageResponseCode code)
                                    {
                                        if (MessageResponseCode.SUCCESS.equals(code)) {
                                            ReadTimeMessageResponse timeResponse = (ReadTimeMessageResponse) response;
                                            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
                                            // Time text is the device clock plus its raw time zone
                                            // value and sign as returned.
                                            time = timeFormat.format(timeResponse.getTimeFromDevice()) + " TZ " + timeResponse.getTimeZone() + " sign " + timeResponse.getTimeZoneSign();
                                        }

                                        // Only items tagged DEVICE go on to groups, schedules and
                                        // scenes; any other item is reported now with groups
                                        // "NONE" and empty lists.
                                        if (Item.Tag.DEVICE.equals(item.getTypeTag())) {
                                            getBLEService().getGroupCount(aviId, new MessageResponseCallback<CountMessageResponse>()
                                            { // get group count first
                                                @Override
                                                public void onMessageEnd(final CountMessageResponse groupCount, MessageResponseCode code)
                                                {
                                                    // On failure or a null response, groups stays "NONE"
                                                    // and the chain continues.
                                                    if (code.isSuccess() && groupCount != null)
                                                    {
                                                        groups = String.valueOf(groupCount.getCount());
                                                    }
                                                    getBLEService().countSchedule(aviId, new MessageResponseCallback<CountMessageResponse>()
                                                    { // get schedule count second
                                                        @Override
                                                        public void onMessageEnd(CountMessageResponse scheduleCount, MessageResponseCode code)
                                                        {
                                                            // A failed count gives 0, and fetchSchedules with 0
                                                            // reports done at once because the empty list's size
                                                            // already matches.
                                                            int numberOfSchedules = 0;
                                                            if (code.isSuccess() && scheduleCount != null)
                                                            {
                                                                numberOfSchedules = scheduleCount.getCount();
                                                            }

                                                            // Starting from 0 makes the first read schedule id
                                                            // 1; the done callback's arguments are ignored and
                                                            // the scene step follows.
                                                            fetchSchedules(numberOfSchedules, 0, new MessageResponseCallback()
                                                            {
                                                                @Override
                                                                public void onMessageEnd(MessageResponse response, MessageResponseCode code)
                                                                {
                                                                    getBLEService().countScene(aviId, new MessageResponseCallback<CountMessageResponse>()
                                                                    {
                                                                        @Override
                                                                        public void onMessageEnd(CountMessageResponse sceneCount, MessageResponseCode code)
                                                                        {
                                                                            // As with schedules, a failed scene count gives 0
                                                                            // and no scene is read.
                                                                            int numberOfScenes = 0;
                                                                            if (code.isSuccess() && sceneCount != null)
                                                                            {
                                                                                numberOfScenes = sceneCount.getCount();
                                                                            }
                                                                            
                                                                            fetchScenes(numberOfScenes, 0, new MessageResponseCallback()
                                                                            {
                                                                                @Override
                                                                                public void onMessageEnd(MessageResponse response, MessageResponseCode code)
                                                                                {
                                                                                    // Last step for devices: the report is sent once the
                                                                                    // scene walk ends.
                                                                                    sendDataToRadar(trackEventExecutor);
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                        else
                                        {
                                            sendDataToRadar(trackEventExecutor);
                                        }
                                    }
                                });
    
    
                            }
                        });
    
                    } else {
                    
                        // Failed ping: the report goes out right away with reachable still false.
                        sendDataToRadar(trackEventExecutor);
                    }
    
    
            }
        });
        // STARTED is posted once the ping request has been issued, not when it answers.
        eventManager.post(new DiagnoseToolEvent(DiagnoseState.STARTED,""));
    }

    /**
     * Reads scenes one id at a time, from lastSceneId + 1 up to 20, each next read started from
     * the previous read's callback. It stops when the id would reach 21 or when the number of
     * successfully read scenes equals numberOfScenes; failed reads are skipped and not counted.
     * Example: with a count of 2, id 1 fails and ids 2 and 3 succeed, so at id 4 the list holds 2
     * and the callback gets (null, SUCCESS).
     */
    protected void fetchScenes(final int numberOfScenes, final int lastSceneId, final MessageResponseCallback callback)
    {
        int nextSceneId = lastSceneId + 1;
        if ((nextSceneId == 21) || (numberOfScenes == sceneInfoList.size()))
        {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
        else
        {
            // Created before the request so the callback can fill it; it joins the list only if
            // the read succeeds.
            final SceneInfo sceneInfo = new SceneInfo();
            sceneInfo.setSceneID(nextSceneId);
            
            getBLEService().readScene(aviId, nextSceneId, new MessageResponseCallback()
            {
                @Override
                public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode code)
                {
                    if (MessageResponseCode.SUCCESS.equals(code) && messageResponse != null)
                    {
                        ReadSceneMessageResponse response = (ReadSceneMessageResponse) messageResponse;
                        String memberMode;
                        // Member mode codes 0 to 3 get names; other codes keep their raw value in
                        // the text.
                        switch(response.getMemberMode())
                        {
                            case 0:
                                memberMode = "color_none";
                                break;
                            case 1:
                                memberMode = "RGB";
                                break;
                            case 2:
                                memberMode = "White";
                                break;
                            case 3:
                                memberMode = "HSL";
                                break;
                            default:
                                memberMode = "UNDEFINED code: "+ response.getMemberMode();
                                break;
                        }
                        sceneInfo.setMemberMode(memberMode);
                        
                        String hexString;
                        int mask;
                        // White mode (2) shows 16 bits as four hex digits and other modes show 24
                        // bits as six, so color 0x12345678 gives "0x5678" in White mode and
                        // "0x345678" otherwise.
                        if (response.getMemberMode() == 2){
                            hexString = "0x%04X";
                            mask = 0xffff;
                        } else {
                            hexString = "0x%06X";
                            mask = 0xffffff;
                        }
                        sceneInfo.setMemberColor(String.format(hexString, (mask & response.getMemberColor())));
                        
                        sceneInfo.setMemberDim(response.getMemberDim());
                        sceneInfo.setMemberID(response.getMemberID());
                        sceneInfo.setTransitionTime(response.getTransitionTime());
                        
                        String transitionMode;
                        // 0x00 and 0xFF are fixed modes, 1 to 20 name a scene id, and other codes
                        // are shown raw.
                        switch (response.getTransitionMode())
                        {
                            case 0x00:
                                transitionMode = "current_status, dimming & color";
                                break;
                            case 0xFF:
                                transitionMode = "dimming_Off  &  current_color";
                                break;
                            default:
                                if (response.getTransitionMode() >= 1 && response.getTransitionMode() <= 20)
                                {
                                    transitionMode = "SCENEID " + (response.getTransitionMode());
                                }
                                else transitionMode = "UNDEFINED code: " + response.getTransitionMode();
                                break;
                        }
                        sceneInfo.setTransitionMode(transitionMode);
                        sceneInfoList.add(sceneInfo);
                    }
                    
                    // Passes on the id just tried, so the next call reads the following id whether
                    // this read succeeded or not.
                    fetchScenes(numberOfScenes, lastSceneId+1, callback);
                }
            });
            
        }
        
    }

    /**
     * Same walk as fetchScenes, over schedule ids 1 to 20: it stops at id 21 or once successful
     * reads equal numberOfSchedules, skipping failed reads. With numberOfSchedules 0 it calls back
     * at once without any request.
     */
    protected void fetchSchedules(final int numberOfSchedules, final int lastScheduleId, final MessageResponseCallback callback)
    {
        int nextScheduleId = lastScheduleId + 1;
        if ((nextScheduleId == 21) || (numberOfSchedules == scheduleInfoList.size()))
        {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
        else
        {
            final ScheduleInfo scheduleInfo = new ScheduleInfo();
            scheduleInfo.setScheduleID(nextScheduleId);
            
            getBLEService().readSchedule(aviId, nextScheduleId, new MessageResponseCallback()
            {
                @Override
                public void onMessageEnd(MessageResponse messageResponse, MessageResponseCode code)
                {
                    if (MessageResponseCode.SUCCESS.equals(code) && messageResponse != null)
                    {
                        ReadScheduleMessageResponse response = (ReadScheduleMessageResponse) messageResponse;
                        // Raw start and end fields are turned into readable text through the
                        // schedule helpers above.
                        scheduleInfo.setStartDays(scheduleDays(response.getStartDays()));
                        scheduleInfo.setStartTime(scheduleTime(response.getStartHour(), response.getStartMinute()));
                        scheduleInfo.setStartDim(scheduleDim(response.getStartDim()));
                        scheduleInfo.setStartTrigger(scheduleTrigger(response.getStartTrigger()));
                        scheduleInfo.setEndDays(scheduleDays(response.getEndDays()));
                        scheduleInfo.setEndTime(scheduleTime(response.getEndHour(), response.getEndMinute()));
                        scheduleInfo.setEndDim(scheduleDim(response.getEndDim()));
                        scheduleInfo.setEndTrigger(scheduleTrigger(response.getEndTrigger()));
                        scheduleInfoList.add(scheduleInfo);
                    }
                    
                    // Recursing from the callback keeps schedule reads strictly one after another.
                    fetchSchedules(numberOfSchedules, lastScheduleId+1, callback);
                }
            });
            
        }
        
    }

    /**
     * Looks the service up from the application singleton on every call rather than keeping a
     * reference.
     */
    protected BluetoothLeService getBLEService()
    {
        return AviOnApplication.getInstance().getBLEService();
    }
}
