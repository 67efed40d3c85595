package com.talrotix.planner.utils;

import java.util.List;

/**
 * Thrown while planning a statement that reads materialized views still under construction; the
 * planner answers with the names of those views instead of a plan.
 */
public class MVUnderConstructionException extends Exception {

    private final List<String> mvsUnderConstruction;

    public MVUnderConstructionException(String message, List<String> mvsUnderConstruction) {
        super(message);
        this.mvsUnderConstruction = mvsUnderConstruction;
    }

    public List<String> getMvsUnderConstruction() {
        return mvsUnderConstruction;
    }
}
