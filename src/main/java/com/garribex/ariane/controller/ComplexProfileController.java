package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.SurveyData;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;

/**
 * The complex profile pane: depth along a path of control stations taken from the map's station selection.
 */
public final class ComplexProfileController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private SplitPane complexProfileSplitPane;
    @FXML
    private ListView<SurveyData> controlsListView;
    @FXML
    private LineChart<Number, Number> profileChart;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.complexProfileController = this;
        controlsListView.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(SurveyData data, boolean empty) {
                super.updateItem(data, empty);
                setText(empty || data == null ? null : data.getName() + "  (" + data.getSection() + ")");
            }
        });
    }

    SplitPane getComplexProfileSplitPane() {
        return complexProfileSplitPane;
    }

    /** Detaches the control list from the station selection before the data is rebuilt. */
    public void unbindControlsListView() {
        controlsListView.itemsProperty().unbind();
        controlsListView.setItems(FXCollections.observableArrayList());
    }

    // the control stations follow the stations selected on the map
    @FXML
    private void onUseSelectedStations() {
        controlsListView.itemsProperty().bind(core.actionPaneController.actionTableView.itemsProperty());
    }

    // depth against the distance walked from control station to control station
    @FXML
    private void onBuildProfile() {
        XYChart.Series<Number, Number> series = new XYChart.Series<>();
        double distance = 0;
        Point2D previous = null;
        for (SurveyData data : controlsListView.getItems()) {
            Point2D position = core.mapController.getDisplayCoordinates(data.getID());
            distance += previous == null ? 0 : previous.distance(position);
            previous = position;
            series.getData().add(new XYChart.Data<>(distance, -data.getDepth()));
        }
        profileChart.getData().setAll(series);
    }
}
