/*
 * Loads plugins from jar files and sorts them by the interfaces they implement. loadPlugins makes
 * sure the Plugins folder exists, builds one class loader over every jar in it, and walks the
 * Plugin service providers. Each provider it can create is added to the translation, export and
 * import lists that match its type. It then asks the main view, if it is already built, to refresh
 * its plugin menus. The getters hand out these lists, which later loadPlugins calls append to.
 */
package com.garribex.ariane;

import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.ariane.plugin.api.ImportPlugin;
import com.garribex.ariane.plugin.api.Plugin;
import com.garribex.ariane.plugin.api.TranslationPlugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plugins: jars in the Plugins folder of the program that declare their classes as services of Plugin
 * (META-INF/services/com.garribex.ariane.plugin.api.Plugin).
 */
public final class PluginContainer {

    /**
     * The Plugins folder directly under the program's root directory.
     */
    File pluginFolder = new File(com.garribex.types.Constant.ARIANE_ROOT_DIR + com.garribex.types.Constant.FILE_SEPARATOR + "Plugins");

    private final List<TranslationPlugin> translationPlugins = new ArrayList<>();
    private final List<ExportPlugin> exportPlugins = new ArrayList<>();
    private final List<ImportPlugin> importPlugins = new ArrayList<>();

    // loads every plugin jar, then lets the main view fill its plugin menus
    public void loadPlugins() {
        // the folder "Add plugin" copies jars into
        pluginFolder.mkdirs();
        // The extension test ignores case, so "Tool.JAR" is picked up too.
        File[] jars = pluginFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        // listFiles answers null when the folder cannot be listed, for example when mkdirs failed
        // or the path is a plain file; then nothing is loaded and the main view is not notified.
        if (jars == null) {
            return;
        }
        List<URL> urls = new ArrayList<>();
        for (File jar : jars) {
            try {
                urls.add(jar.toURI().toURL());
            } catch (MalformedURLException ex) {
                Logger.getLogger(PluginContainer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The program's own class loader is the parent, so plugin classes resolve the Plugin API
        // types to the program's copies and the instanceof tests below match them.
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), PluginContainer.class.getClassLoader());
        Iterator<Plugin> plugins = ServiceLoader.load(Plugin.class, loader).iterator();
        while (plugins.hasNext()) {
            // next() creates the provider and throws ServiceConfigurationError for a bad one;
            // catching it inside the loop logs that provider and goes on to the next.
            try {
                Plugin plugin = plugins.next();
                // Independent ifs rather than else-if: a plugin implementing several of these
                // interfaces lands in each matching list.
                if (plugin instanceof TranslationPlugin) {
                    translationPlugins.add((TranslationPlugin) plugin);
                }
                if (plugin instanceof ExportPlugin) {
                    exportPlugins.add((ExportPlugin) plugin);
                }
                if (plugin instanceof ImportPlugin) {
                    importPlugins.add((ImportPlugin) plugin);
                }
            } catch (ServiceConfigurationError ex) {
                Logger.getLogger(PluginContainer.class.getName()).log(Level.SEVERE, "plugin not loaded", ex);
            }
        }
        // mainController stays null until the main view's initialize has stored it; before then
        // the menu update is skipped.
        if (CoreContext.getInstance().mainController != null) {
            CoreContext.getInstance().mainController.updateUIforPlugin();
        }
    }

    /**
     * These getters return the live list, not a copy.
     */
    public List<TranslationPlugin> getTranslationPlugins() {
        return translationPlugins;
    }

    public List<ExportPlugin> getExportPlugins() {
        return exportPlugins;
    }

    public List<ImportPlugin> getImportPlugins() {
        return importPlugins;
    }
}
