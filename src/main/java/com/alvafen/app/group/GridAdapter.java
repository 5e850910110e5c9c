/*
 * Binds a list of GridMemberItem values to grid cells inflated from group_drag_item, reusing
 * recycled cells through a ViewHolder stored as the view's tag. Each bind sets the picture, the
 * title and the activated states from the item's on flag, and chooses the group or plain title
 * layout. It also shows a warning, an edit marker and a power icon according to the isMember and
 * editingScene flags passed to the constructor. The adapter reads the very list it was given, so
 * changes to that list, or a list swapped in with setItems, appear only after
 * notifyDataSetChanged.
 */
package com.alvafen.app.group;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.util.PictureMapper;

import java.util.List;

public class GridAdapter extends BaseAdapter {
	private static String TAG = GridAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	private List<GridMemberItem> items;
	private boolean isMember, editingScene;
	private Activity activity;

	/**
	 * isMember lights the border of items that are on and, together with editingScene, shows the
	 * edit marker; editingScene also picks the warning rule and hides the power icon.
	 */
	public GridAdapter(Activity activity, List<GridMemberItem> items, boolean isMember, boolean editingScene) {
		this.mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.activity = activity;
		this.items = items;
		this.isMember = isMember;
		this.editingScene = editingScene;
		
		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the item's own id, not from its position in the list.
		return items.get(position).getId();
	}
	
	/**
	 * Returns the adapter's live list, not a copy.
	 */
	public List<GridMemberItem> getItems(){
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Inflation and findViewById run only for a new cell; a recycled cell reuses the holder
		// found in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_drag_item, parent, false);

			viewHolder = new ViewHolder();
			
			viewHolder.gridBorder = convertView.findViewById(R.id.grid_border);
			viewHolder.bgLayout = convertView.findViewById(R.id.container);
			viewHolder.imageView = (RoundedImageView) convertView.findViewById(R.id.grid_item_image);
			viewHolder.alertImage = (ImageView) convertView.findViewById(R.id.alert_image);
			viewHolder.editImage = (ImageView) convertView.findViewById(R.id.editable_image);
			viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.item_device_image_progress);
			
			// shown for groups
			viewHolder.doulbeTextValueContainer = (LinearLayout) convertView.findViewById(R.id.double_value_container);
			viewHolder.textTitle = (TextView) convertView.findViewById(R.id.grid_item_label);
			viewHolder.itemTag = (TextView) convertView.findViewById(R.id.item_tag_label);
			
			// shown for everything else
			viewHolder.textTitleAlone = (TextView) convertView.findViewById(R.id.grid_item_label_name);
			viewHolder.powerIcon = (ImageView) convertView.findViewById(R.id.power_icon);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		GridMemberItem item = items.get(position);
		PictureMapper.setImage(null, viewHolder.imageView, viewHolder.progressBar, item.getPictureID(), item.getPictureLastUpdate());
		viewHolder.textTitle.setText(item.getTitle());
		// The border is activated only when the item is on and the grid shows members; the other
		// views follow the on flag alone.
		viewHolder.gridBorder.setActivated(item.isOn() && isMember);
		viewHolder.itemTag.setActivated(item.isOn());
		viewHolder.bgLayout.setActivated(item.isOn());
		viewHolder.textTitle.setActivated(item.isOn() );


		if(item.isGroup()) {
			viewHolder.doulbeTextValueContainer.setVisibility(View.VISIBLE);
			viewHolder.textTitleAlone.setVisibility(View.GONE);
			viewHolder.itemTag.setText(activity.getResources().getString(R.string.group_caps));
		} else {
			// INVISIBLE keeps the group container's space in the layout, while GONE on the lone
			// title in the group branch removes that title's space.
			viewHolder.doulbeTextValueContainer.setVisibility(View.INVISIBLE);
			viewHolder.textTitleAlone.setVisibility(View.VISIBLE);
			viewHolder.textTitleAlone.setText(item.getTitle());
		}
		
		// While editing a scene, a warning marks items that cannot join a scene. Otherwise it
		// marks items that have schedules which are not V2, or items with schedules when group
		// scheduling is unavailable. For example, an item with schedules, V2 true and the
		// permission granted gets no warning, while the same item without the permission gets one.
		boolean showWarning;
		if( editingScene) {
			showWarning = !item.isScenable();
		} else {
			showWarning = item.hasSchedules() &&  (!item.isScheduleV2() ||  !PermissionsManager_.getInstance_(activity).isGroupSchedulingAvailable()) ;
		}
		viewHolder.alertImage.setVisibility(showWarning ? View.VISIBLE: View.GONE);
		
		boolean showEditable = editingScene && isMember;
		viewHolder.editImage.setVisibility(showEditable ? View.VISIBLE: View.GONE);
		
		viewHolder.powerIcon.setVisibility(editingScene ? View.GONE: View.VISIBLE);
		// The drawable is the opposite of the state: an off item shows power_on_circle and an on
		// item shows power_off_circle.
		if(!item.isOn())
			viewHolder.powerIcon.setImageResource(R.drawable.power_on_circle);
		else
			viewHolder.powerIcon.setImageResource(R.drawable.power_off_circle);

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * Replaces the list without notifying, so call notifyDataSetChanged afterwards.
	 */
	public void setItems(List<GridMemberItem> items){
		this.items = items;
	}

	/**
	 * Caches every view that getView updates, so a recycled cell is bound without further lookups.
	 */
	public class ViewHolder {
		
		private View gridBorder, bgLayout;
		private RoundedImageView imageView;
		private ImageView alertImage, editImage;
		private ProgressBar progressBar;
		
		private TextView textTitle, itemTag;
		private LinearLayout doulbeTextValueContainer;
		
		private TextView textTitleAlone;
		private ImageView powerIcon;
	
	}
	
}
