package com.garribex.ariane.controller.utils;

/**
 * Print-scale denominator N of a 1:N map snapshot.
 */
public class MapScale {

    private int value = 1000;

    public int getValue() {
        return value;
    }

    public void setValue(int denominator) {
        this.value = denominator;
    }
}
