/*
 * Builds one KMLPoint circle per KML Point and adds it to the circles already in the group, then
 * rescales every circle's radius when the zoom changes.
 */
package com.garribex.overlay;

import java.io.File;
import java.io.IOException;
import java.util.List;
import javafx.scene.Group;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The Points of a KML file.
 */
public class KMLPointGroup extends Group {

    public void loadFile(File kml) throws ParserConfigurationException, IOException, SAXException {
        for (Element point : KMLUtil.getElements(KMLUtil.parse(kml), "Point")) {
            // Only the first lon/lat pair of each Point is used.
            List<Double> lonLat = KMLUtil.getLonLat(point);
            getChildren().add(new KMLPoint(lonLat.get(0), lonLat.get(1)));
        }
    }

    /**
     * Keeps the point size constant on screen.
     */
    public void adjustPointRadius(double displayScale) {
        // Every child must be a KMLPoint. For example, an original radius of 1 at display scale 4
        // gives a radius of 0.25.
        getChildren().forEach(node -> ((KMLPoint) node).setRadius(((KMLPoint) node).getOriginalRadius() / displayScale));
    }
}
