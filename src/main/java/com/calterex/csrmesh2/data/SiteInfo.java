package com.calterex.csrmesh2.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents site data.
 */
public class SiteInfo implements Parcelable {
	/**
	 * The site name.  
	 */
	public String name;
    /**
     * The site labels. 
     */
    public List<String> labels = new ArrayList<String>();
    
    /**
     * Constructor used by CREATOR.
     * @param p the parcel.
     */
    public SiteInfo(Parcel p) {
    	 // Must read the name and then the labels, the order writeToParcel writes them.
    	 name = p.readString();
         // Replaces the default empty list with the list read from the parcel.
         labels = p.readArrayList(String.class.getClassLoader());
    }
    
	/** {@inheritDoc} */
	@Override
	public int describeContents() { return 0; }

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		 p.writeString(name);
         // Writing the labels after the name keeps the constructor's read order valid.
         p.writeList(labels);
	}
	
	/**
	 * A CREATOR for SiteInfo objects.
	 */
	public static final Parcelable.Creator<SiteInfo> CREATOR =
			new Parcelable.Creator<SiteInfo>() {
		@Override
		public SiteInfo createFromParcel(Parcel in) {
			return new SiteInfo(in);
		}

		@Override
		public SiteInfo[] newArray(int size) {
			return new SiteInfo[size];
		}
	};
}
