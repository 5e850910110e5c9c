/*
 * Shows the members of a group or scene as a draggable grid backed by a GridAdapter over the
 * gridMemberItems argument. The grid has three columns, or four when the screen is bigger than
 * 720. With sceneLocator set, a tap on an included item opens its settings for that scene;
 * otherwise a tap on a device toggles its power over Bluetooth LE and redraws the grid. A long
 * press starts a drag carrying the item's locator and hides the cell until a drag-finish broadcast
 * arrives. The receiver and the event subscription are active between onStart and onStop.
 */
package com.alvafen.app.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.settings.activity.OperableItemSettingsActivity_;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.ScreenUtils;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;

@SuppressLint("ValidFragment")
@EFragment
public class GridMembersFragment extends Fragment implements Subscriber {
	private static String TAG =  GridMembersFragment.class.getSimpleName();
	
	// Grid columns
	private static int ADAPTER_COLUMNS_PHONE = 3;
	private static int ADAPTER_COLUMNS_TABLET = 4;
	
	/**
	 * Registered with this fragment from onStart to onStop, during which connection events reach
	 * onEventMainThread.
	 */
	private EventManager eventManager = new EventManager();
	
	//gestor de fragmentos hijo retenido, se restaura en onAttach
	private FragmentManager mRetainedChildFragmentManager;
	protected @Bean PermissionsManager permissionsManager;
	protected @Bean AviOnSession session;
	/**
	 * A null sceneLocator means the grid is not in scene mode, and onIncludedSection becomes the
	 * adapter's isMember flag.
	 */
	protected @FragmentArg ArrayList<GridMemberItem> gridMemberItems = Lists.newArrayList();
	protected @FragmentArg boolean onIncludedSection = false;
	protected @FragmentArg ItemLocator sceneLocator = null;

	/**
	 * Assigned in onCreateView, which must run before afterViews uses it.
	 */
	private GridView mGridView;
	private GridAdapter mGridAdapter;
	/**
	 * The cell hidden by the current drag; the finish broadcast makes it visible again.
	 */
	private View dragView;
	private boolean isDragging = false;
	
	/**
	 * Keeps the first child fragment manager so onAttach can put the same one back after the
	 * fragment is re-attached.
	 */
	private FragmentManager childFragmentManager() {
        if (mRetainedChildFragmentManager == null) {
            mRetainedChildFragmentManager = getChildFragmentManager();
        }
        return mRetainedChildFragmentManager;
    }
	
	@AfterViews
	public void afterViews() {
		// columns grid
		if(ScreenUtils.screenSizeBiggerThan(getActivity().getWindowManager(), 720))
			mGridView.setNumColumns(ADAPTER_COLUMNS_TABLET);
		else
			mGridView.setNumColumns(ADAPTER_COLUMNS_PHONE);
		
		// The adapter is built once and kept in a field, so a later afterViews call reuses it
		// together with its list.
		if(mGridAdapter == null){
			mGridAdapter = new GridAdapter(getActivity(), gridMemberItems, onIncludedSection, sceneLocator != null);
		}
		
		mGridView.setAdapter(mGridAdapter);
		if(sceneLocator != null){
			// Both branches start the same settings screen for the tapped item, so in scene mode
			// only onIncludedSection decides whether a tap does anything.
			mGridView.setOnItemClickListener( (p,v,pos, id) -> {
				Location location = session.getCurrentLocation();
				GridMemberItem item = (GridMemberItem) mGridAdapter.getItem(pos);
				// A missing current location or an unresolved locator yields an absent Optional.
				Optional<Item> optItem = Optional.fromNullable(location != null ?location.findItem(item.getItemLocator()) : null);

				if( optItem.isPresent() && optItem.get() instanceof HardwareDescriptorable) {
					if(onIncludedSection) 
						OperableItemSettingsActivity_
						.intent(getContext())
						.sceneLocator(sceneLocator)
						.locator(((GridMemberItem) mGridAdapter.getItem(pos)).getItemLocator())
						.start();
				} else {
					if(onIncludedSection) 
						OperableItemSettingsActivity_
						.intent(getContext())
						.sceneLocator(sceneLocator)
						.locator(((GridMemberItem) mGridAdapter.getItem(pos)).getItemLocator())
						.start();
				}
			});
		} else{
			// Toggles the device power on click
			mGridView.setOnItemClickListener( (p,v,pos, id) -> {

				Location location = session.getCurrentLocation();
				GridMemberItem item = (GridMemberItem) mGridAdapter.getItem(pos);
				Optional<Item> optItem = Optional.fromNullable(location != null ?location.findItem(item.getItemLocator()) : null);

				// Only Device items react; anything else found at the locator, or nothing at all,
				// leaves the tap ignored.
				if( optItem.isPresent() && optItem.get() instanceof Device) {
					if( !onIncludedSection) {
						// Outside the included section, the matching cell's on flag is flipped by
						// aviId so the redraw shows the new state.
						for (GridMemberItem loopItem : gridMemberItems) {
							if (loopItem.getId() == optItem.get().getAviId()) {
								loopItem.setOn(!loopItem.isOn());
								break;
							}
						}
					}

					Device device = (Device) optItem.get();
					device.toggle();
					// isOn is read after toggle, so the power command carries the new state.
					session.getBluetoothLeService().power(optItem.get().getAviId(), device.isOn());
					mGridAdapter.notifyDataSetChanged();
				}
			});
		}
		
		mGridView.setOnItemLongClickListener(new ItemLongClickListener());   
	}

	
	public List<GridMemberItem> getGridMemberItems() {
		return gridMemberItems;
	}
	
