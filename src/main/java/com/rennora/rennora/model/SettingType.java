/*
 * Names eight notification toggles: push or email for four event kinds.
 */
package com.rennora.rennora.model;

public enum SettingType {
    pushIfNewFlyer,
    emailIfNewFlyer,
    pushIfNewBuddy,
    emailIfNewBuddy,
    pushIfNewPost,
    emailIfNewPost,
    pushIfNewBalloon,
    emailIfNewBalloon

}
