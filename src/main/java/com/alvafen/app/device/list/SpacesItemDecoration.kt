/*
 * Gives every RecyclerView item the same fixed offsets on all four sides.
 */
package com.alvafen.app.device.list

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Arguments run left, right, bottom, top; the item's position is never consulted.
 */
class SpacesItemDecoration(private val left: Int, private val right: Int, private val bottom: Int, private val top: Int) : RecyclerView.ItemDecoration() {


    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = left
        outRect.right = right
        outRect.bottom = bottom
        outRect.top = top
    }
}
