/*
 * Holds one tile in an item picker. bind shows the item's picture and sets the tile's selected
 * look. onEvent handles an AssociateItemEvent delivered through the holder's own EventManager and
 * marks this tile active when the event names the same aviId, or inactive otherwise. setActive
 * changes the thumbnail and its container together, so a tile clears its highlight when a
 * different item is chosen.
 */
package com.alvafen.app.device.list;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.bus.AssociateItemEvent;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.PictureMapper;

public class DeviceAssociateItemViewHolder extends RecyclerView.ViewHolder implements Subscriber {

    public final static float ALPHA_VALUE = 0.5F;
    public final static float NO_ALPHA = 1F;
    /**
     * Each holder creates its own EventManager and registers itself in the constructor.
     */
    private EventManager eventManager = new EventManager();
    private OperableItem operableItem;

    private FrameLayout imageContainer;
    private ProgressBar operableItemImageProgress;
    private RoundedImageView operableItemThumbnail;
    private View view;

    public DeviceAssociateItemViewHolder(View view) {
        super(view);
        this.view = view;
        eventManager.register(this);

        operableItemImageProgress = view.findViewById(R.id.item_device_image_progress);
        operableItemThumbnail = view.findViewById(R.id.item_device_thumbnail);
        imageContainer = view.findViewById(R.id.image_area);
    }

    /**
     * Active means no shadow plus the selected state on both the thumbnail and its container.
     * invalidate makes the thumbnail redraw with the new shadow setting.
     */
    private void setActive(boolean isActive) {
        if (isActive) {
            operableItemThumbnail.setHasShadow(false);
            operableItemThumbnail.setSelected(true);
            imageContainer.setSelected(true);
            operableItemThumbnail.invalidate();
        } else {
            operableItemThumbnail.setHasShadow(true);
            operableItemThumbnail.setSelected(false);
            imageContainer.setSelected(false);
            operableItemThumbnail.invalidate();
        }
    }

    /**
     * Stores the item that updateView later compares against, so bind must run before any event
     * reaches this holder.
     */
    public void bind(OperableItem operableItem, boolean isActive) {
        this.operableItem = operableItem;
        PictureMapper.setImage(null, operableItemThumbnail, operableItemImageProgress,
                operableItem.getPicture(), operableItem.getPictureLastUpdate());
        setActive(isActive);
    }

    public void onEvent(AssociateItemEvent event) {
        updateView(event.getOperableItem(), event.isActive());
    }

    /**
     * A null event item deactivates the tile; otherwise the aviIds decide. For example, an event
     * aviId of 42 against a bound aviId of 42 selects the tile, and 43 clears it.
     */
    public void updateView(
            OperableItem operableItem, boolean isActive) {
        // Found the item activated
        if ( operableItem != null && operableItem.getAviId() == this.operableItem.getAviId()) {
            setActive(true);
        } else {
            setActive(false);
        }
    }
}
