package com.garribex.cavelib.component;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A path of shots through the survey.
 */
public class Way {

    public static Comparator<Way> wayLengthComparator = Comparator.comparingDouble(w -> w.length);

    public int ID;
    //station ids along the way
    public int[] array = new int[0];
    public double length;
    public List<Shot> pathShots = new ArrayList<>();

    /**
     * One shot of the way, walked from inStation to outStation.
     */
    public static class Shot {

        public Station inStation;
        public Station outStation;

        public Shot(Station inStation, Station outStation) {
            this.inStation = inStation;
            this.outStation = outStation;
        }
    }
}
