package com.facebook;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the Facebook SDK 3.x stand-in, not a class of the SDK: the Facebook account signed in
 * on this device (its Graph profile and its friends), set by whoever runs the app, as the device's
 * contacts are. None is set by default. The Session stand-in signs in with it, and each access
 * token issued stays tied to the account it was issued for; a backend asks userIdForToken where
 * the real one would ask the Graph API.
 */
public final class DeviceAccount {
    private static JSONObject sProfile;
    private static List<JSONObject> sFriends;
    private static final Map<String, JSONObject> sTokenProfiles = new HashMap<String, JSONObject>();
    private static final Map<String, List<JSONObject>> sTokenFriends = new HashMap<String, List<JSONObject>>();

    private DeviceAccount() {
    }

    /** Signs this account in on the device: profile holds id, name, first_name, last_name, email, gender, birthday. */
    public static synchronized void signIn(JSONObject profile, List<JSONObject> friends) {
        sProfile = profile;
        sFriends = new ArrayList<JSONObject>(friends);
    }

    public static synchronized void signOut() {
        sProfile = null;
        sFriends = null;
    }

    /** The id of the Facebook user the token was issued for, or null for a token never issued. */
    public static synchronized String userIdForToken(String token) {
        JSONObject profile = sTokenProfiles.get(token);
        return profile == null ? null : profile.optString("id", null);
    }

    /** A new access token for the account signed in on the device, or null when none is. */
    static synchronized String issueToken() {
        if (sProfile == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        sTokenProfiles.put(token, sProfile);
        sTokenFriends.put(token, sFriends);
        return token;
    }

    static synchronized JSONObject profile(String token) {
        return token == null ? null : sTokenProfiles.get(token);
    }

    static synchronized List<JSONObject> friends(String token) {
        return token == null ? null : sTokenFriends.get(token);
    }
}
