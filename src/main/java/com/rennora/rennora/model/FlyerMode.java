/*
 * Lists the three flyer modes: Edit, View and Camera.
 */
package com.rennora.rennora.model;

public enum FlyerMode {
	Edit, View, Camera
}
