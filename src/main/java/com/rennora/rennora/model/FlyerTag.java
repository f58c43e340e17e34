/*
 * Plain holder of two public boolean flags, both false until set.
 */
package com.rennora.rennora.model;

public class FlyerTag {
	public boolean isEmpty, isVisible;

}
