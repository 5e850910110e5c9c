/*
 * Subclass of the firmware status dialog that fills in its dependencies, arguments and views, and
 * moves work between threads. onCreate installs this fragment's view notifier, reads the item
 * locator from the arguments, obtains the products manager, session and REST client, and calls
 * afterInject. onCreateView inflates the layout when the parent supplies none, and onViewCreated
 * fires the notifier so onViewChanged binds widgets, attaches click handlers and calls afterViews.
 * downloadFirmware and getProducts run the parent logic on a background executor, while
 * onDownloadFinished and onProductsRefreshError post the parent logic to the main thread. The
 * builder packs the item locator into the fragment arguments.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.RestAPI_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FirmwareStatusDialog_
  extends FirmwareStatusDialog
  implements BeanHolder, HasViews, OnViewChangedListener
{

  public final static String ITEM_LOCATOR_ARG = "itemLocator";
  /**
   * Collects this fragment's view listeners; onViewCreated fires it once the content view exists.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Bean registry keyed by class; getBean returns null for any class never passed to putBean.
   */
  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
  private View contentView_;

  /**
   * Returns null before onCreateView or after onDestroyView, so lookups in onViewChanged then
   * yield null widgets rather than throwing.
   */
  @Override
  public <T extends View> T internalFindViewById(int id) {
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public <T> T getBean(Class<T> clazz) {
    return ((T) beans_.get(clazz));
  }

  @Override
  public <T> void putBean(Class<T> clazz, T bean) {
    beans_.put(clazz, bean);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swap in this fragment's notifier so the registration inside init_ lands on it, then restore
    // the previous one afterwards so other components keep theirs.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    // Dependencies and arguments are injected before the parent's onCreate, so its code already
    // sees them.
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    productsManager = ProductsManager_.getInstance_(getActivity());
    session = AviOnSession_.getInstance_(getActivity());
    restClient = new RestAPI_(getActivity());
    afterInject();
  }

  /**
   * Fields keep their current values when there are no arguments or the key is absent.
   */
  private void injectFragmentArguments_() {
    Bundle args = getArguments();
    if (args!= null) {
      if (args.containsKey(ITEM_LOCATOR_ARG)) {
        itemLocator = ((ItemLocator) args.getSerializable(ITEM_LOCATOR_ARG));
      }
    }
  }

  @Override
  protected void downloadFirmware() {
    // The parent download runs off the main thread; anything it throws goes to the default
    // uncaught exception handler instead of being lost inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          FirmwareStatusDialog_.super.downloadFirmware();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  protected void getProducts() {
    // Same pattern as downloadFirmware: the parent product fetch runs in the background and its
    // failures reach the default uncaught exception handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


      @Override
      public void execute() {
        try {
          FirmwareStatusDialog_.super.getProducts();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    }
    );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent's view wins; the firmware status layout is inflated, not attached to container,
    // only when the parent returns null.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.firmware_status_dialog_layout, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    // Clearing the content view and every bound widget lets the destroyed view hierarchy be
    // released while the fragment instance lives on; onViewChanged binds them again on the next
    // onViewCreated.
    super.onDestroyView();
    contentView_ = null;
    currentFWTitle = null;
    currentFWValue = null;
    dismissButton = null;
    latestFWTitle = null;
    latestFWValue = null;
    mainActionButton = null;
    message = null;
    refreshButton = null;
    spinner = null;
  }

  @Override
  protected void onDownloadFinished(final boolean success) {
    // Posts the parent's completion handling to the main thread, since it can be reached from the
    // background download; success is final so the runnable can capture it.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        FirmwareStatusDialog_.super.onDownloadFinished(success);
      }
    }
    , 0);
  }

  @Override
  protected void onProductsRefreshError() {
    // The refresh error handling is likewise posted to the main thread rather than run on the
    // caller's thread.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        FirmwareStatusDialog_.super.onProductsRefreshError();
      }
    }
    , 0);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Triggers onViewChanged now that internalFindViewById can search the new content view.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Any id missing from the layout leaves its field null.
    message = ((TextView) hasViews.internalFindViewById(com.alvafen.R.id.message));
    spinner = ((ProgressBar) hasViews.internalFindViewById(R.id.spinner));
    currentFWTitle = ((TextView) hasViews.internalFindViewById(R.id.current_fw_title));
    currentFWValue = ((TextView) hasViews.internalFindViewById(R.id.current_fw_value));
    latestFWTitle = ((TextView) hasViews.internalFindViewById(R.id.latest_fw_title));
    latestFWValue = ((TextView) hasViews.internalFindViewById(R.id.latest_fw_value));
    mainActionButton = ((Button) hasViews.internalFindViewById(R.id.main_action_button));
    refreshButton = ((Button) hasViews.internalFindViewById(R.id.refresh_button));
    dismissButton = ((Button) hasViews.internalFindViewById(R.id.dismiss_button));
    // Click handlers are attached only to buttons that were found.
    if (mainActionButton!= null) {
      mainActionButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          FirmwareStatusDialog_.this.mainActionButtonClick();
        }
      });
    }
    if (refreshButton!= null) {
      refreshButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          FirmwareStatusDialog_.this.refreshButtonClick();
        }
      });
    }
    if (dismissButton!= null) {
      dismissButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          FirmwareStatusDialog_.this.dismissButtonClick();
        }
      });
    }
    // afterViews runs last, so every widget field and listener is already set when it starts.
    afterViews();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, FirmwareStatusDialog>
  {


    @Override
    public FirmwareStatusDialog build() {
      FirmwareStatusDialog_ fragment_ = new FirmwareStatusDialog_();
      // Arguments reach the fragment through setArguments and are read back in onCreate via
      // injectFragmentArguments_.
      fragment_.setArguments(args);
      return fragment_;
    }

    public FragmentBuilder_ itemLocator(ItemLocator itemLocator) {
      args.putSerializable(ITEM_LOCATOR_ARG, itemLocator);
      return this;
    }
  }
}
