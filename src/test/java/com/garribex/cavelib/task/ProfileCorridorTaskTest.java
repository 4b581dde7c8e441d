package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.cavelib.component.corridor.TriangleIndices;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Walls of a 3-station survey (north 10 m, then east 10 m), left 2 m, right 3 m, roof and floor 1 m.
 */
class ProfileCorridorTaskTest {

    /**
     * Startup throws IllegalStateException when another test already started the toolkit.
     */
    @BeforeAll
    static void startFX() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    // walls (shapes seeded by addStation from the LRUD) built as BuilderContext builds them (10 circular, 4 inline slices)
    static CaveFile walledCave() {
        CaveFile c = new CaveFile();
        c.setUnit("m");
        // As the class comment says, B lies 10 m north of A and C 10 m east of B, with the same
        // walls at each station.
        c.addStation("S", "", LocalDate.of(2020, 1, 1), "A", 0, 0, 0, 0, -1, -1, "START", Color.RED, 0, 0, 1, 1, 2, 3, "", "VERTICAL", false);
        c.addStation("S", "", LocalDate.of(2020, 1, 1), "B", 0, 10, -1, 0, 0, -1, "REAL", Color.RED, 0, 0, 1, 1, 2, 3, "", "VERTICAL", false);
        c.addStation("S", "", LocalDate.of(2020, 1, 1), "C", 90, 10, -1, 0, 1, -1, "REAL", Color.RED, 0, 0, 1, 1, 2, 3, "", "VERTICAL", false);
        c.buildDisplayData(false);
        // 10 circular slices give the 10-point rings checked below.
        c.setSlices(10, 4, 1);
        ProfileCorridorTask task = new ProfileCorridorTask(false);
        task.setCaveFile(c);
        // Called directly, so the walls are built on this thread before the method returns.
        task.call();
        return c;
    }

    @Test
    void corridorsAreClosedTubesAndProfilesSitAtTheWallWidths() {
        CaveFile c = walledCave();
        // Corridors are numbered by the station they end at: 1 runs into B and 2 into C.
        List<Corridor> shown = c.getCorridors().stream().filter(k -> !k.getNoShow()).collect(Collectors.toList());
        assertEquals(List.of(1, 2), shown.stream().map(Corridor::getID).sorted().collect(Collectors.toList()));
        for (Corridor k : shown) {
            // two rings of 10 points, each quad of the ring split in 2 triangles, the last quad joining point 9 to point 0
            assertEquals(20, k.getListPointswithNormal().size());
            // 10 quads of 2 triangles each.
            assertEquals(20, k.getListTriangleIndices().size());
            for (TriangleIndices t : k.getListTriangleIndices()) {
                assertTrue(List.of(t.indiceA, t.indiceB, t.indiceC).stream().allMatch(i -> i >= 0 && i < 20));
            }
            assertTrue(k.getListTriangleIndices().stream().anyMatch(t -> t.indiceA == 9 && (t.indiceB == 0 || t.indiceC == 0)));
        }
        // first ring at station A: angle 0 is the right wall (east), angle pi the left wall (west)
        Corridor first = shown.stream().filter(k -> k.getID() == 1).findFirst().get();
        // 5 of 10 ring points is half a turn, so point 5 is the left wall.
        assertEquals(new Point3D(3, 0, 0).distance(first.getInProfile().getPoints().get(0)), 0, 0.01);
        assertEquals(new Point3D(-2, 0, 0).distance(first.getInProfile().getPoints().get(5)), 0, 0.01);

        Profile atA = c.listProfile.stream().filter(p -> p.IDStation == 0).findFirst().get();
        // The profile at A points to B.
        assertEquals(1, atA.toID);
        assertEquals(0, atA.leftWall.distance(-2, 0), 1e-9);
        assertEquals(0, atA.rightWall.distance(3, 0), 1e-9);
        Profile atC = c.listProfile.stream().filter(p -> p.IDStation == 2).findFirst().get();
        // The y axis points south. C is at (10, -10), so left (north) 2 m gives (10, -12) and
        // right (south) 3 m gives (10, -7).
        assertEquals(0, atC.leftWall.distance(10, -12), 1e-9);
        assertEquals(0, atC.rightWall.distance(10, -7), 1e-9);
        // at B the profile lies across the bisector of north and east
        Profile atB = c.listProfile.stream().filter(p -> p.IDStation == 1).findFirst().get();
        // The width is 2 + 3 = 5. A zero dot product with (1, -1) puts the profile along (1, 1),
        // across the bisector.
        assertEquals(5, atB.leftWall.distance(atB.rightWall), 1e-9);
        assertEquals(0, atB.rightWall.subtract(atB.leftWall).dotProduct(1, -1), 1e-9);
    }

