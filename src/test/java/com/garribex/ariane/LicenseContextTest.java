/*
 * Tests how licences and updates are handled, against a local HTTP server that LicenseServerStub
 * starts on a free port. Setup starts the JavaFX toolkit and keeps the bytes stored under the
 * preferences key LXAV42. It then points the ariane.licenseServer property at that port and puts
 * hand-built MainController and MapController objects into CoreContext. Those controllers carry
 * only the fields the licence code touches. Teardown writes the saved bytes back and restores the
 * previous controllers. Each licence call runs on the FX thread through onFx, which keeps pressing
 * OK on open dialogs until the call returns.
 */
package com.garribex.ariane;

import com.garribex.ariane.controller.MainController;
import com.garribex.ariane.controller.MapController;
import com.garribex.licensing.License;
import com.garribex.stubs.LicenseServerStub;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseContextTest {

    /**
     * The test reads the LXAV42 entry in this node before it runs and writes it back afterwards,
     * so a licence already stored on the machine survives the test run.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(License.class);
    /**
     * Stays null when nothing was stored, and restore then writes nothing back.
     */
    private static byte[] storedLicence;
    /**
     * Chosen once in setup, before the server URL is fixed; each test starts its own server on
     * this same port so that URL keeps working.
     */
    private static int port;
    private static MainController main;
    private static MainController previousMain;
    private static MapController previousMap;
    /**
     * Static, so a test can check after the licence calls that the two indicator nodes added by
     * mapControllerWithLicenseIndicator were removed.
     */
    private static final Pane MAP_PANE = new Pane();

    @BeforeAll
    static void pointAtStandIn() throws Exception {
        try {
            // Platform.startup throws IllegalStateException when another test class in the same
            // JVM has already started the toolkit, so that case is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // toolkit already running
        }
        // With implicit exit on, closing the last window (updateWindowShown closes them all) would
        // shut the toolkit down, and later runLater jobs would never run.
        Platform.setImplicitExit(false);
        storedLicence = PREFS.getByteArray("LXAV42", null);
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind it later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("ariane.licenseServer", "http://127.0.0.1:" + port + "/api/");
        LicenseContext.getInstance().clearLicense(); // no stored licence, and License built against the stand-in
        // CoreContext is a shared singleton, so the controllers already there are kept for restore
        // to put back for other test classes.
        previousMain = CoreContext.getInstance().mainController;
        previousMap = CoreContext.getInstance().mapController;
        // Built through onFx because these controllers create JavaFX controls, which belong on the
        // FX thread.
        main = onFx(LicenseContextTest::mainControllerWithTrialControls);
        CoreContext.getInstance().mainController = main;
        CoreContext.getInstance().mapController = onFx(LicenseContextTest::mapControllerWithLicenseIndicator);
    }

    @AfterAll
    static void restore() {
        LicenseContext.getInstance().clearLicense();
        if (storedLicence != null) {
            PREFS.putByteArray("LXAV42", storedLicence);
        }
        CoreContext.getInstance().mainController = previousMain;
        CoreContext.getInstance().mapController = previousMap;
    }

    // MainController.initLicense: refused by the server -> trial limits; later no server and no offline credit -> exit answer
    @Test
    void refusedLicenceGivesTrialLimitsAndNoServerWithoutCreditExits() throws Exception {
        LicenseContext license = LicenseContext.getInstance();
        // The server answers with the program's own version number; the assertions below expect it
        // to refuse the licence.
        HttpServer server = LicenseServerStub.start(port, Ariane.VERSION_NUMBER);
        try {
            // All three calls run in one FX job, so any dialog they open is answered by onFx's OK
            // loop; the answer from offlineBarrier is kept and returned after licenseBarrier runs.
            Optional<Boolean> online = onFx(() -> {
                license.getInstallToken();
                Optional<Boolean> answer = license.offlineBarrier();
                license.licenseBarrier();
                return answer;
            });
            // Optional.of(true) is taken as the server being reachable, even though the licence
            // was refused.
            assertEquals(Optional.of(true), online);
            // The trial limits are seen through the disabled Save button and export menu item.
            assertTrue(((Button) field(main, "saveButton")).isDisabled());
            assertTrue(((MenuItem) field(main, "exportCSVMenuItem")).isDisable());
            assertTrue(MAP_PANE.getChildren().isEmpty()); // licence indicator gone
        } finally {
            // stop(0) stops the server without delay, so nothing listens on the port for the check
            // after the finally block.
            server.stop(0);
        }
        // With no server and nothing stored, offlineBarrier is expected to give an empty Optional,
        // the exit answer named in the test's comment.
        assertEquals(Optional.empty(), onFx(license::offlineBarrier));
    }

    // UpdateContext.checkForUpdate opens the update window for a newer version only
    @Test
    void updateCheckOffersANewerVersionButNotTheSame() throws Exception {
        // 99.0.0 is above any real version number, so a window must appear; the same version as
        // the program must not open one.
        assertTrue(updateWindowShown("99.0.0"));
        assertFalse(updateWindowShown(Ariane.VERSION_NUMBER));
    }

    private static boolean updateWindowShown(String serverVersion) throws Exception {
        HttpServer server = LicenseServerStub.start(port, serverVersion);
        try {
            UpdateContext update = UpdateContext.getInstance();
            // Cleared so the polling below waits for this check's answer and not one left by the
            // previous call.
            update.latestVersion = null;
            update.checkForUpdate();
            // Polls at most 100 times, 100 ms apart, so it gives up after about 10 s; the
            // assertion after it reports the timeout.
            for (int i = 0; i < 100 && update.latestVersion == null; i++) {
                Thread.sleep(100);
            }
            assertEquals(serverVersion, update.latestVersion);
            // Leaves the FX thread time to open the update window after latestVersion has been
            // set.
            Thread.sleep(500);
            return onFx(() -> {
                boolean shown = false;
                // The window list is copied to an array because closing a window removes it from
                // the live list being walked.
                for (Window window : Window.getWindows().toArray(new Window[0])) {
                    // Any one showing window makes the result true, and every window is closed so
                    // the next call starts with none open.
                    shown |= window.isShowing();
                    ((Stage) window).close();
                }
                return shown;
            });
        } finally {
            server.stop(0);
        }
    }

    // the parts of the main view that setTrialLimits and the task display touch
    private static MainController mainControllerWithTrialControls() throws Exception {
        // The controller is made directly, without FXML, so its fields are filled one by one
        // through setField.
        MainController main = new MainController();
        BorderPane root = new BorderPane();
        // Creating the scene gives root a scene, as it has in the running program.
        new Scene(root);
        setField(main, "root", root);
        setField(main, "saveButton", new Button());
        setField(main, "saveAsButton", new Button());
        setField(main, "exportCSVMenuItem", new MenuItem());
        setField(main, "exportMAKMenuItem", new MenuItem());
        setField(main, "progressIndicator", new ProgressBar());
        setField(main, "taskNameLabel", new Label());
        setField(main, "memoryStateLabel", new Label());
        return main;
    }

    private static MapController mapControllerWithLicenseIndicator() throws Exception {
        MapController map = new MapController();
        MAP_PANE.getChildren().addAll(new ProgressIndicator(), new Label("Checking license..."));
        setField(map, "mainMapPane", MAP_PANE);
        setField(map, "loadingProgressIndicator", MAP_PANE.getChildren().get(0));
        setField(map, "checkingLicenseLabel", MAP_PANE.getChildren().get(1));
        return map;
    }

    // runs on the FX thread; every dialog it opens is answered with OK, as a user would
    private static <T> T onFx(Callable<T> job) throws Exception {
        // The future carries the job's result, or its exception, from the FX thread back to the
        // calling test thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Exception ex) {
                result.completeExceptionally(ex);
            }
        });
        // Every 200 ms another job presses OK on every open dialog. This works because showAndWait
        // runs a nested event loop, so queued runLater jobs still run while the first job is
        // blocked on a dialog.
        while (!result.isDone()) {
            Thread.sleep(200);
            Platform.runLater(() -> {
                // The windows are copied to an array because pressing OK closes the dialog, and
                // closing it changes the window list.
                for (Window window : Window.getWindows().toArray(new Window[0])) {
                    if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                        ((Button) ((DialogPane) window.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                    }
                }
            });
        }
        // If the job threw, get throws an ExecutionException that wraps the job's exception.
        return result.get();
    }

    /**
     * getDeclaredField searches only the runtime class itself, so a field inherited from a
     * superclass would not be found.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
