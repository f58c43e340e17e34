/*
 * Empty BaseEvent subclass whose class alone identifies the event to handlers.
 */
package com.rennora.rennora.events;

public class ActionBarNextButtonEvent extends BaseEvent {
}
