/*
 * Carries one image search hit, a thumbnail URL and a full URL, as a Parcelable so it can pass
 * between Android components. writeToParcel and readFromParcel handle the two strings in the same
 * order, thumbnail first. CREATOR relies on that order when rebuilding a result through the Parcel
 * constructor.
 */
package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.rennora.rennora.utils.ParcelUtil;

public class ImageSearchResult implements Parcelable {
	public String thumbnailUrl;
	public String url;

	public ImageSearchResult(String thumbnailUrl, String url) {
		this.thumbnailUrl = thumbnailUrl;
		this.url = url;
	}

	public ImageSearchResult(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match readFromParcel; swapping these lines would swap the two URLs on
	 * the receiving side.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int i) {
		ParcelUtil.writeStringToParcel(parcel, thumbnailUrl);
		ParcelUtil.writeStringToParcel(parcel, url);
	}

	public void readFromParcel(Parcel parcel) {
		this.thumbnailUrl = ParcelUtil.readStringFromParcel(parcel);
		this.url = ParcelUtil.readStringFromParcel(parcel);
	}

	public static final Parcelable.Creator<ImageSearchResult> CREATOR = new Parcelable.Creator<ImageSearchResult>() {
		@Override
		public ImageSearchResult createFromParcel(Parcel in) {
			return new ImageSearchResult(in);
		}

		@Override
		public ImageSearchResult[] newArray(int size) {
			return new ImageSearchResult[size];
		}
	};
}
