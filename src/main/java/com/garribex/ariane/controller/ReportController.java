/*
 * Builds a plain-text summary of the main cave file's shots, grouped by section, on a background
 * task and shows it in the text area. startBuildReport reads the cave name, unit and a copy of the
 * survey list on the calling thread. The task then appends a column header, one row per section
 * and a total line to a shared StringBuilder. The success handler shows that text and the failure
 * handler shows an error message; both remove the task from the builder context. initialize must
 * run first so that the controller is registered in the core context.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextArea;

/**
 * The Report tab: a per-section summary of the main project.
 */
public final class ReportController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML
    private TextArea reportTextArea;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Stores this controller in the shared core context, where other code reaches it as
        // core.reportController.
        core.reportController = this;
    }

    /** Builds the report of the main project in the background, then shows it. */
    void startBuildReport() {
        // The list is copied before the task starts, so later additions or removals in the
        // project's list do not reach the task.
        final List<SurveyData> data = new ArrayList<>(core.mainCaveFile.getSurveyData());
        // A null name or unit prints as empty text instead of "null".
        final String header = "Cave: " + Objects.toString(core.mainCaveFile.getCaveName(), "") + "   Unit: "
                + Objects.toString(core.mainCaveFile.getUnit(), "") + "\n\n";
        final StringBuilder report = new StringBuilder(header);
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() {
                report.append(String.format("%-30s %8s %12s %10s %10s %12s %12s  %s%n",
                        "SECTION", "SHOTS", "LENGTH", "MIN DEPTH", "MAX DEPTH", "FIRST DATE", "LAST DATE", "EXPLORERS"));
                // START shots are left out, and the TreeMap orders the section rows
                // alphabetically.
                Map<String, List<SurveyData>> bySection = data.stream()
                        .filter(s -> !TypeShot.START.name().equals(s.getType()))
                        .collect(Collectors.groupingBy(SurveyData::getSection, TreeMap::new, Collectors.toList()));
                // Dates are compared as strings, so first and last follow text order. Explorers
                // appear once each, in the order first seen.
                bySection.forEach((section, shots) -> report.append(String.format("%-30s %8d %12.1f %10.1f %10.1f %12s %12s  %s%n",
                        section, shots.size(),
                        shots.stream().mapToDouble(SurveyData::getLength).sum(),
                        shots.stream().mapToDouble(SurveyData::getDepth).min().orElse(0),
                        shots.stream().mapToDouble(SurveyData::getDepth).max().orElse(0),
                        shots.stream().map(SurveyData::getDate).min(String::compareTo).orElse(""),
                        shots.stream().map(SurveyData::getDate).max(String::compareTo).orElse(""),
                        shots.stream().map(SurveyData::getExplorer).distinct().collect(Collectors.joining(", ")))));
                // Counts only the grouped, non-START shots; for example, sections of 3 and 2 shots
                // give "TOTAL 5 shots".
                report.append(String.format("%nTOTAL %d shots, %.1f%n", bySection.values().stream().mapToInt(List::size).sum(),
                        bySection.values().stream().flatMap(List::stream).mapToDouble(SurveyData::getLength).sum()));
                return null;
            }
        };
        // Task handlers run on the JavaFX thread, so the text area can be updated here.
        task.setOnSucceeded(e -> {
            reportTextArea.setText(report.toString());
            builder.removeTask(task);
        });
        task.setOnFailed(e -> {
            core.mainController.showMessage("ERROR IN REPORT");
            builder.removeTask(task);
        });
        builder.executeTask(task, "REPORT");
    }
}
