/*
 * Serializable snapshot of one grid cell: its id, title, locator, on state, picture data, and the
 * flags GridAdapter reads to choose warnings and layout.
 */
package com.alvafen.app.group;

import com.alvafen.domain.ItemLocator;

import java.io.Serializable;

public class GridMemberItem implements Serializable{
	
	/**
	 * Public and also exposed through getters; id drives equality and the adapter's item ids.
	 */
	public long  id;
	public String title;
	String pictureID;
	ItemLocator itemLocator;
	boolean on;
	private String pictureLastUpdate;
	private boolean isScenable = false;
	private boolean mHasSchedules = false, isScheduleV2 = false;
	private boolean isGroup = false;

	
	public GridMemberItem(long id, String title, ItemLocator itemLocator, boolean on, String pictureID, String pictureLastUpdate, 
			boolean isScenable, boolean isScheduleV2, boolean mHasSchedules, boolean isGroup){
		
		this.id = id;
		this.title = title;
		this.itemLocator = itemLocator;
		this.on = on;
		this.pictureID = pictureID;
		this.pictureLastUpdate = pictureLastUpdate;
		this.isScenable = isScenable;
		this.isScheduleV2 = isScheduleV2;
		this.mHasSchedules = mHasSchedules;
		this.isGroup = isGroup;
	}
	
	@Override
	public boolean equals(Object o){
		// Equality is by id alone, and the argument is cast without a type check.
		return ((GridMemberItem) o).getId() == this.id;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public ItemLocator getItemLocator() {
		return itemLocator;
	}

	public boolean isOn() {
		return on;
	}
	
	public String getPictureID(){
		return pictureID;
	}
	
	/**
	 * Takes an int, which is widened to the long id field.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setItemLocator(ItemLocator itemLocator) {
		this.itemLocator = itemLocator;
	}

	public void setOn(boolean on) {
		this.on = on;
	}
	
	public String getPictureLastUpdate() {
		return pictureLastUpdate;
	}
	
	public boolean isScenable() {
		return isScenable;
	}
	
	public boolean isScheduleV2() {
		return isScheduleV2;
	}
	
	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}
	
	public boolean isGroup() {
		return isGroup;
	}
	
	public boolean hasSchedules() {
		return mHasSchedules;
	}
	
	
}
