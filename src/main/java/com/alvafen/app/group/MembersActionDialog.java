/*
 * Shows, in a full-screen dialog, the groups or scenes an item belongs to, plus a create row when
 * the adapter allows one, and opens the settings screen for a tapped entry. The item comes from
 * the itemLocator and membersType arguments and is looked up in the current location once the
 * views are ready. afterViews then fills the adapter, the title and a summary text with bold
 * counts. The dialog listens on the default EventBus from onCreateDialog until onDismiss,
 * refreshing rows on credential updates and closing on a DismissEvent.
 */
package com.alvafen.app.group;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.utilities.misc.KeyboardUtils;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.members_action)
public class MembersActionDialog extends DialogFragment {
    private static String TAG = MembersActionDialog.class.getSimpleName();

    @ViewById
    protected ListView list;

    @Bean
    protected MembersActionAdapter membersActionAdapter;

    @ViewById(R.id.action_title)
    protected TextView actionTitle;

    @ViewById(R.id.info_text)
    protected TextView infoText;

    @Bean
    protected AviOnSession session;

    /**
     * Default bus instance; registration happens in onCreateDialog and removal in onDismiss.
     */
    private EventBus eventBus = EventBus.getDefault();

    // Locator of the item whose groups or scenes are shown
    @FragmentArg
    protected ItemLocator itemLocator;

    // Members type GROUP or SCENE
    @FragmentArg
    protected MembersActivity.MembersType membersType;

    // Flag to detect if the fragment call is for a result or for navigation.
    @FragmentArg
    protected boolean forResult = false;

    @Bean
    protected PermissionsManager permissionsManager;


