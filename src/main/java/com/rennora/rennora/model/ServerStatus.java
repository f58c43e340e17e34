/*
 * Holds server status values read once from a JSON object through JsonUtil and then exposed
 * read-only, since there are no setters.
 */
package com.rennora.rennora.model;

import com.rennora.rennora.utils.JsonUtil;

import org.json.JSONObject;

public class ServerStatus {
    private String mStatus;
    private int mInvitationsExpirationInDays;
    private String mServerPhoneNumber;
    private boolean mUsersCanInvite;
    private String mRequiredVersion;

    public ServerStatus(JSONObject jsonObject) {
        mStatus = JsonUtil.getJsonString(jsonObject, "status");
        // The invitation expiry is a whole number of days.
        mInvitationsExpirationInDays = JsonUtil.getJsonInt(jsonObject, "invitationsExpirationInDays");
        mServerPhoneNumber =  JsonUtil.getJsonString(jsonObject, "serverPhoneNumber");
        mUsersCanInvite =  JsonUtil.getJsonBoolean(jsonObject, "usersCanInvite");
        // The required version comes from the Android-specific key androidClientRequiredVersion.
        mRequiredVersion =  JsonUtil.getJsonString(jsonObject, "androidClientRequiredVersion");
    }

    public String getStatus() {
        return mStatus;
    }

    public int getInvitationsExpirationInDays() {
        return mInvitationsExpirationInDays;
    }

    public String getServerPhoneNumber() {
        return mServerPhoneNumber;
    }

    public boolean isUsersCanInvite() {
        return mUsersCanInvite;
    }

    public String getRequiredVersion() {
        return mRequiredVersion;
    }
}
