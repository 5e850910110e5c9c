/*
 * Subclass that performs the injection and view binding declared on TourActivity and builds
 * intents that start it. onCreate injects the adapter and runs afterInject before the parent's
 * onCreate, then inflates the layout. Each setContentView variant then notifies this activity,
 * which looks up the views, attaches the click handler and calls afterViews.
 */
package com.alvafen.app.tour;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alvafen.R;
import com.github.jrejaud.viewpagerindicator2.UnderlinePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TourActivity_ extends TourActivity implements BeanHolder, HasViews, OnViewChangedListener {
  /**
   * Receives the view-changed registration made in init_; notifyViewChanged on it triggers
   * onViewChanged.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  /**
   * Backs getBean and putBean and is keyed by class; a type that was never put returns null.
   */
  private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Makes this activity's notifier the current one so that the registration in init_ lands on
    // it. The previous notifier is restored after the parent's onCreate.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Inflating after the notifier is restored still reaches onViewChanged, because the
    // setContentView override calls this activity's own notifier directly.
    setContentView(R.layout.activity_tour);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The adapter is built with this activity as its context, so it exists before afterInject adds
    // the pages.
    tourAdapter = TourAdapter_.getInstance_(this, null);
    afterInject();
  }

  @Override
  public <T> T getBean(Class<T> type) {
    return ((T) beans_.get(type));
  }

  @Override
  public <T> void putBean(Class<T> type, T instance) {
    beans_.put(type, instance);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public void onViewChanged(HasViews hasViews) {
    // Each lookup returns null if the layout lacks that id, and the click handler is attached only
    // when the finish button is found.
    pager = ((ViewPager) hasViews.internalFindViewById(R.id.pager));
    finishButton = ((TextView) hasViews.internalFindViewById(R.id.finishButton));
    indicator = ((UnderlinePageIndicator) hasViews.internalFindViewById(R.id.indicator));
    {
      View view = this.finishButton;
      if (view != null) {
        view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            TourActivity_.this.clickFinishButton();
          }
        }
        );
      }
    }
    // Called last so that the parent sees every view field already assigned.
    afterViews();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  public static TourActivity_.IntentBuilder_ intent(Context context) {
    return new TourActivity_.IntentBuilder_(context);
  }

  public static TourActivity_.IntentBuilder_ intent(Fragment fragment) {
    return new TourActivity_.IntentBuilder_(fragment);
  }

  public static TourActivity_.IntentBuilder_ intent(androidx.fragment.app.Fragment fragment) {
    return new TourActivity_.IntentBuilder_(fragment);
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<TourActivity_.IntentBuilder_> {
    private Fragment fragment_;
    private androidx.fragment.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, TourActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment's host activity serves as the launching context.
      super(fragment.getActivity(), TourActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(androidx.fragment.app.Fragment fragment) {
      super(fragment.getActivity(), TourActivity_.class);
      fragmentSupport_ = fragment;
    }

    /**
     * Chooses how to launch: through the support fragment first, then the platform fragment, so
     * that fragment receives the result; otherwise through an Activity context. A plain Context
     * has no result channel, so it only starts the activity and the request code is ignored.
     */
    @Override
    public PostActivityStarter startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (fragment_!= null) {
          fragment_.startActivityForResult(intent, requestCode, lastOptions);
        } else {
          if (context instanceof Activity) {
            androidx.core.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
          } else {
            context.startActivity(intent, lastOptions);
          }
        }
      }
      return new PostActivityStarter(context);
    }
  }
}
