package com.alvafen.app.common.list;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the open or closed state of swipe rows by a key, so a recycled row shows the state of the
 * item it is bound to, and, when asked, closes the other rows when one opens.
 */
public class ViewBinderHelper {

    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private final Set<String> openedKeys = new HashSet<>();
    private boolean openOnlyOne = false;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(final SwipeRevealLayout swipeLayout, final String key) {
        // A recycled layout drops the key it was bound to before.
        layouts.values().remove(swipeLayout);
        layouts.put(key, swipeLayout);
        if (openedKeys.contains(key)) {
            swipeLayout.open(false);
        } else {
            swipeLayout.close(false);
        }
        swipeLayout.setSwipeListener(new SwipeRevealLayout.SwipeListener() {
            @Override
            public void onOpened(SwipeRevealLayout view) {
                if (openOnlyOne) {
                    for (String openedKey : new HashSet<>(openedKeys)) {
                        if (!openedKey.equals(key)) {
                            closeLayout(openedKey);
                        }
                    }
                }
                openedKeys.add(key);
            }

            @Override
            public void onClosed(SwipeRevealLayout view) {
                openedKeys.remove(key);
            }
        });
    }

    public void closeLayout(String key) {
        openedKeys.remove(key);
        SwipeRevealLayout swipeLayout = layouts.get(key);
        if (swipeLayout != null) {
            swipeLayout.close(true);
        }
    }
}
