package com.garribex.ariane.plugin.api;

/**
 * A translation of the user interface; the activated one is remembered in the Preferences node of this class.
 */
public interface TranslationPlugin extends Plugin {
}
