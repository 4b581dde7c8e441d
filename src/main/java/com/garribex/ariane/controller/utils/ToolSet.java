/*
 * Turns an ordered list of tools into toolbar nodes. Callers fill the live list from getToolSet()
 * first. Either buildToolbar overload then appends the nodes made by buildButtons to a FlowPane or
 * a ToolBar. buildButtons also keeps the toggle group, so getSelectedToolType can later read the
 * selected button's tool type back from its userData.
 */
package com.garribex.ariane.controller.utils;

import com.garribex.types.ToolType;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;

/**
 * A set of tools shown as toggle buttons (userData = the tool type) in a toolbar.
 */
public class ToolSet {

    /**
     * Width and height of the empty Region that stands for a PLACEHOLDER tool, so the gap matches
     * a button slot.
     */
    private static final double SLOT_SIZE = 32;

    private final List<Tool> toolSet = new ArrayList<>();
    /**
     * Null until a toolbar is built; getSelectedToolType returns null in that case.
     */
    private ToggleGroup toggleGroup;

    /**
     * The list itself is returned, not a copy; its order is the order of the buttons.
     */
    public List<Tool> getToolSet() {
        return toolSet;
    }

    public void buildToolbar(FlowPane pane, ToggleGroup group) {
        pane.getChildren().addAll(buildButtons(group));
    }

    public void buildToolbar(ToolBar toolBar, ToggleGroup group) {
        toolBar.getItems().addAll(buildButtons(group));
    }

    public ToggleGroup getToggleGroup() {
        return toggleGroup;
    }

    public ToolType getSelectedToolType() {
        // Null both before any build and when the group has no selected toggle.
        Toggle selected = toggleGroup == null ? null : toggleGroup.getSelectedToggle();
        return selected == null ? null : (ToolType) selected.getUserData();
    }

    private List<Node> buildButtons(ToggleGroup group) {
        // Only the group of the latest build is kept, so building a second toolbar replaces it
        // here.
        toggleGroup = group;
        List<Node> nodes = new ArrayList<>();
        for (Tool tool : toolSet) {
            if (tool.getToolType() == ToolType.PLACEHOLDER) {
                Region slot = new Region();
                slot.setPrefSize(SLOT_SIZE, SLOT_SIZE);
                nodes.add(slot);
                continue;
            }
            // A resource path without a leading slash resolves against this class's package, per
            // Class.getResourceAsStream.
            ToggleButton button = new ToggleButton(null, new ImageView(new Image(getClass().getResourceAsStream(tool.iconResourcePath))));
            button.setTooltip(new Tooltip(tool.label));
            // getSelectedToolType reads this userData back from the selected toggle.
            button.setUserData(tool.getToolType());
            button.setToggleGroup(group);
            button.setOnAction(tool.onSelect);
            // a click on the selected tool keeps it selected
            button.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                // Consuming the press before the button handles it stops a grouped ToggleButton
                // from deselecting itself.
                if (button.isSelected()) {
                    event.consume();
                }
            });
            nodes.add(button);
        }
        // a tool is always selected: the first one from the start
        nodes.stream().filter(n -> n instanceof ToggleButton).findFirst()
                .filter(n -> group.getSelectedToggle() == null).ifPresent(n -> ((ToggleButton) n).setSelected(true));
        // If the set holds only placeholders, no ToggleButton exists and nothing gets selected.
        return nodes;
    }
}