    @Test
    void updatingOneStationReplacesItsProfileAndRebuildsItsCorridors() {
        CaveFile c = walledCave();
        // The update must replace B's profile, not add a second one.
        int profiles = c.listProfile.size();
        SurveyData b = c.findByID(1);
        b.setLeft(4);
        // The profile follows setLeft and the ring follows the shape radius, so both are changed.
        b.getShape().getRadiusCollection().get(3).setLength(4);
        ProfileCorridorTask task = new ProfileCorridorTask(false);
        task.setCaveFile(c);
        task.setSingleIDtoUpdate(1);
        task.call();
        assertEquals(profiles, c.listProfile.size());
        Profile atB = c.listProfile.stream().filter(p -> p.IDStation == 1).findFirst().get();
        // The new width is 4 + 3 = 7.
        assertEquals(7, atB.leftWall.distance(atB.rightWall), 1e-9);
        // the corridor into B ends on the wider ring: its left point (angle pi) is 4 m from B
        Corridor intoB = c.getCorridors().stream().filter(k -> k.getID() == 1).findFirst().get();
        // B is at (0, -10, 0).
        assertEquals(4, intoB.getOutProfile().getPoints().get(5).distance(0, -10, 0), 0.05);

        // the start A has no corridor of its own (its update rebuilds the one leaving it), the end C no station after it
        c.findByID(0).getShape().getRadiusCollection().get(3).setLength(4);
        for (int id : new int[]{0, 2}) {
            ProfileCorridorTask single = new ProfileCorridorTask(false);
            single.setCaveFile(c);
            single.setSingleIDtoUpdate(id);
            single.call();
        }
        assertEquals(0, new Point3D(-4, 0, 0).distance(intoB.getInProfile().getPoints().get(5)), 0.05);
    }

    @Test
    void objExportHoldsTheCorridorVerticesAndFaces(@TempDir Path dir) throws Exception {
        CaveFile c = walledCave();
        File obj = dir.resolve("walls.obj").toFile();
        BitSet all = new BitSet();
        // Sets bits 0, 1 and 2; the end index 3 is exclusive.
        all.set(0, 3);
        c.exportOBJFile(obj, all, false);
        List<String> lines = Files.readAllLines(obj.toPath());
        List<Corridor> shown = c.getCorridors().stream().filter(k -> !k.getNoShow()).collect(Collectors.toList());
        long vertices = shown.stream().mapToLong(k -> k.getListPointswithNormal().size()).sum();
        // Each point with a normal gives one "v" line and one "vn" line.
        assertEquals(vertices, lines.stream().filter(l -> l.startsWith("v ")).count());
        assertEquals(vertices, lines.stream().filter(l -> l.startsWith("vn ")).count());
        assertEquals(shown.stream().mapToLong(k -> k.getListTriangleIndices().size()).sum(), lines.stream().filter(l -> l.startsWith("f ")).count());
        // z flipped to an elevation; faces index existing vertices (1-based)
        Point3D p = shown.get(0).getListPointswithNormal().get(0).point;
        String[] v = lines.stream().filter(l -> l.startsWith("v ")).findFirst().get().split(" ");
        assertEquals(p.getX(), Double.parseDouble(v[1]), 1e-5);
        // y is negated as well as z.
        assertEquals(-p.getY(), Double.parseDouble(v[2]), 1e-5);
        assertEquals(-p.getZ(), Double.parseDouble(v[3]), 1e-5);
        // Splitting on spaces and slashes makes every "v//vn" or "v/vt/vn" part an integer.
        assertTrue(lines.stream().filter(l -> l.startsWith("f ")).flatMap(l -> List.of(l.substring(2).split("[ /]+")).stream())
                .mapToInt(Integer::parseInt).allMatch(i -> i >= 1 && i <= vertices));
    }
}
