/*
 * Gson-exposed item view model; fill copies an OperableItem into this instance and returns it, and
 * for scenes it stops before the dimming step, leaving dimming unchanged.
 */
package com.alvafen.app.settings.model

import com.alvafen.domain.Item
import com.alvafen.domain.OperableItem
import com.google.gson.annotations.Expose

data class ItemViewData(
    @Expose var aviId: Long = 0,
    @Expose var itemName: String = "Item",
    @Expose var itemPicture: String? = "",
    @Expose var itemPictureLastUpdate: String? = "",
    @Expose var isFavorite: Boolean = false,
    @Expose var powerOnOff: Boolean = false,
    @Expose var dimming: Int = 0
) {
    fun fill(item: OperableItem): ItemViewData {
        this.also {
            aviId = item.aviId
            itemName = item.name
            itemPicture = item.picture
            itemPictureLastUpdate = item.pictureLastUpdate
            isFavorite = item.favoritePosition != -1
            powerOnOff = item.isOn
            if (item.typeTag == Item.Tag.SCENE) return@also
            dimming =
                when {
                    item.supportDim() -> item.dim()
                    // Items that cannot dim report the full level 255 when on, and 0 otherwise.
                    item.isOn -> 255
                    else -> 0
                }
            // Dimmable items at dim 0 or below show as off even if isOn is set; for example, dim 0
            // with isOn true gives false.
            powerOnOff = item.isOn && !(item.supportDim() && item.dim() <= 0)
        }
        return this
    }
}
