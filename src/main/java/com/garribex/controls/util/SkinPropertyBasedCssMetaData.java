/*
 * Supplies CSS metadata whose styleable property lives on the control's current skin rather than
 * on the control. The lookup is by reflection, calling the public method named by the property
 * name plus Property.
 */
package com.garribex.controls.util;

import javafx.beans.property.Property;
import javafx.css.StyleConverter;
import javafx.css.StyleableProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

public class SkinPropertyBasedCssMetaData<S extends Control, V> extends AbstractPropertyBasedCssMetaData<S, V> {
    
    public SkinPropertyBasedCssMetaData(String property, StyleConverter<?, V> converter, String cssProperty,
                                        V initialValue) {
        super(property, converter, cssProperty, initialValue);
    }
    
    @Override
    protected <T extends Property<V> & StyleableProperty<V>> T getProperty(S node) {
        try {
            // The skin must already be installed; a null skin makes getClass throw, and that
            // failure is wrapped below.
            Skin sk = node.getSkin();
            Class cl = sk.getClass();
            // The method is resolved on the skin's runtime class, so a skin subclass may declare
            // it, but it must be public.
            return (T) cl.getMethod(getPropertyName() + "Property").invoke(node.getSkin());
        } catch (Exception ex) {
            throw new RuntimeException("Can't get StyleableProperty", ex);
        }
    }
    
}
