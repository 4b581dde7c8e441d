/*
 * Keeps user preferences as public plain fields and as private JavaFX properties that views can
 * bind to, and stores them in settings.properties under the program folder. persistedFields
 * collects every non-static, non-transient field by reflection; save writes each one as name=text
 * through get, and load reads the text back through put, which converts it by the field's declared
 * type. Properties are updated in place rather than replaced, so bindings survive a load or a
 * reset. The constructor reads no file; CoreContext calls load once after creating the instance.
 */
package com.garribex.ariane;

import com.garribex.ariane.controller.utils.Display3DDetailLevel;
import com.garribex.ariane.controller.utils.LoopCorrectionAlgorithm;
import com.garribex.satellite.SatelliteImageProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

/**
 * User preferences (sizes in screen pixels, colours, layer and label toggles, export options, last folder).
 * Every non-static field is stored by name in settings.properties in the program folder.
 */
public final class Settings {

    // where the settings live (not itself a setting)
    transient File file = new File(com.garribex.types.Constant.ARIANE_ROOT_DIR + com.garribex.types.Constant.FILE_SEPARATOR + "settings.properties");

    /**
     * Folder last used in a file dialog; it starts at the user's home directory and is persisted
     * like every other field.
     */
    public String lastFolder = System.getProperty("user.home");
    public String fontType = "System";
    /**
     * Starts at 1.3 times a 12-point base size.
     */
    public double fontSizeSection = 12 * 1.3;
    /**
     * Enum choices are kept as the constant's name, so put stores them through its String branch
     * without checking that the text names a constant.
     */
    public String satelliteImageProvider = SatelliteImageProvider.ESRI.name();
    public String loopClosingAlgorithName = LoopCorrectionAlgorithm.LEASTSQUARE.name();

    /**
     * Colours are saved as Color.toString text, such as 0xff0000ff for red, and read back with
     * Color.valueOf, which keeps 8 bits per channel.
     */
    public Color uniColor = Color.WHITE;
    public Color startColor = Color.RED;
    public Color exportColor = Color.ORANGE;
    public Color textColor = Color.WHITE;
    public Color backgroundColor = Color.web("#202428");
    public Color lineProfileWallColor = Color.GRAY;
    public Color wallLineColor = Color.LIGHTGRAY;
    /**
     * An alpha of 0.3 is written as 4d, so after a save and a load it reads back as 77/255, about
     * 0.302.
     */
    public Color wallsColor = Color.rgb(160, 160, 160, 0.3);
    public Color gripColor = Color.DODGERBLUE;
    public Color magnetColor = Color.MAGENTA;
    public Color constraintColor = Color.LIMEGREEN;

    /**
     * Booleans without an initialiser start false; put writes these fields through
     * Field.setBoolean, which works only while they stay non-final.
     */
    public boolean showAnnotation = true;
    public boolean showAzimut;
    public boolean showCarto = true;
    public boolean showComment;
    public boolean showData;
    public boolean showDepth;
    public boolean showEOLDistance;
    public boolean showGrid;
    public boolean showLength;
    public boolean showLoopError;
    public boolean showNameID = true;
    public boolean showSatelliteImagery;
    public boolean showScale = true;
    public boolean showSection;
    public boolean showStart = true;
    public boolean showStation = true;
    public boolean showWall = true;

    /**
     * Property-backed settings are private final and reached through their accessors; put changes
     * the property's value and never the field itself, so the final modifier does not stop
     * loading.
     */
    private final BooleanProperty actionDataPaneLock = new SimpleBooleanProperty(false);
    private final BooleanProperty autoHideText = new SimpleBooleanProperty(true);
    private final BooleanProperty cudaDisable = new SimpleBooleanProperty(false);
    private final BooleanProperty deactivate3DWall = new SimpleBooleanProperty(false);
    private final BooleanProperty displayFullProfile = new SimpleBooleanProperty(false);
    private final BooleanProperty dynamicSatImageLoad = new SimpleBooleanProperty(true);
    private final BooleanProperty export3DWallKML = new SimpleBooleanProperty(false);
    private final BooleanProperty exportUseDisplaySettings = new SimpleBooleanProperty(true);
    private final BooleanProperty loopAutoCloseMode = new SimpleBooleanProperty(false);
    private final BooleanProperty penMode = new SimpleBooleanProperty(false);
    private final BooleanProperty relativeSizeCarto = new SimpleBooleanProperty(true);
    private final BooleanProperty showConstraintsCarto = new SimpleBooleanProperty(false);
    private final BooleanProperty showProjectLibraryAtStart = new SimpleBooleanProperty(false);
    private final BooleanProperty startFullScreen = new SimpleBooleanProperty(false);
    private final BooleanProperty uniColorMode = new SimpleBooleanProperty(false);
    private final BooleanProperty useSatelliteImage = new SimpleBooleanProperty(true);
    private final BooleanProperty useSplineForCorridor = new SimpleBooleanProperty(true);
    private final BooleanProperty useUTMforOBJExport = new SimpleBooleanProperty(false);
    private final DoubleProperty exportSize = new SimpleDoubleProperty(1);
    private final DoubleProperty fontSize = new SimpleDoubleProperty(12);
    private final DoubleProperty kmlElevationShift = new SimpleDoubleProperty(0);
    private final DoubleProperty stationRadius = new SimpleDoubleProperty(3);
    private final DoubleProperty strokeThicknessLine = new SimpleDoubleProperty(2);
    private final DoubleProperty wallLineSize = new SimpleDoubleProperty(1);
    /**
     * Detail level is kept as the constant's name; any text from the file is accepted as it is.
     */
    private final StringProperty wall3DDetailLevel = new SimpleStringProperty(Display3DDetailLevel.MEDIUM.name());

