/*
 * Runs a four-step schedule check-up for one device and shows progress on four CircularStep
 * indicators. An intro screen offers cancel and a right button, and the right button reveals the
 * steps and calls step1(). Each of steps 1 to 3 resets the texts, marks the previous indicator
 * DONE, animates its own indicator and asks the view model to run the step. Results arrive through
 * the ScheduleCheckUpContext callbacks, which either advance or show a failure whose right button
 * retries the same step. Step 4 reads a list of errors from the view model at once and ends with a
 * Done button.
 */
package com.alvafen.app.device.schedule;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.ItemLocator;
import com.alvafen.event.Subscriber;
import com.alvafen.util.CircularStep;
import com.alvafen.util.FontUtils;
import com.alvafen.util.PictureMapper;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.FluentIterable;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_schedule_check_up)
public class ScheduleCheckUpActivity extends AuthorizedAviOnActivity implements ScheduleCheckUpContext, Subscriber {



    /**
     * Tag attached to every debug log line this activity writes.
     */
    private static final String TAG = ScheduleCheckUpActivity.class.getSimpleName();


    @ViewById(R.id.device_image)
    protected RoundedImageView deviceImage;

    @ViewById(R.id.item_device_image_progress)
    protected ProgressBar mProgressBar;

    @ViewById(R.id.check_up_steps)
    protected View steps;

    @ViewById(R.id.check_up_step1)
    protected CircularStep step1;

    @ViewById(R.id.check_up_step2)
    protected CircularStep step2;

    @ViewById(R.id.check_up_step3)
    protected CircularStep step3;

    @ViewById(R.id.check_up_step4)
    protected CircularStep step4;

    @ViewById(R.id.check_up_progress)
    protected TextView progressText;

    @ViewById(R.id.check_up_subtitle)
    protected TextView subtitle;
    @ViewById(R.id.check_up_text1)
    protected TextView text1;
    @ViewById(R.id.check_up_text2)
    protected TextView text2;
    @ViewById(R.id.check_up_text3)
    protected TextView text3;

    @ViewById(R.id.check_up_button_right)
    protected TextView rightButton;

    @ViewById(R.id.check_up_button_left)
    protected TextView leftButton;

    @ViewById(com.alvafen.R.id.title)
    protected TextView title;

    @ViewById(R.id.actions)
    protected View actions;

    @Extra
    protected ItemLocator itemLocator;

    @Bean
    protected ScheduleCheckUpViewModel viewModel;

    private ObjectAnimator animation;


    /**
     * Hiding also hides the whole actions container, so whatever enable call comes last decides
     * whether the right button can be seen.
     */
    private void enableCancel(boolean enabled) {
        leftButton.setTextColor(getResources().getColor(R.color.black));

        if (enabled) {
            leftButton.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
        } else {
            leftButton.setVisibility(View.GONE);
            actions.setVisibility(View.GONE);
        }
    }


    /**
     * Replaces any earlier right-button listener with one that only finishes the activity, so the
     * retry and start-steps listeners no longer apply.
     */
    private void enableDone(boolean enabled) {
        rightButton.setTextColor(getResources().getColor(R.color.white));
        rightButton.setText(R.string.done);

        if (enabled) {
            rightButton.setVisibility(View.VISIBLE);
            actions.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            rightButton.setVisibility(View.GONE);
            actions.setVisibility(View.GONE);
        }
    }


    /**
     * Only toggles the right button and leaves the actions container alone, so callers run
     * enableCancel(true) first to make the container visible. The caller must set the retry
     * listener itself.
     */
    private void enableRetry(boolean enabled) {
        rightButton.setTextColor(getResources().getColor(R.color.white));
        rightButton.setText(R.string.retry_now);

        if (enabled) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }


