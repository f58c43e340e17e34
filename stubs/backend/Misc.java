/*
 * Part of the stand-in for the Rennora REST backend (see BackendServer): server status,
 * interests, notifications, viewed objects, reports, feedback, tracking, and the search broker's
 * name_search and type_ahead_search, served from the same server.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Misc {
    private static final List<String> DEFAULT_SEARCH_TYPES =
            Arrays.asList("usersBuddies", "activeFlyers", "buddiesBuddies", "pastFlyers", "allUsers");
    private static final List<String> BUCKETS =
            Arrays.asList("usersBuddies", "buddiesBuddies", "allUsers", "allOrgs", "activeFlyers", "pastFlyers");

    private final BackendServer mServer;

    Misc(BackendServer server) {
        mServer = server;
    }

    boolean handle(Request r) throws IOException, JSONException {
        if (r.is("GET", "v2/serverStatus")) {
            JSONObject status = new JSONObject();
            status.put("status", "ok");
            status.put("invitationsExpirationInDays", 30);
            status.put("serverPhoneNumber", mServer.mServerPhoneNumber);
            status.put("usersCanInvite", true);
            status.put("androidClientRequiredVersion", mServer.mRequiredAndroidVersion);
            r.ok(status);
        } else if (r.is("GET", "v2/interests")) {
            r.ok(new JSONObject().put("results", new JSONArray(mServer.mInterests)));
        } else if (r.is("GET", "v2/users/*/notifications")) {
            if (r.needViewer()) {
                if (!r.arg(0).equals(r.mViewer)) {
                    r.error(403, "FORBIDDEN", "These are someone else's notifications.");
                } else {
                    notifications(r);
                }
            }
        } else if (r.is("POST", "v2/viewedObjects")) {
            if (r.needViewer()) {
                Set<String> viewed = mServer.viewedBy(r.mViewer);
                for (String key : new String[] {"viewedDiscussionPosts", "viewedFlyers", "viewedEvents"}) {
                    viewed.addAll(BackendServer.idList(r.json().opt(key)));
                }
                r.ok(new JSONObject());
            }
        } else if (r.is("POST", "v2/reports")) {
            if (r.needViewer()) {
                report(r);
            }
        } else if (r.is("POST", "v2/feedback")) {
            String message = BackendServer.str(r.json(), "message");
            if (message == null) {
                r.error(400, "EMPTY_FEEDBACK", "Please write a message.");
            } else {
                JSONObject feedback = new JSONObject();
                feedback.put("message", message);
                feedback.putOpt("email", BackendServer.str(r.json(), "email"));
                feedback.putOpt("userId", r.mViewer);
                feedback.put("createdAt", BackendServer.date(BackendServer.now()));
                mServer.mFeedback.add(feedback);
                r.ok(new JSONObject());
            }
        } else if (r.is("POST", "v2/trackViewFacebookPost") || r.is("POST", "v2/trackViewTwitterPost")
                || r.is("POST", "v2/trackInviteFacebookBuddies")) {
            String name = r.mSegments[1];
            mServer.mTracking.put(name, mServer.getTrackCount(name) + 1);
            r.ok(new JSONObject());
        } else if (r.is("GET", "search/broker/name_search") || r.is("GET", "search/broker/type_ahead_search")) {
            search(r);
        } else {
            return false;
        }
        return true;
    }

    private void notifications(Request r) throws IOException, JSONException {
        Long newerThan = BackendServer.parseDate(r.query("newerThan"));
        Set<String> viewed = mServer.viewedBy(r.mViewer);
        JSONArray events = new JSONArray();
        List<JSONObject> stored = mServer.mEvents.get(r.mViewer);
        for (int i = stored == null ? -1 : stored.size() - 1; i >= 0; i--) {
            JSONObject event = new JSONObject(stored.get(i).toString());
            long time = BackendServer.parseDate(event.getString("eventTime"), 0);
            if ((newerThan == null || time > newerThan)
                    && !mServer.mAccountsApi.blocked(r.mViewer, event.optString("userId"))) {
                event.put("viewed", viewed.contains(event.getString("id")));
                events.put(event);
            }
        }
        // Follow requests are computed from the open ones, so accepted or withdrawn ones go away.
        List<Accounts.Account> requesters = mServer.mAccountsApi.incoming(r.mViewer);
        JSONArray buddyRequests = new JSONArray();
        for (int i = requesters.size() - 1; i >= 0; i--) {
            Accounts.Account requester = requesters.get(i);
            long time = mServer.mAccountsApi.requestedAt(requester.mId, r.mViewer);
            if (newerThan != null && time <= newerThan) {
                continue;
            }
            String imageBase = mServer.mAccountsApi.imageBase(requester);
            JSONObject event = new JSONObject();
            event.put("id", "r-" + requester.mId);
            event.put("type", "newBuddyRequest");
            event.put("eventTime", BackendServer.date(time));
            event.put("userId", requester.mId);
            event.put("userFirstName", requester.firstName());
            event.put("userFullName", requester.fullName());
            event.put("userImageBase", imageBase);
            event.putOpt("userImageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase));
            event.put("viewed", viewed.contains("r-" + requester.mId));
            buddyRequests.put(event);
        }
        r.ok(new JSONObject().put("events", events).put("buddyRequests", buddyRequests));
    }

    private void report(Request r) throws IOException, JSONException {
        JSONObject payload = r.json();
        String type = BackendServer.str(payload, "contentType");
        String objectId = BackendServer.str(payload, "contentObjectId");
        boolean exists = "flyer".equals(type) ? mServer.mFlyers.containsKey(objectId)
                : "post".equals(type) && mServer.mPosts.containsKey(objectId);
        if (!exists) {
            r.error(404, "NOT_FOUND", "There is nothing to report with that id.");
            return;
        }
        JSONObject report = new JSONObject();
        report.put("id", mServer.newId("r"));
        report.put("reporterId", r.mViewer);
        report.put("contentType", type);
        report.put("contentObjectId", objectId);
        report.putOpt("complaint", BackendServer.str(payload, "complaint"));
        report.put("createdAt", BackendServer.date(BackendServer.now()));
        mServer.mReports.add(report);
        r.ok(new JSONObject().put("id", report.getString("id")));
    }

    // ---- search broker ----

    private void search(Request r) throws IOException, JSONException {
        String viewer = mServer.account(r.query("userId")) != null ? r.query("userId") : r.mViewer;
        String name = r.query("name") == null ? "" : r.query("name").replace("*", "").trim().toLowerCase();
        List<String> types = r.query("types") == null ? DEFAULT_SEARCH_TYPES : BackendServer.idList(r.query("types"));
        int pageSize = Math.max(1, r.queryInt("pageSize", 20));
        int page = Math.max(0, r.queryInt("pageOffset", 0));
        Accounts accounts = mServer.mAccountsApi;

        Map<String, List<JSONObject>> buckets = new LinkedHashMap<String, List<JSONObject>>();
        for (String bucket : BUCKETS) {
            if (types.contains(bucket)) {
                buckets.put(bucket, new ArrayList<JSONObject>());
            }
        }
        Set<String> followedByFollowed = new HashSet<String>();
        for (Accounts.Account followed : accounts.following(viewer)) {
            for (Accounts.Account account : accounts.following(followed.mId)) {
                followedByFollowed.add(account.mId);
            }
        }
        for (Accounts.Account account : mServer.mAccounts.values()) {
            int score = score(name, account.fullName());
            if (score == 0 || account.mId.equals(viewer) || account.mGuest
                    || accounts.blocked(account.mId, viewer) || accounts.blocked(viewer, account.mId)) {
                continue;
            }
            String bucket;
            if (account.mPage) {
                bucket = "allOrgs";
            } else if (accounts.follows(viewer, account.mId) && buckets.containsKey("usersBuddies")) {
                bucket = "usersBuddies";
            } else if (followedByFollowed.contains(account.mId) && buckets.containsKey("buddiesBuddies")) {
                bucket = "buddiesBuddies";
            } else {
                bucket = "allUsers";
            }
            if (buckets.containsKey(bucket)) {
                String imageBase = accounts.imageBase(account);
                JSONObject hit = new JSONObject();
                hit.put("_type", account.mPage ? "org" : "user");
                hit.put("id", account.mId);
                hit.put("name", account.fullName());
                hit.put("imageBase", imageBase);
                hit.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase));
                hit.put("userIsBuddy", accounts.follows(viewer, account.mId));
                hit.put("buddyCount", accounts.followers(account.mId).size());
                hit.put("_score", score);
                buckets.get(bucket).add(hit);
            }
        }
        for (Flyers.Flyer flyer : mServer.mFlyers.values()) {
            int score = Math.max(score(name, flyer.mTitle), score(name, flyer.mLocationTitle));
            String bucket = flyer.mDateTime >= BackendServer.now() - 12L * 60 * 60 * 1000 ? "activeFlyers" : "pastFlyers";
            if (score > 0 && buckets.containsKey(bucket) && mServer.mFlyersApi.canSee(viewer, flyer)) {
                Accounts.Account host = mServer.account(flyer.mHostId);
                JSONObject hit = new JSONObject();
                hit.put("_type", "flyer");
                hit.put("id", flyer.mId);
                hit.put("name", flyer.mTitle == null ? flyer.mLocationTitle : flyer.mTitle);
                hit.putOpt("imageBase", flyer.mImageBase);
                hit.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(flyer.mImageBase));
                hit.put("dateTime", BackendServer.date(flyer.mDateTime));
                hit.put("type", flyer.mType);
                hit.put("userIsHosting", flyer.mHostId.equals(viewer));
                hit.put("userIsBuddy", flyer.mBuddies.containsKey(viewer));
                hit.put("buddyCount", flyer.mBuddies.size());
                hit.put("userId", flyer.mHostId);
                hit.putOpt("user", host == null ? null : host.fullName());
                hit.put("_score", score);
                buckets.get(bucket).add(hit);
            }
        }

        int total = 0;
        for (List<JSONObject> hits : buckets.values()) {
            total += hits.size();
        }
        int from = page * pageSize;
        int to = Math.min(total, from + pageSize);
        JSONObject results = new JSONObject();
        results.put("totalHitCount", total);
        results.put("currHitCount", Math.max(0, to - from));
        results.put("haveMoreHits", to < total);
        int index = 0;
        for (Map.Entry<String, List<JSONObject>> bucket : buckets.entrySet()) {
            JSONArray hits = new JSONArray();
            for (JSONObject hit : bucket.getValue()) {
                if (index >= from && index < to) {
                    hits.put(hit);
                }
                index++;
            }
            results.put(bucket.getKey() + "Hits", hits);
        }
        r.ok(new JSONObject().put("results", results));
    }

    /** 2 when the text starts with the query, 1 when one of its words does, else 0. */
    private static int score(String query, String text) {
        if (text == null) {
            return 0;
        }
        String lower = text.toLowerCase();
        if (lower.startsWith(query)) {
            return 2;
        }
        for (String word : lower.split("\\s+")) {
            if (word.startsWith(query)) {
                return 1;
            }
        }
        return 0;
    }
}
