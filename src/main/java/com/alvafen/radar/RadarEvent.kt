/*
 * Base for Radar events: subclasses record key/value pairs through addValue and name the event,
 * and callers read the pairs through getValues.
 */
package com.alvafen.radar

abstract class RadarEvent {
    private val values: HashMap<String, Any?> = HashMap()

    protected fun addValue(key: String, value: Any?) {
        values[key] = value
    }

    open fun getValues(): Map<String, Any?> = values

    abstract val eventName: String

    override fun toString(): String {
        return "RadarEvent{" +
                "values=" + values +
                '}'
    }
}
