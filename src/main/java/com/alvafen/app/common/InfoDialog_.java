/*
 * Subclass of the info dialog that injects its arguments and permissions manager and wires its
 * buttons. onCreate installs this fragment's view notifier, reads title, hardware descriptor,
 * check-up flag, sensor parent and info type from the arguments, and obtains the permissions
 * manager before the parent's onCreate. onCreateView inflates the info layout when the parent
 * supplies no view, and onViewCreated fires the notifier so onViewChanged attaches click handlers
 * to the refresh, sync and dismiss views and then calls afterViews. The builder stores each value
 * in the arguments bundle under the matching key constant.
 */
package com.alvafen.app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.domain.HardwareDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InfoDialog_
  extends InfoDialog
  implements BeanHolder, HasViews, OnViewChangedListener
{

  /**
   * Argument keys shared by the builder, which writes them, and injectFragmentArguments_, which
   * reads them.
   */
  public final static String TITLE_ARG = "title";
  public final static String HARDWARE_DESCRIPTOR_ARG = "hardwareDescriptor";
  public final static String SHOULD_DISPLAY_CHECK_UP_ARG = "shouldDisplayCheckUp";
  public final static String SENSOR_PARENT_ARG = "sensorParent";
  public final static String INFO_TYPE_ARG = "infoType";
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private final Map<Class<?> , Object> beans_ = new HashMap<Class<?> , Object>();
  private View contentView_;

  /**
   * Yields null whenever no content view exists, before onCreateView or after onDestroyView.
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
    // Registration in init_ targets this fragment's notifier, and the previous notifier is
    // restored after the parent's onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectFragmentArguments_();
    permissionsManager = PermissionsManager_.getInstance_(getActivity());
  }

  /**
   * Only keys present in the bundle overwrite fields; the rest keep their defaults. Each value is
   * looked up by its key and cast to the type the builder stored.
   */
  private void injectFragmentArguments_() {
    Bundle args = getArguments();
    if (args!= null) {
      if (args.containsKey(TITLE_ARG)) {
        title = args.getString(TITLE_ARG);
      }
      if (args.containsKey(HARDWARE_DESCRIPTOR_ARG)) {
        hardwareDescriptor = ((HardwareDescriptor) args.getSerializable(HARDWARE_DESCRIPTOR_ARG));
      }
      if (args.containsKey(SHOULD_DISPLAY_CHECK_UP_ARG)) {
        // The builder stores the flag as a serializable Boolean, so it is read back the same way.
        shouldDisplayCheckUp = ((Boolean) args.getSerializable(SHOULD_DISPLAY_CHECK_UP_ARG));
      }
      if (args.containsKey(SENSOR_PARENT_ARG)) {
        sensorParent = ((SensorData) args.getSerializable(SENSOR_PARENT_ARG));
      }
      if (args.containsKey(INFO_TYPE_ARG)) {
        infoType = ((InfoType) args.getSerializable(INFO_TYPE_ARG));
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The parent's view is used if it has one; otherwise the info layout is inflated without
    // attaching it to container.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.info_dialog_layout, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing it makes internalFindViewById return null until the next onCreateView.
    contentView_ = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static FragmentBuilder_ builder() {
    return new FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Views are looked up as plain View because only click handling is needed; a missing id leaves
    // that control without a handler.
    View button_refresh = hasViews.internalFindViewById(com.alvafen.R.id.button_refresh);
    View button_sync = hasViews.internalFindViewById(com.alvafen.R.id.button_sync);
    View dismiss = hasViews.internalFindViewById(com.alvafen.R.id.dismiss);
    if (button_refresh!= null) {
      button_refresh.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          InfoDialog_.this.button_refresh();
        }
      });
    }
    if (button_sync!= null) {
      button_sync.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          InfoDialog_.this.button_sync();
        }
      });
    }
    if (dismiss!= null) {
      dismiss.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          InfoDialog_.this.dismiss();
        }
      });
    }
    // Runs after the handlers are attached.
    afterViews();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, InfoDialog>
  {


    @Override
    public InfoDialog build() {
      // The new fragment receives the builder's bundle through setArguments, and onCreate reads it
      // back.
      InfoDialog_ fragment_ = new InfoDialog_();
      fragment_.setArguments(args);
      return fragment_;
    }

    public FragmentBuilder_ title(String title) {
      args.putString(TITLE_ARG, title);
      return this;
    }

    public FragmentBuilder_ hardwareDescriptor(HardwareDescriptor hardwareDescriptor) {
      args.putSerializable(HARDWARE_DESCRIPTOR_ARG, hardwareDescriptor);
      return this;
    }

    public FragmentBuilder_ shouldDisplayCheckUp(Boolean shouldDisplayCheckUp) {
      args.putSerializable(SHOULD_DISPLAY_CHECK_UP_ARG, shouldDisplayCheckUp);
      return this;
    }

    public FragmentBuilder_ sensorParent(SensorData sensorParent) {
      args.putSerializable(SENSOR_PARENT_ARG, sensorParent);
      return this;
    }

    public FragmentBuilder_ infoType(InfoType infoType) {
      args.putSerializable(INFO_TYPE_ARG, infoType);
      return this;
    }
  }
}
