/*
 * A Profile that holds only a full name and an invite code. The other Profile getters return null,
 * and setBio and setStartingFlyer do nothing, so callers must cope with null id, bio, image and
 * flyer values. The Parcel form writes the full name first, then the invite code.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rennora.rennora.utils.ParcelUtil;

public class InvitedBuddy implements Profile {
	private String mInviteCode;
	private String mFullName;

	public InvitedBuddy(String inviteCode, String fullName) {
		mInviteCode = inviteCode;
		mFullName = fullName;
	}

	public InvitedBuddy(Parcel parcel) {
		readFromParcel(parcel);
	}

	@Override
	public String getFullName() {
		return mFullName;
	}

	@Override
	public String getImageBase() {
		return null;
	}

	@Override
	public String getImageUpdateAt() {
		return null;
	}

	/**
	 * There is no id, so code keyed on profile ids gets null here.
	 */
	@Override
	public String getId() {
		return null;
	}

	@Override
	public String getBio() {
		return null;
	}

	@Override
	public void setBio(String bio) {

	}

	@Override
	public void setFullName(String name) {
		mFullName = name;
	}

	@Override
	public void setStartingFlyer(Flyer flyer) {
	}

	@Override
	public Flyer getStartingFlyer() {
		return null;
	}

	public String getInviteCode() {
		return mInviteCode;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    /**
     * The name comes before the code, the reverse of the constructor's argument order;
     * writeToParcel must keep the same order.
     */
    public void readFromParcel(Parcel parcel) {
	    mFullName = ParcelUtil.readStringFromParcel(parcel);
        mInviteCode = ParcelUtil.readStringFromParcel(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
	    ParcelUtil.writeStringToParcel(parcel, mFullName);
        ParcelUtil.writeStringToParcel(parcel, mInviteCode);
    }

    public static final Parcelable.Creator<InvitedBuddy> CREATOR = new Parcelable.Creator<InvitedBuddy>() {
        @Override
        public InvitedBuddy createFromParcel(Parcel in) {
            return new InvitedBuddy(in);
        }

        @Override
        public InvitedBuddy[] newArray(int size) {
            return new InvitedBuddy[size];
        }
    };
}