    /**
     * Builds the summary under the title. When qty is zero, only the not-belonging text is shown.
     * Otherwise the belonging text is shown, with the stretch from the count through the maximum
     * in bold. In both cases the first forName.length() characters are also bolded.
     */
    private void setUpInfoTexts(String forName, int qty, Device device) {
        StyleSpan mBoldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        StyleSpan mBoldSpanCount = new StyleSpan(android.graphics.Typeface.BOLD);

        // Stays 0 when no device is passed, as on the scene path; only the group text uses it.
        int maxGroups = 0;
        if (device != null) {
            maxGroups = session.getMaxGroups(device);
        }

        int maxScenes = session.getCurrentLocation().getMaxScenes();

        String noBelongTextTemplate = MembersActivity.MembersType.GROUP.equals(membersType) ? getResources().getString(R.string.not_belonging_group_msg, forName) : getResources().getString(R.string.not_belonging_scene_msg, forName);
        String belongTextTemplate = MembersActivity.MembersType.GROUP.equals(membersType) ? getResources().getString(R.string.belonging_group_msg, forName, qty, maxGroups) : getResources().getString(R.string.belonging_scene_msg, forName, qty, maxScenes);

        SpannableStringBuilder sb = new SpannableStringBuilder(noBelongTextTemplate);
        if (qty > 0) {
            sb = new SpannableStringBuilder(belongTextTemplate);
            String startCountStr = String.valueOf(qty);
            // Searching from forName.length() skips digits inside the name: for a name such as
            // "Room 2" with qty 2, the match inside the name is passed over and the count after it
            // is found.
            int ini = sb.toString().indexOf(startCountStr, forName.length());
            int fin;
            if (MembersActivity.MembersType.GROUP.equals(membersType)) {
                String endCountStr = String.valueOf(maxGroups);
                // lastIndexOf finds the last occurrence of the maximum: with qty 3 and maxGroups
                // 12, ini points at "3" and fin lands just after "12", so the span covers both
                // numbers and the text between them.
                fin = sb.toString().lastIndexOf(endCountStr) + String.valueOf(maxGroups).length();
            } else {
                String endCountStr = String.valueOf(maxScenes);
                fin = sb.toString().lastIndexOf(endCountStr) + String.valueOf(maxScenes).length();
            }
            sb.setSpan(mBoldSpanCount, ini, fin, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        sb.setSpan(mBoldSpan, 0, forName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        infoText.setText(sb);
    }

    @AfterViews
    protected void afterViews() {
        // Holds the item whose memberships are listed; it stays null when no locator was passed or
        // the current location has no match.
        OperableItem currentGroupScene = null;
        if (itemLocator != null) {
            currentGroupScene = session.getCurrentLocation().findOperableItem(itemLocator);
        }
        if (currentGroupScene == null) {
            // With no item, the adapter starts from an empty list, so at most the create row
            // appears, depending on limits and permissions.
            ArrayList<OperableItem> operableItems = Lists.newArrayList();
            membersActionAdapter.setData(operableItems, null, membersType, forResult);
        }
        if (MembersActivity.MembersType.GROUP.equals(membersType)) {
            if (currentGroupScene != null) {
                // The group path treats the item as a Device, since group counts and limits are
                // read per device.
                Device device = (Device) currentGroupScene;
                membersActionAdapter.setData(device.getGroups(), currentGroupScene, membersType, forResult);
                actionTitle.setText(getString(R.string.groups_for, currentGroupScene.getName()));
                setUpInfoTexts(device.getName(), device.getGroupsQuantity(), device);
            } else {
                actionTitle.setText(R.string.groups);
                infoText.setText(R.string.create_new_group_title);
            }
        } else {
            if (currentGroupScene != null) {
                membersActionAdapter.setData(currentGroupScene.getScenes(), currentGroupScene, membersType, forResult);
                actionTitle.setText(getString(R.string.scenes_for, currentGroupScene.getName()));
                setUpInfoTexts(currentGroupScene.getName(), currentGroupScene.getScenesQuantity(), null);
            } else {
                actionTitle.setText(R.string.new_scenes);
                infoText.setText(R.string.create_new_scene_title);
            }
        }

        list.setItemsCanFocus(true);

        // Empty header and footer views around the list
        list.addHeaderView(new View(getActivity()));
        list.addFooterView(new View(getActivity()));

        // The empty header added above shifts every adapter position by one, which the click
        // handler below undoes.
        list.setAdapter(membersActionAdapter);

        // Taps on the create row do nothing. Other entries open their settings screen and close
        // the dialog, but only when the user has access for that kind: scene access for scenes,
        // group access otherwise.
        list.setOnItemClickListener((adapterView, view, positon, id) -> {
            // Positions are shifted by the header view
            OperableItem operableItem = membersActionAdapter.getItem(positon - 1);
            if (operableItem.getAviId() != MembersActionAdapter.NEW_ITEM) {
                // Open edit confirm
                boolean hasGroupAccess = permissionsManager.hasGroupAccess();
                boolean isSelectable = Item.Tag.SCENE.equals(operableItem.getTypeTag())
                        ? permissionsManager.hasScenesAccess() : hasGroupAccess;
                if (isSelectable) {
                    OperableItemSettingsActivity_.intent(getActivity()).locator(operableItem.getLocator()).start();
                    dismiss();
                }
            }
        });

        // The list only takes focus when the adapter has more than one entry, such as two groups
        // or one group plus the create row.
        if (membersActionAdapter.getCount() > 1) {
            list.requestFocus();
        }

    }

    @Click(R.id.close_button)
    protected void close() {
        // Hides the keyboard tied to this dialog's view before closing, so it does not stay up
        // over the screen beneath.
        KeyboardUtils.dismissKeyboard(getActivity(), getView());
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
        result.requestWindowFeature(Window.FEATURE_NO_TITLE);
        result.setCancelable(true);
        // Keeps the fragment instance across activity recreation; onDestroyView below relies on
        // this.
        this.setRetainInstance(true);
        // Guarded because a retained instance can build its dialog again while still registered,
        // and the bus refuses a second registration of the same subscriber.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        return result;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the teardown of a retained dialog's view from
        // reaching onDismiss, which would unregister from the bus and close the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Pairs with the registration in onCreateDialog; after this, neither bus event reaches the
        // dialog.
        eventBus.unregister(this);
        super.onDismiss(dialog);
    }

    public void onEventMainThread(final UpdateCredentialsEvent event) {
        AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating create menu");
        // Redraws the existing rows only; setData is not run again, so the set of rows built in
        // afterViews is kept.
        membersActionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onEventMainThread(final DismissEvent event) {
        AviOnLogger.i(TAG, "DismissEvent received, dismiss");
        // Goes through dismiss, which leads to onDismiss and so to the bus unregistration.
        dismiss();
    }
}
