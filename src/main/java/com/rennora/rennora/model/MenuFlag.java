/*
 * Menu element flags; val() gives each one its own bit, 1 << ordinal.
 */
package com.rennora.rennora.model;

public enum MenuFlag {
	TOGGLE_BUTTON,
	SEARCH_BUTTON,
	CALENDAR_BUTTON,
	TEXT,
	RENNORA_BUTTON,
	BACK_BUTTON,
	CENTER_SEGMENT;

	public long val() {
		return 1 << ordinal();
	}
}
