/*
 * Parses a search response whose hits arrive in several separate arrays under a "results" object,
 * and flattens them into one list of SearchObject plus three paging values. The constructor does
 * all the work once. The three private helpers each swallow a missing or mistyped field and return
 * null, false or 0 instead, so one absent array never stops the others from being read. The
 * getters only expose what the constructor stored, and nothing in the class changes it afterward.
 */
package com.rennora.rennora.commands;

import com.rennora.rennora.model.SearchObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult {
   

    // arrays
    private ArrayList<SearchObject> results = new ArrayList<SearchObject>();

    public ArrayList<SearchObject> getResults() {
        return results;
    }

    /**
     * Filled from totalHitCount, currHitCount and haveMoreHits; each stays 0 or false when its key
     * is absent or its value can't be converted.
     */
    private int mTotalHintCount;
    private int mCurrentHintCount;
    private boolean mHasMoreHints;

    public int getTotalHintCount() {
        return mTotalHintCount;
    }

    public int getCurrentHintCount() {
        return mCurrentHintCount;
    }

    public boolean isHasMoreHints() {
        return mHasMoreHints;
    }

    private static final String FIELD_TOTAL_HIT_COUNT = "totalHitCount";// int
    public static final String FIELD_CURR_HIT_COUNT = "currHitCount";// int
    public static final String FIELD_HAVE_MORE_HITS = "haveMoreHits";// boolean

    private static final String FIELD_ALL_ORG_HITS = "allOrgsHits";// array
    private static final String FIELD_USERS_ORGS_HITS = "usersOrgsHits";// array
    private static final String FIELD_BUDDIES_BUDDIES = "buddiesBuddiesHits";// array
    public static final String FIELD_ALL_USERS_HITS = "allUsersHits";// array
    private static final String FIELD_USERS_BUDDIES_HITS = "usersBuddiesHits";// array
    private static final String ACTIVE_FLYERS_HITS = "activeFlyersHits"; //array
    private static final String FIELD_PAST_FLYER_HITS = "pastFlyersHits";
    private static final String FIELD_RESULTS = "results";//object

    public SearchResult(JSONObject jsonObject) {

        try {
            // getJSONObject throws when "results" is missing, which lands in the catch below and
            // leaves the list empty and the counts at their defaults.
            JSONObject result = jsonObject.getJSONObject(FIELD_RESULTS);

            if (result != null) {
                mTotalHintCount = getJsonInt(result, FIELD_TOTAL_HIT_COUNT);
                mCurrentHintCount = getJsonInt(result, FIELD_CURR_HIT_COUNT);
                mHasMoreHints = getJsonBoolean(result, FIELD_HAVE_MORE_HITS);

                // Arrays are appended in this order: allUsersHits, buddiesBuddiesHits,
                // pastFlyersHits, usersOrgsHits, allOrgsHits, usersBuddiesHits, activeFlyersHits.
                // For example, two allUsersHits entries and one allOrgsHits entry give a list of
                // three, with the users at index 0 and 1 and the org at 2. A missing key yields
                // null and is skipped.
                JSONArray userHitsArray = getJSONArray(result, FIELD_ALL_USERS_HITS);

                if (userHitsArray != null) {
                    for (int i = 0; i < userHitsArray.length(); i++) {
                        results.add(new SearchObject(
                                (JSONObject) userHitsArray.get(i)));
                    }
                }

                JSONArray buddiesBuddies = getJSONArray(result, FIELD_BUDDIES_BUDDIES);

                if (buddiesBuddies != null) {
                    for (int i = 0; i < buddiesBuddies.length(); i++) {
                        results.add(new SearchObject((JSONObject) buddiesBuddies
                                .get(i)));
                    }
                }

                JSONArray pastFlyersHits = getJSONArray(result, FIELD_PAST_FLYER_HITS);

                if (pastFlyersHits != null) {
                    for (int i = 0; i < pastFlyersHits.length(); i++) {
                        results.add(new SearchObject((JSONObject) pastFlyersHits
                                .get(i)));
                    }
                }

                JSONArray usersOrgHits = getJSONArray(result, FIELD_USERS_ORGS_HITS);

                if (usersOrgHits != null) {
                    for (int i = 0; i < usersOrgHits.length(); i++) {
                        results.add(new SearchObject((JSONObject) usersOrgHits
                                .get(i)));
                    }
                }

                JSONArray allOrgHits = getJSONArray(result, FIELD_ALL_ORG_HITS);

                if (allOrgHits != null) {
                    for (int i = 0; i < allOrgHits.length(); i++) {
                        results.add(new SearchObject((JSONObject) allOrgHits.get(i)));
                    }
                }

                JSONArray usersBuddiesHits = getJSONArray(result, FIELD_USERS_BUDDIES_HITS);

                if (usersBuddiesHits != null) {
                    for (int i = 0; i < usersBuddiesHits.length(); i++) {
                        results.add(new SearchObject(
                                (JSONObject) usersBuddiesHits.get(i)));
                    }
                }

                JSONArray activeFlyersHits = getJSONArray(result, ACTIVE_FLYERS_HITS);
                if (activeFlyersHits != null) {
                    for (int i = 0; i < activeFlyersHits.length(); i++) {
                        results.add(new SearchObject((JSONObject) activeFlyersHits.get(i)));
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException from get(i) part way through ends parsing here, so hits already
            // added stay in the list and later arrays are not read.
            e.printStackTrace();
        }
    }

    /**
     * Returns null rather than throwing when the key is missing or does not hold an array; it
     * catches every Exception, so callers only need a null check.
     */
    private JSONArray getJSONArray(JSONObject result, String fieldName) {
        JSONArray jsonArray = null;
        try {
            jsonArray = result.getJSONArray(fieldName);
        } catch (Exception e) {

        }
        return jsonArray;
    }

    /**
     * Returns false when the key is missing or its value can't be read as a boolean.
     */
    private boolean getJsonBoolean(JSONObject jsonObject, String fieldName) {
        boolean isSelected = false;
        try {
            isSelected = jsonObject.getBoolean(fieldName);
        } catch (JSONException e) {
        }
        return isSelected;
    }

    /**
     * Returns 0 for a missing or non-numeric value, so a count of 0 can mean either no hits or no
     * count in the response.
     */
    private int getJsonInt(JSONObject jsonObject, String fieldName) {
        int hitCount = 0;
        try {
            hitCount = jsonObject.getInt(fieldName);
        } catch (JSONException e) {
        }
        return hitCount;
    }

}
