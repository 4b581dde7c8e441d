package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.MapScale;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.QuadReference;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.Style;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.linkedvideo.StationTimeLink;
import com.garribex.satellite.SatelliteImage;
import com.garribex.satellite.SatelliteImageProvider;
import com.garribex.satellite.SatelliteImageView;
import com.garribex.types.tools.Utils;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Text;
import javafx.util.Duration;

public final class MapController implements Initializable {

    static final double         LINKEDVIDEOSTATIONDIAMETERFACTOR = 1.0;
    static final double         LINKEDVIDEOCURSORDIAMETERFACTOR = 1.5; //---- large cercle
    static final double         LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR = 0.5; //----- half diameter
    private static final int    SCALEPANE_RIGHT_PADDING = 20;
    private static final int    SCALEPANE_BOTTOM_PADDING = 10;
    private static final int    LINES_LAYER_INDEX = 5;
    private static final int    WALLS_LAYER_INDEX = 4;
    private static final int    STATION_LAYER_INDEX = 6;
    private static final int    DATA_LAYER_INDEX = 8;
    private static final int    STARTS_LAYER_INDEX = 7;
    private static final int    SECTIONS_LAYER_INDEX = 9;
    private static final int    LINKEDVIDEO_LAYER_INDEX = 10;
    private static final int    SATELLITE_LAYER_INDEX = 0;
    private static final int    CARTOELEMENTS_LAYER_INDEX = 3;
    private static final int    CARTOPAGEELEMENTS_LAYER_INDEX = 2;
    private static final int    AGGREGATIONELEMENTS_LAYER_INDEX = 1;
    private final static SingleLock displayElementLock = new SingleLock();
    private final static SingleLock displayElementTempoLock = new SingleLock();
    private final static SingleLock displayElementPageLock = new SingleLock();
    private final static SingleLock displaySelectionRectangleLock = new SingleLock();
    private final static SingleLock displaySelectedElementLock = new SingleLock();
    /*
     * Duration of the zoom animation
     */
    private static final double DURATIONZOOMANIMATION = 100.0;
    /*
     * Snapshot size
     */
    private static final double SNAPSHOTSIZE = 4000.0;

    /*
     * variables to adjust shift fraction during moving with keys
     */
    private static final double FRACTIONKEYMOVE = 400.0;
    // Display parameters
    private static final boolean USE_ANIMATION_ZOOM = true;
    private static final boolean USE_FADING = false;
    // opacity of the center pane
    final double CENTERPANEOPACITY = 0.3;
    final StationInteraction stationInteraction = new StationInteraction();
    public double rangeLowDepthLevel;
    public double rangeHighDepthLevel;
    public Label titleLabel;
    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;
    double thresholdDepthLevel = 0.0;
    LinkedVideo linkedVideo;
    private final double RECTANGLESCALEMAXWIDTH = 150;
    private final Paint ANNOTATIONCOLOR = Color.CYAN;

    private final int MINSAMPLEFORAUTOHIDE = 20;
    private final double AUTOHIDEDATAFACTOR = 0.5;


