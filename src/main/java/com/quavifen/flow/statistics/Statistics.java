/*
 * Holds one named duration in nanoseconds, which can be overwritten or added to, and orders
 * instances by that duration, smallest first.
 */
package com.quavifen.flow.statistics;

public class Statistics implements Comparable<Statistics> {

    private long durationNanos = 0;

    private final String identifier;

    public Statistics(String identifier) {
        this.identifier = identifier;
    }

    public void setDuration(long duration) {
        this.durationNanos = duration;
    }

    public void addDuration(long duration) {
        this.durationNanos += duration;
    }

    public long getDuration() {
        return durationNanos;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Equal durations compare as 0 whatever the identifiers. Because List.sort is stable, such
     * entries keep the order in which they were collected.
     */
    @Override
    public int compareTo(Statistics o) {
        if (o == this) {
            return 0;
        }
        long thatDuration = o.getDuration();
        if (thatDuration == durationNanos) {
            return 0;
        }
        if (durationNanos > thatDuration) {
            return 1;
        }
        return -1;
    }

}
