/*
 * Contract for a collection of posts keyed by integer offset, with single and bulk insertion,
 * removal by offset, id or instance, and loaded versus total counts.
 */
package com.rennora.rennora.model;

import java.util.List;

public interface Postable {
    Post getPost(int offset);
    void putPosts(List<Post> posts, int startOffset);
    void putPost(Post post, int targetOffset);

    String getUserId();

    void removePost(int offset);
    void removePost(String id);

    void removePost(Post post);

    int getLoadedPostsCount();

    void setPostCount(int postCount);
    int getPostCount();

    void setUnreadPostCount(int unreadPostCount);

    String getTitle();
    String getId();
    int getUnreadPostCount();
}