    private final Color COLORLOOPOVERLAY = Color.SEASHELL;
    private final Color ORIGINALLINECOLOR = Color.GRAY;
    private final double STATIONANIMATIONPERIOD = 0.4;
    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
    private final double WALLSOPACITY = 0.7;
    private final Color CLOSURECOLOR = Color.GRAY;
    private final int MAX_HIDE_FACTOR = 15;
    // The list of ongoing animations
    private final ArrayList<Transition> animationList = new ArrayList<>();
    private final ArrayList<Transition> selectionTransitions =
            new ArrayList<>();
    private final ArrayList<SatelliteImageView> downloadingSatelliteImageList =
            new ArrayList<>();
    private final ArrayList<SatelliteImageView> newGenerationSatelliteImageList =
            new ArrayList<>();
    // Overlays on the map
    private final ArrayList overlays = new ArrayList();
    /*
     * Pointers on instances of the CORE
     */
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    /*
     * a bitset to keep track of which data points have been displayed
     */
    private final BitSet displayedDataBitSet = new BitSet(100000);
    private final SingleLock displayWallLock = new SingleLock();
    private final SingleLock displayDataLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final SingleLock displayStartLock = new SingleLock();
    private final SingleLock displaySectionLock = new SingleLock();
    private final SingleLock displaySatelliteLock =
            new SingleLock();
    /*
     * Map scale
     */
    private final MapScale currentScale = new MapScale();
    /*
     * default carto style
     */
    private final Style defaultCartoStyle = new Style();
    /*
     * Group of carto elements
     */
    private final Group elementGroup = new Group();
    /*
     * Group of temporary elements
     */
    private final Group elementTempoGroup = new Group();
    /*
     * Group of page elements
     */
    private final Group elementPageGroup = new Group();
    /*
     * Group of selected elements
     */
    private final Group selectedElementGroup = new Group();
    /*
     * Group of the selection rectangle
     */
    private final Group selectionRectangleGroup = new Group();
    private final BooleanProperty magnetLocked =
            new SimpleBooleanProperty(false);
    private final List<Element> clipboardElements = new ArrayList<>();
    /*
     * Width of the edit mode pane used for video link sets
     */
    private final double VIDEOLINKEDITMODEANCHORPANEWIDTH = 160;
    @FXML
    public ChoiceBox satelliteProviderChoiceBox;
    @FXML
    BorderPane mainMapBorderPane;
    @FXML
    VBox centerVBox;
    @FXML
    ProgressIndicator loadingProgressIndicator;
    @FXML
    Pane thresholdPane;
    @FXML
    Pane drawPane;
    @FXML
    AnchorPane editModeAnchorPane;
    @FXML
    Pane mainMapPane;
    private ArrayList<StationTimeLink> stationTimeLinks = new ArrayList<>();
    private Group satelliteImageGroup = new Group();
    @FXML
    private Pane locationPane;
    @FXML
    private Text locationText;
    private boolean isZoomFromSlider = false;
    private Timeline zoomTimeLine;
    private Point2D startDragPoint = new Point2D(0, 0);
    private Cursor backedupCursor;
    // Display scale
    private double displayScale = 1.0;
    // Map scale factor
    private double scaleMap;

