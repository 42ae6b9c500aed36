/*
 * The statistics periods, each carrying the day count passed to the usage calculation; ALL's -1
 * asks for the whole table rather than a window of days.
 */
package com.ixvirio.databooster.controller;

/**
 * The statistics periods. The order matters: the ordinal is stored as the last selected period
 * and indexes the StatsPeriods array.
 */
public enum Period {
    DAY(1),
    WEEK(7),
    MONTH(30),
    ALL(-1);

    private final int daysCount;

    private Period(int daysCount) {
        this.daysCount = daysCount;
    }

    /**
     * @return the number of days the period covers, or -1 for all time.
     */
    public int daysCount() {
        return daysCount;
    }
}
