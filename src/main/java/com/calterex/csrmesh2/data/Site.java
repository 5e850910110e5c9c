package com.calterex.csrmesh2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calterex.csrmesh2.EntryStatus;
import com.calterex.internal.mesh.client.api.model.SiteInfoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents site data.
 */
public final class Site implements Parcelable {
	/**
	 * The site name.  
	 */
	public String name;
    /**
     * The site description. 
     */
    public String description;
    
    /**
	 * The site Status. 
	 */
    public EntryStatus type;
    
    /**
     * An array list of SiteInfoObject objects for the site. 
     */
    public List<SiteInfoObject> groups = new ArrayList<SiteInfoObject>();
    
    /**
     * Constructor used by CREATOR.
     * @param p the parcel.
     */
    public Site(Parcel p) {
    	// Fields are read in the same order writeToParcel writes them. Changing one side alone
    	// shifts every later field.
    	name = p.readString();
    	description = p.readString();
        // The int is an EntryStatus ordinal, so reordering that enum changes decoded values. An
        // out-of-range int throws ArrayIndexOutOfBoundsException.
        type= EntryStatus.values()[p.readInt()];
        
    	groups = p.readArrayList(SiteInfoObject.class.getClassLoader());
    }
    
	/** {@inheritDoc} */
	@Override
	public int describeContents() { return 0; }

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(name);
		p.writeString(description);
        // A null type throws NullPointerException here.
        p.writeInt(type.ordinal());
		p.writeList(groups);
	}
	
	/**
	 * A CREATOR for Site objects.
	 */
	public static final Parcelable.Creator<Site> CREATOR =
			new Parcelable.Creator<Site>() {
		@Override
		public Site createFromParcel(Parcel in) {
			return new Site(in);
		}

		@Override
		public Site[] newArray(int size) {
			return new Site[size];
		}
	};
}
