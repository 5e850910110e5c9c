/*
 * Concrete OTA view model that wires in its dependencies and turns most step methods into delayed
 * tasks on the main thread. Each constructor stores the context and optional root fragment, then
 * calls init_ to fill the inherited service fields. Each override queues a Runnable with
 * UiThreadExecutor.runTask, and that Runnable calls the superclass version after a fixed delay. As
 * a result, every step method returns at once and its work runs later on the UI thread.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.UiThreadExecutor;

public final class OTAUViewModel_ extends OTAUViewModel {

  /**
   * Context used by init_ to build every dependency; rebind replaces it.
   */
  private Context context_;

  private OTAUViewModel_(Context context) {
    super();
    context_ = context;
    // Dependencies are injected before the constructor returns, so an instance is ready to use as
    // soon as getInstance_ gives it back.
    init_();
  }

  public static OTAUViewModel_ getInstance_(Context context) {
    return new OTAUViewModel_(context);
  }

  /**
   * Fills the inherited fields from their getInstance_ factories. Fragment-aware factories receive
   * rootFragment_, which is still null when the context-only constructor is used.
   */
  private void init_() {
    application = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(context_);
    locationService = LocationService_.getInstance_(context_);
    hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
    firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
    aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
    scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
    bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
    context = context_;
  }

  /**
   * Points the object at a new context and runs init_ again, so every injected field is replaced
   * rather than only the context.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  @Override
  protected void acceptPairRequest(final BluetoothDevice device) {
    // Pairing is accepted 500 ms later on the UI thread; device is final so the Runnable can
    // capture it.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        // Calling through OTAUViewModel_.super runs the base implementation; calling the method
        // plainly would hit this override and queue itself again.
        OTAUViewModel_.super.acceptPairRequest(device);
      }
    }
    , 500);
  }

  @Override
  protected void checkForConnection() {
    // Runs the base connection check 3000 ms later.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.checkForConnection();
      }
    }
    , 3000);
  }

  @Override
  protected void checkForConnectionDelayed() {
    // The only task with a non-empty id, so UiThreadExecutor.cancelAll with that id can drop it
    // during its 60000 ms (one minute) wait.
    UiThreadExecutor.runTask("checkForConnection", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.checkForConnectionDelayed();
      }
    }
    , 60000);
  }

  @Override
  protected void dfuModeDelayed() {
    // The base dfuModeDelayed runs 10000 ms (ten seconds) after the call.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.dfuModeDelayed();
      }
    }
    , 10000);
  }

  @Override
  protected void disconnectGatAndTurnOffBle() {
    // The GATT disconnect and Bluetooth shutdown start 3000 ms later.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.disconnectGatAndTurnOffBle();
      }
    }
    , 3000);
  }

  @Override
  public void doIt() {
    // Starts the base process 500 ms after the call, so the caller returns first.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.doIt();
      }
    }
    , 500);
  }

  @Override
  protected void fetchToTarget() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.fetchToTarget();
      }
    }
    , 500);
  }

  @Override
  protected void finishOTAProcess() {
    // A delay of 0 still posts the work to the main thread instead of running it inline, so it
    // runs after the current UI message finishes.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.finishOTAProcess();
      }
    }
    , 0);
  }

  @Override
  public void onOtauStarted() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.onOtauStarted();
      }
    }
    , 0);
  }

  @Override
  protected void pauseBLEServiceOnBackground() {
    // Background pausing of the BLE service waits 2500 ms.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.pauseBLEServiceOnBackground();
      }
    }
    , 2500);
  }

  @Override
  protected void readNextCsBlock() {
    // Each next CS block read is queued as a separate UI task, which leaves other UI messages room
    // to run between block reads.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.readNextCsBlock();
      }
    }
    , 0);
  }

  @Override
  protected void refreshCacheAfterOTA() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.refreshCacheAfterOTA();
      }
    }
    , 0);
  }

  @Override
  protected void startDownloading() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.startDownloading();
      }
    }
    , 0);
  }

  @Override
  protected void turnOffBLE() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.turnOffBLE();
      }
    }
    , 0);
  }

  @Override
  protected void unpairAndFetch() {
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.unpairAndFetch();
      }
    }
    , 0);
  }

  @Override
  protected void unpairAndReconnect() {
    // Unpairing and reconnecting waits 3000 ms, like checkForConnection.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.unpairAndReconnect();
      }
    }
    , 3000);
  }

  @Override
  protected void waitAndConnectOTA() {
    // Waits 1000 ms before the base OTA connection attempt.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        OTAUViewModel_.super.waitAndConnectOTA();
      }
    }
    , 1000);
  }

  /**
   * Root fragment passed to the fragment-aware factories; null unless the two-argument factory was
   * used.
   */
  private Object rootFragment_;

  private OTAUViewModel_(Context context, Object rootFragment) {
    super();
    context_ = context;
    rootFragment_ = rootFragment;
    // rootFragment_ is assigned before init_ so the factories receive it.
    init_();
  }

  public static OTAUViewModel_ getInstance_(Context context, Object rootFragment) {
    return new OTAUViewModel_(context, rootFragment);
  }
}
