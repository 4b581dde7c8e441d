/*
 * A collapsible titled pane that stacks property controls in a VBox and starts collapsed. Each
 * getter looks a control up by its node id, which the Property controls set to their property
 * name, and returns that control's value property.
 */
package com.garribex.controls;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

/**
 * A titled, collapsible pane hosting property controls; their values are found by property name.
 */
public class PropertyPane extends TitledPane {

    private final VBox box = new VBox(3);

    public PropertyPane() {
        setContent(box);
        setExpanded(false);
    }

    public void addPropertyNode(Node node) {
        box.getChildren().add(node);
    }

    private Node find(String propertyName) {
        // Returns the first child whose id equals the name; if none matches, it throws
        // NoSuchElementException.
        return box.getChildren().stream().filter(n -> propertyName.equals(n.getId())).findFirst().orElseThrow();
    }

    public DoubleProperty getSliderValueProperty(String propertyName) {
        // The cast fails with ClassCastException when the id belongs to a different control type.
        return ((PropertySlider) find(propertyName)).valueProperty();
    }

    public BooleanProperty getBooleanValueProperty(String propertyName) {
        return ((PropertyCheckBox) find(propertyName)).valueProperty();
    }

    public DoubleProperty getTextValueProperty(String propertyName) {
        return ((PropertyTextField) find(propertyName)).valueProperty();
    }
}
