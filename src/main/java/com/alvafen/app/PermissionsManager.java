/*
 * Each public gate reduces to one of two checks. checkCapability(capability) is true only when the
 * session is authenticated and the user's credentials hold that capability.
 * checkCapabilities(local, remote) also picks which of the pair applies from the session's
 * location, BLE service and mesh state. The item-based gates dispatch on the item's type tag to
 * the group, scene, controller or device variant. The upgrade and logging gates also require the
 * write-external-storage permission.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.domain.Capability;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.PermissionsHelper;
import com.rits.cloning.Immutable;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Singleton that answers feature gates from the signed-in user's capabilities and the current
 * connection state. A deep copy of a location keeps this one manager.
 */
@Immutable(subClass = true)
@EBean(scope = EBean.Scope.Singleton)
public class PermissionsManager {

    /**
     * Used only by the storage-permission checks.
     */
    @RootContext
    protected Context context;

    /**
     * Supplies every input to the checks: authentication, user credentials, current location, BLE
     * service and the all-bridges-on-DFU flag.
     */
    @Bean
    protected AviOnSession session;

    private boolean checkCapabilities(Capability capability) {
        return checkCapabilities(capability, null);
    }

    /**
     * The && short-circuits, so when not authenticated the result is false and getUser is never
     * called.
     */
    private boolean checkCapability(Capability capability) {
        return session.isAuthenticated() && getCredentials().hasCapability(capability);
    }

    private Credentials getCredentials() {
        return session.getUser().getCredentials();
    }


    /**
     * A null item or any other tag gives false, so the dispatchers below send null items to the
     * device variant.
     */
    private boolean isController(Item item) {
        return item != null && Item.Tag.CONTROLLER.equals(item.getTypeTag());
    }

    private boolean isGroup(Item item) {
        return item != null && Item.Tag.GROUP.equals(item.getTypeTag());
    }

    private boolean isScene(Item item) {
        return item != null && Item.Tag.SCENE.equals(item.getTypeTag());
    }

    /**
     * Access is granted if any one of create, edit or control passes.
     */
    public boolean hasGroupAccess() {
        return isGroupCreateAvailable() || isGroupEditingAvailable() || isGroupControlAvailable();
    }

    public boolean hasScenesAccess() {
        return isScenesCreateAvailable() || isScenesEditingAvailable() || isScenesControlAvailable();
    }

    public boolean isBridgeSettingsAvailable() {
        return checkCapability(Capability.BRIDGE_SETTINGS);
    }

    /**
     * For example, a controller item uses the controller create pair, while a null item or any
     * non-controller uses the device create pair.
     */
    public boolean isClaimingAvailable(Item item) {
        return isController(item) ? isControllerCreateAvailable() : isDeviceCreateAvailable();
    }

    public boolean isConnectionTypeSettings() {
        return checkCapability(Capability.CONNECTION_TYPE_SETTINGS);
    }

    public boolean isControlAvailable(OperableItem item) {
        // Groups and scenes get their own check; everything else, including controllers, falls
        // through to device control.
        return isGroup(item) ? isGroupControlAvailable() : isScene(item) ? isScenesControlAvailable() : isDeviceControlAvailable();
    }

    public boolean isControllerCreateAvailable() {
        return checkCapabilities(Capability.CONTROLLER_CREATE, Capability.CONTROLLER_CREATE_REMOTE);
    }

    public boolean isControllerEditingAvailable() {
        return checkCapabilities(Capability.CONTROLLER_EDITING, Capability.CONTROLLER_EDITING_REMOTE);
    }

