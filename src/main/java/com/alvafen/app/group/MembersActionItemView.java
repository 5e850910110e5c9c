/*
 * Renders one row of the scene/group member list and decides what its button does. bind picks one
 * of two modes from the item's aviId. The row whose id equals MembersActionAdapter.NEW_ITEM shows
 * an editable name field, and its button opens MembersActivity to create a group or scene. Any
 * other row shows the item's name, and its button opens that item's settings screen. bind then
 * enables or disables the field and button from PermissionsManager, using group or scene rights by
 * tag. Every navigation path ends in dismissDialog.
 */
package com.alvafen.app.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.util.MessageValidationStatus;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.StringUtils;
import com.alvafen.util.ViewUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * This view is a member item for scenes/groups members.
 * It's used for adding the members for scenes and groups.
 *
 */
@EViewGroup(R.layout.item_list_member_action)
public class MembersActionItemView extends LinearLayout {

    // fields *****************************************************************

    @ViewById(R.id.item_name)
    protected TextView itemName;

    /**
     * Visible only on the NEW_ITEM row; its trimmed text becomes the name sent to the creation
     * screen.
     */
    @ViewById(R.id.item_new_name)
    protected EditText itemNewName;

    /**
     * Serves as the add button on the NEW_ITEM row and as the edit button elsewhere. bind sets a
     * new click listener and image on every call, so a reused view never keeps the other mode's
     * action.
     */
    @ViewById(R.id.edit_button)
    protected ImageView editButton;

    /**
     * Read at the end of bind for access and create rights, so it must be set before bind runs.
     */
    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Created in each constructor and used only by dismissDialog.
     */
    private EventManager eventManager;

    // constructors ***********************************************************

    public MembersActionItemView(Context context) {
        super(context);
        eventManager = new EventManager();
    }

