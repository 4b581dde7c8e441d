package com.garribex.overlay;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javafx.application.Platform;
import javafx.scene.shape.Polyline;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KMLOverlayTest {

    /**
     * JUnit gives each test a new instance, and so a new folder.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
    }

    // the aggregator's addOverlay: each geometry type found is loaded into its overlay
    @Test
    void readsPointsLinesAndGroundOverlay() throws Exception {
        // The href "plan.png" is relative and must resolve against the KML file's folder; width 40
        // is checked below.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("plan.png").toFile());
        File kml = dir.resolve("cave.kml").toFile();
        Files.writeString(kml.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
                + "<Placemark><name>Entrance</name><Point><coordinates>5.5,44.25,300</coordinates></Point></Placemark>\n"
                + "<Placemark><LineString><coordinates>\n 5.5,44.25,300 5.51,44.26,310\n 5.52,44.27,320 </coordinates></LineString></Placemark>\n"
                + "<GroundOverlay><Icon><href>plan.png</href></Icon>"
                + "<LatLonBox><north>44.3</north><south>44.2</south><east>5.6</east><west>5.4</west></LatLonBox></GroundOverlay>\n"
                + "</Document></kml>");

        assertTrue(KMLUtil.hasType(kml, "Point"));
        KMLPointGroup points = new KMLPointGroup();
        points.loadFile(kml);
        KMLPoint point = (KMLPoint) points.getChildren().get(0);
        assertEquals(1, points.getChildren().size());
        assertEquals(5.5, point.getCenterX());
        // KML gives longitude first, so X is 5.5 and Y is 44.25.
        assertEquals(44.25, point.getCenterY());

        assertTrue(KMLUtil.hasType(kml, "LineString"));
        KMLLineStringGroup lines = new KMLLineStringGroup();
        lines.loadFile(kml);
        // Altitudes 300 to 320 are dropped; only longitude and latitude pairs remain.
        assertEquals(java.util.List.of(5.5, 44.25, 5.51, 44.26, 5.52, 44.27), ((Polyline) lines.getChildren().get(0)).getPoints());

        assertTrue(KMLUtil.hasType(kml, "GroundOverlay"));
        KMLOverlayView overlay = new KMLOverlayView();
        overlay.loadFile(kml, "cave.kml");
        assertEquals(44.3, overlay.getNorth());
        assertEquals(44.2, overlay.getSouth());
        assertEquals(5.6, overlay.getEast());
        assertEquals(5.4, overlay.getWest());
        assertEquals(40, overlay.getImage().getWidth());
    }

    @Test
    void absentGeometryTypeIsNotFound() throws Exception {
        File kml = dir.resolve("points.kml").toFile();
        // No namespace and no XML declaration, yet this must still parse.
        Files.writeString(kml.toPath(), "<kml><Placemark><Point><coordinates>1,2</coordinates></Point></Placemark></kml>");
        assertFalse(KMLUtil.hasType(kml, "LineString"));
        assertFalse(KMLUtil.hasType(kml, "GroundOverlay"));
    }
}
