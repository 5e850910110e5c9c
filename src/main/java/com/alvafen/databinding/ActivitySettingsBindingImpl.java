/*
 * Fills the view fields of ActivitySettingsBinding from one array of views found in the layout and
 * keeps four of them in step with ItemViewData.powerOnOff. A static table maps view ids to array
 * slots. The constructor reads the array, clears the tags of the views it drives and marks
 * everything dirty. setOperableitem, or setVariable, sets a dirty bit and requests a rebind, and
 * executeBindings later copies the flag into the selected state of the four views. mDirtyFlags is
 * the shared state, guarded by synchronizing on this.
 */
package com.alvafen.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.alvafen.app.settings.model.ItemViewData;
import com.alvafen.R;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Maps each view id without a binding expression to its slot; slots 0 to 4 are absent here
    // because those views are matched through their tags, which the constructor then clears.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.settingsHeader, 5);
    sViewsWithIds.put(R.id.onOffButtonGroups, 6);
    sViewsWithIds.put(com.alvafen.R.id.offPowerTextGroups, 7);
    sViewsWithIds.put(com.alvafen.R.id.offPowerIconGroups, 8);
    sViewsWithIds.put(com.alvafen.R.id.onPowerTextGroups, 9);
    sViewsWithIds.put(com.alvafen.R.id.onPowerIconGroups, 10);
    sViewsWithIds.put(R.id.mainSettingContainer, 11);
    sViewsWithIds.put(R.id.groupSettingsContainer, 12);
    sViewsWithIds.put(R.id.normalPresetContainer, 13);
    sViewsWithIds.put(R.id.presetSettingsContainerTitle, 14);
    sViewsWithIds.put(com.alvafen.R.id.normal_preset_header, 15);
    sViewsWithIds.put(R.id.normalPresetViewContainer, 16);
    sViewsWithIds.put(R.id.generalSettingsContainerTitle, 17);
    sViewsWithIds.put(R.id.operableItemTitle, 18);
    sViewsWithIds.put(R.id.generalSettingsContainer, 19);
    sViewsWithIds.put(R.id.uncommonSettingsContainerTitle, 20);
    sViewsWithIds.put(R.id.uncommonPresetContainer, 21);
    sViewsWithIds.put(com.alvafen.R.id.uncommonPresetSettingsContainerTitle, 22);
    sViewsWithIds.put(com.alvafen.R.id.uncommon_preset_header, 23);
    sViewsWithIds.put(R.id.uncommonPresetViewContainer, 24);
    sViewsWithIds.put(R.id.uncommonSettingsContainer, 25);
    sViewsWithIds.put(R.id.otherSettingsContainerTitle, 26);
    sViewsWithIds.put(R.id.otherSettingsContainer, 27);
    sViewsWithIds.put(R.id.advancedSettingsContainerTitle, 28);
    sViewsWithIds.put(R.id.advancedSettingsContainer, 29);
    sViewsWithIds.put(R.id.ConnectedSensorContainerTitle, 30);
    sViewsWithIds.put(R.id.connectedSensorContainer, 31);
  }
  // views
  @NonNull
  private final android.widget.RelativeLayout mboundView0;

  /**
   * Asks mapBindings for 32 slots, one for each index 0 to 31 used below, so adding a mapped view
   * means raising this count.
   */
  public ActivitySettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
  }
  private ActivitySettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Passes 0 as the local field count and hands over the array entries in the order the parent
    // constructor declares; each index must match its slot in sViewsWithIds or one of the
    // tag-matched slots 0 to 4.
    super(bindingComponent, root, 0
        , (android.widget.LinearLayout) bindings[30]
        , (android.widget.LinearLayout) bindings[29]
        , (android.widget.LinearLayout) bindings[28]
        , (android.widget.LinearLayout) bindings[31]
        , (android.widget.LinearLayout) bindings[19]
        , (android.widget.LinearLayout) bindings[17]
        , (android.widget.LinearLayout) bindings[12]
        , (android.widget.LinearLayout) bindings[11]
        , (android.widget.LinearLayout) bindings[13]
        , (android.widget.TextView) bindings[15]
        , (android.widget.LinearLayout) bindings[16]
        , (android.widget.RelativeLayout) bindings[3]
        , (android.widget.ImageView) bindings[8]
        , (android.widget.TextView) bindings[7]
        , (android.widget.RelativeLayout) bindings[4]
        , (android.widget.RelativeLayout) bindings[1]
        , (android.widget.LinearLayout) bindings[6]
        , (android.widget.ImageView) bindings[10]
        , (android.widget.TextView) bindings[9]
        , (android.widget.TextView) bindings[18]
        , (android.widget.LinearLayout) bindings[27]
        , (android.widget.LinearLayout) bindings[26]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.LinearLayout) bindings[14]
        , (com.alvafen.app.common.SettingsHeader) bindings[5]
        , (android.widget.LinearLayout) bindings[21]
        , (android.widget.TextView) bindings[23]
        , (android.widget.LinearLayout) bindings[22]
        , (android.widget.LinearLayout) bindings[24]
        , (android.widget.LinearLayout) bindings[25]
        , (android.widget.LinearLayout) bindings[20]
        );
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    // Clears the tags that mapBindings used to find these five views.
    this.mboundView0.setTag(null);
    this.offButtonGroups.setTag(null);
    this.onButtonGroups.setTag(null);
    this.onOffButton.setTag(null);
    this.powerIcon.setTag(null);
    // Registers this binding on the root so a later bind call on the same view can find it;
    // invalidateAll then schedules the first pass of executeBindings.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is the flag that belongs to no variable; any nonzero value lets the 0x3 check in
        // executeBindings pass, so all four views are refreshed even when mOperableitem is null.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // 5 is the id of the operableitem variable, the same id passed to notifyPropertyChanged; any
    // other id is ignored and reported as not set.
    if (5 == variableId) {
      setOperableitem((ItemViewData) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setOperableitem(@Nullable ItemViewData Operableitem) {
    // The field is written before the dirty bit is set, so the rebind that follows reads the new
    // item.
    this.mOperableitem = Operableitem;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // Notifies observers of property 5, after which requestRebind schedules executeBindings
    // instead of running it here.
    notifyPropertyChanged(5);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Takes and clears the dirty bits under the lock, so a setter call during the rest of this
    // pass sets fresh bits for the next pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // From mOperableitem
    boolean operableitemPowerOnOff = false;
    // Holds the negation of powerOnOff, so the two pairs of views always show opposite selected
    // states.
    boolean operableitemPowerOnOffPowerOffOff = false;
    com.alvafen.app.settings.model.ItemViewData operableitem = mOperableitem;

    // 0x3 covers both the item bit and the invalidate-all bit, so either one triggers the read.
    if ((dirtyFlags & 0x3L) != 0) {



        // A null item leaves powerOnOff false, so offButtonGroups and onOffButton end up
        // unselected while onButtonGroups and powerIcon end up selected.
        if (operableitem != null) {
            // read mOperableitem.powerOnOff
            operableitemPowerOnOff = operableitem.getPowerOnOff();
        }
        // read !mOperableitem.powerOnOff
      operableitemPowerOnOffPowerOffOff = !operableitemPowerOnOff;
    }
    // batch finished
    if ((dirtyFlags & 0x3L) != 0) {

      // With powerOnOff true, offButtonGroups and onOffButton become selected, and onButtonGroups
      // and powerIcon become unselected.
      this.offButtonGroups.setSelected(operableitemPowerOnOff);
      this.onButtonGroups.setSelected(operableitemPowerOnOffPowerOffOff);
      this.onOffButton.setSelected(operableitemPowerOnOff);
      this.powerIcon.setSelected(operableitemPowerOnOffPowerOffOff);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): operableitem
      flag 1 (0x2L): null
    flag mapping end*/
}
