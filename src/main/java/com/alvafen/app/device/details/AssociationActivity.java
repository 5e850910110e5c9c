/*
 * Lets the user choose the device, group or scene that a controller item, or one of its numbered
 * slots, will control, through an association component with a filtered carousel. init picks the
 * starting selection: the item just created, a preselected locator, the target of the slot's
 * controlled action, or the item's own operable item. EventBus handlers then react to carousel
 * moves, carousel updates and filter clicks by writing the choice into the view model's new
 * controlled operable item and showing or hiding the create-new and unlink views. onResult handles
 * a newly created group or scene by rebuilding the adapters and running init again. Subclasses
 * supply the two text views and afterInit.
 */
package com.alvafen.app.device.details;

import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.group.MembersActivity.MembersType;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.session.MembersRunner;
import com.alvafen.bus.CarouselItemChangeEvent;
import com.alvafen.bus.FilterCarouselClickEvent;
import com.alvafen.bus.UpdatedCarouselEvent;
import com.alvafen.domain.ControlledAction;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.AssociationComponent;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;

/**
 * Mechanism for listening to the association component. User can listen to the
 * "CarouselItemChangeEvent" for only updating the necessary UI on EventBus.
 */
@EActivity
public abstract class AssociationActivity extends BaseControllersDetailsActivity<ControllerDetailsViewModel> {

    @Bean
    protected MembersRunner membersRunner;

    /**
     * Parsed as a decimal integer into slot; when null, the association is for the item itself
     * rather than a slot.
     */
    @Extra
    protected String slotString;

    /**
     * Null means a click on the create-new view does nothing.
     */
    protected MembersType membersType = null;

    protected OperableItem selectedOperableItem;

    @Extra
    public ItemLocator preselectedItem;

    /**
     * Set by onResult and cleared at the start of the next init; while it is true, carousel
     * changes do not overwrite the created item.
     */
    protected boolean returnedFromCreatedEvent = false;

    /**
     * configureUnlink shows the unlink view only when this is true.
     */
    @Extra
    public boolean showUnlink = false;

    /**
     * When true, init starts from preselectedItem, and carousel changes do not switch save/cancel
     * into edit mode.
     */
    @Extra
    public boolean delayedAssociation = false;

    public abstract TextView getCreateNewTextView();

    public abstract TextView getUnlinkTextView();

    public abstract void afterInit();

    @Override
    public void init() {
        // On this path setOriginalItems is not called; the component starts on the item that
        // onResult stored.
        if (returnedFromCreatedEvent) {
            returnedFromCreatedEvent = false;
            getAssociationComponent().init(getSupportFragmentManager(),
                    viewModel.getDevices(),
                    viewModel.getGroups(),
                    viewModel.getScenes(),
                    viewModel.getNewControlledOperableItem());

            selectedOperableItem = viewModel.getNewControlledOperableItem();
        } else {
            viewModel.setOriginalItems();
            if (slotString == null) {
                // The preselected locator is used only for delayed association; otherwise the
                // carousel starts on the item's own operable item.
                if (delayedAssociation && preselectedItem != null) {
                    selectedOperableItem = viewModel.findOperableItem(preselectedItem);
                    getAssociationComponent().init(getSupportFragmentManager(),
                            viewModel.getDevices(),
                            viewModel.getGroups(),
                            viewModel.getScenes(),
                            selectedOperableItem);
                } else {
                    getAssociationComponent().init(getSupportFragmentManager(),
                            viewModel.getDevices(),
                            viewModel.getGroups(),
                            viewModel.getScenes(),
                            viewModel.getItem().getOperableItem());
                }
            } else {
                // The slot's controlled action target is resolved through the current location; a
                // slot with no action starts the component with no selection.
                slot = Integer.parseInt(slotString);
                ControlledAction controlledAction = viewModel.getItem().getControlledItem(slot);

                if (controlledAction != null) {

                    getAssociationComponent().init(getSupportFragmentManager(),
                            viewModel.getDevices(),
                            viewModel.getGroups(),
                            viewModel.getScenes(),
                            session.getCurrentLocation()
                                    .getOperableItem(controlledAction.getTarget()));

                    selectedOperableItem = session.getCurrentLocation()
                            .getOperableItem(controlledAction.getTarget());
                } else {
                    getAssociationComponent().init(getSupportFragmentManager(),
                            viewModel.getDevices(),
                            viewModel.getGroups(),
                            viewModel.getScenes(),
                            null);
                }
            }
        }

        configureCreateGroupScene();
        // Passing null keeps unlink hidden until a carousel update supplies an item equal to the
        // controlled one.
        configureUnlink(null);
        //---------------------CLICK LISTENERS----------------------------------------------------
        getCreateNewTextView().setOnClickListener(view -> {
            if (membersType != null) {
                membersRunner.startMembersChooser(membersType, true);
            }
        });

        // Clearing the new controlled item first means the result is sent with no controlled item.
        getUnlinkTextView().setOnClickListener(view -> {
            viewModel.setNewControlledOperableItem(null);
            sendIntentForResultAndFinish(null);
        });

        setUpOperableItems();
        afterInit();
    }

