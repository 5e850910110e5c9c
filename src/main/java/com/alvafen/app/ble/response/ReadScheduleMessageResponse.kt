/*
 * Mutable holder for a schedule entry. Its start and end halves each have minute, hour, dim,
 * trigger and days fields, and all fields start at zero or false.
 */
package com.alvafen.app.ble.response

class ReadScheduleMessageResponse : MessageResponse() {
    var identifier: Long = 0
    var active = false
    var startMinute = 0
    var startHour = 0
    var startDim = 0
    var startTrigger = 0
    var startDays = 0
    var endMinute = 0
    var endHour = 0
    var endDim = 0
    var endTrigger = 0
    var endDays = 0
}
