/*
 * Holds the look of a carto element. Colours are kept as Color.toString text and the line type as
 * a LineType name, so the field-level XML mapping stores plain strings. The colour getters parse
 * the text back with Color.valueOf on every call, which throws IllegalArgumentException on text it
 * cannot read. setLineType stores its string as given.
 */
package com.garribex.cavelib.carto;

import com.garribex.types.LineType;
import javafx.scene.paint.Color;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Stroke thickness, stroke and fill colours and line type of a carto element (colours stored as text in the file).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Style {

    private Double strokeThickness = 1.0;
    private String strokeColor = Color.BLACK.toString();
    private String fillColor = Color.TRANSPARENT.toString();
    /**
     * Stored as the enum constant's name, so the default is the text of LineType.STANDARD.
     */
    private String lineType = LineType.STANDARD.name();

    /** The default carto style: thin black stroke, no fill. */
    public Style() {
    }

    public Style(Style style) {
        // The colours pass through the getters and are parsed and re-formatted. The line type is
        // copied separately, because the three-argument constructor leaves it at the default.
        this(style.strokeThickness, style.getStrokeColor(), style.getFillColor());
        this.lineType = style.lineType;
    }

    Style(double strokeThickness, Color strokeColor, Color fillColor) {
        this.strokeThickness = strokeThickness;
        // The setters turn the Color objects into text, so only strings are ever held in the
        // fields.
        setStrokeColor(strokeColor);
        setFillColor(fillColor);
    }

    public Double getStrokeThickness() {
        return strokeThickness;
    }

    public void setStrokeThickness(Double strokeThickness) {
        this.strokeThickness = strokeThickness;
    }

    public Color getStrokeColor() {
        return Color.valueOf(strokeColor);
    }

    public void setStrokeColor(Color color) {
        this.strokeColor = color.toString();
    }

    public Color getFillColor() {
        return Color.valueOf(fillColor);
    }

    public void setFillColor(Color color) {
        this.fillColor = color.toString();
    }

    public String getLineType() {
        return lineType;
    }

    public void setLineType(String lineType) {
        this.lineType = lineType;
    }
}
