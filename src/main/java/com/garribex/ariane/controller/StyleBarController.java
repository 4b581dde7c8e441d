package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.Style;
import com.garribex.types.LineType;

import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;

/**
 * The style for new carto elements (none = the map's default style), kept in sync with the selected elements:
 * a change of the controls restyles the selection.
 */
public final class StyleBarController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();

    @FXML
    private CheckBox useStyleCheckBox;
    @FXML
    private ColorPicker strokeColorPicker;
    @FXML
    private ColorPicker fillColorPicker;
    @FXML
    private Slider strokeThicknessSlider;
    @FXML
    private ChoiceBox<String> lineTypeChoiceBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.styleBarController = this;
        Arrays.stream(LineType.values()).forEach(t -> lineTypeChoiceBox.getItems().add(t.name()));
        resetAppearance();
    }

    /** The chosen style, empty when the user keeps the default one. */
    Optional<Style> getCurrentStyle() {
        if (!useStyleCheckBox.isSelected()) {
            return Optional.empty();
        }
        Style style = new Style();
        style.setStrokeColor(strokeColorPicker.getValue());
        style.setFillColor(fillColorPicker.getValue());
        style.setStrokeThickness(strokeThicknessSlider.getValue());
        style.setLineType(lineTypeChoiceBox.getValue());
        return Optional.of(style);
    }

    /** Shows the default style (no selection any more). */
    void resetAppearance() {
        useStyleCheckBox.setSelected(false);
        show(new Style());
    }

    /** Shows the style of the first selected element. */
    void syncWithSelection() {
        core.mainCaveFile.getElements().stream().filter(Element::isSelected).findFirst().ifPresent(element -> {
            // unchecked while the controls change, so that their events restyle nothing
            useStyleCheckBox.setSelected(false);
            show(element.getStyle());
            useStyleCheckBox.setSelected(true);
        });
    }

    private void show(Style style) {
        strokeColorPicker.setValue(style.getStrokeColor());
        fillColorPicker.setValue(style.getFillColor());
        strokeThicknessSlider.setValue(style.getStrokeThickness());
        lineTypeChoiceBox.setValue(style.getLineType());
    }

    // applies the controls to the selected elements
    @FXML
    private void onStyleChanged() {
        getCurrentStyle().ifPresent(style -> core.mainCaveFile.getElements().stream().filter(Element::isSelected).forEach(element -> {
            element.setStyle(new Style(style));
            element.updateMainNode();
        }));
    }
}
