package com.calterex.csrmesh2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.calterex.csrmesh2.EntryState;

/**
 * This class represents tenant data.
 */
public final class Tenant implements Parcelable {
	/**
	 * The tenant name.  
	 */
	public String name;
    /**
     * The tenant e-mail address. 
     */
    public String email;
    
    /**
     *Tenant Status. 
     */
    public EntryState type;
    
    
    /**
     * Constructor used by CREATOR.
     * @param p the parcel.
     */
    public Tenant(Parcel p) {
    	// Read order matches writeToParcel: name, email, then the state ordinal.
    	name = p.readString();
    	email = p.readString();
        // Decoding by ordinal ties parcels to EntryState's constant order. An unknown int throws
        // ArrayIndexOutOfBoundsException.
        type= EntryState.values()[p.readInt()];
    }
    
	/** {@inheritDoc} */
	@Override
	public int describeContents() { return 0; }

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(name);
		p.writeString(email);
        // A null type throws NullPointerException here.
        p.writeInt(type.ordinal());
	}
	
	/**
	 * A CREATOR for Tenant objects.
	 */
	public static final Parcelable.Creator<Tenant> CREATOR =
			new Parcelable.Creator<Tenant>() {
		@Override
		public Tenant createFromParcel(Parcel in) {
			return new Tenant(in);
		}

		@Override
		public Tenant[] newArray(int size) {
			return new Tenant[size];
		}
	};
}