    public MembersActionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventManager = new EventManager();
    }

    // methods ****************************************************************
    public void bind(final OperableItem listItem, final OperableItem baseItem, final boolean itemForResult) {
        // listItem selects the mode and, through its type tag, group or scene; any tag other than
        // GROUP is handled as a scene. baseItem, when non-null, supplies the locator passed to the
        // creation screen. itemForResult makes that screen start for a result with
        // MembersActivity.CREATED_ITEM_CODE.
        long aviId = listItem.getAviId();

        if (aviId == MembersActionAdapter.NEW_ITEM) {
            itemName.setVisibility(GONE);
            itemNewName.setVisibility(VISIBLE);
            itemNewName.setHint(Item.Tag.GROUP.equals(listItem.getTypeTag()) ? R.string.create_new_group : R.string.create_new_scene);
            editButton.setImageResource(R.drawable.add_ic);
            editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The emptiness check and the name passed on both use the trimmed text,
                    // e.g. " Den " is sent as "Den".
                    if (!StringUtils.isNullOrEmpty(itemNewName.getText().toString().trim())) {
                        if (Item.Tag.GROUP.equals(listItem.getTypeTag())) {
                            MembersActivity_.IntentBuilder_ builder;
                            // With a base item the new group screen also receives that item's
                            // locator; without one, only the name and type are sent.
                            if (baseItem != null) {
                                builder = MembersActivity_
                                        .intent(getContext())
                                        .itemLocator(baseItem.getLocator())
                                        .newName(itemNewName.getText().toString().trim())
                                        .membersType(MembersActivity.MembersType.GROUP);
                            } else {
                                builder = MembersActivity_
                                        .intent(getContext())
                                        .newName(itemNewName.getText().toString().trim())
                                        .membersType(MembersActivity.MembersType.GROUP);
                            }
                            // For a result, finishWithCreatedEvent is also set, and
                            // MembersActivity passes that flag on to its MembersFragment.
                            if(itemForResult){
                                builder.finishWithCreatedEvent(true).startForResult(MembersActivity.CREATED_ITEM_CODE);                            }
                            else
                                builder.start();
                            // Dismissal happens only after a create request; the empty-name branch
                            // below keeps the row open.
                            dismissDialog();
                        } else { //Create scene
                            // A scene with a base item goes through createScene, which may first
                            // show an alert. That path starts the scene screen normally and never
                            // for a result.
                            if (baseItem != null) {
                                createScene(baseItem, itemNewName.getText().toString().trim());
                            } else {
                                MembersActivity_.IntentBuilder_ builder = MembersActivity_
                                        .intent(getContext())
                                        .newName(itemNewName.getText().toString().trim())
                                        .membersType(MembersActivity.MembersType.SCENE);
                                if(itemForResult)
                                    builder.startForResult(MembersActivity.CREATED_ITEM_CODE);
                                else
                                    builder.start();
                                dismissDialog();
                            }
                        }
                    } else {
                        // A blank name such as "   " trims to empty and lands here. The first tap
                        // on an unfocused field only moves focus into it; a tap while it is
                        // focused shows the group or scene empty-name toast. Either way the
                        // keyboard is requested, and nothing is started or dismissed.
                        if (itemNewName.isFocused()) {
                            if (Item.Tag.GROUP.equals(listItem.getTypeTag())) {
                                Toast.makeText(getContext(), R.string.empty_group_name, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), R.string.empty_scene_name, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            itemNewName.requestFocus();
                        }
                        showKeyboard(itemNewName);
                    }
                }
            });
        } else {
            itemNewName.setVisibility(GONE);
            itemName.setVisibility(VISIBLE);
            itemName.setText(listItem.getName());
            editButton.setImageResource(R.drawable.ic_edit_in_text_field);

            // Existing rows open that item's settings screen by its locator, whatever its tag.
            editButton.setOnClickListener(view -> {
                OperableItemSettingsActivity_.intent(getContext()).locator(listItem.getLocator()).start();
                dismissDialog();
            });
        }

        // The name field needs both access and create rights, while the button needs only access.
        // An existing row's edit button therefore stays usable when creating is not available.
        if (Item.Tag.GROUP.equals(listItem.getTypeTag())) {
            ViewUtils.enableDisableView(itemNewName, permissionsManager.hasGroupAccess()
                    && permissionsManager.isGroupCreateAvailable());
            ViewUtils.enableDisableView(editButton, permissionsManager.hasGroupAccess());

        } else {
            ViewUtils.enableDisableView(itemNewName, permissionsManager.hasScenesAccess()
                    && permissionsManager.isScenesCreateAvailable());
            ViewUtils.enableDisableView(editButton, permissionsManager.hasScenesAccess());
        }
    }

    /**
     * For a Group base item, the group's status is checked first. Depending on that status, the
     * scene screen opens at once or an alert appears whose positive button runs the same
     * start-and-dismiss runnable. Any other base item opens the scene screen with no check.
     */
    private void createScene(final OperableItem baseItem, final String newName) {
        if (baseItem instanceof Group) {
            final Group selectedItem = (Group) baseItem;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    MembersActivity_.intent(getContext())
                            .itemLocator(selectedItem.getLocator())
                            .newName(newName)
                            .membersType(MembersActivity.MembersType.SCENE).start();

                    dismissDialog();
                }
            };

            // A status value not listed in the switch shows nothing, and the row stays open
            // without dismissing.
            final MessageValidationStatus status = OperableItemHelper.checkOperableItemStatus(getContext(), selectedItem, true);

            // The cast requires the view to be hosted in an AppCompatActivity; its fragment
            // manager hosts the alerts.
            AppCompatActivity activity = (AppCompatActivity) getContext();
            // Cases 1 and 3 share one message, case 4 has its own, and case 2 adds an update
            // choice. In each alert the cancel button gets no runnable.
            switch (status.getStatus()) {
                case 0:
                    MembersActivity_.intent(getContext())
                            .itemLocator(baseItem.getLocator())
                            .newName(newName)
                            .membersType(MembersActivity.MembersType.SCENE).start();

                    dismissDialog();

                    break;
                case 1:
                case 3:
                    OperableItemHelper.showAlert(activity.getSupportFragmentManager(),
                            R.string.update_some_needed_message,
                            R.string.update_needed_title,
                            R.string.create_scene_positive_ok,
                            R.string.cancel,
                            runnable,
                            null);
                    break;
                case 4:
                    OperableItemHelper.showAlert(activity.getSupportFragmentManager(),
                            R.string.scenes_group_no_update_message,
                            R.string.scenes_not_supported_group_title,
                            R.string.create_scene_positive_ok,
                            R.string.cancel,
                            runnable,
                            null);
                    break;
                // The message is formatted with status.getSpecialDeviceName(). The middle button
                // starts an update on the group's first device instead of creating the scene, and
                // it also dismisses.
                case 2:
                    OperableItemHelper.showAlert(activity.getSupportFragmentManager(),
                            getResources().getString(R.string.sceneable_with_upgrade_message, status.getSpecialDeviceName()),
                            R.string.update_needed_title,
                            R.string.create_scene_positive_ok, R.string.update, R.string.cancel, runnable,
                            new Runnable() {
                                @Override
                                public void run() {
                                    OTAHelper.startOTA(selectedItem.getDevices().get(0), getContext());

                                    dismissDialog();
                                }
                            },
                            null);
                    break;
            }

        } else {
            MembersActivity_.intent(getContext())
                    .itemLocator(baseItem.getLocator())
                    .newName(newName)
                    .membersType(MembersActivity.MembersType.SCENE).start();

            dismissDialog();
        }
    }

    /**
     * Called by every path that leaves this row; each call posts a new DismissEvent, so two calls
     * post two events.
     */
    private void dismissDialog() {
        eventManager.post(new DismissEvent());
    }

    /**
     * SHOW_IMPLICIT only asks the input method to show the keyboard for this view; it is not
     * forced.
     */
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
