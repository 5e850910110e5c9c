/*
 * Creates a new repository on every getInstance_ call and stores the given context; init_ copies
 * it into the inherited context field and then calls afterInject.
 */
package com.alvafen.persistence;

import android.content.Context;

public final class RoomLocalNotificationsRepository_
    extends RoomLocalNotificationsRepository
{

    private Context context_;
    private Object rootFragment_;

    private RoomLocalNotificationsRepository_(Context context) {
        context_ = context;
        init_();
    }

    private RoomLocalNotificationsRepository_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
        init_();
    }

    public static RoomLocalNotificationsRepository_ getInstance_(Context context) {
        return new RoomLocalNotificationsRepository_(context);
    }

    public static RoomLocalNotificationsRepository_ getInstance_(Context context, Object rootFragment) {
        return new RoomLocalNotificationsRepository_(context, rootFragment);
    }

    private void init_() {
        // The context is assigned before afterInject runs so that the hook can use it.
        context = context_;
        afterInject();
    }

    /**
     * Replaces the context and reruns init_, so afterInject runs again on the same object.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
