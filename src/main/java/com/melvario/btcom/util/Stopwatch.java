/*
 * Times repeated intervals: start records a wall-clock timestamp, and stop adds the elapsed
 * milliseconds to a running total and updates the mean over all stops.
 */
package com.melvario.btcom.util;

public class Stopwatch {

    private long total;
    private int count;
    private long startTime;
    private float average;
    private long lastElapsed;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public boolean isTotalDivisibleBy(int divisor) {
        return total % divisor == 0;
    }

    public long stop() {
        count++;
        lastElapsed = System.currentTimeMillis() - startTime;
        total += lastElapsed;
        // For example, runs of 10 and 15 ms give total 25, count 2 and average 12.5.
        average = (float) total / count;
        return lastElapsed;
    }

    public float getAverage() {
        return average;
    }
}
