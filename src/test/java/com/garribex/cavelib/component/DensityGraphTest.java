/*
 * Runs BuilderContext's density-graph task on a three-station survey and checks that its
 * confidence zone grows with the standard deviations of azimuth, length and depth. The survey is
 * placed in the shared CoreContext singleton, where the task reads it. The task runs
 * asynchronously: zone waits until an annotation is added to the main cave, then reads the
 * DensityGraph attached to it. With no noise the zone is a single cell on the end station. With
 * more noise the mean distance of simulated ends grows.
 */
package com.garribex.cavelib.component;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;

import java.time.LocalDate;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Confidence zone of the end of a 20 m survey, built by BuilderContext's Monte-Carlo task.
 */
class DensityGraphTest {

    private static DensityGraph zone(double stdAzimut, double stdLength, double stdDepth) throws InterruptedException {
        CoreContext core = CoreContext.getInstance();
        // The annotation count before the start tells which annotation this run adds.
        int before = core.mainCaveFile.getListAnnotation().size();
        BuilderContext.getInstance().startBuildDensityGraphTask(2, stdAzimut, stdLength, stdDepth, 95, 0.05);
        // Polls up to 600 × 50 ms = 30 s. If nothing appears, get(before) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 600 && core.mainCaveFile.getListAnnotation().size() == before; i++) {
            Thread.sleep(50);
        }
        return core.mainCaveFile.getListAnnotation().get(before).getAttachedDensityGraph();
    }

    // mean distance of the simulated positions to the station
    private static double spread(DensityGraph g, Point2D station) {
        // The total count weights each cell centre's distance. A graph with no cells gives 0/0 =
        // NaN.
        double n = g.getCells().stream().mapToInt(DensityCell::getCount).sum();
        return g.getCells().stream().mapToDouble(c -> c.getCount() * c.getCenter().distance(station)).sum() / n;
    }

    @Test
    void theZoneGrowsWithTheStandardDeviations() throws InterruptedException {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
        CaveFile c = new CaveFile();
        c.setUnit("m");
        c.addStation("S", "", LocalDate.of(2020, 1, 1), "A", 0, 0, 0, 0, -1, -1, "START", Color.RED, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        // B is 10 m north with depth 2. C, shot from B, is 10 m east with depth 4, so it sits at
        // (10, -10) in plan.
        c.addStation("S", "", LocalDate.of(2020, 1, 1), "B", 0, 10, -1, 2, 0, -1, "REAL", Color.RED, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        c.addStation("S", "", LocalDate.of(2020, 1, 1), "C", 90, 10, -1, 4, 1, -1, "REAL", Color.RED, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        c.buildDisplayData(true);
        // The task reads the survey from this shared field, so it must be set before any zone
        // call.
        CoreContext.getInstance().mainCaveFile = c;
        // The plan position of C, the third station and ID 2, the end that the task simulates.
        Point2D station = new Point2D(c.getListStation().get(2).position.getX(), c.getListStation().get(2).position.getY());

        // without noise every simulated walk ends on the station; the shown stations are left as they are while it runs
        Object shown = c.getListStation();
        DensityGraph exact = zone(0, 0, 0);
        assertSame(shown, c.getListStation());
        assertEquals(1, exact.getCells().size());
        assertEquals(0, exact.getCells().get(0).getCenter().distance(station), 1e-9);

        double small = spread(zone(1, 0.05, 0.05), station);
        double large = spread(zone(4, 0.2, 0.2), station);
        // Quadrupled deviations must give more than three times the spread. small > 0.05 guards
        // against a zone that did not spread at all.
        assertTrue(small > 0.05 && large > 3 * small, small + " / " + large);
    }
}
