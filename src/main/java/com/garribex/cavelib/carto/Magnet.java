package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import java.util.Optional;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * A snapping point: while the cursor is over its circle, drawing tools take its position (the hook).
 */
public class Magnet extends Element {

    private static volatile Magnet hookMagnet;

    private final transient Point point;
    private final transient Element parent;

    Magnet(ElementType type, Point point, Element parent) {
        super(type);
        this.point = point;
        this.parent = parent;
    }

    /** Position of the magnet under the cursor, if any. */
    public static Optional<Point2D> getHook() {
        return getHookMagnet().map(m -> m.point.getPosition());
    }

    /** The magnet under the cursor, if any (a magnet whose node was hidden or left the scene no longer hooks). */
    public static Optional<Magnet> getHookMagnet() {
        Magnet m = hookMagnet;
        return m != null && m.mainNode != null && m.mainNode.getScene() != null && m.mainNode.isVisible() ? Optional.of(m) : Optional.empty();
    }

    Point2D getCenterPoint() {
        return point.getPosition();
    }

    @Override
    public Element getParent() {
        return parent;
    }

    @Override
    protected String nodeId() {
        return getType().name();
    }

    @Override
    protected Node createNode() {
        Circle circle = new Circle();
        circle.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> hookMagnet = this);
        circle.addEventHandler(MouseDragEvent.MOUSE_DRAG_ENTERED, e -> hookMagnet = this);
        circle.addEventHandler(MouseEvent.MOUSE_EXITED, e -> unhook());
        circle.addEventHandler(MouseDragEvent.MOUSE_DRAG_EXITED, e -> unhook());
        return circle;
    }

    private void unhook() {
        if (hookMagnet == this) {
            hookMagnet = null;
        }
    }

    @Override
    protected void updateNode(Node node) {
        Circle circle = (Circle) node;
        circle.setCenterX(point.getPositionX());
        circle.setCenterY(point.getPositionY());
        circle.setRadius(6 * LinkProperties.gridScaleFactor / displayScale / 2);
        circle.setStroke(Styles.MAGNET.getStrokeColor());
        circle.setStrokeWidth(Styles.MAGNET.getStrokeThickness() / displayScale);
        circle.setFill(Color.TRANSPARENT);
    }
}
