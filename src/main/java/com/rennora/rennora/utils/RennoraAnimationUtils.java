package com.rennora.rennora.utils;

public class RennoraAnimationUtils {

    /**
     * Single-method callback type; implementers supply the work run by executeOnCompleteAction.
     */
    public interface AnimationCompleteAction{
        void executeOnCompleteAction();
    }
}
