package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import java.util.List;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * The printable page frame of the drawing: a rectangle in map units with the paper size (points) it stands for.
 * In page-adjust mode its corner grips move it (start corner) or resize it keeping the paper ratio (end corner).
 */
public class PageRectangle extends RectangleElement {

    private String paperType;
    private double paperWidth;
    private double paperHeight;

    private transient Grip startGrip;
    private transient Grip endGrip;
    private transient Rectangle startGripNode;
    private transient Rectangle endGripNode;

    public PageRectangle() {
        super(ElementType.PAGE);
        setStyle(new Style(1.0, Color.GRAY, Color.TRANSPARENT));
    }

    public String getPaperType() {
        return paperType;
    }

    /** Sets the paper; the page keeps its start corner and width, its height follows the paper ratio. */
    void setPaper(String paperType, double width, double height) {
        this.paperType = paperType;
        this.paperWidth = width;
        this.paperHeight = height;
        resizeTo(getEndCorner().getPositionX());
    }

    private void resizeTo(double endX) {
        Point2D s = getStartCorner().getPosition();
        getEndCorner().setPosition(new Point2D(endX, s.getY() + (endX - s.getX()) * paperHeight / paperWidth));
        updateInterCorners();
    }

    /** Map units per paper point. */
    double getPageFactor() {
        return paperWidth == 0 ? 1.0 : Math.abs(getEndCorner().getPositionX() - getStartCorner().getPositionX()) / paperWidth;
    }

    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeSize, double pageFactor) {
        super.buildNodes(displayScale, relativeSize, pageFactor);
        if (editActive) {
            startGrip = new Grip(getStartCorner().getPosition(), p -> {
                Point2D shift = p.subtract(getStartCorner().getPosition());
                getStartCorner().setPosition(p);
                getEndCorner().setPosition(getEndCorner().getPosition().add(shift));
                updateInterCorners();
                updateMainNode();
            }, () -> LinkProperties.setDisplayElementsTrigger(true));
            endGrip = new Grip(getEndCorner().getPosition(), p -> {
                resizeTo(p.getX());
                updateMainNode();
            }, () -> LinkProperties.setDisplayElementsTrigger(true));
            startGripNode = startGrip.buildNode(displayScale);
            endGripNode = endGrip.buildNode(displayScale);
            nodes.add(startGripNode);
            nodes.add(endGripNode);
        }
        return nodes;
    }

    @Override
    protected void updateNode(Node node) {
        super.updateNode(node);
        if (node == mainNode && startGripNode != null) {
            startGrip.setPosition(getStartCorner().getPosition(), startGripNode, displayScale);
            endGrip.setPosition(getEndCorner().getPosition(), endGripNode, displayScale);
        }
    }
}
