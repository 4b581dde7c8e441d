package com.garribex.ariane.plugin.api;

import com.garribex.cavelib.CaveFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fills a fresh project from a foreign file.
 */
public interface ImportPlugin extends Plugin {

    String getFileTypeName();

    // file-chooser patterns, e.g. "*.th"
    String[] getFileExtension();

    void importFile(CaveFile target, InputStream in) throws IOException;
}
