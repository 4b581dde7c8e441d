/*
 * Runs the map's stick-mode toolbar. The layer toggles write showStation, showData and showWall to
 * the settings, sync the options panel and redraw the map. The draw-mode group picks a line
 * colouring from the MapLineType name stored as each toggle's user data. The panel buttons add the
 * options, loops or annotations pane to the map's centre box, fade it in and make it
 * mouse-responsive, and hide and show change only visibility, so the toolbar keeps its layout
 * space.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.types.tools.Utils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The stick-mode display toolbar of the map: line colouring modes, layer toggles and the buttons opening the centre panels.
 * Swapped out for the carto toolbar in carto mode.
 */
public final class DisplayToolController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private VBox root;
    @FXML
    VBox redrawContainerVBox;
    @FXML
    ImageView loopAutoCloseImageView;
    @FXML
    Pane optionsButtonPane;
    @FXML
    Pane loopsButtonPane;
    @FXML
    Pane projectsButtonPane;
    @FXML
    Pane annotationsButtonPane;
    @FXML
    private ToggleGroup drawModeToggleGroup;
    @FXML
    private ToggleButton standardToggleButton;
    @FXML
    private ToggleButton stationsToggleButton;
    @FXML
    private ToggleButton dataToggleButton;
    @FXML
    private ToggleButton wallsToggleButton;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.displayToolController = this;
    }

    /** Sets the layer toggles from the settings. */
    void synchronizeDisplayToggleLabel() {
        // This only sets the buttons; the settings are written back in onDisplayToggle.
        stationsToggleButton.setSelected(core.settings.showStation);
        dataToggleButton.setSelected(core.settings.showData);
        wallsToggleButton.setSelected(core.settings.showWall);
    }

    void hide() {
        root.setVisible(false);
    }

    void show() {
        root.setVisible(true);
    }

    /** Back to the standard line colouring (after a rebuild). */
    public void resetDrawMode() {
        // This only changes the selection; nothing is redrawn here.
        drawModeToggleGroup.selectToggle(standardToggleButton);
    }

    @FXML
    private void onDisplayToggle() {
        core.settings.showStation = stationsToggleButton.isSelected();
        core.settings.showData = dataToggleButton.isSelected();
        core.settings.showWall = wallsToggleButton.isSelected();
        // The options panel is synced before the redraw, so both show the same flags.
        core.optionsController.updateUIOptionsFromSettings();
        core.mapController.drawMap();
    }

    // the toggle's user data is the MapLineType name
    @FXML
    private void onDrawMode(ActionEvent event) {
        Toggle toggle = (Toggle) event.getSource();
        // Selecting the clicked toggle again keeps the group from being left with nothing selected
        // when an already selected button is clicked.
        drawModeToggleGroup.selectToggle(toggle);
        MapController map = core.mapController;
        // Any scale is hidden first; only the depth, remoteness and date modes fill one again.
        map.hideColorScale();
        // valueOf throws IllegalArgumentException when the user data is not a MapLineType name.
        switch (MapLineType.valueOf((String) toggle.getUserData())) {
            case BY_DEPTH -> {
                map.displayLinesColoredByDepth();
                map.fillColorScale();
            }
            case WITH_DIRECTION -> map.displayLinesColoredWithDirection();
            case BY_REMOTENESS -> {
                map.displayLinesColoredByRemoteness();
                map.fillRemotenessScale();
            }
            case DEPTH_THRESHOLD -> map.displayLinesColoredWithDepthThreshold();
            case DEPTH_RANGE -> map.displayLinesColoredWithDepthRangeThreshold();
            case BY_DATE -> {
                map.displayLinesColoredByDate();
                map.fillColorScaleDate();
            }
            // The standard mode and any other type fall back to the normal drawing.
            default -> map.drawMap();
        }
    }

    @FXML
    private void onShowOriginalCave() {
        core.mapController.displayOriginalCave();
    }

    @FXML
    private void onShowOptions() {
        showCenterPane(core.optionsController.optionsPane, optionsButtonPane);
    }

    @FXML
    private void onShowLoops() {
        showCenterPane(core.loopController.loopsPane, loopsButtonPane);
    }

    @FXML
    private void onShowProjects() {
        core.mapController.showProjectLibrary();
    }

    @FXML
    private void onShowAnnotations() {
        showCenterPane(core.annotationController.annotationsPane, annotationsButtonPane);
    }

    // same steps as MapController.showProjectLibrary for the other panels
    private void showCenterPane(Pane pane, Node button) {
        // The pane is added only once, so reopening it does not duplicate it in the centre box.
        if (!core.mapController.centerVBox.getChildren().contains(pane)) {
            core.mapController.centerVBox.getChildren().add(pane);
        }
        Utils.paneFadeTo(pane, 1);
        // Clearing mouse transparency marks the pane as open, which for the annotations pane
        // refreshes its checkbox and list.
        pane.setMouseTransparent(false);
        // The button that opened the pane fades out while the pane is shown.
        Utils.nodeFadeOutFast(button);
        core.mapController.repositionMapAnnexePanes();
    }
}
