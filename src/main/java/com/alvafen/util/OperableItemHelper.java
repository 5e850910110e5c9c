/*
 * Decides whether a group may be used for scenes or schedules given its members' scene firmware,
 * and shows the matching prompt dialogs. checkOperableItemStatus sorts a group's non-sceneable
 * devices into updateable and non-updateable lists and condenses them into a
 * MessageValidationStatus code from 1 to 4. checkFirmware and startScenes switch on that code to
 * run the caller's action, open the members chooser or start an OTA update on a device picked by
 * findUpdateableDevice. The many showAlert overloads each build a PromptDialog, wire one click
 * listener to the given runnables and show it under TAG.
 */
package com.alvafen.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.alvafen.R;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;

import java.util.ArrayList;
import java.util.List;

public class OperableItemHelper {

    /**
     * Every dialog in this class is shown under this same fragment tag.
     */
    private static final String TAG = "OperableItemHelper";

    /**
     * Returns the first member that is not sceneable and has a scenes update available, so the OTA
     * starts on a device that can actually be upgraded.
     */
    private static Device findUpdateableDevice(Group group) {
        for (Device device : group.getDevices()) {
            if (!device.isSceneable() && OTAHelper.isScenesUpdateAvailable(device.getHardwareDescriptor())) {
                return device;
            }
        }
        // Falls back to the first member when no device qualifies, so the group must hold at least
        // one device.
        return group.getDevices().get(0);
    }

    /**
     * Runs action at once for non-group items; for a group it first classifies the members and may
     * put a dialog in front of action, running it only from that dialog's positive button.
     * groupToScene picks the scene wording over the schedule wording and is also passed on as the
     * propose flag.
     */
    public static void checkFirmware(FragmentActivity context, OperableItem item, Runnable action, boolean groupToScene) {
        if (Item.Tag.GROUP.equals(item.getTypeTag())) {
            Group group = (Group) item;
            MessageValidationStatus st = OperableItemHelper.checkOperableItemStatus(context, item, groupToScene);
            // The positive label depends on the use: a plain proceed label for scenes, a "schedule
            // anyway" label for schedules.
            int messageAction = groupToScene ? R.string.drag_scene_positive_ok : R.string.drag_scene_positive_schedule_anyway;
            switch (st.getStatus()) {
                // Statuses 1 and 3 mean several members need updating, so no single device is
                // offered for OTA; the user may only proceed or cancel.
                case 1:
                case 3:
                    int messageId = R.string.update_some_schedule_group_needed_message;
                    if (groupToScene) {
                        messageId = R.string.group_to_scene_update_member_message;
                    }
                    showAlert(context.getSupportFragmentManager(), messageId,
                            R.string.update_required_title, messageAction, R.string.cancel, () -> action.run(), null);
                    break;
                // Status 2 means exactly one member can be updated and none is incompatible, so
                // its name from getSpecialDeviceName is put into the message.
                case 2:
                    int itemId = R.string.drag_update_member_message;
                    if (groupToScene) {
                        itemId = R.string.add_sceneable_with_upgrade_message;
                    }
                    // Uses the three-button overload: the positive button runs action, the button
                    // in the cancel slot is labelled Update and starts the OTA, and the
                    // cancel-labelled neutral button does nothing.
                    showAlert(context.getSupportFragmentManager(), context.getString(itemId, st.getSpecialDeviceName()),
                            R.string.update_required_title, messageAction, R.string.update, R.string.cancel, new Runnable() {
                                @Override
                                public void run() {
                                    action.run();
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    // Looks the device up again rather than by the stored name,
                                    // using the same sceneable and update check as the
                                    // classification.
                                    Device device = findUpdateableDevice(group);
                                    OTAHelper.startOTA(device, context);
                                }
                            }, null);
                    break;
                // No dialog is needed, so the action proceeds directly.
                case 0:
                    action.run();
                    break;
                case 4:
                    // With exactly one incompatible member the dialog has only an OK button and a
                    // null onOk, so action is never run; with more, the user may still proceed.
                    if (st.getNotUpdateableCount() == 1) {
                        showAlert(context.getSupportFragmentManager(), st.getMessage(), st.getTitle(), R.string.ok, R.string.cancel, null, null);
                    } else {
                        showAlert(context.getSupportFragmentManager(), st.getMessage(), st.getTitle(), R.string.drag_scene_positive_ok, R.string.cancel,
                                () -> action.run(), null);
                    }
                    break;
            }
        } else {
            // Only groups are checked; devices and other items proceed without any firmware
            // dialog.
            action.run();
        }
    }

