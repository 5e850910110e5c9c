/*
 * Routes light commands for a device to the application's changes service, looking up the target
 * as an OperableItem in the session's current location. Power, dim and the color methods hand
 * their work as a lambda to one shared ThrottlerManager, along with the device id and a command
 * type. Each lambda resolves the item and builds an ordered list of integers for the changes
 * service. Candlelight and scene writes call the changes service without the throttler. Group
 * calls only broadcast an update, and the schedule and sunrise calls report success to their
 * callback straight away. The injected application and session stay null until the generated
 * RabGateway_ subclass runs its init.
 */
package com.alvafen.app.ble.gateway.rab;

import android.os.Bundle;
import android.util.Log;

import com.google.common.primitives.Shorts;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceActionParam;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.MMSensorProgressListener;
import com.alvafen.app.common.ThrottlerManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

/**
 * An AndroidAnnotations singleton bean: get the instance through RabGateway_.getInstance_, which
 * creates it once and injects the two annotated fields below.
 */
@EBean(scope = EBean.Scope.Singleton)
public class RabGateway extends NullMeshServiceGateway {

    private static final String TAG = RabGateway.class.getSimpleName();

    /**
     * Passed once to the ThrottlerManager constructor and shared by every throttled command type.
     */
    private static final int RAB_DEFAULT_DELAY = 500;

    /**
     * Assigned by RabGateway_.init; it is used inside every lambda and by the unthrottled methods,
     * so it must be set before any command arrives.
     */
    @App
    protected AviOnApplication application;

    @Bean
    protected AviOnSession session;

    /**
     * Appended as the last value of the rgb and white lists. It is a static int that no code in
     * this class assigns, so it holds zero.
     */
    private static int DEFAULT_CHANNEL;
    /**
     * This is one throttler per instance, and the bean is a singleton, so calls for all devices
     * and command types go through this single manager.
     */
    private ThrottlerManager throttlerManager = new ThrottlerManager(RAB_DEFAULT_DELAY);

    @Override
    public void power(long deviceId, boolean on) {
        // The item is looked up inside the lambda, so it is resolved when the throttler runs the
        // work rather than when power is called. The session's current location must be present at
        // that moment.
        throttlerManager.throttling(deviceId ,BluetoothLeService.CommandType.POWER, () -> {
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().powerOperableItem(operableItem, on);
        });
    }

    @Override
    public void dim(long deviceId, int dim) {
        throttlerManager.throttling(deviceId ,BluetoothLeService.CommandType.DIM, () -> {
            AviOnLogger.i(TAG, "Change dim for device " + deviceId + " to " + dim);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().dimOperableItem(operableItem, dim);
        });
    }

