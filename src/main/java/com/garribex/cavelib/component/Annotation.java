/*
 * Holds one map annotation as plain fields that JAXB reads and writes directly: its kind, the ids
 * of the stations it is attached to, its text, and a density graph that lives only in memory. The
 * accessors copy values in and out with no checks.
 */
package com.garribex.cavelib.component;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A map annotation: a text between two stations, or a density graph attached to a station.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Annotation {

    private TypeAnnotation type = TypeAnnotation.LINKEDTOTWOSTATION;
    /**
     * Both attachment ids are -1 until a station id is set.
     */
    private int attachStationA = -1;
    private int attachStationB = -1;
    private String message = "";
    private String fromAction = "";
    /**
     * XmlTransient keeps the graph out of the XML, so an annotation loaded from a file has a null
     * graph until setAttachedDensityGraph is called again.
     */
    @XmlTransient
    private DensityGraph attachedDensityGraph;

    public TypeAnnotation getType() {
        return type;
    }

    public void setType(TypeAnnotation type) {
        this.type = type;
    }

    public int getAttachStationA() {
        return attachStationA;
    }

    public void setAttachStationA(int attachStationA) {
        this.attachStationA = attachStationA;
    }

    public int getAttachStationB() {
        return attachStationB;
    }

    public void setAttachStationB(int attachStationB) {
        this.attachStationB = attachStationB;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setFromAction(String fromAction) {
        this.fromAction = fromAction;
    }

    public DensityGraph getAttachedDensityGraph() {
        return attachedDensityGraph;
    }

    public void setAttachedDensityGraph(DensityGraph attachedDensityGraph) {
        this.attachedDensityGraph = attachedDensityGraph;
    }
}
