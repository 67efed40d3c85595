package com.talrotix.planner;

/**
 * One most common value of a column, with its frequency as the number of rows holding it.
 */
public class McvEntry {

    private final String value;
    private final double frequency;

    public McvEntry(String value, double frequency) {
        this.value = value;
        this.frequency = frequency;
    }

    public String getValue() {
        return value;
    }

    public double getFrequency() {
        return frequency;
    }
}