	@Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Runs only once a manager has been cached. The private field mChildFragmentManager is set
        // by reflection, and any failure is printed and ignored.
        if (mRetainedChildFragmentManager != null) {
            // Restore the last retained child fragment manager to the new created fragment
           try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, mRetainedChildFragmentManager);
        } catch (NoSuchFieldException e) {
        	e.printStackTrace();
        	
        } catch (IllegalAccessException e) {
        	e.printStackTrace();
        }  
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		View rootView = getActivity().getLayoutInflater().inflate(R.layout.members_grid, container, false);

		mGridView = (GridView) rootView.findViewById(R.id.gridView);
		return rootView;
	}
	
	/**
	 * Redraws the cells on every connection change, whether connected or not.
	 */
	public void onEventMainThread(ConnectionEvent event) {
		AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());   		   			
		updateAdapter();
	}

	@Override
	public void onResume(){
		super.onResume();
		// Refreshes the cells so they reflect state that changed while the fragment was not shown.
		updateAdapter();
	}

	@Override
	public void onStart() {
		super.onStart();
		eventManager.register(this);
		  
		// Registers drag receiver
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dragReceiver, new IntentFilter(MembersFragment.BROADCAST_DRAG));

	}

	@Override
	public void onStop() {
		super.onStop();
		eventManager.unregister(this);

		// Unregister drag receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dragReceiver);
	}
	
	/**
	 * Does nothing before afterViews creates the adapter.
	 */
	public void updateAdapter(){
		if(mGridAdapter != null)	
			mGridAdapter.notifyDataSetChanged();
	}
	 /**
	  * ItemLongClickListener for building shadow, adding the item locator
	  * to the drag clip data and starting a drag.
	  *
	  */
	 private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		 @Override
		 public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			 // In scene mode, an item that is neither scenable nor a group shows an update message
			 // and returns false, so the long press is not consumed and no drag starts.
			 GridMemberItem item = (GridMemberItem) mGridAdapter.getItem(position);
			 boolean isScenable = item.isScenable();
			 boolean isGroup = Item.Tag.GROUP.equals(item.getItemLocator().getTag());

			 if(sceneLocator != null && !isScenable && !isGroup) {
				 OperableItem opItem = session.getLocationsCopy().findOperableItem(((GridMemberItem) mGridAdapter.getItem(position)).getItemLocator());
				 OperableItemHelper.showMustUpdateMessage(getActivity(), getActivity().getSupportFragmentManager(),opItem);
				 return false;
			 } 

			 dragView = view;

			 view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

			 Intent intent = new Intent();
			 // The locator travels inside the clip's Intent under BROADCAST_DRAG_UNIT; the item id
			 // becomes the clip label and the cell view is the drag's local state.
			 intent.putExtra(MembersFragment.BROADCAST_DRAG_UNIT, ((GridMemberItem) mGridAdapter.getItem(position)).getItemLocator());
			 ClipData.Item dragItem = new ClipData.Item(intent);
			 
			 String[] clipDescription = new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN };
			 ClipData dragData = new ClipData(String.valueOf(id), clipDescription, dragItem);
			 View.DragShadowBuilder mDragShadowBuilder = new View.DragShadowBuilder(view);

			 view.startDrag(dragData, mDragShadowBuilder, view, 0);
			 isDragging = true;
			 // The cell stays hidden during the drag until the finish broadcast shows it again.
			 view.setVisibility(View.INVISIBLE);

			 return true;
		 }
	 }

	 // Members drag receiver
	 private BroadcastReceiver dragReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
			 // Stop drag
			 int drag_state = intent.getIntExtra(MembersFragment.BROADCAST_DRAG_ACTION, 0);
			 if(drag_state == MembersFragment.BROADCAST_DRAG_FINISH) 
				 if(dragView != null) 
					 dragView.setVisibility(View.VISIBLE);// Make item visible again
		
			 // Cleared on every broadcast, whatever the action.
			 isDragging = false;
		 }
	 };
}
