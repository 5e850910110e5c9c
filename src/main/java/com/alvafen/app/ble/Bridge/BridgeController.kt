/*
 * Picks and holds the one active BLE bridge for a singleton bean, choosing between node, custom
 * and Samsung implementations. After injection it reads the current location and the user's
 * settings to request a logic type. setBridgeMode kills the previous bridge and turns the request
 * into a GATT-based type when advertising is unavailable or a GATT type was asked for. It then
 * gets the matching bridge instance and configures it with that type and the mesh gateway. Every
 * other public method delegates to the bridge held at that moment and yields null when there is
 * none.
 */
package com.alvafen.app.ble.Bridge

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build

import com.alvafen.app.AviOnApplication
import com.alvafen.app.AviOnSession
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.BluetoothLeServiceGateway
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.domain.User
import com.alvafen.persistence.UserManager

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

/**
 * This EBean is responsible for choosing the bridge.
 */
@EBean(scope = EBean.Scope.Singleton)
open class BridgeController {

    @App
    protected lateinit var context: AviOnApplication

    @Bean
    protected lateinit var aviOnSession: AviOnSession

    @Bean
    protected lateinit var permissionsManager: PermissionsManager

    /**
     * This is the only bridge reference. setBridgeMode replaces it, and so does
     * selectGattBridgeLogic, whose value setBridgeMode then overwrites.
     */
    private var bleBridge: BLEBridge? = null
    /**
     * Both are fetched lazily and cached by checkBLEAdvertisementSupported.
     */
    private var mBluetoothManager: BluetoothManager? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null

    //region AFTER_INJECT

    /**
     * Method called automatically after injection
     */
    @AfterInject
    protected fun afterInject() {
        // A missing location, or one with null items or at least one item, follows the user's
        // preferred mode. Only an existing but empty item list goes straight to the GATT path.
        val currentLocation = aviOnSession.getCurrentLocation()
        if (currentLocation?.items == null) {
            checkUserBridgeMode()
        } else if (currentLocation.items.size > 0) {
            checkUserBridgeMode()
        } else {
            setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
        }
    }

    //endregion

    //region PUBLIC_METHODS

    /**
     * Method used for selecting bridge on runtime
     * @param logicType selected by user
     */
    public fun setBridgeMode(logicType: BLEBridge.LogicType) {
        var selectedLogicType = logicType
        AviOnLogger.d(TAG, "required logic type $selectedLogicType on current bleBridge ${bleBridge?.logicType}")
        // The old bridge is killed before the new type is chosen, even when the same type is
        // requested again.
        bleBridge?.kill()

        // SAFE and NODE are kept only when advertisement is supported. Every other type is
        // replaced by selectGattBridgeLogic, so from here on the type is SAFE, NODE, SAMSUNG or
        // OTHER. For example, GATT_BRIDGE on a non-Samsung phone with no saved bridge settings
        // becomes OTHER.
        when (selectedLogicType) {
            BLEBridge.LogicType.SAFE, BLEBridge.LogicType.NODE -> {
                if (!checkBLEAdvertisementSupported()) {
                    selectedLogicType = selectGattBridgeLogic()
                }
            }
            BLEBridge.LogicType.GATT_BRIDGE, BLEBridge.LogicType.SAMSUNG, BLEBridge.LogicType.OTHER -> {
                selectedLogicType = selectGattBridgeLogic()
            }
        }

        // This assignment replaces any instance that selectGattBridgeLogic stored in bleBridge.
        bleBridge = when (selectedLogicType) {
            BLEBridge.LogicType.SAFE, BLEBridge.LogicType.NODE -> NodeBridge_.getInstance_(context)
            BLEBridge.LogicType.GATT_BRIDGE -> CustomBridge_.getInstance_(context)
            BLEBridge.LogicType.SAMSUNG -> SamsungBridge_.getInstance_(context)
            BLEBridge.LogicType.OTHER -> CustomBridge_.getInstance_(context)
        }

        // getMeshGateway reads from the bridge just assigned, so the gateway passed in comes from
        // that same bridge.
        bleBridge?.initializeConfiguration(selectedLogicType, getMeshGateway())
        AviOnLogger.d(TAG, "selectedLogicType $selectedLogicType bleBridge ${bleBridge?.logicType}")
    }

    /**
     * Only update logic type, without kill
     * @param logicType selected by user
     */
    fun softUpdateLogicType(logicType: BLEBridge.LogicType) {
        AviOnLogger.d(TAG, "softUpdateLogicType logic type to $logicType")
        // Unlike setBridgeMode, this does no kill, no advertisement check and no new instance. The
        // current bridge is reconfigured with the given type, and nothing happens when no bridge
        // exists.
        bleBridge?.initializeConfiguration(logicType, getMeshGateway())
    }

    /**
     * @return current logic type
     */
    fun currentMode() = bleBridge?.logicType

    /**
     * This getter and the delegating methods below return null or do nothing while no bridge is
     * set.
     */
    fun getMeshGateway(): BluetoothLeServiceGateway? = bleBridge?.getMeshGateway()

    fun isSomeAviOnDeviceNearby() = bleBridge?.isSomeDeviceNearby()

    fun forceConnected() {
        AviOnLogger.i(TAG, "forceConnected")
        // Calls the bridge's connected handler directly instead of waiting for a real connection
        // event.
        bleBridge?.onConnected()
    }

    fun disconnect() {
        bleBridge?.disconnect()
    }

