package com.alvafen.app.device.add

/**
 * Claiming states of one discovered device, from discovery to success, error or abort.
 */
enum class ClaimStatus {
    DISCOVERED,
    // Status for claiming device started
    CLAIMING,
    // Device has no device id
    NO_ID,
    // Server error appeared while claiming
    SERVER_ERROR,
    // BLE timeout while claiming
    BLE_TIMEOUT_ERROR,
    // Device claiming is completed OK
    CLAIM_OK,
    // Claiming process for device is aborted
    ABORTED
}
