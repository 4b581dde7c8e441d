package com.garribex.ariane.plugin.api;

/**
 * Common supertype of the plugins found in the Plugins folder (declared as services of this interface in their jar).
 */
public interface Plugin {

    String getName();

    // opens the plugin's own settings dialog
    void showSettings();
}
