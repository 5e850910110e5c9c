package com.alvafen.app.device.list;

import com.google.common.base.Optional;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * List adapter over model objects: it keeps the models in order and wraps each one in the adapter
 * item that createAdapterItem builds. Positions of models and of items are the same.
 *
 * @param <ITEM>  the adapter item shown for one model
 * @param <MODEL> the model type
 */
public abstract class AviOnListAdapter<ITEM extends IFlexible, MODEL> extends FlexibleAdapter<ITEM> {

    private final List<MODEL> modelItems = new ArrayList<>();

    protected MODEL selectedItem;

    public AviOnListAdapter(Collection<? extends MODEL> items) {
        super(new ArrayList<ITEM>());
        setItems(items);
    }

    /**
     * Builds the adapter item that shows the given model.
     */
    public abstract ITEM createAdapterItem(MODEL item);

    /**
     * Replaces every model and redraws the list.
     */
    public void setItems(Collection<? extends MODEL> items) {
        modelItems.clear();
        if (items != null) {
            modelItems.addAll(items);
        }
        refreshItems();
    }

    public List<MODEL> getModelItems() {
        return modelItems;
    }

    public Optional<MODEL> getModelItem(int position) {
        return (position >= 0 && position < modelItems.size())
                ? Optional.fromNullable(modelItems.get(position)) : Optional.<MODEL>absent();
    }

    /**
     * @return the position of the model, or -1 when the adapter does not hold it
     */
    public int getPosition(MODEL item) {
        return modelItems.indexOf(item);
    }

    public boolean contains(MODEL item) {
        return modelItems.contains(item);
    }

    public void addItem(MODEL item) {
        modelItems.add(item);
        refreshItems();
    }

    public void removeItem(MODEL item) {
        if (modelItems.remove(item)) {
            refreshItems();
        }
    }

    /**
     * Rebuilds the adapter item of the model at its position and redraws that row only.
     */
    public void updateItem(MODEL item) {
        int position = getPosition(item);
        if (position >= 0) {
            modelItems.set(position, item);
            updateItem(position, createAdapterItem(item), null);
        }
    }

    public MODEL getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(MODEL item) {
        selectedItem = item;
    }

    private void refreshItems() {
        List<ITEM> items = new ArrayList<>();
        for (MODEL model : modelItems) {
            items.add(createAdapterItem(model));
        }
        updateDataSet(items);
    }
}
