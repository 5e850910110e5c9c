package com.alvafen.app.group;

import com.alvafen.app.common.viewmodel.ViewModelContext;

/**
 * The members screen as its view model sees it: told when the members were sent and saved.
 */
public interface MembersView extends ViewModelContext {

    void membersUpdateComplete();
}
