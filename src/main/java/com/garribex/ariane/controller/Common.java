package com.garribex.ariane.controller;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Bounds;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;

/**
 * Static helpers and state shared by the map and profile controllers.
 */
public final class Common {

    // global map bounds, extended by placeLines(..., force = true, ...)
    static double minX = Double.MAX_VALUE;
    static double maxX = -Double.MAX_VALUE;
    static double minY = Double.MAX_VALUE;
    static double maxY = -Double.MAX_VALUE;

    private Common() {
    }

    /** Station id carried by a station node (its user data). */
    static int getIdStation(Node node) {
        return (Integer) node.getUserData();
    }

    /**
     * Prints the nodes stacked on one page of the caller's job, scaled to the printable area, then ends the job.
     * The nodes are moved into a print container; the caller puts them back afterwards.
     */
    static void printNodes(List<? extends Node> nodes, PrinterJob job, Object caller) {
        VBox page = new VBox();
        page.getChildren().addAll(nodes);
        page.applyCss();
        page.autosize();
        page.layout();
        PageLayout layout = job.getJobSettings().getPageLayout();
        Bounds bounds = page.getLayoutBounds();
        double scale = Math.min(layout.getPrintableWidth() / bounds.getWidth(), layout.getPrintableHeight() / bounds.getHeight());
        page.getTransforms().add(new Scale(scale, scale));
        if (job.printPage(layout, page)) {
            job.endJob();
        } else {
            Logger.getLogger(caller.getClass().getName()).log(Level.SEVERE, "Printing failed: {0}", job.getJobStatus());
        }
        page.getChildren().clear();
    }
}
