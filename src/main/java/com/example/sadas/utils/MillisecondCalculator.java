package com.example.sadas.utils;

import java.util.Locale;

/**
 * Splits a duration in milliseconds into hour, minute and second texts ("0:05:09").
 * Written in Java so that callers may use both {@code millisecond = x} / {@code hourText} and
 * {@code setMillisecond(x)} / {@code getHourText()}.
 */
public class MillisecondCalculator {

    private final boolean padHour;
    private long millisecond;

    /** @param padHour true: the hour has two digits ("00"), false: as many as it needs ("0"). */
    public MillisecondCalculator(boolean padHour) {
        this.padHour = padHour;
    }

    public int getMillisecond() {
        return (int) millisecond;
    }

    public void setMillisecond(int millisecond) {
        this.millisecond = millisecond;
    }

    public void setMillisecond(long millisecond) {
        this.millisecond = millisecond;
    }

    public String getHourText() {
        long hours = Math.max(millisecond, 0) / 3_600_000;
        return padHour ? String.format(Locale.US, "%02d", hours) : String.valueOf(hours);
    }

    public String getMinuteText() {
        return String.format(Locale.US, "%02d", Math.max(millisecond, 0) / 60_000 % 60);
    }

    public String getSecondText() {
        return String.format(Locale.US, "%02d", Math.max(millisecond, 0) / 1000 % 60);
    }
}
