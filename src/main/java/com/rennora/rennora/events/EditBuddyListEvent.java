/*
 * Event carrying the Button it was built with, which getButton returns unchanged.
 */
package com.rennora.rennora.events;

import android.widget.Button;

public class EditBuddyListEvent extends BaseEvent {
    private Button mButton;

    public EditBuddyListEvent(Button button) {
        mButton = button;
    }

    public Button getButton() {
        return mButton;
    }
}
