/*
 * Part of the stand-in for the Rennora REST backend (see BackendServer): flyers (Adventures), who
 * sees them, the calendar, heat map, profile lists and picks, their posts and comments, balloons
 * and the photo stream.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Flyers {
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int PROFILE_PAGE_SIZE = 10;
    private static final long HOUR = 60L * 60 * 1000;

    static final class Flyer {
        final String mId;
        final String mHostId;
        final long mCreatedAt = BackendServer.now();
        final Map<String, Long> mBuddies = new LinkedHashMap<String, Long>();
        final Set<String> mPendingBuddies = new LinkedHashSet<String>();
        final Set<String> mRequestedBuddies = new LinkedHashSet<String>();
        /** Accounts showing this flyer on their profile; the host until it removes it. */
        final Set<String> mOnProfileOf = new HashSet<String>();
        final Map<String, Long> mBalloons = new LinkedHashMap<String, Long>();
        final List<Post> mPosts = new ArrayList<Post>();
        String mType = "Adventure";
        String mTitle;
        String mLocationTitle;
        String mImageBase;
        long mDateTime = mCreatedAt;
        Long mEndTime;
        long mUpdatedAt = mCreatedAt;
        boolean mAllDay;
        boolean mPublic = true;
        int mBannerTaps;
        /** A sponsor's banner shown atop the discussion: image, logo and the page a tap opens. */
        String mBannerImageUrl;
        String mBannerLogoUrl;
        String mBannerWebUrl;

        Flyer(String id, String hostId) {
            mId = id;
            mHostId = hostId;
            mOnProfileOf.add(hostId);
        }

        Set<String> participants() {
            Set<String> ids = new LinkedHashSet<String>();
            ids.add(mHostId);
            ids.addAll(mBuddies.keySet());
            ids.addAll(mPendingBuddies);
            ids.addAll(mRequestedBuddies);
            return ids;
        }
    }

    /** A post in a flyer's discussion, or a comment when mParent is set. */
    static final class Post {
        final String mId;
        final Flyer mFlyer;
        final Post mParent;
        final String mUserId;
        final List<Post> mComments = new ArrayList<Post>();
        final Map<String, Long> mBalloons = new LinkedHashMap<String, Long>();
        String mText;
        String mImageBase;
        String mCaption;
        JSONArray mMentions = new JSONArray();
        long mCreatedAt;
        Long mUpdatedAt;

        Post(String id, Flyer flyer, Post parent, String userId) {
            mId = id;
            mFlyer = flyer;
            mParent = parent;
            mUserId = userId;
        }
    }

    private final BackendServer mServer;

    Flyers(BackendServer server) {
        mServer = server;
    }

    boolean handle(Request r) throws IOException, JSONException {
        boolean mine = r.mSegments.length > 0 && (r.mPath.startsWith("v2/flyers") || r.mPath.startsWith("v3/flyers")
                || r.is("GET", "v2/currentProfileFlyers") || r.is("GET", "v2/previousProfileFlyers")
                || r.is("GET", "v2/nextProfileFlyers")
                || r.is("GET", "v2/rennoraPicks/*") || r.is("GET", "v2/photoStream"));
        if (!mine) {
            return false;
        }
        if (!r.needViewer()) {
            return true;
        }
        String viewer = r.mViewer;
        if (r.is("GET", "v2/flyers")) {
            list(r);
        } else if (r.is("GET", "v2/flyers/heatmap")) {
            heatMap(r);
        } else if (r.is("GET", "v2/flyers/nextActiveDay")) {
            nextActiveDay(r);
        } else if (r.is("GET", "v2/currentProfileFlyers") || r.is("GET", "v2/previousProfileFlyers")
                || r.is("GET", "v2/nextProfileFlyers")) {
            profileFlyers(r);
        } else if (r.is("GET", "v2/rennoraPicks/*")) {
            picks(r);
        } else if (r.is("GET", "v2/photoStream")) {
            photoStream(r);
        } else if (r.is("POST", "v2/flyers")) {
            create(r);
        } else if (r.is("GET", "v2/flyers/myFlyers")) {
            myFlyers(r);
        } else if (r.is("GET", "v2/flyers/*")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                r.ok(flyerJson(viewer, flyer, embeddedPosts(r, flyer)));
            }
        } else if (r.is("PUT", "v2/flyers/*")) {
            update(r);
        } else if (r.is("DELETE", "v2/flyers/*")) {
            delete(r);
        } else if (r.is("POST", "v2/flyers/*/addBalloon") || r.is("POST", "v2/flyers/*/removeBalloon")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                if (r.mPath.endsWith("addBalloon") && !flyer.mBalloons.containsKey(viewer)) {
                    flyer.mBalloons.put(viewer, BackendServer.now());
                    JSONObject fields = flyerEventFields(flyer);
                    fields.put("count", flyer.mBalloons.size());
                    mServer.addEvent(flyer.mHostId, viewer, "addFlyerBalloon", fields);
                } else if (r.mPath.endsWith("removeBalloon")) {
                    flyer.mBalloons.remove(viewer);
                }
                r.ok(new JSONObject().put("balloonersCount", flyer.mBalloons.size()));
            }
        } else if (r.is("GET", "v2/flyers/*/ballooners")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                r.ok(new JSONObject().put("results", ballooners(flyer.mBalloons, r.queryInt("pageSize", 250))));
            }
        } else if (r.is("GET", "v2/flyers/*/photoCount")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                int count = 0;
                for (Post post : flyer.mPosts) {
                    count += post.mImageBase != null ? 1 : 0;
                }
                r.ok(new JSONObject().put("count", count));
            }
        } else if (r.is("POST", "v2/flyers/*/trackBannerTapped")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                flyer.mBannerTaps++;
                r.ok(new JSONObject());
            }
        } else if (r.is("POST", "v2/flyers/*/public") || r.is("POST", "v2/flyers/*/notPublic")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null && mine(r, flyer.mHostId)) {
                flyer.mPublic = r.mPath.endsWith("/public");
                flyer.mUpdatedAt = BackendServer.now();
                r.ok(new JSONObject().put("public", flyer.mPublic));
            }
        } else if (r.is("POST", "v2/flyers/*/pendingBuddies") || r.is("DELETE", "v2/flyers/*/pendingBuddies")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null && mine(r, flyer.mHostId)) {
                List<String> ids = BackendServer.idList(r.json().opt("buddies"));
                if ("POST".equals(r.mMethod)) {
                    Set<String> invited = new LinkedHashSet<String>();
                    for (String id : ids) {
                        if (mServer.account(id) != null && !flyer.participants().contains(id)) {
                            invited.add(id);
                        }
                    }
                    flyer.mPendingBuddies.addAll(invited);
                    mServer.addEvents(invited, viewer, "newFlyer", flyerEventFields(flyer));
                } else {
                    flyer.mPendingBuddies.removeAll(ids);
                }
                r.ok(new JSONObject().put("pendingBuddies", new JSONArray(flyer.mPendingBuddies)));
            }
        } else if (r.is("POST", "v2/flyers/*/imDown") || r.is("POST", "v2/flyers/*/flake")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                rsvp(r, flyer, r.mPath.endsWith("imDown"));
            }
        } else if (r.is("POST", "v2/flyers/*/addToProfile") || r.is("POST", "v2/flyers/*/removeFromProfile")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                if (r.mPath.endsWith("addToProfile")) {
                    flyer.mOnProfileOf.add(viewer);
                } else {
                    flyer.mOnProfileOf.remove(viewer);
                }
                r.ok(new JSONObject().put("onProfile", flyer.mOnProfileOf.contains(viewer)));
            }
        } else {
            return handlePosts(r);
        }
        return true;
    }

    private boolean handlePosts(Request r) throws IOException, JSONException {
        String viewer = r.mViewer;
        if (r.is("GET", "v2/flyers/*/posts")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                String mode = r.query("mode");
                List<Post> posts = new ArrayList<Post>();
                for (Post post : flyer.mPosts) {
                    if ("hostOnly".equals(mode) ? post.mUserId.equals(flyer.mHostId)
                            : !"photosOnly".equals(mode) || post.mImageBase != null) {
                        posts.add(post);
                    }
                }
                r.ok(postPage(viewer, posts, r.queryInt("offset", 0), r.queryInt("pageSize", DEFAULT_PAGE_SIZE)));
            }
        } else if (r.is("POST", "v2/flyers/*/posts")) {
            Flyer flyer = flyer(r, r.arg(0));
            if (flyer != null) {
                JSONObject payload = r.json();
                String imageId = r.query("imageId");
                String imageBase = imageId != null ? mServer.mMediaApi.imageBase("post", imageId)
                        : BackendServer.str(payload, "imageBase");
                String text = BackendServer.str(payload, "text");
                if (text == null && imageBase == null) {
                    r.error(400, "EMPTY_POST", "A post needs text or a photo.");
                } else {
                    Post post = addPost(flyer, null, viewer, text, imageBase, BackendServer.str(payload, "captionText"),
                            payload.optJSONArray("mentions"),
                            BackendServer.parseDate(BackendServer.str(payload, "createdAt"), BackendServer.now()));
                    r.ok(new JSONObject().put("id", post.mId).put("offset", offset(post)));
                }
            }
        } else if (r.is("GET", "v2/flyers/*/posts/*")) {
            Post post = post(r);
            if (post != null) {
                r.ok(postJson(viewer, post, true));
            }
        } else if (r.is("PUT", "v2/flyers/*/posts/*")) {
            Post post = post(r);
            if (post != null && mine(r, post.mUserId)) {
                JSONObject payload = r.json();
                if (payload.has("text")) {
                    post.mText = BackendServer.str(payload, "text");
                }
                post.mMentions = payload.has("mentions") ? payload.optJSONArray("mentions") : post.mMentions;
                post.mMentions = post.mMentions == null ? new JSONArray() : post.mMentions;
                post.mUpdatedAt = BackendServer.parseDate(BackendServer.str(payload, "updatedAt"), BackendServer.now());
                r.ok(new JSONObject().put("id", post.mId));
            }
        } else if (r.is("DELETE", "v2/flyers/*/posts/*")) {
            Post post = post(r);
            if (post != null && (viewer.equals(post.mFlyer.mHostId) || mine(r, post.mUserId))) {
                (post.mParent == null ? post.mFlyer.mPosts : post.mParent.mComments).remove(post);
                mServer.mPosts.remove(post.mId);
                for (Post comment : post.mComments) {
                    mServer.mPosts.remove(comment.mId);
                }
                r.ok(new JSONObject());
            }
        } else if (r.is("POST", "v2/flyers/*/posts/*/addBalloon") || r.is("POST", "v2/flyers/*/posts/*/removeBalloon")) {
            Post post = post(r);
            if (post != null) {
                if (r.mPath.endsWith("addBalloon") && !post.mBalloons.containsKey(viewer)) {
                    post.mBalloons.put(viewer, BackendServer.now());
                    JSONObject fields = postEventFields(post);
                    fields.put("count", post.mBalloons.size());
                    String type = post.mParent != null ? "addPhotoCommentBalloon"
                            : post.mImageBase != null ? "addPhotoBalloon" : "addCommentBalloon";
                    mServer.addEvent(post.mUserId, viewer, type, fields);
                } else if (r.mPath.endsWith("removeBalloon")) {
                    post.mBalloons.remove(viewer);
                }
                r.ok(new JSONObject().put("balloonersCount", post.mBalloons.size()));
            }
        } else if (r.is("GET", "v2/flyers/*/posts/*/ballooners")) {
            Post post = post(r);
            if (post != null) {
                r.ok(new JSONObject().put("results", ballooners(post.mBalloons, r.queryInt("pageSize", 250))));
            }
        } else if (r.is("GET", "v3/flyers/*/posts/*/comments")) {
            Post post = post(r);
            if (post != null) {
                r.ok(postPage(viewer, post.mComments, r.queryInt("offset", 0), r.queryInt("pageSize", DEFAULT_PAGE_SIZE)));
            }
        } else if (r.is("POST", "v2/flyers/*/posts/*/comments")) {
            Post parent = post(r);
            if (parent != null) {
                JSONObject payload = r.json();
                String text = BackendServer.str(payload, "text");
                if (text == null || parent.mParent != null) {
                    r.error(400, "BAD_COMMENT", "A comment needs text and a post to reply to.");
                } else {
                    Post comment = addPost(parent.mFlyer, parent, viewer, text, null, null, payload.optJSONArray("mentions"),
                            BackendServer.parseDate(BackendServer.str(payload, "createdAt"), BackendServer.now()));
                    r.ok(new JSONObject().put("id", comment.mId).put("offset", offset(comment)));
                }
            }
        } else {
            return false;
        }
        return true;
    }

    // ---- who sees what ----

    boolean canSee(String viewer, Flyer flyer) {
        if (viewer != null && (flyer.participants().contains(viewer) || flyer.mOnProfileOf.contains(viewer))) {
            return true;
        }
        return flyer.mPublic && !mServer.mAccountsApi.blocked(flyer.mHostId, viewer);
    }

    /** The viewer's own calendar: its flyers, those it is in, and public ones of accounts it follows. */
    private boolean inCalendar(String viewer, Flyer flyer) {
        if (viewer != null && (flyer.participants().contains(viewer) || flyer.mOnProfileOf.contains(viewer))) {
            return true;
        }
        return flyer.mPublic && mServer.mAccountsApi.follows(viewer, flyer.mHostId)
                && !mServer.mAccountsApi.blocked(flyer.mHostId, viewer);
    }

    /** The flyer, or null after answering 404, or 403 with a body holding "403" as the app expects. */
    private Flyer flyer(Request r, String id) throws IOException {
        Flyer flyer = mServer.mFlyers.get(id);
        if (flyer == null) {
            r.error(404, "NOT_FOUND", "Could not find flyer " + id + ".");
            return null;
        }
        if (!canSee(r.mViewer, flyer)) {
            r.error(403, "403", "You don't have access to this Adventure.");
            return null;
        }
        return flyer;
    }

    private Post post(Request r) throws IOException {
        Flyer flyer = flyer(r, r.arg(0));
        if (flyer == null) {
            return null;
        }
        Post post = mServer.mPosts.get(r.arg(1));
        if (post == null || post.mFlyer != flyer) {
            r.error(404, "NOT_FOUND", "This post does not exist.");
            return null;
        }
        return post;
    }

    private boolean mine(Request r, String ownerId) throws IOException {
        if (!r.mViewer.equals(ownerId)) {
            r.error(403, "FORBIDDEN", "Only its owner can change this.");
            return false;
        }
        return true;
    }

    // ---- flyer lists ----

    private void list(Request r) throws IOException, JSONException {
        long start = BackendServer.parseDate(r.query("startDate"), Long.MIN_VALUE);
        long end = BackendServer.parseDate(r.query("endDate"), Long.MAX_VALUE);
        String userId = r.query("userId");
        List<Flyer> flyers = new ArrayList<Flyer>();
        for (Flyer flyer : mServer.mFlyers.values()) {
            if (flyer.mDateTime < start || flyer.mDateTime > end) {
                continue;
            }
            boolean wanted = userId == null || userId.equals(r.mViewer) ? inCalendar(r.mViewer, flyer)
                    : (flyer.mHostId.equals(userId) || flyer.mBuddies.containsKey(userId)) && canSee(r.mViewer, flyer);
            if (wanted) {
                flyers.add(flyer);
            }
        }
        sort(flyers);
        if ("datesWithFlyers".equals(r.query("queryMode"))) {
            Set<String> dates = new LinkedHashSet<String>();
            for (Flyer flyer : flyers) {
                dates.add(BackendServer.date(flyer.mDateTime));
            }
            r.ok(new JSONObject().put("results", new JSONArray(dates)));
        } else {
            r.ok(new JSONObject().put("results", flyerArray(r.mViewer, flyers)));
        }
    }

    private void heatMap(Request r) throws IOException, JSONException {
        long start = BackendServer.parseDate(r.query("startDate"), Long.MIN_VALUE);
        long end = BackendServer.parseDate(r.query("endDate"), Long.MAX_VALUE);
        long offset = r.queryInt("timeZoneOffset", 0) * HOUR;
        Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        int max = 0;
        List<Flyer> flyers = new ArrayList<Flyer>(mServer.mFlyers.values());
        sort(flyers);
        for (Flyer flyer : flyers) {
            if (flyer.mDateTime >= start && flyer.mDateTime <= end && inCalendar(r.mViewer, flyer)) {
                String day = BackendServer.day(flyer.mDateTime + offset);
                int count = counts.containsKey(day) ? counts.get(day) + 1 : 1;
                counts.put(day, count);
                max = Math.max(max, count);
            }
        }
        JSONObject results = new JSONObject();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            results.put(entry.getKey(), new JSONObject().put("count", entry.getValue())
                    .put("heat", (double) entry.getValue() / max));
        }
        r.ok(new JSONObject().put("results", results));
    }

    private void profileFlyers(Request r) throws IOException, JSONException {
        String ownerId = r.query("userId") != null ? r.query("userId") : r.query("subscriptionId");
        List<Flyer> flyers = new ArrayList<Flyer>();
        for (Flyer flyer : mServer.mFlyers.values()) {
            if (flyer.mOnProfileOf.contains(ownerId) && canSee(r.mViewer, flyer)) {
                flyers.add(flyer);
            }
        }
        sort(flyers);
        if (r.mPath.endsWith("previousProfileFlyers")) {
            // The page just before the reference flyer, oldest first; the app reverses it.
            int end = flyers.size();
            String lastId = r.query("lastFlyerId");
            long before = BackendServer.parseDate(r.query("startDate"), Long.MAX_VALUE);
            for (int i = 0; i < flyers.size(); i++) {
                if (flyers.get(i).mId.equals(lastId) || lastId == null && flyers.get(i).mDateTime >= before) {
                    end = i;
                    break;
                }
            }
            if (lastId != null && end == flyers.size()) {
                end = 0;
                while (end < flyers.size() && flyers.get(end).mDateTime < before) {
                    end++;
                }
            }
            flyers = flyers.subList(Math.max(0, end - PROFILE_PAGE_SIZE), end);
        } else if (r.mPath.endsWith("nextProfileFlyers")) {
            // The page just after the reference flyer, oldest first; the app reverses it.
            int start = 0;
            long after = BackendServer.parseDate(r.query("startDate"), Long.MIN_VALUE);
            while (start < flyers.size() && flyers.get(start).mDateTime <= after) {
                start++;
            }
            for (int i = 0; i < flyers.size(); i++) {
                if (flyers.get(i).mId.equals(r.query("lastFlyerId"))) {
                    start = i + 1;
                }
            }
            flyers = flyers.subList(start, Math.min(flyers.size(), start + PROFILE_PAGE_SIZE));
        }
        r.ok(new JSONObject().put("results", flyerArray(r.mViewer, flyers)));
    }

    /** The viewer's own Adventures in the date range: those it hosts or goes to. */
    private void myFlyers(Request r) throws IOException, JSONException {
        long start = BackendServer.parseDate(r.query("startDate"), Long.MIN_VALUE);
        long end = BackendServer.parseDate(r.query("endDate"), Long.MAX_VALUE);
        List<Flyer> flyers = new ArrayList<Flyer>();
        for (Flyer flyer : mServer.mFlyers.values()) {
            if (flyer.mDateTime >= start && flyer.mDateTime <= end
                    && (flyer.mHostId.equals(r.mViewer) || flyer.mBuddies.containsKey(r.mViewer))) {
                flyers.add(flyer);
            }
        }
        sort(flyers);
        r.ok(new JSONObject().put("results", flyerArray(r.mViewer, flyers)));
    }

    /** Upcoming flyers an account hosts, for featured accounts and picks. */
    JSONArray upcomingFlyers(String viewer, String hostId, int max) throws JSONException {
        List<Flyer> flyers = new ArrayList<Flyer>();
        for (Flyer flyer : mServer.mFlyers.values()) {
            if (flyer.mHostId.equals(hostId) && canSee(viewer, flyer)
                    && flyer.mDateTime >= BackendServer.now() - 12 * HOUR) {
                flyers.add(flyer);
            }
        }
        sort(flyers);
        return flyerArray(viewer, flyers.subList(0, Math.min(max, flyers.size())));
    }

    private void picks(Request r) throws IOException, JSONException {
        Long dayStart = BackendServer.parseDate(r.arg(0));
        if (dayStart == null) {
            r.error(400, "BAD_DATE", "The date must be yyyy-MM-dd.");
            return;
        }
        JSONArray picks = new JSONArray();
        for (Accounts.Account account : mServer.mAccounts.values()) {
            if (!account.mFeatured || account.mId.equals(r.mViewer)) {
                continue;
            }
            List<Flyer> flyers = new ArrayList<Flyer>();
            for (Flyer flyer : mServer.mFlyers.values()) {
                if (flyer.mHostId.equals(account.mId) && flyer.mDateTime >= dayStart
                        && flyer.mDateTime < dayStart + 24 * HOUR && canSee(r.mViewer, flyer)) {
                    flyers.add(flyer);
                }
            }
            if (!flyers.isEmpty()) {
                sort(flyers);
                picks.put(new JSONObject().put("user", mServer.mAccountsApi.userJson(r.mViewer, account, null))
                        .put("flyers", flyerArray(r.mViewer, flyers)));
            }
        }
        r.ok(new JSONObject().put("picks", picks));
    }

    private void photoStream(Request r) throws IOException, JSONException {
        List<Post> photos = new ArrayList<Post>();
        for (Flyer flyer : mServer.mFlyers.values()) {
            if (canSee(r.mViewer, flyer)) {
                for (Post post : flyer.mPosts) {
                    if (post.mImageBase != null) {
                        photos.add(post);
                    }
                }
            }
        }
        Collections.sort(photos, new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                return Long.compare(rhs.mCreatedAt, lhs.mCreatedAt);
            }
        });
        int from = Math.max(0, r.queryInt("offset", 0));
        int pageSize = r.queryInt("pageSize", DEFAULT_PAGE_SIZE);
        JSONArray results = new JSONArray();
        for (int i = from; i < photos.size() && i < from + pageSize; i++) {
            Post post = photos.get(i);
            JSONObject photo = postJson(r.mViewer, post, false);
            photo.put("title", post.mFlyer.mTitle == null ? "" : post.mFlyer.mTitle);
            photo.put("flyer", flyerJson(r.mViewer, post.mFlyer, null));
            results.put(photo);
        }
        r.ok(new JSONObject().put("results", results));
    }

    private static void sort(List<Flyer> flyers) {
        Collections.sort(flyers, new Comparator<Flyer>() {
            @Override
            public int compare(Flyer lhs, Flyer rhs) {
                int byDate = Long.compare(lhs.mDateTime, rhs.mDateTime);
                return byDate != 0 ? byDate : Long.compare(lhs.mCreatedAt, rhs.mCreatedAt);
            }
        });
    }

    // ---- creating and changing flyers ----

    private void create(Request r) throws IOException, JSONException {
        String id = r.query("imageId");
        // The app uses the image id it got from createImage as the new flyer's id.
        if (id == null || mServer.mFlyers.containsKey(id) || mServer.mAccounts.containsKey(id)) {
            id = mServer.newId("f");
        }
        Flyer flyer = new Flyer(id, r.mViewer);
        flyer.mImageBase = mServer.mMediaApi.imageBase("flyer", id);
        apply(flyer, r.json());
        mServer.mFlyers.put(id, flyer);
        Set<String> told = new HashSet<String>(flyer.participants());
        if (flyer.mPublic) {
            for (Accounts.Account follower : mServer.mAccountsApi.followers(flyer.mHostId)) {
                told.add(follower.mId);
            }
        }
        mServer.addEvents(told, r.mViewer, "newFlyer", flyerEventFields(flyer));
        r.ok(new JSONObject().put("id", id));
    }

    private void update(Request r) throws IOException, JSONException {
        Flyer flyer = flyer(r, r.arg(0));
        if (flyer != null && mine(r, flyer.mHostId)) {
            Set<String> before = flyer.participants();
            apply(flyer, r.json());
            Set<String> added = flyer.participants();
            added.removeAll(before);
            mServer.addEvents(added, r.mViewer, "newFlyer", flyerEventFields(flyer));
            r.ok(new JSONObject().put("id", flyer.mId));
        }
    }

    private void delete(Request r) throws IOException, JSONException {
        Flyer flyer = flyer(r, r.arg(0));
        if (flyer != null && mine(r, flyer.mHostId)) {
            mServer.mFlyers.remove(flyer.mId);
            for (Post post : flyer.mPosts) {
                mServer.mPosts.remove(post.mId);
                for (Post comment : post.mComments) {
                    mServer.mPosts.remove(comment.mId);
                }
            }
            mServer.addEvents(flyer.participants(), r.mViewer, "removedFlyer", flyerEventFields(flyer));
            r.ok(new JSONObject());
        }
    }

    /** Applies a CreateFlyer payload; the lists it carries replace the stored ones. */
    private void apply(Flyer flyer, JSONObject payload) {
        if (payload.has("title")) {
            flyer.mTitle = BackendServer.str(payload, "title");
        }
        if (payload.has("locationTitle")) {
            flyer.mLocationTitle = BackendServer.str(payload, "locationTitle");
        }
        String type = BackendServer.str(payload, "Type") != null ? BackendServer.str(payload, "Type")
                : BackendServer.str(payload, "type");
        flyer.mType = type != null ? type : flyer.mType;
        String imageBase = BackendServer.str(payload, "imageBase");
        flyer.mImageBase = imageBase != null ? imageBase : flyer.mImageBase;
        flyer.mDateTime = BackendServer.parseDate(BackendServer.str(payload, "dateTime"), flyer.mDateTime);
        if (payload.has("endTime")) {
            flyer.mEndTime = BackendServer.parseDate(BackendServer.str(payload, "endTime"));
        }
        flyer.mAllDay = BackendServer.bool(payload, "allDay", flyer.mAllDay);
        flyer.mPublic = BackendServer.bool(payload, "public", flyer.mPublic);
        if (payload.has("buddies")) {
            List<String> buddies = BackendServer.idList(payload.opt("buddies"));
            flyer.mBuddies.keySet().retainAll(buddies);
            for (String buddy : buddies) {
                if (!flyer.mBuddies.containsKey(buddy) && mServer.account(buddy) != null) {
                    flyer.mBuddies.put(buddy, BackendServer.now());
                }
            }
        }
        replace(flyer.mPendingBuddies, payload, "pendingBuddies");
        replace(flyer.mRequestedBuddies, payload, "requestedBuddies");
        flyer.mUpdatedAt = BackendServer.now();
    }

    private void replace(Set<String> ids, JSONObject payload, String key) {
        if (payload.has(key)) {
            ids.clear();
            for (String id : BackendServer.idList(payload.opt(key))) {
                if (mServer.account(id) != null) {
                    ids.add(id);
                }
            }
        }
    }

    /** An RSVP: going makes the viewer a buddy, flaking drops it from the flyer's lists. */
    private void rsvp(Request r, Flyer flyer, boolean imDown) throws IOException, JSONException {
        String viewer = r.mViewer;
        if (viewer.equals(flyer.mHostId)) {
            r.error(400, "HOST_RSVP", "The host of an Adventure is always going.");
            return;
        }
        JSONObject fields = flyerEventFields(flyer);
        Accounts.Account user = mServer.account(viewer);
        if (imDown) {
            if (!flyer.mBuddies.containsKey(viewer)) {
                flyer.mBuddies.put(viewer, BackendServer.now());
                fields.put("imDownUserId", viewer);
                fields.put("imDownUserImageBase", mServer.mAccountsApi.imageBase(user));
                fields.putOpt("imDownImageBase", flyer.mImageBase);
                mServer.addEvent(flyer.mHostId, viewer, "flyerImDown", fields);
            }
        } else if (flyer.mBuddies.remove(viewer) != null) {
            fields.put("flakeUserId", viewer);
            mServer.addEvent(flyer.mHostId, viewer, "flyerFlake", fields);
        }
        flyer.mPendingBuddies.remove(viewer);
        flyer.mRequestedBuddies.remove(viewer);
        r.ok(new JSONObject().put("buddiesCount", flyer.mBuddies.size()));
    }

    /** The start of the nearest day, before or after currentDate, that has a flyer in the user's calendar. */
    private void nextActiveDay(Request r) throws IOException, JSONException {
        Long current = BackendServer.parseDate(r.query("currentDate"));
        if (current == null) {
            r.error(400, "BAD_DATE", "currentDate is required.");
            return;
        }
        boolean back = "back".equals(r.query("direction"));
        String userId = r.query("userId") != null ? r.query("userId") : r.mViewer;
        Long best = null;
        for (Flyer flyer : mServer.mFlyers.values()) {
            boolean wanted = userId.equals(r.mViewer) ? inCalendar(r.mViewer, flyer)
                    : (flyer.mHostId.equals(userId) || flyer.mBuddies.containsKey(userId)) && canSee(r.mViewer, flyer);
            boolean beyond = back ? flyer.mDateTime < current : flyer.mDateTime > current;
            if (wanted && beyond && (best == null || (back ? flyer.mDateTime > best : flyer.mDateTime < best))) {
                best = flyer.mDateTime;
            }
        }
        // The app sends its local midnight (back) or 23:59 (forward) in UTC, so days start at that hour.
        long midnight = back ? current : current + 60 * 1000;
        long dayStart = best == null ? 0 : best - Math.floorMod(best - midnight, 24 * HOUR);
        r.ok(new JSONObject().put("result", best == null ? "" : BackendServer.date(dayStart)));
    }

    // ---- posts ----

    Post addPost(Flyer flyer, Post parent, String userId, String text, String imageBase, String caption,
            JSONArray mentions, long createdAt) throws JSONException {
        Post post = new Post(mServer.newId("m"), flyer, parent, userId);
        post.mText = text;
        post.mImageBase = imageBase;
        post.mCaption = caption;
        post.mMentions = mentions == null ? new JSONArray() : mentions;
        post.mCreatedAt = createdAt;
        (parent == null ? flyer.mPosts : parent.mComments).add(post);
        mServer.mPosts.put(post.mId, post);

        JSONObject fields = postEventFields(post);
        fields.putOpt("postText", text != null ? text : caption);
        if (parent == null) {
            Accounts.Account author = mServer.account(userId);
            fields.put("postUserId", userId);
            fields.put("postUserFirstName", author == null ? "" : author.firstName());
            if (author != null) {
                fields.put("postUserImageBase", mServer.mAccountsApi.imageBase(author));
            }
            fields.putOpt("imageBase", imageBase);
            Set<String> told = flyer.participants();
            for (Post other : flyer.mPosts) {
                told.add(other.mUserId);
            }
            mServer.addEvents(told, userId, "newPost", fields);
        } else {
            mServer.addEvent(parent.mUserId, userId, "newPhotoComment", fields);
        }
        for (int i = 0; i < post.mMentions.length(); i++) {
            JSONObject mention = post.mMentions.optJSONObject(i);
            if (mention != null) {
                mServer.addEvent(BackendServer.str(mention, "id"), userId, "mention", postEventFields(post));
            }
        }
        return post;
    }

    int offset(Post post) {
        return (post.mParent == null ? post.mFlyer.mPosts : post.mParent.mComments).indexOf(post);
    }

    private JSONObject embeddedPosts(Request r, Flyer flyer) throws JSONException {
        int pageSize = r.queryInt("pageSize", -1);
        if (pageSize == 0) {
            return null;
        }
        int offset = r.queryInt("offset", -1);
        if (pageSize < 0) {
            // No paging asked for: the latest page.
            pageSize = DEFAULT_PAGE_SIZE;
            offset = flyer.mPosts.size() - pageSize;
        }
        return postPage(r.mViewer, flyer.mPosts, offset, pageSize);
    }

    private JSONObject postPage(String viewer, List<Post> posts, int offset, int pageSize) throws JSONException {
        JSONObject page = new JSONObject();
        page.put("total", posts.size());
        JSONArray results = new JSONArray();
        for (int i = Math.max(0, offset); i < posts.size() && i < offset + pageSize; i++) {
            results.put(postJson(viewer, posts.get(i), true));
        }
        page.put("results", results);
        return page;
    }

    // ---- JSON ----

    JSONObject flyerEventFields(Flyer flyer) throws JSONException {
        JSONObject fields = new JSONObject();
        fields.put("flyerId", flyer.mId);
        fields.put("flyerType", flyer.mType.toLowerCase());
        fields.putOpt("title", flyer.mTitle);
        fields.putOpt("locationTitle", flyer.mLocationTitle);
        fields.put("dateTime", BackendServer.date(flyer.mDateTime));
        fields.putOpt("flyerImageBase", flyer.mImageBase);
        return fields;
    }

    private JSONObject postEventFields(Post post) throws JSONException {
        JSONObject fields = flyerEventFields(post.mFlyer);
        fields.put("postId", post.mId);
        fields.put("offset", offset(post));
        if (post.mParent != null) {
            fields.put("parentPostId", post.mParent.mId);
            fields.put("parentPostOffset", offset(post.mParent));
        }
        return fields;
    }

    private void putAuthor(JSONObject json, String userId) throws JSONException {
        json.put("userId", userId);
        Accounts.Account author = mServer.account(userId);
        if (author != null) {
            String imageBase = mServer.mAccountsApi.imageBase(author);
            json.put("userFullName", author.fullName());
            json.put("userImageBase", imageBase);
            json.putOpt("userImageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase));
        }
    }

    private JSONArray ballooners(Map<String, Long> balloons, int max) throws JSONException {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Long> balloon : balloons.entrySet()) {
            if (result.length() >= max) {
                break;
            }
            result.put(ballooner(balloon));
        }
        return result;
    }

    private JSONObject ballooner(Map.Entry<String, Long> balloon) throws JSONException {
        JSONObject json = new JSONObject();
        putAuthor(json, balloon.getKey());
        json.remove("userImageUpdatedAt");
        json.put("balloonedAt", BackendServer.date(balloon.getValue()));
        return json;
    }

    private void putBalloons(JSONObject json, String viewer, Map<String, Long> balloons) throws JSONException {
        boolean ballooned = balloons.containsKey(viewer);
        // balloonable false tells the app the viewer has ballooned already.
        json.put("balloonable", !ballooned);
        json.put("poppable", ballooned);
        json.put("balloonersCount", balloons.size());
        if (!balloons.isEmpty()) {
            json.put("firstBallooner", ballooner(balloons.entrySet().iterator().next()));
        }
    }

    private JSONArray flyerArray(String viewer, List<Flyer> flyers) throws JSONException {
        JSONArray array = new JSONArray();
        for (Flyer flyer : flyers) {
            array.put(flyerJson(viewer, flyer, null));
        }
        return array;
    }

    /** id is written first: the app parses embedded posts with whatever id it has read so far. */
    JSONObject flyerJson(String viewer, Flyer flyer, JSONObject posts) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", flyer.mId);
        json.put("type", flyer.mType);
        json.putOpt("title", flyer.mTitle);
        json.putOpt("locationTitle", flyer.mLocationTitle);
        json.putOpt("imageBase", flyer.mImageBase);
        json.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(flyer.mImageBase));
        json.putOpt("bannerImageUrl", flyer.mBannerImageUrl);
        json.putOpt("bannerLogoUrl", flyer.mBannerLogoUrl);
        json.putOpt("bannerWebUrl", flyer.mBannerWebUrl);
        putAuthor(json, flyer.mHostId);
        json.put("dateTime", BackendServer.date(flyer.mDateTime));
        if (flyer.mEndTime != null) {
            json.put("endTime", BackendServer.date(flyer.mEndTime));
        }
        json.put("createdAt", BackendServer.date(flyer.mCreatedAt));
        json.put("updatedAt", BackendServer.date(flyer.mUpdatedAt));
        int fullCount = 0;
        int unread = 0;
        long lastPost = 0;
        Set<String> viewed = mServer.viewedBy(viewer);
        for (Post post : flyer.mPosts) {
            fullCount += 1 + post.mComments.size();
            lastPost = Math.max(lastPost, post.mCreatedAt);
            unread += !post.mUserId.equals(viewer) && !viewed.contains(post.mId) ? 1 : 0;
        }
        if (lastPost > 0) {
            json.put("lastPostDate", BackendServer.date(lastPost));
        }
        boolean participant = flyer.participants().contains(viewer) && !flyer.mHostId.equals(viewer);
        json.put("allDay", flyer.mAllDay);
        json.put("public", flyer.mPublic);
        json.put("viewed", viewed.contains(flyer.mId));
        json.put("onProfile", flyer.mOnProfileOf.contains(viewer));
        json.put("adminsOnly", false);
        json.put("canDown", !flyer.mHostId.equals(viewer) && !flyer.mBuddies.containsKey(viewer));
        json.put("canInteract", canSee(viewer, flyer));
        json.put("invited", participant);
        putBalloons(json, viewer, flyer.mBalloons);
        json.put("postCount", flyer.mPosts.size());
        json.put("unreadPostCount", unread);
        json.put("fullPostCount", fullCount);
        json.put("buddiesCount", flyer.mBuddies.size());
        List<Accounts.Account> buddies = new ArrayList<Accounts.Account>();
        for (String id : flyer.mBuddies.keySet()) {
            buddies.add(mServer.account(id));
        }
        json.put("followers", mServer.mAccountsApi.indexed(viewer, buddies));
        if (posts != null) {
            json.put("posts", posts);
        }
        return json;
    }

    JSONObject postJson(String viewer, Post post, boolean withComments) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", post.mId);
        json.put("flyerId", post.mFlyer.mId);
        putAuthor(json, post.mUserId);
        json.putOpt("text", post.mText);
        json.putOpt("imageBase", post.mImageBase);
        json.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(post.mImageBase));
        json.put("createdAt", BackendServer.date(post.mCreatedAt));
        if (post.mUpdatedAt != null) {
            json.put("updatedAt", BackendServer.date(post.mUpdatedAt));
        }
        json.put("offset", offset(post));
        json.put("commentCount", post.mComments.size());
        putBalloons(json, viewer, post.mBalloons);
        json.put("hostBallooned", post.mBalloons.containsKey(post.mFlyer.mHostId));
        json.put("hostPost", post.mUserId.equals(post.mFlyer.mHostId));
        json.put("viewed", post.mUserId.equals(viewer) || mServer.viewedBy(viewer).contains(post.mId));
        json.put("gif", false);
        json.put("video", false);
        if (post.mCaption != null) {
            json.put("caption", new JSONObject().put("text", post.mCaption));
        }
        json.put("mentions", post.mMentions);
        if (post.mParent != null) {
            json.put("parentPostId", post.mParent.mId);
            json.put("parentPostOffset", offset(post.mParent));
        }
        if (withComments && post.mParent == null) {
            JSONArray lastComments = new JSONArray();
            int size = post.mComments.size();
            for (int i = Math.max(0, size - 2); i < size; i++) {
                lastComments.put(postJson(viewer, post.mComments.get(i), false));
            }
            if (size > 0) {
                json.put("lastComment", postJson(viewer, post.mComments.get(size - 1), false));
            }
            json.put("lastComments", lastComments);
        }
        return json;
    }
}
