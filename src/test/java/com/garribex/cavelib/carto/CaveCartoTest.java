/*
 * Checks the cartography side of CaveFile: layers, drawn elements (line, rectangle, ellipse,
 * spline, image overlay) and constraints that pin a spline grip to a survey station. Helpers build
 * a three-station survey, add a layer, a spline or a constraint. A constraint records the
 * station's plan position when it is made, and that position is what later survey changes are
 * measured against. The tests cover the XML round trip through a TML zip and a TMLU file,
 * replaying constraints, a filtered save, erasing an area, extending a spline by merge, and undo.
 * Undo works through the static LinkProperties.currentLayer, which is reset at the end of that
 * test.
 */
package com.garribex.cavelib.carto;

import com.garribex.ariane.controller.utils.UndoRedo;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.component.Station;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The carto model as CaveFile saves/loads it, as BuilderContext applies constraints and as the map edits it.
 */
class CaveCartoTest {

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running in
            // this JVM. That case is swallowed, so test classes can each call it.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
    }

    //start 0, station 1 10 m east of it (section A), station 2 10 m north of 0 (section B)
    private static CaveFile survey() {
        CaveFile c = new CaveFile();
        c.setUnit("m");
        c.addStation("A", "me", LocalDate.of(2020, 1, 1), "0", 0, 0, 0, 0, -1, -1, "START", Color.BLUE, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        // Station 1 is 10 m due east of 0 in section A. Station 2, also shot from 0, is 10 m due
        // north in section B, at (0, -10) in plan.
        c.addStation("A", "me", LocalDate.of(2020, 1, 1), "1", 90, 10, -1, 0, 0, -1, "REAL", Color.BLUE, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        c.addStation("B", "me", LocalDate.of(2020, 1, 1), "2", 0, 10, -1, 0, 0, -1, "REAL", Color.RED, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        c.buildDisplayData(false);
        return c;
    }

    private static Point2D stationPosition(CaveFile c, int id) {
        Station s = c.getListStation().stream().filter(st -> st.IDStation == id).findFirst().get();
        // After the start offset is applied only x and y are kept, giving the station's plan
        // position.
        Point3D p = c.getOffset(s.IDStart, s.position.getX(), s.position.getY(), -s.position.getZ());
        return new Point2D(p.getX(), p.getY());
    }

    private static Layer layer(CaveFile c, String name) {
        Layer layer = new Layer(name);
        // The new layer goes after the "Default" layer a fresh CaveFile already holds.
        c.getLayerList().add(layer);
        return layer;
    }

    private static SplineElement spline(CaveFile c, Layer layer, double... xy) {
        SplineElement spline = new SplineElement();
        // Coordinates come in x, y pairs, and an odd count would throw
        // ArrayIndexOutOfBoundsException. Grips follow point order: with three points, grip 1 is
        // the middle and grip 2 the end.
        for (int i = 0; i < xy.length; i += 2) {
            spline.addBuildPoint(new Point(new Point2D(xy[i], xy[i + 1])));
        }
        // The spline is built only after all its points are added, so the grips exist before the
        // element is added.
        spline.buildOriginalSpline();
        spline.setLayer(layer);
        c.addElement(spline);
        return spline;
    }

    private static Constraint constrain(CaveFile c, int stationId, SplineGrip grip, Layer layer) {
        Constraint constraint = new Constraint();
        constraint.setOriginStationID(stationId);
        constraint.setTargetElementID(grip.getID());
        // The plan position at creation time is the baseline. When the station later moves, the
        // grip is shifted by the same vector.
        constraint.setOriginalStationPosition(stationPosition(c, stationId));
        constraint.setLayer(layer);
        c.addConstraint(constraint);
        return constraint;
    }

    //the cartography part of the saved XML (it follows the survey part)
    private static String cartoXml(CaveFile c) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.saveTMLFile(out, false, false, null);
        String xml = out.toString(StandardCharsets.UTF_8);
        // The survey part varies with the file, so only the text from "<layerList>" on is
        // compared. If that tag is missing, indexOf gives -1 and substring throws.
        return xml.substring(xml.indexOf("<layerList>"));
    }

    @Test
    void savedAsTmlAndTmluAndLoadedBackEqual(@TempDir Path dir) throws Exception {
        CaveFile cave = survey();
        Layer walls = layer(cave, "Walls");
        LineElement line = new LineElement();
        line.setStart(new Point(new Point2D(0, 0)));
        line.setEnd(new Point(new Point2D(10, 5)));
        cave.addElement(line);
        RectangleElement rectangle = new RectangleElement();
        rectangle.setStartCorner(new Point(new Point2D(1, 1)));
        rectangle.setEndCorner(new Point(new Point2D(4, 3)));
        cave.addElement(rectangle);
        EllipseElement ellipse = new EllipseElement();
        ellipse.setCenter(new Point(new Point2D(5, 5)));
        ellipse.setRadiusX(2);
        ellipse.setRadiusY(1);
        ellipse.getStyle().setFillColor(Color.YELLOW);
        cave.addElement(ellipse);
        SplineElement spline = spline(cave, walls, 0, 0, 5, 8, 10, 0);
        // Pins the middle grip, (5, 8), to station 1, so the reload must rewire the constraint to
        // the reloaded grip.
        constrain(cave, 1, spline.getSplineGrips().get(1), walls);
        OverlayRectangle overlay = new OverlayRectangle("plan.png", dir.resolve("plan.png").toString());
        overlay.setStartCorner(new Point(new Point2D(0, 0)));
        overlay.setEndCorner(new Point(new Point2D(20, 20)));
        overlay.setRotationAngle(12.5);
        cave.addElement(overlay);
        cave.setDefaultPage(0, 0, 10, 10);
        // The reference XML is taken before any save or load, from the objects as built.
        String original = cartoXml(cave);

        //TML: a zip holding Data.xml, as MainController writes and reads it
        Path tml = dir.resolve("cave.tml");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(tml))) {
            zip.putNextEntry(new ZipEntry("Data.xml"));
            // The first flag is false for the zip entry and true for the plain .tmlu, both on save
            // and on load.
            cave.saveTMLFile(zip, false, false, null);
        }
        CaveFile fromTml = new CaveFile();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(tml))) {
            // Moves to Data.xml, the only entry, before loading from it.
            zip.getNextEntry();
            fromTml.loadTMLFile(zip, false);
        }
        Path tmlu = dir.resolve("cave.tmlu");
        try (OutputStream out = Files.newOutputStream(tmlu)) {
            cave.saveTMLFile(out, true, false, null);
        }
        CaveFile fromTmlu = new CaveFile();
        try (InputStream in = Files.newInputStream(tmlu)) {
            fromTmlu.loadTMLFile(in, true);
        }

        for (CaveFile loaded : List.of(fromTml, fromTmlu)) {
            // Comparing serialised text checks every carto field at once, for both formats.
            assertEquals(original, cartoXml(loaded));
            assertEquals(3, loaded.getSurveyData().size());
            assertEquals(List.of("Default", "Walls"), loaded.getLayerList().stream().map(Layer::getName).collect(Collectors.toList()));
            assertEquals(6, loaded.getElements().size());
            //the constraint is wired again to the loaded grip, the grips to their spline
            SplineGrip grip = loaded.getSplineElements().get(0).getSplineGrips().get(1);
            assertSame(grip, loaded.getConstraints().get(0).targetGrip);
            assertSame(loaded.getSplineElements().get(0), grip.getParent());
            assertEquals(Color.YELLOW, loaded.getEllipseElements().get(0).getStyle().getFillColor());
            assertEquals(12.5, loaded.getOverlayElements().get(0).getRotationAngle());
        }
    }

    @Test
    void constrainedGripFollowsItsStationAndGoesWithIt() {
        CaveFile cave = survey();
        Layer walls = layer(cave, "Walls");
        // The spline lies around station 1 at (10, 0); its middle grip is at (10, 3).
        SplineElement spline = spline(cave, walls, 8, 2, 10, 3, 12, 2);
        SplineGrip grip = spline.getSplineGrips().get(1);
        Point2D gripBefore = grip.getPosition();
        Point2D stationBefore = stationPosition(cave, 1);
        constrain(cave, 1, grip, walls);

        //the shot to station 1 is lengthened: station 1 moves 10 m further
        cave.findByID(1).setLength(20);
        cave.buildDisplayData(false);
        // Runs before applyConstraintsOnElements, so constraints whose station is gone are not
        // applied.
        cave.validateConstraintExistance();
        cave.applyConstraintsOnElements();

        Point2D move = stationPosition(cave, 1).subtract(stationBefore);
        assertEquals(10, move.magnitude(), 1e-6);
        assertEquals(0, grip.getPosition().distance(gripBefore.add(move)), 1e-6);
        //applied again without survey change: nothing moves
        cave.applyConstraintsOnElements();
        assertEquals(0, grip.getPosition().distance(gripBefore.add(move)), 1e-6);

        //station 1 deleted: its constraint is dropped
        cave.getSurveyData().removeIf(s -> s.getID() == 1);
        cave.buildDisplayData(false);
        cave.validateConstraintExistance();
        assertTrue(cave.getConstraints().isEmpty());
    }

    @Test
    void filteredCopyKeepsTheLayersOfTheKeptStations() throws Exception {
        CaveFile cave = survey();
        Layer sectionA = layer(cave, "A");
        Layer sectionB = layer(cave, "B");
        Layer free = layer(cave, "Free");
        // Station 1 is kept by the filter and station 2 is not, so only the spline tied to station
        // 1 survives the filtered save.
        constrain(cave, 1, spline(cave, sectionA, 8, 2, 10, 3, 12, 2).getSplineGrips().get(0), sectionA);
        constrain(cave, 2, spline(cave, sectionB, -2, 8, -3, 10, -2, 12).getSplineGrips().get(0), sectionB);
        EllipseElement ellipse = new EllipseElement();
        ellipse.setCenter(new Point(new Point2D(0, 0)));
        // The ellipse has no constraint, so no station decides whether it stays.
        ellipse.setLayer(free);
        cave.addElement(ellipse);

        BitSet kept = new BitSet();
        kept.set(0);
        kept.set(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The third flag and the BitSet make the save keep stations 0 and 1 only, plus the carto
        // bound to them.
        cave.saveTMLFile(out, false, true, kept);
        CaveFile loaded = new CaveFile();
        loaded.loadTMLFile(new ByteArrayInputStream(out.toByteArray()), false);

        assertEquals(List.of(0, 1), loaded.getSurveyData().stream().map(s -> s.getID()).collect(Collectors.toList()));
        // Layer B, whose only spline is tied to dropped station 2, is gone. Free, holding just the
        // unconstrained ellipse, stays.
        assertEquals(List.of("Default", "A", "Free"), loaded.getLayerList().stream().map(Layer::getName).collect(Collectors.toList()));
        assertEquals(List.of("A"), loaded.getSplineElements().stream().map(s -> s.getLayer().getName()).collect(Collectors.toList()));
        assertEquals(1, loaded.getConstraints().size());
        assertEquals(1, loaded.getEllipseElements().size());
        //the original is untouched
        assertEquals(2, cave.getConstraints().size());
        assertEquals(3, cave.getSurveyData().size());
    }

    @Test
    void deletingAnAreaSelectionRemovesTheTouchedElementsOfTheLayerAndTheirConstraints() {
        CaveFile cave = survey();
        Layer walls = layer(cave, "Walls");
        SplineElement touched = spline(cave, walls, 8, 2, 10, 3, 12, 2);
        SplineElement away = spline(cave, walls, 50, 50, 52, 53, 54, 50);
        // Same points as the touched spline, but on the Default layer at index 0. It must survive
        // because erasing works on one layer.
        SplineElement otherLayer = spline(cave, cave.getLayerList().get(0), 8, 2, 10, 3, 12, 2);
        constrain(cave, 1, touched.getSplineGrips().get(0), walls);
        // Covers x 9.5–10.5 and y 2–4, which holds the touched spline's middle grip (10, 3) and
        // nothing of the spline at 50.
        Rectangle spot = new Rectangle(9.5, 2, 1, 2);

        assertTrue(cave.hasIntersectionElements(spot, walls));
        cave.selectElements(spot, walls);
        // Erasing the touched spline also drops the constraint that pointed at its first grip.
        cave.eraseSelectedElements(walls);

        assertEquals(List.of(away, otherLayer), cave.getSplineElements());
        assertTrue(cave.getConstraints().isEmpty());
        assertFalse(cave.hasIntersectionElements(spot, walls));
    }

    @Test
    void drawnSplineFromAnEndGripExtendsThatSpline() {
        CaveFile cave = survey();
        Layer walls = layer(cave, "Walls");
        // Ends at (10, 0), where the drawn spline starts.
        SplineElement wall = spline(cave, walls, 0, 0, 5, 4, 10, 0);
        SplineGrip end = wall.getSplineGrips().get(2);
        SplineGrip middle = wall.getSplineGrips().get(1);
        constrain(cave, 1, end, walls);
        SplineElement drawn = new SplineElement();
        drawn.addBuildPoint(new Point(new Point2D(10, 0)));
        drawn.addBuildPoint(new Point(new Point2D(15, -4)));
        drawn.addBuildPoint(new Point(new Point2D(20, 0)));
        drawn.buildOriginalSpline();

        // A middle grip is not an end, so nothing is merged and the list of changed splines is
        // empty.
        assertEquals(List.of(), SplineElement.merge(drawn, middle, null));
        // The drawn spline's first point sits on the wall's end grip. The wall takes its other
        // points: 3 grips plus 2 new ones make 5.
        assertEquals(List.of(wall), SplineElement.merge(drawn, end, null));
        // The constraint on the end grip is not removed, since that grip object stays in the
        // extended wall.
        cave.removeOrphanConstraints();

        assertEquals(5, wall.getSplineGrips().size());
        assertEquals(new Point2D(20, 0), wall.getSplineGrips().get(4).getPosition());
        assertSame(end, cave.getConstraints().get(0).targetGrip);
    }

    @Test
    void afterAnUndoTheCurrentLayerIsTheReloadedOneSoHidingItHidesItsElements() {
        CaveFile c = survey();
        Layer walls = layer(c, "Walls");
        // currentLayer is static and shared by the whole JVM, so it is restored at the end of this
        // test.
        LinkProperties.currentLayer = walls;
        constrain(c, 1, spline(c, walls, 8, 2, 10, 3, 12, 2).getSplineGrips().get(1), walls);
        // Clears any undo history left by earlier tests before taking the snapshot of c.
        UndoRedo.reset();
        UndoRedo.addAction(c);
        // Undo reloads the carto into c, replacing the spline, its grips and the layer objects.
        UndoRedo.unDo(c);
        // the constraint holds the grip of the reloaded spline, not that of the spline it replaced
        assertSame(c.getSplineElements().get(0).getSplineGrips().get(1), c.getConstraints().get(0).targetGrip);
        // After the undo currentLayer refers to the reloaded "Walls" layer of c, so hiding it
        // shows in c.isLayerVisible.
        LinkProperties.currentLayer.setVisible(false);
        assertFalse(c.isLayerVisible("Walls"));
        // Puts back a plain Default layer so later tests do not see this cave's layer.
        LinkProperties.currentLayer = new Layer("Default");
    }
}
