/*
 * Adapter operations for removing buddy rows, switching each list section's edit mode, and holding
 * the removal label resource.
 */
package com.rennora.rennora.model;

public interface EditableBuddyAdapter {
    void removeRow(BuddyListRowItem item);
    void putInviteBuddyListInEditMode(boolean editMode);
    void putPendingBuddyListInEditMode(boolean editMode);
    void putBuddyListInEditMode(boolean editMode);
    void setRemoveString(int resourceId);
    int getRemoveString();
}
