/*
 * Edits the transition of a Scene held as the item. getBaseTransition and getTransition hand out
 * deep copies of the scene's stored transition, or a new Transition when the scene has none, so
 * changes to them do not reach the scene until saveTransition stores one. Saving writes the
 * session. With the BLE mesh active it then sends the scene's transition in the background;
 * otherwise it tells the view at once. Both paths end in membersUpdateComplete.
 */
package com.alvafen.app.device.scena;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.group.MembersView;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Scene;
import com.alvafen.domain.Transition;
import com.rits.cloning.Cloner;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class TransitionViewModel extends ItemViewModel<Scene, MembersView> {

    /**
     * Working copy returned by getTransition. It survives between calls only while the scene has
     * no stored transition, because a stored one is cloned into it again on every call.
     */
    private Transition transition;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;

    private static String TAG = "TransitionViewModel";

    public Transition getBaseTransition() {
        if (getItem().getTransition() != null)
            return new Cloner().deepClone(getItem().getTransition());

        return new Transition();
    }

    public Transition getTransition() {
        if (getItem().getTransition() != null)
            transition = new Cloner().deepClone(getItem().getTransition());
        else if (transition == null)
            transition = new Transition();

        return transition;
    }

public void saveTransition(Transition transition) {
    if (getItem().getTransition() != null) {
        // Skips addTransition when equals says the given transition matches the stored one, but
        // the session save and the view or mesh update below still run.
        if (!getItem().getTransition().equals(transition)) {
            getItem().addTransition(transition);
        }
    } else {
        getItem().addTransition(transition);
    }

    getSession().save();

    if (getBLEService().isMeshActive()) {
        sendBLEMessage();
    } else {
        view.membersUpdateComplete();
    }
}

    @Background
    protected void sendBLEMessage() {
        AviOnLogger.d(TAG, "sendBLEMessage");
        MessageResponseCallback callback = new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                AviOnLogger.d(TAG, "callback to send view.membersUpdateComplete");
                // Runs for any response code, so the view finishes its update whether or not the
                // mesh send succeeded.
                view.membersUpdateComplete();
            }
        };

        // Sends the transition read back from the scene, not the argument given to saveTransition.
        scheduleAndScenesHelper.updateSceneTransition(getItem(), getItem().getTransition(), callback);
    }
}
