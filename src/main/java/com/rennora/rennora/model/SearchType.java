/*
 * Lists search result kinds, each with a fixed numeric id from toId.
 */
package com.rennora.rennora.model;

public enum SearchType {
    User(0), Flyer(1), Org(2);

    private int mId;

    SearchType(int id) {
        mId = id;
    }

    public int toId() {
        return mId;
    }
}
