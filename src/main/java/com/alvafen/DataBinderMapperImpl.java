/*
 * Maps this app's layout resources to their binding classes. getDataBinder turns a layout resource
 * id into a local code through a static table, checks that the root view's tag equals the expected
 * "layout/<name>_0" string, and builds the matching binding. getLayoutId goes the other way, from
 * tag to resource id, and convertBrIdToString turns BR ids back into names. All lookup tables are
 * filled in static initializers, so they are complete before any lookup reads them.
 */
package com.alvafen;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.alvafen.databinding.ActivitySettingsBindingImpl;
import com.alvafen.databinding.CandlelightComponentBindingImpl;
import com.alvafen.databinding.ItemListBehaviorBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYSETTINGS = 1;

  private static final int LAYOUT_CANDLELIGHTCOMPONENT = 2;

  private static final int LAYOUT_ITEMLISTBEHAVIOR = 3;

  /**
   * SparseIntArray.get returns 0 for a missing key, so 0 means "not one of these layouts"; that is
   * why the local codes start at 1.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_settings, LAYOUT_ACTIVITYSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.candlelight_component, LAYOUT_CANDLELIGHTCOMPONENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_list_behavior, LAYOUT_ITEMLISTBEHAVIOR);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // The base-adapters library mapper is returned as the single dependency, so its layouts and
    // ids are resolved as well.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layoutId yields 0, skips the whole block and ends in return null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag is treated as an error rather than returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYSETTINGS: {
          // For example, activity_settings with tag "layout/activity_settings_0" builds
          // ActivitySettingsBindingImpl; any other tag throws and names the tag it received.
          if ("layout/activity_settings_0".equals(tag)) {
            return new ActivitySettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_CANDLELIGHTCOMPONENT: {
          if ("layout/candlelight_component_0".equals(tag)) {
            return new CandlelightComponentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for candlelight_component is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEMLISTBEHAVIOR: {
          if ("layout/item_list_behavior_0".equals(tag)) {
            return new ItemListBehaviorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_list_behavior is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag gives 0, the same result as an unknown tag.
    if (tag == null) {
      return 0;
    }
    // For example, "layout/candlelight_component_0" gives R.layout.candlelight_component; the null
    // check keeps the unboxing from failing on unknown tags.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Only the first view's tag is checked, and no layout here has a multi-view case, so every
    // path that does not throw returns null.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An id outside 0 to 5 is not in the table and gives null.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * The nested holder classes build their tables only when they are first used.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(6);

    static {
      // These entries repeat the BR constants, so each id converts back to its field name.
      sKeys.put(0, "_all");
      sKeys.put(1, "behavior");
      sKeys.put(2, "candlelightBindingItem");
      sKeys.put(3, "handler");
      sKeys.put(4, "locator");
      sKeys.put(5, "operableitem");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/activity_settings_0", com.alvafen.R.layout.activity_settings);
      sKeys.put("layout/candlelight_component_0", com.alvafen.R.layout.candlelight_component);
      sKeys.put("layout/item_list_behavior_0", com.alvafen.R.layout.item_list_behavior);
    }
  }
}
