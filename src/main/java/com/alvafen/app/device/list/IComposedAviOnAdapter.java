package com.alvafen.app.device.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.List;

/**
 * Extends the raw IAviOnAdapter, so VH and HEADER are erased. That is why holders appear here as
 * RecyclerView.ViewHolder and FlexibleAdapter and List are raw.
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
    RecyclerView.ViewHolder createViewHolder(View v, FlexibleAdapter adapter);

    /**
     * Unbind view holder
     *
     * @param adapter        the relevant adapter that calls this method
     * @param viewHolder the corresponding viewHolder of the item still visible
     * @param position  position
     */
    @Override
    void unbindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position);

    /**
     * Bind the view
     *
     * @param adapter   the relevant adapter that calls this method
     * @param holder    the corresponding viewHolder of the item still visible
     * @param position  the relative position in the adapter
     * @param payloads a list of merged payloads. Can be empty list if requires full update
     */
    @Override
    void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads);

    /**
     * called when the view is recycled ot detached from the screen.
     * This freed the resource to render an item.
     *
     * @param adapter   the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position the relative position in the adapter
     */
    @Override
    void onViewDetached(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position);

    /**
     * called when the view is attached to the screen
     *
     * @param adapter the relevant adapter that calls this method
     * @param holder  the corresponding viewHolder of the item still visible
     * @param position the relative position in the adapter
     */
    @Override
    void onViewAttached(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position);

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
     * Plain IHeader here because the parent is used raw.
     */
    @Override
    IHeader getHeader();

    @Override
    boolean isDraggable();

    /**
     * Same IFlexible argument as in IAviOnAdapter.
     */
    @Override
    boolean shouldNotifyChange(IFlexible newItem);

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
     * Accepts any IHeader, exactly as in the parent.
     */
    @Override
    void setHeader(IHeader header);
}
