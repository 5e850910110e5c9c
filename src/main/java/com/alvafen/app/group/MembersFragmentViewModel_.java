/*
 * Subclass of MembersFragmentViewModel that fills its collaborator fields and moves five of its
 * operations off the calling thread. Each static getInstance_ builds a new object whose
 * constructor stores the context (and, optionally, a root fragment) and then calls init_, so every
 * field is set before the instance is returned. The overridden methods pass the parent's
 * implementation to BackgroundExecutor as a task. They return at once, and any Throwable goes to
 * the default uncaught-exception handler rather than back to the caller.
 */
package com.alvafen.app.group;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.changes.AvidsRangesManager_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class MembersFragmentViewModel_
  extends MembersFragmentViewModel
{
  private MembersFragmentViewModel_(Context context) {
      context_ = context;
      init_();
  }

  ;
  private MembersFragmentViewModel_(Context context, Object rootFragment) {
      context_ = context;
      rootFragment_ = rootFragment;
      init_();
  }

  ;
  private Context context_;
  private Object rootFragment_;

  public static MembersFragmentViewModel_ getInstance_(Context context) {
      return new MembersFragmentViewModel_(context);
  }

  ;

  public static MembersFragmentViewModel_ getInstance_(Context context, Object rootFragment) {
      return new MembersFragmentViewModel_(context, rootFragment);
  }

  ;

  /**
   * context_ and rootFragment_ must already be set when this runs. With the single-argument
   * constructor, rootFragment_ stays null and is passed as null to the three helpers that take it.
   */
  private void init_() {
      this.application = AviOnApplication_.getInstance();
      this.session = AviOnSession_.getInstance_(context_);
      this.locationService = LocationService_.getInstance_(context_);
      this.hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
      this.firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
      this.scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
      this.aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
      this.avidsRangesManager = AvidsRangesManager_.getInstance_(context_);
  }

  /**
   * Replaces every injected collaborator, not just the context: init_ asks each factory again with
   * the new context, while rootFragment_ keeps its earlier value.
   */
  public void rebind(Context context) {
      context_ = context;
      init_();
  }

  /**
   * Returns before the parent's confirmChanges has run, so callers cannot assume the changes are
   * applied when this call returns.
   */
  public void confirmChanges() {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


          public void execute() {
              try {
                  MembersFragmentViewModel_.super.confirmChanges();
              } catch (Throwable e) {
                  // A failure on the background thread cannot reach the caller, so it is handed to
                  // the process-wide default handler.
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }

      });
  }

  public void saveCopyToFinal() {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


          public void execute() {
              try {
                  MembersFragmentViewModel_.super.saveCopyToFinal();
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }

      });
  }

  protected void sendBLEMessage() {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


          public void execute() {
              try {
                  MembersFragmentViewModel_.super.sendBLEMessage();
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }

      });
  }

  /**
   * candidate is final so the anonymous task can capture it; the parent's method gets the same
   * Long, including null.
   */
  public void updateGroupRanges(final Long candidate) {
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


          public void execute() {
              try {
                  MembersFragmentViewModel_.super.updateGroupRanges(candidate);
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }

      });
  }

  @Override
  protected void updateModel() {
      // Unlike the other wrappers, this task waits 200 ms before the parent's updateModel runs on
      // the background executor.
      BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200, "") {


          public void execute() {
              try {
                  MembersFragmentViewModel_.super.updateModel();
              } catch (Throwable e) {
                  Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
              }
          }

      });
  }

}
