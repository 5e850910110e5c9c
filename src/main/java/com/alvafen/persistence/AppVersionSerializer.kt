/*
 * Converts AppVersion to and from JSON with Gson, keeping only @Expose fields so just appVersion
 * is written and read. A null input string yields null without reaching Gson.
 */
package com.alvafen.persistence

import com.google.gson.GsonBuilder
import org.androidannotations.annotations.EBean

@EBean(scope = EBean.Scope.Singleton)
open class AppVersionSerializer : Serializer<AppVersionManager.AppVersion> {

    override fun serialize(appVersion: AppVersionManager.AppVersion?): String {
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        return gson.toJson(appVersion)
    }

    override fun deserialize(serial: String?): AppVersionManager.AppVersion? {
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
        return if (serial != null) {
            gson.fromJson(serial, AppVersionManager.AppVersion::class.java)
        } else {
            null
        }
    }
}