    // <editor-fold defaultstate="collapsed" desc="Getters & properties">
    public boolean isActionDataPaneLock() { return actionDataPaneLock.get(); }
    public BooleanProperty actionDataPaneLockProperty() { return actionDataPaneLock; }
    public boolean isAutoHideText() { return autoHideText.get(); }
    public BooleanProperty autoHideTextProperty() { return autoHideText; }
    public boolean isCudaDisable() { return cudaDisable.get(); }
    /**
     * cudaDisable is the only property here that also has a plain setter.
     */
    public void setCudaDisable(boolean value) { cudaDisable.set(value); }
    public BooleanProperty cudaDisableProperty() { return cudaDisable; }
    public boolean isDeactivate3DWall() { return deactivate3DWall.get(); }
    public BooleanProperty deactivate3DWallProperty() { return deactivate3DWall; }
    public boolean isDisplayFullProfile() { return displayFullProfile.get(); }
    public BooleanProperty displayFullProfileProperty() { return displayFullProfile; }
    public boolean isDynamicSatImageLoad() { return dynamicSatImageLoad.get(); }
    public BooleanProperty dynamicSatImageLoadProperty() { return dynamicSatImageLoad; }
    public boolean isExport3DWallKML() { return export3DWallKML.get(); }
    public BooleanProperty export3DWallKMLProperty() { return export3DWallKML; }
    public boolean isExportUseDisplaySettings() { return exportUseDisplaySettings.get(); }
    public BooleanProperty exportUseDisplaySettingsProperty() { return exportUseDisplaySettings; }
    public boolean isLoopAutoCloseMode() { return loopAutoCloseMode.get(); }
    public BooleanProperty loopAutoCloseModeProperty() { return loopAutoCloseMode; }
    public boolean isPenMode() { return penMode.get(); }
    public BooleanProperty penModeProperty() { return penMode; }
    public boolean isRelativeSizeCarto() { return relativeSizeCarto.get(); }
    public BooleanProperty relativeSizeCartoProperty() { return relativeSizeCarto; }
    public boolean isShowConstraintsCarto() { return showConstraintsCarto.get(); }
    public BooleanProperty showConstraintsCartoProperty() { return showConstraintsCarto; }
    public boolean isShowProjectLibraryAtStart() { return showProjectLibraryAtStart.get(); }
    public BooleanProperty showProjectLibraryAtStartProperty() { return showProjectLibraryAtStart; }
    /**
     * This property has no is-getter; read it with startFullScreenProperty().get().
     */
    public BooleanProperty startFullScreenProperty() { return startFullScreen; }
    public boolean isUniColorMode() { return uniColorMode.get(); }
    public BooleanProperty uniColorModeProperty() { return uniColorMode; }
    public boolean isUseSatelliteImage() { return useSatelliteImage.get(); }
    public BooleanProperty useSatelliteImageProperty() { return useSatelliteImage; }
    public boolean isUseSplineForCorridor() { return useSplineForCorridor.get(); }
    public BooleanProperty useSplineForCorridorProperty() { return useSplineForCorridor; }
    public boolean isUseUTMforOBJExport() { return useUTMforOBJExport.get(); }
    public BooleanProperty useUTMforOBJExportProperty() { return useUTMforOBJExport; }
    public double getExportSize() { return exportSize.get(); }
    public DoubleProperty exportSizeProperty() { return exportSize; }
    public double getFontSize() { return fontSize.get(); }
    public DoubleProperty fontSizeProperty() { return fontSize; }
    public double getKmlElevationShift() { return kmlElevationShift.get(); }
    public DoubleProperty kmlElevationShiftProperty() { return kmlElevationShift; }
    public double getStationRadius() { return stationRadius.get(); }
    public DoubleProperty stationRadiusProperty() { return stationRadius; }
    public double getStrokeThicknessLine() { return strokeThicknessLine.get(); }
    public DoubleProperty strokeThicknessLineProperty() { return strokeThicknessLine; }
    public double getWallLineSize() { return wallLineSize.get(); }
    public DoubleProperty wallLineSizeProperty() { return wallLineSize; }
    public String getWall3DDetailLevel() { return wall3DDetailLevel.get(); }
    public StringProperty wall3DDetailLevelProperty() { return wall3DDetailLevel; }
    /**
     * Accepts any text Color.valueOf parses, such as red, #rrggbb or 0xrrggbbaa; other text throws
     * IllegalArgumentException.
     */
    public void setGripColor(String color) { gripColor = Color.valueOf(color); }
    public void setMagnetColor(String color) { magnetColor = Color.valueOf(color); }
    public void setConstraintColor(String color) { constraintColor = Color.valueOf(color); }
    // </editor-fold>