    fun getConnectionState() = bleBridge?.getConnectionState()

    fun startScan() {
        bleBridge?.startScan()
    }

    fun stopScan() {
        bleBridge?.stopScan()
    }

    fun isBridgeConnected() = bleBridge?.isBridgeConnected()

    fun getLastConnectedDevice() = bleBridge?.getLastConnectedDevice()

    //endregion

    //region PRIVATE_METHODS

    /**
     * @return if ble advertisement is supported
     */
    private fun checkBLEAdvertisementSupported(): Boolean {
        // The manager is fetched once and reused on later calls.
        if (mBluetoothManager == null) {
            mBluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        }

        mBluetoothManager?.let {
            mBluetoothAdapter = it.adapter
        } ?: return false

        // Returns true when the adapter is off or supports multiple advertisement. A null adapter
        // also gives true, and only a null manager gives false. For example, an enabled adapter
        // without multiple advertisement gives false, so NODE becomes a GATT type.
        mBluetoothAdapter?.let { adapter ->
            AviOnLogger.d(TAG, "MultipleAdvertisementSupported: ${adapter.isMultipleAdvertisementSupported}")
            return !adapter.isEnabled || adapter.isMultipleAdvertisementSupported
        }
        return true
    }

    /**
     * Method checking mode connection user prefer :
     * Node mode enabled or Gatt Bridge mode
     */
    private fun checkUserBridgeMode() {

        // When connection type settings are on and credentials exist, both branches let the saved
        // node-mode flag decide. They differ only when the settings are off or the credentials are
        // null: the result is NODE with the alternative connection and GATT_BRIDGE without it.
        if (permissionsManager.isUseAlternativeConnection()) {
            // Model devices where Node IS prioritized
            if (permissionsManager.isConnectionTypeSettings()) {
                val credentials = User.getInstance().credentials
                if (credentials != null) {
                    if (credentials.isNodeModeEnabled) {
                        setBridgeMode(BLEBridge.LogicType.NODE)
                    } else {
                        setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
                    }
                } else {
                    setBridgeMode(BLEBridge.LogicType.NODE)
                }
            } else {
                AviOnLogger.d(TAG, "checkUserBridgeMode NODE by isUseAlternativeConnection && no isConnectionTypeSettings")
                setBridgeMode(BLEBridge.LogicType.NODE)
            }
        } else {
            // Model devices where Gatt Bridge IS prioritized by default
            if (permissionsManager.isConnectionTypeSettings()) {
                val credentials = User.getInstance().credentials
                if (credentials != null) {
                    if (credentials.isNodeModeEnabled) {
                        setBridgeMode(BLEBridge.LogicType.NODE)
                    } else {
                        setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
                    }
                } else {
                    setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
                }
            } else {
                AviOnLogger.d(TAG, "checkUserBridgeMode GATT by no isUseAlternativeConnection")
                setBridgeMode(BLEBridge.LogicType.GATT_BRIDGE)
            }
        }
    }

    /**
     * Method used for saving the user's logic type
     */
    private fun saveUserLogicType(type: Int) {
        // The type is saved only for an authenticated user, as the enum ordinal.
        // selectGattBridgeLogic later indexes that ordinal back into values(), so reordering
        // LogicType changes what saved values mean.
        if (User.isAuthenticated()) {
            User.getInstance().credentials.bridgeLogic = type
            UserManager.saveCurrentUser()
        }
    }

    /**
     * Method used for selection gatt bridge on runtime
     * @return default selection type
     */
    private fun selectGattBridgeLogic(): BLEBridge.LogicType {
        var currentBridgeType: BLEBridge.LogicType
        // The manufacturer is lower-cased, so only an exact "samsung" match selects the Samsung
        // bridge.
        val phoneName: String? = Build.MANUFACTURER.toLowerCase()
        AviOnLogger.d(TAG, "Phone manufacturer $phoneName")

        // The saved choice wins only when bridge settings are available, the user is authenticated
        // and the settings were updated. A saved SAMSUNG returns SAMSUNG and any other saved type
        // returns OTHER, without setting bleBridge or saving again.
        if (permissionsManager.isBridgeSettingsAvailable() && User.isAuthenticated()
            && User.getInstance().credentials.isBridgeSettingsUpdated
        ) {
            currentBridgeType = BLEBridge.LogicType.values()[User.getInstance().credentials.bridgeLogic]
            AviOnLogger.d(TAG, "FORCE $currentBridgeType BRIDGE")
            when (currentBridgeType) {
                BLEBridge.LogicType.SAMSUNG -> return BLEBridge.LogicType.SAMSUNG
                else -> return BLEBridge.LogicType.OTHER
            }
        } else {
            // Otherwise the manufacturer decides, and the result is stored as the user's bridge
            // logic.
            if (phoneName != "samsung") {
                AviOnLogger.d(TAG, "OTHER BRIDGE: $phoneName")
                bleBridge = CustomBridge_.getInstance_(context)
                currentBridgeType = BLEBridge.LogicType.OTHER
                saveUserLogicType(currentBridgeType.ordinal)
            } else {
                AviOnLogger.d(TAG, "SAMSUNG BRIDGE")
                bleBridge = SamsungBridge_.getInstance_(context)
                currentBridgeType = BLEBridge.LogicType.SAMSUNG
                saveUserLogicType(currentBridgeType.ordinal)
            }
        }
        return currentBridgeType
    }

    //endregion

    companion object {
        private val TAG = BridgeController::class.java.simpleName
    }
}
