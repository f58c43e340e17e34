/*
 * Parcelable profile data: id, image base and update stamp, an editable full name and bio, and a
 * starting flyer.
 */
package com.rennora.rennora.model;

import android.os.Parcelable;

public interface Profile extends Parcelable {
    String getId();

    String getImageBase();

    String getImageUpdateAt();

    String getFullName();

    void setFullName(String fullName);

    void setStartingFlyer(Flyer flyer);

    Flyer getStartingFlyer();

    String getBio();

    void setBio(String bio);
}
