/*
 * Holds the ids that describe one post share: its type, the flyer and post, the owning user or
 * organisation, and the shared user or organisation. It is built either from a JSON object via
 * JsonUtil or from explicit values, and only the type can change afterwards.
 */
package com.rennora.rennora.model;

import com.rennora.rennora.utils.JsonUtil;

import org.json.JSONObject;

public class SocialPost {
    private String mType;
    private String mFlyerId;
    private String mPostId;
    private String mOwnerUserId;
    private String mSharedUserId;
    private String mSharedOrgId;
    private String mOwnerOrgId;
    private String mShareType;

    public SocialPost(JSONObject jsonObject) {
        mType = JsonUtil.getJsonString(jsonObject, "type");
        mFlyerId = JsonUtil.getJsonString(jsonObject, "flyerId");
        mPostId = JsonUtil.getJsonString(jsonObject, "postId");
        mOwnerUserId = JsonUtil.getJsonString(jsonObject, "ownerUserId");
        mOwnerOrgId = JsonUtil.getJsonString(jsonObject, "ownerOrgId");
        mSharedUserId = JsonUtil.getJsonString(jsonObject, "sharedUserId");
        mSharedOrgId = JsonUtil.getJsonString(jsonObject, "sharedOrgId");
    }

    /**
     * This constructor takes no shared organisation id, so getSharedOrgId returns null for objects
     * built here. Note that the argument order puts ownerOrgId before sharedUserId.
     */
    public SocialPost(String type, String flyerId, String postId, String ownerUserId, String ownerOrgId, String sharedUserId) {
        mType = type;
        mFlyerId = flyerId;
        mPostId = postId;
        mOwnerUserId = ownerUserId;
        mOwnerOrgId = ownerOrgId;
        mSharedUserId = sharedUserId;
    }

    /**
     * The only setter, it lets a caller relabel the post type after construction.
     */
    public void setType(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public String getFlyerId() {
        return mFlyerId;
    }

    public String getPostId() {
        return mPostId;
    }

    public String getOwnerUserId() {
        return mOwnerUserId;
    }

    public String getOwnerOrgId() {
        return mOwnerOrgId;
    }

    public String getSharedUserId() {
        return mSharedUserId;
    }

    public String getSharedOrgId() {
        return mSharedOrgId;
    }

}
