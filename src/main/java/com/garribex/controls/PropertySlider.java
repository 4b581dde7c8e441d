/*
 * A horizontal row holding a label and a slider over 0..1 that starts at 1. Its node id is the
 * property name, so PropertyPane can find it.
 */
package com.garribex.controls;

import javafx.beans.property.DoubleProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

/**
 * A labelled slider (0..1) registered in a PropertyPane under its property name.
 */
public class PropertySlider extends HBox {

    private final Slider slider = new Slider(0, 1, 1);

    public PropertySlider(String propertyName, String label) {
        // Spacing is 5 and the label is the first child, so the slider is appended after it.
        super(5, new Label(label));
        setId(propertyName);
        getChildren().add(slider);
    }

    public DoubleProperty valueProperty() {
        return slider.valueProperty();
    }
}
