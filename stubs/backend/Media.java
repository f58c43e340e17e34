/*
 * Part of the stand-in for the Rennora REST backend (see BackendServer): image ids, raw-byte
 * uploads (not multipart), the public image URLs under each object's imageBase, and the social
 * share posts and their watermarked images.
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

final class Media {
    static final class Image {
        final byte[] mBytes;
        final long mUpdatedAt;

        Image(byte[] bytes, long updatedAt) {
            mBytes = bytes;
            mUpdatedAt = updatedAt;
        }
    }

    private final BackendServer mServer;

    Media(BackendServer server) {
        mServer = server;
    }

    boolean handle(Request r) throws IOException, JSONException {
        if (r.is("POST", "v2/createImage")) {
            if (r.needViewer()) {
                String kind = kind(r.query("objectType"));
                // A flyer's image id becomes the flyer's id; a user's image is the user's own.
                String id = "user".equals(kind) ? r.mViewer : mServer.newId("flyer".equals(kind) ? "f" : "i");
                r.ok(new JSONObject().put("imageBase", imageBase(kind, id)).put("imageId", id));
            }
        } else if (r.is("POST", "v2/uploadImage")) {
            upload(r);
        } else if (r.is("POST", "v2/uploadDynamicImage")) {
            if (r.needViewer()) {
                if (r.mBody.length == 0) {
                    r.error(400, "EMPTY_IMAGE", "The upload had no image data.");
                } else {
                    String id = mServer.newId("d");
                    store("dynamic", id, r.mBody);
                    r.ok(new JSONObject().put("imageUrl", imageBase("dynamic", id) + "image_1x.jpg"));
                }
            }
        } else if (r.is("POST", "v2/uploadSocialImage")) {
            if (r.needViewer()) {
                String id = mServer.newId("s");
                store("social", id, r.mBody);
                r.ok(new JSONObject().put("imageUrl", imageBase("social", id) + "image_1x.jpg"));
            }
        } else if (r.is("GET", "images/*/*/*")) {
            Image image = mServer.mImages.get(r.arg(0) + "/" + r.arg(1));
            if (image == null) {
                r.error(404, "NOT_FOUND", "There is no such image.");
            } else {
                r.sendBytes(200, contentType(image.mBytes), image.mBytes);
            }
        } else if (r.is("POST", "v2/socialPosts")) {
            if (r.needViewer()) {
                createSocialPost(r);
            }
        } else if (r.is("GET", "v2/socialPosts/*")) {
            JSONObject socialPost = mServer.mSocialPosts.get(r.arg(0));
            if (socialPost == null) {
                r.error(404, "NOT_FOUND", "There is no such shared post.");
            } else {
                r.ok(socialPost);
            }
        } else {
            return false;
        }
        return true;
    }

    private void upload(Request r) throws IOException, JSONException {
        String id = r.query("imageId");
        String kind = kind(r.query("objectType"));
        if (id == null) {
            r.error(400, "NO_IMAGE_ID", "imageId is required.");
            return;
        }
        // Sign-up uploads the picture before the account exists, under the id preCreateObject gave.
        boolean reserved = mServer.mPreCreated.containsKey(id) && !mServer.mAccounts.containsKey(id);
        if (!reserved && !r.needViewer()) {
            return;
        }
        if ("user".equals(kind) && !reserved && !id.equals(r.mViewer)) {
            r.error(403, "FORBIDDEN", "You can only change your own picture.");
            return;
        }
        if (r.mBody.length == 0) {
            r.error(400, "EMPTY_IMAGE", "The upload had no image data.");
            return;
        }
        store(kind, id, r.mBody);
        r.ok(new JSONObject().put("imageId", id).put("imageBase", imageBase(kind, id))
                .put("imageUpdatedAt", updatedAt(imageBase(kind, id))));
    }

    private void createSocialPost(Request r) throws IOException, JSONException {
        JSONObject payload = r.json();
        Flyers.Flyer flyer = mServer.mFlyers.get(BackendServer.str(payload, "flyerId"));
        if (flyer == null || !mServer.mFlyersApi.canSee(r.mViewer, flyer)) {
            r.error(404, "NOT_FOUND", "There is no such Adventure.");
            return;
        }
        String token = mServer.newToken().substring(0, 10);
        JSONObject socialPost = new JSONObject();
        socialPost.put("token", token);
        socialPost.put("type", BackendServer.str(payload, "type"));
        socialPost.put("flyerId", flyer.mId);
        Flyers.Post post = mServer.mPosts.get(BackendServer.str(payload, "postId"));
        if (post != null) {
            socialPost.put("postId", post.mId);
        }
        String ownerId = BackendServer.str(payload, "ownerUserId");
        if (ownerId == null) {
            ownerId = post != null ? post.mUserId : flyer.mHostId;
        }
        socialPost.put("ownerUserId", ownerId);
        Accounts.Account host = mServer.account(flyer.mHostId);
        if (host != null && host.mPage) {
            socialPost.put("ownerOrgId", host.mId);
        }
        socialPost.put("sharedUserId", r.mViewer);
        socialPost.put("watermarked", BackendServer.bool(payload, "watermarked", false));
        mServer.mSocialPosts.put(token, socialPost);

        Accounts.Account sharer = mServer.account(r.mViewer);
        JSONObject fields = new JSONObject();
        fields.put("firstName", sharer.firstName());
        fields.put("data", socialPost.optString("type"));
        fields.put("flyerId", flyer.mId);
        if (post != null) {
            fields.put("postId", post.mId);
            fields.put("offset", mServer.mFlyersApi.offset(post));
        }
        mServer.addEvent(ownerId, r.mViewer, "sharedSocialPost", fields);
        r.ok(new JSONObject().put("token", token));
    }

    private static String kind(String objectType) {
        if ("photoPost".equals(objectType)) {
            return "post";
        }
        return objectType == null ? "other" : objectType;
    }

    private static String contentType(byte[] bytes) {
        if (bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        } else if (bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8) {
            return "image/jpeg";
        } else if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    /**
     * An absolute URL ending in "/", under which the app asks for image_1x.jpg, image_2x.jpg,
     * largeThumbnail_1x.jpg, gif.jpg, video.mp4 and the like: every name gives the uploaded bytes.
     */
    String imageBase(String kind, String id) {
        return mServer.baseUrl() + "images/" + kind + "/" + id + "/";
    }

    void store(String kind, String id, byte[] bytes) {
        Image previous = mServer.mImages.get(kind + "/" + id);
        // imageUpdatedAt is the app's cache-buster, so it must change with every upload.
        long updatedAt = Math.max(BackendServer.now(), previous == null ? 0 : previous.mUpdatedAt + 1);
        mServer.mImages.put(kind + "/" + id, new Image(bytes, updatedAt));
    }

    /** The upload time of the image under one of our imageBase URLs, or null when none was uploaded. */
    String updatedAt(String imageBase) {
        String prefix = mServer.baseUrl() + "images/";
        if (imageBase == null || !imageBase.startsWith(prefix)) {
            return null;
        }
        String key = imageBase.substring(prefix.length()).replaceAll("/$", "");
        Image image = mServer.mImages.get(key);
        return image == null ? null : String.valueOf(image.mUpdatedAt);
    }
}
