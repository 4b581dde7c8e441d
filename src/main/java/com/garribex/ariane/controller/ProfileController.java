/*
 * Turns the profile series in listLineseries into a JavaFX line chart, prints it, rescales its
 * depth axis, and exports the series as SVG. Each MTLineSeries holds (distance, ProfileValues)
 * pairs, a title and a willshow flag. The update button only starts the builder's profile task;
 * displayProfileSeries redraws the chart from listLineseries and resetProfileSeries empties it.
 * onScaleProfile works on the axes made by the latest display. exportSVGFile draws center, down
 * and up polylines for each shown series into one SVG document.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.Constant;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MTLineSeries;
import com.garribex.ariane.controller.utils.ProfileValues;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;
import javafx.util.Pair;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * FXML Controller class
 *
 */
public final class ProfileController implements Initializable {

    /**
     * Data list handed to the LineChart in displayProfileSeries; it is cleared and refilled on
     * each redraw.
     */
    private final ObservableList<XYChart.Series<Number, Number>> profileSeries;
    /**
     * Input for both display and export; a series is drawn or exported only when its willshow flag
     * is true.
     */
    public final ArrayList<MTLineSeries> listLineseries;
    @FXML
    private BorderPane profileBorderPane;
    @FXML
    private TitledPane profileChartPane;

    /**
     * Cave Model
     */
    private final CoreContext core = CoreContext.getInstance();
    /**
     * Builder
     */
    private final BuilderContext builder = BuilderContext.getInstance();
    /**
     * Replaced on every display, so they belong to no chart until displayProfileSeries has run at
     * least once.
     */
    NumberAxis distanceAxis = new NumberAxis();
    NumberAxis depthAxis = new NumberAxis();

    public ProfileController() {
        this.profileSeries = FXCollections.observableArrayList();
        this.listLineseries = new ArrayList<>();

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    @FXML
    private void onUpdateProfile(ActionEvent event) {
        // No chart redraw happens here; displayProfileSeries is the method that rebuilds the
        // chart.
        builder.startProfileBuildTask();

    }

    /**
     * Clears the input series as well as the chart data, so the pane stays blank until new series
     * are added and displayed.
     */
    public void resetProfileSeries() {
        listLineseries.clear();
        profileSeries.clear();
        profileChartPane.setContent(null);

    }

    public void displayProfileSeries() {
        // A new chart is built each time, and an axis is a scene node that can sit in only one
        // chart, so fresh axes are created instead of reusing the old ones.
        profileSeries.clear();
        distanceAxis = new NumberAxis();
        depthAxis = new NumberAxis();
        listLineseries.forEach((s) -> {
            ObservableList< XYChart.Data<Number, Number>> data = FXCollections.observableArrayList();
            if (s.willshow) {
                s.values.forEach((Pair<Double, ProfileValues> t) -> {
                    // x is the pair's key (distance) and y is the center value of its
                    // ProfileValues.
                    data.add(new XYChart.Data<>(t.getKey(), (Number) t.getValue().getCenter()));

                });
                // Series whose willshow is false are skipped, so their data list is built but
                // never used.
                XYChart.Series serie = new XYChart.Series(s.title, data);
                profileSeries.add(serie);
            }

        });
        // The chart keeps profileSeries as its live data list.
        LineChart lc = new LineChart(distanceAxis, depthAxis, profileSeries);
        profileChartPane.setContent(lc);
    }

    @FXML
    private void onPrintProfile(ActionEvent event) throws IOException {
        // createPrinterJob returns null when no printer is available, and a cancelled dialog also
        // ends the method without printing.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            return;
        }
        job.getJobSettings().setJobName(core.mainCaveFile.getCaveName());
        if (!job.showPrintDialog(core.root.getScene().getWindow())) {
            return;
        }
        ArrayList<Node> listNode = new ArrayList<>();

        listNode.add(profileChartPane);
        Common.printNodes(listNode, job, this);

        // Puts the chart pane back as the border pane's center after it was passed to the printing
        // helper.
        profileBorderPane.setCenter(profileChartPane);

    }

    @FXML
    private void onScaleProfile(ActionEvent event) {

        profileChartPane.getContent();
        // Keeps the depth scale equal to the distance scale in pixels. Example: distance range
        // 0..100 over 500 px and a 250 px tall depth axis give nbvalw = 250 * 100 / 500 = 50, so
        // depth is fixed to -50..0 with ticks every 5. Values above 0 fall outside the range.
        double width = distanceAxis.getWidth();
        double height = depthAxis.getHeight();
        double nbvalh = distanceAxis.getUpperBound() - distanceAxis.getLowerBound();
        double nbvalw = height * (nbvalh / width);
        depthAxis.setAutoRanging(false);
        depthAxis.setLowerBound(-nbvalw);
        depthAxis.setUpperBound(0);
        depthAxis.setTickUnit(5);

    }

