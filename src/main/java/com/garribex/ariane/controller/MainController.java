package com.garribex.ariane.controller;

import com.garribex.ariane.Ariane;
import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.LicenseContext;
import com.garribex.ariane.UpdateContext;
import com.garribex.ariane.controller.utils.GifSequenceWriter;
import com.garribex.ariane.controller.utils.UndoRedo;
import com.garribex.ariane.plugin.api.Plugin;
import com.garribex.ariane.plugin.api.TranslationPlugin;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cuda.CUDASolvers;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.SepiaTone;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.media.MediaView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.xml.bind.JAXBException;

public final class MainController implements Initializable {

    /**
     * Pixel width the left tab pane is pinned to, as both min and max, while the collapse tab is
     * selected; it is also added to a panel's minimum width when a panel opens.
     */
    private static final int LEFTTABPANEMINWIDTH = 22;
    /**
     * Pixels added for the split pane divider when the left pane width is turned into a divider
     * fraction, and when a panel's minimum width is computed.
     */
    private static final int SPLITPANE_DIVIDER_WIDTH = 4;
    /**
     * Length in pixels for the longer side of GIF frames: the snapshot scale is this value divided
     * by the larger of the map pane's width and height.
     */
    private static final int GIF_SNAPSHOTSIZE = 1024;
    private static final double GIF_DURATION = 10d;
    private static final double GIF_FPS_DEPTHTHR = 5.0;
    private static final double GIF_FPS_TIME = 2.0;
    /**
     * Largest divider fraction allowed, so the left panel can take at most half of the split
     * pane's width.
     */
    private static final double MAXSPLITPANEDIVIDER = 0.5d;

    /**
     * Shared singletons: core holds the current CaveFile, settings, filter array and the view
     * controllers; builder runs the background tasks and redraws; license and update are used only
     * during startup and in the license manager.
     */
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final UpdateContext update = UpdateContext.getInstance();
    private final LicenseContext license = LicenseContext.getInstance();

    /**
     * Single media view for linked video. Its border pane is moved as a whole between the 2D and
     * 3D map panes, so it is never a child of both.
     */
    MediaView mediaView = new MediaView();
    BorderPane videoBorderPane = new BorderPane();

    @FXML
    HBox filterTagHBox;
    @FXML
    Label filteredItemLabel;
    @FXML
    ToggleButton editModeCheckBox;
    @FXML
    ToggleButton presentationModeCheckBox;

    @FXML
    Slider linkedVideoTimeSlider;
    @FXML
    Label videoTimeLabel;
    @FXML
    Button playPauseLinkedVideoButton;
    @FXML
    SplitPane mainSplitPane;

    static boolean showLinkedVideo;
    static boolean showVideoLinkSets;
    @FXML
    private ToggleButton videoSoundToggleButton;
    @FXML
    private Menu pluginMenu;
    @FXML
    private Label satimageLevelInfoLabel;
    @FXML
    private Label satImageDownloadInfoLabel;
    @FXML
    private Tab complexProfileTab;
    @FXML
    private Tab collapseTab;
    @FXML
    private Tab aggregatorTab;
    @FXML
    private Tab dataMixerTab;
    @FXML
    private TabPane leftTabPane;
    @FXML
    private MenuButton exportMenuButton;
    @FXML
    private MenuButton importMenuButton;
    @FXML
    private HBox videoControlHBox;

    /**
     * Returns the text after the last dot, keeping its case, or "" when there is no dot;
     * "cave.v2.TMLU" gives "TMLU". Works on the whole string, and saveTML uses it on the saved
     * path.
     */
    private static String getFileExtension(String fname) {
        int index = fname.lastIndexOf(".");
        if (index == -1) {
            return "";
        } else {
            return fname.substring(index + 1);
        }
    }

    /**
     * Same rule applied to the file name alone, so dots in folder names are ignored; loadListFiles
     * upper-cases the result before matching it.
     */
    private static String getFileExtension(File file) {
        String fname = file.getName();
        int index = fname.lastIndexOf(".");
        if (index == -1) {
            return "";
        } else {
            return fname.substring(index + 1);
        }
    }

    public BorderPane getRoot() {
        return root;
    }

    /**
     * Replaces the project with an empty CaveFile before redrawing, so the rebuild, table reset
     * and header all read the empty file, then clears the maps and the undo history.
     */
    void loadEmptyProject() {
        core.mainCaveFile = new CaveFile();
        builder.rebuildRedraw();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();
        core.dataWizardController.resetDataWizard();
        core.resetFilterArrayToTrue();
        displayHeader();
        clearMaps();

        resetUndoRedo();
    }

    /**
     * Clears the UndoRedo history and disables both buttons; the next createUndo enables undo
     * again.
     */
    private void resetUndoRedo() {
        UndoRedo.reset();
        redoImageButton.setDisable(true);
        undoImageButton.setDisable(true);
    }

    @FXML
    private ReportController reportController;

    @FXML
    private StatisticsController statisticsController;

    @FXML
    private ProfileController profileController;

    @FXML
    private DataToolController dataToolController;

    @FXML
    private DataWizardController dataWizardController;

    @FXML
    private DataTableController dataTableController;

    @FXML
    private Map3DController map3DController;

    @FXML
    private MapController mapController;

    @FXML
    private AggregatorController aggregatorController;

    @FXML
    private DataMixerController dataMixerController;

    @FXML
    private ComplexProfileController complexProfileController;

    @FXML
    private Tab dataWizardTab;

    @FXML
    private Tab statisticsTab;

    @FXML
    private Tab reportTab;

    @FXML
    private Tab profileTab;

    @FXML
    private BorderPane root;

    @FXML
    private TabPane mainTabPane;

    @FXML
    private Tab mapTab;

    @FXML
    private Tab map3DTab;

    @FXML
    private Tab dataTab;

    @FXML
    private Label messageLabel;

    @FXML
    private AnchorPane headerPane;

    @FXML
    private Button saveButton;

    @FXML
    private Button saveAsButton;

    @FXML
    private Button undoImageButton;

    @FXML
    private Button redoImageButton;

    @FXML
    private MenuItem exportMAKMenuItem;

    @FXML
    private MenuItem exportCSVMenuItem;

    @FXML
    private Label taskNameLabel;

    @FXML
    private ProgressBar progressIndicator;

    @FXML
    private Button cancelTaskButton;

    @FXML
    private Label caveNameLabel;

    @FXML
    private Label unitLabel;

    @FXML
    private Label geocodeLabel;

    @FXML
    private Label azimuthTypeLabel;

    @FXML
    private ImageView minmaxImage;

    @FXML
    private HBox buttonContainer;

    @FXML
    private Label memoryStateLabel;

    @FXML
    private Tooltip fileNameTooltip;

    /**
     * Left tab shown before the current one; the left tab listener uses it to know whose divider
     * position to store when the selection changes.
     */
    private Tab formerSelectedLeftTab;

    /**
     * Divider fraction last used for each panel; -1 means the panel has never been opened, and the
     * listener then derives the position from the panel's preferred width.
     */
    private double aggregatorSplitPosition = -1;
    private double dataMixerSplitPosition = -1;
    private double complexProfileSplitPosition = -1;

    public MainController() {

    }

    /**
     * Drag state: a flag set on the first drag event, the mouse screen point at that moment and
     * the stage position or size then. The release handlers clear the flags so the next drag
     * starts over.
     */
    private boolean isResizingDragStarted = false;
    private boolean isHeaderDragStarted = false;
    private Point2D startTranslateHeaderPoint = new Point2D(0, 0);
    private Point2D startDragHeaderPoint = new Point2D(0, 0);
    private Point2D startDragResizePoint;
    private Point2D startTranslateResizePoint;

    /**
     * Guards against a second initialize call, which would otherwise add every listener and
     * binding again.
     */
    private boolean isInitialized = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        if (isInitialized) {
            return;
        }

        // The sub-controllers must be published in core before anything else here runs, since
        // updateUIFromSettings, the bindings and the later calls reach the views only through
        // core.
        core.reportController = this.reportController;
        core.mainController = this;
        core.statisticsController = this.statisticsController;
        core.profileController = this.profileController;
        core.dataToolController = this.dataToolController;
        core.dataWizardController = this.dataWizardController;
        core.dataTableController = this.dataTableController;
        core.map3DController = this.map3DController;
        core.mapController = this.mapController;
        core.aggregatorController = this.aggregatorController;
        core.dataMixerController = this.dataMixerController;
        core.complexProfileController = this.complexProfileController;

        // A fresh empty CaveFile exists before any view reads core.mainCaveFile.
        core.mainCaveFile = new CaveFile();

        // Application folders are created before initCacheSatellite lists the Cache folder below.
        initAppDirectories();

        updateUIFromSettings();

        memoryStateLabel.setOnMouseClicked(event -> {
            setSystemInfo();
        });

        mainTabPane.getStyleClass().add("floating");
        leftTabPane.getStyleClass().add("floating");

        // The task label and cancel button follow the progress bar's visibility, so showing or
        // hiding the progress bar shows or hides all three.
        taskNameLabel.visibleProperty().bind(progressIndicator.visibleProperty());
        cancelTaskButton.visibleProperty().bind(progressIndicator.visibleProperty());

        // Starts with no rows filtered out; the tab listener added next sends each tab change to
        // onSelectedTabChanged.
        core.resetFilterArrayToTrue();
        mainTabPane.getSelectionModel().selectedItemProperty().addListener(onSelectedTabChanged());

        // The filter tag appears only while core reports the data as filtered.
        filterTagHBox.visibleProperty().bind(core.dataFilteredProperty());

        // The listener is added before selecting the collapse tab, so it sets the collapsed layout
        // straight away, with divider 0 and the pane pinned to its minimum width.
        leftTabPane.getSelectionModel().selectedIndexProperty().addListener(getLeftTabPaneChangeListener());
        leftTabPane.getSelectionModel().select(collapseTab);
        leftTabPane.setMinWidth(LEFTTABPANEMINWIDTH);
        leftTabPane.setMaxWidth(LEFTTABPANEMINWIDTH);

        // The video control bar is visible exactly when the video pane is.
        videoControlHBox.visibleProperty().bind(videoBorderPane.visibleProperty());

        // The edit-mode panel of the 2D map is shown while the edit mode toggle is selected.
        core.mapController.editModeAnchorPane.visibleProperty().bind(editModeCheckBox.selectedProperty());

