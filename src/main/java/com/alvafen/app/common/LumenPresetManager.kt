/*
 * Turns a product's lumenPreset data into a set of LumenPreset objects, provided that data is an
 * ArrayList of Gson LinkedTreeMap entries.
 */
package com.alvafen.app.common

import com.alvafen.domain.LumenPreset
import com.alvafen.domain.Product
import com.google.gson.internal.LinkedTreeMap

import org.androidannotations.annotations.EBean

@EBean
open class LumenPresetManager {

    val VALUE_NAME = "name"
    val VALUE_COLOR = "value"

    /**
     * Each entry's "name" and numeric "value" (a Double, as Gson parses JSON numbers, truncated to
     * Int) form one preset; any other type gives an empty set.
     */
    fun getLumenPresetsForProduct(product: Product): MutableSet<LumenPreset> {
        val lumenPresets = mutableSetOf<LumenPreset>()

        if (product.lumenPreset is ArrayList<*>) {
            val arrayList = product.lumenPreset as ArrayList<*>
            for (item in arrayList) {
                val map: LinkedTreeMap<*, *> = item as LinkedTreeMap<*, *>
                val name = map[VALUE_NAME] as String
                val color = map[VALUE_COLOR] as Double
                lumenPresets.add(LumenPreset(name, color.toInt()))
            }
        }

        return lumenPresets
    }
}
