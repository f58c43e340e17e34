/*
 * Collects profile fields for one user id that is fixed at construction. Every other field starts
 * null and is filled only by its setter, so a null getter result means the field was never set. No
 * setter validates or converts its input.
 */
package com.rennora.rennora.events;

import java.io.File;

import org.joda.time.DateTime;

public class EditProfileEvent extends BaseEvent {
    private final String mUserId;

    /**
     * CharSequence fields keep the reference the caller passes, without conversion to String.
     */
    private CharSequence mFirstName;
    private CharSequence mLastName;
    private CharSequence mBio;
    private CharSequence mAccessCode;
    /**
     * A boxed Boolean, so an unset value reads as null, distinct from false.
     */
    private Boolean mIsMale;
    /**
     * Set by setPhotoLocation and returned by getRandomPhotoName; the two methods have different
     * names but both use this one field.
     */
    private File mPhotoFileName;
    private CharSequence mPassword;
    private String mFacebookId;
    private DateTime mBirthdate;
    private CharSequence mEmail;

    public EditProfileEvent(String userId) {
        super();
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setFirstName(CharSequence firstName) {
        this.mFirstName = firstName;
    }

    public void setLastName(CharSequence lastName) {
        this.mLastName = lastName;
    }

    public void setBio(CharSequence bio) {
        this.mBio = bio;
    }

    public void setIsMale(Boolean isMale) {
        this.mIsMale = isMale;
    }

    public void setEmail(CharSequence text) {
        this.mEmail = text;
    }

    public void setPhotoLocation(File randomPhotoFileName) {
        this.mPhotoFileName = randomPhotoFileName;
    }

    public void setPassword(CharSequence password) {
        this.mPassword = password;
    }

    public void setFacebookId(String facebookId) {
        this.mFacebookId = facebookId;
    }

    public void setBirthdate(DateTime birthdate) {
        this.mBirthdate = birthdate;
    }

    public CharSequence getFirstName() {
        return mFirstName;
    }

    public CharSequence getLastName() {
        return mLastName;
    }

    public CharSequence getBio() {
        return mBio;
    }

    public Boolean isMale() {
        return mIsMale;
    }

    public CharSequence getAccessCode() {
        return mAccessCode;
    }

    public File getRandomPhotoName() {
        return mPhotoFileName;
    }

    public CharSequence getPassword() {
        return mPassword;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public DateTime getBirthdate() {
        return mBirthdate;
    }

    public void setAccessCode(CharSequence accessCode) {
        mAccessCode = accessCode;
    }

    public CharSequence getEmail() {
        return mEmail;
    }
}
