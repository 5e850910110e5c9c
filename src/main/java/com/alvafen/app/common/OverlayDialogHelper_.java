/*
 * Wraps OverlayDialogHelper so that each dialog operation is queued onto the main thread with a
 * fixed delay, and the completion callback runs on a background thread. Instances come only from
 * the two getInstance_ factories. Each factory builds a new object and fills the inherited title
 * and message strings from the context's resources; rebind swaps the context and reloads them.
 * Most dialog calls use a 0 ms delay. showScheduleApplyDialog waits 200 ms, processCompleted and
 * hideDialogWithTime wait 500 ms, and updateToGenericSavedDialogWithDelay waits 1000 ms. So the
 * order in which queued work reaches the parent depends on these delays as well as on call order.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alvafen.util.AnimatedSavingProgress;
import com.alvafen.util.Resource;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

/**
 * Subclass of OverlayDialogHelper that moves every overridden call onto another thread. Dialog
 * methods and clearReference run on the main thread, while callCallback runs on a background
 * thread. Each override returns at once and the parent logic runs later, so dialog state has not
 * changed yet when a call returns. Arguments are captured at call time and used only when the
 * queued task runs.
 */
public final class OverlayDialogHelper_
  extends OverlayDialogHelper
{

  /**
   * Source of the resources that init_ reads; rebind replaces it. It must be non-null before init_
   * runs, because init_ dereferences it at once.
   */
  private Context context_;
  /**
   * Set only through the two-argument factory, and left null for instances made with the
   * one-argument factory.
   */
  private Object rootFragment_;

  /**
   * context_ is assigned before init_ because init_ reads it to load the strings.
   */
  private OverlayDialogHelper_(Context context) {
    context_ = context;
    init_();
  }

  private OverlayDialogHelper_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  /**
   * Builds a new instance on every call, with no caching.
   */
  public static OverlayDialogHelper_ getInstance_(Context context) {
    return new OverlayDialogHelper_(context);
  }

  /**
   * Loads the four inherited text fields from string resources, so they follow the configuration
   * of context_ at the time of the call. If a string is missing from the resources, getString
   * throws Resources.NotFoundException.
   */
  private void init_() {
    Resources resources_ = context_.getResources();
    savingTitle = resources_.getString(com.alvafen.R.string.saving_title);
    savedTitle = resources_.getString(com.alvafen.R.string.changes_applied_title);
    saveErrorTitle = resources_.getString(com.alvafen.R.string.changes_applied_error_title);
    saveErrorMessage = resources_.getString(com.alvafen.R.string.save_message_fails);
  }

  /**
   * Queues the parent callCallback on BackgroundExecutor with a 500 ms delay. It runs on a worker
   * thread, so it has no ordering against the main-thread tasks below, even those with the same
   * 500 ms delay, such as hideDialogWithTime.
   */
  @Override
  protected void callCallback(final DialogCallback dialogCallback) {
    BackgroundExecutor.execute(
        new BackgroundExecutor.Task("", 500L, "") {
          @Override
          public void execute() {
            try {
              OverlayDialogHelper_.super.callCallback(dialogCallback);
            } catch (Throwable e) {
              // A throwable from the parent or the callback goes to the process-wide default
              // handler with the worker thread, so the failure surfaces as an uncaught exception
              // instead of staying inside the executor.
              Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
          }

        }
    );
  }

  @Override
  protected void clearReference() {
    // Runs at once when called on the main thread; otherwise it is queued there.
    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
      OverlayDialogHelper_.super.clearReference();
      return;
    }
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.clearReference();
      }
    }, 0L);
  }

  /**
   * The parent is entered about 500 ms after the call. hideDelayNoAnimation is passed through
   * unchanged, so any wait the parent takes from it comes on top of those 500 ms.
   */
  @Override
  public void hideDialogWithTime(final DialogCallback dialogCallback, final int hideDelayNoAnimation) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.hideDialogWithTime(dialogCallback, hideDelayNoAnimation);
      }
    }, 500L);
  }

  @Override
  public void processCompleted(final int fails, final String affectedItem) {
    // Uses a 500 ms delay, so it runs after a dialog shown 200 ms late (showScheduleApplyDialog).
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.processCompleted(fails, affectedItem);
      }
    }, 500L);
  }

  /**
   * Runs directly on the caller's thread, unlike the dialog methods. It reloads the four text
   * fields from the new context, while tasks that are already queued keep the arguments they
   * captured when posted.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  public void showAvidsRangeRequestDialog(final FragmentManager supportFragmentManager, final View.OnClickListener dismissOnClickListener) {
    // Tasks posted to the main thread with the same delay run in the order they were posted. A
    // chain of zero-delay calls, such as a show followed by its updates, therefore reaches the
    // parent in call order.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showAvidsRangeRequestDialog(supportFragmentManager, dismissOnClickListener);
      }
    }, 0L);
  }

  @Override
  public void showDeleteDialog(final FragmentManager fragmentManager, final String title) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showDeleteDialog(fragmentManager, title);
      }
    }, 0L);
  }

  @Override
  public void showGenericSavedDialog(final FragmentManager fragmentManager, final String savedTitle) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showGenericSavedDialog(fragmentManager, savedTitle);
      }
    }, 0L);
  }

  @Override
  public void showGenericSavingDialog(final FragmentManager fragmentManager) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showGenericSavingDialog(fragmentManager);
      }
    }, 0L);
  }

  /**
   * Posted with no delay, like the three claiming-dialog updates below. A show followed at once by
   * an update reaches the parent show first.
   */
  @Override
  public void showMultipleClaimingDialog(final FragmentManager fragmentManager, final int total) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showMultipleClaimingDialog(fragmentManager, total);
      }
    }, 0L);
  }

  @Override
  public void showRemoveWiredSensorDialog(final FragmentManager supportFragmentManager, final View.OnClickListener unclaimOnClickListener, final View.OnClickListener dismissOnClickListener) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showRemoveWiredSensorDialog(supportFragmentManager, unclaimOnClickListener, dismissOnClickListener);
      }
    }, 0L);
  }

  @Override
  public void showSavingDialog(final FragmentManager fragmentManager, final String title) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showSavingDialog(fragmentManager, title);
      }
    }, 0L);
  }

  @Override
  public void showSavingDialogNonCancelable(final FragmentManager fragmentManager, final String title) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showSavingDialogNonCancelable(fragmentManager, title);
      }
    }, 0L);
  }

  @Override
  public void showSavingStandaloneDialog(final FragmentManager supportFragmentManager) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showSavingStandaloneDialog(supportFragmentManager);
      }
    }, 0L);
  }

  @Override
  public void showSavingWithProgressStandaloneDialog(final FragmentManager supportFragmentManager) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showSavingWithProgressStandaloneDialog(supportFragmentManager);
      }
    }, 0L);
  }

  /**
   * Waits 200 ms. Example: called at t=0 with processCompleted right after, the dialog appears
   * near 200 ms and the completion runs near 500 ms. If processCompleted is instead called at t=0
   * and this at t=400, the completion runs at 500 but the dialog only at 600.
   */
  @Override
  public void showScheduleApplyDialog(final FragmentManager supportFragmentManager, final int items) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showScheduleApplyDialog(supportFragmentManager, items);
      }
    }, 200L);
  }

  /**
   * Unlike showScheduleApplyDialog, this shows with no delay, so a processCompleted issued right
   * after reaches the parent about 500 ms after the dialog.
   */
  @Override
  public void showScheduleEditDialog(final FragmentManager supportFragmentManager, final int items) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showScheduleEditDialog(supportFragmentManager, items);
      }
    }, 0L);
  }

  @Override
  public void showScheduleRemoveDialog(final FragmentManager supportFragmentManager, final int items) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showScheduleRemoveDialog(supportFragmentManager, items);
      }
    }, 0L);
  }

  @Override
  public void showScheduleRepairDialog(final FragmentManager supportFragmentManager) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showScheduleRepairDialog(supportFragmentManager);
      }
    }, 0L);
  }

  @Override
  public void showWakeUpForStandaloneConfigDialog(final FragmentManager supportFragmentManager, final View.OnLongClickListener onLongClickListener) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showWakeUpForStandaloneConfigDialog(supportFragmentManager, onLongClickListener);
      }
    }, 0L);
  }

  @Override
  public void showWakeUpForTestModeDialog(final FragmentManager supportFragmentManager, final View.OnLongClickListener onLongClickListener) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showWakeUpForTestModeDialog(supportFragmentManager, onLongClickListener);
      }
    }, 0L);
  }

  @Override
  public void updateAvidsRangeStatus(final Resource updateRangeStatus) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateAvidsRangeStatus(updateRangeStatus);
      }
    }, 0L);
  }

  @Override
  public void updateClaimingDialogToFail(final int totalError) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateClaimingDialogToFail(totalError);
      }
    }, 0L);
  }

  /**
   * Both counts are captured as passed. This class does not compare them with the total given to
   * showMultipleClaimingDialog.
   */
  @Override
  public void updateMultipleClaimingDialogToPartialSuccess(final int totalOk, final int totalError) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateMultipleClaimingDialogToPartialSuccess(totalOk, totalError);
      }
    }, 0L);
  }

  @Override
  public void updateMultipleClaimingDialogToSuccess() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateMultipleClaimingDialogToSuccess();
      }
    }, 0L);
  }

  @Override
  public void updateProgress(final AnimatedSavingProgress saveProgress) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateProgress(saveProgress);
      }
    }, 0L);
  }

  /**
   * Each call posts its own task, so rapid calls with current values 1, 2, 3 reach the parent one
   * by one in that order rather than being merged.
   */
  @Override
  public void updateProgressText(final int current) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateProgressText(current);
      }
    }, 0L);
  }

  /**
   * This no-argument form and the two-string form below both post with no delay, so mixed calls
   * reach the parent in call order.
   */
  @Override
  public void updateToGenericSaveErrorDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToGenericSaveErrorDialog();
      }
    }, 0L);
  }

  @Override
  public void updateToGenericSavedDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToGenericSavedDialog();
      }
    }, 0L);
  }

  /**
   * Waits 1000 ms, the longest delay in this class. Example: showGenericSavingDialog then this at
   * t=0 leaves the saving dialog up about one second before the parent applies the saved state. An
   * updateToGenericSaveErrorDialog called at t=200 would run near 200 and be followed by this one
   * near 1000.
   */
  @Override
  public void updateToGenericSavedDialogWithDelay(final String savedTitle) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToGenericSavedDialogWithDelay(savedTitle);
      }
    }, 1000L);
  }

  @Override
  public void updateToGenericSavingDialog() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToGenericSavingDialog();
      }
    }, 0L);
  }

  @Override
  public void updateToSavedStandaloneDialog(final FragmentManager supportFragmentManager) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToSavedStandaloneDialog(supportFragmentManager);
      }
    }, 0L);
  }

  @Override
  public void updateToSavingStandaloneDialog(final FragmentManager supportFragmentManager) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToSavingStandaloneDialog(supportFragmentManager);
      }
    }, 0L);
  }

  /**
   * Same as the one-argument factory, but also stores rootFragment in rootFragment_. It returns a
   * new instance on each call.
   */
  public static OverlayDialogHelper_ getInstance_(Context context, Object rootFragment) {
    return new OverlayDialogHelper_(context, rootFragment);
  }

  @Override
  public void processCompleted(final int fails) {
    // Uses a 500 ms delay, as the two-argument overload does.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.processCompleted(fails);
      }
    }, 500L);
  }

  @Override
  public void showGenericSavingDialog(final FragmentManager fragmentManager, final String title, final boolean cancelable) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showGenericSavingDialog(fragmentManager, title, cancelable);
      }
    }, 0L);
  }

  /**
   * bleSavingPleaseWait and cancelable are captured with the other arguments and reach the parent
   * unchanged when the task runs.
   */
  @Override
  public void showSavingDialog(final FragmentManager fragmentManager, final String title, final boolean bleSavingPleaseWait, final boolean cancelable) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showSavingDialog(fragmentManager, title, bleSavingPleaseWait, cancelable);
      }
    }, 0L);
  }

  @Override
  public void updateToGenericSaveErrorDialog(final String saveErrorTitle, final String saveErrorMessage) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToGenericSaveErrorDialog(saveErrorTitle, saveErrorMessage);
      }
    }, 0L);
  }

  @Override
  public void updateToGenericSavedDialog(final String savedTitle) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToGenericSavedDialog(savedTitle);
      }
    }, 0L);
  }

  /**
   * The widest of the three showGenericSavingDialog overloads. All three post with no delay, so
   * whichever is called first reaches the parent first.
   */
  @Override
  public void showGenericSavingDialog(final FragmentManager fragmentManager, final String title, final String message, final String saving, final boolean cancelable) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.showGenericSavingDialog(fragmentManager, title, message, saving, cancelable);
      }
    }, 0L);
  }

  /**
   * Posted with no delay, unlike updateToGenericSavedDialogWithDelay. If this is called after that
   * method, it still reaches the parent about a second earlier.
   */
  @Override
  public void updateToGenericSavedDialog(final String savedTitle, final String message) {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OverlayDialogHelper_.super.updateToGenericSavedDialog(savedTitle, message);
      }
    }, 0L);
  }

}
