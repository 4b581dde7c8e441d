/*
 * Stores each field of a survey row in a JavaFX property and exposes it only through plain getters
 * and setters, whose XmlElement annotations name the XML elements. A section string can carry
 * tagged elements such as <Tag>value</Tag>. The static helpers either strip those elements to
 * leave the bare section name or pull out the text between a given pair of tags. The row's wall
 * shape is an ordinary ProfileShape reference, not a property.
 */
package com.garribex.cavelib.component;

import com.garribex.cavelib.component.corridor.ProfileShape;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

import javax.xml.bind.annotation.XmlElement;

/**
 * One survey row (a start, a shot or a closure) with its walls shape.
 * The CSV export reads the Simple*Property fields by reflection, in this order.
 */
public class SurveyData {

    private final SimpleIntegerProperty id = new SimpleIntegerProperty(0);
    /**
     * -1 means no FROM station or no closure target.
     */
    private final SimpleIntegerProperty fromID = new SimpleIntegerProperty(-1);
    private final SimpleIntegerProperty closureToID = new SimpleIntegerProperty(-1);
    /**
     * Holds the name of a TypeShot constant, so REAL is the default kind of row.
     */
    private final SimpleStringProperty type = new SimpleStringProperty(TypeShot.REAL.name());
    private final SimpleStringProperty name = new SimpleStringProperty("");
    private final SimpleStringProperty section = new SimpleStringProperty("");
    private final SimpleStringProperty explorer = new SimpleStringProperty("");
    /**
     * Each new row is stamped with the day it was created, in ISO yyyy-mm-dd form.
     */
    private final SimpleStringProperty date = new SimpleStringProperty(LocalDate.now().toString());
    private final SimpleDoubleProperty azimut = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty length = new SimpleDoubleProperty(0);
    /**
     * depthIn starts at -1, while depth starts at 0.
     */
    private final SimpleDoubleProperty depthIn = new SimpleDoubleProperty(-1);
    private final SimpleDoubleProperty depth = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty inclination = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty up = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty down = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty left = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty right = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty latitude = new SimpleDoubleProperty(0);
    private final SimpleDoubleProperty longitude = new SimpleDoubleProperty(0);
    private final SimpleStringProperty color = new SimpleStringProperty("0x0000ffff");
    private final SimpleStringProperty comment = new SimpleStringProperty("");
    /**
     * The default is the name of a ProfileType constant.
     */
    private final SimpleStringProperty profileType = new SimpleStringProperty("VERTICAL");
    private final SimpleBooleanProperty locked = new SimpleBooleanProperty(false);
    private ProfileShape shape = new ProfileShape();

    /**
     * The backreference \1 makes the closing tag match the opening name, so <A>x</B> is not
     * removed. The lazy .*? removes adjacent elements one at a time rather than everything between
     * the first open and the last close. DOTALL lets an element span line breaks.
     */
    private static final Pattern TAGS = Pattern.compile("<(\\w+)>.*?</\\1>", Pattern.DOTALL);

    //section name without its <Tag>...</Tag> elements
    public static String getSectionNameWithoutTags(String section) {
        // A null section gives "". After the tags are removed, only trailing whitespace is
        // stripped. Example: "Main <Tag>x</Tag> " becomes "Main  " and then "Main". Leading spaces
        // and spaces between words are kept.
        return section == null ? "" : TAGS.matcher(section).replaceAll("").replaceAll("\\s+$", "");
    }

    //text between openTag and closeTag in the section, "" if absent
    public static String getSectionTaggedElement(String openTag, String closeTag, String text) {
        // Both tags are quoted, so any regex characters in them are taken literally. A null text
        // is searched as "". The lazy group stops at the first closing tag. Example: tags "<A>"
        // and "</A>" in "x<A>1</A><A>2</A>" give "1".
        Matcher m = Pattern.compile(Pattern.quote(openTag) + "(.*?)" + Pattern.quote(closeTag), Pattern.DOTALL).matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : "";
    }