    public boolean isControllerUpgradingAvailable() {
        // Example: all bridges on DFU but no storage permission gives false, while the upgrading
        // capability pair plus permission gives true even without DFU.
        return (checkCapabilities(Capability.CONTROLLER_UPGRADING, Capability.CONTROLLER_UPGRADING_REMOTE) ||
                session.isAllBridgesOnDFU()) &&
                PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

    public boolean isCountdownAvailable(OperableItem item) {
        // Uses the same group, scene and device dispatch as isControlAvailable.
        return isGroup(item) ? isGroupCountdownAvailable() : isScene(item) ? isScenesCountdownAvailable() : isDeviceCountdownAvailable();
    }

    public boolean isDateTimeAutosyncAvailable() {
        return checkCapability(Capability.LOCATION_DATETIME_AUTOSYNC);
    }

    public boolean isDateTimeSyncAvailable() {
        return checkCapability(Capability.LOCATION_DATETIME_SYNC);
    }

    public boolean isDeveloperAvailable() {
        return checkCapability(Capability.DEVELOPER);
    }

    public boolean isDeviceConfigurationBtSpeakerAvailable() {
        return checkCapabilities(Capability.DEVICE_CONFIG_BT_SPEAKER, Capability.DEVICE_CONFIG_BT_SPEAKER_REMOTE);
    }

    public boolean isDeviceConfigurationLumenPresetsAvailable() {
        return checkCapabilities(Capability.DEVICE_CONFIG_LUMEN_PRESETS, Capability.DEVICE_CONFIG_LUMEN_PRESETS_REMOTE);
    }

    public boolean isDeviceControlAvailable() {
        return checkCapabilities(Capability.DEVICE_CONTROL, Capability.DEVICE_CONTROL_REMOTE);
    }

    public boolean isDeviceCountdownAvailable() {
        return checkCapabilities(Capability.DEVICE_COUNTDOWN, Capability.DEVICE_COUNTDOWN_REMOTE);
    }

    public boolean isDeviceCreateAvailable() {
        return checkCapabilities(Capability.DEVICE_CREATE, Capability.DEVICE_CREATE_REMOTE);
    }

    public boolean isDeviceEditingAvailable() {
        return checkCapabilities(Capability.DEVICE_EDITING, Capability.DEVICE_EDITING_REMOTE);
    }

    public boolean isDeviceSchedulingAvailable() {
        return checkCapabilities(Capability.DEVICE_SCHEDULING, Capability.DEVICE_SCHEDULING_REMOTE);
    }

    public boolean isDeviceUpgradingAvailable() {
        // Same rule as controller upgrading: the capability pair or all bridges on DFU, and in
        // every case the storage permission.
        return (checkCapabilities(Capability.DEVICE_UPGRADING, Capability.DEVICE_UPGRADING_REMOTE) ||
                session.isAllBridgesOnDFU()) &&
                PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

    public boolean isDiagnoseAvailable() {
        return checkCapability(Capability.DIAGNOSE);
    }

    public boolean isEditingAvailable(Item item) {
        // The checks run in order: group, controller, scene, then device for anything else.
        return isGroup(item) ? isGroupEditingAvailable() : isController(item) ? isControllerEditingAvailable() : isScene(item) ? isScenesEditingAvailable() : isDeviceEditingAvailable();
    }

    public boolean isFavoritesAvailable() {
        return checkCapability(Capability.FAVORITES);
    }

    public boolean isGroupControlAvailable() {
        return checkCapabilities(Capability.GROUP_CONTROL, Capability.GROUP_CONTROL_REMOTE);
    }

    public boolean isGroupCountdownAvailable() {
        return checkCapabilities(Capability.GROUP_COUNTDOWN, Capability.GROUP_COUNTDOWN_REMOTE);
    }

    public boolean isGroupCreateAvailable() {
        return checkCapabilities(Capability.GROUP_CREATE, Capability.GROUP_CREATE_REMOTE);
    }

    public boolean isGroupEditingAvailable() {
        return checkCapabilities(Capability.GROUP_EDITING, Capability.GROUP_EDITING_REMOTE);
    }

    /**
     * The limit gates depend only on the user's capabilities, not on connection state.
     */
    public boolean isGroupLimit10() {
        return checkCapability(Capability.GROUP_LIMIT_10);
    }

    public boolean isGroupLimit20() {
        return checkCapability(Capability.GROUP_LIMIT_20);
    }

    public boolean isGroupLiveDimAvailable() {
        return checkCapability(Capability.GROUP_LIVE_DIM);
    }

    public boolean isGroupRepairAvailable() {
        return checkCapabilities(Capability.GROUP_REPAIR, Capability.GROUP_REPAIR_REMOTE);
    }

    public boolean isGroupSchedulingAvailable() {
        return checkCapabilities(Capability.GROUP_SCHEDULING, Capability.GROUP_SCHEDULING_REMOTE);
    }

    public boolean isHighTrimmingAvailable() {
        return checkCapabilities(Capability.HIGH_TRIMMING, Capability.HIGH_TRIMMING_REMOTE);
    }

    public boolean isInstaller() {
        return checkCapability(Capability.INSTALLER);
    }

    public boolean isLocationStatusAutoreadAvailable() {
        return checkCapability(Capability.LOCATION_STATUS_AUTOREAD);
    }

    public boolean isLocationStatusReadAvailable() {
        return checkCapability(Capability.LOCATION_STATUS_READ);
    }

    public boolean isLowTrimmingAvailable() {
        return checkCapability(Capability.LOW_TRIMMING);
    }

    public boolean isMeshReconnectAvailable() {
        return checkCapability(Capability.MESH_RECONNECT);
    }

    public boolean isMultipleClaimingAvailable() {
        return checkCapability(Capability.MULTIPLE_CLAIMING);
    }

    public boolean isPresetModeAvailable() {
        return checkCapabilities(Capability.SCENE_CONTROLLER_PRESET, Capability.SCENE_CONTROLLER_PRESET_REMOTE);
    }

    public boolean isRabEditingAvailable() {
        // Gives exactly the device editing result.
        return isDeviceEditingAvailable();
    }

    public boolean isRateAppAvailable() {
        return checkCapability(Capability.RATE_APP);
    }

    public boolean isRemoteLoggingAvailable() {
        // The logging capability alone is not enough; without storage permission this is false.
        return checkCapability(Capability.LOGGING) && PermissionsHelper.isWriteExternalStoragePermissionGranted(context);
    }

    public boolean isSceneLimit10() {
        return checkCapability(Capability.SCENE_LIMIT_10);
    }

    public boolean isSceneLimit20() {
        return checkCapability(Capability.SCENE_LIMIT_20);
    }

    public boolean isScenesControlAvailable() {
        return checkCapabilities(Capability.SCENE_CONTROL, Capability.SCENE_CONTROL_REMOTE);
    }

    public boolean isScenesCountdownAvailable() {
        return checkCapabilities(Capability.SCENE_COUNTDOWN, Capability.SCENE_COUNTDOWN_REMOTE);
    }

    public boolean isScenesCreateAvailable() {
        return checkCapabilities(Capability.SCENE_CREATE, Capability.SCENE_CREATE_REMOTE);
    }

    public boolean isScenesEditingAvailable() {
        return checkCapabilities(Capability.SCENE_EDITING, Capability.SCENE_EDITING_REMOTE);
    }

    public boolean isScenesSchedulingAvailable() {
        return checkCapabilities(Capability.SCENE_SCHEDULING, Capability.SCENE_SCHEDULING_REMOTE);
    }

    public boolean isScenesTransitionAvailable() {
        return checkCapabilities(Capability.SCENE_TRANSITION, Capability.SCENE_TRANSITION_REMOTE);
    }

    public boolean isScheduleAvailable(OperableItem item) {
        // Uses the same dispatch as isControlAvailable, with scheduling capability pairs.
        return isGroup(item) ? isGroupSchedulingAvailable() : isScene(item) ? isScenesSchedulingAvailable() : isDeviceSchedulingAvailable();
    }

    public boolean isScheduleCreationAvailable() {
        return checkCapabilities(Capability.SCHEDULE_CREATE, Capability.SCHEDULE_CREATE_REMOTE);
    }

    public boolean isScheduleCreationAvailableRemote() {
        // Unlike isScheduleCreationAvailable, this checks the remote capability without any
        // location, BLE or bridge condition.
        return checkCapability(Capability.SCHEDULE_CREATE_REMOTE);
    }

    public boolean isScheduleEditionAvailable() {
        return checkCapabilities(Capability.SCHEDULE_EDIT, Capability.SCHEDULE_EDIT_REMOTE);
    }

    public boolean isScheduleEditionAvailableRemote() {
        // Checks only the capability, with no connection condition, like
        // isScheduleCreationAvailableRemote.
        return checkCapability(Capability.SCHEDULE_EDIT_REMOTE);
    }

    public boolean isScheduleLimit10() {
        return checkCapability(Capability.SCHEDULE_LIMIT_10);
    }

    public boolean isScheduleLimit20() {
        return checkCapability(Capability.SCHEDULE_LIMIT_20);
    }

    public boolean isScheduleMigrationAvailable() {
        return checkCapability(Capability.LOCATION_SCHEDULES_AUTOMIGRATION);
    }

    public boolean isScheduleRepairAvailable() {
        return checkCapabilities(Capability.SCHEDULE_REPAIR, Capability.SCHEDULE_REPAIR_REMOTE);
    }

    public boolean isSensorScanAvailable() {
        return checkCapabilities(Capability.SENSOR_SCAN, Capability.SENSOR_SCAN_REMOTE);
    }

    public boolean isSortByNameAvailable() {
        return checkCapability(Capability.SORT_BY_NAME);
    }

    public boolean isUpgradeAvailable(Item item) {
        return isController(item) ? isControllerUpgradingAvailable() : isDeviceUpgradingAvailable();
    }

    public boolean isUpgradeAvailableForDFU(Item item) {
        // Only the local upgrading capability is checked, with no connection state, DFU flag or
        // storage permission.
        return checkCapability(isController(item) ? Capability.CONTROLLER_UPGRADING : Capability.DEVICE_UPGRADING);
    }

    public boolean isUseAlternativeConnection() {
        return checkCapability(Capability.USE_ALTERNATIVE_CONNECTION);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isVisibleDimLevelAvailable() {
        return checkCapability(Capability.VISIBLE_DIM_LEVEL);
    }

    // With an active mesh the local capability applies; otherwise the remote one, and only with a bridge online.
    private boolean checkCapabilities(Capability meshCapability, Capability remoteCapability) {
        final boolean locationKnown = session.isCurrentLocationAvailable();
        final boolean isBLEServiceAvailable = session.isBLEServiceAvailable();
        // getBluetoothLeService is reached only when isBLEServiceAvailable is true, because of
        // short-circuiting. Example: with the mesh active but the mesh capability missing, this is
        // false, and the remote branch is also false because it needs the mesh inactive, so a
        // remote capability never substitutes while the mesh is active.
        final boolean canUseMesh = locationKnown && isBLEServiceAvailable && session.getBluetoothLeService().isMeshActive() && checkCapability(meshCapability);
        // Example for the remote branch: location known, BLE available, mesh inactive and remote
        // capability held, but no bridge online at the current location, gives false.
        return canUseMesh ||
                (locationKnown && isBLEServiceAvailable &&
                        !session.getBluetoothLeService().isMeshActive() && checkCapability(remoteCapability) &&
                        session.getCurrentLocation().hasRabOnline());
    }

    @SuppressWarnings("SameReturnValue")
    public boolean isSchedulingAvailable() {
        // Returns true for every user and connection state.
        return true;
    }
}
