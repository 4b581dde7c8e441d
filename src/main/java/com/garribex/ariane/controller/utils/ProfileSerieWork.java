package com.garribex.ariane.controller.utils;

import java.util.ArrayList;

import javafx.util.Pair;

/**
 * Work item of the breadth-first walk building the profile series: the segment to follow and the shared series it feeds.
 */
public class ProfileSerieWork {

    public int idseg;
    public ArrayList<Pair<Double, ProfileValues>> value;

    public ProfileSerieWork(int idseg, ArrayList<Pair<Double, ProfileValues>> value) {
        this.idseg = idseg;
        this.value = value;
    }
}
