/*
 * Parses KML files into DOM documents and finds elements by local name at any depth. The helpers
 * return element lists, the first match's trimmed text, or flattened lon/lat numbers.
 */
package com.garribex.overlay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reading of KML files (JDK DOM parser).
 */
public class KMLUtil {

    /**
     * Tells whether the KML file holds geometry of the given type ("GroundOverlay", "LineString", "Point").
     */
    public static boolean hasType(File kml, String geometryType) throws ParserConfigurationException, IOException, SAXException {
        // Parses the whole file again on each call.
        return getElements(parse(kml), geometryType).size() > 0;
    }

    static Document parse(File kml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness, together with the "*" namespace used in getElements, lets tags
        // match whether or not the KML declares a namespace.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(kml);
    }

    static List<Element> getElements(Document document, String name) {
        return getElements(document.getDocumentElement(), name);
    }

    static List<Element> getElements(Element parent, String name) {
        // Matches all descendants in document order, not only direct children.
        NodeList nodes = parent.getElementsByTagNameNS("*", name);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    static String getText(Element parent, String name) {
        List<Element> elements = getElements(parent, name);
        // Returns null when no such descendant exists.
        return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
    }

    /**
     * The "lon,lat[,alt]" tuples of a coordinates element, as lon/lat pairs.
     */
    static List<Double> getLonLat(Element geometry) {
        List<Double> lonLat = new ArrayList<>();
        // For example, "2.35,48.85,30 2.36,48.86" yields [2.35, 48.85, 2.36, 48.86]. Altitudes are
        // dropped, and tuples with fewer than two values are skipped.
        for (String tuple : getText(geometry, "coordinates").split("\\s+")) {
            String[] values = tuple.split(",");
            if (values.length >= 2) {
                // Longitude is added first, matching the order in the KML tuple.
                lonLat.add(Double.parseDouble(values[0]));
                lonLat.add(Double.parseDouble(values[1]));
            }
        }
        return lonLat;
    }
}