    /**
     * Builds a status for a group whose item must really be a Group, because of the cast below.
     * Codes: 1 every member updatable (more than one member), 2 exactly one updatable and none
     * incompatible, 3 other mixes with at least one updatable, 4 none updatable but some
     * incompatible.
     */
    public static MessageValidationStatus checkOperableItemStatus(Context context, OperableItem item, boolean propose) {
        List<Device> updateableDevices = new ArrayList<>();
        List<Device> notUpdateableReallyDevices = new ArrayList<>();
        Group group = (Group) item;
        boolean isV2 = false;
        for (Device device : group.getDevices()) {
            // Sceneable members are skipped, and a non-sceneable member that already has scenes
            // firmware and no update lands in neither list.
            if (!device.isSceneable()) {
                if (OTAHelper.isScenesUpdateAvailable(device.getHardwareDescriptor())) {
                    updateableDevices.add(device);
                } else if (!device.hasScenesFirmware()) {
                    notUpdateableReallyDevices.add(device);
                }
                // Overwritten on each non-sceneable member, so it ends as the value of the last
                // one visited.
                isV2 = device.usesSchedulesV2();
            }
        }
        MessageValidationStatus messageValidationStatus = new MessageValidationStatus();
        // Recorded in every outcome; checkFirmware reads it in status 4 to choose between a
        // blocking and a proceeding dialog.
        messageValidationStatus.setNotUpdateableCount(notUpdateableReallyDevices.size());
        if (updateableDevices.size() > 0) {
            // Example: two members, both non-sceneable with updates available, gives 2 == 2 and 2
            // > 1, so status 1. A single-member group never reaches status 1 and instead falls
            // through to status 2.
            if (updateableDevices.size() == group.getDevices().size() && group.getDevices().size() > 1) {
                messageValidationStatus.setTitle(R.string.update_needed_title);
                messageValidationStatus.setMessage(context.getString(R.string.sceneables_message));
                messageValidationStatus.setStatus(1);
            } else if (updateableDevices.size() == 1 && notUpdateableReallyDevices.size() == 0) {
                messageValidationStatus.setTitle(R.string.update_needed_title);
                messageValidationStatus.setMessage(context.getString(R.string.sceneable_with_upgrade_message, updateableDevices.get(0).getName()));
                // Example: three members, two sceneable and one updatable, gives one updatable and
                // no incompatible member, so status 2 with that device as the special one.
                messageValidationStatus.setStatus(2);
                messageValidationStatus.setSpecialDeviceName(updateableDevices.get(0).getName());
            } else {
                messageValidationStatus.setTitle(R.string.update_needed_title);
                messageValidationStatus.setMessage(context.getString(R.string.update_some_needed_message));
                // Example: one updatable plus one incompatible member fails both earlier tests, so
                // status 3.
                messageValidationStatus.setStatus(3);
            }
        } else if (notUpdateableReallyDevices.size() > 0) {
            // Reached only when nothing is updatable; the propose flag chooses a generic scenes
            // message or one naming the first incompatible device.
            if (propose) {
                messageValidationStatus.setTitle(R.string.scenes_device_title);
                messageValidationStatus.setMessage(context.getString(R.string.scenes_device_multiple_devices_no_update_message));
                messageValidationStatus.setStatus(4);
            } else {
                messageValidationStatus.setTitle(R.string.drag_member_title);
                messageValidationStatus.setMessage(context.getString(R.string.drag_member_message_not_update, notUpdateableReallyDevices.get(0).getName()));
                messageValidationStatus.setStatus(4);
            }
            // When every member of a multi-device group is incompatible, the title and message are
            // replaced by the whole-group incompatibility text, still with status 4.
            if (notUpdateableReallyDevices.size() == group.getDevices().size() && group.getDevices().size() > 1) {
                messageValidationStatus.setTitle(R.string.scenes_device_title);
                messageValidationStatus.setMessage(context.getString(R.string.incompatible_group_with_scenes_message));
                messageValidationStatus.setStatus(4);
                if (notUpdateableReallyDevices.size() == 1) {
                    messageValidationStatus.setSpecialDeviceName(notUpdateableReallyDevices.get(0).getName());
                    messageValidationStatus.setStatus(4);
                    if (!propose) {
                        if (!isV2) {
                            messageValidationStatus.setTitle(R.string.update_required_title);
                            messageValidationStatus.setMessage(context.getString(R.string.update_some_schedule_group_needed_message));
                        } else {
                            messageValidationStatus.setTitle(R.string.scenes_device_title);
                            messageValidationStatus.setMessage(context.getString(R.string.scenes_device_multiple_devices_no_update_message));
                        }
                    }
                }
            }
        }
        // If no member needs an update or lacks firmware, only the count of 0 is set and the
        // status stays as constructed.
        return messageValidationStatus;
    }


