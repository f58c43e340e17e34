/*
 * Pairs each subscription kind with a numeric code and a display label. The codes 0 to 6 follow
 * declaration order, but getValue returns the stored code, not ordinal().
 */
package com.rennora.rennora.model;

public enum SubscriptionType
{
    artist(0, "Artist"),
    brand(1, "Brand"),
    cause(2, "Cause"),
    promoter(3, "Promoter"),
    socialclub(4, "Social Club"),
    team(5, "Team"),
    venue(6, "Venue");

    private int mValue;
    private final String mDescription;

    SubscriptionType(int value, String description)
    {
        mValue = value;
        mDescription = description;
    }

    public int getValue()
    {
        return mValue;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