    /**
     * EventBus event. Subscribes this activity to the events posted on the EventBus
     * and expects a Carousel Position Change Event where it updates the UI in relation to the
     * change.
     *
     * @param event CarouselItemChange Event
     */
    public void onEvent(CarouselItemChangeEvent event) {
        // Changes are ignored until editing is permitted, the carousel has its initial position
        // and there is at least one device.
        if (!permissionsManager.isControllerEditingAvailable()
                || !getAssociationComponent().isInitialPositionSet()
                || viewModel.getDevices().isEmpty()) {
            return;
        }
        // The selection is re-read from the active filter's current carousel page unless the
        // change came from a click while an item is already chosen and the user did not just
        // switch filters.
        if (!event.isFromClick()
                || viewModel.getNewControlledOperableItem() == null
                || getAssociationComponent().isUserSelectedFilter()) {
            if (AssociationComponent.ActiveFilter.DEVICES
                    .equals(getAssociationComponent().getActiveFilter())) {
                selectedOperableItem = viewModel.findOperableItem(
                        getAssociationComponent()
                                .getCarouselPagerAdapterDevices().getCurrentLocator());
            } else if (AssociationComponent.ActiveFilter.GROUPS
                    .equals(getAssociationComponent().getActiveFilter())) {
                selectedOperableItem = viewModel.findOperableItem(
                        getAssociationComponent()
                                .getCarouselPagerAdapterGroups().getCurrentLocator());
            } else {
                selectedOperableItem = viewModel.findOperableItem(
                        getAssociationComponent()
                                .getCarouselPagerAdapterScenes().getCurrentLocator());
            }

            // Reset so that a later click does not re-read the page as if the filter had just
            // changed.
            getAssociationComponent().setUserSelectedFilter(false);

            // Skipped while returning from creation, since onResult has already chosen the new
            // item.
            if (selectedOperableItem != null && !returnedFromCreatedEvent) {
                viewModel.setNewControlledOperableItem(selectedOperableItem);
                getAssociationComponent().setControlStatus();

                getAssociationComponent().getControlledItem()
                        .setText(viewModel.getNewControlledOperableItem().getName());

                configureUnlink(selectedOperableItem);
            }
        }

        // Falls back to the stored choice so updateAssociatedItem still has an item when the page
        // lookup found none.
        if (selectedOperableItem == null && viewModel.getNewControlledOperableItem() != null) {
            selectedOperableItem = viewModel.getNewControlledOperableItem();
        }

        if (!delayedAssociation) {
            saveCancelHelper.enableEditMode();
        }
        updateAssociatedItem();
    }

