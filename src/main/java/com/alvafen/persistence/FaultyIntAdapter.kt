/*
 * Gson adapter for Int fields: it writes the value as a JSON primitive and reads it back with a
 * fallback to 0 instead of letting Gson throw.
 */
package com.alvafen.persistence

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Reads ints leniently: missing or malformed values become 0.
 */
class FaultyIntAdapter : JsonSerializer<Int>, JsonDeserializer<Int> {

    override fun serialize(integer: Int?, type: Type?, context: JsonSerializationContext?): JsonPrimitive {
        return JsonPrimitive(integer)
    }

    override fun deserialize(element: JsonElement?, type: Type?, context: JsonDeserializationContext?): Int {
        return try {
            // A string primitive such as "12" gives 12, while "abc" or a JSON null throws inside
            // asInt and is caught as 0.
            element?.asInt ?: 0
        } catch (e: Exception) {
            0
        }
    }
}
