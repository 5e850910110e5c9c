/*
 * Builds the overlay fragment from its arguments and wires up its views. FragmentBuilder_ writes
 * each option into an argument Bundle under the key constants and returns this subclass. onCreate
 * then copies the keys that are present into the base fields, onCreateView supplies the layout,
 * and onViewCreated triggers onViewChanged, which looks up the views, attaches click handlers and
 * then calls afterViews. onDestroyView drops the view references. Overrides of display methods
 * post the base call to the main thread, some after a fixed delay.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alvafen.R;
import com.alvafen.util.Resource;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Fragment subclass that reads the fragment arguments, binds the overlay views and clicks, and
 * posts the UI-thread methods to the main thread.
 */
public final class OverlayDialog_
    extends OverlayDialog
    implements HasViews, OnViewChangedListener
{
    /**
     * These Bundle keys are shared by the builder setters and injectFragmentArguments_. A key that
     * differs between the two means the value is never read, and the field keeps its initial
     * value.
     */
    public final static String OVERLAY_TYPE_ARG = "overlayType";
    public final static String ITEM_NAME_ARG = "itemName";
    public final static String TOTAL_ITEMS_ARG = "totalItems";
    public final static String TITLE_ARG_ARG = "titleArg";
    public final static String MESSAGE_ARG_ARG = "messageArg";
    public final static String DESCRIPTION_ARG_ARG = "descriptionArg";
    public final static String ACTION_PROGRESS_ARG_ARG = "actionProgressArg";
    public final static String BLE_SAVING_PLEASE_WAIT_ARG = "bleSavingPleaseWait";
    public final static String IS_CANCELABLE_ARG = "isCancelable";
    /**
     * Collects this fragment's view-changed listener. notifyViewChanged in onViewCreated calls it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView. It is null before that and after onDestroyView, and then
     * internalFindViewById returns null for every id.
     */
    private View contentView_;

    /**
     * Returns a new builder on each call, so options set on one builder never carry over into
     * another dialog.
     */
    public static OverlayDialog_.FragmentBuilder_ builder() {
        return new OverlayDialog_.FragmentBuilder_();
    }

    /**
     * The cast to T is unchecked, so asking for the wrong view type fails with ClassCastException
     * where the result is assigned, not here. Also returns null when the id is not in the layout.
     */
    public<T extends View > T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one, so the listener registered in init_
        // attaches to it. Restoring the previous notifier afterwards leaves whatever was current
        // before unchanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Arguments are injected before super.onCreate, so the fields are already set when the
        // base onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, which onCreate has just made this
        // fragment's own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    /**
     * Only keys that are present overwrite a field, so an option the builder never set keeps the
     * base class's initial value. A key stored with a null String does overwrite its field with
     * null. When there is no arguments Bundle at all, nothing changes.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(OVERLAY_TYPE_ARG)) {
                // getSerializable returns the stored OverlayType. A value of another type under
                // this key would throw ClassCastException here.
                overlayType = ((OverlayType) args_.getSerializable(OVERLAY_TYPE_ARG));
            }
            if (args_.containsKey(ITEM_NAME_ARG)) {
                itemName = args_.getString(ITEM_NAME_ARG);
            }
            if (args_.containsKey(TOTAL_ITEMS_ARG)) {
                totalItems = args_.getInt(TOTAL_ITEMS_ARG);
            }
            if (args_.containsKey(TITLE_ARG_ARG)) {
                titleArg = args_.getString(TITLE_ARG_ARG);
            }
            if (args_.containsKey(MESSAGE_ARG_ARG)) {
                messageArg = args_.getString(MESSAGE_ARG_ARG);
            }
            if (args_.containsKey(DESCRIPTION_ARG_ARG)) {
                descriptionArg = args_.getString(DESCRIPTION_ARG_ARG);
            }
            if (args_.containsKey(ACTION_PROGRESS_ARG_ARG)) {
                actionProgressArg = args_.getString(ACTION_PROGRESS_ARG_ARG);
            }
            if (args_.containsKey(BLE_SAVING_PLEASE_WAIT_ARG)) {
                bleSavingPleaseWait = args_.getBoolean(BLE_SAVING_PLEASE_WAIT_ARG);
            }
            if (args_.containsKey(IS_CANCELABLE_ARG)) {
                isCancelable = args_.getBoolean(IS_CANCELABLE_ARG);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class gets the first chance to supply a view. overlay_dialog_layout is inflated
        // only when it returns null, with attachToRoot false because the fragment manager adds the
        // view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.overlay_dialog_layout, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // A fragment can outlive its view, for example on the back stack. So contentView_ and
        // every bound view field are cleared, which stops them holding the old hierarchy. Code
        // that touches these fields from now on sees null until onViewChanged binds a new view.
        super.onDestroyView();
        contentView_ = null;
        title = null;
        message = null;
        saving = null;
        imgheader = null;
        image = null;
        close = null;
        unclaim = null;
        wakeUpText = null;
        wakeUpText2Lines = null;
        broken_controller = null;
        closeFull = null;
        discard = null;
        unclaiming = null;
        configuring = null;
        progress = null;
        spinner = null;
        centerTitle = null;
        messageTitle = null;
        centerMessage = null;
        dismissButton = null;
        dismissOverlay = null;
        retryButton = null;
        retryContainer = null;
        savingProgressContainer = null;
        savingProgressTimeLeft = null;
        savingProgressValue = null;
        bottom_actions = null;
        overlayClaimProgress = null;
        legacyLayout = null;
        titleClaimProgressText = null;
        messageClaimProgressText = null;
        centerMessageClaimProgressText = null;
        progressClaim = null;
        cancelClaimProgressButton = null;
        optionDismissClaimButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on the registered listener, here this fragment, after the base class
        // has handled the new view. contentView_ is already set, so the lookups succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Each lookup gives null when its id is absent from the inflated layout, so a layout without
     * an id leaves that field null instead of failing.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        this.title = ((TextView) hasViews.internalFindViewById(R.id.title));
        this.message = ((TextView) hasViews.internalFindViewById(R.id.message));
        this.saving = ((TextView) hasViews.internalFindViewById(R.id.saving));
        this.imgheader = ((ImageView) hasViews.internalFindViewById(R.id.imgheader));
        this.image = ((ImageView) hasViews.internalFindViewById(R.id.image));
        this.close = ((TextView) hasViews.internalFindViewById(R.id.close));
        this.unclaim = ((TextView) hasViews.internalFindViewById(R.id.unclaim));
        this.wakeUpText = ((TextView) hasViews.internalFindViewById(R.id.wake_up_text));
        this.wakeUpText2Lines = ((TextView) hasViews.internalFindViewById(R.id.wake_up_text_2_lines));
        this.broken_controller = ((TextView) hasViews.internalFindViewById(R.id.broken_controller));
        this.closeFull = ((TextView) hasViews.internalFindViewById(R.id.close_full));
        this.discard = ((TextView) hasViews.internalFindViewById(R.id.discard));
        this.unclaiming = ((TextView) hasViews.internalFindViewById(R.id.unclaiming));
        this.configuring = ((TextView) hasViews.internalFindViewById(R.id.configuring));
        this.progress = ((ProgressBar) hasViews.internalFindViewById(R.id.progress));
        this.spinner = ((ProgressBar) hasViews.internalFindViewById(R.id.spinner));
        this.centerTitle = ((TextView) hasViews.internalFindViewById(R.id.center_title));
        this.messageTitle = ((TextView) hasViews.internalFindViewById(R.id.message_title));
        this.centerMessage = ((TextView) hasViews.internalFindViewById(R.id.center_message));
        this.dismissButton = ((Button) hasViews.internalFindViewById(R.id.dismiss_failed));
        this.dismissOverlay = ((Button) hasViews.internalFindViewById(R.id.dismiss_overlay));
        this.retryButton = ((Button) hasViews.internalFindViewById(R.id.retry));
        this.retryContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.retry_container));
        this.savingProgressContainer = ((ConstraintLayout) hasViews.internalFindViewById(R.id.saving_update_container));
        this.savingProgressTimeLeft = ((TextView) hasViews.internalFindViewById(R.id.progress_saving_description));
        this.savingProgressValue = ((TextView) hasViews.internalFindViewById(R.id.progress_saving_value));
        this.bottom_actions = ((LinearLayout) hasViews.internalFindViewById(R.id.bottom_actions));
        this.overlayClaimProgress = (hasViews.internalFindViewById(R.id.overlay_claim_progress));
        this.legacyLayout = (hasViews.internalFindViewById(R.id.legacy_layout));
        this.titleClaimProgressText = ((TextView) hasViews.internalFindViewById(R.id.title_claim_progress));
        this.messageClaimProgressText = ((TextView) hasViews.internalFindViewById(R.id.message_claim_progress));
        this.centerMessageClaimProgressText = ((TextView) hasViews.internalFindViewById(R.id.center_message_claim_progress));
        this.progressClaim = ((ProgressBar) hasViews.internalFindViewById(R.id.progress_claim));
        this.cancelClaimProgressButton = ((TextView) hasViews.internalFindViewById(R.id.cancel_claim_progress));
        this.optionDismissClaimButton = ((TextView) hasViews.internalFindViewById(R.id.option_dismiss_claim));
        // Click handlers are attached only to views that exist. Each forwards to the base method
        // of the same name through OverlayDialog_.this.
        View broken_controller_ = hasViews.internalFindViewById(R.id.broken_controller);
        if (broken_controller_!= null) {
            broken_controller_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.broken_controller();
                }
            });
        }
        View close_ = hasViews.internalFindViewById(R.id.close);
        if (close_!= null) {
            close_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.close();
                }
            });
        }
        View close_full_ = hasViews.internalFindViewById(R.id.close_full);
        if (close_full_!= null) {
            close_full_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.closeFull();
                }
            });
        }
        View discard_ = hasViews.internalFindViewById(R.id.discard);
        if (discard_!= null) {
            discard_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.discard();
                }
            });
        }
        // The dismiss_failed view is both bound to dismissButton and given the dismiss_failed
        // handler, so the field and the click target are the same view.
        View dismiss_failed_ = hasViews.internalFindViewById(R.id.dismiss_failed);
        if (dismiss_failed_!= null) {
            dismiss_failed_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.dismiss_failed();
                }
            });
        }
        View dismiss_overlay_ = hasViews.internalFindViewById(R.id.dismiss_overlay);
        if (dismiss_overlay_!= null) {
            dismiss_overlay_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.dismiss_overlay();
                }
            });
        }
        View retry_ = hasViews.internalFindViewById(R.id.retry);
        if (retry_!= null) {
            retry_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.retry();
                }
            });
        }
        // Like the other handlers, this one is skipped when the layout has no unclaim view, and
        // clicking does nothing in that case.
        View unclaim_ = hasViews.internalFindViewById(R.id.unclaim);
        if (unclaim_!= null) {
            unclaim_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OverlayDialog_.this.unclaim();
                }
            });
        }
        // Runs last, after every field and handler is in place. afterViews can read any bound
        // view, and a listener it sets on one of these views replaces the one set here.
        afterViews();
    }

    /**
     * Posted to the main thread rather than run inline, so it can be called from any thread. The
     * listener reaches the base method when the main looper gets to the task, not before this call
     * returns.
     */
    @Override
    public void overrideCloseOnClickListener(final View.OnClickListener listener) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.overrideCloseOnClickListener(listener);
            }

        }, 0L);
    }

    @Override
    public void overrideDismissListener(final View.OnClickListener listener) {
        // Same posting with no delay. The base method swaps the dismiss listener only once the
        // main thread runs the task.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.overrideDismissListener(listener);
            }

        }, 0L);
    }

    @Override
    public void overrideMessage(final String newMessage) {
        // The new text reaches the base overrideMessage on the main thread, after this call has
        // returned.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.overrideMessage(newMessage);
            }

        }, 0L);
    }

    @Override
    public void overrideTitle(final String newMessage) {
        // Same posting as overrideMessage, but the text goes to the base overrideTitle.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.overrideTitle(newMessage);
            }

        }, 0L);
    }

    @Override
    public void overrideUnclaimOnClickListener(final View.OnClickListener listener) {
        // The listener is captured and applied on the main thread, so a click that comes before
        // the task runs still reaches the previous handler.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.overrideUnclaimOnClickListener(listener);
            }

        }, 0L);
    }

    @Override
    protected void processCompletedDelayed(final int failedItems) {
        // Delayed by 100 ms: called at t = 0, the base method runs on the main thread at t ≥ 100
        // ms. processCompleted, by contrast, posts with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.processCompletedDelayed(failedItems);
            }

        }, 100L);
    }

    @Override
    public void setImageOnLongClickListener(final View.OnLongClickListener listener) {
        // The long-click listener is handed to the base method on the main thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.setImageOnLongClickListener(listener);
            }

        }, 0L);
    }

    @Override
    public void setupViewDelayed() {
        // Waits 200 ms, twice the delay of processCompletedDelayed, so when both are posted at the
        // same moment, the completion handling runs first.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.setupViewDelayed();
            }

        }, 200L);
    }

    @Override
    public void updateAvidsRequestStatus(final Resource resource) {
        // The resource is captured as passed and handed to the base method on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.updateAvidsRequestStatus(resource);
            }

        }, 0L);
    }

    @Override
    public void processCompleted(final int failedItems) {
        // Unlike processCompletedDelayed, it is posted with delay 0, so it runs on the main
        // thread's next turn. failedItems is copied at call time.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OverlayDialog_.super.processCompleted(failedItems);
            }

        }, 0L);
    }

    /**
     * Gathers options in the inherited args Bundle. Setters return the builder for chaining, and a
     * repeated setter overwrites the earlier value under the same key.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<OverlayDialog_.FragmentBuilder_, OverlayDialog>
    {


        @Override
        public OverlayDialog build() {
            // Creates this subclass, not a plain OverlayDialog, so the argument injection and view
            // binding take effect. The arguments are set here, before the fragment is attached.
            OverlayDialog_ fragment_ = new OverlayDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public OverlayDialog_.FragmentBuilder_ overlayType(OverlayType overlayType) {
            // OverlayType is stored as a Serializable and read back with getSerializable in
            // injectFragmentArguments_.
            args.putSerializable(OVERLAY_TYPE_ARG, overlayType);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ itemName(String itemName) {
            args.putString(ITEM_NAME_ARG, itemName);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ totalItems(int totalItems) {
            // totalItems is stored as an int. If it is left unset, the key is absent and the field
            // keeps its initial value.
            args.putInt(TOTAL_ITEMS_ARG, totalItems);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ titleArg(String titleArg) {
            args.putString(TITLE_ARG_ARG, titleArg);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ messageArg(String messageArg) {
            args.putString(MESSAGE_ARG_ARG, messageArg);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ descriptionArg(String descriptionArg) {
            args.putString(DESCRIPTION_ARG_ARG, descriptionArg);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ actionProgressArg(String actionProgressArg) {
            args.putString(ACTION_PROGRESS_ARG_ARG, actionProgressArg);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ bleSavingPleaseWait(boolean bleSavingPleaseWait) {
            // A boolean left unset is not stored, so the dialog keeps the base class's own initial
            // value rather than false.
            args.putBoolean(BLE_SAVING_PLEASE_WAIT_ARG, bleSavingPleaseWait);
            return this;
        }

        public OverlayDialog_.FragmentBuilder_ isCancelable(boolean isCancelable) {
            // Read back with getBoolean under IS_CANCELABLE_ARG, and only when this setter was
            // called.
            args.putBoolean(IS_CANCELABLE_ARG, isCancelable);
            return this;
        }

    }

}