    /**
     * Builds the intro state after views are injected: the steps and subtitle are hidden and both
     * buttons are shown. The view model is already initialized here because onCreate ran first.
     */
    @AfterViews
    protected void afterViews() {
        PictureMapper.setImage(null, deviceImage, mProgressBar, viewModel.getPictureResource(), viewModel.getPictureLastUpdate());
        deviceImage.setSelected(true);

        steps.setVisibility(View.GONE);
        subtitle.setVisibility(View.GONE);

        bottomButtonsVisibility(true);

        FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
        FontUtils.applyFont(subtitle, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(rightButton, FontUtils.Fonts.REGULAR);

        // texts for circular steps
        step1.setText(getString(R.string.step_1));
        step2.setText(getString(R.string.step_2));
        step3.setText(getString(R.string.step_3));
        step4.setText(getString(R.string.step_4));

        title.setText(R.string.schedule_check_up);

        // Only text3 gets intro text, and every step method later clears it.
        setCommonText(text3, getString(R.string.schedule_check_up_details_3, viewModel.getName()));

        // call to cancel check up
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.cancel();
                finish();
            }
        });

        // call to see the check up steps
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                steps.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.VISIBLE);

                bottomButtonsVisibility(false);

                // restore steps to initial state
                step1.setState(CircularStep.StepState.INACTIVE);
                step2.setState(CircularStep.StepState.INACTIVE);
                step3.setState(CircularStep.StepState.INACTIVE);
                step4.setState(CircularStep.StepState.INACTIVE);

                // starts the step 1
                step1();

                title.setText(getString(R.string.title_schedule_check_up_steps));
            }
        });
    }


    @UiThread
    public void bottomButtonsVisibility(boolean visible) {
        actions.setVisibility(visible ? View.VISIBLE : View.GONE);
        rightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        leftButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Shows the step 1 error in red and shows the Cancel and Retry buttons. Retry counts the
     * attempt in the view model, hides the buttons and runs step1() again from the start of that
     * step.
     */
    @UiThread
    protected void failStep1() {
        AviOnLogger.d(TAG, "fail step 1");

        subtitle.setText(getString(R.string.schedule_check_subtitle1_error));

        setErrorText(subtitle, getString(R.string.schedule_check_subtitle1_error));
        // The device name is passed twice because the format string takes two arguments.
        text1.setText(Html.fromHtml(getString(R.string.schedule_check_step1_error, viewModel.getName(), viewModel.getName())));

        enableCancel(true);
        enableRetry(true);

        step1.setState(CircularStep.StepState.ERROR);
        step1.cancelAnimations();

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                viewModel.increaseRetries();

                bottomButtonsVisibility(false);

                step1();
            }
        });
    }


    /**
     * Precondition: both view model error lists must be non-empty, because only their first
     * entries are read and get(0) on an empty list throws IndexOutOfBoundsException.
     */
    @UiThread
    protected void failStep2() {
        AviOnLogger.d(TAG, "fail step 2");

        setErrorText(subtitle, viewModel.errorTitleListStep2().get(0));
        setCommonText(text1, viewModel.errorListStep2().get(0));

        enableCancel(true);
        enableRetry(true);

        step2.setState(CircularStep.StepState.ERROR);
        step2.cancelAnimations();

        // Retry re-enters at step2(), so the step 1 indicator keeps its DONE state.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                viewModel.increaseRetries();

                bottomButtonsVisibility(false);

                step2();
            }
        });
    }


    /**
     * Clears text2, text3 and the progress line so that counts from onStep3ProcessingSchedule do
     * not stay on the error screen.
     */
    @UiThread
    protected void failStep3() {
        AviOnLogger.d(TAG, "fail step 3");

        setErrorText(subtitle, getString(R.string.schedule_check_error_subtitle3));
        setCommonText(text1, getString(R.string.schedule_check_step1_error, viewModel.getName(), viewModel.getName()));
        setCommonText(text2);
        setCommonText(text3);
        setCommonText(progressText);

        enableCancel(true);
        enableRetry(true);

        step3.setState(CircularStep.StepState.ERROR);
        step3.cancelAnimations();

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                viewModel.increaseRetries();

                bottomButtonsVisibility(false);

                step3();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view model must be initialized with the locator extra and this context before
        // afterViews reads its name and picture, and before any step callback can be reached.
        super.onCreate(savedInstanceState);

        viewModel.initialize(itemLocator, this);
    }


    @Override
    public void onStep1Finish(boolean result) {
        if (result) {
            step2();
        } else {
            failStep1();
        }
    }


    @Override
    public void onStep2Finish(boolean result) {
        if (result) {
            step3();
        } else {
            failStep2();
        }
    }


    @Override
    public void onStep3Finish(boolean result) {
        if (result) {
            step4();
        } else {
            failStep3();
        }
    }


    /**
     * The string is picked by two tests. isCheck false uses the "checking" strings and true uses
     * the "reparing" ones. A currentNumber above zero fills in both counts, so (3, 10, false)
     * formats the checking string with 3 and 10. Zero or a negative number uses the unknown-total
     * variant.
     */
    @Override
    @UiThread
    public void onStep3ProcessingSchedule(int currentNumber, int totalNumber, boolean isCheck) {
        String text;

        if (!isCheck){
            if (currentNumber > 0) {
                text = getString(R.string.schedule_check_progress_checking, currentNumber, totalNumber);
            } else {
                text = getString(R.string.schedule_check_progress_checking_unknown_total);
            }
        } else {
            if (currentNumber > 0) {
                text = getString(R.string.schedule_check_progress_reparing, currentNumber, totalNumber);
            } else {
                text = getString(R.string.schedule_check_progress_reparing_unknown_total);
            }
        }

        AviOnLogger.d(TAG, text);

        progressText.setText(text);
    }


    /**
     * Hides the buttons because it is reached both from the start button and from retry. It resets
     * the texts, starts the step 1 animation and hands control to viewModel.step1(), whose result
     * comes back through onStep1Finish.
     */
    @UiThread
    protected void step1() {
        AviOnLogger.d(TAG, "step 1");

        bottomButtonsVisibility(false);

        setCommonText(subtitle, getString(R.string.schedule_check_subtitle1));
        setCommonText(text1, getString(R.string.schedule_check_step1_detail, viewModel.getName(), viewModel.getName()));
        setCommonText(text2);
        setCommonText(text3);
        setCommonText(progressText);

        step1.setState(CircularStep.StepState.ACTIVE);
        step1.animateInfinite();

        viewModel.step1();
    }


    /**
     * Does not touch the buttons, because both ways in (onStep1Finish and retry) already hid them.
     */
    @UiThread
    protected void step2() {
        AviOnLogger.d(TAG, "step 2");

        setCommonText(subtitle, getString(R.string.schedule_check_subtitle2));
        setCommonText(text1, getString(R.string.schedule_check_step2_detail, viewModel.getName(), viewModel.getName()));
        setCommonText(text2);
        setCommonText(text3);
        setCommonText(progressText);

        step1.setState(CircularStep.StepState.DONE);
        step1.cancelAnimations();

        step2.setState(CircularStep.StepState.ACTIVE);
        step2.animateInfinite();

        viewModel.step2();
    }


    @UiThread
    protected void step3() {
        AviOnLogger.d(TAG, "step 3");

        setCommonText(subtitle, getString(R.string.schedule_check_subtitle3));
        setCommonText(text1, getString(R.string.schedule_check_step3_detail, viewModel.getName()));
        // Centring is never undone in the shown code, so text2 stays centred for the rest of the
        // activity.
        text2.setGravity(Gravity.CENTER);
        setCommonText(text2);
        setCommonText(text3);
        setCommonText(progressText);

        step2.setState(CircularStep.StepState.DONE);
        step2.cancelAnimations();

        step3.setState(CircularStep.StepState.ACTIVE);
        step3.animateInfinite();

        viewModel.step3();
    }


    /**
     * Unlike the earlier steps, this reads its result straight from viewModel.step4() and has no
     * finish callback. A non-empty list selects the "repaired" strings and lists the errors, and
     * an empty list selects the "complete" strings.
     */
    @UiThread
    protected void step4() {
        AviOnLogger.d(TAG, "step 4");

        List<String> errors = viewModel.step4();
        Boolean hasErrors = !errors.isEmpty();

        setCommonText(subtitle, getString(hasErrors ? R.string.schedule_check_subtitle4_repaired : R.string.schedule_check_subtitle4_complete));
        setCommonText(text1,  hasErrors ? getString(R.string.schedule_check_step4_detail_repaired, viewModel.getName(), formatError(errors)) : getString(R.string.schedule_check_step4_detail_complete, viewModel.getName()));
        setCommonText(text2);
        setCommonText(text3);
        setCommonText(progressText);

        // The order matters: enableCancel(false) hides the actions container, then
        // enableDone(true) shows it again with only the Done button. In the reverse order the Done
        // button would stay hidden inside a hidden container.
        enableCancel(false);
        enableDone(true);

        // Both remaining indicators end as DONE, and their animations stop because no later step
        // stops them.
        step3.setState(CircularStep.StepState.DONE);
        step3.cancelAnimations();
        step4.setState(CircularStep.StepState.DONE);
        step4.cancelAnimations();
    }


    /**
     * Required by an implemented interface; this screen updates itself only through its step
     * methods.
     */
    @Override
    @UiThread
    public void refresh() {
    }


    /**
     * An empty list gives "" and a single error is returned as it is. Two or more errors are each
     * prefixed with " - " and joined by <br/>, so ["a","b"] becomes " - a<br/> - b", which
     * Html.fromHtml shows as two lines.
     */
    private String formatError(List<String> errors) {
        String result;

        if (errors.isEmpty()) {
            result = "";
        } else if (errors.size() > 1) {
            Function<String, String> function = new Function<String, String>() {
                @Override
                public String apply(final String error) {
                    return " - " + error;
                }
            };

            result = FluentIterable.from(errors).transform(function).join(Joiner.on("<br/>"));
        } else {
            result = errors.get(0);
        }

        return result;
    }


    /**
     * Text is parsed as HTML, so error strings may contain markup such as line breaks.
     */
    private void setErrorText(TextView textView, String text) {
        textView.setTextColor(getResources().getColor(R.color.red));
        textView.setText(Html.fromHtml(text));
    }


    /**
     * Clears the view and resets its colour to grey, which also removes red left by an earlier
     * error.
     */
    private void setCommonText(TextView textView) {
        setCommonText(textView, "");
    }


    /**
     * Every step calls this on the subtitle, which turns a red error subtitle grey again after a
     * retry.
     */
    private void setCommonText(TextView textView, String text) {
        textView.setTextColor(getResources().getColor(R.color.grey_1));
        textView.setText(Html.fromHtml(text));
    }
}
