/*
 * Lists the three follower visibility levels: all, buddies and nobody.
 */
package com.rennora.rennora.model;

public enum FollowerVisibility {
	all, buddies, nobody
}
