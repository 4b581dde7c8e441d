/*
 * Keeps the two length units from Constant in a fixed list and looks up a unit's symbol by its
 * exact name.
 */
package com.garribex.ariane;

import com.garribex.types.Constant;
import com.garribex.types.Unit;

import java.util.List;

/**
 * The length units known to the application (name <-> symbol).
 */
public final class Units {

    private final List<Unit> items = List.of(Constant.METERUNIT, Constant.FEETUNIT);

    public List<Unit> getItems() {
        return items;
    }

    public String symbolFromName(String unitName) {
        // Returns null when no unit has that name, including a null name.
        return items.stream().filter(u -> u.getName().equals(unitName)).map(Unit::getSymbol).findFirst().orElse(null);
    }
}
