/*
 * Holds one aggregation member's name and type, which JAXB writes and reads as XML attributes
 * through field access, plus an error flag and message kept only in memory. The flag is a JavaFX
 * property so views can bind to it, and setError moves each change onto the FX application thread.
 */
package com.garribex.cavelib.aggregator;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One file of an aggregation; name is its ":"-separated path relative to the root folder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AggregationMember {

    @XmlAttribute
    private String name;
    @XmlAttribute
    private AggregationMemberType type;
    /**
     * Marked transient for JAXB, so error state is never saved to or restored from the XML.
     */
    @XmlTransient
    private final BooleanProperty error = new SimpleBooleanProperty(false);
    @XmlTransient
    private String errorMessage = "";

    /**
     * No-argument constructor used by JAXB, which fills the fields when it unmarshals.
     */
    private AggregationMember() {
    }

    public AggregationMember(String name, AggregationMemberType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AggregationMemberType getType() {
        return type;
    }

    public boolean getError() {
        return error.get();
    }

    public BooleanProperty errorProperty() {
        return error;
    }

    // the flag colours the member's check box: set it on the FX thread
    public void setError(boolean value) {
        // Off the FX thread the change is queued with runLater, so a getError call right after
        // setError may still return the old value.
        if (Platform.isFxApplicationThread()) {
            error.set(value);
        } else {
            Platform.runLater(() -> error.set(value));
        }
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
