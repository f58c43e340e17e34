package com.rennora.rennora.utils;

import com.rennora.rennora.events.BaseEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * A bus scoped to an activity. Its objects are registered with BusProvider only while the
 * activity is resumed, so views and adapters that come and go can register at any time.
 */
public class ScopedBus {

    private final Set<Object> mObjects = new HashSet<Object>();
    private boolean mActive;

    public void register(Object object) {
        if (mObjects.add(object) && mActive) {
            BusProvider.register(object);
        }
    }

    public void unregister(Object object) {
        if (mObjects.remove(object) && mActive) {
            BusProvider.unregister(object);
        }
    }

    public void post(BaseEvent event) {
        BusProvider.post(event);
    }

    public void paused() {
        if (mActive) {
            mActive = false;
            for (Object object : mObjects) {
                BusProvider.unregister(object);
            }
        }
    }

    public void resumed() {
        if (!mActive) {
            mActive = true;
            for (Object object : mObjects) {
                BusProvider.register(object);
            }
        }
    }
}
