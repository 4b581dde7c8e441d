/*
 * Places an image file over the rectangle between the min and max corners and stretches the
 * ImageView to fill it, without keeping the aspect ratio. The node is rotated by rotationAngle
 * degrees about the min corner, but the hit shape used for selection and erasing is the unrotated
 * rectangle.
 */
package com.garribex.cavelib.carto;

import java.io.File;
import java.nio.file.Paths;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Rotate;

/**
 * A raster image placed on the map between two corners, rotated about its top-left corner.
 */
public class OverlayRectangle extends RectangleElement {

    private String designation;
    private String imagePath;
    private double rotationAngle;

    OverlayRectangle() {
        super(ElementType.OVERLAY);
    }

    public OverlayRectangle(String designation, String imagePath) {
        this();
        this.designation = designation;
        this.imagePath = imagePath;
    }

    public String getDesignation() {
        return designation;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getImageName() {
        // Returns only the last path component, so "maps/a.png" gives "a.png".
        return Paths.get(imagePath).getFileName().toString();
    }

    public double getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    @Override
    protected Node createNode() {
        // The true flag loads the image in the background, so the node can appear before its
        // pixels do.
        ImageView imageView = new ImageView(new Image(new File(imagePath).toURI().toString(), true));
        imageView.setPreserveRatio(false);
        return imageView;
    }

    @Override
    protected void updateNode(Node node) {
        // min and max are recomputed here before they are read, as they are in hitShape.
        updateInterCorners();
        ImageView imageView = (ImageView) node;
        imageView.setX(min.getX());
        imageView.setY(min.getY());
        // For example, min (10,20) and max (110,70) give a 100 by 50 image.
        imageView.setFitWidth(max.getX() - min.getX());
        imageView.setFitHeight(max.getY() - min.getY());
        // setAll replaces the earlier rotation, so repeated updates do not stack turns.
        imageView.getTransforms().setAll(new Rotate(rotationAngle, min.getX(), min.getY()));
    }

    @Override
    protected Shape hitShape() {
        updateInterCorners();
        // This override is needed because the base hitShape would build an ImageView, load the
        // image and then return null, as an ImageView is not a Shape.
        return new Rectangle(min.getX(), min.getY(), max.getX() - min.getX(), max.getY() - min.getY());
    }
}
