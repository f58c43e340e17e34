/*
 * Names the modes the action bar can be put in; the constants carry no data.
 */
package com.rennora.rennora.model;

public enum ActionBarMode {
    Flyer,
    FlyerBack,
    Profile,
    Back,
    ProfileBack,
    None,
    Text,
    NextOnly,
    DayView,
    ThreeDayView,
    Next,
    Send,
}
