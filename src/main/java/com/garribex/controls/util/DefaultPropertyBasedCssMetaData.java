/*
 * Supplies CSS metadata whose styleable property is found by reflection on the styled node itself.
 * The superclass's property name plus the suffix Property names a public no-argument method, which
 * is called to get the property.
 */
package com.garribex.controls.util;

import javafx.beans.property.Property;
import javafx.css.StyleConverter;
import javafx.css.Styleable;
import javafx.css.StyleableProperty;

public class DefaultPropertyBasedCssMetaData<S extends Styleable, V> extends AbstractPropertyBasedCssMetaData<S, V> {
    
    public DefaultPropertyBasedCssMetaData(String property, StyleConverter<?, V> converter, String cssProperty, V initialValue) {
        super(property, converter, cssProperty, initialValue);
    }
    
    @Override
    protected <T extends Property<V> & StyleableProperty<V>> T getProperty(S node) {
        try {
            Class cl = node.getClass();
            // For a property name x this calls node.xProperty(); a missing, non-public or throwing
            // method surfaces as the RuntimeException below.
            return (T) (cl.getMethod(getPropertyName() + "Property").invoke(node));
        } catch (Exception ex) {
            throw new RuntimeException("Can't get StyleableProperty", ex);
        }
    }
    
}
