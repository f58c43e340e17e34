package com.rennora.rennora.utils;

import android.support.v4.util.LruCache;
import android.text.TextUtils;

public class ProfileImageUtil {

    public static final String IMAGE_UPDATED_AT_QUERY_PARAM = "?imageUpdatedAt=";
    /**
     * Maps a user ID to the newest known image timestamp. It is shared process-wide, holds 200
     * users, and evicts the least recently used.
     */
    private static LruCache<String, String> sImageUrlCache = new LruCache<>(200);

    public static void addImageTimeStampToCache(String userId, String imageTimeStamp) {
        // Empty IDs or timestamps are dropped so they never overwrite a stored value.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(imageTimeStamp)) {
            return;
        }
        sImageUrlCache.put(userId, imageTimeStamp);
    }

    public static String getImageTimeStampFromCache(String userId) {
        return sImageUrlCache.get(userId);
    }

    /**
     * Returns updatedUrl unchanged unless it carries the imageUpdatedAt parameter with a value
     * that differs from this user's cached timestamp. In that case the cached timestamp replaces
     * it.
     */
    public static String getCorrectedUrl(String userId, String updatedUrl) {
        if (userId == null || updatedUrl == null) {
            return updatedUrl;
        }

        String recentImageVersionInCache = getImageTimeStampFromCache(userId);
        if (TextUtils.isEmpty(recentImageVersionInCache)) {
            return updatedUrl;
        }

        // if cached version is same as the given url, just return the same url that was passed
        int queryParmIndex = updatedUrl.indexOf(IMAGE_UPDATED_AT_QUERY_PARAM);
        // A match at index 0 has no base URL before it, so it is treated as absent.
        if (queryParmIndex > 0) {
            int dateStartPosition = queryParmIndex + IMAGE_UPDATED_AT_QUERY_PARAM.length();
            // Everything after the parameter is taken as the timestamp, so it must be the last
            // part of the URL.
            String updateTimeStamp = updatedUrl.substring(dateStartPosition);
            if (recentImageVersionInCache.equals(updateTimeStamp)) {
                return updatedUrl;
            }
            String updatedUrlWithoutTimeStamp = updatedUrl.substring(0, queryParmIndex);
            // if not, append the new time stamp version to the url and return it
            return ImageUtil.appendTimeStamp(recentImageVersionInCache, updatedUrlWithoutTimeStamp);
        }
        // no query param present, so just return given url
        return updatedUrl;
    }
}
