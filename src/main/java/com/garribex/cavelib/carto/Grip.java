/*
 * Keeps a handle position and draws it as a square Rectangle whose side is 5 grid-scale units
 * divided by the display scale, so it shrinks as displayScale grows. Press sets the shared undo
 * trigger, drag passes the cursor point to onMove, and release runs onRelease. Each handler
 * consumes its event, so it does not reach nodes beneath. The node does not move itself on drag:
 * the owner calls setPosition.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import java.util.function.Consumer;
import javafx.geometry.Point2D;
import javafx.scene.shape.Rectangle;

/**
 * A square drag handle of a page or selection rectangle; its size follows the grid scale. Dragging it hands the
 * new position to its owner.
 */
public class Grip {

    private Point2D position;
    private final Consumer<Point2D> onMove;
    private final Runnable onRelease;

    Grip(Point2D position, Consumer<Point2D> onMove, Runnable onRelease) {
        this.position = position;
        this.onMove = onMove;
        this.onRelease = onRelease;
    }

    public double getPositionX() {
        return position.getX();
    }

    public double getPositionY() {
        return position.getY();
    }

    void setPosition(Point2D position, Rectangle node, double displayScale) {
        this.position = position;
        // For example, gridScaleFactor 1 and displayScale 2 give size 2.5, and the corner set 1.25
        // up and left keeps the square centred on position.
        double size = 5 * LinkProperties.gridScaleFactor / displayScale;
        node.setX(position.getX() - size / 2);
        node.setY(position.getY() - size / 2);
        node.setWidth(size);
        node.setHeight(size);
    }

    Rectangle buildNode(double displayScale) {
        Rectangle node = new Rectangle();
        node.setUserData(this);
        node.setStroke(Styles.GRIP.getStrokeColor());
        node.setFill(Styles.GRIP.getFillColor());
        // The stroke width is scaled in the same way as the side.
        node.setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        setPosition(position, node, displayScale);
        node.setOnMousePressed(e -> {
            // Sets the trigger on press, before any drag changes the handle.
            LinkProperties.setCreateUndoTrigger(true);
            e.consume();
        });
        node.setOnMouseDragged(e -> {
            // The event coordinates are in the rectangle's local space, the same space as
            // position.
            onMove.accept(new Point2D(e.getX(), e.getY()));
            e.consume();
        });
        node.setOnMouseReleased(e -> {
            onRelease.run();
            e.consume();
        });
        return node;
    }
}
