/*
 * Passes the Scene being edited to subscribers; the no-argument form carries a null scene.
 */
package com.alvafen.bus;

import com.alvafen.domain.Scene;
import com.alvafen.event.Event;

public final class SceneEditEvent implements Event {
    private Scene scene;

    public Scene getScene() {
        return this.scene;
    }

    public SceneEditEvent(Scene scene) {
        this.scene = scene;
    }

    public SceneEditEvent() {
    }
}
