/*
 * Callback that takes no arguments and returns nothing, run through execute.
 */
package com.rennora.rennora.utils;

public interface Action {
    void execute();
}
