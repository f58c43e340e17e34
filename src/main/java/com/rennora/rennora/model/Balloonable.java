/*
 * Declares what a ballooned post exposes: whether it can be ballooned, its count and display
 * offsets, adding and removing Ballooner entries, and its flyer, post, user, time and template
 * URL.
 */
package com.rennora.rennora.model;

import org.joda.time.DateTime;

public interface Balloonable {
    boolean isBalloonable();
    int getBalloonCount();
    int getTopOffset();
    float getBalloonOffsetPercent();

    void setBalloonable(boolean ballonable);

    Ballooner addBallooner();

    Ballooner getFirstBallooner();
    void setFirstBallooner(Ballooner ballooner);

    void removeBalloonerAndRestorePrevious(Ballooner ballooner);

    String getFlyerId();

    String getPostId();

    DateTime getDateTime();

    String getPostUserId();

    String getTemplatePostUrl();
}
