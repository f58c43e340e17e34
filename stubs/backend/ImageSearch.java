/*
 * Stands in for the picture search service that ImageSearchActivity calls (Yahoo BOSS
 * ysearch/images and ysearch/related, and Yahoo's query suggestions at sg/): served from the same
 * server as the backend stand-in, it finds the pictures that the backend holds (public flyers'
 * pictures and the photos posted in them) by the words of their titles, places and captions.
 * The app reaches it through the "imageSearch" and "searchSuggest" preferences. OAuth signatures
 * are not checked.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ImageSearch {
    private static final int MAX_COUNT = 50;

    /** A stored picture and the words it is found by. */
    private static final class Picture {
        final String mImageBase;
        final String mText;

        Picture(String imageBase, String text) {
            mImageBase = imageBase;
            mText = text;
        }
    }

    private final BackendServer mServer;

    ImageSearch(BackendServer server) {
        mServer = server;
    }

    boolean handle(Request r) throws IOException, JSONException {
        if (r.is("GET", "ysearch/images")) {
            List<Picture> found = find(r.query("q"));
            int start = Math.max(0, r.queryInt("start", 0));
            int count = Math.min(MAX_COUNT, r.queryInt("count", MAX_COUNT));
            JSONArray results = new JSONArray();
            for (int i = start; i < found.size() && i < start + count; i++) {
                Picture picture = found.get(i);
                results.put(new JSONObject().put("thumbnailurl", picture.mImageBase + "largeThumbnail_1x.jpg")
                        .put("url", picture.mImageBase + "image_2x.jpg").put("title", picture.mText));
            }
            JSONObject images = new JSONObject().put("start", String.valueOf(start))
                    .put("count", String.valueOf(results.length()))
                    .put("totalresults", String.valueOf(found.size())).put("results", results);
            r.ok(new JSONObject().put("bossresponse", new JSONObject().put("responsecode", "200").put("images", images)));
        } else if (r.is("GET", "ysearch/related")) {
            String query = normalize(r.query("q"));
            JSONArray results = new JSONArray();
            for (String phrase : phrases(find(query), r.queryInt("count", 10))) {
                if (!phrase.equals(query)) {
                    results.put(new JSONObject().put("suggestion", phrase));
                }
            }
            JSONObject related = new JSONObject().put("results", results);
            r.ok(new JSONObject().put("bossresponse", new JSONObject().put("responsecode", "200").put("related", related)));
        } else if (r.is("GET", "sg")) {
            String prefix = normalize(r.query("command"));
            List<Picture> startingWith = new ArrayList<Picture>();
            for (Picture picture : find(prefix)) {
                if (normalize(picture.mText).startsWith(prefix)) {
                    startingWith.add(picture);
                }
            }
            JSONArray results = new JSONArray();
            for (String phrase : phrases(startingWith, r.queryInt("nresults", 10))) {
                results.put(new JSONObject().put("key", phrase));
            }
            r.ok(new JSONObject().put("gossip", new JSONObject().put("qry", prefix).put("results", results)));
        } else {
            return false;
        }
        return true;
    }

    /** The pictures whose words hold every word of the query, newest flyers first. */
    private List<Picture> find(String query) {
        String[] words = normalize(query).split(" ");
        List<Picture> found = new ArrayList<Picture>();
        List<Flyers.Flyer> flyers = new ArrayList<Flyers.Flyer>(mServer.mFlyers.values());
        for (int i = flyers.size() - 1; i >= 0; i--) {
            Flyers.Flyer flyer = flyers.get(i);
            if (!flyer.mPublic) {
                continue;
            }
            String flyerText = join(flyer.mTitle, flyer.mLocationTitle);
            if (mServer.mMediaApi.updatedAt(flyer.mImageBase) != null && matches(flyerText, words)) {
                found.add(new Picture(flyer.mImageBase, flyerText));
            }
            for (Flyers.Post post : flyer.mPosts) {
                String postText = join(post.mCaption, post.mText);
                if (mServer.mMediaApi.updatedAt(post.mImageBase) != null && matches(join(postText, flyerText), words)) {
                    found.add(new Picture(post.mImageBase, postText.isEmpty() ? flyerText : postText));
                }
            }
        }
        return found;
    }

    private static boolean matches(String text, String[] words) {
        String normalized = " " + normalize(text);
        for (String word : words) {
            if (!word.isEmpty() && !normalized.contains(" " + word)) {
                return false;
            }
        }
        return true;
    }

    /** Distinct lowercase texts of the pictures, as search phrases. */
    private static Set<String> phrases(List<Picture> pictures, int max) {
        Set<String> phrases = new LinkedHashSet<String>();
        for (Picture picture : pictures) {
            String phrase = normalize(picture.mText);
            if (phrases.size() < max && !phrase.isEmpty()) {
                phrases.add(phrase);
            }
        }
        return phrases;
    }

    private static String join(String first, String second) {
        return ((first == null ? "" : first) + " " + (second == null ? "" : second)).trim();
    }

    /** Lowercase words separated by single spaces. */
    private static String normalize(String text) {
        return text == null ? "" : text.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
