/*
 * Holds string keys for connection state and for device, group, scene, vendor, product and MAC
 * values. Each key's value equals its own name.
 */
package com.alvafen.app.ble

object BluetoothLeServiceActionParam {
    val CONNECTION_STATE = "CONNECTION_STATE"
    val DEVICE_UUID = "DEVICE_UUID"
    val DEVICE_ID = "DEVICE_ID"
    val DEVICE_NAME = "DEVICE_NAME"
    val GROUP_ID = "GROUP_ID"
    val SCENE_ID = "SCENE_ID"
    val VENDOR = "VENDOR"
    val PRODUCT_ID = "PRODUCT_ID"
    val MAC_ADDRESS = "MAC_ADDRESS"
}
