package com.alvafen.app.common;

import com.alvafen.app.common.viewmodel.ViewModelContext;

/**
 * A wizard screen as its view model sees it: each step reports whether it succeeded.
 */
public interface WizardActivityContext extends ViewModelContext {

    void onStep1Finish(boolean success);

    void onStep2Finish(boolean success);

    void onStep3Finish(boolean success);
}
