/*
 * Mutable holder of five nullable fields: id, version, message, bootloaderId and
 * bootloaderVersion.
 */
package com.alvafen.domain

class MandatoryOta(
    var id: Int?,
    var version: String?,
    var message: String?,
    var bootloaderId: Int?,
    var bootloaderVersion: String?,
)
