/*
 * Models an interest with id, title, status, image fields and a coming-soon flag, built empty,
 * from a JSON object or from a Parcel. The JSON constructor reads fields up to the object's
 * END_OBJECT. It then registers the image timestamp with ProfileImageUtil under the interest's id.
 * A separate selected flag is set through setSelected. writeToParcel and readFromParcel must list
 * fields in the same order, and status and subcategory ids are not part of the Parcel form.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rennora.rennora.utils.ParcelUtil;
import com.rennora.rennora.utils.ProfileImageUtil;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class Interest implements Parcelable {
	private static final String FIELD_COMING_SOON = "comingSoon";
	private static final String FIELD_IMAGE_UPDATED_AT = "imageUpdatedAt";
	private static final String FIELD_IMAGE_BASE = "imageBase";
	private static final String FIELD_SUBCATEGORY_IDS = "subcategoryIds";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_ID = "id";
	private static final String FIELD_STATUS = "status";
	private static final String FIELD_LOW_RES_IMAGE = "lowResImage";

	private String mId;
	private String mTitle;
	private String mStatus;
	private boolean mSelected;
	private boolean mComingSoon;
	private List<Integer> mSubcategoryIds;
	private String mImageUpdatedAt;
	private String mImageBase;
	private String mLowResImage;

	public Interest() {}

	public Interest (Parcel in) {
		readFromParcel(in);
	}

    /**
     * The parser must sit inside the object, before its first field name. Each pass reads a name,
     * steps to its value and matches it. Unknown object or array values are skipped whole so their
     * inner END_OBJECT cannot end the loop early.
     */
    public Interest(JsonParser jp) throws IOException {
	    while (jp.nextToken() != JsonToken.END_OBJECT) {
		    String fieldName = jp.getCurrentName();
		    jp.nextToken();

		    if (TextUtils.equals(fieldName, FIELD_ID)) {
			    mId = jp.getText();
		    }
		    else if (TextUtils.equals(fieldName, FIELD_TITLE)) {
			    mTitle = jp.getText();
		    }
		    else if (TextUtils.equals(fieldName, FIELD_SUBCATEGORY_IDS)) {
			    // The ids are skipped, so mSubcategoryIds stays null.
			    jp.skipChildren();
		    }
		    else if (TextUtils.equals(fieldName, FIELD_COMING_SOON)) {
			    // Compares the token text, so a JSON true or the string "true" both give true;
			    // anything else, such as "TRUE" or 1, gives false.
			    mComingSoon = TextUtils.equals(jp.getText(), "true");
		    }
		    else if (TextUtils.equals(fieldName, FIELD_IMAGE_BASE)) {
			    mImageBase = jp.getText();
		    }
		    else if (TextUtils.equals(fieldName, FIELD_IMAGE_UPDATED_AT)) {
			    mImageUpdatedAt = jp.getText();
		    }
		    else if (TextUtils.equals(fieldName, FIELD_LOW_RES_IMAGE)) {
			    mLowResImage = jp.getText();
		    }
		    else if (TextUtils.equals(fieldName, FIELD_STATUS)) {
			    mStatus = jp.getText();
		    }
		    else if (jp.getCurrentToken() == JsonToken.START_OBJECT || jp.getCurrentToken() == JsonToken.START_ARRAY) {
			    jp.skipChildren();
		    }
	    }

	    // Runs after all fields are read; the id or timestamp is null here if the JSON lacked it.
	    ProfileImageUtil.addImageTimeStampToCache(mId, mImageUpdatedAt);
    }

	public void setSelected (boolean selected) {
		mSelected = selected;
	}

	public boolean isSelected () {
		return mSelected;
	}

	public boolean isComingSoon() {
		return mComingSoon;
	}

    public String getId() {
        return mId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

	public String getImageBase() {
		return mImageBase;
	}

	public String getImageUpdatedAt() {
		return mImageUpdatedAt;
	}

	public String getLowResImage() {
		return mLowResImage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		ParcelUtil.writeStringToParcel(parcel, mId);
		ParcelUtil.writeStringToParcel(parcel, mTitle);
		// Booleans travel as ints 1 or 0, and readFromParcel treats only 1 as true.
		parcel.writeInt(mComingSoon ? 1 : 0);
		ParcelUtil.writeStringToParcel(parcel, mImageBase);
		ParcelUtil.writeStringToParcel(parcel, mImageUpdatedAt);
		ParcelUtil.writeStringToParcel(parcel, mLowResImage);
		parcel.writeInt(mSelected ? 1 : 0);

	}

	/**
	 * Reads in exactly the order writeToParcel writes; mStatus and mSubcategoryIds keep their null
	 * defaults.
	 */
	public void readFromParcel(Parcel parcel) {
		mId = ParcelUtil.readStringFromParcel(parcel);
		mTitle = ParcelUtil.readStringFromParcel(parcel);
		mComingSoon = parcel.readInt() == 1;
		mImageBase = ParcelUtil.readStringFromParcel(parcel);
		mImageUpdatedAt = ParcelUtil.readStringFromParcel(parcel);
		mLowResImage = ParcelUtil.readStringFromParcel(parcel);
		mSelected = parcel.readInt() == 1;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Interest createFromParcel(Parcel in) {
			return new Interest(in);
		}

		@Override
		public Interest[] newArray(int size) {
			return new Interest[size];
		}
	};
}
