/*
 * Lets event types expose the id of their author through one getter.
 */
package com.rennora.rennora.events;

public interface AuthoredEvent {
    public String getAuthorId();
}
