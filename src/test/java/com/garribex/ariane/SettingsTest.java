/*
 * Writes one Settings object to a properties file in a temporary folder and reads it into a second
 * one, checking each saved value. It then calls loadDefaultSettings on the second object and
 * checks that the defaults reach a property already bound to it.
 */
package com.garribex.ariane;

import java.nio.file.Path;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsTest {

    // saved at exit, read at the next start; defaults come back into the same (bound) properties
    @Test
    void savedSettingsAreReadBackAndDefaultsReachBoundControls(@TempDir Path dir) {
        Settings settings = new Settings();
        // Pointing file at a temporary folder keeps the user's real settings file untouched.
        settings.file = dir.resolve("settings.properties").toFile();
        settings.lastFolder = "/caves";
        settings.uniColor = Color.web("#123456");
        settings.showGrid = true;
        settings.stationRadiusProperty().set(7.5);
        settings.setCudaDisable(true);
        settings.save();

        Settings read = new Settings();
        read.file = settings.file;
        read.load();
        assertEquals("/caves", read.lastFolder);
        assertEquals(Color.web("#123456"), read.uniColor);
        assertTrue(read.showGrid);
        assertEquals(7.5, read.getStationRadius());
        assertTrue(read.isCudaDisable());

        // toggle is bound both ways and set to true. It reads false after loadDefaultSettings only
        // if the defaults were written into the same property object; a new object would leave the
        // binding on the old one.
        BooleanProperty toggle = new SimpleBooleanProperty();
        toggle.bindBidirectional(read.uniColorModeProperty());
        toggle.set(true);
        read.loadDefaultSettings();
        assertFalse(toggle.get());
        assertFalse(read.isCudaDisable());
        assertEquals(System.getProperty("user.home"), read.lastFolder);
        // The defaults expected are: colour mode off, CUDA enabled, last folder set to the user's
        // home and station radius 3.
        assertEquals(3, read.getStationRadius());
    }
}
