/*
 * Sets a click listener on a holder's itemView that passes the view, the current adapter position
 * and the view type, and returns the holder for chaining.
 */
@file:JvmName("ControllerAsociationAdapterKt")

package com.alvafen.app.device.details.ui.main

import android.view.View

import androidx.recyclerview.widget.RecyclerView

fun <T : RecyclerView.ViewHolder> T.onClick(event: (view: View, position: Int, type: Int) -> Unit): T {
    itemView.setOnClickListener {
        event.invoke(it, adapterPosition, itemViewType)
    }
    return this
}
