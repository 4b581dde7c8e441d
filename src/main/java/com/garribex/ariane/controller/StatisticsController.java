/*
 * Builds a multi-line summary of the main project's survey data into one label each time
 * updateStatistics is called. Shots are all survey rows except those typed START. Length totals,
 * the longest shot, and the section and explorer counts use shots only. The depth range and the
 * station count use every row. The filtered length sums the shots whose ID is true in the shared
 * filter array.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.net.URL;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

/**
 * The Statistics tab: totals of the main project and of the filtered data.
 */
public final class StatisticsController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private Label statisticsLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.statisticsController = this;
    }

    /** Recomputes the statistics of the main project. */
    void updateStatistics() {
        // Rows are compared to the enum by name because the survey data holds its type as a
        // String; START rows are left out of every shot figure.
        List<SurveyData> shots = core.mainCaveFile.getSurveyData().stream()
                .filter(s -> !TypeShot.START.name().equals(s.getType())).collect(Collectors.toList());
        DoubleSummaryStatistics length = shots.stream().mapToDouble(SurveyData::getLength).summaryStatistics();
        DoubleSummaryStatistics depth = core.mainCaveFile.getSurveyData().stream().mapToDouble(SurveyData::getDepth).summaryStatistics();
        // A null unit prints no unit at all instead of the text null.
        String unit = core.mainCaveFile.getUnit() == null ? "" : " " + core.mainCaveFile.getUnit();
        // Empty data would make the summary's minimum +Infinity and maximum -Infinity, so those
        // cases print 0 instead.
        statisticsLabel.setText(String.format("Stations: %d%nShots: %d%nStarts: %d%nClosures: %d%nSurveyed length: %.1f%s%n"
                + "Filtered length: %.1f%s%nLongest shot: %.1f%s%nDepth: %.1f to %.1f%s (range %.1f%s)%nSections: %d%nExplorers: %d%nLoops/closures: %d",
                core.mainCaveFile.getSurveyData().size(), shots.size(),
                count(TypeShot.START), count(TypeShot.CLOSURE),
                length.getSum(), unit,
                shots.stream().filter(s -> core.filterArray.get(s.getID())).mapToDouble(SurveyData::getLength).sum(), unit,
                shots.isEmpty() ? 0 : length.getMax(), unit,
                depth.getCount() == 0 ? 0 : depth.getMin(), depth.getCount() == 0 ? 0 : depth.getMax(), unit,
                depth.getCount() == 0 ? 0 : depth.getMax() - depth.getMin(), unit,
                shots.stream().map(SurveyData::getSection).distinct().count(),
                shots.stream().map(SurveyData::getExplorer).distinct().count(),
                core.mainCaveFile.listLoop.size()));
    }

    /**
     * Counts over all rows, START included, so the Starts figure is not part of the Shots total.
     */
    private long count(TypeShot type) {
        return core.mainCaveFile.getSurveyData().stream().filter(s -> type.name().equals(s.getType())).count();
    }
}
