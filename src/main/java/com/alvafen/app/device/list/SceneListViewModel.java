/*
 * Returns the current location's scenes without the scene found at the item's locator, or null
 * when no item is found there; the found item is cast to Scene.
 */
package com.alvafen.app.device.list;

import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.viewmodel.ViewModelContext;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class SceneListViewModel extends ItemViewModel<OperableItem, ViewModelContext> {

    public List<Scene> getScenes() {
        if (getSession().getCurrentLocation().findItem(item.getLocator()) != null) {
            Scene scene = (Scene) getSession().getCurrentLocation().findItem(item.getLocator());

            List<Scene> scenes = getSession().getCurrentLocation().getScenes();
            scenes.remove(scene);

            return scenes;
        }

        return null;
    }

}
