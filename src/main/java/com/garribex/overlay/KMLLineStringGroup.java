package com.garribex.overlay;

import java.io.File;
import java.io.IOException;
import javafx.scene.Group;
import javafx.scene.shape.Polyline;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The LineStrings of a KML file, as polylines whose points are lon/lat pairs until placed on the map.
 */
public class KMLLineStringGroup extends Group {

    private double strokeWidth = 1;

    public void loadFile(File kml) throws ParserConfigurationException, IOException, SAXException {
        for (Element lineString : KMLUtil.getElements(KMLUtil.parse(kml), "LineString")) {
            Polyline polyline = new Polyline();
            polyline.getPoints().addAll(KMLUtil.getLonLat(lineString));
            getChildren().add(polyline);
        }
    }

    public void setPolylineLineStrokeWidth(double width) {
        strokeWidth = width;
        getChildren().forEach(node -> ((Polyline) node).setStrokeWidth(width));
    }

    /**
     * Keeps the stroke width constant on screen.
     */
    public void adjustPolylineLineStrokeWidth(double displayScale) {
        getChildren().forEach(node -> ((Polyline) node).setStrokeWidth(strokeWidth / displayScale));
    }
}
