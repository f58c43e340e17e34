/*
 * Part of the stand-in for the Rennora REST backend (see BackendServer): accounts (users and
 * pages), Basic-auth login with the session.id cookie, profiles, settings, devices, follows,
 * follow requests, blocks, and the page (subscription) endpoints.
 */
package backend;

import com.facebook.DeviceAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Accounts {
    static final String[] PROFILE_KEYS = {"firstName", "lastName", "username", "email", "bio", "city", "state",
            "gender", "facebookId"};
    static final String[] SETTINGS = {"pushIfNewFlyer", "emailIfNewFlyer", "pushIfNewBuddy", "emailIfNewBuddy",
            "pushIfNewPost", "emailIfNewPost", "pushIfNewBalloon", "emailIfNewBalloon"};
    static final String PRIVATE_FLYERS_SETTING = "enablePrivateFlyers";
    private static final String FULL_FOLLOW_INFO = "followers,following,incomingRequests,outgoingRequests";

    /** A user, or a page (subscription) when mPage is set; both share one id space. */
    static final class Account {
        final String mId;
        final boolean mPage;
        final Map<String, String> mProfile = new LinkedHashMap<String, String>();
        final List<String> mInterestIds = new ArrayList<String>();
        final Set<String> mSettings = new LinkedHashSet<String>(Arrays.asList(SETTINGS));
        String mPassword;
        String mPhoneNumber;
        String mBirthdate;
        /** Set when the app saved an image URL of its own; otherwise the image lives here. */
        String mImageBase;
        String mPageType;
        String mAdminId;
        String mVisibility = "all";
        boolean mPublic = true;
        boolean mGuest;
        boolean mFilterContent;
        boolean mFeatured;

        Account(String id, boolean page) {
            mId = id;
            mPage = page;
        }

        String firstName() {
            String first = mProfile.get("firstName");
            return first == null ? "" : first;
        }

        String fullName() {
            String last = mProfile.get("lastName");
            return last == null || last.isEmpty() ? firstName() : firstName() + " " + last;
        }
    }

    private final BackendServer mServer;

    Accounts(BackendServer server) {
        mServer = server;
    }

    boolean handle(Request r) throws IOException, JSONException {
        if (r.is("GET", "v2/login")) {
            login(r);
        } else if (r.is("POST", "v2/loginWithFacebookToken")) {
            Account account = byFacebookId(DeviceAccount.userIdForToken(BackendServer.str(r.json(), "token")));
            if (account == null) {
                r.error(401, "NO_RENNORA_ACCOUNT", "No Rennora account is linked to this Facebook account.");
            } else {
                startSession(r, account);
                r.ok(userJson(account.mId, account, FULL_FOLLOW_INFO));
            }
        } else if (r.is("POST", "v2/logout")) {
            String token = r.cookie(BackendServer.SESSION_COOKIE);
            if (token != null) {
                mServer.mSessions.remove(token);
            }
            r.addHeader("Set-Cookie", BackendServer.SESSION_COOKIE + "=; Path=/; Max-Age=0");
            r.ok(new JSONObject());
        } else if (r.is("POST", "v2/preCreateObject")) {
            String id = mServer.newId("u");
            String code = mServer.newCode();
            mServer.mPreCreated.put(id, code);
            JSONObject body = new JSONObject();
            body.put("imageId", id);
            body.put("imageBase", mServer.mMediaApi.imageBase("user", id));
            body.put("verificationCode", code);
            r.ok(body);
        } else if (r.is("POST", "v2/users")) {
            createUser(r);
        } else if (r.is("PUT", "v2/users/*")) {
            Account account = self(r, r.arg(0));
            if (account != null) {
                applyProfile(account, r.json());
                r.ok(new JSONObject().put("id", account.mId));
            }
        } else if (r.is("GET", "v2/users/*")) {
            if (r.needViewer()) {
                Account account = mServer.account(r.arg(0));
                if (account == null || blocked(account.mId, r.mViewer)) {
                    r.error(404, "NOT_FOUND", "There is no such user.");
                } else {
                    r.ok(userJson(r.mViewer, account, r.query("includeFollowInfo")));
                }
            }
        } else if (r.is("POST", "v2/users/*/device")) {
            Account account = self(r, r.arg(0));
            if (account != null) {
                JSONObject device = new JSONObject(r.json().toString());
                device.put("registeredAt", BackendServer.date(BackendServer.now()));
                mServer.mDevices.put(account.mId, device);
                r.ok(new JSONObject());
            }
        } else if (r.is("POST", "v2/users/*/change_password")) {
            Account account = self(r, r.arg(0));
            if (account != null) {
                String current = BackendServer.str(r.json(), "currentPassword");
                String next = BackendServer.str(r.json(), "newPassword");
                if (account.mPassword != null && !account.mPassword.equals(current)) {
                    // The app tells a wrong current password by "Forbidden" in the answer.
                    r.send(403, "Forbidden: your current password is not correct.");
                } else if (next == null) {
                    r.send(400, "The new password must not be empty.");
                } else {
                    account.mPassword = next;
                    r.ok(new JSONObject());
                }
            }
        } else if (r.is("PUT", "v2/users/*/settings/*")) {
            Account account = self(r, r.arg(0));
            if (account != null) {
                String name = r.arg(1);
                if (!Arrays.asList(SETTINGS).contains(name) && !PRIVATE_FLYERS_SETTING.equals(name)) {
                    r.error(400, "UNKNOWN_SETTING", "There is no setting " + name + ".");
                } else {
                    boolean value = BackendServer.bool(r.json(), "value", false);
                    if (value) {
                        account.mSettings.add(name);
                    } else {
                        account.mSettings.remove(name);
                    }
                    r.ok(new JSONObject().put("name", name).put("value", String.valueOf(value)));
                }
            }
        } else if (r.is("POST", "v2/followerVisibility")) {
            if (r.needViewer()) {
                String visibility = BackendServer.str(r.json(), "visibility");
                if (!Arrays.asList("all", "buddies", "nobody").contains(visibility)) {
                    r.error(400, "BAD_VISIBILITY", "Visibility must be all, buddies or nobody.");
                } else {
                    mServer.account(r.mViewer).mVisibility = visibility;
                    r.ok(new JSONObject().put("visibility", visibility));
                }
            }
        } else if (r.is("POST", "v2/users/phoneNumbers")) {
            // No session needed: onboarding looks up the contacts before the account exists.
            findByPhone(r);
        } else if (r.is("POST", "v2/users/*/follow")) {
            follow(r);
        } else if (r.is("POST", "v2/users/*/unfollow")) {
            if (r.needViewer()) {
                unlink(r.mViewer, r.arg(0));
                r.ok(new JSONObject().put("id", r.arg(0)).put("userStatus", "unFollowed"));
            }
        } else if (r.is("POST", "v2/users/*/acceptFollower")) {
            acceptFollower(r);
        } else if (r.is("POST", "v2/users/*/removeFollower")) {
            if (r.needViewer()) {
                unlink(r.arg(0), r.mViewer);
                r.ok(new JSONObject().put("id", r.arg(0)));
            }
        } else if (r.is("POST", "v2/users/*/block")) {
            if (r.needViewer()) {
                if (mServer.account(r.arg(0)) == null) {
                    r.error(404, "NOT_FOUND", "There is no such user.");
                } else {
                    add(mServer.mBlocks, r.mViewer, r.arg(0));
                    unlink(r.mViewer, r.arg(0));
                    unlink(r.arg(0), r.mViewer);
                    r.ok(new JSONObject().put("id", r.arg(0)).put("userStatus", "blocked"));
                }
            }
        } else if (r.is("GET", "v2/topUsers")) {
            topUsers(r);
        } else if (r.is("GET", "v2/featuredUsers")) {
            featuredUsers(r);
        } else if (r.is("GET", "v2/subscriptions/*")) {
            Account page = page(r);
            if (page != null) {
                r.ok(subscriptionJson(r.mViewer, page));
            }
        } else if (r.is("GET", "v2/subscriptions/*/buddies")) {
            Account page = page(r);
            if (page != null) {
                int pageSize = Math.max(1, r.queryInt("pageSize", 100));
                int from = Math.max(0, r.queryInt("page", 1) - 1) * pageSize;
                r.ok(userPage(r.mViewer, followers(page.mId), from, pageSize));
            }
        } else if (r.is("GET", "v2/subscriptions/*/pendingBuddies")) {
            Account page = page(r);
            if (page != null) {
                // Only the page's admin sees who asked to follow it.
                List<Account> pending = r.mViewer != null && r.mViewer.equals(page.mAdminId)
                        ? incoming(page.mId) : new ArrayList<Account>();
                r.ok(userPage(r.mViewer, pending, 0, pending.size()));
            }
        } else if (r.is("POST", "v2/subscriptions/*/share")) {
            Account page = page(r);
            if (page != null && r.needViewer()) {
                sharePage(page, r.mViewer, BackendServer.idList(r.json().opt("userIds")));
                r.ok(new JSONObject());
            }
        } else if (r.is("POST", "v2/invitations/codes/*/disassociate")) {
            if (r.needViewer()) {
                if (!r.mViewer.equals(mServer.mInvitations.get(r.arg(0)))) {
                    r.error(404, "NOT_FOUND", "There is no such invitation.");
                } else {
                    mServer.mInvitations.remove(r.arg(0));
                    r.ok(new JSONObject());
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private void login(Request r) throws IOException, JSONException {
        String auth = r.header("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            // The challenge makes a client that is not preemptive send its credentials.
            r.addHeader("WWW-Authenticate", "Basic realm=\"rennora\"");
            r.error(401, "AUTHENTICATION_REQUIRED", "Log in with your email and password.");
            return;
        }
        String pair;
        try {
            pair = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            pair = "";
        }
        int colon = pair.indexOf(':');
        Account account = colon < 0 ? null : byLogin(pair.substring(0, colon));
        if (account == null || account.mPassword == null || !account.mPassword.equals(pair.substring(colon + 1))) {
            r.addHeader("WWW-Authenticate", "Basic realm=\"rennora\"");
            r.error(401, "INVALID_CREDENTIALS", "The username and password don't match.");
            return;
        }
        startSession(r, account);
        r.ok(userJson(account.mId, account, FULL_FOLLOW_INFO));
    }

    private void createUser(Request r) throws IOException, JSONException {
        JSONObject payload = r.json();
        boolean guest = "true".equals(r.query("guest"));
        for (String key : new String[] {"email", "username"}) {
            String value = BackendServer.str(payload, key);
            if (!guest && value != null && byLogin(value) != null) {
                r.error(409, "USER_ALREADY_EXISTS", "An account with this " + key + " already exists.");
                return;
            }
        }
        String id = BackendServer.str(payload, "id");
        if (id == null) {
            id = r.query("imageId");
        }
        // Only an id handed out by preCreateObject may be claimed.
        if (guest || id == null || !mServer.mPreCreated.containsKey(id) || mServer.mAccounts.containsKey(id)) {
            id = mServer.newId("u");
        }
        Account account = new Account(id, false);
        account.mGuest = guest;
        account.mPhoneNumber = mServer.mVerifiedPhones.remove(id);
        applyProfile(account, payload);
        mServer.mAccounts.put(id, account);
        for (String followId : BackendServer.idList(payload.opt("followIds"))) {
            followOrRequest(id, followId);
        }
        startSession(r, account);
        if (guest) {
            r.ok(userJson(id, account, FULL_FOLLOW_INFO));
        } else {
            r.ok(new JSONObject().put("id", id));
        }
    }

    /** PUT is a merge: the app drops null fields, so only what came is changed. */
    private void applyProfile(Account account, JSONObject payload) {
        for (String key : PROFILE_KEYS) {
            String value = BackendServer.str(payload, key);
            if (value != null) {
                account.mProfile.put(key, value);
            }
        }
        if (payload.has("birthdate")) {
            Long birthdate = BackendServer.parseDate(BackendServer.str(payload, "birthdate"));
            account.mBirthdate = birthdate == null ? null : BackendServer.date(birthdate);
        }
        String password = BackendServer.str(payload, "password");
        if (password != null) {
            account.mPassword = password;
        }
        // A guest signing up (from the reg wall) keeps its id and becomes a full account.
        if (account.mGuest && account.mPassword != null && !BackendServer.bool(payload, "guest", true)) {
            account.mGuest = false;
        }
        account.mPublic = BackendServer.bool(payload, "public", account.mPublic);
        account.mFilterContent = BackendServer.bool(payload, "filterContent", account.mFilterContent);
        if (payload.has("interestIds")) {
            account.mInterestIds.clear();
            account.mInterestIds.addAll(BackendServer.idList(payload.opt("interestIds")));
        }
        String imageBase = BackendServer.str(payload, "imageBase");
        account.mImageBase = imageBase == null || imageBase.equals(mServer.mMediaApi.imageBase("user", account.mId))
                ? account.mImageBase : imageBase;
    }

    private void startSession(Request r, Account account) {
        String token = mServer.newToken();
        mServer.mSessions.put(token, account.mId);
        r.mViewer = account.mId;
        r.addHeader("Set-Cookie", BackendServer.SESSION_COOKIE + "=" + token + "; Path=/; Max-Age=31536000");
    }

    /** The account at id when it is the caller's own, else sends 401/403/404 and gives null. */
    private Account self(Request r, String id) throws IOException {
        if (!r.needViewer()) {
            return null;
        }
        Account account = mServer.account(id);
        if (account == null) {
            r.error(404, "NOT_FOUND", "There is no such user.");
            return null;
        }
        if (!id.equals(r.mViewer)) {
            r.error(403, "FORBIDDEN", "You can only change your own account.");
            return null;
        }
        return account;
    }

    private Account page(Request r) throws IOException {
        Account page = mServer.account(r.arg(0));
        if (page == null || !page.mPage) {
            r.error(404, "NOT_FOUND", "There is no such page.");
            return null;
        }
        return page;
    }

    /** The account linked to this Facebook user (set by a Facebook sign-up or a link in the share settings). */
    private Account byFacebookId(String facebookId) {
        for (Account account : mServer.mAccounts.values()) {
            if (facebookId != null && facebookId.equals(account.mProfile.get("facebookId"))) {
                return account;
            }
        }
        return null;
    }

    Account byLogin(String login) {
        if (login == null) {
            return null;
        }
        for (Account account : mServer.mAccounts.values()) {
            if (login.equalsIgnoreCase(account.mProfile.get("email"))
                    || login.equalsIgnoreCase(account.mProfile.get("username"))) {
                return account;
            }
        }
        return null;
    }

    // ---- follows ----

    private void follow(Request r) throws IOException, JSONException {
        if (!r.needViewer()) {
            return;
        }
        Account target = mServer.account(r.arg(0));
        if (target == null) {
            r.error(404, "NOT_FOUND", "There is no such user.");
        } else if (target.mId.equals(r.mViewer)) {
            r.error(400, "CANNOT_FOLLOW_SELF", "You can't follow yourself.");
        } else if (blocked(target.mId, r.mViewer) || blocked(r.mViewer, target.mId)) {
            r.error(403, "BLOCKED", "You can't follow this account.");
        } else {
            String status = followOrRequest(r.mViewer, target.mId);
            // The request can carry invitations to upcoming Adventures the follower hosts or goes
            // to (UpcomingFlyersActivity): the followed account is invited to each of them.
            for (String flyerId : BackendServer.idList(r.json().opt("flyerIds"))) {
                invite(mServer.mFlyers.get(flyerId), r.mViewer, target.mId);
            }
            r.ok(new JSONObject().put("id", target.mId).put("userStatus", target.mPage
                    ? subscriptionStatus(r.mViewer, target) : status));
        }
    }

    void sharePage(Account page, String sharerId, List<String> userIds) throws JSONException {
        JSONObject fields = new JSONObject();
        fields.put("orgId", page.mId);
        fields.put("data", page.firstName());
        fields.put("orgImageBase", imageBase(page));
        fields.putOpt("orgImageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase(page)));
        mServer.addEvents(userIds, sharerId, "shareOrg", fields);
    }

    /** A host or buddy of the flyer invites someone not yet in it, who is told. */
    void invite(Flyers.Flyer flyer, String inviterId, String userId) throws JSONException {
        if (flyer != null && (flyer.mHostId.equals(inviterId) || flyer.mBuddies.containsKey(inviterId))
                && !flyer.participants().contains(userId)) {
            flyer.mPendingBuddies.add(userId);
            mServer.addEvent(userId, inviterId, "newFlyer", mServer.mFlyersApi.flyerEventFields(flyer));
        }
    }

    /** Follows a public account at once; asks a private one. Gives the resulting user status. */
    String followOrRequest(String followerId, String targetId) {
        Account target = mServer.account(targetId);
        if (target == null || followerId.equals(targetId)) {
            return "unFollowed";
        }
        if (follows(followerId, targetId)) {
            return "following";
        }
        if (target.mPublic) {
            addFollow(followerId, targetId);
            return "following";
        }
        link(mServer.mRequests, followerId, targetId);
        return "requested";
    }

    private void acceptFollower(Request r) throws IOException, JSONException {
        if (!r.needViewer()) {
            return;
        }
        String requesterId = r.arg(0);
        if (requested(requesterId, r.mViewer)) {
            unlink(requesterId, r.mViewer);
            addFollow(requesterId, r.mViewer);
            Account me = mServer.account(r.mViewer);
            JSONObject fields = new JSONObject();
            fields.put("firstName", me.firstName());
            fields.put("sourceUserId", me.mId);
            fields.put("imageBase", imageBase(me));
            fields.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase(me)));
            mServer.addEvent(requesterId, me.mId, "acceptedBuddy", fields);
        } else if (!follows(requesterId, r.mViewer)) {
            r.error(404, "NO_REQUEST", "This person has not asked to follow you.");
            return;
        }
        r.ok(new JSONObject().put("id", requesterId).put("userStatus", "following"));
    }

    void addFollow(String followerId, String targetId) {
        Map<String, Long> requests = mServer.mRequests.get(followerId);
        if (requests != null) {
            requests.remove(targetId);
        }
        link(mServer.mFollows, followerId, targetId);
    }

    private void unlink(String fromId, String toId) {
        Map<String, Long> follows = mServer.mFollows.get(fromId);
        if (follows != null) {
            follows.remove(toId);
        }
        Map<String, Long> requests = mServer.mRequests.get(fromId);
        if (requests != null) {
            requests.remove(toId);
        }
    }

    private static void link(Map<String, Map<String, Long>> map, String fromId, String toId) {
        Map<String, Long> targets = map.get(fromId);
        if (targets == null) {
            targets = new LinkedHashMap<String, Long>();
            map.put(fromId, targets);
        }
        if (!targets.containsKey(toId)) {
            targets.put(toId, BackendServer.now());
        }
    }

    private static void add(Map<String, Set<String>> map, String key, String value) {
        Set<String> values = map.get(key);
        if (values == null) {
            values = new HashSet<String>();
            map.put(key, values);
        }
        values.add(value);
    }

    boolean follows(String followerId, String targetId) {
        Map<String, Long> targets = followerId == null ? null : mServer.mFollows.get(followerId);
        return targets != null && targets.containsKey(targetId);
    }

    boolean requested(String requesterId, String targetId) {
        Map<String, Long> targets = requesterId == null ? null : mServer.mRequests.get(requesterId);
        return targets != null && targets.containsKey(targetId);
    }

    Long requestedAt(String requesterId, String targetId) {
        Map<String, Long> targets = mServer.mRequests.get(requesterId);
        return targets == null ? null : targets.get(targetId);
    }

    boolean blocked(String blockerId, String blockedId) {
        Set<String> blocked = blockerId == null ? null : mServer.mBlocks.get(blockerId);
        return blocked != null && blocked.contains(blockedId);
    }

    List<Account> following(String id) {
        List<Account> result = new ArrayList<Account>();
        Map<String, Long> targets = mServer.mFollows.get(id);
        if (targets != null) {
            for (String targetId : targets.keySet()) {
                result.add(mServer.account(targetId));
            }
        }
        return result;
    }

    List<Account> followers(String id) {
        return linkedTo(mServer.mFollows, id);
    }

    List<Account> incoming(String id) {
        return linkedTo(mServer.mRequests, id);
    }

    private List<Account> linkedTo(Map<String, Map<String, Long>> map, String id) {
        List<Account> result = new ArrayList<Account>();
        for (Map.Entry<String, Map<String, Long>> entry : map.entrySet()) {
            if (entry.getValue().containsKey(id) && mServer.account(entry.getKey()) != null) {
                result.add(mServer.account(entry.getKey()));
            }
        }
        return result;
    }

    // ---- lists ----

    private void topUsers(Request r) throws IOException, JSONException {
        List<Account> pages = new ArrayList<Account>();
        for (Account account : mServer.mAccounts.values()) {
            if (account.mPage) {
                pages.add(account);
            }
        }
        Collections.sort(pages, new Comparator<Account>() {
            @Override
            public int compare(Account lhs, Account rhs) {
                return followers(rhs.mId).size() - followers(lhs.mId).size();
            }
        });
        JSONArray result = new JSONArray();
        for (Account page : pages) {
            JSONObject item = new JSONObject();
            item.put("id", page.mId);
            item.put("firstName", page.firstName());
            item.put("followerCount", followers(page.mId).size());
            item.put("imageBase", imageBase(page));
            item.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase(page)));
            item.put("userStatus", subscriptionStatus(r.mViewer, page));
            result.put(item);
        }
        r.ok(result);
    }

    private void featuredUsers(Request r) throws IOException, JSONException {
        JSONArray results = new JSONArray();
        for (Account account : mServer.mAccounts.values()) {
            if (account.mFeatured) {
                JSONObject pick = new JSONObject();
                pick.put("user", userJson(r.mViewer, account, null));
                pick.put("flyers", mServer.mFlyersApi.upcomingFlyers(r.mViewer, account.mId, 3));
                results.put(pick);
            }
        }
        r.ok(new JSONObject().put("results", results));
    }

    private void findByPhone(Request r) throws IOException, JSONException {
        JSONObject result = new JSONObject();
        for (String number : BackendServer.idList(r.json().opt("phoneNumbers"))) {
            String wanted = lastDigits(number);
            for (Account account : mServer.mAccounts.values()) {
                if (wanted.length() >= 7 && wanted.equals(lastDigits(account.mPhoneNumber))
                        && !account.mId.equals(r.mViewer) && !blocked(account.mId, r.mViewer)) {
                    JSONObject match = new JSONObject();
                    match.put("id", account.mId);
                    match.put("fullName", account.fullName());
                    match.put("userImageBase", imageBase(account));
                    match.putOpt("userImageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase(account)));
                    match.putOpt("city", account.mProfile.get("city"));
                    match.putOpt("state", account.mProfile.get("state"));
                    result.put(number, match);
                }
            }
        }
        r.ok(result);
    }

    private static String lastDigits(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** {total, results} with total first: the app reads total only when it precedes results. */
    private JSONObject userPage(String viewer, List<Account> accounts, int from, int count) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("total", accounts.size());
        JSONArray results = new JSONArray();
        for (int i = from; i < accounts.size() && i < from + count; i++) {
            results.put(basicUser(viewer, accounts.get(i)));
        }
        body.put("results", results);
        return body;
    }

    // ---- JSON ----

    String imageBase(Account account) {
        if (account.mImageBase != null) {
            return account.mImageBase;
        }
        return mServer.mMediaApi.imageBase(account.mPage ? "subscription" : "user", account.mId);
    }

    /** The viewer's relation to another account, as a UserStatus name. */
    String status(String viewer, Account account) {
        if (account.mId.equals(viewer)) {
            return "active";
        } else if (blocked(viewer, account.mId)) {
            return "blocked";
        } else if (follows(viewer, account.mId)) {
            return "following";
        } else if (requested(viewer, account.mId)) {
            return "requested";
        }
        return "unFollowed";
    }

    String subscriptionStatus(String viewer, Account page) {
        if (viewer != null && viewer.equals(page.mAdminId)) {
            return "admin";
        } else if (follows(viewer, page.mId)) {
            return "buddy";
        } else if (requested(viewer, page.mId)) {
            return "pendingBuddy";
        }
        return "publicUser";
    }

    boolean canSeeFollowers(String viewer, Account account) {
        if (account.mId.equals(viewer) || "all".equals(account.mVisibility)) {
            return true;
        }
        return "buddies".equals(account.mVisibility)
                && (follows(viewer, account.mId) || follows(account.mId, viewer));
    }

    JSONObject basicUser(String viewer, Account account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", account.mId);
        json.put("firstName", account.firstName());
        json.putOpt("lastName", account.mProfile.get("lastName"));
        json.put("imageBase", imageBase(account));
        json.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase(account)));
        json.put("public", account.mPublic);
        json.put("userStatus", status(viewer, account));
        return json;
    }

    JSONObject userJson(String viewer, Account account, String includeFollowInfo) throws JSONException {
        boolean self = account.mId.equals(viewer);
        JSONObject json = basicUser(viewer, account);
        if (self) {
            String username = account.mProfile.get("username");
            json.putOpt("username", username != null ? username : account.mProfile.get("email"));
            json.putOpt("email", account.mProfile.get("email"));
            json.putOpt("birthdate", account.mBirthdate);
            json.put("guest", account.mGuest);
            json.put("filterContent", account.mFilterContent);
            json.put("settings", new JSONArray(account.mSettings));
            if (account.mPhoneNumber == null) {
                json.putOpt("phoneNumberVerificationCode", mServer.mPreCreated.get(account.mId));
            }
        }
        for (String key : new String[] {"city", "state", "bio", "facebookId", "gender"}) {
            json.putOpt(key, account.mProfile.get(key));
        }
        boolean canSeeFollowers = canSeeFollowers(viewer, account);
        json.put("show_buddies_to", account.mVisibility);
        json.put("canUserSeeFollowers", canSeeFollowers);
        json.put("numFollowers", followers(account.mId).size());
        json.put("numFollowing", following(account.mId).size());
        if (!account.mInterestIds.isEmpty()) {
            StringBuilder ids = new StringBuilder();
            for (String id : account.mInterestIds) {
                ids.append(ids.length() == 0 ? "" : ",").append(id);
            }
            json.put("interestIds", ids.toString());
        }
        Set<String> include = new HashSet<String>(BackendServer.idList(includeFollowInfo));
        if (canSeeFollowers && include.contains("followers")) {
            json.put("followers", indexed(viewer, followers(account.mId)));
        }
        if (canSeeFollowers && include.contains("following")) {
            json.put("following", indexed(viewer, following(account.mId)));
        }
        if (self && include.contains("incomingRequests")) {
            json.put("incomingRequests", indexed(viewer, incoming(account.mId)));
        }
        if (self && include.contains("outgoingRequests")) {
            List<Account> outgoing = new ArrayList<Account>();
            Map<String, Long> requests = mServer.mRequests.get(account.mId);
            if (requests != null) {
                for (String id : requests.keySet()) {
                    outgoing.add(mServer.account(id));
                }
            }
            json.put("outgoingRequests", indexed(viewer, outgoing));
        }
        return json;
    }

    /** User lists go out as objects keyed by index, {"0":{...},"1":{...}}, as the app parses them. */
    JSONObject indexed(String viewer, List<Account> accounts) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < accounts.size(); i++) {
            json.put(String.valueOf(i), basicUser(viewer, accounts.get(i)));
        }
        return json;
    }

    JSONObject subscriptionJson(String viewer, Account page) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", page.mId);
        json.put("title", page.firstName());
        json.putOpt("type", page.mPageType);
        json.put("public", page.mPublic);
        json.put("userStatus", subscriptionStatus(viewer, page));
        json.put("buddiesCount", String.valueOf(followers(page.mId).size()));
        json.put("imageBase", imageBase(page));
        json.putOpt("imageUpdatedAt", mServer.mMediaApi.updatedAt(imageBase(page)));
        json.putOpt("bio", page.mProfile.get("bio"));
        return json;
    }
}
