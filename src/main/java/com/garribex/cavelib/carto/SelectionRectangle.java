/*
 * Draws a dashed rectangle around the given bounds and edits the selection through it. Dragging
 * the main node shifts both corners. Each of the four corner grips resizes the box, keeping the
 * diagonally opposite corner fixed. Every change takes the QuadReference before the move and the
 * one after it and passes the pair to LinkProperties, so the selected elements can be mapped from
 * the old frame to the new one. The main node is then redrawn and a refresh of the displayed
 * selected elements is requested.
 */
package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import java.util.HashMap;
import java.util.List;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Rectangle;

/**
 * The rectangle around the current selection: dragging it moves the selected elements, its corner grips resize
 * them (the selected elements are re-mapped from the old frame to the new one through LinkProperties).
 */
public class SelectionRectangle extends RectangleElement {

    /**
     * Indexed like corners(): 0 at min, 1 at (maxX, minY), 2 at max, 3 at (minX, maxY).
     */
    private transient Grip[] grips;
    private transient Rectangle[] gripNodes;
    private transient Point2D dragStart;

    public SelectionRectangle(Bounds bounds) {
        super(ElementType.SELECTIONRECTANGLE);
        setStyle(Styles.SELECTRECTANGLE);
        setStartCorner(new Point(new Point2D(bounds.getMinX(), bounds.getMinY())));
        setEndCorner(new Point(new Point2D(bounds.getMaxX(), bounds.getMaxY())));
        // Needed because setEndCorner does not refresh min and max itself.
        updateInterCorners();
    }

    public void moveSelectedRectangle(Point2D shift) {
        // Taken before the corners move; it is the frame the selected elements are mapped from.
        QuadReference oldRef = getReference();
        getStartCorner().setPosition(getStartCorner().getPosition().add(shift));
        getEndCorner().setPosition(getEndCorner().getPosition().add(shift));
        notifyChange(oldRef);
    }

    private void notifyChange(QuadReference oldRef) {
        // The map holds just one old-to-new entry, the change for this rectangle.
        HashMap<QuadReference, QuadReference> change = new HashMap<>();
        change.put(oldRef, getReference());
        LinkProperties.setUpdateSelectedFromReferenceChangeTrigger(change);
    }

    private List<Point2D> corners() {
        // Listed in order around the box, so index (i + 2) % 4 is always the diagonally opposite
        // corner.
        return List.of(min, new Point2D(max.getX(), min.getY()), max, new Point2D(min.getX(), max.getY()));
    }

    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeSize, double pageFactor) {
        super.buildNodes(displayScale, relativeSize, pageFactor);
        mainNode.setOnMousePressed(e -> {
            // Only a primary-button press starts a drag. Any other press clears dragStart, so its
            // drag events are ignored and the press is not consumed.
            dragStart = e.isPrimaryButtonDown() ? new Point2D(e.getX(), e.getY()) : null;
            if (dragStart == null) {
                return;
            }
            // Raised once per press, before any move, so the whole drag undoes as one step.
            LinkProperties.setCreateUndoTrigger(true);
            e.consume();
        });
        mainNode.setOnMouseDragged(e -> {
            if (dragStart == null) {
                return;
            }
            Point2D p = new Point2D(e.getX(), e.getY());
            // The shift is taken from the last drag position, not the press. Pressing at (10,10),
            // then dragging to (13,11) and on to (15,11) moves the box by (3,1) and then by (2,0).
            moveSelectedRectangle(p.subtract(dragStart));
            dragStart = p;
            changed();
            e.consume();
        });
        grips = new Grip[4];
        gripNodes = new Rectangle[4];
        for (int i = 0; i < 4; i++) {
            // Grip 0 (min) is tied to corner 2 (max), and grip 1 to corner 3.
            final int oppositeIndex = (i + 2) % 4;
            grips[i] = new Grip(corners().get(i), p -> {
                QuadReference oldRef = getReference();
                // getReference just refreshed min and max, so corners() still gives the fixed
                // opposite corner. It becomes the start corner and the pointer becomes the end
                // corner. If the pointer crosses that corner, the box flips.
                getStartCorner().setPosition(corners().get(oppositeIndex));
                getEndCorner().setPosition(p);
                notifyChange(oldRef);
                changed();
            }, () -> { });
            gripNodes[i] = grips[i].buildNode(displayScale);
            nodes.add(gripNodes[i]);
        }
        return nodes;
    }

    private void changed() {
        updateMainNode();
        LinkProperties.setUpdateDisplySelectedElementsTrigger(true);
    }

    @Override
    protected void updateNode(Node node) {
        super.updateNode(node);
        Rectangle rectangle = (Rectangle) node;
        // Dash and gap lengths are divided by displayScale: at a scale of 2 each one is 2 map
        // units long.
        rectangle.getStrokeDashArray().setAll(4 / displayScale, 4 / displayScale);
        // grips is null until buildNodes has created it, and only an update of the main node moves
        // the grips.
        if (node == mainNode && grips != null) {
            for (int i = 0; i < 4; i++) {
                grips[i].setPosition(corners().get(i), gripNodes[i], displayScale);
            }
        }
    }
}
