package com.ixvirio.databooster.controller.models;

import java.text.DecimalFormat;

/**
 * Single point of data formatting amongst the application. Not meant to be derived or instantiated.
 */
public final class DataFormatter {

    /**
     * Constructor.
     */
    private DataFormatter() {

        // No instances.
    }

    /**
     * Gets a human readable string format of the data usage. All the data is rounded and the values are scaled to the most significant measure unit there is
     * data for. This essentially provides human readability for 2 significant parts: the part of a number and a measuring unit. Conversion between the units is
     * 1024 for everything.
     *
     * @param value - the byte value.
     *
     * @return a string formatted with the data amount for human reading.
     */
    public static String getHumanReadableTrafficUsage(final long value) {

        double total = value;

        final double kilo = 1024;
        final double mega = 1024 * kilo;
        final double giga = 1024 * mega;

        String totalUnit;
        // The units are powers of 1024. For example, 1536 bytes gives 1.5 KB and 1048576 gives 1
        // MB. Values under 1024, including negatives, stay in bytes.
        if (value >= giga) {
            total = value / giga;
            totalUnit = "GB";

        }
        else if (value >= mega) {
            total = value / mega;
            totalUnit = "MB";

        }
        else if (value >= kilo) {
            total = value / kilo;
            totalUnit = "KB";

        }
        else {
            totalUnit = "B";
        }

        String totalUsageHumanReadable;
        // At 100 or more the value is rounded to a whole number, e.g. 150.4 MB gives "150 MB".
        // Below 100 it keeps at most one decimal, using the default locale's separator.
        if (total >= 100) {
            totalUsageHumanReadable = (int) Math.round(total) + " " + totalUnit;
        }
        else {
            DecimalFormat df = new DecimalFormat("##.#");
            totalUsageHumanReadable = df.format(total) + " " + totalUnit;
        }

        return totalUsageHumanReadable;
    }

    /**
     * Gets a human readable string format array of the data usage. All the data is rounded and the values are scaled to the most significant measure unit
     * there is data for.
     *
     * @param value - the byte value.
     *
     * @return an array string with the data amount and the unit.
     */
    public static String[] getHumanReadableTrafficUsageAsArray(final long value) {

        double total = value;

        final double kilo = 1024;
        final double mega = 1024 * kilo;
        final double giga = 1024 * mega;

        // "B" is the starting unit, so values under 1024, including negatives, are returned
        // unscaled.
        String totalUnit = "B";
        if (value >= giga) {
            total = value / giga;
            totalUnit = "GB";

        }
        else if (value >= mega) {
            total = value / mega;
            totalUnit = "MB";

        }
        else if (value >= kilo) {
            total = value / kilo;
            totalUnit = "KB";
        }

        String[] humanReadable;
        // Uses the same rounding rule as getHumanReadableTrafficUsage. Index 0 holds the amount
        // and index 1 the unit.
        if (total >= 100) {
            humanReadable = new String[] { Integer.toString((int) Math.round(total)), totalUnit };
        }
        else {
            DecimalFormat df = new DecimalFormat("##.#");
            humanReadable = new String[] { df.format(total), totalUnit };
        }

        return humanReadable;
    }
}
