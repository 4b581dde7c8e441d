package com.garribex.controls;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;

/**
 * A labelled check box registered in a PropertyPane under its property name.
 */
public class PropertyCheckBox extends HBox {

    private final CheckBox checkBox;

    public PropertyCheckBox(String propertyName, String label) {
        checkBox = new CheckBox(label);
        setId(propertyName);
        getChildren().add(checkBox);
    }

    public BooleanProperty valueProperty() {
        return checkBox.selectedProperty();
    }
}
