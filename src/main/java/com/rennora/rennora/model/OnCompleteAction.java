/*
 * Declares a single callback, execute, which receives a View.
 */
package com.rennora.rennora.model;

import android.view.View;

public interface OnCompleteAction {

	void execute(View v);
}
