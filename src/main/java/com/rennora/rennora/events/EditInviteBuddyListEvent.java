/*
 * Event that stores the Button passed to its constructor and gives it back through getButton.
 */
package com.rennora.rennora.events;

import android.widget.Button;

public class EditInviteBuddyListEvent extends BaseEvent {
    private Button mButton;

    public EditInviteBuddyListEvent(Button button) {
        mButton = button;
    }

    public Button getButton() {
        return mButton;
    }
}
