/*
 * Checks that PluginContainer.loadPlugins creates a plugin folder that does not exist and loads an
 * export plugin from a jar it finds there. The second test compiles SOURCE at run time with the
 * system Java compiler. It packs the class into a jar with a META-INF/services file that names it
 * under the Plugin interface, then calls the loaded plugin's export on a small CaveFile.
 */
package com.garribex.ariane;

import com.garribex.ariane.plugin.api.ExportPlugin;
import com.garribex.cavelib.CaveFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginContainerTest {

    /**
     * export writes the cave name, a semicolon and the size of the geo list, so a cave named Sac
     * Actun with an empty list gives "Sac Actun;0".
     */
    private static final String SOURCE = "package demo;\n"
            + "public class NameExport implements com.garribex.ariane.plugin.api.ExportPlugin {\n"
            + "  public String getName() { return \"Demo\"; }\n"
            + "  public void showSettings() { }\n"
            + "  public String getFileTypeName() { return \"Demo text\"; }\n"
            + "  public String[] getFileExtension() { return new String[] {\"*.demo\"}; }\n"
            + "  public void export(com.garribex.cavelib.CaveFile cave, java.util.List<?> geo, java.io.OutputStream out) throws java.io.IOException {\n"
            + "    out.write((cave.getCaveName() + \";\" + geo.size()).getBytes(java.nio.charset.StandardCharsets.UTF_8));\n"
            + "  }\n"
            + "}\n";

    // "Add a plugin..." copies the chosen jar into the Plugins folder: loading at start makes it when missing
    @Test
    void missingPluginsFolderIsMadeAtLoad(@TempDir Path dir) {
        PluginContainer container = new PluginContainer();
        // Neither folder exists yet in the fresh temporary directory, so both levels have to be
        // created by loadPlugins.
        container.pluginFolder = dir.resolve("Ariane/Plugins").toFile();
        container.loadPlugins();
        assertTrue(container.pluginFolder.isDirectory());
    }

    // a jar dropped into the Plugins folder is loaded and its export runs as MainController's export menu calls it
    @Test
    void exportPluginJarIsLoadedAndExports(@TempDir Path dir) throws Exception {
        Path source = dir.resolve("src/demo/NameExport.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SOURCE);
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // The class path is the location that holds ExportPlugin followed by the test class path,
        // so the compiled source can resolve both ExportPlugin and CaveFile.
        String classPath = new File(ExportPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + File.pathSeparator + System.getProperty("java.class.path");
        // run returns 0 on success; the three null arguments make it use the standard input,
        // output and error streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", classes.toString(), source.toString()));

        Path plugins = Files.createDirectories(dir.resolve("Plugins"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(plugins.resolve("demo.jar")))) {
            jar.putNextEntry(new JarEntry("demo/NameExport.class"));
            jar.write(Files.readAllBytes(classes.resolve("demo/NameExport.class")));
            // This is the ServiceLoader convention: the entry is named after the Plugin interface,
            // not ExportPlugin, and its line names the class that implements it.
            jar.putNextEntry(new JarEntry("META-INF/services/com.garribex.ariane.plugin.api.Plugin"));
            jar.write("demo.NameExport\n".getBytes(StandardCharsets.UTF_8));
        }

        PluginContainer container = new PluginContainer();
        container.pluginFolder = plugins.toFile();
        container.loadPlugins();

        // Exactly one plugin is expected in the export list, so the service entry is found and
        // sorted there.
        assertEquals(1, container.getExportPlugins().size());
        ExportPlugin plugin = container.getExportPlugins().get(0);
        assertEquals("Demo", plugin.getName());
        CaveFile cave = new CaveFile();
        cave.setCaveName("Sac Actun");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A new CaveFile is expected to have no geo coordinates, which is where the 0 in the
        // expected output comes from.
        plugin.export(cave, cave.getGeoCoordinateList(), out);
        assertEquals("Sac Actun;0", out.toString(StandardCharsets.UTF_8));
    }
}
