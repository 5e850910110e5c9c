/*
 * A cell for one scene controller slot, shown in one of two modes. In single-slot mode it shows an
 * associated item, or an "available" placeholder when there is none. In preset mode it shows a dim
 * percentage. `setSingleSlot` and `setPreset` switch modes by toggling the two sub-layouts and the
 * `preset` flag. The click listener reads that flag at tap time to choose which callback gets the
 * slot number, which comes from the XML `slot` attribute.
 */
package com.alvafen.app.device.details

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.alvafen.R
import com.alvafen.domain.OperableItem
import com.alvafen.domain.Scene
import com.alvafen.util.PictureMapper

class SceneControllerAssociationCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    var slot = -1
    var operableItem: OperableItem? = null
    var onSingleSlotClickListener: ((Int, Boolean) -> Unit)? = null // Int: slot, Boolean: isScene
    var onPresetClickListener: ((Int) -> Unit)? = null // Int: slot
    var preset = false
    var dimPercentage = -1

    /**
     * Each getter calls `findViewById` on every access and asserts non-null, so using one before
     * inflation throws a `NullPointerException`.
     */
    private val empty_thumbnail: TextView get() = findViewById(R.id.empty_thumbnail)!!
    private val preset_slot_number: TextView get() = findViewById(R.id.preset_slot_number)!!
    private val preset_slot: View get() = findViewById(R.id.preset_slot)!!
    private val single_slot: View get() = findViewById(R.id.single_slot)!!
    private val thumbnail: ImageView get() = findViewById(R.id.thumbnail)!!
    private val type: TextView get() = findViewById(R.id.type)!!
    private val name: TextView get() = findViewById(R.id.name)!!
    private val dim_percentage: TextView get() = findViewById(R.id.dim_percentage)!!

    init {
        // Attributes are read before the labels are filled, so the labels show the XML slot rather
        // than -1. Inflation must also come first, because the looked-up views only exist after
        // it.
        initAttributes(context, attrs)
        inflate(context, R.layout.item_scene_controller_association, this)
        empty_thumbnail.text = slot.toString()
        preset_slot_number.text = slot.toString()
        // The mode is checked at tap time, not at setup. A null callback means the tap is ignored,
        // and `isScene` is false when no item is set.
        this.setOnClickListener {
            if (preset) {
                onPresetClickListener?.invoke(slot)
            } else {
                onSingleSlotClickListener?.invoke(slot, operableItem is Scene)
            }
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?) {
        // A cell built from code has no `attrs`, so its slot stays -1 and the labels show "-1".
        if (attrs != null) {
            val values = context.obtainStyledAttributes(attrs, R.styleable.SceneControllerCellView)

            try {
                slot = values.getInt(R.styleable.SceneControllerCellView_slot, -1)
            } finally {
                // Recycling in `finally` releases the `TypedArray` even if reading the attribute
                // throws.
                values.recycle()
            }
        }
    }

    /**
     * Called with no arguments, this shows the empty placeholder and stores -1 as the percentage.
     */
    fun setSingleSlot(operableItem: OperableItem? = null, dimPercentage: Int = -1) {
        this.operableItem = operableItem
        this.dimPercentage = dimPercentage
        preset = false
        preset_slot.visibility = View.GONE
        single_slot.visibility = View.VISIBLE
        operableItem?.let {
            empty_thumbnail.visibility = View.GONE
            thumbnail.visibility = View.VISIBLE
            // Only the item branch loads a picture, so the thumbnail is shown only when an item
            // exists.
            PictureMapper.setImage(null, thumbnail, it.picture, it.pictureLastUpdate)
            type.setTextColor(context.getColor(R.color.main))
            name.setTextColor(context.getColor(R.color.text_black))
            type.text = it.typeTag.name
            name.text = it.name
            // A percentage of 40 is shown as "40%". The text is set even for scenes, whose label
            // is hidden on the next line.
            dim_percentage.text = "$dimPercentage%"
            dim_percentage.visibility = if (it is Scene) View.GONE else View.VISIBLE
        } ?: run {
            thumbnail.visibility = View.GONE
            empty_thumbnail.visibility = View.VISIBLE
            type.setTextColor(context.getColor(R.color.grey_7b))
            name.setTextColor(context.getColor(R.color.grey_7b))
            type.text = context.getString(R.string.slot_available)
            name.text = context.getString(R.string.tap_here_to_associate_it)
            // In the empty branch the placeholder keeps showing the slot number set in `init`.
            dim_percentage.visibility = View.GONE
        }
    }

    fun setPreset(dimPercentage: Int) {
        // Clearing the item keeps `operableItem` consistent with preset mode. The single-slot
        // views are only hidden, not reset.
        this.operableItem = null
        this.dimPercentage = dimPercentage
        preset = true
        single_slot.visibility = View.GONE
        preset_slot.visibility = View.VISIBLE
        dim_percentage.text = "$dimPercentage%"
        dim_percentage.visibility = View.VISIBLE
    }

}
