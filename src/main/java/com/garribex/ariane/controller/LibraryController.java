/*
 * Keeps the project library table, where each row wraps a CaveFile and is identified by its file
 * path. Ticking a row's Show box starts a loading pass and a map redraw. addProject ignores paths
 * already listed. updateProjects starts one background task per row that is shown, not yet loaded
 * and not the main file. Each task parses the file, builds its display data and swaps the row's
 * CaveFile for the full one. On success the row is marked loaded and the map is redrawn; on
 * failure the error is only logged, so the row stays unloaded. Tasks are started and released
 * through BuilderContext.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.CaveFile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Pane;

/**
 * The project library panel: the projects opened so far; loaded and visible ones other than the main file are drawn in the map background.
 */
public final class LibraryController implements Initializable {

    /** A library entry: a light CaveFile (name, url, geocoding) replaced by the full project once it is loaded for display. */
    public static final class ProjectRow {
        /**
         * Replaced by the loading task with the fully loaded project; rows are told apart by its
         * url.
         */
        private CaveFile cavefile;
        /**
         * Set only after a successful load; together with visible it decides whether
         * updateProjects starts a load for this row.
         */
        private final BooleanProperty loaded = new SimpleBooleanProperty(false);
        private final BooleanProperty visible = new SimpleBooleanProperty(false);

        ProjectRow(CaveFile cavefile) {
            this.cavefile = cavefile;
        }

        public boolean isLoaded() {
            return loaded.get();
        }

        public boolean isVisible() {
            return visible.get();
        }

        public String getUrl() {
            return cavefile.url;
        }

        public CaveFile getCavefile() {
            return cavefile;
        }
    }

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML
    Pane projectsPane;
    @FXML
    TableView<ProjectRow> projectsTableView;
    @FXML
    private CheckBox showAtStartCheckBox;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.libraryController = this;
        TableColumn<ProjectRow, Boolean> visibleColumn = new TableColumn<>("Show");
        // The cell is bound to the row's own property, so ticking a box sets visible directly and
        // fires the listener added in addProject.
        visibleColumn.setCellValueFactory(cell -> cell.getValue().visible);
        visibleColumn.setCellFactory(CheckBoxTableCell.forTableColumn(visibleColumn));
        visibleColumn.setEditable(true);
        TableColumn<ProjectRow, String> nameColumn = new TableColumn<>("Project");
        nameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getCavefile().getCaveName()));
        TableColumn<ProjectRow, String> urlColumn = new TableColumn<>("File");
        urlColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().getUrl()));
        projectsTableView.getColumns().addAll(visibleColumn, nameColumn, urlColumn);
        projectsTableView.setEditable(true);
    }

    /** Registers a project (light entry, not displayed) unless the library already holds its file. */
    void addProject(CaveFile project) {
        // Duplicates are detected by exact url string equality.
        if (projectsTableView.getItems().stream().noneMatch(row -> row.getUrl().equals(project.url))) {
            ProjectRow row = new ProjectRow(project);
            // Fires on both ticking and unticking; unticking starts no load but still redraws the
            // map.
            row.visible.addListener((o, was, visible) -> {
                updateProjects();
                core.mapController.drawMap();
            });
            projectsTableView.getItems().add(row);
        }
    }

    /** Loads, in the background, the visible projects not loaded yet, then redraws the map. */
    void updateProjects() {
        // The main file is skipped because it is already the loaded project.
        projectsTableView.getItems().stream().filter(row -> row.isVisible() && !row.isLoaded() && !row.getUrl().equals(core.mainCaveFile.url))
                .forEach(this::startLoadProject);
        // Redraws the rows, whose name column reads from the CaveFile that a finished load may
        // have replaced.
        projectsTableView.refresh();
    }

    private void startLoadProject(ProjectRow row) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                CaveFile cave = new CaveFile();
                // A .tmlu file is read directly; any other extension is opened as a zip archive
                // and read from its first entry.
                boolean tmlu = row.getUrl().toLowerCase().endsWith(".tmlu");
                try (InputStream file = new FileInputStream(row.getUrl())) {
                    InputStream in = file;
                    if (!tmlu) {
                        ZipInputStream zip = new ZipInputStream(file);
                        // Moves the zip stream to the start of the first entry's data; the
                        // returned entry itself is not used.
                        zip.getNextEntry();
                        in = zip;
                    }
                    cave.loadTMLFile(in, tmlu);
                }
                // Copies the row's path into the new CaveFile, so the row still matches its
                // library url after the swap.
                cave.url = row.getUrl();
                cave.buildDisplayData(false);
                // The row's project is swapped only after parsing and display data both succeed;
                // an exception before this line leaves the light entry in place.
                row.cavefile = cave;
                return null;
            }
        };
        // Task handlers run on the JavaFX application thread, so the flag change and map redraw
        // happen there.
        task.setOnSucceeded(e -> {
            row.loaded.set(true);
            builder.removeTask(task);
            core.mapController.drawMap();
        });
        // A failed load is only logged; loaded stays false, so a later updateProjects pass with
        // the row still shown starts it again.
        task.setOnFailed(e -> {
            Logger.getLogger(LibraryController.class.getName()).log(Level.SEVERE, null, task.getException());
            builder.removeTask(task);
        });
        builder.executeTask(task, "LOADING PROJECT");
    }

    void updateUIMapFromSettings() {
        showAtStartCheckBox.setSelected(core.settings.isShowProjectLibraryAtStart());
    }

    @FXML
    private void onShowAtStart() {
        core.settings.showProjectLibraryAtStartProperty().set(showAtStartCheckBox.isSelected());
    }
}
