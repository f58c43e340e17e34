/*
 * A single callback for telling an adapter that its data set has changed.
 */
package com.rennora.rennora.model;

public interface DynamicAdapter {
    void notifyDataSetChanged();
}
