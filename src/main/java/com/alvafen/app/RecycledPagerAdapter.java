package com.alvafen.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Pager adapter that reuses destroyed page holders instead of inflating a new view for every page.
 */
public abstract class RecycledPagerAdapter<VH extends PagerViewHolder> extends PagerAdapter {

	/**
	 * Unbounded FIFO of holders whose views have been removed from the container. It grows only
	 * through destroyItem and shrinks through instantiateItem.
	 */
	Queue<VH> destroyedItems = new LinkedList<>();

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		// The object is always the holder returned by instantiateItem.
		final VH holder = (VH) object;
		container.removeView(holder.itemView);
		destroyedItems.add(holder);
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		// Reuse comes first. A new holder is created only when the queue is empty.
		VH holder = destroyedItems.poll();

		if (holder != null) {
			// A reused holder is attached first and then rebound. A new holder is bound before it
			// is attached.
			container.addView(holder.itemView);
			onBindViewHolder(holder, position);
		} else {
			holder = onCreateViewHolder(container);
			onBindViewHolder(holder, position);
			container.addView(holder.itemView);
		}

		return holder;
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		final VH holder = (VH) object;
		// Identity check: a page matches only the exact view its holder owns.
		return holder.itemView == view;
	}

	/**
	 * Return a new instance of a PagerViewHolder or its subclass.
	 * This method will be called when the instance is needed and there is no
	 * destroyed instance in the queue
	 */
	public abstract VH onCreateViewHolder(ViewGroup container);

	/**
	 * Bind the data to the ViewHolder
	 * @param holder the ViewHolder that was created in onCreateViewHolder(ViewGroup)
	 * @param position the position in the Pager
	 */
	public abstract void onBindViewHolder(VH holder, final int position);

}
