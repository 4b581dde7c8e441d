package com.garribex.cavelib.component;

/**
 * One data-consistency problem found by reportError().
 */
public class DataError {

    private final String description;

    public DataError(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
