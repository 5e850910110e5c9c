package com.alvafen.app.device.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import d.a.a.b_2;
import d.a.a.j.e_2;
import d.a.a.j.f_2;

import java.util.List;

/**
 * Extends the raw IAviOnAdapter, so VH and HEADER are erased. That is why holders appear here as
 * RecyclerView.ViewHolder and b_2 and List are raw.
 */
public interface IComposedAviOnAdapter extends IAviOnAdapter {
    /**
     * Get the layout id for item content
     *
     * @return the layout res id
     * @see View#inflate(Context, int, ViewGroup)
     */
    int getContentItemLayout();

    /**
     * Return a typed view holder
     *
     * @param v       the view.
     * @param adapter the relevant adapter that calls this method
     * @return the corresponding view holder
     */
    @Override
    RecyclerView.ViewHolder createViewHolder(View v, b_2 adapter);

    /**
     * Unbind view holder
     *
     * @param adapter        the relevant adapter that calls this method
     * @param viewHolder the corresponding viewHolder of the item still visible
     * @param position  position
     */
    @Override
    void unbindViewHolder(b_2 adapter, RecyclerView.ViewHolder viewHolder, int position);

    /**
     * Bind the view
     *
     * @param adapter   the relevant adapter that calls this method
     * @param holder    the corresponding viewHolder of the item still visible
     * @param position  the relative position in the adapter
     * @param payloads a list of merged payloads. Can be empty list if requires full update
     */
    @Override
    void bindViewHolder(b_2 adapter, RecyclerView.ViewHolder holder, int position, List payloads);

    /**
     * called when the view is recycled ot detached from the screen.
     * This freed the resource to render an item.
     *
     * @param adapter   the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position the relative position in the adapter
     */
    @Override
    void onViewDetached(b_2 adapter, RecyclerView.ViewHolder holder, int position);

    /**
     * called when the view is attached to the screen
     *
     * @param adapter the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position the relative position in the adapter
     */
    @Override
    void onViewAttached(b_2 adapter, RecyclerView.ViewHolder holder, int position);

    /**
     * The redeclarations below restate the parent's contract; none of them narrows a type.
     */
    @Override
    String getBubbleText(int pos);

    @Override
    int getSpanSize(int spanCount, int position);

    @Override
    boolean isSelectable();

    /**
     * Sets the swipeable flag read by isSwipeable, despite the parameter name.
     */
    @Override
    void setSwipeable(boolean draggable);

    /**
     * Sets if this item is enabled
     *
     * @param enabled is enabled
     */
    @Override
    abstract void setEnabled(boolean enabled);

    @Override
    boolean isSwipeable();

    @Override
    boolean isEnabled();

    @Override
    boolean isHidden();

    /**
     * Plain f_2 here because the parent is used raw.
     */
    @Override
    f_2 getHeader();

    @Override
    boolean isDraggable();

    /**
     * Same e_2 argument as in IAviOnAdapter.
     */
    @Override
    boolean shouldNotifyChange(e_2 newItem);

    @Override
    void setHidden(boolean hidden);

    @Override
    void setSelectable(boolean selectable);

    /**
     * Sets this item draggable
     *
     * @param draggable is draggable
     */
    @Override
    void setDraggable(boolean draggable);

    /**
     * Return layout resource id of the header
     *
     * @return resource layout id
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
     * Accepts any f_2, exactly as in the parent.
     */
    @Override
    void setHeader(f_2 header);
}