    private boolean isDraggingMap = false;
    private AtomicInteger lastAnimationHash = new AtomicInteger();
    /*
     * Sub controllers
     */
    @FXML
    private LibraryController libraryController;
    @FXML
    private OptionsController optionsController;
    @FXML
    private LoopController loopController;
    @FXML
    private AnnotationController annotationController;
    @FXML
    private ActionPaneController actionPaneController;
    @FXML
    private DisplayToolController displayToolController;
    @FXML
    private CartoToolController cartoToolController;
    @FXML
    private HBox scalePane;
    @FXML
    private ImageView rectangleScale;
    @FXML
    private Label scaleInfoLabel;
    @FXML
    private Slider zoomSlider;
    @FXML
    private StackPane depthscalestackpane;
    @FXML
    private Label labelColorScalemin;
    @FXML
    private Label labelColorScaleminplus;
    @FXML
    private Label labelColorScalemaxmoins;
    @FXML
    private Label labelColorScalemax;
    @FXML
    private Pane searchPane;
    @FXML
    private TextField searchBoxMapTextField;
    @FXML
    private ListView dataErrorListView;
    @FXML
    private Label checkingLicenseLabel;
    @FXML
    private Pane satelliteProviderPane;
    private Group linkedVideoGroup = new Group();
    private File videoFile;
    private Circle linkedVideoCursor;
    private boolean willCenterView;
    /*
     * Normal station drawing group
     */
    private Group stationGroup = new Group();
    private Group linesGroup = new Group();
    private Group dataGroup = new Group();
    private Group startGroup = new Group();
    private Group sectionGroup = new Group();
    /*
     * Group for drawing walls
     */
    private Group wallGroup = new Group();
    private Optional<Element> tempoElement = Optional.empty();
    private Point2D zeroShift;
    private EditMode currentEditMode = EditMode.STICK;
    @FXML
    private ImageView magnetImageView;
    @FXML
    private ImageView focusImageView;
    @FXML
    private Spinner grisSizeSpinner;
    private int tempoConstraintStationID;
    private SplineGrip inSplineGrip;
    private Cursor cartoCursor = Cursor.DEFAULT;
    private MapLineType mapLineType;
    @FXML
    private BorderPane errorBorderPane;
    @FXML
    private Label thColorMaxLabel;
    @FXML
    private Label thColorMinLabel;
    @FXML
    private Label thColorLevelLabel;
    @FXML
    private Label thColorLowLevelLabel;
    @FXML
    private Label thColorHighLevelLabel;
    @FXML
    private Rectangle thLevelRectangle;
    @FXML
    private Rectangle thRangeRectangle;
    @FXML
    private Rectangle thScaleRectangle;
    private SingleLock displayAggregationElementsLock = new SingleLock();
    private Group aggregationElementsGroup = new Group();
    @FXML
    private ListView videoLinkListView;
    private int satImageThresholdLevel;
    @FXML
    private SimpleDoubleProperty videoProgressProperty =
            new SimpleDoubleProperty();
    private MediaPlayer.Status statusMediaPlayer;
    private AtomicInteger zoomID = new AtomicInteger(0);

    public boolean isShowVideoLinkSets() {
        return MainController.showVideoLinkSets;
    }

    public void setShowVideoLinkSets(boolean showVideoLinkSets) {
        MainController.showVideoLinkSets = showVideoLinkSets;
    }

    public ArrayList<StationTimeLink> getStationTimeLinks() {
        return stationTimeLinks;
    }

    public void setStationTimeLinks(ArrayList<StationTimeLink> stationTimeLinks) {
        this.stationTimeLinks = stationTimeLinks;
    }

    public boolean isShowLinkedVideo() {
        return MainController.showLinkedVideo;
    }

    public void setShowLinkedVideo(boolean showLinkedVideo) {
        MainController.showLinkedVideo = showLinkedVideo;
    }


    public int getSatImageThresholdLevel() {
        return satImageThresholdLevel;
    }

    public ArrayList getOverlays() {
        return overlays;
    }

    // -------------------------------------------------------------------------
    //
    // Initialization and accessors from main
    //
    // -------------------------------------------------------------------------

    public double getDisplayScale() {
        return displayScale;
    }

    public double getScaleMap() {
        return scaleMap;
    }

    public MapLineType getMapLineType() {
        return mapLineType;
    }

