/*
 * Static JavaFX properties that carry one-shot signals between cavelib and the UI, plus mutable
 * static drawing state shared by all callers. One side sets a trigger and a listener on the other
 * side reacts, usually resetting it. Change listeners fire only when the new value differs from
 * the old one, so a boolean pulse left at true will not fire again until it is set back to false.
 * Likewise, setting an equal object again notifies nothing. Listeners run on the thread that calls
 * the setter.
 */
package com.garribex.cavelib;

import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.QuadReference;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.types.ToolType;

import java.util.HashMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Pulse properties between cavelib and the UI (set, a listener reacts and resets them) and shared carto state.
 */
public class LinkProperties {

    /**
     * Plain static fields, not properties: changing them notifies nobody, so readers see the new
     * value only the next time they look.
     */
    public static double gridScaleFactor = 1.0;
    public static Layer currentLayer = new Layer("Default");
    public static ToolType currentToolType;

    /**
     * Boolean pulse: setting it true notifies listeners only if it was false, so the listener has
     * to reset it for the next pulse to fire.
     */
    private static final BooleanProperty createUndoTrigger = new SimpleBooleanProperty(false);
    /**
     * No setter is provided, so callers change it through the property; unlike the triggers it
     * reads as a lasting on/off state.
     */
    private static final BooleanProperty magnetDisplay = new SimpleBooleanProperty(false);
    private static final BooleanProperty displayElementsTrigger = new SimpleBooleanProperty(false);
    private static final BooleanProperty resetSelectedElementsDisplayGroupTrigger = new SimpleBooleanProperty(false);
    private static final BooleanProperty updateDisplySelectedElementsTrigger = new SimpleBooleanProperty(false);
    /**
     * Exposed only as a property, so a pulse is sent by setting that property directly.
     */
    private static final BooleanProperty updateSatImageInfoTrigger = new SimpleBooleanProperty(false);
    /**
     * Object triggers fire only when the new value differs from the old one, so sending the same
     * spline element twice in a row gives a single notification unless the value is cleared in
     * between.
     */
    private static final ObjectProperty<SplineElement> updateDisplayedSplineElement = new SimpleObjectProperty<>();
    /**
     * Carries a map of references in one call, so a listener can update every selected element in
     * one pass.
     */
    private static final ObjectProperty<HashMap<QuadReference, QuadReference>> updateSelectedFromReferenceChangeTrigger = new SimpleObjectProperty<>();
    /**
     * The grip to remove travels as the value itself; clearing it to null afterwards lets the same
     * grip be sent again.
     */
    private static final ObjectProperty<SplineGrip> removeSplineGripTrigger = new SimpleObjectProperty<>();

    public static BooleanProperty createUndoTriggerProperty() {
        return createUndoTrigger;
    }

    public static void setCreateUndoTrigger(boolean value) {
        createUndoTrigger.set(value);
    }

    public static BooleanProperty magnetDisplayProperty() {
        return magnetDisplay;
    }

    public static BooleanProperty displayElementsTriggerProperty() {
        return displayElementsTrigger;
    }

    public static void setDisplayElementsTrigger(boolean value) {
        displayElementsTrigger.set(value);
    }

    public static BooleanProperty resetSelectedElementsDisplayGroupTriggerProperty() {
        return resetSelectedElementsDisplayGroupTrigger;
    }

    public static void setResetSelectedElementsDisplayGroupTrigger(boolean value) {
        resetSelectedElementsDisplayGroupTrigger.set(value);
    }

    public static BooleanProperty updateDisplySelectedElementsTriggerProperty() {
        return updateDisplySelectedElementsTrigger;
    }

    public static void setUpdateDisplySelectedElementsTrigger(boolean value) {
        updateDisplySelectedElementsTrigger.set(value);
    }

    public static ObjectProperty<SplineElement> updateDisplayedSplineElementProperty() {
        return updateDisplayedSplineElement;
    }

    public static void setUpdateDisplayedSplineElement(SplineElement value) {
        updateDisplayedSplineElement.set(value);
    }

    public static ObjectProperty<HashMap<QuadReference, QuadReference>> updateSelectedFromReferenceChangeTriggerProperty() {
        return updateSelectedFromReferenceChangeTrigger;
    }

    public static void setUpdateSelectedFromReferenceChangeTrigger(HashMap<QuadReference, QuadReference> value) {
        updateSelectedFromReferenceChangeTrigger.set(value);
    }

    public static ObjectProperty<SplineGrip> removeSplineGripTriggerProperty() {
        return removeSplineGripTrigger;
    }

    public static void setRemoveSplineGripTrigger(SplineGrip value) {
        removeSplineGripTrigger.set(value);
    }

    public static BooleanProperty updateSatImageInfoTriggerProperty() {
        return updateSatImageInfoTrigger;
    }
}
