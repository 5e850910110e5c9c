/*
 * Wraps one behavior row and fills it by setting the Behavior on its data binding and running the
 * binding at once.
 */
package com.alvafen.app.device.details

import androidx.recyclerview.widget.RecyclerView

import com.alvafen.databinding.ItemListBehaviorBinding
import com.alvafen.domain.Behavior

open class BehaviorViewHolder(
	private val binding: ItemListBehaviorBinding
) : RecyclerView.ViewHolder(binding.root) {

	fun bind(item: Behavior) {
		binding.behavior = item
		binding.executePendingBindings()
	}
}
