/*
 * A spline control point: a Point position, which its magnet shares, a TangentGrips pair, and a
 * transient link to its SplineElement. buildNodes creates the magnet (the extremity type at the
 * ends of an open spline), two tangent lines and the grip square. updateNode places them and shows
 * them only while edit is active and the grip is still in its spline. Mouse presses raise the undo
 * trigger. Drags move the point or the tangents and redraw both the grip and the spline. Releases
 * hand the spline to LinkProperties to refresh. A Shift-press with the control-point editor tool
 * requests removal.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import com.garribex.types.ToolType;
import java.util.List;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javax.xml.bind.Unmarshaller;

/**
 * An editable control point of a spline with its in/out tangents. Its nodes: the grip square (main node, dragged
 * in control-point edit mode, Shift+click removes it), two tangent handle lines and a magnet.
 */
public class SplineGrip extends Element {

    private Point position;
    private TangentGrips tangentGrips = new TangentGrips();

    /**
     * Not saved; afterUnmarshal restores it from the enclosing element after loading.
     */
    private transient SplineElement parent;
    private transient Magnet magnet;
    private transient Line inLine;
    private transient Line outLine;
    private transient boolean editActivated;
    private transient boolean magnetActive;

    SplineGrip() {
        super(ElementType.SPLINEGRIP);
        dropLook();
    }

    public SplineGrip(Point position, SplineElement parent) {
        this();
        this.position = position;
        this.parent = parent;
    }

    /** Copy of a grip (position and tangents) for another spline. */
    SplineGrip(SplineGrip other, SplineElement parent) {
        // A fresh Point, so moving the copy leaves the original grip in place.
        this(new Point(other.getPosition()), parent);
        tangentGrips.setInTangent(other.tangentGrips.getInTangent());
        tangentGrips.setOutTangent(other.tangentGrips.getOutTangent());
    }

    Point2D getPosition() {
        return position.getPosition();
    }

    public double getPositionX() {
        return position.getPositionX();
    }

    public double getPositionY() {
        return position.getPositionY();
    }

    public TangentGrips getTangentGrips() {
        return tangentGrips;
    }

    @Override
    public Element getParent() {
        return parent;
    }

    void setParent(SplineElement parent) {
        this.parent = parent;
    }

    void moveTo(Point2D p) {
        // Changes the shared Point in place, so the magnet built on it follows.
        position.setPosition(p);
    }

    @Override
    protected List<Point> getPoints() {
        return List.of(position);
    }

    public void setMagnetActive(boolean active) {
        magnetActive = active;
        // Only plain magnets follow this switch. Extremity magnets keep the visibility set when
        // they were built.
        if (magnet != null && magnet.getType() == ElementType.MAGNET) {
            magnet.getMainNode().setVisible(active);
        }
    }

    public void setEditActive(boolean active) {
        editActive = active;
        updateMainNode();
    }

    public boolean isEditActivated() {
        return editActivated;
    }

