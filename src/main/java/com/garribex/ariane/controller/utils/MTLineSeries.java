package com.garribex.ariane.controller.utils;

import java.util.ArrayList;

import javafx.util.Pair;

/**
 * One line of the depth-profile chart: (distance along the survey, down/center/up depths).
 */
public class MTLineSeries {

    public ArrayList<Pair<Double, ProfileValues>> values;
    public boolean willshow;
    public String title;
}
