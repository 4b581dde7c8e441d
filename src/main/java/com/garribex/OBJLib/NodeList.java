package com.garribex.OBJLib;

import javafx.beans.property.DoubleProperty;
import javafx.scene.Group;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * A 3D model (meshes or a point cloud) shown as an overlay; its position and Z rotation follow the given properties.
 */
public class NodeList extends Group {

    NodeList(DoubleProperty shiftX, DoubleProperty shiftY, DoubleProperty shiftZ, DoubleProperty rotZ) {
        Translate shift = new Translate();
        shift.xProperty().bind(shiftX);
        shift.yProperty().bind(shiftY);
        shift.zProperty().bind(shiftZ);
        Rotate rotation = new Rotate(0, Rotate.Z_AXIS);
        rotation.angleProperty().bind(rotZ);
        getTransforms().addAll(shift, rotation);
    }
}
