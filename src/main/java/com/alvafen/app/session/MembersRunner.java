/*
 * Opens the members screen or the members-action dialog for a group or scene from the bound
 * activity. The startGroup and startScene overloads pass a MembersType and either a request code
 * or the -1 sentinel to one helper. That helper starts MembersActivity with the item's locator,
 * and asks for a result only when a real code is given. The startMembersChooser overloads instead
 * show MembersActionDialog through the activity's fragment manager, either tied to an item's
 * locator or with only a type and a forResult flag.
 */
package com.alvafen.app.session;

import com.alvafen.app.AviOnActivity;
import com.alvafen.app.group.MembersActionDialog_;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.group.MembersActivity_;
import com.alvafen.domain.OperableItem;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class MembersRunner {
    private static final String TAG = MembersRunner.class.getSimpleName();

    /**
     * -1 means no result is wanted, so a caller that passes -1 as its own request code gets a
     * plain start.
     */
    private static final int NO_RESULT_CODE = -1;

    @RootContext
    protected AviOnActivity aviOnActivity;

    private void startMembersActivity(OperableItem operableItem, MembersActivity.MembersType membersType, int requestCode) {
        // For example, startGroup(g) sends -1 and takes this branch, calling start();
        // startGroup(g, 7) takes the else branch and calls startForResult(7), so the result
        // returns to aviOnActivity.
        if (requestCode == NO_RESULT_CODE) {
            MembersActivity_.intent(aviOnActivity)
                    .itemLocator(operableItem.getLocator())
                    .membersType(membersType)
                    .start();
        } else {
            MembersActivity_.intent(aviOnActivity)
                    .itemLocator(operableItem.getLocator())
                    .membersType(membersType)
                    .startForResult(requestCode);
        }
    }

    public void startGroup(OperableItem group) {
        startMembersActivity(group, MembersActivity.MembersType.GROUP, NO_RESULT_CODE);
    }

    public void startGroup(OperableItem group, int requestCode) {
        startMembersActivity(group, MembersActivity.MembersType.GROUP, requestCode);
    }

    public void startScene(OperableItem scene) {
        startMembersActivity(scene, MembersActivity.MembersType.SCENE, NO_RESULT_CODE);
    }

    public void startScene(OperableItem scene, int requestCode) {
        startMembersActivity(scene, MembersActivity.MembersType.SCENE, requestCode);
    }

    public void startMembersChooser(MembersActivity.MembersType membersType) {
        startMembersChooser(membersType, /*forResult*/false);
    }

    public void startMembersChooser(OperableItem group, MembersListener membersListener, MembersActivity.MembersType membersType) {
        startMembersChooser(group, membersType);
        // The listener is told right after show() is called, not when the dialog closes or an
        // action is chosen.
        membersListener.onMembersStarted();
    }

    public void startMembersChooser(OperableItem group, MembersActivity.MembersType membersType) {
        MembersActionDialog_.builder().itemLocator(group.getLocator()).membersType(membersType).build().show(aviOnActivity.getFragmentManager(), TAG);
    }

    public void startMembersChooser(MembersActivity.MembersType membersType, boolean forResult) {
        MembersActionDialog_.builder().membersType(membersType).forResult(forResult).build().show(aviOnActivity.getFragmentManager(), TAG);
    }

    public interface MembersListener {
        void onMembersStarted();
    }
}
