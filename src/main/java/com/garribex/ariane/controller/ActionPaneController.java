/*
 * Drives the map's side panel for clicked stations. updateActionPane records each click in the
 * map's StationInteraction, fills the table with the survey rows the map returns for it and opens
 * the panel, while hideStationActionPane empties it again. The menu handlers then act on the
 * listed rows or on the first and second interaction stations, through the map, BuilderContext or
 * the aggregator controller held in the shared CoreContext, where this controller registers itself
 * in initialize.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.component.SurveyData;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

/**
 * Side panel of the map listing the survey rows of the selected stations, with the actions on them.
 */
public final class ActionPaneController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private VBox actionPaneVBox;
    @FXML
    TableView<SurveyData> actionTableView;
    @FXML
    MenuBar actionMenuBar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.actionPaneController = this;
        column("Name", SurveyData::getName);
        column("Section", SurveyData::getSection);
        column("Length", SurveyData::getLength);
        column("Azimut", SurveyData::getAzimut);
        column("Depth", SurveyData::getDepth);
        column("Comment", SurveyData::getComment);
    }

    private void column(String title, Function<SurveyData, Object> value) {
        TableColumn<SurveyData, Object> column = new TableColumn<>(title);
        // Each cell gets a plain wrapper around the getter's value, so it shows what the row held
        // when the cell was filled and does not follow later changes to the row.
        column.setCellValueFactory(cell -> new ReadOnlyObjectWrapper<>(value.apply(cell.getValue())));
        actionTableView.getColumns().add(column);
    }

    void showStationActionPane() {
        // Visible and managed change together, so the hidden panel also gives up its layout space.
        actionPaneVBox.setVisible(true);
        actionPaneVBox.setManaged(true);
    }

    /** Empties the panel; it stays open when the settings lock it. */
    void hideStationActionPane() {
        clearTable();
        if (!core.settings.isActionDataPaneLock()) {
            actionPaneVBox.setVisible(false);
            actionPaneVBox.setManaged(false);
        }
    }

    void clearTable() {
        actionTableView.getItems().clear();
    }

    /** A station was clicked: it becomes the first or second interaction station and the panel lists their rows. */
    void updateActionPane(MouseEvent event) {
        MapController map = core.mapController;
        Node station = (Node) event.getSource();
        Bounds bounds = station.getBoundsInParent();
        // The station is identified by the id in its user data and placed at the centre of its
        // bounds in parent coordinates.
        map.stationInteraction.addInteraction(Common.getIdStation(station), new Point2D(bounds.getCenterX(), bounds.getCenterY()));
        // The rows are replaced, not appended, with the map's list for the current interaction
        // state.
        actionTableView.setItems(map.getSurveyDatafromInteraction(map.stationInteraction));
        // Once a second station is chosen, the map draws the locked curve between the two.
        if (map.stationInteraction.isSecondInteraction()) {
            map.placeInteractionCurveLocked();
        }
        // The actions only become usable after a first station click.
        actionMenuBar.setDisable(false);
        showStationActionPane();
    }

    @FXML
    private void onCenterView() {
        // Centres on the first listed row only; an empty table does nothing.
        actionTableView.getItems().stream().findFirst().ifPresent(s -> core.mapController.centerView(s.getID()));
    }

    @FXML
    private void onAnimateStations() {
        actionTableView.getItems().forEach(s -> core.mapController.animateStation(s.getID()));
    }

    /** Confidence zone of the first selected station, from the deviations typed in one line. */
    @FXML
    private void onConfidenceZone() {
        TextInputDialog dialog = new TextInputDialog("1 0.1 0.1 95 0.5");
        dialog.setHeaderText("Std azimut (deg), std length, std depth, confidence %, grid size");
        dialog.initOwner(core.root.getScene().getWindow());
        try {
            // Example: the default text splits into five numbers, passed in order as std azimut,
            // std length, std depth, confidence and grid size. Four numbers fail the length check
            // and nothing happens, cancelling also does nothing, and an empty or non-numeric entry
            // throws NumberFormatException, caught below.
            dialog.showAndWait().map(t -> Arrays.stream(t.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray()).filter(v -> v.length == 5)
                    .ifPresent(v -> BuilderContext.getInstance().startBuildDensityGraphTask(core.mapController.stationInteraction.getIDFirstInteraction(), v[0], v[1], v[2], v[3], v[4]));
        } catch (NumberFormatException ex) {
            core.mainController.showMessage("INVALID VALUE");
        }
    }

    /** In an aggregation, the second selected station closes on the first one. */
    @FXML
    private void onAggregationClosure() {
        StationInteraction interaction = core.mapController.stationInteraction;
        // Does nothing unless the project is an aggregation and two stations are selected.
        if (core.mainCaveFile.isAggregation() && interaction.isSecondInteraction()) {
            core.aggregatorController.addClosure(interaction.getIDFirstInteraction(), interaction.getIDSecondInteraction());
        }
    }
}
