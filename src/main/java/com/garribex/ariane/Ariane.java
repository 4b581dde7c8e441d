/*
 * Boots the JavaFX desktop application. launcher reads profiling flags and a file path from the
 * command line, then calls Application.launch, which in turn calls start. start loads the UI
 * strings and the main FXML layout, stores the root in the shared CoreContext singleton, wires its
 * main controller's key handlers, sizes and shows the window, and loads plugins. After that it
 * records the version in user preferences and starts two background threads, one initialising the
 * CUDA solvers and one loading declination data. stop saves the core context and shuts down the
 * builder context.
 */
package com.garribex.ariane;

import com.garribex.IGRF.Declination;
import com.garribex.cuda.CUDASolvers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import static com.garribex.types.Constant.PROFILING_CAVELIB;
import static com.garribex.types.Constant.PROFILING_CORE;
import static com.garribex.types.Constant.PROFILING_MAPTILE;

public final class Ariane extends Application {

  /**
   * Compared with the version stored in user preferences to tell when a new version runs for the
   * first time.
   */
  public static final String VERSION_NUMBER = "22.1.4";
  private static final String ARIANE_TITLE = "Ariane";
  private static final int STAGEMINHEIGHT = 650;
  private static final int STAGEMINWIDTH = 1024;
  private static final CoreContext core = CoreContext.getInstance();

  public static HostServices hostServices;

  public static String fileToLoad; // Utilisé pour charger le fichier via la ligne de commande.

  public static PluginContainer pluginContainer = new PluginContainer();

  public static ResourceBundle uiBundle;

  public static void launcher(String[] args) {

    /** POUR ACTIVER LES FLAGS DE PROFILING
     * Ajouter l'argument '-ProfileAll'
     * ou des options de profiling localisées
     */
    if (Arrays.asList(args).contains("-ProfileAll")) {
      PROFILING_CORE = true;
      PROFILING_CAVELIB = true;
      PROFILING_MAPTILE = true;
    }

    if (Arrays.asList(args).contains("-ProfileCore")) {
      PROFILING_CORE = true;
    }

    if (Arrays.asList(args).contains("-ProfileCaveLib")) {
      PROFILING_CAVELIB = true;
    }

    if (Arrays.asList(args).contains("-ProfileMapTile")) {
      PROFILING_MAPTILE = true;
    }

    if (args.length > 0) {
      // Any argument starting with "-Profile" is skipped, including unrecognised ones, so
      // ["-ProfileCore", "cave.tro"] gives "cave.tro"; if only flags are given, the result is
      // null.
      fileToLoad = Arrays.stream(args).filter(a -> !a.startsWith("-Profile")).findFirst().orElse(null);
    }

    Application.launch(args);
  }

  @Override
  public void start(Stage stage) throws Exception {

    hostServices = getHostServices();
    try (InputStream bundleStream = getClass().getResourceAsStream("/bundles/ui.properties")) {
      uiBundle = new PropertyResourceBundle(bundleStream);
    }
    Parent root = FXMLLoader.load(getClass().getResource("/fxml/Main.fxml"), uiBundle);
    core.root = root;

    Scene scene = new Scene(root);
    scene.setOnKeyPressed(core.mainController.onSceneKeyPressed());
    scene.setOnKeyReleased(core.mainController.onSceneKeyReleased());

    stage.setTitle(ARIANE_TITLE);
    // Fenêtre sans décoration, sauf sur Mac
    stage.initStyle(StageStyle.UNDECORATED);
    if (System.getProperty("os.name").contains("Mac")) {
      // This later call replaces the undecorated style set just above, so only Mac windows keep
      // their decorations.
      stage.initStyle(StageStyle.DECORATED);
    }
    stage.getIcons().add(new Image(getClass().getResource("/images/log128sepia.png").toExternalForm()));

    stage.setMinHeight(STAGEMINHEIGHT);
    stage.setMinWidth(STAGEMINWIDTH);
    stage.setScene(scene);

    // Pas de plein écran au démarrage sur Mac
    if (!System.getProperty("os.name").contains("Mac"))
      stage.setFullScreen(CoreContext.getInstance().settings.startFullScreenProperty().get());

    stage.show();
    pluginContainer.loadPlugins();

    // Show the "What's new" page once per new version
    final Preferences preferences = Preferences.userNodeForPackage(Ariane.class);
    final String VERSION_KEY = "VERSION_KEY";
    // A missing key returns the empty default, which differs from any version number, so the page
    // also opens on first install.
    String previousKnownVersion = preferences.get(VERSION_KEY, "");
    if (!previousKnownVersion.equals(VERSION_NUMBER)) {
      preferences.put(VERSION_KEY, VERSION_NUMBER);
      hostServices.showDocument("http://www.caveapp.example/whats-new");
    }

    // Cuda reste désactivé pendant l'initialisation, puis réactivé seulement si elle réussit.
    if (!core.settings.isCudaDisable()) {
      new Thread(() -> {
        try {
          core.settings.setCudaDisable(true);
          boolean success = CUDASolvers.initialize();
          if (success)
            core.settings.setCudaDisable(false);
        } catch (Exception ignored) {
          core.settings.setCudaDisable(true);
        }
        // Runs whether initialisation succeeded, failed or threw, so the displayed system info
        // reflects the final CUDA setting.
        core.mainController.setSystemInfo();
      }).start();
    }

    new Thread(() -> {
      Declination.loadGFCoefficients();
      try {
        Declination.loadCacheDeclinationCorrection();
      } catch (IOException e) {
        // If the correction cache cannot be read, it is reset; the coefficients were already
        // loaded above.
        Declination.resetCache();
        e.printStackTrace();
      }
    }).start();

  }

  @Override
  public void stop() throws Exception {
    super.stop();
    // Saves the core settings when the application closes, before the builder context is stopped.
    CoreContext.getInstance().save();
    BuilderContext.getInstance().shutdownNow();
  }

}
