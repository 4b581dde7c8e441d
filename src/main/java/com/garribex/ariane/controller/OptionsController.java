/*
 * Builds the display options panel in code instead of FXML, adding controls to optionsVBox in the
 * order initialize creates them. Each helper builds one control and registers a refresher that
 * copies its setting into it. updateUIOptionsFromSettings runs all the refreshers in registration
 * order. A user action writes the control's value back into Settings. Checkboxes and sliders then
 * redraw the map, and colour pickers also refresh the 3D view. The two choice boxes only store the
 * value.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.Settings;
import com.garribex.ariane.controller.utils.Display3DDetailLevel;
import com.garribex.ariane.controller.utils.LoopCorrectionAlgorithm;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The display options panel of the map: one control per setting; a change is saved into the settings and the map is redrawn.
 */
public final class OptionsController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    // each one copies a setting into its control
    private final List<Runnable> refreshers = new ArrayList<>();

    @FXML
    Pane optionsPane;
    @FXML
    private VBox optionsVBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Stored before the controls are built so that other controllers can call
        // updateUIOptionsFromSettings through the context.
        core.optionsController = this;
        Settings s = core.settings;
        // Settings kept as plain fields are reached through a getter and a setter lambda. Those
        // exposed as properties use the two-argument check further down.
        check("Stations", () -> s.showStation, v -> s.showStation = v);
        check("Names", () -> s.showNameID, v -> s.showNameID = v);
        check("Data", () -> s.showData, v -> s.showData = v);
        check("Length", () -> s.showLength, v -> s.showLength = v);
        check("Azimut", () -> s.showAzimut, v -> s.showAzimut = v);
        check("Depth", () -> s.showDepth, v -> s.showDepth = v);
        check("Comments", () -> s.showComment, v -> s.showComment = v);
        check("Distance from exit", () -> s.showEOLDistance, v -> s.showEOLDistance = v);
        check("Loop errors", () -> s.showLoopError, v -> s.showLoopError = v);
        check("Starts", () -> s.showStart, v -> s.showStart = v);
        check("Sections", () -> s.showSection, v -> s.showSection = v);
        check("Walls", () -> s.showWall, v -> s.showWall = v);
        check("Annotations", () -> s.showAnnotation, v -> s.showAnnotation = v);
        check("Cartography", () -> s.showCarto, v -> s.showCarto = v);
        check("Grid", () -> s.showGrid, v -> s.showGrid = v);
        check("Scale", () -> s.showScale, v -> s.showScale = v);
        check("Satellite imagery", () -> s.showSatelliteImagery, v -> s.showSatelliteImagery = v);
        check("Use satellite images", s.useSatelliteImageProperty());
        check("Uni color", s.uniColorModeProperty());
        check("Auto hide text", s.autoHideTextProperty());
        check("Full profile", s.displayFullProfileProperty());
        check("Lock action pane", s.actionDataPaneLockProperty());
        check("Pen mode", s.penModeProperty());
        check("No 3D walls", s.deactivate3DWallProperty());
        check("Spline corridors", s.useSplineForCorridorProperty());
        check("Export with display settings", s.exportUseDisplaySettingsProperty());
        check("KML 3D walls", s.export3DWallKMLProperty());
        check("OBJ export in UTM", s.useUTMforOBJExportProperty());
        // The last two arguments are the slider's minimum and maximum. A font size, for example,
        // can only be chosen between 6 and 30.
        slider("Station radius", s.stationRadiusProperty(), 0.5, 10);
        slider("Line thickness", s.strokeThicknessLineProperty(), 0.5, 10);
        slider("Wall line size", s.wallLineSizeProperty(), 0.5, 10);
        slider("Font size", s.fontSizeProperty(), 6, 30);
        slider("Export line size", s.exportSizeProperty(), 0.5, 10);
        slider("KML elevation shift", s.kmlElevationShiftProperty(), -500, 500);
        color("Uni color", () -> s.uniColor, v -> s.uniColor = v);
        color("Text", () -> s.textColor, v -> s.textColor = v);
        color("Background", () -> s.backgroundColor, v -> s.backgroundColor = v);
        color("Walls", () -> s.wallsColor, v -> s.wallsColor = v);
        color("Export", () -> s.exportColor, v -> s.exportColor = v);
        // The choices are the enum constant names, and the chosen name is stored as a string. The
        // refresher selects the name the settings currently hold.
        ChoiceBox<String> detail = new ChoiceBox<>();
        Arrays.stream(Display3DDetailLevel.values()).forEach(level -> detail.getItems().add(level.name()));
        detail.setOnAction(e -> s.wall3DDetailLevelProperty().set(detail.getValue()));
        add("3D wall detail", detail, () -> detail.setValue(s.getWall3DDetailLevel()));
        ChoiceBox<String> loopClosing = new ChoiceBox<>();
        Arrays.stream(LoopCorrectionAlgorithm.values()).forEach(algorithm -> loopClosing.getItems().add(algorithm.name()));
        loopClosing.setOnAction(e -> s.loopClosingAlgorithName = loopClosing.getValue());
        add("Loop closing", loopClosing, () -> loopClosing.setValue(s.loopClosingAlgorithName));
        // Runs once every refresher is registered, so every control starts out showing the loaded
        // settings.
        updateUIOptionsFromSettings();
    }

    /** Copies the settings into the controls. */
    void updateUIOptionsFromSettings() {
        refreshers.forEach(Runnable::run);
    }

    private void check(String label, Supplier<Boolean> get, Consumer<Boolean> set) {
        CheckBox box = new CheckBox(label);
        // onAction fires on a user click, not on setSelected. The refresher can update the box
        // without writing the setting back or redrawing.
        box.setOnAction(e -> {
            set.accept(box.isSelected());
            // Keeps the display toolbar's toggle labels in step with the option that changed.
            core.displayToolController.synchronizeDisplayToggleLabel();
            core.mapController.drawMap();
        });
        // The checkbox carries its own text, so it goes into the panel directly instead of through
        // add, which would put a second label beside it.
        refreshers.add(() -> box.setSelected(get.get()));
        optionsVBox.getChildren().add(box);
    }

    /**
     * Delegates to the supplier/consumer overload, with the property's get and set as method
     * references.
     */
    private void check(String label, BooleanProperty property) {
        check(label, property::get, property::set);
    }

    private void slider(String label, DoubleProperty property, double min, double max) {
        // The slider starts at the property's current value, and the refresher keeps it in step
        // later.
        Slider slider = new Slider(min, max, property.get());
        // a value set with the mouse or with the arrow keys
        EventHandler<InputEvent> store = e -> {
            property.set(slider.getValue());
            core.mapController.drawMap();
        };
        slider.setOnMouseReleased(store);
        slider.setOnKeyReleased(store);
        add(label, slider, () -> slider.setValue(property.get()));
    }

    private void color(String label, Supplier<Color> get, Consumer<Color> set) {
        ColorPicker picker = new ColorPicker();
        picker.setOnAction(e -> {
            set.accept(picker.getValue());
            // The 3D view reads these colours from the settings too, so it is refreshed before the
            // 2D map is redrawn.
            core.map3DController.updateUIMap3DFromSettings();
            core.mapController.drawMap();
        });
        add(label, picker, () -> picker.setValue(get.get()));
    }

    /**
     * The refresher is registered in the same order as the row is added. Each row is a label and
     * its control, 6 pixels apart.
     */
    private void add(String label, Node control, Runnable refresher) {
        refreshers.add(refresher);
        optionsVBox.getChildren().add(new HBox(6, new Label(label), control));
    }
}
