/*
 * Extends UserMessage so that its layout is inflated into the view once, its child views are bound
 * to the inherited fields, and its dismiss and retry buttons are wired to click listeners. Each
 * constructor registers this view with its own OnViewChangedNotifier. The first onFinishInflate
 * inflates user_message_layout and fires that notifier, which calls onViewChanged to look up the
 * views. Every overridden dismiss and show method here wraps the parent call in a Runnable run
 * through UiThreadExecutor, so the parent's view updates happen on the main thread whichever
 * thread the caller is on.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.domain.schedule.Schedule;

import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class UserMessage_
        extends UserMessage
        implements HasViews, OnViewChangedListener
{

    /**
     * Guards inflation so the layout is added only on the first onFinishInflate. build() calls
     * onFinishInflate itself, so without this flag a second call would inflate user_message_layout
     * into this view again and duplicate its children.
     */
    private boolean alreadyInflated_ = false;

    /**
     * Owned by this instance. It holds the listener registered in init_ and fires it once, after
     * inflation.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Each constructor calls init_ before anything else so that the listener is already registered
     * when onFinishInflate fires the notifier.
     */
    public UserMessage_(Context context) {
        super(context);
        init_();
    }

    /**
     * Used for instances created in code. No XML inflation triggers onFinishInflate for them, so
     * build calls it directly to inflate and bind the views before returning.
     */
    public static UserMessage build(Context context) {
        UserMessage_ instance = new UserMessage_(context);
        instance.onFinishInflate();
        return instance;
    }

    private void init_() {
        // replaceNotifier makes this instance's notifier the current one and returns the one it
        // replaced. The register call then attaches this view to its own notifier, and restoring
        // the previous notifier afterwards leaves any enclosing registration in place.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void dismiss() {
        // Queues the parent dismiss on the main thread with no delay, so it can be called from
        // background threads.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // The qualified super is required inside the anonymous Runnable. It reaches
                // UserMessage's implementation; calling dismiss() here would re-enter this
                // override and queue itself again.
                UserMessage_
                        .super
                        .dismiss();
            }
        }, 0);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets onViewChanged look up views through the HasViews interface. The generic return type
        // is inferred from the assignment target, so callers need no cast.
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            LinearLayout.inflate(getContext(), R.layout.user_message_layout, this);
            // Must come after inflate: onViewChanged looks up child views that only exist once the
            // layout has been added to this view.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        // The parent hook runs on every call, including repeats that skip inflation.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // No cast is needed here because the generic return type is inferred from the field's
        // type. The other lookups cast explicitly.
        titleLayout = hasViews.internalFindViewById(R.id.titleLayout);
        titleView = ((TextView) hasViews.internalFindViewById(R.id.titleView));
        titleImage = ((ImageView) hasViews.internalFindViewById(R.id.titleImage));
        messageView = ((TextView) hasViews.internalFindViewById(R.id.messageView));
        dismissButton = ((TextView) hasViews.internalFindViewById(R.id.dismissButton));
        retryButton = ((TextView) hasViews.internalFindViewById(R.id.retryButton));
        actionButton = ((TextView) hasViews.internalFindViewById(R.id.actionButton));
        messageImage = ((ImageView) hasViews.internalFindViewById(R.id.messageImage));
        progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        // A lookup returns null when the inflated layout lacks the id. The listener is then
        // skipped and that button stays unwired.
        if (dismissButton != null) {
            dismissButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Goes through this class's dismiss rather than the parent's, so a tap is also
                    // routed through the main-thread queue.
                    UserMessage_.this.dismiss();
                }
            });
        }
        if (retryButton != null) {
            retryButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // retry is the inherited UserMessage method and is called directly on the
                    // click's thread.
                    UserMessage_.this.retry();
                }
            });
        }
    }

    /**
     * Overload taking XML attributes. It inflates and binds immediately, just like the
     * one-argument build.
     */
    public static UserMessage build(Context context, AttributeSet attrs) {
        UserMessage_ instance = new UserMessage_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Matches the View constructor used for inflation from XML; init_ again registers the binding
     * listener.
     */
    public UserMessage_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static UserMessage build(Context context, AttributeSet attrs, int defStyle) {
        UserMessage_ instance = new UserMessage_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Three-argument form that also passes a default style attribute through to the parent.
     */
    public UserMessage_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Parameters are final because the anonymous Runnable captures them. Their values are read
     * when the queued task runs.
     */
    @Override
    public void showAddBackTheDevice(@NotNull final View.OnClickListener addDeviceListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showAddBackTheDevice(addDeviceListener);
            }
        }, 0);
    }

    @Override
    public void showBluetoothPairing() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showBluetoothPairing();
            }
        }, 0);
    }

    @Override
    public void showBluetoothPairingThroughRAB() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showBluetoothPairingThroughRAB();
            }
        }, 0);
    }

    @Override
    public void showCannotReadSpeakerStatus() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showCannotReadSpeakerStatus();
            }
        }, 0);
    }

    @Override
    public void showCouldNotConnectToDevice(@NotNull final View.OnClickListener retryListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showCouldNotConnectToDevice(retryListener);
            }
        }, 0);
    }

    @Override
    public void showDeviceReset(@NotNull final View.OnClickListener addDevicesListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showDeviceReset(addDevicesListener);
            }
        }, 0);
    }

    /**
     * The names string is captured as given and forwarded unchanged to the parent when the task
     * runs.
     */
    @Override
    public void showDeviceRestored(@NotNull final String names) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showDeviceRestored(names);
            }
        }, 0);
    }

    @Override
    public void showDeviceScannedAndNoIssuesFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showDeviceScannedAndNoIssuesFound();
            }
        }, 0);
    }

    /**
     * Both arguments are captured together, so the parent receives the pair as it was at call
     * time.
     */
    @Override
    public void showDevicesResetAndRestored(@NotNull final String names, @NotNull final View.OnClickListener addDevicesListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showDevicesResetAndRestored(names, addDevicesListener);
            }
        }, 0);
    }

    /**
     * quantity is a primitive captured by value, so the parent sees the number passed at call
     * time.
     */
    @Override
    public void showFoundControllers(final int quantity) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showFoundControllers(quantity);
            }
        }, 0);
    }

    /**
     * The task captures the list reference, not a copy. A change made to that list before the task
     * runs is seen by the parent.
     */
    @Override
    public void showLimitedSchedules(@NotNull final List<? extends Schedule> excessSchedules, final boolean triggeredFromSchedules) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showLimitedSchedules(excessSchedules, triggeredFromSchedules);
            }
        }, 0);
    }

    @Override
    public void showNoDevicesFound(@NotNull final View.OnClickListener scanAgainListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showNoDevicesFound(scanAgainListener);
            }
        }, 0);
    }

    @Override
    public void showReachedPleaseWait() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showReachedPleaseWait();
            }
        }, 0);
    }

    @Override
    public void showReachingDevice() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showReachingDevice();
            }
        }, 0);
    }

    @Override
    public void showReachingSpeaker() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showReachingSpeaker();
            }
        }, 0);
    }

    /**
     * Same pattern: retryListener is captured and handed to the parent method on the main thread.
     */
    @Override
    public void showReadingFailMessage(@NotNull final View.OnClickListener retryListener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showReadingFailMessage(retryListener);
            }
        }, 0);
    }

    @Override
    public void showReadingSensor() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showReadingSensor();
            }
        }, 0);
    }

    @Override
    public void showReadingValuesSpinner() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showReadingValuesSpinner();
            }
        }, 0);
    }

    @Override
    public void showRestoringPleaseWait() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showRestoringPleaseWait();
            }
        }, 0);
    }

    @Override
    public void showSafeModeDetail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showSafeModeDetail();
            }
        }, 0);
    }

    @Override
    public void showSafeModeUnavailable() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showSafeModeUnavailable();
            }
        }, 0);
    }

    @Override
    public void showScanningForControllers() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showScanningForControllers();
            }
        }, 0);
    }

    @Override
    public void showScanningForMissingDevices() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showScanningForMissingDevices();
            }
        }, 0);
    }

    /**
     * retryCallBack is forwarded unchanged, so whatever the parent does with it runs in the queued
     * task.
     */
    @Override
    public void showSensorOutOfReach(@NotNull final View.OnClickListener retryCallBack) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showSensorOutOfReach(retryCallBack);
            }
        }, 0);
    }

    @Override
    public void showSpeakerOutOfReach() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showSpeakerOutOfReach();
            }
        }, 0);
    }

    @Override
    public void showStandaloneSensorCannotSaveByRAB() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showStandaloneSensorCannotSaveByRAB();
            }
        }, 0);
    }

    /**
     * Like every show method here, it returns before the parent method has run, so callers cannot
     * rely on the view having changed yet.
     */
    @Override
    public void showUnsavedChanges() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                UserMessage_
                        .super
                        .showUnsavedChanges();
            }
        }, 0);
    }

}
