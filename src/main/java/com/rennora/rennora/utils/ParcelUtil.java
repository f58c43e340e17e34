/*
 * Writes and reads a String through Parcel's generic value methods, which also carry null; reads
 * must follow the order of the writes.
 */
package com.rennora.rennora.utils;

import android.os.Parcel;

public class ParcelUtil {

    public static void writeStringToParcel(Parcel dest, String value) {
        dest.writeValue(value);
    }

    public static String readStringFromParcel(Parcel in) {
        return (String) in.readValue(String.class.getClassLoader());
    }
}