    @FXML
    private void onExportSVGProfile(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save SVG File");
        // The last used folder is the starting point only if it still exists on disk.
        if (new File(core.settings.lastFolder).exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }
        fileChooser.getExtensionFilters().addAll(Constant.EXTFILTER_SVG);
        File svgFile = fileChooser.showSaveDialog(null);
        if (svgFile != null) {
            // The first pattern of the chosen filter loses its first character, so a pattern such
            // as "*.svg" gives ".svg". That suffix is appended when the path doesn't already end
            // with it, ignoring case.
            String extention = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);
            if (!svgFile.getPath().toLowerCase().endsWith(extention)) {
                svgFile = new File(svgFile.getPath() + extention);
            }
            // try-with-resources closes the stream. Any failure is logged and reported to the
            // user, and a partly written file may remain.
            try (FileOutputStream outputStream = new FileOutputStream(svgFile)) {
                exportSVGFile(outputStream);

            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                core.mainController.showMessage("ERROR ! NOT EXPORTED.");
            }
        }

    }

    /**
     * Bounds come from every series, hidden ones included. With an empty listLineseries the
     * OptionalDouble values are empty and getAsDouble throws NoSuchElementException. The stream is
     * not closed here; the caller owns it.
     */
    public void exportSVGFile(OutputStream os) throws ParserConfigurationException, TransformerException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();

        Element svg = doc.createElement("svg");
        // Uses absolute center values, and a series with no points counts as 0. Example: centers
        // -3, -12 and -40 give minY 3 and maxY 40, so the height is 37 and the viewBox starts at y
        // = 3.
        OptionalDouble minY = listLineseries.stream().mapToDouble((MTLineSeries t) -> t.values.stream().mapToDouble((Pair<Double, ProfileValues> values) -> Math.abs(values.getValue().getCenter())).min().orElse(0)).min();
        OptionalDouble maxY = listLineseries.stream().mapToDouble((MTLineSeries t) -> t.values.stream().mapToDouble((Pair<Double, ProfileValues> values) -> Math.abs(values.getValue().getCenter())).max().orElse(0)).max();
        // The width is the largest absolute distance over all points.
        OptionalDouble maxX = listLineseries.stream().mapToDouble((MTLineSeries t) -> t.values.stream().mapToDouble((Pair<Double, ProfileValues> values) -> Math.abs(values.getKey())).max().orElse(0)).max();

        svg.setAttribute("width", String.valueOf(maxX.getAsDouble()));
        svg.setAttribute("height", String.valueOf(maxY.getAsDouble() - minY.getAsDouble()));
        svg.setAttribute("viewBox", "0 " + minY.getAsDouble() + " " + String.valueOf(maxX.getAsDouble()) + " " + String.valueOf(maxY.getAsDouble() - minY.getAsDouble()));

        svg.setAttribute("version", "1.1");
        // Set through the XMLNS namespace so the serializer writes the SVG default namespace
        // declaration.
        svg.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", "http://www.w3.org/2000/svg");
        svg.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
        svg.setAttribute("id", "Profile");
        doc.appendChild(svg);
        listLineseries.forEach((t) -> {
            if (t.willshow) {
                writeSVGLines(doc, svg, t);
            }
        });

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // The identity transformer copies the DOM unchanged to the stream.
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc);

        StreamResult result = new StreamResult(os);
        transformer.transform(source, result);
    }

    /**
     * Adds three groups, each with one black polyline: the center line, then down, then up. y is
     * negated, so a center of -3.5 at distance 12.5 becomes "12.50,3.50 ". Fill opacity 0 leaves
     * only the stroke visible. Every group gets the same id, "Lines", in every series.
     */
    private void writeSVGLines(Document doc, Element svg, MTLineSeries t) {
        Element g;
        Element polyline;
        g = doc.createElement("g");
        g.setAttribute("id", "Lines");
        svg.appendChild(g);

        polyline = doc.createElement("polyline");
        g.appendChild(polyline);
        polyline.setAttribute("fill", "rgb(0,0,0)");
        polyline.setAttribute("fill-opacity", "0");
        polyline.setAttribute("stroke", "rgb(0,0,0)");
        polyline.setAttribute("stroke-width", "1");
        polyline.setAttribute("stroke-opacity", "255");
        // A single builder is shared by the lambdas because a captured local variable must be
        // effectively final.
        StringBuilder listPointsString = new StringBuilder();
        t.values.forEach((Pair<Double, ProfileValues> p) -> {
            listPointsString.append(String.format(Locale.ROOT, "%.2f,%.2f ", p.getKey(), -p.getValue().getCenter()));

        });
        polyline.setAttribute("points", listPointsString.toString());

        g = doc.createElement("g");
        g.setAttribute("id", "Lines");
        svg.appendChild(g);

        polyline = doc.createElement("polyline");
        g.appendChild(polyline);
        polyline.setAttribute("fill", "rgb(0,0,0)");
        polyline.setAttribute("fill-opacity", "0");
        polyline.setAttribute("stroke", "rgb(0,0,0)");
        polyline.setAttribute("stroke-width", "1");
        polyline.setAttribute("stroke-opacity", "255");
        // Without this reset, the down points would be appended after the center points in the
        // same polyline.
        listPointsString.setLength(0);
        t.values.forEach((Pair<Double, ProfileValues> p) -> {
            listPointsString.append(String.format(Locale.ROOT, "%.2f,%.2f ", p.getKey(), -p.getValue().getDown()));

        });
        polyline.setAttribute("points", listPointsString.toString());

        g = doc.createElement("g");
        g.setAttribute("id", "Lines");
        svg.appendChild(g);

        polyline = doc.createElement("polyline");
        g.appendChild(polyline);
        polyline.setAttribute("fill", "rgb(0,0,0)");
        polyline.setAttribute("fill-opacity", "0");
        polyline.setAttribute("stroke", "rgb(0,0,0)");
        polyline.setAttribute("stroke-width", "1");
        polyline.setAttribute("stroke-opacity", "255");
        // Same reset before collecting the up values.
        listPointsString.setLength(0);
        t.values.forEach((Pair<Double, ProfileValues> p) -> {
            listPointsString.append(String.format(Locale.ROOT, "%.2f,%.2f ", p.getKey(), -p.getValue().getUp()));

        });
        polyline.setAttribute("points", listPointsString.toString());
    }
}
