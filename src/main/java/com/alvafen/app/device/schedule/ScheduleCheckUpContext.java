package com.alvafen.app.device.schedule;

import com.alvafen.app.common.viewmodel.ViewModelContext;

/**
 * The check-up screen: the view model reports the end of each step and the progress of step 3.
 */
public interface ScheduleCheckUpContext extends ViewModelContext {

    void onStep1Finish(boolean result);

    void onStep2Finish(boolean result);

    void onStep3Finish(boolean result);

    /**
     * @param isCheck false while the schedules are checked, true while they are written again
     */
    void onStep3ProcessingSchedule(int currentNumber, int totalNumber, boolean isCheck);
}
