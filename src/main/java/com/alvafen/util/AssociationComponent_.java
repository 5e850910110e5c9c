/*
 * Subclass that wires AssociationComponent at run time. The constructor injects PermissionsManager
 * and registers for view callbacks. onFinishInflate inflates association_view into this layout
 * once and fires the notifier. onViewChanged then binds every ViewById field and routes the three
 * filter buttons to the base click methods. checkPermissions is re-posted to the UI thread.
 * Instances created in code should go through build so that inflation and binding happen.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.util.carousel.InfiniteCarousel;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AssociationComponent_
        extends AssociationComponent
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AssociationComponent_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Creating a view in code skips the framework's onFinishInflate call, so build makes that call
     * here; without it the view fields would stay null.
     */
    public static AssociationComponent build(Context context, AttributeSet attrs) {
        AssociationComponent_ component_ = new AssociationComponent_(context, attrs);
        component_.onFinishInflate();
        return component_;
    }

    /**
     * The notifier swap scopes registration: the listener is added to this instance's notifier
     * while it is current, and the previous one is restored afterwards so other views keep theirs.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @Override
    protected void checkPermissions() {
        // Hands the base body to UiThreadExecutor with zero delay, so the view updates run on the
        // UI thread whichever thread made the call.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                AssociationComponent_.super.checkPermissions();
            }
        }, 0L);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The guard keeps repeat calls from inflating again, which would add a second set of child
        // views; super still runs every time.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.association_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the id is absent from the layout; the click wiring below
        // checks for that.
        associateButton = (TextView) hasViews.internalFindViewById(R.id.associate_button);
        controlledItem = (TextView) hasViews.internalFindViewById(R.id.controlled_item);
        infiniteCarouselDevices = (InfiniteCarousel) hasViews.internalFindViewById(R.id.associate_item_devices);
        infiniteCarouselGroups = (InfiniteCarousel) hasViews.internalFindViewById(R.id.associate_item_groups);
        infiniteCarouselScenes = (InfiniteCarousel) hasViews.internalFindViewById(R.id.associate_item_scenes);
        devicesFilter = (Button) hasViews.internalFindViewById(R.id.devices_filter);
        groupsFilter = (Button) hasViews.internalFindViewById(R.id.groups_filter);
        scenesFilter = (Button) hasViews.internalFindViewById(R.id.scenes_filter);
        operableItemsContainer = hasViews.internalFindViewById(R.id.operable_items_container);
        associateNoItems = (TextView) hasViews.internalFindViewById(R.id.associate_no_items);
        selectText = (TextView) hasViews.internalFindViewById(R.id.select_text);

        // Clicks go through the base methods, which ignore them when editing permission is
        // missing.
        if (devicesFilter != null) {
            devicesFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AssociationComponent_.this.devicesFilter();
                }
            });
        }
        if (groupsFilter != null) {
            groupsFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AssociationComponent_.this.groupsFilter();
                }
            });
        }
        if (scenesFilter != null) {
            scenesFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AssociationComponent_.this.scenesFilter();
                }
            });
        }
    }
}
