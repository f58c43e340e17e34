/*
 * Formats a count as a short label: grouped digits below 10,000, otherwise thousands or millions
 * cut down (not rounded) to one decimal place with a k or m suffix, dropping a trailing ".0".
 */
package com.rennora.rennora.utils;

public class MathUtils {

    public static String roundCount(int count) {
        String str;
        if (count < 10000) {
            str = String.format("%,d", count);
        } else if (count < 1000000) {
            float k = count / 100.00f;
            // Dropping the fraction truncates: 12,399 gives 123.99, then 123, then 12.3, so
            // "12.3k"; 20,000 gives 20.0 and prints "20k".
            k = (int) k;
            k = k / 10.00f;
            if ((k % 1.0) == 0) {
                int value = (int) k;
                str = String.valueOf(value) + "k";
            } else {
                str = String.valueOf(k) + "k";
            }
        } else {
            float m = count / 100000.00f;
            m = (int) m;
            m = m / 10.00f;
            if ((m % 1.0) == 0) {
                int value = (int) m;
                str = String.valueOf(value) + "m";
            } else {
                str = String.valueOf(m) + "m";
            }
        }
        return str;
    }
}
