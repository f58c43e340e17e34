/*
 * Stand-in for the Rennora REST backend and its search broker (notes/api.md): a small HTTP server
 * on 127.0.0.1 that keeps accounts, follows, flyers, posts, balloons, images and notifications in
 * memory and computes every answer from what was stored. The tests and the start command run it
 * and point the app's "backend" preference at baseUrl(). This class holds the state, the routing
 * and the seeding methods for what only an admin would create; the endpoints live in Accounts,
 * Flyers, Media and Misc, and Twitter's, on the same server, in Twitter.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {
    static final String SESSION_COOKIE = "session.id";
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private HttpServer mHttpServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private final SecureRandom mRandom = new SecureRandom();
    private int mNextId = 1;

    final Map<String, Accounts.Account> mAccounts = new LinkedHashMap<String, Accounts.Account>();
    /** session token -> account id */
    final Map<String, String> mSessions = new HashMap<String, String>();
    /** follower -> (followed account -> since) */
    final Map<String, Map<String, Long>> mFollows = new HashMap<String, Map<String, Long>>();
    /** requester -> (requested account -> since), for private accounts */
    final Map<String, Map<String, Long>> mRequests = new HashMap<String, Map<String, Long>>();
    /** blocker -> blocked */
    final Map<String, Set<String>> mBlocks = new HashMap<String, Set<String>>();
    /** reserved user id (preCreateObject) -> verification code */
    final Map<String, String> mPreCreated = new HashMap<String, String>();
    /** reserved user id -> phone number verified by SMS before the account existed */
    final Map<String, String> mVerifiedPhones = new HashMap<String, String>();
    /** invitation code -> inviting account */
    final Map<String, String> mInvitations = new HashMap<String, String>();
    final Map<String, JSONObject> mDevices = new HashMap<String, JSONObject>();
    final Map<String, Flyers.Flyer> mFlyers = new LinkedHashMap<String, Flyers.Flyer>();
    final Map<String, Flyers.Post> mPosts = new HashMap<String, Flyers.Post>();
    final Map<String, Media.Image> mImages = new HashMap<String, Media.Image>();
    final Map<String, JSONObject> mSocialPosts = new HashMap<String, JSONObject>();
    final Map<String, List<JSONObject>> mEvents = new HashMap<String, List<JSONObject>>();
    /** account -> ids of the posts, flyers and events it has viewed */
    final Map<String, Set<String>> mViewed = new HashMap<String, Set<String>>();
    final List<JSONObject> mInterests = new ArrayList<JSONObject>();
    final List<JSONObject> mFeedback = new ArrayList<JSONObject>();
    final List<JSONObject> mReports = new ArrayList<JSONObject>();
    final Map<String, Integer> mTracking = new HashMap<String, Integer>();
    String mServerPhoneNumber = "5555550100";
    String mRequiredAndroidVersion = "";

    final Accounts mAccountsApi = new Accounts(this);
    final Flyers mFlyersApi = new Flyers(this);
    final Media mMediaApi = new Media(this);
    final Misc mMiscApi = new Misc(this);
    final ImageSearch mImageSearchApi = new ImageSearch(this);
    final Twitter mTwitterApi = new Twitter(this);

    public static BackendServer start() {
        BackendServer server = new BackendServer();
        try {
            server.mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("The backend stand-in could not bind 127.0.0.1", e);
        }
        server.mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.mHttpServer.setExecutor(server.mExecutor);
        final BackendServer target = server;
        server.mHttpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                target.handle(exchange);
            }
        });
        server.mHttpServer.start();
        server.mBaseUrl = "http://127.0.0.1:" + server.mHttpServer.getAddress().getPort() + "/";
        return server;
    }

    /** Runs the stand-in alone: prints its base URL and serves until killed. */
    public static void main(String[] args) throws Exception {
        BackendServer server = start();
        System.out.println(server.baseUrl());
        Thread.sleep(Long.MAX_VALUE);
    }

    public String baseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request r = null;
        try {
            r = new Request(exchange);
            synchronized (this) {
                r.mViewer = mSessions.get(r.cookie(SESSION_COOKIE));
                if (r.mViewer != null && !mAccounts.containsKey(r.mViewer)) {
                    r.mViewer = null;
                }
                boolean handled = mAccountsApi.handle(r) || mFlyersApi.handle(r) || mMediaApi.handle(r)
                        || mMiscApi.handle(r) || mImageSearchApi.handle(r) || mTwitterApi.handle(r);
                if (!handled) {
                    r.error(404, "NOT_FOUND", "No endpoint for " + r.mMethod + " " + r.mPath);
                }
            }
        } catch (Exception e) {
            if (r != null) {
                r.error(500, "SERVER_ERROR", String.valueOf(e));
            }
        } finally {
            exchange.close();
        }
    }

    // ---- seeding, for what only an admin would create, and fixtures for tests ----

    public synchronized String addInterest(String title) {
        String id = String.valueOf(mInterests.size() + 1);
        JSONObject interest = new JSONObject();
        try {
            interest.put("id", id);
            interest.put("title", title);
            interest.put("imageBase", mMediaApi.imageBase("interest", id));
            InputStream picture = BackendServer.class.getResourceAsStream("interest.png");
            try {
                mMediaApi.store("interest", id, picture.readAllBytes());
            } finally {
                picture.close();
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
        mInterests.add(interest);
        return id;
    }

    /** A page (subscription); type is one of artist, brand, cause, promoter, socialclub, team, venue. */
    public synchronized String addPage(String title, String type, boolean isPublic) {
        Accounts.Account page = new Accounts.Account(newId("p"), true);
        page.mProfile.put("firstName", title);
        page.mPageType = type;
        page.mPublic = isPublic;
        mAccounts.put(page.mId, page);
        return page.mId;
    }

    public synchronized void setPageBio(String pageId, String bio) {
        mAccounts.get(pageId).mProfile.put("bio", bio);
    }

    public synchronized void setPageAdmin(String pageId, String userId) {
        mAccounts.get(pageId).mAdminId = userId;
    }

    /** Featured accounts are offered at onboarding (featuredUsers) and as the day's picks. */
    public synchronized void setFeatured(String accountId, boolean featured) {
        mAccounts.get(accountId).mFeatured = featured;
    }

    public synchronized void setServerPhoneNumber(String phoneNumber) {
        mServerPhoneNumber = phoneNumber;
    }

    public synchronized void setRequiredAndroidVersion(String version) {
        mRequiredAndroidVersion = version;
    }

    public synchronized String createUser(String email, String password, String firstName, String lastName) {
        Accounts.Account user = new Accounts.Account(newId("u"), false);
        user.mProfile.put("email", email);
        user.mProfile.put("username", email);
        user.mProfile.put("firstName", firstName);
        user.mProfile.put("lastName", lastName);
        user.mPassword = password;
        mAccounts.put(user.mId, user);
        return user.mId;
    }

    /** A private account turns follows into requests that it has to accept. */
    public synchronized void setPublic(String accountId, boolean isPublic) {
        mAccounts.get(accountId).mPublic = isPublic;
    }

    public synchronized void setPhoneNumber(String accountId, String phoneNumber) {
        mAccounts.get(accountId).mPhoneNumber = phoneNumber;
    }

    /** Makes follower follow target at once, as an accepted follow. */
    public synchronized void follow(String followerId, String targetId) {
        mAccountsApi.addFollow(followerId, targetId);
    }

    /** What follow does for follower: follows a public target at once, asks a private one. */
    public synchronized String requestFollow(String followerId, String targetId) {
        return mAccountsApi.followOrRequest(followerId, targetId);
    }

    public synchronized boolean follows(String followerId, String targetId) {
        return mAccountsApi.follows(followerId, targetId);
    }

    public synchronized boolean hasRequested(String followerId, String targetId) {
        return mAccountsApi.requested(followerId, targetId);
    }

    public synchronized boolean hasBlocked(String blockerId, String blockedId) {
        return mAccountsApi.blocked(blockerId, blockedId);
    }

    /** What the share endpoint does when sharer shares the page with these users. */
    public synchronized void sharePage(String pageId, String sharerId, String... userIds) {
        try {
            mAccountsApi.sharePage(mAccounts.get(pageId), sharerId, java.util.Arrays.asList(userIds));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What following with flyerIds does: the inviter, in the flyer, invites the user to it. */
    public synchronized void inviteToFlyer(String flyerId, String inviterId, String userId) {
        try {
            mAccountsApi.invite(mFlyers.get(flyerId), inviterId, userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The types of the notifications stored for the user, oldest first. */
    public synchronized List<String> notificationTypes(String userId) {
        List<String> types = new ArrayList<String>();
        List<JSONObject> events = mEvents.get(userId);
        if (events != null) {
            for (JSONObject event : events) {
                types.add(event.optString("type"));
            }
        }
        return types;
    }

    /** Whether the user was invited to the flyer and has not answered yet. */
    public synchronized boolean isInvited(String flyerId, String userId) {
        return mFlyers.get(flyerId).mPendingBuddies.contains(userId);
    }

    public synchronized String createFlyer(String hostId, String title, String locationTitle, long dateTimeMillis) {
        return createFlyer(hostId, title, locationTitle, dateTimeMillis, true);
    }

    public synchronized String createFlyer(String hostId, String title, String locationTitle, long dateTimeMillis,
            boolean isPublic) {
        Flyers.Flyer flyer = new Flyers.Flyer(newId("f"), hostId);
        flyer.mTitle = title;
        flyer.mLocationTitle = locationTitle;
        flyer.mDateTime = dateTimeMillis;
        flyer.mPublic = isPublic;
        flyer.mImageBase = mMediaApi.imageBase("flyer", flyer.mId);
        mFlyers.put(flyer.mId, flyer);
        return flyer.mId;
    }

    /** Removes the flyer as its host's delete does, leaving the notifications that name it. */
    public synchronized void removeFlyer(String flyerId) {
        mFlyers.remove(flyerId);
    }

    /** Adds a buddy (a person going) to a flyer. */
    public synchronized void addFlyerBuddy(String flyerId, String userId) {
        mFlyers.get(flyerId).mBuddies.put(userId, now());
    }

    /** Puts a sponsor's banner on a flyer's discussion; a tap on it is counted by trackBannerTapped. */
    public synchronized void setFlyerBanner(String flyerId, String imageUrl, String logoUrl, String webUrl) {
        Flyers.Flyer flyer = mFlyers.get(flyerId);
        flyer.mBannerImageUrl = imageUrl;
        flyer.mBannerLogoUrl = logoUrl;
        flyer.mBannerWebUrl = webUrl;
    }

    public synchronized int getBannerTaps(String flyerId) {
        return mFlyers.get(flyerId).mBannerTaps;
    }

    /**
     * The stored flyer as its host sees it, plus the ids of its buddies, invited (pending) buddies
     * and the accounts showing it on their profile; null when there is none.
     */
    public synchronized JSONObject getFlyer(String flyerId) {
        Flyers.Flyer flyer = mFlyers.get(flyerId);
        if (flyer == null) {
            return null;
        }
        try {
            return mFlyersApi.flyerJson(flyer.mHostId, flyer, null).put("buddies", new JSONArray(flyer.mBuddies.keySet()))
                    .put("pendingBuddies", new JSONArray(flyer.mPendingBuddies))
                    .put("onProfileOf", new JSONArray(flyer.mOnProfileOf));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The notifications stored for an account, oldest first. */
    public synchronized JSONArray getNotifications(String userId) {
        List<JSONObject> events = mEvents.get(userId);
        return new JSONArray(events == null ? new ArrayList<JSONObject>() : events);
    }

    public synchronized String createPost(String flyerId, String userId, String text) {
        try {
            return mFlyersApi.addPost(mFlyers.get(flyerId), null, userId, text, null, null, null, now()).mId;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A photo post as the app makes it after an upload; createdAt orders the photo stream. */
    public synchronized String createPhotoPost(String flyerId, String userId, String caption, long createdAt) {
        try {
            String imageBase = mMediaApi.imageBase("post", newId("i"));
            return mFlyersApi.addPost(mFlyers.get(flyerId), null, userId, null, imageBase, caption, null, createdAt).mId;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply to a post, as the app's photo comments are. */
    public synchronized String createComment(String postId, String userId, String text) {
        Flyers.Post parent = mPosts.get(postId);
        try {
            return mFlyersApi.addPost(parent.mFlyer, parent, userId, text, null, null, null, now()).mId;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives a balloon from userId to a flyer, or to one of its posts when postId is not null. */
    public synchronized void addBalloon(String flyerId, String postId, String userId) {
        (postId == null ? mFlyers.get(flyerId).mBalloons : mPosts.get(postId).mBalloons).put(userId, now());
    }

    /**
     * The stored post as viewer sees it (with its last comments), or a comment (with
     * "parentPostId"); null when none.
     */
    public synchronized JSONObject getPost(String postId, String viewerId) {
        Flyers.Post post = mPosts.get(postId);
        try {
            return post == null ? null : mFlyersApi.postJson(viewerId, post, true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shared posts (socialPosts) made so far, each with its "token". */
    public synchronized List<JSONObject> getSocialPosts() {
        return new ArrayList<JSONObject>(mSocialPosts.values());
    }

    /** How many images of a kind (user, flyer, post, social, ...) have been uploaded. */
    public synchronized int countImages(String kind) {
        int count = 0;
        for (String key : mImages.keySet()) {
            count += key.startsWith(kind + "/") ? 1 : 0;
        }
        return count;
    }

    /** The stored account as its owner sees it (settings, visibility, guest flag, birthdate); null when none. */
    public synchronized JSONObject getUser(String userId) {
        Accounts.Account account = mAccounts.get(userId);
        try {
            return account == null ? null : mAccountsApi.userJson(userId, account, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores image bytes for an account, flyer or post id, as an upload would. */
    public synchronized void putImage(String id, byte[] bytes) {
        String kind;
        if (mAccounts.containsKey(id)) {
            kind = mAccounts.get(id).mPage ? "subscription" : "user";
        } else {
            kind = mFlyers.containsKey(id) ? "flyer" : "post";
        }
        mMediaApi.store(kind, id, bytes);
    }

    /**
     * What the SMS gateway would do when a text reaches the server's number: a verification code
     * in it proves the sender's phone number for the account it was issued to.
     */
    public synchronized boolean receiveSms(String fromNumber, String text) {
        for (Map.Entry<String, String> entry : mPreCreated.entrySet()) {
            if (text != null && text.contains(entry.getValue())) {
                Accounts.Account account = mAccounts.get(entry.getKey());
                if (account != null) {
                    account.mPhoneNumber = fromNumber;
                } else {
                    mVerifiedPhones.put(entry.getKey(), fromNumber);
                }
                return true;
            }
        }
        return false;
    }

    /** Points twitter4j at the Twitter stand-in (see Twitter), through its own system properties. */
    public void pointTwitter4jHere() {
        String twitter = mBaseUrl + "twitter/";
        System.setProperty("twitter4j.oauth.requestTokenURL", twitter + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authenticationURL", twitter + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", twitter + "oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", twitter);
    }

    /** An account on the Twitter stand-in; gives its user id. */
    public synchronized String addTwitterAccount(String screenName) {
        return mTwitterApi.addAccount(screenName);
    }

    /** The Twitter account signed in in this device's browser, or none for null. */
    public synchronized void signInToTwitter(String screenName) {
        mTwitterApi.mBrowserUserId = null;
        for (Map.Entry<String, String> account : mTwitterApi.mAccounts.entrySet()) {
            if (account.getValue().equals(screenName)) {
                mTwitterApi.mBrowserUserId = account.getKey();
            }
        }
    }

    /** The tweets the Twitter account posted, oldest first. */
    public synchronized List<String> getTweets(String screenName) {
        List<String> tweets = mTwitterApi.mTweets.get(screenName);
        return tweets == null ? new ArrayList<String>() : new ArrayList<String>(tweets);
    }

    public synchronized String addInvitation(String code, String inviterId) {
        mInvitations.put(code, inviterId);
        return code;
    }

    public synchronized String findUserIdByEmail(String email) {
        Accounts.Account account = mAccountsApi.byLogin(email);
        return account == null ? null : account.mId;
    }

    public synchronized List<JSONObject> getFeedback() {
        return new ArrayList<JSONObject>(mFeedback);
    }

    public synchronized List<JSONObject> getReports() {
        return new ArrayList<JSONObject>(mReports);
    }

    public synchronized JSONObject getDevice(String userId) {
        return mDevices.get(userId);
    }

    public synchronized int getTrackCount(String name) {
        Integer count = mTracking.get(name);
        return count == null ? 0 : count;
    }

    // ---- helpers shared by the areas ----

    synchronized String newId(String prefix) {
        return prefix + (mNextId++);
    }

    String newToken() {
        return Long.toString(Math.abs(mRandom.nextLong()), 36) + Long.toString(Math.abs(mRandom.nextLong()), 36);
    }

    String newCode() {
        return String.valueOf(100000 + mRandom.nextInt(900000));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Parses the app's date form, and ISO forms with an offset or without milliseconds. */
    static Long parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String[] patterns = {DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(text.trim(), position);
            if (parsed != null && position.getIndex() == text.trim().length()) {
                return parsed.getTime();
            }
        }
        return null;
    }

    static long parseDate(String text, long fallback) {
        Long value = parseDate(text);
        return value == null ? fallback : value;
    }

    /** A JSON array of ids, or a comma-separated string of them, as a list. */
    static List<String> idList(Object value) {
        List<String> ids = new ArrayList<String>();
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String id = array.optString(i, "").trim();
                if (!id.isEmpty()) {
                    ids.add(id);
                }
            }
        } else if (value instanceof JSONObject) {
            JSONArray names = ((JSONObject) value).names();
            if (names != null) {
                ids.addAll(idList(names));
            }
        } else if (value != null && value != JSONObject.NULL) {
            for (String id : String.valueOf(value).split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    /** "true"/"false" as a string or a boolean. */
    static boolean bool(JSONObject json, String key, boolean fallback) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        return "true".equalsIgnoreCase(String.valueOf(value));
    }

    /** A string field, or null when absent, null or empty. */
    static String str(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = String.valueOf(value);
        return text.isEmpty() ? null : text;
    }

    Accounts.Account account(String id) {
        return id == null ? null : mAccounts.get(id);
    }

    Set<String> viewedBy(String accountId) {
        if (accountId == null) {
            return new HashSet<String>();
        }
        Set<String> viewed = mViewed.get(accountId);
        if (viewed == null) {
            viewed = new HashSet<String>();
            mViewed.put(accountId, viewed);
        }
        return viewed;
    }

    /**
     * Stores a notification for recipient about something actor did. Nobody is told about their
     * own actions, and pages get no notifications.
     */
    void addEvent(String recipientId, String actorId, String type, JSONObject fields) throws JSONException {
        Accounts.Account recipient = account(recipientId);
        if (recipient == null || recipient.mPage || recipientId.equals(actorId)) {
            return;
        }
        JSONObject event = new JSONObject();
        event.put("id", newId("e"));
        event.put("type", type);
        event.put("eventTime", date(now()));
        Accounts.Account actor = account(actorId);
        if (actor != null) {
            event.put("userId", actor.mId);
            event.put("userFirstName", actor.firstName());
            event.put("userFullName", actor.fullName());
            event.put("userImageBase", mAccountsApi.imageBase(actor));
            event.putOpt("userImageUpdatedAt", mMediaApi.updatedAt(mAccountsApi.imageBase(actor)));
        }
        JSONArray names = fields.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                event.put(name, fields.get(name));
            }
        }
        List<JSONObject> events = mEvents.get(recipientId);
        if (events == null) {
            events = new ArrayList<JSONObject>();
            mEvents.put(recipientId, events);
        }
        events.add(event);
    }

    void addEvents(Collection<String> recipientIds, String actorId, String type, JSONObject fields)
            throws JSONException {
        for (String recipientId : new HashSet<String>(recipientIds)) {
            addEvent(recipientId, actorId, type, fields);
        }
    }
}
