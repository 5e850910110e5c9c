/*
 * Converts AppData to and from JSON with Gson, skipping every field without @Expose. Each call
 * builds its own Gson.
 */
package com.alvafen.app.rating

import com.alvafen.persistence.Serializer
import com.google.gson.GsonBuilder
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class AppDataSerializer : Serializer<AppData> {

    override fun serialize(`object`: AppData): String {
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        val gson = builder.create()
        return gson.toJson(`object`)
    }

    override fun deserialize(`object`: String?): AppData {
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        val gson = builder.create()
        // A null input gives a default record rather than null, so loading with nothing stored
        // still returns usable data.
        return if (`object` != null) gson.fromJson(`object`, AppData::class.java) else AppData()
    }

}
