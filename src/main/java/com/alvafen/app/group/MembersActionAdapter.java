package com.alvafen.app.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Lists the groups or scenes of an item. When the limit and the permission allow it, a trailing
 * create entry with id NEW_ITEM is added.
 */
@EBean
public class MembersActionAdapter
		extends BaseAdapter {

	@Bean
	protected AviOnSession session;

	@Bean
	protected PermissionsManager permissionsManager;
	
	@RootContext
	protected Context context;

	private List<OperableItem> operableItemList;

    private OperableItem operableItem; // Item whose groups or scenes are listed

	// For create option
	public static final int NEW_ITEM = -1;

	private boolean forResult;

	
	@Override
	public int getCount() {
		// setData must run before the adapter is used, because the list is null until then.
		return operableItemList.size();
	}

	@Override
	public OperableItem getItem(int position) {
		return operableItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Sets up adapter for groups or scenes
	 * 
	 * @param otherItemList
	 *            the list of items to show, it can be a list of groups or a
	 *            list of scenes.
	 * @param item
	 *            the item whose groups or scenes are listed, may be null.
	 * @param membersType
	 *            the type of listing (GROUP OR SCENE)
	 * @param forResult
	 *            flag to detect if the fragment call is for a result or for
	 *            navigation.
	 */
	public void setData(List<? extends OperableItem> otherItemList,
			OperableItem item,
			MembersActivity.MembersType membersType,
			boolean forResult) {
		// Entries are appended to this list below, so it must accept add.
		operableItemList = Lists.newArrayList(otherItemList);
		
        this.operableItem = item;
		this.forResult = forResult;
		
		// These are the scene defaults, replaced in the GROUP branch. In GROUP mode with no item
		// the limit is Integer.MAX_VALUE, so only the permission decides.
		int maxAllow = session.getCurrentLocation().getMaxScenes();
		boolean isCreateAllow = permissionsManager.isScenesCreateAvailable();
        boolean sceneLimitIsReached = false;
		
		if ( MembersActivity.MembersType.GROUP.equals(membersType) ) {
			maxAllow = operableItem != null
					? session.getMaxGroups((Device) operableItem) : Integer.MAX_VALUE;
			isCreateAllow = permissionsManager.isGroupCreateAvailable();
		} else {
            // Compares all scenes of the current location against the limit, not only the scenes
            // of this item.
            sceneLimitIsReached = session.getCurrentLocation().getScenes().size() >= session.getCurrentLocation().getMaxScenes();
		}

		// If number of items already in list is lower that the size allowed 
		// then add the New Item
		if ( getCount() < maxAllow && !sceneLimitIsReached && isCreateAllow ) {
			// The create entry goes after the real items. For example, a limit of 4 with 3 groups
			// gives 4 rows, and the last one is the create entry.
			if ( MembersActivity.MembersType.GROUP.equals(membersType) ) {
				operableItemList.add(new Group(NEW_ITEM));
			} else {
				operableItemList.add(new Scene(NEW_ITEM));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MembersActionItemView itemView;
		if ( convertView == null ) {
			itemView = MembersActionItemView_.build(context);
		} else {
			itemView = (MembersActionItemView) convertView;
		}

		itemView.bind(getItem(position), operableItem, forResult);
		return itemView;
	}
}
