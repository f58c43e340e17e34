/*
 * Declares a single operation, execute, which acts on a given DiscussionAdapter.
 */
package com.rennora.rennora.model;

import com.rennora.rennora.adapters.DiscussionAdapter;

public interface PendingUpdate {
	public void execute (DiscussionAdapter adapter);
}