        // On resizing, the divider is recomputed so an open panel keeps its pixel width rather
        // than its fraction: left pane 300 px, split pane 1200 px gives (300 + 4) / 1200 ≈ 0.253.
        // With the collapse tab selected the divider stays at 0.
        mainSplitPane.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (collapseTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, 0);
            } else if (aggregatorTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, (leftTabPane.getWidth() + SPLITPANE_DIVIDER_WIDTH) / mainSplitPane.getWidth());
            } else if (dataMixerTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, (leftTabPane.getWidth() + SPLITPANE_DIVIDER_WIDTH) / mainSplitPane.getWidth());
            } else if (complexProfileTab.isSelected()) {
                mainSplitPane.setDividerPosition(0, (leftTabPane.getWidth() + SPLITPANE_DIVIDER_WIDTH) / mainSplitPane.getWidth());
            }
        });

        // Dragging or setting the divider beyond 0.5 is pulled back to 0.5; this also caps the
        // positions set by the left tab listener.
        mainSplitPane.getDividers().get(0).positionProperty()
                .addListener((observable, oldValue, newValue) -> {
                    if (newValue.doubleValue() > MAXSPLITPANEDIVIDER) {
                        mainSplitPane.setDividerPosition(0, MAXSPLITPANEDIVIDER);
                    }
                });

        // Stale satellite cache files are purged before the license check, which runs later on the
        // FX thread.
        initCacheSatellite();
        initLicense();

        // On macOS the custom window buttons are hidden.
        if (System.getProperty("os.name").contains("Mac")) {
            buttonContainer.setVisible(false);
        }

        // Without 3D support the 3D tab is removed, so the 3D branches of the tab listener and
        // presentation mode never match.
        if (!core.support3D) {
            mainTabPane.getTabs().remove(map3DTab);
        }

        // Precomputes the builder's arc cosine table before any data is loaded and drawn.
        builder.initACosTable();

        // The redraw controls stay disabled while the progress bar is visible, that is while a
        // task runs.
        core.displayToolController.redrawContainerVBox.disableProperty().bind(core.mainController.progressIndicator.visibleProperty());

        // Other components request an undo snapshot by raising this shared trigger; see
        // onCreateUndo.
        LinkProperties.createUndoTriggerProperty().addListener(onCreateUndo());

        // If the settings lock the action data pane, it opens with the station action pane
        // showing.
        if (core.settings.isActionDataPaneLock()) {
            core.actionPaneController.showStationActionPane();
        }

        setSystemInfo();

        // The video pane starts hidden. Its media view fills the 2D map pane's height and its
        // width less the edit-mode panel and a 40 px margin, for example 1200 - 200 - 40 = 960 px.
        videoBorderPane.setVisible(false);
        videoBorderPane.setCenter(mediaView);
        mediaView.fitWidthProperty().bind(core.mapController.mainMapPane
                        .widthProperty().subtract(core.mapController.editModeAnchorPane.widthProperty()).subtract(40d));
        mediaView.fitHeightProperty().bind(core.mapController.mainMapPane.heightProperty());
        // The video pane starts in the 2D map pane; a file given on the command line is loaded
        // last, once every view is wired.
        getVideoPanein2DMapPane();
        loadCommandLineFile();

        isInitialized = true;

    }

    /**
     * Key presses go to the 3D controller only when they target the main tab pane and the 3D tab
     * is selected; other keys are left alone.
     */
    public EventHandler<? super KeyEvent> onSceneKeyPressed() {
        return event -> {
            if (event.getTarget() == mainTabPane && map3DTab.isSelected()) {
                core.map3DController.onSceneKeyPressed(event);
            }
        };
    }

    /**
     * Reacts to the left tab index. Index 0 is handled as the collapsed state, and 1 to 3 open the
     * aggregator, data mixer and complex profile panels. Only the opened panel gets its content
     * node, the others are emptied. The divider position of the panel being left is stored, and
     * the new one restores its own.
     */
    private ChangeListener<Number> getLeftTabPaneChangeListener() {
        return (observable, oldValue, newValue) -> {
            int selectedLeftTab = newValue.intValue();

            switch (selectedLeftTab) {
                case 0 ->                 
                    {
                        // Collapsing removes the content of all three panels, so none of them
                        // stays in the scene graph.
                        aggregatorTab.setContent(null);
                        dataMixerTab.setContent(null);
                        complexProfileTab.setContent(null);

                        // The divider position of the panel being closed is saved before the
                        // divider moves to 0, so reopening that panel restores it.
                        if (formerSelectedLeftTab != null && formerSelectedLeftTab == aggregatorTab) {
                            aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == dataMixerTab) {
                            dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == complexProfileTab) {
                            complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                        }

                        // Divider at 0 and min width equal to max width pin the left pane to its
                        // tab strip.
                        mainSplitPane.setDividerPosition(0, 0d);
                        formerSelectedLeftTab = collapseTab;

                        leftTabPane.setMinWidth(LEFTTABPANEMINWIDTH);
                        leftTabPane.setMaxWidth(LEFTTABPANEMINWIDTH);
                    }
                case 1 ->                {
                        // Only the aggregator gets content; the other panels are emptied in case
                        // one of them was open.
                        aggregatorTab.setContent(core.aggregatorController.aggregatorAnchorPane);
                        dataMixerTab.setContent(null);
                        complexProfileTab.setContent(null);

                        if (formerSelectedLeftTab != null && formerSelectedLeftTab == aggregatorTab) {
                            aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == dataMixerTab) {
                            dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == complexProfileTab) {
                            complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                        }

                        // First opening uses preferred width over split pane width, for example
                        // 400 / 1600 = 0.25; later openings reuse the stored fraction.
                        mainSplitPane.setDividerPosition(0,
                                aggregatorSplitPosition == -1
                                ? (core.aggregatorController.aggregatorAnchorPane.getPrefWidth()) / mainSplitPane.getWidth() : aggregatorSplitPosition);
                        formerSelectedLeftTab = aggregatorTab;

                        // The minimum width keeps the whole panel, the tab strip and the divider
                        // visible, for example 250 + 22 + 4 = 276 px; a max width of -1 is
                        // JavaFX's computed size, which unpins the pane.
                        leftTabPane.setMinWidth(core.aggregatorController.aggregatorAnchorPane.getMinWidth() + LEFTTABPANEMINWIDTH + SPLITPANE_DIVIDER_WIDTH);
                        leftTabPane.setMaxWidth(-1);
                    }
                case 2 ->                {
                        aggregatorTab.setContent(null);
                        complexProfileTab.setContent(null);
                        // Same sequence as the aggregator case, using the data mixer pane and its
                        // stored position.
                        dataMixerTab.setContent(core.dataMixerController.dataMixerAnchorPane);

                        if (formerSelectedLeftTab != null && formerSelectedLeftTab == aggregatorTab) {
                            aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == dataMixerTab) {
                            dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == complexProfileTab) {
                            complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                        }

                        mainSplitPane.setDividerPosition(0,
                                dataMixerSplitPosition == -1
                                ? (core.dataMixerController.dataMixerAnchorPane.getPrefWidth()) / mainSplitPane.getWidth() : dataMixerSplitPosition);
                        formerSelectedLeftTab = dataMixerTab;

                        leftTabPane.setMinWidth(core.dataMixerController.dataMixerAnchorPane.getMinWidth() + LEFTTABPANEMINWIDTH + SPLITPANE_DIVIDER_WIDTH);
                        leftTabPane.setMaxWidth(-1);
                    }
                case 3 ->                {
                        aggregatorTab.setContent(null);
                        // Same sequence again, with the complex profile split pane obtained from
                        // its controller each time it is used.
                        complexProfileTab.setContent(core.complexProfileController.getComplexProfileSplitPane());
                        dataMixerTab.setContent(null);

                        if (formerSelectedLeftTab != null && formerSelectedLeftTab == aggregatorTab) {
                            aggregatorSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == dataMixerTab) {
                            dataMixerSplitPosition = mainSplitPane.getDividerPositions()[0];
                        } else if (formerSelectedLeftTab != null && formerSelectedLeftTab == complexProfileTab) {
                            complexProfileSplitPosition = mainSplitPane.getDividerPositions()[0];
                        }

                        mainSplitPane.setDividerPosition(0,
                                complexProfileSplitPosition == -1
                                ? (core.complexProfileController.getComplexProfileSplitPane().getPrefWidth()) / mainSplitPane.getWidth() : complexProfileSplitPosition);
                        formerSelectedLeftTab = complexProfileTab;

                        leftTabPane.setMinWidth(core.complexProfileController.getComplexProfileSplitPane().getMinWidth() + LEFTTABPANEMINWIDTH + SPLITPANE_DIVIDER_WIDTH);
                        leftTabPane.setMaxWidth(-1);
                    }
                // Any other index changes nothing.
                default -> {

                    }
            }
        };
    }

    /**
     * A path passed at startup is loaded in a later FX pulse through the same extension dispatch
     * as Open File. Errors are only logged.
     */
    private void loadCommandLineFile() {
        if (Ariane.fileToLoad != null) {
            Platform.runLater(() -> {
                try {
                    List<File> listFile = new ArrayList<>();
                    File file = new File(Ariane.fileToLoad);
                    listFile.add(file);
                    loadListFiles(listFile);
                } catch (Exception e) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, e);
                }
            });
        }
    }

    /**
     * Takes a snapshot when the trigger becomes true, then sets it back to false, so the next true
     * counts as a change and fires this listener again.
     */
    private ChangeListener<? super Boolean> onCreateUndo() {
        return (observable, oldValue, newValue) -> {
            if (newValue) {
                createUndo("");
                LinkProperties.setCreateUndoTrigger(false);
            }
        };
    }

    /**
     * mkdir creates only the last path element, so the root folder is made before its Cache
     * subfolder. Failures are not reported.
     */
    private void initAppDirectories() {
        File rootPath = new File(Constant.ARIANE_ROOT_DIR);
        if (!rootPath.exists()) {
            rootPath.mkdir();
        }

        File cachePath = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache");
        if (!cachePath.exists()) {
            cachePath.mkdir();
        }
    }

    /**
     * The loading indicator is shown first; the license checks then run in a later FX pulse, after
     * initialize has returned.
     */
    private void initLicense() {
        core.mapController.loadingProgressIndicator.setVisible(true);

        Platform.runLater(() -> {
            try {
                license.getInstallToken();

                // The three results of offlineBarrier: true checks the license and looks for
                // updates, empty quits the application, false skips both and keeps running.
                Optional<Boolean> onlineModeOptional = license.offlineBarrier();

                if (onlineModeOptional.isPresent() && onlineModeOptional.get()) {
                    license.licenseBarrier();
                    update.checkForUpdate();
                } else if (onlineModeOptional.isEmpty()) {
                    System.exit(0);
                }
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                //quit application
                System.exit(0);
            }
        });
    }

    /**
     * Deletes old files from the satellite cache. A missing folder makes listFiles return null,
     * and the loop is skipped.
     */
    private void initCacheSatellite() {
        File cacheFolder = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache");

        File[] listFile = cacheFolder.listFiles();

        if (listFile != null) {
            for (File file : listFile) {
                // purge cached files older than 30 days, except level-0 tiles
                if (LocalDate.now().toEpochDay() - TimeUnit.MILLISECONDS.toDays(file.lastModified()) > 30L && !file.getName().contains("-0")) {
                    // Age is measured in whole days since the epoch: a file last modified 31 days
                    // ago gives 31 > 30 and is deleted, one from 30 days ago is kept. Names
                    // containing "-0" are always kept.
                    file.delete();
                }
            }
        }
    }

    /**
     * Refreshes the header, clears the table view and rebuilds it from core.mainCaveFile; each
     * loader calls it once the new file is in place.
     */
    void initHeaderAndDataView() {
        displayHeader();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.buildMainCaveTableView();
    }

    /**
     * The data wizard is told the project is defined only when the cave name is non-empty and a
     * unit is set.
     */
    public void displayHeader() {
        core.dataWizardController.dataWizardProjectDefined((core.mainCaveFile.getCaveName() != null)
                && (!core.mainCaveFile.getCaveName().isEmpty())
                && (core.mainCaveFile.getUnit() != null));

        caveNameLabel.setText(core.mainCaveFile.getCaveName());

        // Shows "(magN)" when the file uses magnetic azimuths, otherwise "(geoN)".
        azimuthTypeLabel.setText(core.mainCaveFile.getUseMagneticAzimuth() ? "(magN)" : "(geoN)");

        // The unit is shown in parentheses, as "(" + unit + ")", only for a named project;
        // otherwise the label is cleared.
        if (core.mainCaveFile.getUnit() != null && core.mainCaveFile.getCaveName() != null && !core.mainCaveFile.getCaveName().isEmpty()) {
            unitLabel.setText("(" + core.mainCaveFile.getUnit() + ")");
        } else {
            unitLabel.setText("");
        }

        geocodeLabel.setText(core.mainCaveFile.getGeoCoding());
    }

    /**
     * Reapplies settings to the 2D and 3D map views; called at startup and after restoring default
     * settings.
     */
    private void updateUIFromSettings() {
        core.mapController.updateUIMapFromSettings();
        core.map3DController.updateUIMap3DFromSettings();
    }

    /**
     * Showing or hiding the progress bar also shows or hides the task label and cancel button
     * through their bindings, and refreshes the memory readout.
     */
    public void showProgressIndicator() {
        progressIndicator.setVisible(true);
        setSystemInfo();
    }

    public void hideProgressIndicator() {
        progressIndicator.setVisible(false);
        setSystemInfo();
    }

    /**
     * Memory values are bytes divided by 1024 * 1024, so 536870912 bytes shows as 512; %6.0f pads
     * each to six characters. Posted with runLater, so any thread may call it.
     */
    public void setSystemInfo() {
        Platform.runLater(() -> {
            memoryStateLabel.setText(String.format("%6.0f : %6.0f Mo ( %d cores )(%s)",
                    Runtime.getRuntime().totalMemory() / (1024 * 1024.0),
                    Runtime.getRuntime().maxMemory() / (1024 * 1024.0),
                    Runtime.getRuntime().availableProcessors(),
                    (CUDASolvers.useCUDA == true ? "-CUDA ON-" : "-CUDA OFF-")));
        });
    }

    /**
     * Unlike hideProgressIndicator, this also clears the task name and leaves the memory readout
     * as it is.
     */
    public void hideBusyIndicator() {
        taskNameLabel.setText("");
        progressIndicator.setVisible(false);
    }

    /**
     * Offers the supported formats and loads the selection. An undo snapshot of the current
     * project is taken before loading, and the loading itself is posted to a later FX pulse so
     * this handler returns first.
     */
    @FXML
    private void onOpenFile(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File");

        try {
            // The last folder is used only if it still exists. Errors while setting up the chooser
            // are logged, and the dialog opens anyway.
            File file = new File(core.settings.lastFolder);
            if (file.exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }

            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_TML_TMLU);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_AGGREGATION);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_DAT);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_XLSX);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_TRO);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_SRV);
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_WPJ);
        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }

        List<File> listFile = fileChooser.showOpenMultipleDialog(root.getScene().getWindow());

        // A cancelled dialog returns null and nothing changes.
        if (listFile == null || listFile.isEmpty()) {
            return;
        }

        if (Constant.PROFILING_CORE) {
            Profiling.startTimer();
        }

        createUndo("Open File");

        // The first file's folder becomes the starting folder for the next dialog.
        core.settings.lastFolder = listFile.get(0).getParent();

        Platform.runLater(() -> {
            loadListFiles(listFile);
        });
    }

    /**
     * Dispatches on the upper-cased extension of the first file only. An unknown or missing
     * extension matches no case and nothing happens. SRV is the only format that takes every
     * selected file; the others warn and open the first one.
     */
    private void loadListFiles(List<File> listFile) {
        switch (getFileExtension(listFile.get(0)).toUpperCase()) {
            // Both TML variants go through loadTMLFile. Any exception from it is logged and shown
            // as a load error.
            case "TML", "TMLU" -> {
                try {
                    if (Constant.PROFILING_CORE) {
                        Profiling.startClock("loadTMLFile");
                    }
                    alertOnlyOneFile(listFile);
                    loadTMLFile(listFile.get(0));

                    // Switches to the map tab and suggests a garbage collection after the previous
                    // project was replaced.
                    goToMap();
                    System.gc();

                    if (Constant.PROFILING_CORE) {
                        Profiling.getClock("loadTMLFile", "endLoad");
                    }

                } catch (Exception ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    
                    Alert alert = new Alert(AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
            }

            // DAT asks for the length unit before loading; only IOException is caught here.
            case "DAT" -> {
                try {
                    alertOnlyOneFile(listFile);
                    loadDATFile(listFile.get(0));

                    goToMap();
                } catch (IOException ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    Alert alert = new Alert(AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
            }

            case "TRO" -> {
                try {
                    alertOnlyOneFile(listFile);
                    loadTROFile(listFile.get(0));

                    goToMap();
                } catch (Exception ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    
                    Alert alert = new Alert(AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
            }

            // All selected SRV files go to a single background import task, so goToMap runs before
            // that task finishes.
            case "SRV" -> {
                try {                    
                    loadSRVFile(listFile);

                    goToMap();                    
                } catch (Exception ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    
                    Alert alert = new Alert(AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
            }

            case "WPJ" -> {
                try {
                    alertOnlyOneFile(listFile);
                    loadWPJFile(listFile.get(0));
                    
                    goToMap();
                } catch (Exception ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    
                    Alert alert = new Alert(AlertType.ERROR, "An error occured while loading the file.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                }
            }

            // Aggregation files load into the aggregator and open its left panel; the main project
            // is not touched, and exceptions are not caught here.
            case "AGR" -> {
                alertOnlyOneFile(listFile);
                AggregatorController.aggregation.load(listFile.get(0));
                core.aggregatorController.updateUI();
                goToAggregator();
            }

            case "XLSX" -> {
                try {
                    alertOnlyOneFile(listFile);
                    loadXLSXFile(listFile.get(0));
                    goToMap();
                } catch (Exception ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    
                    Alert alert = new Alert(AlertType.ERROR, "The Excel sheet is misformatted.");
                    alert.initModality(Modality.APPLICATION_MODAL);
                    alert.initOwner(root.getScene().getWindow());
                    alert.getDialogPane().setHeaderText(null);
                    alert.showAndWait();
                } finally {
                    // The builder's task list is cleaned after an XLSX load whether it succeeded
                    // or not.
                    builder.removeTask(null);
                }
            }
        }
    }

    /**
     * Selecting the aggregator tab runs the left tab listener, which attaches the panel and sets
     * the divider.
     */
    private void goToAggregator() {
        leftTabPane.getSelectionModel().select(aggregatorTab);
    }

    /**
     * Starts a metre-based project named after the file, for example "ARRAY.WPJ" becomes "ARRAY",
     * then runs the SRV import task the WPJ load sets up. Headers, library and redraw are
     * refreshed only when that task succeeds.
     */
    private void loadWPJFile(File file) {
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());
        core.mainCaveFile.setCaveName(file.getName().toUpperCase().replace(".WPJ", ""));

        // The import task is created first, with no file list, so the task handlers below can be
        // attached.
        core.mainCaveFile.initTaskImportSRVFiles(null);
        core.mainCaveFile.loadWPJFile(file);

        core.mainCaveFile.getImportSRVFilesTask().setOnSucceeded((WorkerStateEvent event) -> {
            event.consume();

            initHeaderAndDataView();
            // The imported project has no geocoding and no file path, so a later save asks for a
            // location.
            core.mainCaveFile.setGeoCoding("");
            core.mainCaveFile.url = null;

            CaveFile caveFileProject = new CaveFile();
            caveFileProject.setCaveName(core.mainCaveFile.getCaveName());
            caveFileProject.url = core.mainCaveFile.url;
            caveFileProject.isDisplayed = false;
            caveFileProject.setGeoCoding("");

            core.libraryController.updateProjects();

            postLoadActions();

            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
        });

        // Failure or cancellation drops the partial data and leaves an empty project.
        core.mainCaveFile.getImportSRVFilesTask().setOnFailed((WorkerStateEvent event) -> {
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            core.mainCaveFile = new CaveFile();
            event.consume();
        });

        core.mainCaveFile.getImportSRVFilesTask().setOnCancelled((WorkerStateEvent event) -> {
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            core.mainCaveFile = new CaveFile();
            event.consume();
        });

        // The label given here joins the progress label text through updateTaskText.
        builder.executeTask(core.mainCaveFile.getImportSRVFilesTask(), "IMPORTING SRV");
    }

    /**
     * Shows a warning only when more than one file was chosen; the caller then loads the first.
     */
    private void alertOnlyOneFile(List<File> listFile) {
        if (listFile.size() > 1) {
            Alert alert = new Alert(AlertType.WARNING, "Only first selected file will be opened.");
            alert.showAndWait();
        }
    }

    // the error shown when a file could not be loaded
    private void alertLoadError() {
        // Modal error owned by the main window; used by the TML fallbacks and plugin imports.
        Alert alert = new Alert(AlertType.ERROR, "An error occured while loading the file.");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * Loads an Excel survey synchronously and keeps its absolute path as the project url, then
     * refreshes the views.
     */
    private void loadXLSXFile(File file) {
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.loadXLSXFile(file);

        initHeaderAndDataView();
        core.mainCaveFile.setGeoCoding("");
        core.mainCaveFile.url = file.getAbsolutePath();

        CaveFile caveFileProject = new CaveFile();
        caveFileProject.setCaveName(core.mainCaveFile.getCaveName());
        caveFileProject.url = core.mainCaveFile.url;
        caveFileProject.isDisplayed = false;
        caveFileProject.setGeoCoding("");

        core.libraryController.updateProjects();

        postLoadActions();
    }

    /**
     * Imports every listed SRV file through one background task. The project is in metres, and
     * default wall import parameters are set before the task starts.
     */
    private void loadSRVFile(List<File> list) {
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());

        core.mainCaveFile.initTaskImportSRVFiles(list);

        core.mainCaveFile.setDefaultWallImportParameter();

        core.mainCaveFile.getImportSRVFilesTask().setOnSucceeded((WorkerStateEvent event) -> {
            event.consume();

            initHeaderAndDataView();
            core.mainCaveFile.setGeoCoding("");
            core.mainCaveFile.url = null;

            CaveFile caveFileProject = new CaveFile();
            caveFileProject.setCaveName(core.mainCaveFile.getCaveName());
            caveFileProject.url = core.mainCaveFile.url;
            caveFileProject.isDisplayed = false;
            caveFileProject.setGeoCoding("");

            core.libraryController.updateProjects();

            postLoadActions();

            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
        });

        core.mainCaveFile.getImportSRVFilesTask().setOnFailed((WorkerStateEvent event) -> {
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            core.mainCaveFile = new CaveFile();
            event.consume();
        });

        core.mainCaveFile.getImportSRVFilesTask().setOnCancelled((WorkerStateEvent event) -> {
            builder.removeTask(core.mainCaveFile.getImportSRVFilesTask());
            core.mainCaveFile = new CaveFile();
            event.consume();
        });

        builder.executeTask(core.mainCaveFile.getImportSRVFilesTask(), "IMPORTING SRV");
    }

    /**
     * TRO is loaded synchronously into a new metre-based project with no file path; exceptions
     * reach the caller, which shows the error.
     */
    private void loadTROFile(File file) throws Exception {
        core.mainCaveFile = new CaveFile();
        core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());

        core.mainCaveFile.loadTROFile(file);

        initHeaderAndDataView();
        core.mainCaveFile.setGeoCoding("");
        core.mainCaveFile.url = null;

        CaveFile caveFileProject = new CaveFile();
        caveFileProject.setCaveName(core.mainCaveFile.getCaveName());
        caveFileProject.url = core.mainCaveFile.url;
        caveFileProject.isDisplayed = false;
        caveFileProject.setGeoCoding("");

        core.libraryController.updateProjects();

        postLoadActions();
    }

    /**
     * Asks for the unit before parsing. NO or CLOSE selects metres; YES, or a dialog giving no
     * result, selects feet. The unit is set on the current core.mainCaveFile, which loadDATFile
     * then fills.
     */
    private void loadDATFile(File file) throws IOException {
        Alert alert = new Alert(AlertType.CONFIRMATION, "Click <YES> to use feet (ft) or <NO> to change to meter (m).", ButtonType.YES, ButtonType.NO);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);
        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && (result.get() == ButtonType.NO || result.get() == ButtonType.CLOSE)) {
            core.mainCaveFile.setUnit(Constant.METERUNIT.getSymbol());
        } else {
            core.mainCaveFile.setUnit(Constant.FEETUNIT.getSymbol());
        }

        core.mainCaveFile.loadDATFile(file);

        initHeaderAndDataView();
        core.mainCaveFile.setGeoCoding("");
        // The DAT path becomes the project path.
        core.mainCaveFile.url = file.getAbsolutePath();

        CaveFile caveFileProject = new CaveFile();
        caveFileProject.setCaveName(core.mainCaveFile.getCaveName());
        caveFileProject.url = core.mainCaveFile.url;
        caveFileProject.isDisplayed = false;
        caveFileProject.setGeoCoding("");

        core.libraryController.updateProjects();

        postLoadActions();
    }

    /**
     * Common end of every load: switches big-data mode for files with more survey rows than
     * LIMITBIGDATA, syncs the display toggles and 3D bindings, then redraws, and only after that
     * resets the filters and the data wizard. The profiling clocks are named after TML loading
     * whatever the format.
     */
    void postLoadActions() {
        builder.setBigDataMode(core.mainCaveFile.getSurveyData().size() > BuilderContext.LIMITBIGDATA);
        core.displayToolController.synchronizeDisplayToggleLabel();

        core.map3DController.updateBinding();

        builder.rebuildRedraw(true);
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("loadTMLFile", "rebuildRedraw");
        }

        core.dataTableController.resetDataFilters();
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("loadTMLFile", "resetDataFilters");
        }

        core.dataWizardController.resetDataWizard();
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("loadTMLFile", "resetDataWizard");
        }
    }

    /**
     * Tries the current TML reader first, which reads the file unzipped when its name ends with
     * lowercase ".tmlu". On IOException or JAXBException it falls back to the older v2 task; if
     * that cannot start, IllegalStateException goes to the caller.
     */
    void loadTMLFile(File reader) {
        // code for new TML format
        try {
            loadTMLV3(reader, reader.getName().endsWith(".tmlu"));
        } catch (IOException | JAXBException ex) { //assume the tml format is older
            try {
                loadTMLv2Old(reader);
            } catch (Exception ex1) {
                throw new IllegalStateException("TML not loaded", ex1);
            }

        } finally {
            // Whatever path was taken, the file name tooltip shows the project path when one is
            // set.
            if (core.mainCaveFile.url != null) {
                fileNameTooltip.setText(core.mainCaveFile.url);
            }
        }
    }

    /**
     * Reads the first zip entry of an older TML through a background task. The stream stays open
     * in core.mainCaveFile.inStream until one of the handlers closes it.
     */
    private void loadTMLv2Old(File reader) throws IOException {
        FileInputStream fins1 = new FileInputStream(reader.getPath());
        ZipInputStream in = new ZipInputStream(fins1);

        // Only the first entry is read, whatever its name.
        in.getNextEntry();

        core.mainCaveFile = new CaveFile();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();

        core.mainCaveFile.inStream = in;
        core.mainCaveFile.initTaskImportTMLFileV2();

        // Success closes the stream after the views are refreshed and finishes with
        // postLoadActions.
        core.mainCaveFile.getImportTMLv2FileTask().setOnSucceeded((WorkerStateEvent event) -> {
            event.consume();

            initHeaderAndDataView();
            core.libraryController.updateProjects();

            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
            }

            postLoadActions();
            builder.removeTask(core.mainCaveFile.getImportTMLv2FileTask());
        });

        // If the v2 reader fails, the file is tried once more as the "live" variant; an error
        // there is logged and shown.
        core.mainCaveFile.getImportTMLv2FileTask().setOnFailed((WorkerStateEvent event) -> {
            event.consume();

            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
            }

            builder.removeTask(core.mainCaveFile.getImportTMLv2FileTask());
            core.mainCaveFile = new CaveFile();

            try {
                loadTMLLive(reader);
            } catch (Exception ex1) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex1);
                alertLoadError();
            }
        });

        // Cancelling closes the stream and leaves an empty project, without a fallback.
        core.mainCaveFile.getImportTMLv2FileTask().setOnCancelled((WorkerStateEvent event) -> {
            event.consume();

            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
            }

            builder.removeTask(core.mainCaveFile.getImportTMLv2FileTask());
            core.mainCaveFile = new CaveFile();
        });

        builder.executeTask(core.mainCaveFile.getImportTMLv2FileTask(), "IMPORTING TML v2");
    }

    /**
     * Last fallback for TML, structured like the v2 loader with a different import task; a failure
     * logs the task's exception and shows the load error.
     */
    private void loadTMLLive(File reader) throws IOException {
        FileInputStream fins1 = new FileInputStream(reader.getPath());
        ZipInputStream in = new ZipInputStream(fins1);

        in.getNextEntry();

        core.mainCaveFile = new CaveFile();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();

        core.mainCaveFile.inStream = in;
        core.mainCaveFile.initTaskImportTMLLiveFile();

        core.mainCaveFile.getImportTMLFileTask().setOnSucceeded((WorkerStateEvent event) -> {
            event.consume();

            initHeaderAndDataView();
            core.libraryController.updateProjects();

            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
            }

            postLoadActions();
            builder.removeTask(core.mainCaveFile.getImportTMLFileTask());
        });

        core.mainCaveFile.getImportTMLFileTask().setOnFailed((WorkerStateEvent event) -> {
            event.consume();

            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
            }

            builder.removeTask(core.mainCaveFile.getImportTMLFileTask());
            core.mainCaveFile = new CaveFile();
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, event.getSource().getException());
            alertLoadError();
        });

        core.mainCaveFile.getImportTMLFileTask().setOnCancelled((WorkerStateEvent event) -> {
            event.consume();

            try {
                core.mainCaveFile.inStream.close();
            } catch (IOException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
            }

            builder.removeTask(core.mainCaveFile.getImportTMLFileTask());
            core.mainCaveFile = new CaveFile();
        });

        builder.executeTask(core.mainCaveFile.getImportTMLFileTask(), "IMPORTING TML v2");
    }

    /**
     * Synchronous load of a current-format TML: tmlu is read straight from the file, the zipped
     * form from its first entry, which saveTML writes as Data.xml.
     */
    private void loadTMLV3(File reader, boolean tmluFormat) throws IOException, JAXBException {
        InputStream inputStream;

        FileInputStream fileInputStream = new FileInputStream(reader.getPath());

        if (!tmluFormat) {
            ZipInputStream zipInputstream = new ZipInputStream(fileInputStream);
            zipInputstream.getNextEntry(); //positioning on first entry which is Data.xml -- hardcoded!!
            inputStream = zipInputstream;
        } else {
            inputStream = fileInputStream;
        }

        core.mainCaveFile = new CaveFile();

        // The file stream is closed even when parsing throws, and the exception reaches
        // loadTMLFile, which then tries the v2 reader.
        try {
            core.mainCaveFile.loadTMLFile(inputStream, tmluFormat);
        } finally {
            fileInputStream.close();
        }

        // All rows are visible again before the header, table and layers are refreshed from the
        // new file.
        core.resetFilterArrayToTrue();
        initHeaderAndDataView();
        core.layerController.syncWithFile();

        core.mainCaveFile.url = reader.getAbsolutePath();

        // An overlay image whose stored path is missing is looked up by name next to the TML file:
        // a project moved to another folder with plan.png beside it finds that plan.png.
        core.mainCaveFile.getOverlayElements().forEach(overlayElement -> {
            if (!Files.exists(Paths.get(overlayElement.getImagePath()))) {
                overlayElement.setImagePath(Paths.get(reader.getParent()).resolve(overlayElement.getImageName()).toString());
            }
        });

        // Constraint layers are checked and the overlay list refreshed once the image paths point
        // to existing files.
        core.mainCaveFile.validateConstraintLayer();

        core.cartoToolController.updateOverlayList();

        // A library entry is registered with the project's name and path; a null geocoding is
        // stored as "".
        CaveFile caveFileProject = new CaveFile();
        caveFileProject.setCaveName(core.mainCaveFile.getCaveName());
        caveFileProject.url = core.mainCaveFile.url;
        caveFileProject.isDisplayed = false;
        caveFileProject.setGeoCoding((core.mainCaveFile.getGeoCoding() == null) ? "" : core.mainCaveFile.getGeoCoding());

        core.libraryController.addProject(caveFileProject);

        core.libraryController.updateProjects();

        postLoadActions();
    }

    /**
     * Save As always shows the save dialog and writes the whole project, unfiltered.
     */
    @FXML
    private void onSaveAsFile(ActionEvent event) throws IOException {
        saveTMLFile(false);
    }

    /**
     * Chooses a path, forces the extension of the selected filter, records the folder and path,
     * backs up any existing file, then writes. With isFiltered true only the rows marked in
     * core.filterArray are passed as filtered.
     */
    private void saveTMLFile(boolean isFiltered) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save TML File");

        try {
            File file = new File(core.settings.lastFolder);
            if (file.exists()) {
                fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            }

            fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_TML, com.garribex.ariane.Constant.EXTFILTER_TMLU);
        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }

        // A project opened from a tmlu file preselects the tmlu filter.
        if (core.mainCaveFile.url != null && core.mainCaveFile.url.toLowerCase().endsWith(".tmlu")) {
            fileChooser.setSelectedExtensionFilter(com.garribex.ariane.Constant.EXTFILTER_TMLU);
        }

        File file = fileChooser.showSaveDialog(root.getScene().getWindow());

        if (file != null) {
            // For a filter pattern such as *.tmlu, substring(1) gives ".tmlu", and a name typed as
            // "survey" becomes "survey.tmlu".
            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            // The url is replaced before the backup and write, so both act on the new path.
            core.settings.lastFolder = file.getParent();
            core.mainCaveFile.url = file.getPath();
            createTimeStampedBackup();

            saveTML(isFiltered);
        }
    }

    /**
     * Writes to core.mainCaveFile.url. Opening the stream creates or truncates the file. A path
     * ending in lowercase "tmlu" is written uncompressed, any other path as a zip. Messages go
     * through runLater, so SaveTMLTask can call this off the FX thread.
     */
    private void saveTML(boolean isFiltered) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(core.mainCaveFile.url);

        if (getFileExtension(core.mainCaveFile.url).equals("tmlu")) {
            try {
                core.mainCaveFile.saveTMLFile(fileOutputStream, true, isFiltered, core.filterArray);
                Platform.runLater(() -> {
                    showMessage("PROJECT SAVED");
                });
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                Platform.runLater(() -> {
                    showMessage("ERROR ! NOT SAVED.");
                });
            } finally {
                fileOutputStream.close();
            }
        } else {
            // The zip holds a single entry, Data.xml, which the TML readers take as the first
            // entry.
            ZipOutputStream out = new ZipOutputStream(fileOutputStream);
            ZipEntry zipentry = new ZipEntry("Data.xml"); // Hardcoded !!
            out.putNextEntry(zipentry);

            try {
                core.mainCaveFile.saveTMLFile(out, false, isFiltered, core.filterArray);
                Platform.runLater(() -> {
                    showMessage("PROJECT SAVED");
                });
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                Platform.runLater(() -> {
                    showMessage("ERROR ! NOT SAVED.");
                });
            } finally {
                // The entry and the zip are closed even after a failure, which also closes the
                // file stream.
                out.closeEntry();
                out.close();
            }
        }
    }

    @FXML
    private void onSaveFile(ActionEvent event) throws IOException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save TML File");

        try {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_TML, com.garribex.ariane.Constant.EXTFILTER_TMLU);
        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }

        // With no path yet, the call goes to Save As, which asks for one; otherwise the current
        // file is backed up and overwritten with the full project.
        if (core.mainCaveFile.url == null) {
            onSaveAsFile(null);
            return;
        }

        createTimeStampedBackup();

        saveTML(false);

    }

    /**
     * Renames the current file to its name followed by a 14-digit timestamp and ".bak", e.g.
     * "cave.tml" + digits + ".bak". Files.move without options throws if a backup with that name
     * already exists, and the write is then skipped.
     */
    private void createTimeStampedBackup() throws IOException {
        String saveFile = core.mainCaveFile.url;
        String nowTimeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String backupFile = saveFile + nowTimeStamp + ".bak";

        Path originalPath = Paths.get(core.mainCaveFile.url);
        Path backupPath = Paths.get(backupFile);

        // A first save, with no file on disk yet, makes no backup.
        if (Files.exists(originalPath)) {
            Files.move(originalPath, backupPath);
        }
    }

    /**
     * Starts an empty project and opens the data wizard; confirmation is asked only when the
     * current project holds data, and Cancel keeps everything.
     */
    @FXML
    private void onNewFile(ActionEvent event) {
        if (core.mainCaveFile.hasData()) {
            Alert alert = new Alert(AlertType.CONFIRMATION, "This will discard current data.");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(root.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);

            alert.showAndWait()
                    .filter((ButtonType buttontype) -> buttontype == ButtonType.OK)
                    .ifPresent(buttontype -> {
                        loadEmptyProject();
                        System.gc();

                        mainTabPane.getSelectionModel().select(dataWizardTab);
                        core.dataWizardController.resetDataWizardPane();
                    });
        } else {
            loadEmptyProject();
            mainTabPane.getSelectionModel().select(dataWizardTab);
            core.dataWizardController.resetDataWizardPane();
            System.gc();
        }
    }

    /**
     * Adds a TML file's content to the current project; without data there is nothing to merge
     * into and an error is shown instead.
     */
    @FXML
    private void onMergeFile(ActionEvent event) {
        if (!core.mainCaveFile.hasData()) {
            Alert alert = new Alert(AlertType.ERROR, "No data to merge to.");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(root.getScene().getWindow());
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait();
            return;
        }

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open File");

        try {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
            fileChooser.getExtensionFilters().add(com.garribex.ariane.Constant.EXTFILTER_TML_TMLU);
        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }

        File file = fileChooser.showOpenDialog(root.getScene().getWindow());

        if (file != null) {
            // The undo snapshot comes before merging, so the merge can be undone.
            createUndo("Merge File");

            core.settings.lastFolder = file.getParent();

            try (FileInputStream fileInputStream = new FileInputStream(file.getPath())) {
                InputStream inputStream;

                // The name test, as in loadTMLFile, is case-sensitive: only a lowercase ".tmlu" is
                // read unzipped.
                if (!file.getName().endsWith(".tmlu")) {
                    ZipInputStream zipInputstream = new ZipInputStream(fileInputStream);
                    zipInputstream.getNextEntry(); //positioning on first entry which is Data.xml -- hardcoded!!
                    inputStream = zipInputstream;
                } else {
                    inputStream = fileInputStream;
                }

                core.mainCaveFile.mergeTMLFile(inputStream, null, null);

                // The correction list is emptied after merging, and the redraw happens before the
                // header and table refresh.
                core.mainCaveFile.getListCorrection().clear();

                postLoadActions();

                initHeaderAndDataView();
            } catch (IOException | JAXBException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                Alert alert = new Alert(AlertType.ERROR, "The file could not be merged. Make sure it is a TML file from Ariane v3");
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.initOwner(root.getScene().getWindow());
                alert.getDialogPane().setHeaderText(null);
                alert.showAndWait();
            }
        }
    }

    /**
     * Minimizes the main stage.
     */
    @FXML
    private void onCollapseWindow(ActionEvent event) {
        ((Stage) root.getScene().getWindow()).setIconified(true);
    }

    /**
     * Presentation mode moves the current map pane, 2D or 3D, from its border pane to the centre
     * of the root and removes the header; leaving the mode puts both back. On any other tab the
     * toggle changes nothing.
     */
    @FXML
    private void onPresentationModeAction(ActionEvent event) {
        if (presentationModeCheckBox.isSelected()) { // Presentation Mode
            if (mainTabPane.getSelectionModel().getSelectedItem() == mapTab) { //2DMap
                // The map pane is detached from its border pane before it becomes the root centre,
                // so it sits in a single slot.
                mapController.mainMapBorderPane.setCenter(null);
                root.setCenter(mapController.mainMapPane);
                root.setTop(null);
            } else if (mainTabPane.getSelectionModel().getSelectedItem() == map3DTab) { //3DMap

                map3DController.mainBorderPane.setCenter(null);
                root.setCenter(map3DController.map3DPane);
                root.setTop(null);
            }
        } else { // Normal Mode
            // Leaving the mode clears the root centre first, then puts the map pane back in its
            // border pane and the split pane and header back in the root.
            if (mainTabPane.getSelectionModel().getSelectedItem() == mapTab) { //2DMap
                root.setCenter(null);
                mapController.mainMapBorderPane.setCenter(mapController.mainMapPane);
                root.setCenter(mainSplitPane);
                root.setTop(headerPane);
            } else if (mainTabPane.getSelectionModel().getSelectedItem() == map3DTab) { //3DMap
                root.setCenter(null);
                map3DController.mainBorderPane.setCenter(map3DController.map3DPane);
                root.setCenter(mainSplitPane);
                root.setTop(headerPane);
            }
        }
    }

    /**
     * Exits the JavaFX platform after an OK confirmation.
     */
    @FXML
    private void onExitProgram(ActionEvent event) {
        Alert alert = new Alert(AlertType.CONFIRMATION, "Exit Ariane ?");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);

        alert.showAndWait()
                .filter((ButtonType buttontype) -> buttontype == ButtonType.OK)
                .ifPresent(buttontype -> {
                    Platform.exit();
                });

    }

    /**
     * A double-click on the header toggles full screen like the min/max button.
     */
    @FXML
    private void onHeaderMouseClicked(MouseEvent event) {
        if (event.getClickCount() == 2) {
            onMinMax(null);
        }
    }

    /**
     * Moves the window by the mouse offset since the drag began: start mouse at (100, 50), stage
     * at (200, 100), mouse now at (130, 60) puts the stage at (230, 110). Full screen ignores
     * drags.
     */
    @FXML
    private void onHeaderMouseDragged(MouseEvent event) {

        Stage stage = (Stage) root.getScene().getWindow();

        if (stage.isFullScreen()) {
            return;
        }

        // The start points are captured on the first drag event only; onHeaderMouseReleased clears
        // the flag for the next drag.
        if (!isHeaderDragStarted) {
            startDragHeaderPoint = new Point2D(event.getScreenX(), event.getScreenY());
            startTranslateHeaderPoint = new Point2D(stage.getX(), stage.getY());
            isHeaderDragStarted = true;
        }

        stage.setX(startTranslateHeaderPoint.getX() + (event.getScreenX() - startDragHeaderPoint.getX()));
        stage.setY(startTranslateHeaderPoint.getY() + (event.getScreenY() - startDragHeaderPoint.getY()));
    }

    /**
     * Resizes by the mouse offset from the size at drag start, never below the stage minimum: 800
     * px wide and dragged 50 px left gives 750 unless the minimum is larger.
     */
    @FXML
    private void onResizeMouseDragged(MouseEvent event) {
        Stage stage = (Stage) root.getScene().getWindow();

        if (stage.isFullScreen()) {
            return;
        }

        if (!isResizingDragStarted) {
            startDragResizePoint = new Point2D(event.getScreenX(), event.getScreenY());
            startTranslateResizePoint = new Point2D(stage.getWidth(), stage.getHeight());
            isResizingDragStarted = true;
        }

        stage.setWidth(Math.max(startTranslateResizePoint.getX() + (event.getScreenX() - startDragResizePoint.getX()), stage.getMinWidth()));
        stage.setHeight(Math.max(startTranslateResizePoint.getY() + (event.getScreenY() - startDragResizePoint.getY()), stage.getMinHeight()));

        // The map panels and background are laid out again after every resize step.
        core.mapController.repositionMapAnnexePanes();
        core.mapController.displayBackground();
    }

    /**
     * Ends the resize drag, so the next drag captures new start values.
     */
    @FXML
    private void onResizeMouseReleased(MouseEvent event) {
        isResizingDragStarted = false;
    }

    @FXML
    private void onHeaderMouseReleased(MouseEvent event) {
        isHeaderDragStarted = false;
    }

    /**
     * Toggles full screen and swaps the button icon; leaving full screen re-lays out the map like
     * maximizeWindow does on entry.
     */
    @FXML
    private void onMinMax(ActionEvent event) {

        Stage stage = (Stage) root.getScene().getWindow();

        if (stage.isFullScreen()) {
            minmaxImage.setImage(new Image(getClass().getResourceAsStream("/images/maximize.png")));
            ((Stage) root.getScene().getWindow()).setFullScreen(false);
            core.mapController.repositionMapAnnexePanes();
            core.mapController.displayBackground();
        } else {
            maximizeWindow();
        }
    }

    private void maximizeWindow() {
        minmaxImage.setImage(new Image(getClass().getResourceAsStream("/images/minimize.png")));
        ((Stage) root.getScene().getWindow()).setFullScreen(true);
        core.mapController.repositionMapAnnexePanes();
        core.mapController.displayBackground();
    }

    /**
     * Selecting the map tab runs the tab listener, which moves the video pane into the 2D map.
     */
    void goToMap() {
        mainTabPane.getSelectionModel().select(mapTab);
    }

    /**
     * Asks the builder to cancel running tasks; errors are only logged.
     */
    @FXML
    private void onCancelTask() {
        try {
            builder.cancelTasks();
        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Fades the message in over 0.5 s; when that finishes, messageDisplayedEventHandler fades it
     * out over 4 s, so every message disappears by itself.
     */
    public void showMessage(String message) {
        messageLabel.setText(message);

        FadeTransition fadeInTransition = new FadeTransition(Duration.seconds(0.5), messageLabel);
        fadeInTransition.setFromValue(0.0);
        fadeInTransition.setToValue(1.0f);
        fadeInTransition.setCycleCount(1);
        fadeInTransition.setAutoReverse(false);
        fadeInTransition.setOnFinished(messageDisplayedEventHandler());
        fadeInTransition.play();
    }

    /**
     * Sets the text with no fade, so it stays until the next message replaces it, as used during
     * GIF export.
     */
    private void showFixedMessage(String message) {
        messageLabel.setText(message);
    }

    private EventHandler<ActionEvent> messageDisplayedEventHandler() {
        return event -> {
            FadeTransition fadeOutTransition = new FadeTransition(Duration.seconds(4), messageLabel);
            fadeOutTransition.setFromValue(1.0);
            fadeOutTransition.setToValue(0.0);
            fadeOutTransition.setCycleCount(1);
            fadeOutTransition.setAutoReverse(false);
            fadeOutTransition.play();
            event.consume();
        };
    }

    /**
     * Work done only when a tab is selected: the 3D tab sets its far clip, redraws if the builder
     * says it must and takes the video pane; the 2D map takes the video pane back; report,
     * statistics and profile are built on demand.
     */
    private ChangeListener<Tab> onSelectedTabChanged() {
        return (observable, oldValue, newValue) -> {

            if (newValue.equals(map3DTab)) {
                core.map3DController.setFarClip();
                if (builder.isNeed3DDraw()) {
                    core.map3DController.drawMap3D();
                }
                getVideoPanein3DMapPane();

            } else if (newValue.equals(mapTab)) {
                getVideoPanein2DMapPane();

            } else if (newValue.equals(reportTab)) {
                core.reportController.startBuildReport();

            } else if (newValue.equals(statisticsTab)) {
                core.statisticsController.updateStatistics();

            } else if (newValue.equals(profileTab)) {
                builder.startProfileBuildTask();

            } else if (newValue.equals(dataWizardTab) && core.dataWizardController.needFillSectionChoiceBox) {
                core.dataWizardController.fillSectionChoiceBox();
            }
        };
    }

    /**
     * Moves the video pane into the 2D map, at index 0 so it is drawn beneath the other children.
     * The contains check stops a second add, which JavaFX refuses for a node that is already a
     * child.
     */
    private void getVideoPanein2DMapPane() {
        if (core.map3DController.map3DPane.getChildren().remove(videoBorderPane)) {
            core.mapController.mainMapPane.getChildren().add(0, videoBorderPane);            
        } else if (!core.mapController.mainMapPane.getChildren().contains(videoBorderPane)) {
            core.mapController.mainMapPane.getChildren().add(0, videoBorderPane);                
        }
    }

    /**
     * Mirror of the 2D move, also refreshing the 3D background after the pane is added.
     */
    private void getVideoPanein3DMapPane() {
        if (core.mapController.mainMapPane.getChildren().remove(videoBorderPane)) {
            core.map3DController.map3DPane.getChildren().add(0, videoBorderPane);
            core.map3DController.updateBackground3D();
        } else if (!core.map3DController.map3DPane.getChildren().contains(videoBorderPane)) {
            core.map3DController.map3DPane.getChildren().add(0, videoBorderPane);
            core.map3DController.updateBackground3D();
        }
    }

    /**
     * Pushes a snapshot of the current project onto the undo history; an empty project takes none.
     * A new action follows the snapshot, so the redo button is disabled and undo enabled. The
     * topic text is not used here.
     */
    public void createUndo(String topic) {
        if (!core.mainCaveFile.hasData()) {
            return;
        }

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("createUndo");
        }

        UndoRedo.setPresentStateSaved(false);
        UndoRedo.addAction(core.mainCaveFile);

        undoImageButton.setDisable(false);
        redoImageButton.setDisable(true);

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("createUndo", "end");
        }
    }

    /**
     * Restores the previous snapshot into core.mainCaveFile. When unDo returns false, undo is
     * disabled; redo is enabled in both cases. The views are then rebuilt from the restored file.
     */
    @FXML
    private void onUndo(ActionEvent event) {
        if (!UndoRedo.unDo(core.mainCaveFile)) {
            undoImageButton.setDisable(true);
            redoImageButton.setDisable(false);
        } else {
            redoImageButton.setDisable(false);
        }

        initHeaderAndDataView();

        // With the control point or constraint tool active, the restored file's editable control
        // points are reactivated on the current layer.
        if (core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR
                || core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT) {
            core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
        }

        builder.rebuildRedraw();
        core.dataTableController.resetDataFilters();

    }

    /**
     * Mirror of onUndo: a false result from reDo disables redo, and undo is enabled in both cases.
     */
    @FXML
    private void onRedo() {
        if (!UndoRedo.reDo(core.mainCaveFile)) {
            redoImageButton.setDisable(true);
            undoImageButton.setDisable(false);
        } else {
            undoImageButton.setDisable(false);
        }

        initHeaderAndDataView();

        if (core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR
                || core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT) {
            core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
        }

        builder.rebuildRedraw();
        core.dataTableController.resetDataFilters();
    }

    /**
     * Exports the filtered project as SVG, adding ".svg" or the filter's pattern extension when
     * the name lacks it, limited to the map's relative bounding box; width is max X minus min X,
     * for example 350 - 50 = 300.
     */
    @FXML
    private void onExportSVG(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save SVG File");

        File file = new File(core.settings.lastFolder);
        if (file.exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }

        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_SVG);
        file = fileChooser.showSaveDialog(root.getScene().getWindow());

        if (file != null) {

            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // With display settings, stroke and station radius are divided by the map's
                // display scale: stroke 2 at scale 4 is written as 0.5.
                if (core.settings.isExportUseDisplaySettings()) {

                    core.mainCaveFile.exportSVGFile(fileOutputStream, core.filterArray, core.settings.getStrokeThicknessLine() / core.mapController.getDisplayScale(),
                            core.settings.getStationRadius() / core.mapController.getDisplayScale(), core.settings.isUniColorMode(), core.settings.uniColor,
                            core.settings.startColor, new BoundingBox(core.mapController.relativePositionMinX, core.mapController.relativePositionMinY,
                                    core.mapController.relativePositionMaxX - core.mapController.relativePositionMinX,
                                    core.mapController.relativePositionMaxY - core.mapController.relativePositionMinY));
                } else {
                    // Otherwise the export size is used for strokes and twice that for the station
                    // radius, all in the single export colour.
                    core.mainCaveFile.exportSVGFile(fileOutputStream, core.filterArray, core.settings.getExportSize(), core.settings.getExportSize() * 2, true,
                            core.settings.exportColor, core.settings.exportColor, new BoundingBox(core.mapController.relativePositionMinX,
                                    core.mapController.relativePositionMinY,
                                    core.mapController.relativePositionMaxX - core.mapController.relativePositionMinX,
                                    core.mapController.relativePositionMaxY - core.mapController.relativePositionMinY));
                }
                showMessage("EXPORT DONE");
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }

    }

    /**
     * Exports the filtered project as KML. The base elevation is the sum of the first start
     * station's depthIn, the project's absolute elevation for the first start and the configured
     * shift, for example 0 + 120 + 10 = 130.
     */
    @FXML
    private void onExportKML(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save KML File");

        File file = new File(core.settings.lastFolder);
        if (file.exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }

        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_KML);
        file = fileChooser.showSaveDialog(root.getScene().getWindow());

        if (file != null) {

            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {

                if (core.settings.isExportUseDisplaySettings()) {
                    // Display settings give line thickness and station radius as shown on screen,
                    // unscaled unlike SVG.
                    core.mainCaveFile.exportKMLFile(fileOutputStream, core.filterArray, core.settings.getStrokeThicknessLine(), core.settings.getStationRadius(),
                            core.settings.isUniColorMode(), core.settings.uniColor, core.settings.isExport3DWallKML(),
                            core.mainCaveFile.findByID(core.mainCaveFile.getFirstStartId()).getDepthIn() + core.mainCaveFile.getFirstStartAbsoluteElevation() + core.settings.getKmlElevationShift());
                } else {
                    core.mainCaveFile.exportKMLFile(fileOutputStream, core.filterArray, core.settings.getExportSize(),
                            core.settings.getExportSize() * 2, true, core.settings.exportColor, core.settings.isExport3DWallKML(),
                            core.mainCaveFile.findByID(core.mainCaveFile.getFirstStartId()).getDepthIn() + core.mainCaveFile.getFirstStartAbsoluteElevation() + core.settings.getKmlElevationShift());
                }
                showMessage("EXPORT DONE");
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }

    /**
     * Writes a MAK file for the filtered rows; the path is used as chosen, no extension is
     * appended.
     */
    @FXML
    private void onExportMAK(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Compass MAK File");

        File file = new File(core.settings.lastFolder);
        if (file.exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }

        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_MAK);
        file = fileChooser.showSaveDialog(root.getScene().getWindow());

        if (file != null) {
            try {
                core.mainCaveFile.exportMAKFile(file, core.filterArray);
                showMessage("EXPORT DONE");
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }
    }

    /**
     * Writes the filtered rows as CSV; the listed exceptions are logged and reported as a failed
     * export.
     */
    @FXML
    private void onExportCSV() throws IllegalArgumentException {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV File");

        File file = new File(core.settings.lastFolder);
        if (file.exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }

        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_CSV);
        file = fileChooser.showSaveDialog(root.getScene().getWindow());

        if (file != null) {

            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }

            try (OutputStream out = new FileOutputStream(file)) {
                core.mainCaveFile.exportCSVFile(out, core.filterArray);
                showMessage("EXPORT DONE");
            } catch (IllegalAccessException | IOException | IllegalArgumentException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }

    }

    /**
     * Writes the filtered project as OBJ; whether coordinates are UTM comes from the settings.
     */
    @FXML
    private void onExportOBJ() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save  3D OBJ File");

        File file = new File(core.settings.lastFolder);
        if (file.exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }

        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_OBJ);
        file = fileChooser.showSaveDialog(root.getScene().getWindow());

        if (file != null) {

            String extension = fileChooser.getSelectedExtensionFilter().getExtensions().get(0).substring(1);

            if (!file.getPath().toLowerCase().endsWith(extension)) {
                file = new File(file.getPath() + extension);
            }
            try {
                core.mainCaveFile.exportOBJFile(file, core.filterArray, core.settings.isUseUTMforOBJExport());
                showMessage("EXPORT DONE");
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                showMessage("ERROR ! NOT EXPORTED.");
            }
        }

    }

    @FXML
    private void onExportHTML() {
    }

    /**
     * Builds an animated GIF of the 2D map with depth threshold steps from minimum to maximum
     * depth. The work is posted to a later FX pulse so the busy message can show first.
     */
    @FXML
    private void onExportGIFThreshold() {

        double widthPx = core.mapController.getMainMapPaneWidth();
        double heightPx = core.mapController.getMainMapPaneHeight();
        double maxSizePx = GIF_SNAPSHOTSIZE;

        // The longer side of the map pane maps to 1024 px: a 2048 x 1024 pane gives scale 0.5.
        double scale = maxSizePx / Math.max(widthPx, heightPx);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save GIF File");
        fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_GIF);

        File file = fileChooser.showSaveDialog(core.root.getScene().getWindow());

        if (file != null) {

            showProgressIndicator();
            core.mainController.showFixedMessage("BUSY EXPORTING !");

            core.settings.lastFolder = file.getParent();

            Platform.runLater(() -> {
                try (ImageOutputStream ios = new FileImageOutputStream(file)) {

                    double minThr = core.mapController.getMinDepth();
                    double maxThr = core.mapController.getMaxDepth();
                    // Fifty equal steps across the depth range: depths 0 to 100 give a step of 2
                    // and thresholds 0, 2, up to 100.
                    double thrStep = (maxThr - minThr) / 50.0;

                    // The threshold pane is set up at the minimum depth so the first snapshot has
                    // the frame type.
                    core.mapController.thresholdDepthLevel = minThr;
                    core.mapController.resetLineDisplayGroup();
                    core.mapController.showThresholdPane();

                    core.mapController.adjustThresholdAndRangePane();
                    core.mapController.displayLinesColoredWithDepthThresholdNoTask();

                    // This first image only fixes the GIF image type; it is not written as a
                    // frame.
                    WritableImage image = core.mapController.getWritableImageMainMap(widthPx, heightPx, scale);

                    BufferedImage firstImage = SwingFXUtils.fromFXImage(image, null);

                    // create a gif sequence with the type of the first image, 200 milliseconds
                    // between frames, which loops continuously
                    GifSequenceWriter writer = new GifSequenceWriter(ios, firstImage.getType(), 200, true);

                    // Each pass sets the threshold, redraws the lines synchronously and writes one
                    // snapshot as a frame.
                    for (double thr = minThr; thr <= maxThr; thr += thrStep) {

                        core.mapController.thresholdDepthLevel = thr;

                        core.mapController.resetLineDisplayGroup();
                        core.mapController.adjustThresholdAndRangePane();
                        core.mapController.displayLinesColoredWithDepthThresholdNoTask();

                        writer.writeToSequence(SwingFXUtils.fromFXImage(core.mapController.getWritableImageMainMap(widthPx, heightPx, scale), null));

                        if (thrStep == 0) {
                            break; // a flat survey: one depth, one frame
                        }
                    }

                    // The colour scale is hidden afterwards; the threshold level stays at the last
                    // value used.
                    core.mapController.hideColorScale();

                    core.mainController.showMessage("GIF EXPORTED");

                    writer.close();

                } catch (IOException ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    core.mainController.showMessage("ERROR ! NOT EXPORTED.");
                } catch (Exception ex) {
                    // Errors other than IOException are only printed, and the progress bar is
                    // hidden in every case.
                    ex.printStackTrace();
                }

                hideProgressIndicator();
            });
        }
    }

    /**
     * Opens the about box from its FXML in a separate decorated window without blocking.
     */
    @FXML
    private void onAboutBox() {
        try {
            Parent root = new FXMLLoader(getClass().getResource("/fxml/AboutBox.fxml")).load();
            Stage secondStage = new Stage();
            secondStage.initStyle(StageStyle.DECORATED);
            secondStage.setScene(new Scene(root));
            secondStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/log32sepia.png")));
            secondStage.show();
        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Trial mode: after an information dialog, save, save as, CSV and MAK export are disabled.
     */
    public void setTrialLimits() {
        Alert alert = new Alert(AlertType.INFORMATION, "Trial");
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(root.getScene().getWindow());
        alert.setContentText("You are using a Trial license.\nSome features of the software are deactivated.");
        alert.getDialogPane().setHeaderText(null);
        alert.showAndWait();

        saveButton.setDisable(true);
        saveAsButton.setDisable(true);
        exportCSVMenuItem.setDisable(true);
        exportMAKMenuItem.setDisable(true);
    }

    /**
     * After a YES, the stored license is cleared and the startup license steps run again.
     */
    @FXML
    private void onLicenseManager() {
        Alert alert = new Alert(AlertType.CONFIRMATION, "Confirmation", ButtonType.NO, ButtonType.YES);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(root.getScene().getWindow());
        alert.getDialogPane().setHeaderText(null);
        alert.setContentText("Do you really want to register the software with another license ?");
        Optional<ButtonType> result = alert.showAndWait();

        if (result.get() == ButtonType.YES) {
            license.clearLicense();
            initLicense();
        }
    }

    /**
     * Reloads default settings and applies them to both maps.
     */
    @FXML
    private void onRestoreDefaultSettings() {
        core.loadDefaultSettings();
        updateUIFromSettings();
    }

    void goToDataWizard() {
        mainTabPane.getSelectionModel().select(dataWizardTab);
    }

    @FXML
    private void onPseudoButtonMouseEnter(MouseEvent event) {
        ((Node) event.getSource()).setEffect(new SepiaTone(1));
    }

    @FXML
    private void onPseudoButtonMouseExit(MouseEvent event) {
        ((Node) event.getSource()).setEffect(null);
    }

    /**
     * Hides the colour scale, clears the data table and its filters, and redraws the 2D map.
     */
    @FXML
    private void onResetDataFilterClicked(MouseEvent event) {
        core.mapController.hideColorScale();
        core.dataTableController.resetDataTableViewContent();
        core.dataTableController.resetDataFilters();
        core.mapController.drawMap();
    }

    public Boolean is3DMapActive() {
        return map3DTab.isSelected();
    }

    /**
     * Opens the demo builder window modally from its FXML; errors are logged.
     */
    @FXML
    private void onBuildDemoFile() {
        try {
            Parent root = new FXMLLoader(getClass().getResource("/fxml/DemoBuilder.fxml")).load();
            Stage secondStage = new Stage();
            secondStage.initStyle(StageStyle.DECORATED);
            secondStage.setScene(new Scene(root));
            secondStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/log32sepia.png")));
            secondStage.showAndWait();
        } catch (Exception ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The progress bar follows the given task; unbinding first drops the link to the previous one.
     */
    public void linkProgress(Task task) {
        progressIndicator.progressProperty().unbind();
        progressIndicator.progressProperty().bind(task.progressProperty());
    }

    /**
     * Joins the distinct running task labels with "-" and upper-cases them: "IMPORTING SRV",
     * "IMPORTING SRV" and "DRAW" give "IMPORTING SRV-DRAW".
     */
    public void updateTaskText() {
        taskNameLabel.setText(builder.getTaskTextList().stream().distinct().collect(Collectors.joining("-")).toUpperCase());
    }

    public void clearMaps() {
        core.mapController.clearMap();
        core.map3DController.clearMap();
    }

    /**
     * Mirror of onSceneKeyPressed for released keys.
     */
    public EventHandler<? super KeyEvent> onSceneKeyReleased() {
        return event -> {
            if (event.getTarget() == mainTabPane && map3DTab.isSelected()) {
                core.map3DController.onSceneKeyReleased(event);
            }
        };
    }

    /**
     * Selecting the tab runs the left tab listener, which attaches the complex profile panel.
     */
    public void showComplexProfileTab() {
        leftTabPane.getSelectionModel().select(core.mainController.complexProfileTab);
    }

    /**
     * Builds an animated GIF with one frame per distinct survey date, each frame showing all shots
     * up to that date, 500 ms apart. The title carries the project name and date, and is cleared
     * at the end.
     */
    public void onExportGIFTime(ActionEvent event) {
        double widthPx = core.mapController.getMainMapPaneWidth();
        double heightPx = core.mapController.getMainMapPaneHeight();
        double maxSizePx = GIF_SNAPSHOTSIZE;

        double scale = maxSizePx / Math.max(widthPx, heightPx);

        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save GIF File");
        fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        fileChooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_GIF);

        File file = fileChooser.showSaveDialog(core.root.getScene().getWindow());

        if (file != null) {

            showProgressIndicator();
            core.mainController.showFixedMessage("BUSY EXPORTING !");

            core.settings.lastFolder = file.getParent();

            Platform.runLater(() -> {
                try (ImageOutputStream ios = new FileImageOutputStream(file)) {

                    // Dates are compared as strings and parsed with LocalDate.parse, so they must
                    // be ISO yyyy-MM-dd; for those, string order is date order. A date that does
                    // not parse throws and ends the export.
                    List<String> dateList = core.mainCaveFile.getSurveyData().stream().map(SurveyData::getDate).distinct().sorted().collect(Collectors.toList());

                    core.mapController.displayLinesNoTask();

                    // As in the threshold export, the first snapshot only sets the GIF image type.
                    WritableImage firstImage = core.mapController.getWritableImageMainMap(widthPx, heightPx, scale);

                    BufferedImage bufferedImage = SwingFXUtils.fromFXImage(firstImage, null);

                    // create a gif sequence with the type of the first image, 500 milliseconds
                    // between frames, which loops continuously
                    GifSequenceWriter writer = new GifSequenceWriter(ios, bufferedImage.getType(), 500, true);

                    for (String dateText : dateList) {

                        LocalDate date = LocalDate.parse(dateText);

                        core.mapController.setTitle("  " + core.mainCaveFile.getCaveName() + "  " + date + "  ");

                        // The filter is rebuilt for each frame, so frames add up: with dates A < B
                        // < C, frame one shows A, frame two A and B, frame three all three.
                        core.filterArray.clear();

                        core.mainCaveFile.getSurveyData().stream().filter(surveyData -> LocalDate.parse(surveyData.getDate()).compareTo(date) <= 0).forEach(surveyData -> {
                            core.filterArray.set(surveyData.getID());
                        });

                        core.mapController.resetLineDisplayGroup();
                        core.mapController.displayLinesNoTask();

                        writer.writeToSequence(SwingFXUtils.fromFXImage(core.mapController.getWritableImageMainMap(widthPx, heightPx, scale), null));

                    }

                    core.mainController.showMessage("GIF EXPORTED");

                    // The filter array keeps the last frame's selection after the export.
                    core.mapController.emptyTitle();
                    writer.close();

                } catch (IOException ex) {
                    Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                    core.mainController.showMessage("ERROR ! NOT EXPORTED.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                hideProgressIndicator();
            });
        }
    }

    public void setSatImageDownloadText(String text) {
        getSatImageDownloadInfoLabel().setText(text);
    }

    private Label getSatImageDownloadInfoLabel() {
        return satImageDownloadInfoLabel;
    }

    /**
     * A double-click or more starts background loading of the satellite tiles at the current level
     * that are not cached, downloaded or loading, then raises the trigger that refreshes the tile
     * info.
     */
    public void onSatImageDownloadCliked(MouseEvent event) {
        if (event.getClickCount() >= 2) {
            core.mapController.getSatelliteImageAtCurrentLevel().stream().filter(st -> !st.isFromCache() && !st.isDownloaded() && !st.isLoading())
                    .forEach(satImage -> {
                        satImage.loadImageInBackground();
                    });

            LinkProperties.updateSatImageInfoTriggerProperty().set(true);
        }

    }

    public void setSatImageThresholdLevelText(String level) {
        satimageLevelInfoLabel.setText(level);
    }

    /**
     * Adds plugin menu items, sorted by name within each kind. Items are appended, so each call
     * adds another set.
     */
    public void updateUIforPlugin() {
        Ariane.pluginContainer.getTranslationPlugins().stream().sorted(Comparator.comparing(Plugin::getName)).forEach(tPlugin -> {

            MenuItem mItem = new MenuItem();

            // The active translation plugin, read from user preferences under
            // "ActivatedTranslation", is shown with "(*)" after its name.
            if (java.util.prefs.Preferences.userNodeForPackage(TranslationPlugin.class).get("ActivatedTranslation", "").equals(tPlugin.getName())) {
                mItem.setText(tPlugin.getName().toUpperCase() + "(*)");
            } else {
                mItem.setText(tPlugin.getName().toUpperCase());
            }
            mItem.getStyleClass().add("menuitem");

            mItem.setOnAction((ActionEvent event) -> {
                tPlugin.showSettings();
            });
            pluginMenu.getItems().add(mItem);
        });

        // Each export plugin gets a settings item in the plugin menu and an export item in the
        // export menu.
        Ariane.pluginContainer.getExportPlugins().stream().sorted(Comparator.comparing(Plugin::getName)).forEach(ePlugin -> {
            MenuItem mItem = new MenuItem();
            mItem.setText(ePlugin.getName().toUpperCase());
            mItem.getStyleClass().add("menuitem");

            mItem.setOnAction((ActionEvent event) -> {
                ePlugin.showSettings();
            });
            pluginMenu.getItems().add(mItem);

            MenuItem mItem1 = new MenuItem();
            mItem1.setText(ePlugin.getName().toUpperCase());
            mItem1.getStyleClass().add("menuitem");

            mItem1.setOnAction((ActionEvent event) -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Save " + ePlugin.getFileTypeName() + " File");

                File file = new File(core.settings.lastFolder);
                if (file.exists()) {
                    fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
                }

                // The dialog offers only the plugin's own file type; the plugin receives the
                // current project, its geo coordinate list and the open stream, closed by
                // try-with-resources.
                fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(ePlugin.getFileTypeName(), ePlugin.getFileExtension()));
                file = fileChooser.showSaveDialog(root.getScene().getWindow());

                if (file != null) {

                    try (OutputStream out = new FileOutputStream(file);) {

                        List listGeo = core.mainCaveFile.getGeoCoordinateList();

                        ePlugin.export(core.mainCaveFile, listGeo, out);

                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                }
            });
            exportMenuButton.getItems().add(mItem1);

        });

        // Each import plugin likewise gets a settings item and an import item.
        Ariane.pluginContainer.getImportPlugins().stream().sorted(Comparator.comparing(Plugin::getName)).forEach(iPlugin -> {
            MenuItem mItem = new MenuItem();
            mItem.setText(iPlugin.getName().toUpperCase());
            mItem.getStyleClass().add("menuitem");

            mItem.setOnAction((ActionEvent event) -> {
                iPlugin.showSettings();
            });
            pluginMenu.getItems().add(mItem);

            MenuItem mItem1 = new MenuItem();
            mItem1.setText(iPlugin.getName().toUpperCase());
            mItem1.getStyleClass().add("menuitem");

            mItem1.setOnAction((ActionEvent event) -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle("Open " + iPlugin.getFileTypeName() + " File");

                File file = new File(core.settings.lastFolder);
                if (file.exists()) {
                    fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
                }

                fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(iPlugin.getFileTypeName(), iPlugin.getFileExtension()));
                file = fileChooser.showOpenDialog(root.getScene().getWindow());

                if (file != null) {

                    try (InputStream in = new FileInputStream(file)) {

                        // The plugin fills a new CaveFile, which replaces the project only after
                        // importFile returns; an IOException keeps the old project and shows the
                        // load error.
                        CaveFile importedCaveFile = new CaveFile();

                        iPlugin.importFile(importedCaveFile, in);
                        core.mainCaveFile = importedCaveFile;

                        // Then the same refresh as the other loaders: every row visible, header
                        // and table, then postLoadActions.
                        core.resetFilterArrayToTrue();
                        initHeaderAndDataView();
                        postLoadActions();

                    } catch (IOException ex) {
                        Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                        alertLoadError();
                    }

                }
            });
            importMenuButton.getItems().add(mItem1);

        });
    }

    /**
     * Copies the chosen jar into the Plugins folder under the application root, replacing a jar of
     * the same name; copy errors are only printed.
     */
    public void onAddPlugin(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("LOAD PLUGIN");

        File file = new File(core.settings.lastFolder);
        if (file.exists()) {
            fileChooser.setInitialDirectory(new File(core.settings.lastFolder));
        }

        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("JAR Plugin", "*.jar"));

        file = fileChooser.showOpenDialog(root.getScene().getWindow());

        if (file != null) {
            String path = Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Plugins";

            File pluginFile = new File(path + Constant.FILE_SEPARATOR + file.getName());

            try {
                Files.copy(file.toPath(), pluginFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Background task that writes the TML file through saveTML and removes itself from the
     * builder's task list on success, failure and cancellation.
     */
    private class SaveTMLTask extends Task {

        private final boolean isFiltered;

        public SaveTMLTask(boolean isFiltered) {
            this.isFiltered = isFiltered;
        }

        @Override
        protected Object call() throws Exception {
            saveTML(isFiltered);
            return null;
        }

        /**
         * Each terminal state calls super first, then removes the task, so none leaves a stale
         * entry in the task list.
         */
        @Override
        protected void succeeded() {
            super.succeeded();
            builder.removeTask(this);
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            builder.removeTask(this);
        }

        @Override
        protected void failed() {
            super.failed();
            builder.removeTask(this);
        }
    }

    /**
     * Runs the Save As sequence with isFiltered true, so only the rows selected in
     * core.filterArray are written.
     */
    public void onExportFilteredKML(ActionEvent event) throws IOException {
        saveTMLFile(true);
    }

    public void onPlayPauseLinkedVideo(ActionEvent event) {
        mapController.onPlayPauseLinkedVideo(event);
    }

    /**
     * Leaves presentation mode first, so the map returns to its normal place, then lets the map
     * controller hide the video.
     */
    public void onHideLinkedVideo(ActionEvent event) {
        presentationModeCheckBox.setSelected(false);
        onPresentationModeAction(null);
        mapController.onHideLinkedVideo(event);
    }

    public void onLinkEditModeAction(ActionEvent event) {
        mapController.onLinkEditModeAction(event);
    }

    /**
     * Selected means muted: the video is silenced and the icon shows volume off; deselecting
     * restores sound and the icon.
     */
    public void onVideoSoundOnOffAction(ActionEvent event) {
        if (videoSoundToggleButton.isSelected()) {
            mapController.muteVideo(true);
            ((ImageView) videoSoundToggleButton.getGraphic()).setImage(new Image(getClass().getResourceAsStream("/images/video_volume_off.png")));
        } else {
            mapController.muteVideo(false);
            ((ImageView) videoSoundToggleButton.getGraphic()).setImage(new Image(getClass().getResourceAsStream("/images/video_volume_on.png")));
        }
    }

    /**
     * Station stepping for the linked video is handled by the map controller.
     */
    public void onPreviousStationLinkedVideo(ActionEvent event) {
        mapController.onPreviousStationLinkedVideo(event);
    }

    public void onNextStationLinkedVideo(ActionEvent event) {
        mapController.onNextStationLinkedVideo(event);
    }

}
