/*
 * Measures wall-clock time between start and end calls that share a name, keeping pending start
 * times in one static map.
 */
package com.jaltelor.meetpdc.helpers;

import android.util.Log;

import java.util.HashMap;

public class Timer {

    private static HashMap<String, Long> measurements = new HashMap<>();

    private Timer() {}

    public static void start(String methodName) {
        measurements.put(methodName, System.currentTimeMillis());
    }

    /**
     * Removes the start time, so each start pairs with one end; returns -1 without logging when no
     * start is pending. A repeated start replaces the earlier time.
     */
    public static long end(String methodName) {
        if (measurements.containsKey(methodName)) {
            long start = measurements.remove(methodName);
            long end = System.currentTimeMillis();
            long diff = end - start;
            Log.d("MethodTimer", "[" + methodName + "] Elapsed time: " + diff + "ms.");
            return diff;
        }
        return -1;
    }
}
