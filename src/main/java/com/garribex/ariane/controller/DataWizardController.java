/*
 * Builds a project by hand. onDefineProject stores the name and the unit symbol and refreshes the
 * header, then onAddShot appends one measured shot per click to the main project. Each shot starts
 * at the station named in the From field, and that field is reset to the last survey line's name
 * afterwards, so consecutive shots form a chain. Every added shot records an undo step first and
 * ends by refreshing the header and data views and rebuilding the drawing through BuilderContext,
 * while dataWizardProjectDefined copies the project back into the fields and enables the shot
 * pane.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.types.Unit;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * The Data Wizard tab: defines the project (name, unit) and enters survey shots one by one.
 */
public final class DataWizardController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    // true when the section list must be refilled before the tab is shown
    public boolean needFillSectionChoiceBox = true;

    @FXML
    private TextField caveNameTextField;
    @FXML
    private ChoiceBox<String> unitChoiceBox;
    @FXML
    private Pane shotPane;
    @FXML
    private ComboBox<String> sectionComboBox;
    @FXML
    private TextField explorerTextField;
    @FXML
    private TextField fromTextField;
    @FXML
    private TextField toTextField;
    @FXML
    private TextField lengthTextField;
    @FXML
    private TextField azimutTextField;
    @FXML
    private TextField depthTextField;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.dataWizardController = this;
        // The choice box holds unit names, while the project stores symbols; core.units converts
        // between them.
        core.units.getItems().forEach(unit -> unitChoiceBox.getItems().add(unit.getName()));
    }

    /** Enables shot entry once the project has a name and a unit. */
    void dataWizardProjectDefined(boolean defined) {
        shotPane.setDisable(!defined);
        caveNameTextField.setText(core.mainCaveFile.getCaveName());
        // The selection becomes null when the project's unit symbol matches no known unit.
        unitChoiceBox.setValue(core.units.getItems().stream().filter(u -> u.getSymbol().equals(core.mainCaveFile.getUnit()))
                .map(Unit::getName).findFirst().orElse(null));
    }

    /** Clears the project fields (after "New"). */
    void resetDataWizardPane() {
        caveNameTextField.clear();
        unitChoiceBox.setValue(null);
        resetDataWizard();
    }

    /** Clears the shot fields; the next shot starts from the last station. */
    void resetDataWizard() {
        lengthTextField.clear();
        azimutTextField.clear();
        depthTextField.clear();
        toTextField.clear();
        // An empty project suggests "0" as the start station, which the first shot then creates
        // under that name.
        fromTextField.setText(core.mainCaveFile.getSurveyData().isEmpty() ? "0"
                : core.mainCaveFile.getSurveyData().get(core.mainCaveFile.getSurveyData().size() - 1).getName());
        needFillSectionChoiceBox = true;
    }

    /** Fills the section list with the sections of the main project. */
    void fillSectionChoiceBox() {
        // Sections keep their order of first appearance and are not sorted.
        sectionComboBox.getItems().setAll(core.mainCaveFile.getSurveyData().stream().map(SurveyData::getSection).distinct().collect(Collectors.toList()));
        needFillSectionChoiceBox = false;
    }

    @FXML
    private void onDefineProject() {
        core.mainCaveFile.setCaveName(caveNameTextField.getText());
        // With no unit chosen, symbolFromName returns null and that null is stored as the unit.
        core.mainCaveFile.setUnit(core.units.symbolFromName(unitChoiceBox.getValue()));
        core.mainController.displayHeader();
    }

    @FXML
    private void onAddShot() {
        double length;
        double azimut;
        double depth;
        try {
            // All three numbers are parsed before any change, so a bad value leaves both the
            // project and the undo history untouched.
            length = Double.parseDouble(lengthTextField.getText());
            azimut = Double.parseDouble(azimutTextField.getText());
            depth = Double.parseDouble(depthTextField.getText());
        } catch (NumberFormatException ex) {
            core.mainController.showMessage("INVALID VALUE");
            return;
        }
        CaveFile cave = core.mainCaveFile;
        core.mainController.createUndo("Data Wizard");
        // With no section chosen, the shot gets an empty section name.
        String section = sectionComboBox.getValue() == null ? "" : sectionComboBox.getValue();
        String from = fromTextField.getText();
        // The first shot of an empty project also creates a START station named by the From field,
        // with zero measures and -1 links, drawn in red.
        if (!cave.hasData()) {
            cave.addStation(section, explorerTextField.getText(), LocalDate.now(), from, 0, 0, 0, 0, -1, -1,
                    TypeShot.START.name(), Color.RED, 0, 0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        }
        // The last line with that name wins: with names A, B, A and From set to A, the third line
        // is picked, and an unknown name falls back to the last line.
        SurveyData fromData = cave.getSurveyData().stream().filter(s -> s.getName().equals(from)).reduce((a, b) -> b)
                .orElse(cave.getSurveyData().get(cave.getSurveyData().size() - 1));
        // The new REAL shot links to that line's ID and takes its colour.
        cave.addStation(section, explorerTextField.getText(), LocalDate.now(), toTextField.getText(), azimut, length, -1, depth,
                fromData.getID(), -1, TypeShot.REAL.name(), Color.valueOf(fromData.getColor()), 0, 0, 0, 0, 0, 0, "",
                ProfileType.VERTICAL.name(), false);
        // Runs after the add, so the From field now holds the last survey line's name.
        resetDataWizard();
        // A section typed by hand is added to the list for later shots.
        if (!sectionComboBox.getItems().contains(section)) {
            sectionComboBox.getItems().add(section);
        }
        core.mainController.initHeaderAndDataView();
        builder.rebuildRedraw();
    }
}
