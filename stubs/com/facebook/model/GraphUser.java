package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3.x Graph user: the fields of a user's JSON, read through
 * GraphObject.Factory.
 */
public interface GraphUser extends GraphObject {
    String getId();

    String getName();

    String getFirstName();

    String getLastName();

    /** In the Graph API's "MM/dd/yyyy" form. */
    String getBirthday();
}
