/*
 * Common base for events that carries optional extras for handlers: transfer data, enter and exit
 * animation pairs, a result callback and a Bundle. Enter animations are consumed on their first
 * read, while exit animations stay until replaced.
 */
package com.rennora.rennora.events;

import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseEvent {
    private List<Object> mTransferData;
    private Pair<Integer,Integer> mEnterAnimations;
    private Pair<Integer,Integer> mExitAnimations;
    private ResultCallback mCallback;
    /**
     * Created eagerly, so getBundle never returns null.
     */
    private Bundle mBundle = new Bundle();

    public interface RestoreStateAction {
        void restore();
    }

    public interface ResultCallback {
        void execute(ArrayList<String> result);
    }

    public List<Object> getTransferData() {
        return mTransferData;
    }

    public void setTransferData(List<Object> transferData) {
        this.mTransferData = transferData;
    }

    // By default cancel all requests on event received
    public boolean shouldCancelAllPendingNetworkRequests() {
        return true;
    }

    public void setCallback(ResultCallback callback) {
        mCallback = callback;
    }

    public void callCallback(ArrayList<String> result) {
        // With no callback set, the result is silently dropped.
        if (mCallback != null) {
            mCallback.execute(result);
        }
    }

    public void setAnimations(Pair<Integer,Integer> animations) {
        mEnterAnimations = animations;
    }

    public void setExitAnimations(Pair<Integer,Integer> animations) {
        mExitAnimations = animations;
    }

    public Pair<Integer,Integer> getEnterAnimations() {
        // Read-and-clear: the first call returns the pair and later calls return null until
        // setAnimations is called again, so a given enter animation is handed out once.
        Pair<Integer,Integer> enterAnimations = mEnterAnimations;
        mEnterAnimations = null;
        return enterAnimations;
    }

    public Pair<Integer,Integer> getExitAnimations() {
        return mExitAnimations;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