    public String getSectionNoTags() {
        return getSectionNameWithoutTags(getSection());
    }

    //start located by cave radio location
    public boolean isCRL() {
        // getComment cannot return null, because setComment replaces null with "". This makes the
        // contains call here safe from a NullPointerException.
        return getComment().contains("#CRL#");
    }

    /**
     * The annotations sit on the getters, so each getter/setter pair is written under the element
     * name given here. The property objects themselves are never exposed.
     */
    @XmlElement(name = "ID")
    public int getID() { return id.get(); }
    public void setID(int v) { id.set(v); }

    @XmlElement(name = "FromID")
    public int getFromID() { return fromID.get(); }
    public void setFromID(int v) { fromID.set(v); }

    @XmlElement(name = "ClosureToID")
    public int getClosureToID() { return closureToID.get(); }
    public void setClosureToID(int v) { closureToID.set(v); }

    @XmlElement(name = "Type")
    public String getType() { return type.get(); }
    public void setType(String v) { type.set(v); }

    @XmlElement(name = "Name")
    public String getName() { return name.get(); }
    public void setName(String v) { name.set(v); }

    @XmlElement(name = "Section")
    public String getSection() { return section.get(); }
    public void setSection(String v) { section.set(v); }

    @XmlElement(name = "Explorer")
    public String getExplorer() { return explorer.get(); }
    public void setExplorer(String v) { explorer.set(v); }

    @XmlElement(name = "Date")
    public String getDate() { return date.get(); }
    public void setDate(String v) { date.set(v); }

    @XmlElement(name = "Azimut")
    public double getAzimut() { return azimut.get(); }
    public void setAzimut(double v) { azimut.set(v); }

    @XmlElement(name = "Length")
    public double getLength() { return length.get(); }
    public void setLength(double v) { length.set(v); }

    @XmlElement(name = "DepthIn")
    public double getDepthIn() { return depthIn.get(); }
    public void setDepthIn(double v) { depthIn.set(v); }

    @XmlElement(name = "Depth")
    public double getDepth() { return depth.get(); }
    public void setDepth(double v) { depth.set(v); }

    @XmlElement(name = "Inclination")
    public double getInclination() { return inclination.get(); }
    public void setInclination(double v) { inclination.set(v); }

    @XmlElement(name = "Up")
    public double getUp() { return up.get(); }
    public void setUp(double v) { up.set(v); }

    @XmlElement(name = "Down")
    public double getDown() { return down.get(); }
    public void setDown(double v) { down.set(v); }

    @XmlElement(name = "Left")
    public double getLeft() { return left.get(); }
    public void setLeft(double v) { left.set(v); }

    @XmlElement(name = "Right")
    public double getRight() { return right.get(); }
    public void setRight(double v) { right.set(v); }

    @XmlElement(name = "Latitude")
    public double getLatitude() { return latitude.get(); }
    public void setLatitude(double v) { latitude.set(v); }

    @XmlElement(name = "Longitude")
    public double getLongitude() { return longitude.get(); }
    public void setLongitude(double v) { longitude.set(v); }

    @XmlElement(name = "Color")
    public String getColor() { return color.get(); }
    public void setColor(String v) { color.set(v); }

    @XmlElement(name = "Comment")
    public String getComment() { return comment.get(); }
    /**
     * Null is stored as "" so that string operations on the comment, such as isCRL, always have a
     * value to work on.
     */
    public void setComment(String v) { comment.set(v == null ? "" : v); }

    @XmlElement(name = "Profiletype")
    public String getProfileType() { return profileType.get(); }
    public void setProfileType(String v) { profileType.set(v); }

    /**
     * The getter is named getLocked rather than isLocked, and the XmlElement annotation is what
     * binds it to the Locked element.
     */
    @XmlElement(name = "Locked")
    public boolean getLocked() { return locked.get(); }
    public void setLocked(boolean v) { locked.set(v); }

    @XmlElement(name = "Shape")
    public ProfileShape getShape() { return shape; }
    public void setShape(ProfileShape v) { shape = v; }
}
