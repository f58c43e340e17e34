package com.rennora.rennora.fragments;

/**
 * Marks the adapters that can back the photo stream: the plain RealTimePhotoAdapter and its
 * endless wrapper. The holder casts to ListAdapter or DynamicAdapter as it needs.
 */
public interface RealTimeAdapter {
}
