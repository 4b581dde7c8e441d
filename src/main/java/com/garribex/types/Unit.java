package com.garribex.types;

/**
 * A length unit: its name and the symbol stored in the cave file.
 */
public class Unit {

    private final String name;
    private final String symbol;

    public Unit(String name, String symbol) {
        this.name = name;
        this.symbol = symbol;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    @Override
    public String toString() {
        return name;
    }
}