    /**
     * Initialize while Java FX window has been loaded
     *
     * @param url            location of resources
     * @param resourceBundle for localization
     */
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // sets global references
        core.libraryController = libraryController;
        core.optionsController = optionsController;
        core.loopController = loopController;
        core.annotationController = annotationController;
        core.actionPaneController = actionPaneController;
        core.displayToolController = displayToolController;
        core.cartoToolController = cartoToolController;
        // sets handlers on different panes and panels
        mainMapPane.setOnScroll(onScrollMap());
        mainMapPane.widthProperty().addListener(onMainMapPaneSizeChanged());
        mainMapPane.heightProperty().addListener(onMainMapPaneSizeChanged());
        checkingLicenseLabel.visibleProperty()
                .bind(loadingProgressIndicator.visibleProperty());
        collapseCenterPane();
        zoomTimeLine =
                new Timeline(new KeyFrame(Duration.millis(300),
                        event -> _lambda$initialize$0(event)));
        zoomTimeLine.setCycleCount(Animation.INDEFINITE);
        initSatelliteProvider();
        // binds the loop auto close indicator
        core.displayToolController.loopAutoCloseImageView.visibleProperty()
                .bind(core.loopController.loopAutoCloseCheckBox
                        .selectedProperty());
        // hides the station action pane
        core.actionPaneController.hideStationActionPane();
        // display project library if parameter at TRUE
        if (core.settings.isShowProjectLibraryAtStart()) {
            showProjectLibrary();
        }
        /*
         * when user don't want to display image satellite,
         * hide the satellite provider panel
         */
        satelliteProviderPane.visibleProperty()
                .bind(core.settings.useSatelliteImageProperty());
        elementGroup.setMouseTransparent(false);
        elementGroup.setId(MapElementType.GROUP.name());
        selectionRectangleGroup.setMouseTransparent(false);
        selectionRectangleGroup.setId(MapElementType.GROUP.name());
        magnetImageView.visibleProperty()
                .bind(LinkProperties.magnetDisplayProperty());
        // shows the focus indicator when the map pane has the focus
        focusImageView.visibleProperty().bind(mainMapPane.focusedProperty());
        errorBorderPane.visibleProperty()
                .bind(dataErrorListView.visibleProperty());
        SpinnerValueFactory.IntegerSpinnerValueFactory grisSizeValueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(-2000, 2000);
        grisSizeSpinner.setValueFactory(grisSizeValueFactory);
        grisSizeSpinner.valueProperty().addListener(onSizeGridChanged());
        editModeAnchorPane.setPrefWidth(0.0);
        videoLinkListView.getSelectionModel()
                .setSelectionMode(SelectionMode.MULTIPLE);
        // bind the properties used to control the rendering
        LinkProperties.displayElementsTriggerProperty()
                .addListener(onTriggerElementDisplay());
        LinkProperties.resetSelectedElementsDisplayGroupTriggerProperty()
                .addListener(onResetSelectedElementDisplayGroup());
        LinkProperties.updateDisplySelectedElementsTriggerProperty()
                .addListener(onUpdateSelectedElements());
        LinkProperties.updateDisplayedSplineElementProperty()
                .addListener(onUpdateDisplayedSpineElement());
        LinkProperties.updateSelectedFromReferenceChangeTriggerProperty()
                .addListener(onUpdateSelectedFromReferenceChange());
        LinkProperties.removeSplineGripTriggerProperty()
                .addListener(onRemoveSplineGrip());
        LinkProperties.updateSatImageInfoTriggerProperty()
                .addListener((ChangeListener) (observable, oldValue, newValue) ->
                        _lambda$initialize$1(observable, (Boolean) oldValue,
                                (Boolean) newValue));
    }

    private void onUpdateSatImageInfo(Boolean newValue) {
        if (newValue) {
            Platform.runLater(() -> {
                core.mainController.setSatImageDownloadText(
                        String.valueOf(SatelliteImage.getLoadingImages()));
                core.mainController.setSatImageThresholdLevelText(
                        String.valueOf(satImageThresholdLevel));
                LinkProperties.updateSatImageInfoTriggerProperty().set(false);
            });
        }
    }

    private ChangeListener onSizeGridChanged() {
        return new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue<? extends Integer> observable,
                                Integer oldValue, Integer newValue) {
                if (newValue != null && oldValue != null) {
                    if (newValue > oldValue) {
                        onGridScaleBiggerClicked();
                    } else {
                        onGridScaleSmallerClicked();
                    }
                }
            }
        };
    }

    private ChangeListener onRemoveSplineGrip() {
        return new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue,
                                Object newValue) {
                if (newValue != null) {
                    try {
                        SplineGrip grip = (SplineGrip) newValue;
                        ((SplineElement) grip.getParent()).getSplineGrips()
                                .remove(grip);
                        grip.updateMainNode();
                        grip.getParent().updateMainNode();
                    } finally {
                        LinkProperties.setRemoveSplineGripTrigger(null);
                    }
                }
            }
        };
    }

    private ChangeListener onUpdateSelectedFromReferenceChange() {
        return new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue,
                                Object newValue) {
                if (newValue != null) {
                    try {
                        HashMap<QuadReference, QuadReference> referenceTobeReplacedList =
                                (HashMap<QuadReference, QuadReference>) newValue;
                        core.mainCaveFile.getElements().stream()
                                .filter(Element::isSelected).forEach(element -> {
                            QuadReference oldReference =
                                    referenceTobeReplacedList.keySet()
                                            .stream().findFirst().get();
                            element.changeFromSelectionRectangle(oldReference,
                                    referenceTobeReplacedList.get(oldReference));
                        });
                    } finally {
                        LinkProperties
                                .setUpdateSelectedFromReferenceChangeTrigger(null);
                    }
                }
            }
        };
    }

    private ChangeListener onUpdateDisplayedSpineElement() {
        return new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue,
                                Object newValue) {
                if (newValue != null) {
                    try {
                        updateDisplayedSplineElement((SplineElement) newValue);
                    } finally {
                        LinkProperties.setUpdateDisplayedSplineElement(null);
                    }
                }
            }
        };
    }

    private ChangeListener<? super Boolean> onUpdateSelectedElements() {
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                _lambda$onUpdateSelectedElements$8(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onResetSelectedElementDisplayGroup() {
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                _lambda$onResetSelectedElementDisplayGroup$9(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onTriggerElementDisplay() {
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) ->
                _lambda$onTriggerElementDisplay$10(observable, oldValue, newValue);
    }

    /**
     * Fills the satellite provider choice box and listens to its changes
     */
    private void initSatelliteProvider() {
        for (SatelliteImageProvider provider : SatelliteImageProvider.values()) {
            satelliteProviderChoiceBox.getItems().add(provider.name());
        }
        satelliteProviderChoiceBox.getSelectionModel().selectFirst();
        satelliteProviderChoiceBox.valueProperty()
                .addListener(onSatelliteProviderChanged());
    }

    /**
     * Resets all UI elements of the map according to saved settings
     */
    void updateUIMapFromSettings() {
        // updates the options panel
        core.optionsController.updateUIOptionsFromSettings();
        core.settings.fontSizeSection = core.settings.getFontSize() * 1.3;
        // updates satellite map provider
        satelliteProviderChoiceBox.getSelectionModel()
                .select(core.settings.satelliteImageProvider);
        // updates the library
        core.libraryController.updateUIMapFromSettings();
        // synchronizes the display toggle labels
        core.displayToolController.synchronizeDisplayToggleLabel();
    }

    /**
     * Hides all panes of the center panel
     */
    void collapseCenterPane() {
        Utils.paneFadeOut(core.optionsController.optionsPane);
        core.optionsController.optionsPane.setMouseTransparent(true);
        Utils.paneFadeOut(core.loopController.loopsPane);
        core.loopController.loopsPane.setMouseTransparent(true);
        Utils.paneFadeOut(core.libraryController.projectsPane);
        core.libraryController.projectsPane.setMouseTransparent(true);
        Utils.paneFadeOut(core.annotationController.annotationsPane);
        core.annotationController.annotationsPane.setMouseTransparent(true);
        Utils.nodeFadeInFast(core.displayToolController.optionsButtonPane);
        Utils.nodeFadeInFast(core.displayToolController.loopsButtonPane);
        Utils.nodeFadeInFast(core.displayToolController.projectsButtonPane);
        Utils.nodeFadeInFast(
                core.displayToolController.annotationsButtonPane);
        centerVBox.getChildren().remove(core.optionsController.optionsPane);
        centerVBox.getChildren().remove(core.loopController.loopsPane);
        centerVBox.getChildren().remove(core.libraryController.projectsPane);
        centerVBox.getChildren().remove(core.annotationController.annotationsPane);
    }

}
