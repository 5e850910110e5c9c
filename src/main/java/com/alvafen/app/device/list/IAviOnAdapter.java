package com.alvafen.app.device.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.List;

/**
 * This interface contains the methods used by the list adapters,
 * on top of the parent interface (ISectionable).
 *
 *
 * @param <HEADER> header
 * @see ISectionable
 */
public interface IAviOnAdapter<VH extends RecyclerView.ViewHolder, HEADER extends IHeader> extends ISectionable<VH, HEADER> {

    /**
     * Get the text to display when user starts to fast scroll
     * @param pos is the position in list when user want to see the letter.
     * @return letter.
     */
    String getBubbleText(int pos);

    /**
     * Get the number of column in a line for a specific position in the list
     * @param spanCount the number of columns of the grid
     * @param position the position in the list
     * @return the number of columns in this line
     */
    int getSpanSize(int spanCount, int position);

    /**
     * Sets the section header of this item.
     */
    @Override
    void setHeader(HEADER header);

    /**
     * Unbind view holder
     *
     * @param adapter    the relevant adapter that calls this method
     * @param viewHolder the corresponding viewHolder of the item still visible
     * @param position   the relative position
     */
    @Override
    void unbindViewHolder(FlexibleAdapter<IFlexible> adapter, VH viewHolder, int position);

    /**
     * Bind the view
     *
     * @param adapter    the relevant adapter that calls this method
     * @param viewHolder the corresponding viewHolder of the item still visible
     * @param position   the relative position
     * @param payloads   a list of merged payloads. Can be empty list if requires full update
     */
    @Override
    void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH viewHolder, int position, List<Object> payloads);

    /**
     * called when the view is recycled ot detached from the screen.
     * This freed the resource to render an item.
     *
     * @param adapter the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position  the relative position
     */
    @Override
    void onViewDetached(FlexibleAdapter<IFlexible> adapter, VH holder, int position);

    /**
     * called when the view is attached to the screen
     * @param adapter the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position the relative position
     */
    @Override
    void onViewAttached(FlexibleAdapter<IFlexible> adapter, VH holder, int position);

    /**
     * Return a typed vie holder
     *
     * @param v       the view.
     * @param adapter the relevant adapter that calls this method
     * @return the corresponding view holder
     */
    @SuppressWarnings("unchecked")
    @Override
    VH createViewHolder(View v, FlexibleAdapter<IFlexible> adapter);

    /**
     * Return layout resource id of the header
     *
     * @return the layout res id
     * @see View#inflate(Context, int, ViewGroup)
     */
    @Override
    int getLayoutRes();

    /**
     * Return the view type, that will be used by adapter to instantiate the view holder
     *
     * @return the view type
     */
    @Override
    int getItemViewType();

    /**
     * Paired with setSelectable below. The getter should report what the setter last stored.
     */
    @Override
    boolean isSelectable();

    @Override
    boolean isSwipeable();

    @Override
    boolean isEnabled();

    /**
     * Paired with setHidden below.
     */
    @Override
    boolean isHidden();

    /**
     * Paired with setDraggable below.
     */
    @Override
    boolean isDraggable();

    /**
     * Sets if this item is swipeable
     *
     * @param swipeable is swipeable
     */
    abstract void setSwipeable(boolean swipeable);

    /**
     * Sets if this item is enabled
     *
     * @param enabled is enabled
     */
    abstract void setEnabled(boolean enabled);

    /**
     * Sets this item hidden
     *
     * @param hidden is hidden
     */
    @Override
    abstract void setHidden(boolean hidden);

    /**
     * Sets if this item is selectable
     *
     * @param selectable is selectable
     */
    @Override
    abstract void setSelectable(boolean selectable);

    /**
     * Sets this item draggable
     *
     * @param draggable is draggable
     */
    @Override
    abstract void setDraggable(boolean draggable);

    /**
     * Returns the header given to setHeader.
     */
    @Override
    HEADER getHeader();

    /**
     * Receives the candidate IFlexible item, not a view holder or header.
     */
    @Override
    boolean shouldNotifyChange(IFlexible newItem);
}
