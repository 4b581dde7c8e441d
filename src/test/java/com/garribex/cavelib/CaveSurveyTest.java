/*
 * Checks the survey model of CaveFile against coordinates worked out by hand: station positions,
 * loop misclosure and its two kinds of correction, data errors, and shortest ways to an exit. Each
 * test builds its own CaveFile with the add helper, and station IDs follow the order of addition
 * (the fifth station added is ID 4). The order of calls matters: buildDisplayData must run before
 * buildLoop, buildNeighbourNodesReal or any position lookup. A correction computed on a copy is
 * handed back through setListCorrection and only shows once buildDisplayData(true, true) runs on
 * the main file. In the position frame, north is negative y and depth is z.
 */
package com.garribex.cavelib;

import com.garribex.IGRF.Declination;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.Way;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Loop, closure and position rules of the survey model, driven as BuilderContext drives CaveFile.
 */
class CaveSurveyTest {

    /**
     * Every station gets section "S", the same date, blue colour and zeroed side fields. The
     * argument after length is 0 for a START and -1 for any other type. from is the ID of the
     * station the shot leaves (-1 for a start), and closureTo is the target ID of a CLOSURE shot
     * (-1 otherwise).
     */
    private static void add(CaveFile c, String name, double azimut, double length, double depth, int from, String type, int closureTo) {
        c.addStation("S", "me", LocalDate.of(2020, 1, 1), name, azimut, length, type.equals("START") ? 0 : -1, depth, from, closureTo, type,
                Color.BLUE, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
    }

    private static Point3D position(CaveFile c, int id) {
        // get() throws NoSuchElementException if no station has this ID, so the station must
        // already be built by buildDisplayData.
        Station s = c.getListStation().stream().filter(st -> st.IDStation == id).findFirst().get();
        // getOffset adds the offset of the station's start (IDStart). This puts stations under
        // different starts in one frame, as the geolocated second start in the position test
        // shows.
        return c.getOffset(s.IDStart, s.position.getX(), s.position.getY(), s.position.getZ());
    }

    //square 0-1-2-3 surveyed back onto 0 as "0*" 1 m north of 0, plus a closure 2 -> 0 and a branch 0 -> 6
    private static CaveFile square() {
        CaveFile c = new CaveFile();
        c.setUnit("m");
        add(c, "0", 0, 0, 0, -1, "START", -1);
        // 1 is 10 m east of 0 at (10, 0). Azimuth 180 then goes to +y, putting 2 at (10, 10) and 3
        // at (0, 10).
        add(c, "1", 90, 10, 0, 0, "REAL", -1);
        add(c, "2", 180, 10, 0, 1, "REAL", -1);
        add(c, "3", 270, 10, 0, 2, "REAL", -1);
        // Going 11 m north from (0, 10) ends at (0, -1), so the loop misses 0 by 1 m over
        // 10+10+10+11 = 41 m.
        add(c, "0*", 0, 11, 0, 3, "REAL", -1);
        // A zero-length closure tying 2 to 0. This is the loop of type "C" that the least-square
        // test picks.
        add(c, "c", 0, 0, 0, 2, "CLOSURE", 0);
        add(c, "6", 0, 5, 0, 0, "REAL", -1);
        return c;
    }

    @Test
    void uniformClosingOfTheLoopsBringsXStarOntoX() {
        CaveFile main = square();
        // The loops are found on raw positions, so the 1 m gap is still there when fillLoopError
        // measures it.
        main.buildDisplayData(false);
        main.buildLoop();
        main.listLoop.forEach(main::fillLoopError);
        Loop loop = main.listLoop.stream().filter(l -> l.typeLoop.equals("L")).findFirst().get();
        assertEquals(2, main.listLoop.size());
        assertEquals(41, loop.length, 1e-9);
        // A misclosure of 1 m over 41 m gives 100/41 ≈ 2.44 %.
        assertEquals(100.0 / 41, loop.errorPercent, 1e-6);

        //BuilderContext.CloseLoopTask, UNIFORM
        CaveFile copy = new CaveFile(main);
        // The copy gets display data and real-station neighbours before closeLoop. Only its
        // correction list is carried back to main.
        copy.buildDisplayData(true, true);
        copy.buildNeighbourNodesReal();
        copy.closeLoop(loop);
        copy.buildDisplayData(true, true);
        main.setListCorrection(copy.getListCorrection());
        main.buildDisplayData(true, true);

        assertEquals(0, position(main, 4).distance(position(main, 0)), 1e-9);
        // Uniform closing moves each station by its share of the loop length. Station 1 sits 10 m
        // along, so it takes 10/41 of the +1 m north-south correction: (10, 0) becomes (10,
        // 10/41).
        assertEquals(new Point3D(10, 10.0 / 41, 0).distance(position(main, 1)), 0, 1e-9);
        // The branch 6 hangs off 0, which does not move, so it stays 5 m north at (0, -5).
        assertEquals(new Point3D(0, -5, 0).distance(position(main, 6)), 0, 1e-9);
        // Rebuilding without correction brings back the raw 1 m gap, so the correction never
        // altered the shots themselves.
        main.buildDisplayData(false);
        assertEquals(1, position(main, 4).distance(position(main, 0)), 1e-9);
    }

    @Test
    void leastSquareClosingFitsTheChosenClosureOnly() {
        CaveFile main = square();
        main.buildDisplayData(false);
        main.buildLoop();
        // Only the closure IDs of "C" loops go into the graph, so the least-square fit ignores the
        // 0* loop.
        List<Integer> ids = main.listLoop.stream().filter(l -> l.typeLoop.equals("C")).map(l -> l.closureID).collect(Collectors.toList());
        main.buildGraph(ids);
        main.getGraph().solveLeastSquare();
        main.buildCorrectionFromGraph();
        main.buildDisplayData(true, true);

        // The zero-length closure 2→0 is met within 1 cm.
        assertEquals(0, position(main, 2).distance(position(main, 0)), 0.01);
        assertEquals(0, position(main, 6).distance(new Point3D(0, -5, 0)), 1e-6);
        //the loop 0* was not chosen: shots 3 and 0* keep their measure
        assertEquals(10, position(main, 3).distance(position(main, 2)), 1e-6);
        assertEquals(11, position(main, 4).distance(position(main, 3)), 1e-6);
    }

    @Test
    void positionsFromLengthAzimuthDepthNorthAndStartGeolocation() {
        CaveFile c = new CaveFile();
        c.setUnit("m");
        add(c, "A", 0, 0, 0, -1, "START", -1);
        // A 5 m shot with 3 m depth gives 4 m of horizontal (3-4-5), due east: (4, 0, 3).
        add(c, "1", 90, 5, 3, 0, "REAL", -1);
        add(c, "B", 0, 0, 0, -1, "START", -1);
        c.getSurveyData().get(0).setLatitude(40);
        c.getSurveyData().get(0).setLongitude(-105);
        c.getSurveyData().get(2).setLatitude(40.001);
        c.getSurveyData().get(2).setLongitude(-105);
        c.buildDisplayData(false);
        assertEquals(0, position(c, 1).distance(new Point3D(4, 0, 3)), 1e-9);
        // One degree of latitude is taken as 40075160/360 ≈ 111320 m. Being 0.001° north puts B
        // about 111.32 m at negative y.
        assertEquals(0, position(c, 2).distance(new Point3D(0, -0.001 * 40075160 / 360, 0)), 1e-6);
        assertEquals(0, c.getFirstStartId());

        c.setUseMagneticAzimuth(true);
        c.buildDisplayData(false);
        double az = Math.toRadians(90 + Declination.getDeclination(40, -105, LocalDate.of(2020, 1, 1)));
        // With magnetic azimuth on, the declination at the start's place and date is added to 90.
        // The 4 m horizontal then splits into x = 4·sin and y = -4·cos.
        assertEquals(0, position(c, 1).distance(new Point3D(4 * Math.sin(az), -4 * Math.cos(az), 3)), 1e-9);
    }

    @Test
    void orphanAndTooShortShotsAreReportedAndLengthsCorrected() {
        CaveFile c = new CaveFile();
        add(c, "A", 0, 0, 0, -1, "START", -1);
        add(c, "1", 0, 5, 8, 0, "REAL", -1);
        // A 5 m shot cannot drop 8 m, so drawing fails and reportError lists that one shot.
        assertThrows(DrawingException.class, () -> c.buildDisplayData(false));
        assertEquals(1, c.reportError().size());
        c.correctDataInconsistency();
        c.buildDisplayData(false);
        // After correctDataInconsistency the shot is purely vertical: 8 m straight down, which
        // means its length was raised to 8.
        assertEquals(0, position(c, 1).distance(new Point3D(0, 0, 8)), 1e-9);
        assertTrue(c.reportError().isEmpty());

        // The shot leaves station 99, which does not exist, so the build fails with an orphan
        // error instead.
        add(c, "2", 0, 5, 8, 99, "REAL", -1);
        assertThrows(OrphanException.class, () -> c.buildDisplayData(false));
        assertEquals(1, c.reportError().size());
    }

    @Test
    void shortestWaysAndDistanceFromExitGoThroughClosuresOnlyWhenAsked() {
        CaveFile c = new CaveFile();
        add(c, "A", 0, 0, 0, -1, "START", -1);
        add(c, "1", 0, 10, 0, 0, "REAL", -1);
        add(c, "2", 0, 10, 0, 1, "REAL", -1);
        add(c, "B", 0, 0, 0, -1, "START", -1);
        add(c, "3", 180, 5, 0, 3, "REAL", -1);
        // Closure from 2 (the end of A's line, 20 m north) to ID 4, the station 5 m south of start
        // B.
        add(c, "c", 0, 0, 0, 2, "CLOSURE", 4);
        c.buildDisplayData(false);
        c.buildNeighbourNodesReal();

        assertEquals(0, c.getEntryofStation(2));
        Way way = c.getShortestWayToExit(2, false);
        assertEquals(20, way.length, 1e-9);
        assertEquals(List.of("1", "2"), c.buildWayFromArray(0, 2, way.array).stream().map(SurveyData::getName).collect(Collectors.toList()));
        // With closures allowed, the way runs 2 → 4 by the closure, then 4 → 3, start B.
        assertArrayEquals(new int[]{2, 4, 3}, c.getShortestWayToExit(2, true).array);

        c.buildFastDistancefromExitWalker();
        // Station 2 is 0 m by the closure plus 5 m to B = 5, less than the 20 m back to A.
        assertEquals(5, c.getDistanceFromExitArray()[2], 1e-9);
        assertEquals(List.of(2, 4), c.getListEndStations());
    }
}