    void setEditActivated(boolean activated) {
        editActivated = activated;
        // Deactivating also turns edit off and redraws, which hides the square and tangent lines.
        if (!activated) {
            setEditActive(false);
        }
    }

    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeSize, double pageFactor) {
        List<SplineGrip> grips = parent.getSplineGrips();
        boolean extremity = !parent.isClosed() && (grips.get(0) == this || grips.get(grips.size() - 1) == this);
        magnet = new Magnet(extremity ? ElementType.MAGNETEXTREMITY : ElementType.MAGNET, position, this);
        List<Node> magnetNodes = magnet.buildNodes(displayScale, relativeSize, pageFactor);
        magnet.getMainNode().setVisible(magnetActive);
        inLine = tangentLine(-1);
        outLine = tangentLine(1);
        // After these inserts, nodes holds the two tangent lines first, then the inherited nodes,
        // then the magnet's nodes.
        super.buildNodes(displayScale, relativeSize, pageFactor);
        nodes.addAll(0, List.of(inLine, outLine));
        nodes.addAll(magnetNodes);
        return nodes;
    }

    private Line tangentLine(int sign) {
        Line line = new Line();
        line.setUserData(tangentGrips);
        line.setOnMouseDragged(e -> {
            // The handles sit at position ± tangent / 3, so the offset is multiplied by 3. The in
            // line points backwards and uses sign -1. At position (0,0), dragging the out handle
            // to (1,2) and dragging the in handle to (-1,-2) both give (3,6).
            Point2D tangent = new Point2D(e.getX(), e.getY()).subtract(getPosition()).multiply(3.0 * sign);
            // Both sides get the same tangent, keeping the grip smooth.
            tangentGrips.setInTangent(tangent);
            tangentGrips.setOutTangent(tangent);
            updateMainNode();
            // The spline is redrawn too, since its curve depends on this tangent.
            parent.updateMainNode();
            e.consume();
        });
        line.setOnMousePressed(e -> {
            LinkProperties.setCreateUndoTrigger(true);
            e.consume();
        });
        line.setOnMouseReleased(e -> LinkProperties.setUpdateDisplayedSplineElement(parent));
        return line;
    }

    @Override
    protected String nodeId() {
        return ElementType.SPLINEGRIP.name();
    }

    @Override
    protected Node createNode() {
        Rectangle square = new Rectangle();
        square.setOnMousePressed(e -> {
            LinkProperties.setCreateUndoTrigger(true);
            // Removal needs both Shift and the control-point editor tool. The undo trigger is
            // already raised before it.
            if (e.isShiftDown() && LinkProperties.currentToolType == ToolType.CONTROLPOINTEDITOR) {
                LinkProperties.setRemoveSplineGripTrigger(this);
            }
            e.consume();
        });
        square.setOnMouseDragged(e -> {
            // While Shift is held the grip does not move, so a Shift-click removal does not also
            // shift it.
            if (!e.isShiftDown()) {
                moveTo(new Point2D(e.getX(), e.getY()));
                updateMainNode();
                parent.updateMainNode();
            }
            e.consume();
        });
        square.setOnMouseReleased(e -> {
            LinkProperties.setUpdateDisplayedSplineElement(parent);
            e.consume();
        });
        return square;
    }

    @Override
    protected void updateNode(Node node) {
        // A grip taken out of its spline stays hidden even while edit is active.
        boolean shown = editActive && parent.getSplineGrips().contains(this);
        // The square's side is 9 × gridScaleFactor / displayScale, centred on the point: a factor
        // of 1 at scale 3 gives a side of 3 units.
        double size = 9 * LinkProperties.gridScaleFactor / displayScale;
        Rectangle square = (Rectangle) node;
        square.setX(getPositionX() - size / 2);
        square.setY(getPositionY() - size / 2);
        square.setWidth(size);
        square.setHeight(size);
        square.setStroke(Styles.GRIP.getStrokeColor());
        square.setFill(Styles.GRIP.getFillColor());
        square.setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        square.setVisible(shown);
        placeTangent(inLine, tangentGrips.getInTangent().multiply(-1.0 / 3), shown);
        placeTangent(outLine, tangentGrips.getOutTangent().multiply(1.0 / 3), shown);
        if (magnet != null) {
            magnet.updateMainNode();
            // While the grip is shown, the magnet does not take mouse events, so the square
            // receives them.
            magnet.getMainNode().setMouseTransparent(shown);
        }
    }

    private void placeTangent(Line line, Point2D offset, boolean shown) {
        // The lines are null until buildNodes has created them.
        if (line != null) {
            line.setStartX(getPositionX());
            line.setStartY(getPositionY());
            line.setEndX(getPositionX() + offset.getX());
            line.setEndY(getPositionY() + offset.getY());
            line.setStroke(Styles.TANGENTGRIP.getStrokeColor());
            line.setStrokeWidth(Styles.TANGENTGRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
            line.setVisible(shown);
        }
    }

    @Override
    void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        super.afterUnmarshal(unmarshaller, parent);
        // Only an enclosing SplineElement is kept as the parent.
        if (parent instanceof SplineElement) {
            this.parent = (SplineElement) parent;
        }
    }
}
