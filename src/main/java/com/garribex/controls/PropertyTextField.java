/*
 * A label plus a six-column text field whose text stays in two-way sync with a double property.
 * PropertyPane finds it through the node id, which is set to the property name.
 */
package com.garribex.controls;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.converter.NumberStringConverter;

/**
 * A labelled numeric text field registered in a PropertyPane under its property name.
 */
public class PropertyTextField extends HBox {

    /**
     * Starts at 0; callers bind to or read this property, not the text.
     */
    private final DoubleProperty value = new SimpleDoubleProperty(0);

    public PropertyTextField(String propertyName, String label) {
        super(5, new Label(label));
        setId(propertyName);
        TextField field = new TextField();
        field.setPrefColumnCount(6);
        // NumberStringConverter formats and parses with the default locale, so decimal and
        // grouping marks follow that locale.
        field.textProperty().bindBidirectional(value, new NumberStringConverter());
        getChildren().add(field);
    }

    public DoubleProperty valueProperty() {
        return value;
    }
}
