/*
 * Holds one Joda DateTime given at construction and returned unchanged by getDate.
 */
package com.rennora.rennora.events;

import org.joda.time.DateTime;

public class ViewMonthCalendarEvent extends BaseEvent
{
    private final DateTime mDate;

    public ViewMonthCalendarEvent(DateTime dateTime)
    {
        this.mDate = dateTime;
    }

    public DateTime getDate()
    {
        return mDate;
    }
}
