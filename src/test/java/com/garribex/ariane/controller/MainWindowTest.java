package com.garribex.ariane.controller;

import com.garribex.ariane.Ariane;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.LicenseContext;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.licensing.License;
import com.garribex.stubs.LicenseServerStub;

import com.sun.net.httpserver.HttpServer;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.BitSet;
import java.util.PropertyResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Issue 9: the window built from Main.fxml as Ariane builds it opens the file given on the command line and draws its map.
 */
@SuppressWarnings("unchecked")
class MainWindowTest {

    private final CoreContext core = CoreContext.getInstance();

    @Test
    void windowOpensCommandLineFileAndDrawsItsMap(@TempDir Path dir) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
        Preferences prefs = Preferences.userNodeForPackage(License.class);
        byte[] storedLicence = prefs.getByteArray("LXAV42", null);
        HttpServer server = LicenseServerStub.start(0, Ariane.VERSION_NUMBER);
        System.setProperty("ariane.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        LicenseContext.getInstance().clearLicense();
        Stage[] stage = new Stage[1];
        try {
            // a start and a branching survey of 5 shots in two sections, saved as the program saves a .tml
            CaveFile cave = new CaveFile();
            cave.setCaveName("TESTCAVE");
            cave.setUnit("m");
            cave.addStation("S1", "Me", LocalDate.of(2020, 1, 1), "0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.RED,
                    0, 0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
            double[][] shots = {{0, 10, 1, 0}, {90, 8, 2, 1}, {180, 6, 2, 2}, {270, 5, 1, 1}, {45, 7, 3, 2}};
            for (int i = 0; i < shots.length; i++) {
                cave.addStation(i < 3 ? "S1" : "S2", "Me", LocalDate.of(2020, 1, 1), String.valueOf(i + 1), shots[i][0], shots[i][1], -1, shots[i][2],
                        (int) shots[i][3], -1, TypeShot.REAL.name(), Color.RED, 0, 0, 1, 1, 1, 1, "", ProfileType.VERTICAL.name(), false);
            }
            Path file = dir.resolve("test.tml");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
                zip.putNextEntry(new ZipEntry("Data.xml"));
                cave.saveTMLFile(zip, false, false, new BitSet());
                zip.closeEntry();
            }
            Ariane.fileToLoad = file.toString();

            // as Ariane.start: bundle, Main.fxml, root, scene with the key handlers
            onFx(() -> {
                Parent root = FXMLLoader.load(Ariane.class.getResource("/fxml/Main.fxml"),
                        new PropertyResourceBundle(Ariane.class.getResourceAsStream("/bundles/ui.properties")));
                core.root = root;
                Scene scene = new Scene(root);
                scene.setOnKeyPressed(core.mainController.onSceneKeyPressed());
                scene.setOnKeyReleased(core.mainController.onSceneKeyReleased());
                stage[0] = new Stage();
                stage[0].setScene(scene);
                stage[0].show();
                return null;
            });

            // the stand-in refuses the licence: the trial notice is acknowledged; then wait for the drawn stations and lines
            int[] drawn = waitForMap(6);
            assertEquals("TESTCAVE", core.mainCaveFile.getCaveName());
            assertEquals(6, core.mainCaveFile.getListStation().size());
            assertEquals(6, drawn[0], "one node per station");
            assertTrue(drawn[1] > 0, "survey lines drawn");
            assertTrue(onFx(() -> core.mainController.is3DMapActive() == Boolean.FALSE && stage[0].isShowing()));

            // the Data tab's section filter selects the survey lines of core.filterArray, and the map shows only them
            onFx(() -> {
                ((ChoiceBox<String>) core.root.lookup("#sectionFilterChoiceBox")).setValue("S2");
                core.dataTableController.updateFilterArray();
                core.mapController.drawMap();
                return null;
            });
            drawn = waitForMap(2);
            assertEquals("{4, 5}", core.filterArray.toString());
            assertTrue(core.dataFilteredProperty().get());
            assertEquals(2, drawn[0], "only the filtered stations");
        } finally {
            onFx(() -> {
                if (stage[0] != null) {
                    stage[0].close();
                }
                return null;
            });
            Ariane.fileToLoad = null;
            server.stop(0);
            LicenseContext.getInstance().clearLicense();
            if (storedLicence != null) {
                prefs.putByteArray("LXAV42", storedLicence);
            }
        }
    }

    // waits (acknowledging the trial notice) until the map shows the expected station count and some lines
    private int[] waitForMap(int stations) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        int[] drawn = {-1, 0};
        while (System.currentTimeMillis() < end && (drawn[0] != stations || drawn[1] == 0)) {
            Thread.sleep(200);
            onFx(() -> {
                Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane).toList()
                        .forEach(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire());
                drawn[0] = (int) nodes(core.mapController.drawPane).filter(n -> n.getId() != null && n.getId().startsWith("STATION")).count();
                drawn[1] = (int) nodes(core.mapController.drawPane).filter(n -> n instanceof Polyline && n.getId().contains("LINE")).count();
                return null;
            });
        }
        return drawn;
    }

    // every node under the draw pane (its layers are Groups)
    private static java.util.stream.Stream<Node> nodes(Node node) {
        return node instanceof Parent parent
                ? java.util.stream.Stream.concat(java.util.stream.Stream.of(node), parent.getChildrenUnmodifiable().stream().flatMap(MainWindowTest::nodes))
                : java.util.stream.Stream.of(node);
    }

    private static <T> T onFx(Callable<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get();
    }
}
