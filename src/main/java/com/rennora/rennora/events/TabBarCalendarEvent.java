/*
 * Carries no fields; its type alone is the signal.
 */
package com.rennora.rennora.events;

public class TabBarCalendarEvent extends BaseEvent
{
}
