/*
 * Callback that takes two typed arguments through execute and returns nothing.
 */
package com.rennora.rennora.utils;

public interface Action2<T, V> {
    public void execute(T arg1, V arg2);
}
