package com.rennora.rennora.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.rennora.rennora.utils.ParcelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds one post plus the posts loaded under it, in a SparseArray keyed by offset. The mutators
 * keep each post's own offset equal to its key.
 */
public class PostContainer implements Postable, Parcelable {
    private SparseArray<Post> mPosts;
    private String mId;
    private int mPostCount;
    private String mTitle;
    private String mUserId;
    private Post mPost;
    private int mUnreadPostCount;

    /**
     * The empty array made here is replaced by the array read from the parcel.
     */
    public PostContainer(Parcel in) {
        mPosts = new SparseArray<>();

        readFromParcel(in);
    }


    public PostContainer(Post post, String title, List<Post> posts) {
        mPosts = new SparseArray<>();

        mPost = post;
        mId = (mPost == null ? null : mPost.getId());
        mUserId = (mPost != null ? mPost.getUserId() : null);
        mTitle = title;

        // Sorts the caller's list in place, oldest first, so offsets 0..n-1 follow creation order.
        // The list must be mutable and every post needs a non-null creation time.
        Collections.sort(posts, new Comparator<Post>() {
            @Override
            public int compare(Post lhs, Post rhs) {
                return lhs.getCreatedAt().compareTo(rhs.getCreatedAt());
            }
        });

        // Example: three posts get offsets 0, 1 and 2, and the post count becomes 3.
        putPosts(posts, 0);

        setPostCount(posts.size());
    }

    public PostContainer() {
        // Empty container with no post, id, user id or title, and a post count of zero.
        this(null, null, new ArrayList<Post>());
    }

    //######################### posts management methods ############################


    //TODO needed?
    //TODO needed to be thread safe?
    public Post getPost(int offset) {
        return mPosts.get(offset);
    }

    //TODO needed?
    //TODO needed to be thread safe?
    public void putPosts(List<Post> posts, int startOffset) {
        // Stamps consecutive offsets starting at startOffset. SparseArray.append is cheapest when
        // keys arrive in ascending order, as they do here.
        int currentOffset = startOffset;
        for (Post post : posts) {
            post.setOffset(currentOffset);
            mPosts.append(currentOffset, post);
            currentOffset++;
        }
    }

