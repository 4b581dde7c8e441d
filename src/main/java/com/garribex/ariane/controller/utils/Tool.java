package com.garribex.ariane.controller.utils;

import com.garribex.types.ToolType;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;

/**
 * One cartography tool: icon (classpath image), label (tooltip), map cursor and selection handler.
 * A PLACEHOLDER tool has none of them and stands for an empty toolbar slot.
 */
public class Tool {

    private final ToolType toolType;
    final String iconResourcePath;
    final String label;
    private final Cursor cursor;
    final EventHandler<ActionEvent> onSelect;

    public Tool(ToolType toolType, String iconResourcePath, String label, Cursor cursor, EventHandler<ActionEvent> onSelect) {
        this.toolType = toolType;
        this.iconResourcePath = iconResourcePath;
        this.label = label;
        this.cursor = cursor;
        this.onSelect = onSelect;
    }

    public Cursor getCursor() {
        return cursor;
    }

    public ToolType getToolType() {
        return toolType;
    }
}