    // reads the stored values over the defaults; no file yet (first start) keeps the defaults
    void load() {
        Properties stored = new Properties();
        // FileInputStream throws FileNotFoundException when the file is missing, is a directory or
        // cannot be opened, and each of these keeps the defaults without a log entry.
        try (InputStream in = new FileInputStream(file)) {
            stored.load(in);
            // Only the names of persisted fields are looked up, so unknown keys in the file are
            // ignored and missing keys leave the field as it is.
            for (Field f : persistedFields()) {
                String value = stored.getProperty(f.getName());
                if (value != null) {
                    // A value that fails to convert, such as a bad number or colour, ends the
                    // loop; fields already handled keep the stored values, and the ones not yet
                    // reached keep their defaults.
                    put(f, value);
                }
            }
        } catch (FileNotFoundException ex) {
            // first start
        } catch (IOException | ReflectiveOperationException | IllegalArgumentException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, "settings not read", ex);
        }
    }

    /**
     * All values are converted before the file is opened, so a reflection error leaves the old
     * file untouched; a missing folder is created and the file is overwritten whole.
     */
    public void save() {
        Properties stored = new Properties();
        try {
            for (Field f : persistedFields()) {
                // Example: a DoubleProperty holding 2 is written as 2.0, which parseDouble reads
                // back exactly.
                stored.setProperty(f.getName(), get(f));
            }
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // Properties.store escapes special characters and writes the given text as a
                // comment header.
                stored.store(out, "Ariane settings");
            }
        } catch (IOException | ReflectiveOperationException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, "settings not saved", ex);
        }
    }

    // back to the values of a fresh Settings; properties keep their identity (they may be bound)
    public void loadDefaultSettings() {
        // A fresh instance holds only field-initialiser values, because its constructor reads no
        // file, so lastFolder returns to the home directory. The reset stays in memory until save
        // is called.
        Settings defaults = new Settings();
        try {
            for (Field f : persistedFields()) {
                // Values pass through text just as in load, so properties are set in place and
                // listeners or bound controls see each change.
                put(f, defaults.get(f));
            }
        } catch (ReflectiveOperationException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * getDeclaredFields includes private fields, which Settings may read by reflection from inside
     * itself without setAccessible; a newly added field is persisted under its own name unless it
     * is static or transient, as file is.
     */
    private static Field[] persistedFields() {
        return java.util.Arrays.stream(Settings.class.getDeclaredFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())).toArray(Field[]::new);
    }

    private String get(Field f) throws IllegalAccessException {
        Object value = f.get(this);
        // A property contributes its current value and any other field contributes itself;
        // String.valueOf then gives the stored text.
        return String.valueOf(value instanceof Property ? ((Property<?>) value).getValue() : value);
    }

    /**
     * Conversion depends on the declared type, not on the text; the last branch assigns the raw
     * text, which suits String fields, while any other unlisted type would make Field.set throw
     * IllegalArgumentException.
     */
    private void put(Field f, String value) throws IllegalAccessException {
        Class<?> type = f.getType();
        if (type == BooleanProperty.class) {
            ((BooleanProperty) f.get(this)).set(Boolean.parseBoolean(value));
        } else if (type == DoubleProperty.class) {
            ((DoubleProperty) f.get(this)).set(Double.parseDouble(value));
        } else if (type == StringProperty.class) {
            ((StringProperty) f.get(this)).set(value);
        } else if (type == boolean.class) {
            // Boolean text never fails to parse: anything other than true, in any letter case,
            // reads as false.
            f.setBoolean(this, Boolean.parseBoolean(value));
        } else if (type == double.class) {
            f.setDouble(this, Double.parseDouble(value));
        } else if (type == Color.class) {
            // Reads the 0xrrggbbaa form that get writes, e.g. 0xa0a0a04d for wallsColor.
            f.set(this, Color.valueOf(value));
        } else {
            f.set(this, value);
        }
    }
}
