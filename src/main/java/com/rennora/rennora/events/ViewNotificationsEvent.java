/*
 * Marker event with no data; its type alone asks for the notifications view.
 */
package com.rennora.rennora.events;

public class ViewNotificationsEvent extends BaseEvent {
}