    @Override
    public void rgb(long deviceId, int red, int green, int blue) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.RGB,()-> {
            AviOnLogger.i(TAG, "RGB to device " + deviceId + ": " + red + "," + green + "," + blue);
            // The order is fixed at red, green, blue, then the channel value, so the changes
            // service receives four integers under the "rgb" key.
            List<Integer> values = Lists.newArrayList();
            values.add(red);
            values.add(green);
            values.add(blue);
            values.add(DEFAULT_CHANNEL);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem, "rgb", values);
        });
    }

    @Override
    public void hscct(long deviceId, int hue, int sat, int kelvins) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.HSCCT,()-> {
            AviOnLogger.i(TAG, "Change hscct color for device " + deviceId + " to HSCCT(" + hue + ", " + sat + ", " + kelvins + ")");
            List<Integer> values = Lists.newArrayList();
            values.add(hue);
            values.add(sat);
            // The cast keeps the low 16 bits and Shorts.toByteArray returns them big-endian. For
            // example, 2700 (0x0A8C) becomes [0x0A, 0x8C], which gives the values 10 and 140. Any
            // value above 65535 loses its higher bits.
            byte[] kelvinsBytes = Shorts.toByteArray((short) kelvins);

            // Java bytes are signed, so without the mask 0x8C would be added as -116 instead of
            // 140.
            values.add(kelvinsBytes[0] & 0xFF);
            values.add(kelvinsBytes[1] & 0xFF);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem,"hs_cct", values);
        });
    }

    @Override
    public void white(long deviceId, int kelvins) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.WHITE,()-> {
            AviOnLogger.i(TAG, "White to device " + deviceId + ": " + kelvins);
            // The same big-endian split as hscct: 6500 (0x1964) becomes 25 and 100, followed by
            // the channel value, giving three integers in total.
            byte[] bytes = Shorts.toByteArray((short) kelvins);
            List<Integer> white = Lists.newArrayList();
            white.add(bytes[0] & 0xFF);
            white.add(bytes[1] & 0xFF);
            white.add(DEFAULT_CHANNEL);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem,"white", white);
        });
    }

    @Override
    public void rgbw(long deviceId, int red, int green, int blue, int white) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.RGBW,()-> {
            AviOnLogger.i(TAG, "RGBW to device " + deviceId + ": " + red + "," + green + "," + blue + "," + white);
            // Unlike rgb, this list carries no channel value: it holds exactly red, green, blue
            // and white.
            List<Integer> values = Lists.newArrayList();
            values.add(red);
            values.add(green);
            values.add(blue);
            values.add(white);
            OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
            application.getChangesService().colorOperableItem(operableItem,"rgbw", values);
        });
    }

    @Override
    public void enableCandlelight(long deviceId, boolean enable, MessageResponseCallback messageResponseCallback) {
        AviOnLogger.i(TAG, "Change candlelight mode for device " + deviceId + " to " +enable);
        List<Integer> candlelightColorList = Lists.newArrayList();
        // The mode travels as a one-element list, 1 when enabling and 0 when disabling. This path
        // is not throttled, so repeated toggles each reach the changes service.
        candlelightColorList.add(enable ? 1 : 0);
        OperableItem operableItem = session.getCurrentLocation().getOperableItem(deviceId);
        application.getChangesService().candlelight(operableItem,candlelightColorList);
    }

    /**
     * Packs the group id into a Bundle under the key supplied by BluetoothLeServiceActionParam and
     * broadcasts ON_GROUP_UPDATED. Listeners learn only the id, not which devices changed.
     */
    private void sendGroupUpdate(long groupId) {
        Bundle bundle = new Bundle();
        bundle.putLong(BluetoothLeServiceActionParam.INSTANCE.getGROUP_ID(), groupId);
        BluetoothLeServiceAction.ON_GROUP_UPDATED.send(bundle);
    }

    @Override
    public void removeDevicesFromGroup(long groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // devices must be non-null because size() is called on it; the list is only counted for
        // the log line.
        AviOnLogger.i(TAG, "Remove from group " + groupId + " device/s: " + devices.size());
        sendGroupUpdate(groupId);
    }

    @Override
    public void addDevicesToGroup(long groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Add to group " + groupId + " device/s: " + devices.size());
        sendGroupUpdate(groupId);
    }
    @Override
    public void insertSchedule(Map<Schedule, List<Item>> scheduleListMap,
                               MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean truncateAllItemsBeforeScheduleAdded,
                               long sceneId, boolean updateOnly, Schedule previousSchedule, MMSensorProgressListener mmSensorProgressListener) {
        // The callback must be non-null, since it receives a SUCCESS acknowledgement at once. None
        // of the other arguments are read.
        Log.w(TAG,"insert Schedule_2");
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),MessageResponseCode.SUCCESS);
    }

    @Override
    public void removeSchedule(Map<Schedule, List<Item>> scheduleListMap, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Log.w(TAG,"remove Schedule_2");
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),MessageResponseCode.SUCCESS);
    }

    @Override
    public void insertCurrentSunriseSunset(long deviceId, SunConfiguration sunConfiguration, boolean workaround, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // As with the schedule methods, the device id and sun configuration are not read; the
        // callback simply gets SUCCESS.
        Log.w(TAG,"insertCurrentSunriseSunset");
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS),MessageResponseCode.SUCCESS);
    }
    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction action) {
        // This is not throttled, so each scene action is forwarded as soon as it is called.
        application.getChangesService().sceneChangeAction(scene,action);
    }

}
