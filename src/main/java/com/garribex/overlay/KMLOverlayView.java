/*
 * Reads the first GroundOverlay of a KML file, keeps its four LatLonBox bounds for callers that
 * place the view on the map, and shows its image. The bounds getters return 0 until loadFile has
 * run.
 */
package com.garribex.overlay;

import java.io.File;
import java.io.IOException;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * A KML GroundOverlay: its image, placed between the north/south/east/west bounds of its LatLonBox.
 */
public class KMLOverlayView extends ImageView {

    private double north;
    private double south;
    private double east;
    private double west;

    /**
     * The file must contain a GroundOverlay with north, south, east, west and href descendants,
     * because each one is read with no fallback value.
     */
    public void loadFile(File kml, String name) throws ParserConfigurationException, IOException, SAXException {
        Element overlay = KMLUtil.getElements(KMLUtil.parse(kml), "GroundOverlay").get(0);
        north = Double.parseDouble(KMLUtil.getText(overlay, "north"));
        south = Double.parseDouble(KMLUtil.getText(overlay, "south"));
        east = Double.parseDouble(KMLUtil.getText(overlay, "east"));
        west = Double.parseDouble(KMLUtil.getText(overlay, "west"));
        // the image reference is relative to the KML file unless it is a URL
        String href = KMLUtil.getText(overlay, "href");
        // For example, href "files/map.png" beside /data/cave.kml loads the file URI of
        // /data/files/map.png.
        setImage(new Image(href.contains("://") ? href : new File(kml.getParentFile(), href).toURI().toString()));
        setId(name);
    }

    public double getNorth() {
        return north;
    }

    public double getSouth() {
        return south;
    }

    public double getEast() {
        return east;
    }

    public double getWest() {
        return west;
    }
}
