package com.alvafen.app.device.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import d.a.a.b_2;
import d.a.a.j.e_2;
import d.a.a.j.f_2;
import d.a.a.j.g;

import java.util.List;

/**
 * This interface contains the methods used by the list adapters,
 * on top of the parent interface (d.a.a.j.g).
 *
 *
 * @param <HEADER> header
 * @see d.a.a.j.g
 */
public interface IAviOnAdapter<VH extends RecyclerView.ViewHolder, HEADER extends f_2> extends g<VH, HEADER> {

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
     * Takes any f_2 rather than HEADER, so implementations must accept header types other than
     * their own.
     */
    @Override
    void setHeader(f_2 header);

    /**
     * Unbind view holder
     *
     * @param adapter    the relevant adapter that calls this method
     * @param viewHolder the corresponding viewHolder of the item still visible
     * @param position   the relative position
     */
    @Override
    void unbindViewHolder(b_2<e_2> adapter, VH viewHolder, int position);

    /**
     * Bind the view
     *
     * @param adapter    the relevant adapter that calls this method
     * @param viewHolder the corresponding viewHolder of the item still visible
     * @param position   the relative position
     * @param payloads   a list of merged payloads. Can be empty list if requires full update
     */
    @Override
    void bindViewHolder(b_2<e_2> adapter, VH viewHolder, int position, List<Object> payloads);

    /**
     * called when the view is recycled ot detached from the screen.
     * This freed the resource to render an item.
     *
     * @param adapter the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position  the relative position
     */
    @Override
    void onViewDetached(b_2<e_2> adapter, VH holder, int position);

    /**
     * called when the view is attached to the screen
     * @param adapter the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position the relative position
     */
    @Override
    void onViewAttached(b_2<e_2> adapter, VH holder, int position);

    /**
     * Return a typed vie holder
     *
     * @param v       the view.
     * @param adapter the relevant adapter that calls this method
     * @return the corresponding view holder
     */
    @SuppressWarnings("unchecked")
    @Override
    VH createViewHolder(View v, b_2<e_2> adapter);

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
     * Returns f_2, not HEADER, matching setHeader's parameter type.
     */
    @Override
    f_2 getHeader();

    /**
     * Receives the candidate e_2 item, not a view holder or header.
     */
    @Override
    boolean shouldNotifyChange(e_2 newItem);
}
