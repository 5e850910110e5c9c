/*
 * Base activity for a four-step wizard that shows progress with four CircularStep indicators and a
 * row of negative, neutral and positive buttons. currentStep records the step in progress.
 * Subclasses start the flow with step1() and report each outcome through onStep1Finish to
 * onStep3Finish: success moves to the next step, and failure puts the step into an error state and
 * offers cancel and retry. The positive button is shared by next, retry and done, and the enable
 * call made most recently sets its label and click action.
 */
package com.alvafen.app.common;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.CircularStep;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public abstract class WizardActivity extends AuthorizedAviOnActivity implements WizardActivityContext {

    private static final String TAG = WizardActivity.class.getSimpleName();

    @ViewById(R.id.wizard_actions)
    protected View actions;

    @ViewById(R.id.wizard_negative_button)
    protected TextView negativeButton;

    @ViewById(R.id.wizard_neutral_button)
    protected TextView neutralButton;

    @ViewById(R.id.wizard_positive_button)
    protected TextView positiveButton;

    @ViewById(R.id.wizard_step1)
    protected CircularStep step1;

    @ViewById(R.id.wizard_step2)
    protected CircularStep step2;

    @ViewById(R.id.wizard_step3)
    protected CircularStep step3;

    @ViewById(R.id.wizard_step4)
    protected CircularStep step4;

    @ViewById(R.id.wizard_steps_section)
    protected View steps;

    @ViewById(com.alvafen.R.id.title)
    protected TextView title;
    /**
     * 0 means no step has started yet, and step1 to step4 set it to 1 through 4. next and retry do
     * nothing when it is outside 1 to 4.
     */
    protected int currentStep = 0;

    protected void disableNeutralButton()
    {
        this.neutralButton.setVisibility(View.GONE);
    }

    @UiThread
    protected void enableCancel(final boolean enable)
    {
        // INVISIBLE rather than GONE, so the hidden button keeps its space and the action row does
        // not shift.
        if (enable)
            this.negativeButton.setVisibility(View.VISIBLE);
        else this.negativeButton.setVisibility(View.INVISIBLE);
    }

    protected void enableDone(final boolean enable)
    {
        // The label is set even when disabling, so the button's text always reflects the last
        // enable call made.
        this.positiveButton.setText(R.string.done);

        if (enable)
        {
            this.positiveButton.setVisibility(View.VISIBLE);
            // Each enable call replaces the previous listener. After enableDone(true), a tap
            // finishes the activity even if an earlier call had set it to next or retry.
            this.positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    finish();
                }
            });
        }
        else this.positiveButton.setVisibility(View.INVISIBLE);
    }

    protected void enableNeutralButton(final int resId)
    {
        this.neutralButton.setVisibility(View.VISIBLE);
        this.neutralButton.setText(resId);
    }

    protected void enableNext(final boolean enable)
    {
        this.positiveButton.setText(R.string.next);

        if (enable)
        {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    next();
                }
            });
        }
        else this.positiveButton.setVisibility(View.INVISIBLE);
    }

    protected void enableRetry(final boolean enable)
    {
        this.positiveButton.setText(R.string.retry_now);

        if (enable)
        {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    retry();
                }
            });
        }
        else this.positiveButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shared by the failStepN methods: shows Cancel, and turns the positive button into Retry.
     */
    protected void failStep()
    {
        this.enableCancel(true);
        this.enableRetry(true);
    }

    protected void failStep1()
    {
        AviOnLogger.d(TAG, "fail step 1");

        this.failStep();

        this.step1.setState(CircularStep.StepState.ERROR);
        // Stops the infinite animation that step1() started, so the error state is shown still.
        this.step1.cancelAnimations();
    }

    protected void failStep2()
    {
        AviOnLogger.d(TAG, "fail step 2");

        this.failStep();

        this.step2.setState(CircularStep.StepState.ERROR);
        this.step2.cancelAnimations();
    }

    protected void failStep3()
    {
        AviOnLogger.d(TAG, "fail step 3");

        this.failStep();

        this.step3.setState(CircularStep.StepState.ERROR);
        this.step3.cancelAnimations();
    }

    protected void initializeWizardViews()
    {
        // The step indicators start out GONE, so a subclass must show the steps view itself.
        this.steps.setVisibility(View.GONE);
        this.actions.setVisibility(View.VISIBLE);

        this.step1.setText(this.getString(R.string.step_1));
        this.step2.setText(this.getString(R.string.step_2));
        this.step3.setText(this.getString(R.string.step_3));
        this.step4.setText(this.getString(R.string.step_4));
    }

    /**
     * Advances from the current step. For example, with currentStep 2 it runs step3(), and with 4
     * it finishes the activity.
     */
    protected void next()
    {
        switch (this.currentStep)
        {
            case 1:
                this.step2();
                break;
            case 2:
                this.step3();
                break;
            case 3:
                this.step4();
                break;
            case 4:
                finish();
                break;
        }
    }

    /**
     * There is no callback for step 4. Completing the last step is left to next() or enableDone.
     */
    @Override
    public void onStep1Finish(final boolean success)
    {
        if (success)
            this.step2();
        else this.failStep1();
    }

    @Override
    public void onStep2Finish(final boolean success)
    {
        if (success)
            this.step3();
        else this.failStep2();
    }

    @Override
    public void onStep3Finish(final boolean success)
    {
        if (success)
            this.step4();
        else this.failStep3();
    }

    protected void retry()
    {
        // Both buttons are hidden before the step is replayed, so a second tap cannot start
        // another attempt while this one is running.
        this.enableRetry(false);

        this.enableCancel(false);

        switch (this.currentStep)
        {
            case 1:
                // In this class start() only resets currentStep to 0 and does not call step1(), so
                // retrying step 1 depends on what a subclass's start does.
                this.start();
                break;
            case 2:
                this.step2();
                break;
            case 3:
                this.step3();
                break;
            case 4:
                this.step4();
                break;
        }
    }

    protected void setCommonText(final TextView textView)
    {
        // The String overload applies the black colour and makes the view visible. Hiding it
        // afterwards overrides that visibility, so the order matters.
        this.setCommonText(textView, "");

        textView.setVisibility(View.GONE);
    }

    protected void setErrorText(final TextView textView,
                                final int strRes)
    {
        // Resolves the resource id to a string, then applies the same error styling as the String
        // overload.
        this.setErrorText(textView, getString(strRes));
    }

    protected void start()
    {
        this.currentStep = 0;
    }

    protected void step1()
    {
        AviOnLogger.d(TAG, "step 1");

        this.currentStep = 1;

        this.step1.setState(CircularStep.StepState.ACTIVE);
        this.step1.animateInfinite();
    }

    protected void step2()
    {
        AviOnLogger.d(TAG, "step 2");

        this.currentStep = 2;

        // Marks the previous step as done and stops its animation before animating the new one, so
        // only one indicator spins at a time.
        this.step1.setState(CircularStep.StepState.DONE);
        this.step1.cancelAnimations();

        this.step2.setState(CircularStep.StepState.ACTIVE);
        this.step2.animateInfinite();
    }

    protected void step3()
    {
        AviOnLogger.d(TAG, "step 3");

        this.currentStep = 3;

        this.step2.setState(CircularStep.StepState.DONE);
        this.step2.cancelAnimations();

        this.step3.setState(CircularStep.StepState.ACTIVE);
        this.step3.animateInfinite();
    }

    protected void step4()
    {
        AviOnLogger.d(TAG, "step 4");

        this.currentStep = 4;

        this.step3.setState(CircularStep.StepState.DONE);
        this.step3.cancelAnimations();

        this.step4.setState(CircularStep.StepState.ACTIVE);
        this.step4.animateInfinite();
    }

    protected void setErrorText(final TextView textView,
                                final String text)
    {
        textView.setTextColor(this.getResources().getColor(R.color.title_error));
        // The text is parsed as HTML, so callers may pass markup such as bold tags. Characters
        // like < in plain text are treated as markup.
        textView.setText(Html.fromHtml(text));
    }

    protected void setCommonText(final TextView textView,
                                 final int strRes)
    {
        this.setCommonText(textView, this.getString(strRes));
    }

    protected void setCommonText(final TextView textView,
                                 final String text)
    {
        textView.setTextColor(this.getResources().getColor(R.color.black));
        textView.setText(Html.fromHtml(text));
        // The view is made visible on every call, which undoes the hiding done by the one-argument
        // setCommonText.
        textView.setVisibility(View.VISIBLE);
    }

}