    /**
     * Builds a new array with the post at targetOffset, sized for one more entry. When the
     * container is empty the post is simply stored at targetOffset.
     */
    public synchronized void putPost(Post post, int targetOffset) {
        int originalSize = mPosts.size();
        SparseArray<Post> mNewPosts = new SparseArray<Post>(originalSize + 1);

        if (originalSize == 0) {
            post.setOffset(targetOffset);
            mNewPosts.put(targetOffset, post);
        } else {
            for (int sparseArrayKey = 0; sparseArrayKey <= originalSize; sparseArrayKey++) {
                // Because we have the arbitrary logic of matching the "next" associated offset
                // with the last position in the array, we have to add a post that is targeted
                // 1 offset OUTSIDE of the array length into our new array at the correct position

                int currentOffset = sparseArrayKey == originalSize
                        ? Math.max(targetOffset, mPosts.keyAt(originalSize - 1) + 1)
                        : mPosts.keyAt(sparseArrayKey);

                if (currentOffset == targetOffset) {
                    // Found our match! Put in the new post into the new array and adjust the origin post
                    Post setPost = post;
                    setPost.setOffset(currentOffset);
                    mNewPosts.put(currentOffset, setPost);
                } else if (currentOffset < targetOffset) {
                    // Current post has a lesser offset than our target offset. Just carry it over to the new array
                    mNewPosts.put(currentOffset, mPosts.get(currentOffset));
                } else {
                    // Post has a GREATER offset than our target. Must increment by for the offset to still match
                    // the position in the array. Update in BOTH the post as well as the new sparse array.
                    Post setPost = mPosts.get(currentOffset - 1);
                    setPost.setOffset(currentOffset);
                    mNewPosts.put(currentOffset, setPost);
                }
            }
        }

        // The new array is swapped in only once it is complete, so a reader sees either the old
        // array or the new one.
        mPosts = mNewPosts;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Removes the post at offset and shifts every post above it down by one. Example: keys 0,1,2,3
     * and offset 1 leave keys 0,1,2, where the former 2 and 3 now sit at 1 and 2.
     */
    public void removePost(int offset) {
        // Only this single-post case resets the total post count. Other removals leave mPostCount
        // unchanged.
        if (offset == 0 && mPosts.size() == 1) {
            mPosts.clear();
            mPostCount = 0;
        } else {
            SparseArray<Post> mNewPosts = new SparseArray<Post>(mPosts.size());
            int originalSize = mPosts.size();
            for (int sparseArrayKey = 0; sparseArrayKey < originalSize; sparseArrayKey++) {
                int currentOffset = mPosts.keyAt(sparseArrayKey);
                if (currentOffset != offset) {
                    if (currentOffset < offset) {
                        // Current post has a lesser offset than our offset to remove. Just carry it over to the new array
                        mNewPosts.put(currentOffset, mPosts.get(currentOffset));
                    } else {
                        // Post has a GREATER offset than offset to remove. Must decrement by for the offset to still match
                        // the position in the array. Update in BOTH the post as well as the new sparse array.
                        Post setPost = mPosts.get(currentOffset);
                        setPost.setOffset(currentOffset - 1);
                        mNewPosts.put(currentOffset - 1, setPost);
                    }
                }
            }

            mPosts = mNewPosts;
        }
    }

    /**
     * Scans the stored entries in key order. An entry with no post records its key. A post with
     * the given id records its key and stops the scan. The last recorded key, if any, is removed.
     */
    public void removePost(String id) {
        if (mPosts != null) {
            int pos = -1;

            int count = mPosts.size();
            for (int i = 0; i < count; i++) {
                Post post = mPosts.valueAt(i);
                if (post == null) {
                    pos = mPosts.keyAt(i);
                } else {
                    if (TextUtils.equals(post.getId(), id)) {
                        pos = mPosts.keyAt(i);
                        break;
                    }
                }
            }

            if (pos >= 0) {
                removePost(pos);
            }
        }
    }


    public void removePost(Post post) {
        // indexOfValue matches by reference (==), not equals, and returns -1 when the post is
        // absent.
        int index = mPosts.indexOfValue(post);

        if (index >= 0) {
            removePost(mPosts.keyAt(index));
        }
    }

    //======================= end posts management methods =========================

    public int getLoadedPostsCount() {
        // Posts held right now, which can be fewer than getPostCount.
        return mPosts.size();
    }

    public void setPostCount(int postCount) {
        mPostCount = postCount;
    }

    public int getPostCount() {
        return mPostCount;
    }

    public void setUnreadPostCount(int unreadPostCount) {
        mUnreadPostCount = unreadPostCount;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getId() {
        return mId;
    }

    public int getUnreadPostCount() {
        return mUnreadPostCount;
    }

    public Post getPost() {
        return mPost;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        // The write order must match readFromParcel field for field.
        ParcelUtil.writeStringToParcel(parcel, mId);
        ParcelUtil.writeStringToParcel(parcel, mTitle);
        ParcelUtil.writeStringToParcel(parcel, mUserId);

        parcel.writeInt(mPostCount);
        parcel.writeInt(mUnreadPostCount);

        parcel.writeParcelable(mPost, flags);
        parcel.writeSparseArray(mPosts);
    }

    public void readFromParcel(Parcel parcel) {
        mId = ParcelUtil.readStringFromParcel(parcel);
        mTitle = ParcelUtil.readStringFromParcel(parcel);
        mUserId = ParcelUtil.readStringFromParcel(parcel);

        mPostCount = parcel.readInt();
        mUnreadPostCount = parcel.readInt();

        // This class's loader is used so the nested Post objects can be recreated.
        mPost = parcel.readParcelable(PostContainer.class.getClassLoader());
        mPosts = parcel.readSparseArray(PostContainer.class.getClassLoader());
    }

    public static final Creator<PostContainer> CREATOR = new Creator<PostContainer>() {
        @Override
        public PostContainer createFromParcel(Parcel in) {
            return new PostContainer(in);
        }

        @Override
        public PostContainer[] newArray(int size) {
            return new PostContainer[size];
        }
    };

    public void clear() {
        // Clears only the loaded posts. The post count, unread count and main post are kept.
        mPosts.clear();
    }

    public void updateMatchingPost(Post post) {
        // Ignores a null post or one with an empty id. Acts only when the stored post at the same
        // offset has the same id: a post marked deleted is removed, which shifts the posts above
        // it down, and any other post replaces the stored one.
        if (post != null && !TextUtils.isEmpty(post.getId())) {
            Post currentPost = mPosts.get(post.getOffset());
            if (currentPost != null && TextUtils.equals(currentPost.getId(), post.getId())) {
                if (post.isMarkedDeleted()) {
                    removePost(post.getOffset());
                } else {
                    mPosts.put(post.getOffset(), post);
                }
            }
        }
    }
}