    /**
     * Shortcut for a two-button dialog with the default OK and Cancel labels.
     */
    public static void showAlert(FragmentManager fragmentManager, int messageId, int titleId, Runnable onOk, Runnable onCancel) {
        showAlert(fragmentManager, messageId, titleId, R.string.ok, R.string.cancel, onOk, onCancel);
    }

    /**
     * Passes 0 as the cancel label, so the receiving overload always falls back to a single
     * positive button.
     */
    public static void showAlert(FragmentManager fragmentManager, int messageId, int titleId, int okTextId, Runnable onOk, Runnable onCancel) {
        showAlert(fragmentManager, messageId, titleId, okTextId, 0, onOk, onCancel);
    }

    /**
     * The listener runs onOk for the positive button and onCancel for the negative one, ignoring
     * null runnables.
     */
    public static void showAlert(FragmentManager fragmentManager, String message, int titleId, int okTextId, int cancelTextId, Runnable onOk, Runnable onCancel) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        };
        PromptDialog promptDialog = new PromptDialog();
        // A negative button is added only when there is an onOk to run and a cancel label;
        // otherwise the dialog has just the positive button.
        if (onOk != null && cancelTextId != 0) {
            promptDialog.configurePositiveNegative(listener, message, titleId, okTextId, cancelTextId);
        } else {
            promptDialog.configurePositive(listener, message, titleId, okTextId);
        }
        promptDialog.show(fragmentManager, TAG);
    }

    /**
     * Same two-or-one button rule as the other overloads, but it hides the title area; the title
     * string is still handed to the dialog.
     */
    public static void showAlertNoTitle(FragmentManager fragmentManager, int messageId, String title, int okTextId, int cancelTextId, Runnable onOk, Runnable onCancel) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        };
        PromptDialog promptDialog = new PromptDialog();
        // Set before configuring so the dialog is built without its title area.
        promptDialog.hideTitle(true);
        if (onOk != null && cancelTextId != 0) {
            promptDialog.configurePositiveNegative(listener, messageId, title, okTextId, cancelTextId);
        } else {
            promptDialog.configurePositive(listener, messageId, title, okTextId);
        }

        promptDialog.show(fragmentManager, TAG);
    }

    /**
     * String-message variant of the title-hidden dialog, with the same button rule.
     */
    public static void showAlertNoTitle(FragmentManager fragmentManager, String message, String title, int okTextId, int cancelTextId, Runnable onOk, Runnable onCancel) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        };
        PromptDialog promptDialog = new PromptDialog();
        promptDialog.hideTitle(true);
        if (onOk != null && cancelTextId != 0) {
            promptDialog.configurePositiveNegative(listener, message, title, okTextId, cancelTextId);
        } else {
            promptDialog.configurePositive(listener, message, title, okTextId);
        }

        promptDialog.show(fragmentManager, TAG);
    }

    /**
     * Always a single positive button; the listener reacts only to the positive click, so there is
     * no cancel callback.
     */
    public static void showAlert(FragmentManager fragmentManager, int messageId, String title, int okTextId, Runnable onOk) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            }
        };
        PromptDialog promptDialog = new PromptDialog();
        promptDialog.configurePositive(listener, messageId, title, okTextId);
        promptDialog.show(fragmentManager, TAG);
    }

    /**
     * String-message, resource-title variant of the single-button dialog, used for informational
     * messages with a null runnable.
     */
    public static void showAlert(FragmentManager fragmentManager, String messageId, int title, int okTextId, Runnable onOk) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            }
        };
        PromptDialog promptDialog = new PromptDialog();
        promptDialog.configurePositive(listener, messageId, title, okTextId);
        promptDialog.show(fragmentManager, TAG);
    }

    /**
     * Single-button dialog with the default OK label.
     */
    public static void showAlert(FragmentManager fragmentManager, String message, int titleId, Runnable runnable) {
        showAlert(fragmentManager, message, titleId, R.string.ok, runnable);
    }

    /**
     * Single-button dialog with a resource message, a literal title and the default OK label.
     */
    public static void showAlert(FragmentManager fragmentManager, int messageId, String title, Runnable runnable) {
        showAlert(fragmentManager, messageId, title, R.string.ok, runnable);
    }

    /**
     * Two buttons only when onOk is non-null and cancelTextId is not 0; otherwise positive only.
     */
    public static void showAlert(FragmentManager fragmentManager, int messageId, String title, int okTextId, int cancelTextId, Runnable onOk, Runnable onCancel) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        };

        PromptDialog promptDialog = new PromptDialog();
        if (onOk != null && cancelTextId != 0) {
            promptDialog.configurePositiveNegative(listener, messageId, title, okTextId, cancelTextId);
        } else {
            promptDialog.configurePositive(listener, messageId, title, okTextId);
        }

        promptDialog.show(fragmentManager, TAG);
    }

    /**
     * Resource-id variant of the same two-or-one button rule.
     */
    public static void showAlert(FragmentManager fragmentManager, int messageId, int titleId, int okTextId, int cancelTextId, Runnable onOk, Runnable onCancel) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (onCancel != null) {
                    onCancel.run();
                }
            }
        };

        PromptDialog promptDialog = new PromptDialog();
        if (onOk != null && cancelTextId != 0) {
            promptDialog.configurePositiveNegative(listener, messageId, titleId, okTextId, cancelTextId);
        } else {
            promptDialog.configurePositive(listener, messageId, titleId, okTextId);
        }
        promptDialog.show(fragmentManager, TAG);
    }

    /**
     * Always configures all three buttons, with no null check on onOk. Any click that is neither
     * positive nor negative is treated as neutral.
     */
    public static void showAlert(FragmentManager fragmentManager, String message, int titleId, int okTextId, int cancelTextId, int neutralTextId, Runnable onOk, Runnable onCancel, Runnable onNeutral) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (onOk != null) {
                    onOk.run();
                }
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (onCancel != null) {
                    onCancel.run();
                }
            } else {
                // Reached for the neutral button; a null onNeutral makes that button only dismiss
                // the dialog.
                if (onNeutral != null) {
                    onNeutral.run();
                }
            }
        };

        PromptDialog promptDialog = new PromptDialog();
        promptDialog.configure(listener, message, titleId, okTextId, cancelTextId, neutralTextId);
        promptDialog.show(fragmentManager, TAG);
    }


    /**
     * Expects item to be a Device. If a scenes update exists it offers Update, which starts the
     * OTA on that item; otherwise it shows an OK-only notice naming the item.
     */
    public static void showMustUpdateMessage(Context context, FragmentManager fragmentManager, OperableItem item) {
        if (OTAHelper.isScenesUpdateAvailable(((Device) item).getHardwareDescriptor())) {
            showAlert(fragmentManager, context.getString(R.string.update_needed_message, item.getName()),
                    R.string.update_needed_title, R.string.update, R.string.cancel,
                    () -> OTAHelper.startOTA(item, context), null);
        } else {
            showAlert(fragmentManager, R.string.drag_scene_member_message,
                    context.getResources().getString(R.string.drag_scene_member_title, item.getName()), null);
        }
    }

    /**
     * Sceneable items go straight on: scenes are started, anything else opens the members chooser
     * in SCENE mode. Non-sceneable groups are classified with propose false, and non-sceneable
     * devices are handled by update availability.
     */
    public static void startScenes(Context context, FragmentManager fragmentManager, OperableItem item) {
        if (item.isSceneable()) {
            if (Item.Tag.SCENE.equals(item.getTypeTag())) {
                MembersRunner_.getInstance_(context).startScene(item);
            } else {
                MembersRunner_.getInstance_(context).startMembersChooser(item, MembersActivity.MembersType.SCENE);
            }
        } else {
            if (Item.Tag.GROUP.equals(item.getTypeTag())) {
                // With propose false, status 4 for a group carries the message naming the first
                // incompatible device, unless every member is incompatible.
                MessageValidationStatus st = checkOperableItemStatus(context, item, false);
                switch (st.getStatus()) {
                    // Status 1 only informs: the OK button has no action, so the chooser is not
                    // opened.
                    case 1:
                        showAlert(fragmentManager, st.getMessage(), st.getTitle(), R.string.ok, null);
                        break;
                    // Three-button dialog as in checkFirmware: the positive button opens the
                    // chooser, the Update-labelled button updates the device found by
                    // findUpdateableDevice, and Cancel does nothing.
                    case 2:
                        showAlert(fragmentManager, st.getMessage(), st.getTitle(),
                                R.string.drag_scene_positive_ok, R.string.update, R.string.cancel,
                                () -> MembersRunner_.getInstance_(context).startMembersChooser(item, MembersActivity.MembersType.SCENE),
                                () -> {
                                    Device device = findUpdateableDevice((Group) item);
                                    OTAHelper.startOTA(device, context);
                                }, null);
                        break;
                    // Statuses 3 and 4 let the user proceed to the chooser despite the firmware
                    // state. A status that matches no case, including the as-constructed one,
                    // shows nothing.
                    case 3:
                        showAlert(fragmentManager, st.getMessage(), st.getTitle(),
                                R.string.drag_scene_positive_ok, R.string.cancel,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        MembersRunner_.getInstance_(context).startMembersChooser(item, MembersActivity.MembersType.SCENE);
                                    }
                                }, null);
                        break;
                    case 4:
                        showAlert(fragmentManager, st.getMessage(), st.getTitle(),
                                R.string.drag_scene_positive_ok, R.string.cancel,
                                () -> MembersRunner_.getInstance_(context).startMembersChooser(item, MembersActivity.MembersType.SCENE), null);
                        break;
                }
            } else {
                // Cast to Device is needed because groups were handled above. The update test is
                // repeated inside showMustUpdateMessage, which then takes its Update branch.
                if (OTAHelper.isScenesUpdateAvailable(((Device) item).getHardwareDescriptor())) {
                    showMustUpdateMessage(context, fragmentManager, item);
                } else {
                    // No update is available, so only an OK notice naming the device is shown and
                    // nothing is started.
                    showAlert(fragmentManager, context.getResources().getString(R.string.create_scene_member_message, item.getName()),
                            R.string.drag_member_title, R.string.ok, null);
                }
            }
        }
    }
}
