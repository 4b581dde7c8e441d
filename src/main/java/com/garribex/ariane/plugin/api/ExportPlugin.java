package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.CaveFile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes the project and its geographic coordinates in a foreign format.
 */
public interface ExportPlugin extends Plugin {

    String getFileTypeName();

    // file-chooser patterns, e.g. "*.th"
    String[] getFileExtension();

    void export(CaveFile cave, List<?> geoCoordinates, OutputStream out) throws IOException;
}
