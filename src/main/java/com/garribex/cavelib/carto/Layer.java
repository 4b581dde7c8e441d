package com.garribex.cavelib.carto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A cartography layer: elements are filtered by its name; a hidden layer is not drawn, a locked one cannot be edited.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Layer {

    private String name;
    private boolean visible = true;
    private boolean locked;

    public Layer() {
    }

    public Layer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
