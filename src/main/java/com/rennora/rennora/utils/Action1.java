/*
 * Callback that takes one typed argument through execute and returns nothing.
 */
package com.rennora.rennora.utils;

public interface Action1<T> {
    public void execute(T arg);
}
