/*
 * Drives the full main window loaded from Main.fxml through fourteen ordered tests. They share one
 * window, one CoreContext and one temporary folder, so each test starts from the state the
 * previous one left. Setup starts the toolkit, points the licence server property at a
 * LicenseServerStub server on a port the system picks, writes a survey file as Ariane.fileToLoad
 * and builds the scene as the program's start does. writeSurvey makes .tml files through CaveFile;
 * onFx runs work on the FX thread and blocks until it is done; waitForMap and waitForTasks poll,
 * with time limits, while drawing and background tasks run. Teardown closes the stage, stops the
 * server and writes back the saved licence bytes.
 */
package com.garribex.ariane.controller;

import com.garribex.OBJLib.NodeList;
import com.garribex.ariane.Ariane;
import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.LicenseContext;
import com.garribex.ariane.controller.utils.LoopCorrectionAlgorithm;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.licensing.License;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.stubs.LicenseServerStub;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.SubScene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The window built from Main.fxml as Ariane builds it opens the file given on the command line and draws its map;
 * the Data tab's filter, the Data Wizard and the loop panel's auto-close mode work in it.
 */
@SuppressWarnings("unchecked")
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    /**
     * Static, so every test writes into the same folder; test 4 counts the backup files in it.
     */
    @TempDir
    static Path dir;

    /**
     * The same singleton the application code fills while the FXML loads; the tests reach every
     * controller through it.
     */
    private static final CoreContext core = CoreContext.getInstance();
    private static final Preferences prefs = Preferences.userNodeForPackage(License.class);
    private static byte[] storedLicence;
    private static HttpServer server;
    private static ResourceBundle bundle;
    private static Stage stage;

    @BeforeAll
    static void openWindowWithCommandLineFile() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        Platform.setImplicitExit(false);
        storedLicence = prefs.getByteArray("LXAV42", null);
        // Port 0 lets the server pick a free port, which is read back from its address on the next
        // line.
        server = LicenseServerStub.start(0, Ariane.VERSION_NUMBER);
        System.setProperty("ariane.licenseServer", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
        LicenseContext.getInstance().clearLicense();

        // a start and a branching survey of 5 shots in two sections, saved as the program saves a .tml
        Path file = writeSurvey("test.tml", new double[][]{{0, 10, 1, 0}, {90, 8, 2, 1}, {180, 6, 2, 2}, {270, 5, 1, 1}, {45, 7, 3, 2}});
        // The window is expected to open this file at start, as it would open a path given on the
        // command line.
        Ariane.fileToLoad = file.toString();

        // as Ariane.start: bundle, Main.fxml, root, scene with the key handlers
        bundle = new PropertyResourceBundle(Ariane.class.getResourceAsStream("/bundles/ui.properties"));
        onFx(() -> {
            Parent root = FXMLLoader.load(Ariane.class.getResource("/fxml/Main.fxml"), bundle);
            core.root = root;
            Scene scene = new Scene(root);
            // core.mainController is used right after FXMLLoader.load, so loading Main.fxml is
            // expected to fill it.
            scene.setOnKeyPressed(core.mainController.onSceneKeyPressed());
            scene.setOnKeyReleased(core.mainController.onSceneKeyReleased());
            stage = new Stage();
            stage.setScene(scene);
            stage.show();
            return null;
        });
    }

    @AfterAll
    static void closeWindow() throws Exception {
        onFx(() -> {
            stage.close();
            return null;
        });
        // Cleared so a window built later in the same JVM does not open the file again.
        Ariane.fileToLoad = null;
        server.stop(0);
        LicenseContext.getInstance().clearLicense();
        if (storedLicence != null) {
            prefs.putByteArray("LXAV42", storedLicence);
        }
    }

    @Test
    @Order(1)
    void commandLineFileIsOpenedAndItsMapDrawn() throws Exception {
        // the stand-in refuses the licence: the trial notice is acknowledged while waiting for the drawn stations and lines
        int[] drawn = waitForMap(6);
        assertEquals("TESTCAVE", core.mainCaveFile.getCaveName());
        assertEquals(6, core.mainCaveFile.getListStation().size());
        assertEquals(6, drawn[0], "one node per station");
        assertTrue(drawn[1] > 0, "survey lines drawn");
        assertTrue(onFx(() -> core.mainController.is3DMapActive() == Boolean.FALSE && stage.isShowing()));

        // the Data tab's section filter selects the survey lines of core.filterArray, and the map shows only them
        onFx(() -> {
            ((ChoiceBox<String>) core.root.lookup("#sectionFilterChoiceBox")).setValue("S2");
            core.dataTableController.updateFilterArray();
            core.mapController.drawMap();
            return null;
        });
        drawn = waitForMap(2);
        // "{4, 5}" is the set printed in BitSet form: the two stations of section S2.
        assertEquals("{4, 5}", core.filterArray.toString());
        assertTrue(core.dataFilteredProperty().get());
        assertEquals(2, drawn[0], "only the filtered stations");
    }

    @Test
    @Order(2)
    void dataWizardDefinesANewProjectAndEntersItsFirstShot() throws Exception {
        onFx(() -> {
            // "New" on a project, confirmed
            core.mainController.loadEmptyProject();
            core.mainController.goToDataWizard();
            core.dataWizardController.resetDataWizardPane();
            ((TextField) core.root.lookup("#caveNameTextField")).setText("NEWCAVE");
            // (the aggregator view has a unitChoiceBox too)
            ((ChoiceBox<String>) core.root.lookup("#caveNameTextField").getParent().lookup("#unitChoiceBox")).getSelectionModel().select(0);
            button("wizard.define").fire();
            assertFalse(core.root.lookup("#shotPane").isDisabled());
            ((TextField) core.root.lookup("#toTextField")).setText("1");
            ((TextField) core.root.lookup("#lengthTextField")).setText("twelve");
            ((TextField) core.root.lookup("#azimutTextField")).setText("45");
            ((TextField) core.root.lookup("#depthTextField")).setText("3");
            // "twelve" does not parse as a length, so the first Add leaves the project empty; the
            // second Add, with 12, succeeds.
            button("wizard.addShot").fire(); // not a number: nothing is added
            assertFalse(core.mainCaveFile.hasData());
            ((TextField) core.root.lookup("#lengthTextField")).setText("12");
            button("wizard.addShot").fire();
            return null;
        });
        assertEquals("NEWCAVE", core.mainCaveFile.getCaveName());
        assertEquals("m", core.mainCaveFile.getUnit());
        // the first shot of an empty project starts from a START station
        assertEquals("[0 START -1, 1 REAL 0]", core.mainCaveFile.getSurveyData().stream()
                .map(s -> s.getName() + " " + s.getType() + " " + s.getFromID()).toList().toString());
        SurveyData shot = core.mainCaveFile.getSurveyData().get(1);
        assertEquals(12.0, shot.getLength());
        assertEquals(3.0, shot.getDepth());
        // Two stations are drawn: the START station and the new one.
        assertEquals(2, waitForMap(2)[0]);
        assertEquals("1", onFx(() -> ((TextField) core.root.lookup("#fromTextField")).getText()), "the next shot starts from the new station");
    }

    @Test
    @Order(3)
    void loopAutoCloseModeClosesTheLoopsOfALoadedSurvey() throws Exception {
        // a square whose last shot comes back near the start ("0*"): one loop
        Path file = writeSurvey("loop.tml", new double[][]{{0, 10, 1, 0}, {90, 10, 1, 1}, {180, 10, 1, 2}, {268, 10.5, 0.5, 3}});
        // the loop panel (out of the scene while closed)
        CheckBox autoClose = core.loopController.loopAutoCloseCheckBox;
        try {
            onFx(() -> {
                autoClose.setSelected(true);
                core.mainController.loadTMLFile(file.toFile());
                return null;
            });
            // Selecting the check box is expected to switch the setting on before the file loads.
            assertTrue(core.settings.isLoopAutoCloseMode());
            long end = System.currentTimeMillis() + 60_000;
            // allMatch is true on an empty list, so the wait also ends if no loop has been built;
            // the size check that follows catches that case.
            while (System.currentTimeMillis() < end && !core.mainCaveFile.listLoop.stream().allMatch(loop -> loop.closed)) {
                Thread.sleep(200);
            }
            assertEquals(1, core.mainCaveFile.listLoop.size());
            assertTrue(core.mainCaveFile.listLoop.get(0).closed);
            assertEquals(1, onFx(() -> ((ListView<?>) core.loopController.loopsPane.lookup("#loopsListView")).getItems().size()));
        } finally {
            // Unselected in finally so that later loads in the shared window do not close loops by
            // themselves.
            onFx(() -> {
                autoClose.setSelected(false);
                return null;
            });
        }
    }

    @Test
    @Order(4)
    void saveBehindTheTrialLimitsKeepsABackupAndWritesTheProject() throws Exception {
        // the trial limits disable Save; the handler behind it moves the file to <url><timestamp>.bak and writes the project again
        assertTrue(onFx(() -> core.root.lookup("#saveButton").isDisabled()));
        // The open file is still loop.tml from test 3.
        Path file = Path.of(core.mainCaveFile.url);
        // The private handler behind Save is called by reflection with a null event, getting past
        // the disabled button.
        Method save = MainController.class.getDeclaredMethod("onSaveFile", ActionEvent.class);
        save.setAccessible(true);
        onFx(() -> save.invoke(core.mainController, (Object) null));
        try (Stream<Path> files = Files.list(dir)) {
            // The pattern is the file name followed by 14 digits and .bak; exactly one match is
            // expected because this is the only save of that file in the folder.
            assertEquals(1, files.filter(p -> p.getFileName().toString().matches(file.getFileName() + "\\d{14}\\.bak")).count());
        }
        CaveFile saved = new CaveFile();
        // The .tml file is a zip, and writeSurvey puts the survey data in its first entry.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file.toFile()))) {
            in.getNextEntry();
            saved.loadTMLFile(in, false);
        }
        assertEquals(core.mainCaveFile.getSurveyData().size(), saved.getSurveyData().size());
    }

    @Test
    @Order(5)
    void profileTabBuildsTheDepthProfileAndExportsItAsSvg() throws Exception {
        Path file = writeSurvey("profile.tml", new double[][]{{0, 10, 1, 0}, {90, 8, 2, 1}, {180, 6, 2, 2}, {270, 5, 1, 1}, {45, 7, 3, 2}});
        onFx(() -> {
            core.mainController.loadTMLFile(file.toFile());
            return null;
        });
        waitForMap(6);
        onFx(() -> {
            button("profile.update").fire();
            return null;
        });
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end && onFx(() -> ((TitledPane) core.root.lookup("#profileChartPane")).getContent() == null)) {
            Thread.sleep(200);
        }
        ByteArrayOutputStream svg = new ByteArrayOutputStream();
        Locale locale = Locale.getDefault();
        // The default locale goes back in finally, so later String.format calls, such as the one
        // in test 9, use the usual locale.
        Locale.setDefault(Locale.FRANCE); // decimal comma: the points still read 10.00,1.00
        try {
            core.profileController.exportSVGFile(svg);
        } finally {
            Locale.setDefault(locale);
        }
        // S1 from the start (length 0, depth 0) then 10 m at depth 1, 8 m at depth 2, 6 m at depth 2; three polylines per series
        assertTrue(svg.toString().contains("points=\"0.00,0.00 0.00,0.00 10.00,1.00 18.00,2.00 24.00,2.00 \""), svg.toString());
        // Splitting on "<polyline" gives one more piece than there are matches, hence the minus
        // one.
        assertEquals(3 * core.profileController.listLineseries.size(), svg.toString().split("<polyline").length - 1);
    }

    @Test
    @Order(6)
    void aggregatorBuildsTheCheckedMembersIntoOneCave() throws Exception {
        Path agg = Files.createDirectories(dir.resolve("agg"));
        // a.tml holds stations 0, 1 and 2, and b.tml holds stations 0 and 1.
        writeSurvey("agg/a.tml", new double[][]{{0, 10, 1, 0}, {90, 8, 2, 1}});
        writeSurvey("agg/b.tml", new double[][]{{180, 6, 2, 0}});
        Files.writeString(agg.resolve("l.kml"), "<kml><Document><Placemark><LineString><coordinates>5,45,0 5.001,45,0</coordinates></LineString></Placemark></Document></kml>");
        Files.writeString(agg.resolve("m.obj"), "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        // The Closure element joins b's station 1 to a's station 2, which gives the "1-2 CLOSURE"
        // shot; Unit Feet is expected to give "ft".
        Files.writeString(agg.resolve("c.agr"), "<Aggregation><Unit>Feet</Unit><Member name=\":a.tml\" type=\"TML\"/><Member name=\":b.tml\" type=\"TML\"/>"
                + "<Member name=\":l.kml\" type=\"KML\"/><Member name=\":m.obj\" type=\"OBJ\"/><Closure startMember=\":a.tml\" startID=\"2\" leadMember=\":b.tml\" leadID=\"1\"/></Aggregation>");
        onFx(() -> {
            core.mainController.loadEmptyProject();
            AggregatorController.aggregation.load(agg.resolve("c.agr").toFile());
            core.aggregatorController.updateUI();
            button("aggregator.build").fire();
            return null;
        });
        long end = System.currentTimeMillis() + 30_000;
        // The wait needs both the aggregation flag and a NodeList overlay, the model built from
        // the OBJ member, because the two may finish at different times.
        while (System.currentTimeMillis() < end && !(core.mainCaveFile.isAggregation() && core.mapController.getOverlays().stream().anyMatch(o -> o instanceof NodeList))) {
            Thread.sleep(200);
        }
        // The cave name is expected to come from the aggregation file name c.agr.
        assertEquals("(AGG)-c", core.mainCaveFile.getCaveName());
        assertEquals("ft", core.mainCaveFile.getUnit());
        // 3 + 2 stations and the closure shot from b's station 1 onto a's station 2
        assertEquals("[0 START, 1 REAL, 2 REAL, 0 START, 1 REAL, 1-2 CLOSURE]", core.mainCaveFile.getSurveyData().stream()
                .map(s -> s.getName() + " " + s.getType()).toList().toString());
        assertTrue(core.mapController.getOverlays().stream().anyMatch(o -> o instanceof KMLLineStringGroup));
        // the OBJ member's model is drawn in the 3D view's world
        assertTrue(onFx(() -> {
            core.map3DController.drawMap3D();
            // Walks up from the OBJ overlay node to its topmost ancestor, which must be the root
            // of the SubScene held in the 3D pane.
            Node top = (Node) core.mapController.getOverlays().stream().filter(o -> o instanceof NodeList).findFirst().orElseThrow();
            while (top.getParent() != null) {
                top = top.getParent();
            }
            return top == ((SubScene) core.map3DController.map3DPane.getChildren().get(0)).getRoot();
        }));
    }

    @Test
    @Order(7)
    void mapIsFittedAfterEveryDrawTaskAndTheThresholdLegendSetsTheLevel() throws Exception {
        // The depths are 2, 6 and 10 over stations 0 to 3, which is why four stations are awaited.
        Path file = writeSurvey("map.tml", new double[][]{{0, 10, 2, 0}, {90, 10, 6, 1}, {180, 10, 10, 2}});
        MapController map = core.mapController;
        onFx(() -> {
            core.mainController.loadTMLFile(file.toFile());
            return null;
        });
        waitForMap(4);
        // The extra two seconds let the fit that follows every draw task run after the stations
        // first appear.
        Thread.sleep(2000);
        // the fit comes once every draw task has ended: each station keeps its on-screen radius
        assertTrue(onFx(() -> nodes(map.drawPane).filter(n -> n instanceof Circle && n.getId() != null && n.getId().startsWith("STATION"))
                .allMatch(c -> Math.abs(((Circle) c).getRadius() * map.getDisplayScale() - core.settings.getStationRadius()) < 1e-6)));
        // a click half-way down the threshold legend's scale sets the level half-way between the min and max depths
        double level = onFx(() -> {
            map.displayLinesColoredWithDepthThreshold();
            // The point is in the legend's own coordinates and is turned into scene coordinates
            // for the event.
            Point2D p = map.thresholdPane.localToScene(46, 110);
            // The arguments give a single primary click with no modifier keys and the primary
            // button down, marked as synthesized, with screen coordinates 0 and no pick result.
            Event.fireEvent(map.thresholdPane, new MouseEvent(MouseEvent.MOUSE_CLICKED, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return map.thresholdDepthLevel;
        });
        assertEquals((map.getMinDepth() + map.getMaxDepth()) / 2, level, 1e-6);
    }

    @Test
    @Order(8)
    void presentationModeShowsOnlyTheMapAndComesBack() throws Exception {
        // the toggle sits in the status bar, which presentation mode keeps
        ToggleButton toggle = (ToggleButton) core.root.lookup("#presentationModeCheckBox");
        BorderPane root = (BorderPane) core.root;
        onFx(() -> {
            // The map is shown first so that its pane is the one moved into the root's centre.
            core.mainController.goToMap();
            toggle.fire();
            return null;
        });
        // In presentation mode the top is gone, the map pane is the root's centre and the toggle
        // is still in the scene.
        assertTrue(onFx(() -> root.getTop() == null && root.getCenter() == core.mapController.mainMapPane && toggle.getScene() != null));
        onFx(() -> {
            toggle.fire();
            return null;
        });
        // The second press puts the top back and returns the map pane to the centre of
        // mainMapBorderPane.
        assertTrue(onFx(() -> root.getTop() != null && core.mapController.mainMapBorderPane.getCenter() == core.mapController.mainMapPane));
    }

    @Test
    @Order(9)
    void loopListShowsTheMisclosureItsTaskComputes() throws Exception {
        Path file = writeSurvey("loop-list.tml", new double[][]{{0, 10, 1, 0}, {90, 10, 1, 1}, {180, 10, 1, 2}, {268, 10.5, 0.5, 3}});
        onFx(() -> {
            core.mainController.loadTMLFile(file.toFile());
            return null;
        });
        // Waiting for the load tasks to end keeps them from rebuilding the loop list during the
        // steps below.
        waitForTasks();
        // rows drawn while the loops are new (0 %), as when the list is drawn before the loop-error task ends
        Method errorTask = BuilderContext.class.getDeclaredMethod("startFillLoopErrorPercentageTask");
        errorTask.setAccessible(true);
        onFx(() -> {
            // The click opens the loop panel and places it in the scene, so the layout step can
            // create its list cells.
            Event.fireEvent(core.displayToolController.loopsButtonPane, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            core.mainCaveFile.buildLoop();
            core.loopController.fillLoopList();
            layout();
            return errorTask.invoke(BuilderContext.getInstance());
        });
        waitForTasks();
        String row = onFx(() -> {
            layout();
            // Empty cells have null text, so the first non-null text is the first loop's row.
            return core.loopController.loopsPane.lookupAll(".list-cell").stream().map(c -> ((ListCell<?>) c).getText())
                    .filter(t -> t != null).findFirst().orElse("");
        });
        double error = core.mainCaveFile.listLoop.get(0).errorPercent;
        assertTrue(error > 0);
        assertTrue(row.contains(String.format("%.2f%%", error)), row);
    }

    @Test
    @Order(10)
    void statisticsAndReportCountTheClosureLegs() throws Exception {
        // 10 m and 8 m, then a 14 m closure leg from station 2 onto the start
        Path file = writeSurvey("closure.tml", new double[][]{{0, 10, 1, 0}, {90, 8, 2, 1}, {220, 14, 0, 2, 0}});
        onFx(() -> {
            core.mainController.loadTMLFile(file.toFile());
            return null;
        });
        waitForTasks();
        TabPane tabs = (TabPane) core.root.lookup("#mainTabPane");
        String statistics = onFx(() -> {
            // Tabs are picked by the label read from the bundle.
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> t.getText().equals(bundle.getString("tab.statistics"))).findFirst().orElseThrow());
            return ((Label) core.root.lookup("#statisticsLabel")).getText();
        });
        assertTrue(statistics.contains("Shots: 3") && statistics.contains("Surveyed length: 32.0"), statistics);
        onFx(() -> {
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> t.getText().equals(bundle.getString("tab.report"))).findFirst().orElseThrow());
            return null;
        });
        long end = System.currentTimeMillis() + 30_000;
        String report = "";
        // The report text is filled in later, so it is polled for up to 30 s until it contains
        // TOTAL.
        while (System.currentTimeMillis() < end && !report.contains("TOTAL")) {
            Thread.sleep(200);
            report = onFx(() -> ((TextArea) core.root.lookup("#reportTextArea")).getText());
        }
        assertTrue(report.contains("TOTAL 3 shots, 32.0"), report);
        onFx(() -> {
            // Going back to the map leaves the map tab showing for the tests that follow.
            core.mainController.goToMap();
            return null;
        });
    }

    @Test
    @Order(11)
    void videoWithoutLinksYetPlacesItsMapCursor() throws Exception {
        MapController map = core.mapController;
        try {
            onFx(() -> {
                // A video with no links yet is still expected to put a VIDEOCURSOR node on the
                // map.
                map.linkedVideo = new LinkedVideo("new.mp4");
                MainController.showLinkedVideo = true;
                map.displayLinkedVideo();
                return null;
            });
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end && onFx(() -> nodes(map.drawPane).noneMatch(n -> "VIDEOCURSOR".equals(n.getId())))) {
                Thread.sleep(200);
            }
            assertTrue(onFx(() -> nodes(map.drawPane).anyMatch(n -> "VIDEOCURSOR".equals(n.getId()))));
        } finally {
            // The static flag is reset in finally, because other tests share the class state.
            MainController.showLinkedVideo = false;
        }
    }

    @Test
    @Order(12)
    void confidenceZoneDrawsEachCellOnce() throws Exception {
        // the data layer the zone is drawn into is shown once the survey's data are ready (the map drawn at load comes before)
        waitForTasks();
        onFx(() -> {
            core.mapController.displayData();
            return null;
        });
        waitForTasks();
        onFx(() -> {
            BuilderContext.getInstance().startBuildDensityGraphTask(2, 4, 0.2, 0.2, 95, 0.5);
            return null;
        });
        List<String> cells = List.of();
        // The sleep is the loop's update step, so the query repeats every 200 ms for up to 30 s
        // until some cells appear.
        for (long end = System.currentTimeMillis() + 30_000; cells.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(200)) {
            cells = onFx(() -> nodes(core.mapController.drawPane).filter(n -> n.getId() != null && n.getId().contains("CONFIDENCEZONE"))
                    .map(n -> ((Rectangle) n).getX() + "," + ((Rectangle) n).getY()).toList());
        }
        assertTrue(cells.size() > 1, cells.toString());
        assertEquals(cells.size(), cells.stream().distinct().count());
    }

    // an import that fails (an SRV file with no fix and no shot) takes its task out of the status bar
    @Test
    @Order(13)
    void failedImportLeavesNoTaskBehind() throws Exception {
        waitForTasks();
        // An empty .srv file has no fix and no shot, so its import fails.
        File srv = Files.writeString(dir.resolve("empty.srv"), "").toFile();
        Method load = MainController.class.getDeclaredMethod("loadSRVFile", List.class);
        load.setAccessible(true);
        // An exception thrown by the import reaches onFx as an InvocationTargetException and fails
        // the test; the test expects the failure to be handled inside.
        onFx(() -> load.invoke(core.mainController, List.of(srv)));
        waitForTasks();
        // An empty task label means the failed task was taken out of the status bar.
        assertEquals("", onFx(() -> ((Label) core.root.lookup("#taskNameLabel")).getText()));
    }

    // Cancel (status bar) while the closures of a long survey are closed one by one: the closures left stay open
    @Test
    @Order(14)
    void cancelledLoopClosingLeavesTheRemainingClosuresOpen() throws Exception {
        CaveFile cave = new CaveFile();
        cave.setUnit("m");
        // Builds a chain of 2001 stations, C0 to C2000. Each hangs from the one before, with
        // azimut i*37 mod 360 and length 5, except the START station, which has length 0.
        for (int i = 0; i <= 2000; i++) {
            cave.addStation("S", "", LocalDate.of(2020, 1, 1), "C" + i, i * 37 % 360, i == 0 ? 0 : 5, -1, 0, i - 1, -1, (i == 0 ? TypeShot.START : TypeShot.REAL).name(),
                    Color.RED, 0, 0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        }
        // Adds closure shots for i = 2, 4, ... 2000, each from station i onto station i-2: 1000
        // closures, which give many loops.
        for (int i = 2; i <= 2000; i += 2) {
            cave.addStation("S", "", LocalDate.of(2020, 1, 1), "", 0, 5, -1, 0, i, i - 2, TypeShot.CLOSURE.name(), Color.RED, 0, 0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        }
        // Display data and loops are built before the task, so listLoop is already full when a
        // copy of it is passed in.
        cave.buildDisplayData(true);
        cave.buildLoop();
        String algorithm = core.settings.loopClosingAlgorithName;
        // UNIFORM is forced for this test, and the previous algorithm name goes back in finally.
        core.settings.loopClosingAlgorithName = LoopCorrectionAlgorithm.UNIFORM.name();
        try {
            onFx(() -> {
                core.mainCaveFile = cave;
                BuilderContext.getInstance().startCloseSelectedLoopTask(new ArrayList<>(cave.listLoop), false);
                return null;
            });
            // Polls every 5 ms until the first loop is closed, so Cancel arrives while the task is
            // still working.
            for (long end = System.currentTimeMillis() + 30_000; cave.listLoop.stream().noneMatch(loop -> loop.closed) && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
            }
            onFx(() -> {
                BuilderContext.getInstance().cancelTasks();
                return null;
            });
            long closed;
            // Counts the closed loops, waits a second and counts again, and ends once the count
            // stops changing, that is, once the task has stopped.
            do {
                closed = cave.listLoop.stream().filter(loop -> loop.closed).count();
                Thread.sleep(1000);
            } while (closed != cave.listLoop.stream().filter(loop -> loop.closed).count());
            // Fewer closed loops than loops in the list shows that Cancel stopped the work.
            assertTrue(closed < cave.listLoop.size(), closed + " of " + cave.listLoop.size());
        } finally {
            core.settings.loopClosingAlgorithName = algorithm;
        }
    }

    /**
     * The first check comes after a 500 ms sleep, so a task started just before the call has a
     * moment to enter the list; the wait ends after 60 s in any case.
     */
    private static void waitForTasks() throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        do {
            Thread.sleep(500);
        } while (System.currentTimeMillis() < end && !BuilderContext.getInstance().getTaskTextList().isEmpty());
    }

    private static void layout() {
        // Applying CSS and layout at once creates skins and list cells without waiting for the
        // next pulse.
        core.root.applyCss();
        core.root.layout();
    }

    // START "0" then one REAL shot per row {azimut, length, depth, from id[, closure-to id]}, the last named "0*" when it closes a loop
    private static Path writeSurvey(String name, double[][] shots) throws Exception {
        // Every file has START station "0" in section S1. Rows 0 to 2 go to S1 and later rows to
        // S2. A row's fifth value is the closure target, otherwise -1, and any file whose name
        // starts with "loop" gets "0*" as its last station.
        CaveFile cave = new CaveFile();
        cave.setCaveName("TESTCAVE");
        cave.setUnit("m");
        cave.addStation("S1", "Me", LocalDate.of(2020, 1, 1), "0", 0, 0, 0, 0, -1, -1, TypeShot.START.name(), Color.RED,
                0, 0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
        for (int i = 0; i < shots.length; i++) {
            String station = name.startsWith("loop") && i == shots.length - 1 ? "0*" : String.valueOf(i + 1);
            cave.addStation(i < 3 ? "S1" : "S2", "Me", LocalDate.of(2020, 1, 1), station, shots[i][0], shots[i][1], -1,
                    shots[i][2], (int) shots[i][3], shots[i].length > 4 ? (int) shots[i][4] : -1, TypeShot.REAL.name(), Color.RED, 0, 0, 1, 1, 1, 1, "", ProfileType.VERTICAL.name(), false);
        }
        Path file = dir.resolve(name);
        // The survey is written as the only entry, Data.xml, of a zip file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
            zip.putNextEntry(new ZipEntry("Data.xml"));
            cave.saveTMLFile(zip, false, false, new BitSet());
            zip.closeEntry();
        }
        return file;
    }

    // the button labelled with this bundle key
    private static Button button(String key) {
        // Returns the first Button whose text equals the bundle string; orElseThrow fails the test
        // when no button matches.
        return (Button) nodes(core.root).filter(n -> n instanceof Button b && bundle.getString(key).equals(b.getText())).findFirst().orElseThrow();
    }

    // waits (acknowledging the trial notice) until the map shows the expected station count and some lines
    private static int[] waitForMap(int stations) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        // The station count starts at -1 so the loop runs at least once; the second slot counts
        // polylines whose id contains LINE.
        int[] drawn = {-1, 0};
        // Stops once the exact station count and at least one line are seen, or after 60 s; the
        // caller checks the counts it gets back.
        while (System.currentTimeMillis() < end && (drawn[0] != stations || drawn[1] == 0)) {
            Thread.sleep(200);
            onFx(() -> {
                // The dialog windows are collected with toList first, because pressing OK closes
                // them and changes the window list.
                Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane).toList()
                        .forEach(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire());
                // A station node is one with Integer user data and an id starting with STATION.
                drawn[0] = (int) nodes(core.mapController.drawPane)
                        .filter(n -> n.getUserData() instanceof Integer && n.getId() != null && n.getId().startsWith("STATION")).count();
                drawn[1] = (int) nodes(core.mapController.drawPane).filter(n -> n instanceof Polyline && n.getId() != null && n.getId().contains("LINE")).count();
                return null;
            });
        }
        return drawn;
    }

    // a node and all its descendants
    private static Stream<Node> nodes(Node node) {
        // Walks the tree depth first, yielding each parent before its children.
        return node instanceof Parent parent
                ? Stream.concat(Stream.of(node), parent.getChildrenUnmodifiable().stream().flatMap(MainWindowTest::nodes))
                : Stream.of(node);
    }

    /**
     * Unlike waitForMap, this does not answer dialogs. It catches Throwable so that errors also
     * reach the caller through get.
     */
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
