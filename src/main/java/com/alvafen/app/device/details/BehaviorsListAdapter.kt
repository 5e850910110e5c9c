/*
 * Supplies behavior rows to a RecyclerView. setBehaviors copies the given list and redraws every
 * row. Each newly inflated row binding gets a click handler and the adapter's item locator before
 * it is wrapped in a BehaviorViewHolder.
 */
package com.alvafen.app.device.details

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.alvafen.databinding.ItemListBehaviorBinding
import com.alvafen.domain.Behavior
import com.alvafen.domain.ItemLocator
import com.google.common.collect.Lists

open class BehaviorsListAdapter(
	val itemLocator: ItemLocator
) : RecyclerView.Adapter<BehaviorViewHolder>() {

	val behaviorList: ArrayList<Behavior> = Lists.newArrayList()

	fun setBehaviors(behaviors: List<Behavior>) {
		// Copies the entries, so later changes to the caller's list only show after another call.
		behaviorList.clear()
		behaviorList.addAll(behaviors)
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(
		parent: ViewGroup,
		viewType: Int
	) = ItemListBehaviorBinding.inflate(
		LayoutInflater.from(parent.context),
		parent,
		false
	).apply {
		// The handler and locator are set once per inflated row, not on every bind.
		handler = BehaviorListHandlers(parent.context)
		locator = itemLocator
	}.run {
		BehaviorViewHolder(this)
	}

	override fun onBindViewHolder(
		holder: BehaviorViewHolder,
		position: Int
	) = holder.bind(behaviorList[position])

	override fun getItemCount() = behaviorList.size
}
