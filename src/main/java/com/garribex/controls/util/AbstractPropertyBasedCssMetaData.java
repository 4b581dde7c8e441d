package com.garribex.controls.util;

import javafx.beans.property.Property;
import javafx.css.CssMetaData;
import javafx.css.StyleConverter;
import javafx.css.Styleable;
import javafx.css.StyleableProperty;

/**
 * CSS metadata mapping a CSS property onto the JavaFX property named {@code property} (found by the subclass).
 */
public abstract class AbstractPropertyBasedCssMetaData<S extends Styleable, V> extends CssMetaData<S, V> {

    private final String propertyName;

    protected AbstractPropertyBasedCssMetaData(String property, StyleConverter<?, V> converter, String cssProperty, V initialValue) {
        super(cssProperty, converter, initialValue);
        this.propertyName = property;
    }

    // Java property name: the subclasses look up <name>Property()
    public String getPropertyName() {
        return propertyName;
    }

    protected abstract <T extends Property<V> & StyleableProperty<V>> T getProperty(S node);

    @Override
    public boolean isSettable(S styleable) {
        return !getProperty(styleable).isBound();
    }

    @Override
    public StyleableProperty<V> getStyleableProperty(S styleable) {
        return getProperty(styleable);
    }
}