    @OnActivityResult(MembersActivity.CREATED_ITEM_CODE)
    void onResult(int resultCode, @OnActivityResult.Extra ItemLocator itemLocator) {
        // A cancelled result leaves all state unchanged.
        if (resultCode == RESULT_OK) {
            returnedFromCreatedEvent = true;
            selectedOperableItem = session.getCurrentLocation().findOperableItem(itemLocator);
            viewModel.setNewControlledOperableItem(selectedOperableItem);
            // The adapters are rebuilt from the view model's current lists before init runs again
            // on the returning-from-creation path.
            getAssociationComponent().createAdapters(getSupportFragmentManager(),
                    viewModel.getDevices(),
                    viewModel.getGroups(),
                    viewModel.getScenes(), true);

            init();
        }
    }

    @Override
    protected ControllerDetailsViewModel createViewModel() {
        return ControllerDetailsViewModel_.getInstance_(this);
    }

    public void onEvent(UpdatedCarouselEvent event) {
        // While returning from creation, this posts a CarouselItemChangeEvent built with true
        // instead of adopting the event's item.
        if (returnedFromCreatedEvent) {
            eventManager.post(new CarouselItemChangeEvent(true));
        } else {
            updateCarouselPosition(event);
            configureUnlink(event.getOperableItem());
        }
    }

    public void onEvent(FilterCarouselClickEvent event) {
        // Choosing an empty group or scene list clears the selection, leaves edit mode and shows
        // the associate prompt with the item's name.
        if (Item.Tag.GROUP.equals(event.getItemTag())) {
            if (viewModel.getGroups().isEmpty()) {
                viewModel.setNewControlledOperableItem(null);
                saveCancelHelper.disableEditMode();
                getAssociationComponent().showAssociateText(viewModel.getItem().getName());
            }

            membersType = MembersType.GROUP;
        } else if (Item.Tag.SCENE.equals(event.getItemTag())) {
            if (viewModel.getScenes().isEmpty()) {
                viewModel.setNewControlledOperableItem(null);
                saveCancelHelper.disableEditMode();
                getAssociationComponent().showAssociateText(viewModel.getItem().getName());
            }
            membersType = MembersType.SCENE;
        } else {
            // Any other tag clears membersType, so the create-new view stops starting the members
            // chooser.
            membersType = null;
        }

        setUpOperableItems();
        configureCreateGroupScene();
    }

    /**
     * Takes membersType and the label from the active filter; the devices filter leaves both
     * unchanged.
     */
    private void configureCreateGroupScene() {
        if (AssociationComponent.ActiveFilter.GROUPS
                .equals(getAssociationComponent().getActiveFilter())) {
            membersType = MembersType.GROUP;
            getCreateNewTextView().setText(R.string.create_new_group_title);
        } else if (AssociationComponent.ActiveFilter.SCENES
                .equals(getAssociationComponent().getActiveFilter())) {
            membersType = MembersType.SCENE;
            getCreateNewTextView().setText(R.string.create_new_scene_title);
        }

        // Hidden by default and shown only with group-create permission and a non-device filter;
        // the scenes filter also depends on that group permission.
        getCreateNewTextView().setVisibility(View.GONE);

        if (permissionsManager.isGroupCreateAvailable()
                && !AssociationComponent.ActiveFilter.DEVICES
                .equals(getAssociationComponent().getActiveFilter())) {
            getCreateNewTextView().setVisibility(View.VISIBLE);
        }
    }

    private void updateCarouselPosition(UpdatedCarouselEvent event) {
        viewModel.setNewControlledOperableItem(event.getOperableItem());
    }

    /**
     * Unlink becomes visible only when showUnlink is set and the item shown in the carousel equals
     * the component's controlled item, for example when the carousel rests on the item the slot
     * already controls.
     */
    private void configureUnlink(OperableItem carouselOperableItem) {
        getUnlinkTextView().setVisibility(View.GONE);
        if (getAssociationComponent().getControlledOperableItem() == null || !showUnlink) return;

        if (getAssociationComponent().getControlledOperableItem().equals(carouselOperableItem)) {
            getUnlinkTextView().setVisibility(View.VISIBLE);
        } else {
            getUnlinkTextView().setVisibility(View.GONE);
        }
    }

}
