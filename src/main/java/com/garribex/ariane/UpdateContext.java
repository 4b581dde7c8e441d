/*
 * Checks whether a newer release exists and, if so, opens an update window. A lazily created
 * singleton builds a fresh background task on each checkForUpdate call and hands it to the builder
 * context to run. The task fetches the latest version from the license context, stores both
 * version strings in public fields, and compares them part by part. Whenever the task ends, it
 * removes itself from the builder.
 */
package com.garribex.ariane;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public final class UpdateContext {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile UpdateContext INSTANCE;
    private final CoreContext core;
    private final BuilderContext builder = BuilderContext.getInstance();

    public String currentVersion;
    public String latestVersion;

    private Task<Void> checkForUpdateTask;

    private UpdateContext() {
        core = CoreContext.getInstance();
    }

    public static UpdateContext getInstance() {

        if (INSTANCE == null) {
            synchronized (UpdateContext.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UpdateContext();
                }
            }
        }

        return INSTANCE;

    }

    /**
     * Each call replaces checkForUpdateTask with a new task, because a Task object can run only
     * once.
     */
    public void checkForUpdate() {
        initCheckForUpdateTask();
        builder.executeTask(checkForUpdateTask, "Checking for Updates");
    }

    private void initCheckForUpdateTask() { checkForUpdateTask = new updateCheckTask(); }

    private class updateCheckTask extends Task<Void> {

        @Override
        public Void call() {

            // Every quote becomes a space, and trim then strips the edge ones, so a quoted "1.4.2"
            // becomes 1.4.2.
            String latestVersion = LicenseContext.getInstance().getLatestVersion().replace('"', ' ').trim();
            UpdateContext.this.latestVersion = latestVersion;

            // Mapping dots to semicolons before splitting avoids escaping the regex dot.
            String[] online_versions = latestVersion.replace('.' , ';').split(";"); // x;y;z
            String currentVersion = getCurrentVersion().replace('"', ' ').trim();
            UpdateContext.this.currentVersion = currentVersion;

            String[] local_versions = currentVersion.replace('.' , ';').split(";");

            boolean updateAvailable = false;
            // Only the shorter length is compared, so 1.2 against 1.2.1 finds no update. For local
            // 1.5.0 against online 2.3.0, index 0 sets the flag and index 1 breaks with it still
            // set. A non-numeric part throws NumberFormatException, which ends in failed().
            for (int i = 0; i < Math.min(online_versions.length, local_versions.length); i++) {

                if (Integer.parseInt(local_versions[i]) > Integer.parseInt(online_versions[i])) {
                    break;
                }

                if (Integer.parseInt(local_versions[i]) < Integer.parseInt(online_versions[i])) {
                    updateAvailable = true;
                }

            }

            //Ouverture du Stage
            if (updateAvailable) {
                // Stage creation is queued with Platform.runLater, which runs it on the JavaFX
                // application thread.
                Platform.runLater(() -> {

                    try {
                        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/Update.fxml"));
                        Parent root = fxmlLoader.load();
                        Stage infoStage = new Stage();
                        infoStage.initStyle(StageStyle.DECORATED);
                        infoStage.setScene(new Scene(root));
                        infoStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/log32sepia.png")));
                        infoStage.show();
                    } catch (Exception ex) {
                        Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    }

                });
            }

            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            builder.removeTask(this);
        }

        @Override
        protected void failed() {
            super.failed();
            builder.removeTask(this);
            // The message is shown on the JavaFX thread. Fetch and parse errors both end here.
            Platform.runLater(() -> core.mainController.showMessage("ERROR CHECKING UPDATE"));
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            builder.removeTask(this);
        }

    }

    private String getCurrentVersion() {
        return Ariane.VERSION_NUMBER;
    }

}
