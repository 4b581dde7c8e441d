/*
 * Draws and edits the 2D cave map. Survey lines, walls, stations, starts, labels, sections, video
 * markers, satellite tiles, KML overlays and carto elements each live in their own Group. A
 * display method rebuilds that Group in a background task under the layer's lock, and
 * addNodeToDrawPane then inserts it into drawPane by its layer index. setRelativePositionLimits
 * must run first, because every placed coordinate subtracts its minima. Zoom and pan change only
 * drawPane's transforms and displayScale, and sizes are divided by displayScale so they stay
 * constant on screen. Mouse and key handlers drive the stick and carto modes, and LinkProperties
 * triggers let other code request redraws.
 */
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
import com.garribex.cavelib.component.DataError;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLPointGroup;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import java.util.function.Consumer;
import javafx.animation.KeyValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.ScrollEvent;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.transform.Scale;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.Grip;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkPoint;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.PageRectangle;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.carto.TangentGrips;
import com.garribex.cavelib.component.LineColored;
import com.garribex.types.Location;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.animation.Interpolator;
import javafx.animation.ScaleTransition;
import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.transform.Translate;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.overlay.KMLOverlayView;
import com.garribex.overlay.KMLPoint;
import javafx.collections.ObservableList;
import com.garribex.ariane.controller.utils.StationRegion;
import com.garribex.cavelib.component.SurveyData;
import java.util.stream.IntStream;
import javafx.scene.shape.Polygon;
import javafx.scene.text.FontSmoothingType;
import static com.garribex.ariane.controller.utils.MapElementType.BLOCKED;
import static com.garribex.ariane.controller.utils.MapElementType.DATA;
import static com.garribex.ariane.controller.utils.MapElementType.GROUP;
import static com.garribex.ariane.controller.utils.MapElementType.NAMEID;
import static com.garribex.ariane.controller.utils.MapElementType.START;
import static com.garribex.ariane.controller.utils.MapElementType.STATION;
import static com.garribex.ariane.controller.utils.MapElementType.UNLOCKED;
import static com.garribex.ariane.controller.utils.MapElementType.VIDEOCURSOR;
import static com.garribex.ariane.controller.utils.MapElementType.VIDEOLINK;
import static com.garribex.ariane.controller.utils.MapElementType.VIDEOLINKINACTIVE;
import static com.garribex.types.Constant.PROFILING_CORE;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.Loop;
import com.garribex.types.ToolType;
import javafx.animation.StrokeTransition;
import javafx.scene.input.MouseEvent;
import com.garribex.cavelib.component.TypeShot;
import java.text.NumberFormat;
import java.time.LocalDate;
import javafx.collections.FXCollections;
import javafx.scene.effect.SepiaTone;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.print.PrinterJob;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.FixedRectangle;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.NodeUpdateable;
import com.garribex.cavelib.carto.SelectionRectangle;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import com.garribex.cavelib.aggregator.StationIDLink;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.media.Media;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public final class MapController implements Initializable {

    /**
     * Radius multiplier for the rings of stations linked to the loaded video.
     * placeLinkedVideoStation and resizeNodes both multiply it by the station radius and divide by
     * displayScale. They use the same product divided by 4 as the ring's stroke width.
     */
    static final double         LINKEDVIDEOSTATIONDIAMETERFACTOR = 1.0;
    static final double         LINKEDVIDEOCURSORDIAMETERFACTOR = 1.5; //---- large cercle
    /**
     * With the radius factor of 1.0 above, an inactive ring for a 4-unit station radius at
     * displayScale 1 has radius 2 and stroke 0.5, where an active ring has radius 4 and stroke 1.
     */
    static final double         LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR = 0.5; //----- half diameter
    /**
     * The scale pane is kept this many pixels from the right edge when displayGrid repositions it;
     * repositionMapAnnexePanes uses 10 instead.
     */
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
    /**
     * These five locks are static, so every MapController instance shares them, unlike the
     * instance locks further down. Each guards one carto group against overlapping rebuilds and
     * resizes: elements, temporary elements, page elements, the selection rectangle and selected
     * elements.
     */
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
    /**
     * Holds the first and second stations picked in stick mode. Mouse-move drawing, the locked
     * interaction curve, getSurveyDatafromInteraction and onAddLinkAction read it, and
     * resetInteractionStation clears it.
     */
    final StationInteraction stationInteraction = new StationInteraction();
    /**
     * Lower and upper depths of the range colouring. onThresholdPaneClicked moves whichever bound
     * is nearer to the clicked depth, and adjustThresholdAndRangePane places the range rectangle
     * between them.
     */
    public double rangeLowDepthLevel;
    public double rangeHighDepthLevel;
    public Label titleLabel;
    /**
     * These four values are the extrema of all station positions in map-pane coordinates and are
     * set by setRelativePositionLimits. The Min values are subtracted from every placed survey
     * coordinate so drawPane content starts near (0,0), and the extents drive centerView and the
     * default page.
     */
    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;
    /**
     * Depth that splits the threshold colouring. It starts at 0 and is changed by clicks on the
     * threshold legend.
     */
    double thresholdDepthLevel = 0.0;
    /**
     * Assigned by loadVideo. displayLinkedVideo, positionMapVideoCursor, updateLinkPanel and the
     * link add/remove/save actions dereference it, so those paths expect a video to have been
     * loaded.
     */
    LinkedVideo linkedVideo;
    /**
     * Upper bound in pixels for the scale bar. setScaleInfo picks the first scale step whose
     * on-screen length fits within it.
     */
    private final double RECTANGLESCALEMAXWIDTH = 150;
    private final Paint ANNOTATIONCOLOR = Color.CYAN;

    /**
     * When the file has this many survey shots or fewer, both auto-hide factors return 1 and every
     * label is drawn whatever the zoom.
     */
    private final int MINSAMPLEFORAUTOHIDE = 20;
    /**
     * Share of the visible map area that label text may cover before labels are thinned. With 0.5,
     * text estimated at more than half the view triggers a step above 1.
     */
    private final double AUTOHIDEDATAFACTOR = 0.5;


    private final Color COLORLOOPOVERLAY = Color.SEASHELL;
    private final Color ORIGINALLINECOLOR = Color.GRAY;
    /**
     * Period in seconds of one grow or shrink of the station pulse used by animateStation. With
     * auto-reverse, a full beat takes twice this.
     */
    private final double STATIONANIMATIONPERIOD = 0.4;
    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
    private final double WALLSOPACITY = 0.7;
    private final Color CLOSURECOLOR = Color.GRAY;
    /**
     * Once the auto-hide step reaches this value, displayData and updateDisplayedData place no
     * data labels at all and loop errors are skipped, because the map is too crowded for a thinned
     * subset to help.
     */
    private final int MAX_HIDE_FACTOR = 15;
    // The list of ongoing animations
    private final ArrayList<Transition> animationList = new ArrayList<>();
    /**
     * Pulse animations started by search and ctrl-click selection. onClearSearchBox rewinds each
     * to its start and stops it so nodes return to normal size.
     */
    private final ArrayList<Transition> selectionTransitions =
            new ArrayList<>();
    /**
     * Tiles already asked to load in the background. updateSatelliteImageVisibility checks it so
     * that a visible unloaded tile is not asked to load a second time on the next pass.
     */
    private final ArrayList<SatelliteImageView> downloadingSatelliteImageList =
            new ArrayList<>();
    /**
     * Rebuilt on every visibility pass with the visible tiles at the threshold level that are
     * still not loaded, then appended to downloadingSatelliteImageList.
     */
    private final ArrayList<SatelliteImageView> newGenerationSatelliteImageList =
            new ArrayList<>();
    // Overlays on the map
    private final ArrayList overlays = new ArrayList();
    /*
     * Pointers on instances of the CORE
     */
    private final BuilderContext builder = BuilderContext.getInstance();
    /**
     * Shared application context. It exposes the main cave file, settings, the filter bitset and
     * the sibling controllers that this class reads and updates throughout.
     */
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    /*
     * a bitset to keep track of which data points have been displayed
     */
    private final BitSet displayedDataBitSet = new BitSet(DEFAULT_DATA_CAPACITY);
    private final SingleLock displayWallLock = new SingleLock();
    private final SingleLock displayDataLock = new SingleLock();
    /**
     * Display tasks started and not yet finished. Each display method increments it before
     * starting a task, and prepareEndRedraw decrements it when the task ends, re-centring the view
     * once it reaches zero if drawMap asked for that.
     */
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
    /**
     * Elements stored by Ctrl+C or Ctrl+X. pasteElement builds new element objects from them with
     * each type's copy constructor, so pasting twice adds two separate sets.
     */
    private final List<Element> clipboardElements = new ArrayList<>();
    /*
     * Width of the edit mode pane used for video link sets
     */
    private final double VIDEOLINKEDITMODEANCHORPANEWIDTH = 160;
    /**
     * Filled with the names of every SatelliteImageProvider value. onSatelliteProviderChanged
     * later turns the selected name back into the enum with valueOf.
     */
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
    /**
     * Links shown with showVideoLinkSets. displayLinkedVideo marks their stations with the smaller
     * inactive ring, skipping stations already linked to the loaded video.
     */
    private ArrayList<StationTimeLink> stationTimeLinks = new ArrayList<>();
    /**
     * After resetSatelliteImageDisplayGroup it holds one child group per tile zoom level, 1 to 19,
     * each carrying its level as userData.
     */
    private Group satelliteImageGroup = new Group();
    @FXML
    private Pane locationPane;
    @FXML
    private Text locationText;
    private boolean isZoomFromSlider = false;
    /**
     * Created in initialize to fire every 300 ms indefinitely. It is played only while the zoom
     * slider is pressed, and each tick zooms by the slider's current value.
     */
    private Timeline zoomTimeLine;
    /**
     * Last pointer position of a pan in mainMapPane coordinates. dragMap translates by the
     * difference from it and then moves it to the current point, so each event applies only the
     * latest step.
     */
    private Point2D startDragPoint = new Point2D(0, 0);
    private Cursor backedupCursor;
    // Display scale
    private double displayScale = 1.0;
    // Map scale factor
    private double scaleMap;

    /**
     * Set by dragMap and cleared after a click. While it is true a double-click does not collapse
     * panes, and releaseMouseHandTool only refreshes tiles, grips, data and grid when a pan
     * actually happened.
     */
    private boolean isDraggingMap = false;
    /**
     * Hash of the most recent zoom Timeline. onZoomAnimationFinished resizes nodes only when the
     * finishing animation matches it, so a burst of scroll steps leads to one resize at the end.
     */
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
    /**
     * Circle moved along the survey by positionMapVideoCursor. placeLinkedVideoCursor creates it
     * during displayLinkedVideo.
     */
    private Circle linkedVideoCursor;
    /**
     * Set by drawMap. prepareEndRedraw calls centerView once all display tasks have ended and then
     * clears it, so a redraw re-centres only when requested.
     */
    private boolean willCenterView;
    /*
     * Normal station drawing group
     */
    private Group stationGroup = new Group();
    /**
     * Each reset method replaces this and the following groups with new Group objects, so a group
     * reference taken before a reset no longer points at what is displayed.
     */
    private Group linesGroup = new Group();
    private Group dataGroup = new Group();
    private Group startGroup = new Group();
    private Group sectionGroup = new Group();
    /*
     * Group for drawing walls
     */
    private Group wallGroup = new Group();
    /**
     * Element being drawn with the current carto tool between mouse press and release, or the
     * linked surface being assembled by clicks. It is empty when no drawing is in progress, and
     * press handlers start a new element only when it is empty.
     */
    private Optional<Element> tempoElement = Optional.empty();
    /**
     * Equals (relativePositionMinX, relativePositionMinY). shiftNode translates carto nodes by its
     * negative, and pointer positions get it added back, so carto elements are stored in unshifted
     * map coordinates while survey nodes are placed already shifted.
     */
    private Point2D zeroShift;
    /**
     * STICK is survey viewing and interaction, CARTO is drawing. Mouse, key and picking behaviour
     * all branch on this value, and onSwapEditMode toggles it.
     */
    private EditMode currentEditMode = EditMode.STICK;
    @FXML
    private ImageView magnetImageView;
    @FXML
    private ImageView focusImageView;
    /**
     * The spinner's value is not used as a size. onSizeGridChanged only compares new and old
     * values to halve or double the grid factor.
     */
    @FXML
    private Spinner grisSizeSpinner;
    /**
     * Station whose magnet was pressed with the constraint tool. releaseMouseConstraintTool uses
     * it as the constraint's origin and looks up its current coordinates.
     */
    private int tempoConstraintStationID;
    /**
     * Grip of an existing spline under the pointer when a new spline was started with shift held,
     * or null. releaseMouseSplineTool passes it to SplineElement.merge as the joining start.
     */
    private SplineGrip inSplineGrip;
    /**
     * Cursor saved when leaving carto mode and restored when entering it again, so the last carto
     * tool cursor comes back.
     */
    private Cursor cartoCursor = Cursor.DEFAULT;
    /**
     * Colouring currently used for survey lines. adjustThresholdAndRangePane and
     * onThresholdPaneClicked choose between threshold and range behaviour from it.
     */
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
    /**
     * Tile zoom level currently shown, from calculateThresholdZoomLevel. Level groups above it are
     * faded out, and only tiles at exactly this level are loaded.
     */
    private int satImageThresholdLevel;
    /**
     * Fraction from 0 to 1 of the video played. The time slider is bound to it except while the
     * user is dragging the slider.
     */
    @FXML
    private SimpleDoubleProperty videoProgressProperty =
            new SimpleDoubleProperty();
    /**
     * Player status saved when the slider is pressed, so that releasing it resumes playback only
     * if the video was playing before.
     */
    private MediaPlayer.Status statusMediaPlayer;
    /**
     * Incremented by each zoomMap call. onZoomFinished acts only when it can swap its own id back
     * to 0, so only the refresh for the latest zoom runs.
     */
    private AtomicInteger zoomID = new AtomicInteger(0);

    /**
     * Backed by a static field of MainController, so the value is shared application-wide rather
     * than held per controller.
     */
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
        // Sub-controllers injected by FXML are published on the shared context here, before
        // collapseCenterPane and the bindings below read them through core.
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
        // The license label is shown exactly while the loading indicator is, with no separate
        // visibility handling.
        checkingLicenseLabel.visibleProperty()
                .bind(loadingProgressIndicator.visibleProperty());
        // Starts with all centre panes hidden and detached. This relies on the core controller
        // references assigned just above.
        collapseCenterPane();
        zoomTimeLine =
                new Timeline(new KeyFrame(Duration.millis(300),
                        event -> onZoomSliderAction(event)));
        zoomTimeLine.setCycleCount(Animation.INDEFINITE);
        // Fills the provider list before updateUIMapFromSettings selects the saved provider.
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
        // elementGroup and selectionRectangleGroup start by accepting mouse events.
        // displayElements and onSwapEditMode later switch elementGroup on and off by mode and
        // tool.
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
        // The bounds of -2000 to 2000 leave room for many steps in either direction. Only the
        // direction of each change is used, through the listener added next.
        SpinnerValueFactory.IntegerSpinnerValueFactory gridSizeValueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(-2000, 2000);
        grisSizeSpinner.setValueFactory(gridSizeValueFactory);
        grisSizeSpinner.valueProperty().addListener(onSizeGridChanged());
        thresholdPane.setOnMouseClicked(this::onThresholdPaneClicked);
        // The video link edit pane starts with zero width, and onLinkEditModeAction widens it to
        // VIDEOLINKEDITMODEANCHORPANEWIDTH.
        editModeAnchorPane.setPrefWidth(0.0);
        // Multiple selection lets onRemoveLinkAction delete several links at once.
        videoLinkListView.getSelectionModel()
                .setSelectionMode(SelectionMode.MULTIPLE);
        // bind the properties used to control the rendering
        LinkProperties.displayElementsTriggerProperty()
                .addListener(onTriggerElementDisplay());
        // Each trigger property is a request from other code. Its handler acts and then sets the
        // property back to false or null, so the same request can fire a change again later.
        LinkProperties.resetSelectedElementsDisplayGroupTriggerProperty()
                .addListener(onResetSelectedElementDisplayGroup());
        LinkProperties.updateDisplySelectedElementsTriggerProperty()
                .addListener(onUpdateSelectedElements());
        LinkProperties.updateDisplayedSplineElementProperty()
                .addListener(onUpdateDisplayedSplineElement());
        LinkProperties.updateSelectedFromReferenceChangeTriggerProperty()
                .addListener(onUpdateSelectedFromReferenceChange());
        LinkProperties.removeSplineGripTriggerProperty()
                .addListener(onRemoveSplineGrip());
        // The raw ChangeListener cast adapts the untyped trigger to onSatImageInfoChanged, which
        // expects Boolean values.
        LinkProperties.updateSatImageInfoTriggerProperty()
                .addListener((ChangeListener) (observable, oldValue, newValue) ->
                        onSatImageInfoChanged(observable, (Boolean) oldValue,
                                (Boolean) newValue));
    }

    /**
     * Defers the label update with Platform.runLater and resets the trigger to false inside that
     * runnable. Setting true while it is already true fires no change, so requests arriving before
     * the runnable runs are merged into one update.
     */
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

    /**
     * Only the direction of change matters: a rise calls onGridScaleBiggerClicked, which halves
     * the factor, and a fall calls onGridScaleSmallerClicked. The first value, set with a null old
     * value, is ignored.
     */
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

    /**
     * Removes the grip from its parent spline and refreshes both nodes. The finally block resets
     * the trigger to null even when a cast or update throws, so the next request is always seen as
     * a change.
     */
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

    /**
     * Only the first key of the map is used. Every selected element is moved from that old
     * reference to the mapped new one. If the map is empty and some element is selected,
     * findFirst().get() throws NoSuchElementException; finally still clears the trigger.
     */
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

    /**
     * The finally block clears the trigger after the redraw, so setting the same spline again
     * later is still reported as a change.
     */
    private ChangeListener onUpdateDisplayedSplineElement() {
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

    /**
     * These three factories wrap the private handlers further down as listeners, so initialize can
     * register them on the Boolean trigger properties.
     */
    private ChangeListener<? super Boolean> onUpdateSelectedElements() {
        return (observable, oldValue, newValue) ->
                onUpdateSelectedElements(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onResetSelectedElementDisplayGroup() {
        return (observable, oldValue, newValue) ->
                onResetSelectedElementDisplayGroup(observable, oldValue, newValue);
    }

    private ChangeListener<? super Boolean> onTriggerElementDisplay() {
        return (observable, oldValue, newValue) ->
                onTriggerElementDisplay(observable, oldValue, newValue);
    }

    /**
     * Fills the satellite provider choice box and listens to its changes
     */
    private void initSatelliteProvider() {
        // The choice box holds enum names as plain strings. onSatelliteProviderChanged converts
        // the chosen string back with SatelliteImageProvider.valueOf.
        for (SatelliteImageProvider provider : SatelliteImageProvider.values()) {
            satelliteProviderChoiceBox.getItems().add(provider.name());
        }
        // The first provider is selected before the listener is attached, so this default
        // selection does not start a satellite rebuild.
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
        // Section labels use 1.3 times the data font size, so size 10 gives 13. displaySection,
        // placeSection and calculateSampleDataTextSurfaceSection read this field.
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
        // Fades out and disables the four centre panes and shows their toggle buttons. It then
        // detaches the panes from centerVBox, and showProjectLibrary re-adds the library pane when
        // it is opened.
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

    /**
     * FXMLLoader creates controllers through a no-argument constructor. All state comes from field
     * initialisers and initialize.
     */
    public MapController() {
        //ArrayList to History of selection transition, just to stop


        //create variables and constant there
    }

    /**
     * Places the overlay panes by hand from the map pane's current size. The centre column sits 20
     * px from the right edge at y 34, search and location boxes 160 px from the right, and the
     * scale 10 px from the bottom-right corner. The error list, indicator and license label are
     * centred, so in a 1000 px wide pane the search box lands at x 840.
     */
    void repositionMapAnnexePanes() {
        centerVBox.setLayoutX(mainMapPane.getWidth() - centerVBox.getMaxWidth() - 20);
        centerVBox.setLayoutY(34);

        // The video pane is sized to cover the whole map only once the main controller is
        // available.
        if (mainMapPane != null && core.mainController != null) {
            core.mainController.videoBorderPane.setPrefWidth(mainMapPane.getWidth());
            core.mainController.videoBorderPane.setPrefHeight(mainMapPane.getHeight());
        }

        searchPane.setLayoutX(mainMapPane.getWidth() - 160);
        locationPane.setLayoutX(mainMapPane.getWidth() - 160);

        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - 10);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - SCALEPANE_BOTTOM_PADDING);

        // The error list is centred using its max height, since its pref height switches between 0
        // and 200 with showErrorPane and hideErrorPane.
        dataErrorListView.setLayoutX(mainMapPane.getWidth() / 2 - dataErrorListView.getWidth() / 2);
        dataErrorListView.setLayoutY(mainMapPane.getHeight() / 2 - dataErrorListView.getMaxHeight() / 2);

        loadingProgressIndicator.setLayoutX(mainMapPane.getWidth() / 2 - loadingProgressIndicator.getMinWidth() / 2);
        loadingProgressIndicator.setLayoutY(mainMapPane.getHeight() / 2 - loadingProgressIndicator.getMinHeight() / 2);

        checkingLicenseLabel.setLayoutX(mainMapPane.getWidth() / 2 - checkingLicenseLabel.getMinWidth() / 2);
        // The license label sits below the centred indicator: half the indicator's height plus 20
        // px lower than a centred label would be.
        checkingLicenseLabel.setLayoutY((mainMapPane.getHeight() / 2 - checkingLicenseLabel.getMinHeight() / 2) + loadingProgressIndicator.getMinHeight() / 2 + 20);
    }

    /**
     * Rewinds each search pulse to its start before stopping it so the nodes return to normal
     * size. It then clears effects on station nodes whose id carries SELECTED.
     */
    @FXML
    private void onClearSearchBox() {
        core.actionPaneController.clearTable();
        searchBoxMapTextField.setText("");
        selectionTransitions.forEach((t) -> {
            t.jumpTo(Duration.ZERO);
            t.stop();
        });
        stationGroup.getChildren().filtered(n -> n.getId() != null && n.getId().contains(MapElementType.SELECTED.name())).forEach(s -> s.setEffect(null));
    }

    @FXML
    private void onSearchMap() {
        // The query is trimmed and lower-cased and matched as a substring against the text fields
        // and the string form of numeric fields. An empty query matches every shot, because every
        // string contains the empty string.
        String searchText = searchBoxMapTextField.getText().trim().toLowerCase();
        core.mainCaveFile.getSurveyData().stream().filter(n
                -> n.getName().toLowerCase().contains(searchText)
                || n.getComment().toLowerCase().contains(searchText)
                || n.getColor().toLowerCase().contains(searchText)
                || n.getDate().toLowerCase().contains(searchText)
                || n.getExplorer().toLowerCase().contains(searchText)
                || n.getSection().toLowerCase().contains(searchText)
                || n.getProfileType().toLowerCase().contains(searchText)
                || n.getType().toLowerCase().contains(searchText)
                || String.valueOf(n.getAzimut()).toLowerCase().contains(searchText)
                || String.valueOf(n.getClosureToID()).toLowerCase().contains(searchText)
                || String.valueOf(n.getDepth()).toLowerCase().contains(searchText)
                || String.valueOf(n.getDown()).toLowerCase().contains(searchText)
                || String.valueOf(n.getFromID()).toLowerCase().contains(searchText)
                || String.valueOf(n.getID()).toLowerCase().contains(searchText)
                || String.valueOf(n.getInclination()).toLowerCase().contains(searchText)
                || String.valueOf(n.getLatitude()).toLowerCase().contains(searchText)
                || String.valueOf(n.getLeft()).toLowerCase().contains(searchText)
                || String.valueOf(n.getLength()).toLowerCase().contains(searchText)
                || String.valueOf(n.getLongitude()).toLowerCase().contains(searchText)
                || String.valueOf(n.getRight()).toLowerCase().contains(searchText)
                || String.valueOf(n.getLeft()).toLowerCase().contains(searchText)
                || String.valueOf(n.getUp()).toLowerCase().contains(searchText)
        ).forEach(s -> {
            // Each match is added to the action table, and the nodes of its station pulse through
            // selectNodes.
            selectStation(s.getID());
            selectNodes(s.getID());
        });
    }

    /**
     * Builds the error report in a background task and fills the list on the FX thread. The error
     * pane opens only if there is at least one error and closes otherwise. Success, failure and
     * cancellation each remove the task from the builder's task list.
     */
    public void fillDataErrorList() {
        Task errorTask = new Task() {
            @Override
            protected Object call() throws Exception {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("errorReportBuild");
                }
                ArrayList list = core.mainCaveFile.reportError();
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("errorReportBuild", "End");
                }
                // ListView items may only be changed on the FX thread, so the results are handed
                // over with runLater.
                Platform.runLater(() -> {
                    dataErrorListView.getItems().clear();
                    if (!list.isEmpty()) {
                        list.forEach((Consumer<DataError>) e -> {
                            dataErrorListView.getItems().add(e.getDescription());
                        });
                        showErrorPane();
                    } else {
                        hideErrorPane();
                    }
                });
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

            }

            @Override
            protected void cancelled() {
                super.cancelled();
                builder.removeTask(this);
            }
        };
        builder.executeTask(errorTask, "Data Error Analysis");
    }

    /**
     * Makes the list visible and clickable. The error border pane follows automatically through
     * its visibility binding set in initialize.
     */
    private void showErrorPane() {
        dataErrorListView.setPrefHeight(200);
        dataErrorListView.setVisible(true);
        dataErrorListView.setMouseTransparent(false);
    }

    /**
     * A zero height with mouse transparency keeps the hidden list from blocking clicks on the map
     * beneath it.
     */
    public void hideErrorPane() {
        dataErrorListView.setPrefHeight(0);
        dataErrorListView.setVisible(false);
        dataErrorListView.setMouseTransparent(true);
    }

    /**
     * Walks SCALE_STEPS until one step's on-screen length, step × displayScale, is at most 150 px,
     * or the last step is reached. If steps were 500, 100, 50 and displayScale 2, the lengths
     * would be 1000, 200 and 100, so 50 would be chosen with a 100 px bar. If even the last step
     * is too wide, the bar image is hidden.
     */
    private void setScaleInfo() {
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        int i = 0;
        for (i = 0; (getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]) > RECTANGLESCALEMAXWIDTH) && (i < com.garribex.ariane.Constant.SCALE_STEPS.length - 1); i++) {
        }
        rectangleScale.setVisible(!(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]) > RECTANGLESCALEMAXWIDTH));
        rectangleScale.setFitWidth(Math.min(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]), RECTANGLESCALEMAXWIDTH));
        scaleInfoLabel.setText(com.garribex.ariane.Constant.SCALE_STEPS[i] + " " + core.mainCaveFile.getUnit());
        // The chosen step is kept as scaleMap. Grid labels and the snapshot pixel ratio are
        // computed from it.
        scaleMap = com.garribex.ariane.Constant.SCALE_STEPS[i];
    }

    /**
     * Converts a length in map units to screen pixels at the current zoom; for example 50 units at
     * displayScale 2 is 100 px.
     */
    private double getLengthScale(double v) {
        return v * displayScale;
    }

    /**
     * Without data the scale pane is hidden. Otherwise its visibility follows the showScale
     * setting after the bar is sized.
     */
    void displayScale() {
        if (!core.mainCaveFile.hasData()) {
            scalePane.setVisible(false);
            return;
        }
        setScaleInfo();
        scalePane.setVisible(core.settings.showScale);
    }

    /**
     * Removes previous grid nodes from mainMapPane and draws new lines and labels in screen
     * coordinates. Lines are spaced one scale-bar width times gridScaleFactor apart and aligned so
     * that one passes through the first start station.
     */
    void displayGrid() {
        mainMapPane.getChildren().removeIf(n -> n.getId() != null && n.getId().contains(MapElementType.GRID.name()));

        // No grid is drawn when the scale bar has zero width, because the spacing would then be
        // zero and the loops below would never advance.
        if (!core.mainCaveFile.hasData() || !core.settings.showGrid || rectangleScale.getFitWidth() == 0) {
            return;
        }

        double w = mainMapPane.getWidth();
        double h = mainMapPane.getHeight();

        // On a plain background the line colour is black or white, whichever contrasts best. Over
        // satellite imagery it is always whitesmoke.
        Color colorLine;
        if (!core.settings.showSatelliteImagery) {
            colorLine = Utils.chooseWorBforBestContrast(core.settings.backgroundColor);
        } else {
            colorLine = Color.WHITESMOKE;
        }

        // The first start station is taken from drawPane coordinates into mainMapPane coordinates
        // through drawPane's current transforms, so the grid follows zoom and pan.
        Point2D startPoint = getDisplayCoordinates(core.mainCaveFile.getFirstStartId());
        Point2D startPointZoom = drawPane.localToParent(startPoint);

        // xLayout is the largest multiple of the spacing at or below the start's screen x, so
        // offsetX, between 0 and one spacing, is where the first vertical line falls. With spacing
        // 40 and start x 130, xLayout is 120 and the offset is 10, so lines fall at 10, 50, 90 and
        // 130, one of them through the start.
        double xLayout = Math.floor(startPointZoom.getX() / rectangleScale.getFitWidth() / LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor;
        double yLayout = Math.floor(startPointZoom.getY() / rectangleScale.getFitWidth() / LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor;

        //this offset is the translation from the data pane to the display pane.
        double offsetX = startPointZoom.getX() - xLayout;
        double offsetY = startPointZoom.getY() - yLayout;

        // j counts grid steps from the start. Here -floor(130/40) = -3, so the line at 10 is
        // labelled -3 × scaleMap × factor, and the line through the start is labelled 0.
        int j = (int) -(Math.floor(startPointZoom.getX() / rectangleScale.getFitWidth() / LinkProperties.gridScaleFactor));

        double nodeThickness = 0.5;

        //GridScaleFactor allow to display only one scale out of LinkProperties.gridScaleFactor
        //The bigger the factor, the less grid will be displayed
        for (double i = 0; i < w; i = i + rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor) {
            Line line = new Line();
            line.setStartX(i + offsetX);
            line.setStartY(0);

            line.setEndX(i + offsetX);
            line.setEndY(h);

            line.setStroke(colorLine);
            line.setStrokeWidth(nodeThickness);
            line.setId(MapElementType.GRID.name());

            // Grid nodes are inserted at index 1 of mainMapPane, so they sit just above its first
            // child and below everything added after it.
            mainMapPane.getChildren().add(1, line);

            Text scaleNumber = new Text();
            scaleNumber.setFill(colorLine);
            scaleNumber.setFont(new Font(10));

            scaleNumber.setText(String.format("%.2f", (j * scaleMap * LinkProperties.gridScaleFactor)));
            scaleNumber.setLayoutX(i + offsetX);
            scaleNumber.setLayoutY(20);
            // Rotating vertical-line labels by 90° keeps them narrow along the top edge.
            scaleNumber.setRotate(90);
            scaleNumber.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1, scaleNumber);

            j++;
        }

        j = (int) -(Math.floor(startPointZoom.getY() / rectangleScale.getFitWidth() / LinkProperties.gridScaleFactor));

        for (double i = 0; i < h; i = i + rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor) {
            Line line = new Line();

            line.setStartY(i + offsetY);
            line.setStartX(0);

            line.setEndY(i + offsetY);
            line.setEndX(w);

            line.setStroke(colorLine);
            line.setStrokeWidth(nodeThickness);
            line.setId(MapElementType.GRID.name());

            mainMapPane.getChildren().add(1, line);

            Text scaleNumber = new Text();
            scaleNumber.setFill(colorLine);
            scaleNumber.setFont(new Font(10));
            // Horizontal-line labels are negated so that values grow upward on screen, while
            // screen y grows downward.
            scaleNumber.setText(String.format("%.2f", (-j * scaleMap * LinkProperties.gridScaleFactor)));
            scaleNumber.setLayoutY(i + offsetY);
            scaleNumber.setLayoutX(w - 30);
            scaleNumber.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1, scaleNumber);

            j++;
        }

        // Every grid node fades in. zoomMap and dragMap fade them out, so the grid reappears only
        // after the view settles.
        mainMapPane.getChildren().stream().filter(n -> n.getId() != null && n.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeInFast);

        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - SCALEPANE_RIGHT_PADDING);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - SCALEPANE_BOTTOM_PADDING);
    }

    /**
     * Halves the factor so lines appear twice as often, with a floor of 0.1; for example 0.25
     * becomes 0.125 and then 0.1.
     */
    private void onGridScaleBiggerClicked() {
        LinkProperties.gridScaleFactor = LinkProperties.gridScaleFactor * 0.5;
        LinkProperties.gridScaleFactor = Math.max(0.1, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }

    /**
     * Doubles the factor so lines appear half as often, capped at 1.0, which is one line per
     * scale-bar width.
     */
    private void onGridScaleSmallerClicked() {
        LinkProperties.gridScaleFactor = LinkProperties.gridScaleFactor * 2;
        LinkProperties.gridScaleFactor = Math.min(1.0, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }

    /**
     * The timeline starts zooming on every tick from now on, with the rate set by the slider
     * position.
     */
    @FXML
    private void onZoomSliderPressed() {
        isZoomFromSlider = true;
        zoomTimeLine.play();
    }

    @FXML
    private void onZoomSliderReleased() {
        zoomTimeLine.stop();
        // The slider springs back to 0 so it works as a rate control. Data labels are rebuilt once
        // at the end rather than on every tick.
        zoomSlider.setValue(0);
        isZoomFromSlider = false;
        displayData();
    }

    /**
     * A slider value v zooms by 1 + v/2 around the pane centre, so v = 0.5 gives 1.25 and v = -1
     * gives 0.5 per tick. Each tick runs later on the FX thread.
     */
    private void zoomFromSliderValue() {
        Platform.runLater(() -> zoomMap((1 + zoomSlider.getValue() / 2), mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2));
    }

    private EventHandler<ScrollEvent> onScrollMap() {
        return event -> {
            onScrollMap(event);
        };
    }

    /**
     * Runs the post-zoom refresh on the FX thread only if zoomID still holds this zoom's id,
     * swapping it to 0 so the refresh happens once. A newer zoom has already incremented zoomID,
     * which turns the older call into a no-op. Unlike onZoomAnimationFinished, it also refreshes
     * satellite tiles.
     */
    private void onZoomFinished(int zoomId) {
        Platform.runLater(() -> {
            if (zoomID.compareAndExchange(zoomId, 0) == zoomId) {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("zoomMapFinished");
                }
                resizeNodes();
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("zoomMapFinished", "resizeNodes");
                }
                resizeElementNodes();
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("zoomMapFinished", "resizeElementNodes");
                }
                updateDisplayedInteractiveElement(true);
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("zoomMapFinished", "updateDisplayedInteractiveElement");
                }

                if (core.settings.showData) {
                    displayData();
                }

                if (core.settings.showStart) {
                    displayStart();
                }

                if (core.settings.showSection) {
                    displaySection();
                }

                setScaleInfo();

                if (core.settings.showGrid) {
                    displayGrid();
                }

                if (core.settings.showSatelliteImagery) {
                    updateSatelliteImageVisibility(true);
                }
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("zoomMapFinished", "OtherDisplays");
                }
            }
        });
    }

    private EventHandler<ActionEvent> onZoomAnimationFinished() {
        return event -> {
            onZoomAnimationFinished(event);
        };
    }

    /**
     * Resizes carto nodes in the element group and the temporary group. A group whose lock is held
     * is left alone for this pass.
     */
    private void resizeElementNodes() {
        if (displayElementLock.tryLock()) {
            elementGroup.getChildren().forEach(this::resizeElementNode);
            displayElementLock.unlock();
        }
        if (displayElementTempoLock.tryLock()) {
            elementTempoGroup.getChildren().forEach(this::resizeElementNode);
            displayElementTempoLock.unlock();
        }
    }

    /**
     * Multiplies displayScale by factor and appends a Scale about the pointer, animated from 1 to
     * factor over 100 ms. Scales accumulate on drawPane until centerView clears them. The zoom is
     * dropped while the data or station display task holds its lock, so it never scales half-built
     * groups.
     */
    private synchronized void zoomMap(double factor, double x, double y) {

        if (!core.isReadyForDisplay) {
            return;
        }
        if (!displayDataLock.isNotLocked()) {
            return;
        }
        if (!displayStationLock.isNotLocked()) {
            return;
        }

        // Taken only after the early returns, so a dropped zoom does not invalidate a pending
        // refresh.
        zoomID.incrementAndGet();

        if (!displaySectionLock.isNotLocked()) {
        }

        if (!displayStationLock.isNotLocked()) {
        }

        if (!displayStationLock.isNotLocked()) {
        }

        if (!displayStartLock.isNotLocked()) {
        }

        if (!displayDataLock.isNotLocked()) {
        }

        //Hide grid during zoom animation
        mainMapPane.getChildren().stream().filter(n -> n.getId() != null && n.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeOutFast);

        // displayScale is updated before the animation runs, so anything reading it mid-animation
        // already sees the final zoom. From 1.0, two scroll-ups give 1.35 and then 1.8225.
        displayScale *= factor;

        Scale scaler = new Scale();
        // The pivot is the pointer position converted into drawPane's local space, so the point
        // under the cursor stays fixed while zooming.
        scaler.setPivotX(drawPane.parentToLocal(x, y).getX());
        scaler.setPivotY(drawPane.parentToLocal(x, y).getY());
        scaler.setX(factor);
        scaler.setY(factor);

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("zoomMap");
        }

        drawPane.getTransforms().add(scaler);

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("zoomMap", "ResizedLineAndWall");
        }

        Timeline applyScales = new Timeline();
        applyScales.setCycleCount(1);

        applyScales.setAutoReverse(false);

        // The keyframes at time 0 pin the scale to 1, so the view eases from the old zoom to the
        // new one instead of jumping.
        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(scaler.xProperty(), 1)));
        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(scaler.yProperty(), 1)));

        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(DURATIONZOOMANIMATION), new KeyValue(scaler.xProperty(), factor)));
        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(DURATIONZOOMANIMATION), new KeyValue(scaler.yProperty(), factor)));

        applyScales.setOnFinished(onZoomAnimationFinished());

        // Recorded so that onZoomAnimationFinished can tell whether the finishing animation is the
        // latest one.
        lastAnimationHash.set(applyScales.hashCode());
        applyScales.play();
    }

    /**
     * Only survey-layer strokes are adjusted here. Carto elements are resized separately by
     * resizeElementNode, and KML overlays rescale themselves from displayScale.
     */
    private void adjustStrokeWidthOnZoom() {
        //on apply zoom, only adjust the size of elements drawn on pane, but not the one in elementGroup
        linesGroup.getChildren().forEach(n -> ((Shape) n).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        drawPane.getChildren().stream().filter(n -> n.getId() != null && n.getId().contains(MapElementType.INTERACTIONCURVE.name())).forEach(n -> ((QuadCurve) n).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        wallGroup.getChildren().forEach(n -> ((Polyline) n).setStrokeWidth((core.settings.getStrokeThicknessLine() / 2.0) / displayScale));

        //All aggregations
        aggregationElementsGroup.getChildren().stream().filter(n -> n.getClass().equals(KMLLineStringGroup.class)).forEach(l -> ((KMLLineStringGroup) l).adjustPolylineLineStrokeWidth(displayScale));
        aggregationElementsGroup.getChildren().stream().filter(n -> n.getClass().equals(KMLPointGroup.class)).forEach(p -> ((KMLPointGroup) p).adjustPointRadius(displayScale));
    }

    // Adapts stroke widths and grip sizes of a carto element node to the current display scale
    private void resizeElementNode(Node node) {
        // Only nodes built from carto elements carry a model object as userData. Plain helper
        // nodes are skipped.
        if (node.getUserData() == null) {
            return;
        }

        // Each case below matches both the exact model class and the exact node class, because one
        // element builds several kinds of node, such as a spline's curve and its grips. Subclasses
        // are not matched by these equality tests.
        Class<?> dataClass = node.getUserData().getClass();
        Class<?> nodeClass = node.getClass();

        // In relative mode the stroke is divided by displayScale to keep its screen width;
        // otherwise it scales with the page. A thickness of 2 at displayScale 4 becomes 0.5 in
        // relative mode, or 2 × pageFactor otherwise.
        if ((dataClass == SplineElement.class
                || dataClass == LineElement.class
                || dataClass == LinkedSurfaceElement.class)
                && nodeClass == HermiteSplineWithTangent.class) {
            double thickness = ((Element) node.getUserData()).getStyle().getStrokeThickness().doubleValue();
            ((HermiteSplineWithTangent) node).setStrokeWidth(core.settings.isRelativeSizeCarto()
                    ? thickness / displayScale
                    : core.mainCaveFile.getPageFactor() * thickness);
        }

        if (dataClass == Constraint.class && nodeClass == Line.class) {
            ((Line) node).setStrokeWidth(Styles.CONSTRAINT.getStrokeThickness() / displayScale);
        }

        if (dataClass == EllipseElement.class && nodeClass == Ellipse.class) {
            double thickness = ((EllipseElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue();
            ((Ellipse) node).setStrokeWidth(core.settings.isRelativeSizeCarto()
                    ? thickness / displayScale
                    : core.mainCaveFile.getPageFactor() * thickness);
        }

        if (dataClass == RectangleElement.class && nodeClass == Rectangle.class) {
            double thickness = ((RectangleElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue();
            ((Rectangle) node).setStrokeWidth(core.settings.isRelativeSizeCarto()
                    ? thickness / displayScale
                    : core.mainCaveFile.getPageFactor() * thickness);
        }

        if (dataClass == PageRectangle.class && nodeClass == Rectangle.class) {
            double thickness = ((PageRectangle) node.getUserData()).getStyle().getStrokeThickness().doubleValue();
            ((Rectangle) node).setStrokeWidth(core.settings.isRelativeSizeCarto()
                    ? thickness / displayScale
                    : core.mainCaveFile.getPageFactor() * thickness);
        }

        if (dataClass == LineElement.class && nodeClass == Line.class) {
            double thickness = ((LineElement) node.getUserData()).getStyle().getStrokeThickness().doubleValue();
            ((Line) node).setStrokeWidth(core.settings.isRelativeSizeCarto()
                    ? thickness / displayScale
                    : core.mainCaveFile.getPageFactor() * thickness);
        }

        // Magnet circles keep a fixed screen size that shrinks with the grid factor. Their radius
        // is 6 × factor / displayScale / 2, so factor 1 at displayScale 2 gives 1.5.
        if (dataClass == Magnet.class && nodeClass == Circle.class) {
            Circle circle = (Circle) node;
            circle.setStrokeWidth(Styles.MAGNET.getStrokeThickness() / displayScale);
            circle.setRadius(6 * LinkProperties.gridScaleFactor / displayScale / 2);
        }

        if (dataClass == StationMagnet.class && nodeClass == Circle.class) {
            Circle circle = (Circle) node;
            circle.setStrokeWidth(Styles.MAGNET.getStrokeThickness() / displayScale);
            circle.setRadius(6 * LinkProperties.gridScaleFactor / displayScale / 2);
        }

        // Link points are twice the magnet size: 6 × factor / displayScale, so 3 at factor 1 and
        // displayScale 2.
        if (dataClass == LinkPoint.class && nodeClass == Circle.class) {
            ((Circle) node).setRadius(6 * LinkProperties.gridScaleFactor / displayScale);
        }

        if (dataClass == SplineGrip.class && nodeClass == Rectangle.class) {
            Rectangle r = (Rectangle) node;
            SplineGrip grip = (SplineGrip) node.getUserData();
            // The grip square is recentred on the grip after resizing. Its side is 9 × factor /
            // displayScale, which is 4.5 at factor 1 and displayScale 2, and it is offset by half
            // of that, 2.25, from the grip position.
            r.setX(grip.getPositionX() - 9 * LinkProperties.gridScaleFactor / displayScale / 2);
            r.setY(grip.getPositionY() - 9 * LinkProperties.gridScaleFactor / displayScale / 2);
            r.setHeight(9 * LinkProperties.gridScaleFactor / displayScale);
            r.setWidth(9 * LinkProperties.gridScaleFactor / displayScale);
            r.setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        }

        // Plain grips follow the same recentring with a side of 5 × factor / displayScale.
        if (dataClass == Grip.class && nodeClass == Rectangle.class) {
            Rectangle r = (Rectangle) node;
            Grip grip = (Grip) node.getUserData();
            r.setX(grip.getPositionX() - 5 * LinkProperties.gridScaleFactor / displayScale / 2);
            r.setY(grip.getPositionY() - 5 * LinkProperties.gridScaleFactor / displayScale / 2);
            r.setHeight(5 * LinkProperties.gridScaleFactor / displayScale);
            r.setWidth(5 * LinkProperties.gridScaleFactor / displayScale);
            r.setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        }

        if (dataClass == TangentGrips.class && nodeClass == Line.class) {
            ((Line) node).setStrokeWidth(Styles.TANGENTGRIP.getStrokeThickness() * LinkProperties.gridScaleFactor
                    / displayScale);
        }
    }

    /**
     * The button path refreshes satellite tiles again after centring, in addition to the refresh
     * centerView itself does.
     */
    @FXML
    private void onCenterView() {
        centerView();
        updateSatelliteImageVisibility(true);
    }

    /**
     * Replaces drawPane's transforms with one uniform scale and a centring translation, then
     * redraws the zoom-dependent layers. The scale is the larger of map width over pane width and
     * map height over pane height, each pane side reduced by a 50 margin. A 2000 × 500 map in a
     * 1050 × 650 pane gives max(2, 0.83) = 2, so it is drawn at half size.
     */
    void centerView() {

        /*
         * Automatically fit the map to the window size.
         * Using the same (maximum) scale on both axes keeps the map undistorted.
         */
        double margin = 50;
        // Taking the maximum fits the tighter axis and keeps both axes at the same scale, so the
        // map is not distorted.
        double scale = Math.max((relativePositionMaxX - relativePositionMinX)
                / (mainMapPane.getWidth() - margin),
                (relativePositionMaxY - relativePositionMinY)
                / (mainMapPane.getHeight() - margin));

        drawPane.getTransforms().clear();
        Scale s = new Scale(1 / scale, 1 / scale, 1);
        drawPane.getTransforms().add(s);

        double width = (mainMapPane.getWidth() - ((relativePositionMaxX - relativePositionMinX)
                / scale))
                / 2;
        double height = (mainMapPane.getHeight() - ((relativePositionMaxY - relativePositionMinY)
                / scale))
                / 2;

        // The translate comes after the Scale in the list, so its values are in unscaled drawPane
        // units. A 25 px screen margin is stored as 25 × 2 = 50 units.
        Translate t = new Translate(width * scale, height * scale, 0);
        drawPane.getTransforms().add(t);

        // Matches the single Scale just applied. Every size computed afterwards divides by this
        // value.
        displayScale = 1 / scale;
        resizeNodes();

        displayData();
        displayStart();
        displaySection();
        displayElements();

        setScaleInfo();
        displayGrid();

        updateSatelliteImageVisibility(true);
    }

    /**
     * Resets the zoom to 1 and translates the view so the given station sits at the pane centre,
     * then selects it and redraws. It does nothing if no station has that id.
     */
    void centerView(int startDestinationStationID) {
        core.mainCaveFile.getListStation()
                .stream()
                .filter((station) -> (station.IDStation == startDestinationStationID))
                .findFirst()
                .ifPresent((station) -> {

                    Point3D p = core.mainCaveFile.getOffset(
                            station.IDStart,
                            station.position.getX(),
                            station.position.getY(),
                            -station.position.getZ());

                    double scale = 1;
                    drawPane.getTransforms().clear();
                    Scale s = new Scale(1 / scale, 1 / scale, 1);
                    drawPane.getTransforms().add(s);

                    // With scale 1 the station's drawPane position is also its pane position, so
                    // the translation is half the pane size minus that position.
                    Point2D point = drawPane.localToParent(new Point2D(
                            p.getX() - relativePositionMinX,
                            p.getY() - relativePositionMinY));

                    double xTranslation = ((mainMapPane.getWidth() / 2) / scale) - point.getX();
                    double yTranslation = ((mainMapPane.getHeight() / 2) / scale) - point.getY();

                    Translate t = new Translate(xTranslation, yTranslation);
                    drawPane.getTransforms().add(t);

                    displayScale = 1 / scale;
                    resizeNodes();

                    selectStation(station.IDStation);

                    displayData();
                    displayStart();
                    displaySection();
                    displayElements();

                    setScaleInfo();
                    displayGrid();

                });
    }

    /**
     * If the station has no node yet, for example because station display is off, one circle is
     * placed for it first. Every matching node gets SELECTED appended to its id and a pulse to
     * twice its size.
     */
    void animateStation(int selectedStationID) {

        if (stationGroup
                .getChildren()
                .stream()
                .noneMatch((node) -> (Common.getIdStation(node) == selectedStationID))) {

            core.mainCaveFile.getListStation()
                    .stream()
                    .filter((station) -> (station.IDStation == selectedStationID))
                    .findFirst()
                    .ifPresent((station) -> {
                        placeStation(station);
                    });

        }

        stationGroup.getChildren()
                .stream()
                .filter((node) -> (Common.getIdStation(node) == selectedStationID))
                .forEach((node) -> {
                    // SELECTED in the id is what onStationMouseExited checks to keep the highlight
                    // on a selected station.
                    node.setId(node.getId() + MapElementType.SELECTED.name());

                    ScaleTransition st = new ScaleTransition(Duration.seconds(STATIONANIMATIONPERIOD), node);
                    st.setToX(2);
                    st.setToY(2);
                    st.setCycleCount(ScaleTransition.INDEFINITE);
                    st.setInterpolator(Interpolator.EASE_BOTH);
                    st.setAutoReverse(true);
                    st.play();
                    animationList.add(st);
                    // Rewinding every pulse to zero makes a newly added pulse beat in step with
                    // the existing ones.
                    synchronizeStationAnimation();
                });
    }

    @FXML
    private void onZoomIn() {
        // One button press zooms by 1.35 around the pane centre, the same step as one scroll
        // notch.
        zoomMap(1.35, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2);
    }

    @FXML
    private void onZoomOut() {
        zoomMap(1 / 1.35, mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2);
    }

    public void hideColorScale() {
        depthscalestackpane.setVisible(false);
        thresholdPane.setVisible(false);
    }

    /**
     * Convenience form for the main file: it widens the map bounds in Common and applies the
     * station filter.
     */
    private void placeLines(CaveFile caveFile, double width, Color color, String idGroup) {

        placeLines(caveFile, width, color, idGroup, true, caveFile.firstStartLocation, false);
    }

    /**
     * Draws the sections of the cave file as polylines, one chain per color,
     * starting a new polyline wherever consecutive sections are not connected.
     *
     * @param caveFile
     * @param width
     * @param color line color, or {@link Color#TRANSPARENT} to use each section's own color
     * @param idGroup
     * @param force when true, the map bounds in {@link Common} are extended by the drawn points
     * @param startLocation
     * @param ignoreFilter when true, sections are drawn regardless of the filter
     */
    private synchronized void placeLines(final CaveFile caveFile,
            final double width,
            final Color color,
            final String idGroup,
            final boolean force,
            Location startLocation,
            boolean ignoreFilter) {

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("placeLines");
        }

        // group by color
        Map<Color, List<LineColored>> groupedByColor = caveFile.getSectionfastData()
                .stream()
                .filter((lineColored) -> {

                    // A section is kept when its id passes core.filterArray, or always when
                    // ignoreFilter is set, as it is for background projects.
                    return (core.filterArray.get(lineColored.ID) || ignoreFilter);
                })
                .collect(Collectors.groupingBy(e -> e.color));

        // sort each group by ID
        groupedByColor.forEach((lineColor, list) -> {
            // Sorting each colour group by ID makes the chaining below follow ID order.
            list.sort(Comparator.comparing(LineColored::getID));
        });

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("placeLines", "Map");
        }

        // Iterating the distinct colours of the same filtered stream visits each key of
        // groupedByColor exactly once.
        caveFile.getSectionfastData()
                .stream()
                .filter((lineColored) -> {
                    return (core.filterArray.get(lineColored.ID) || ignoreFilter);
                })
                .map((e) -> e.color)
                .distinct()
                .forEach((colorLine) -> {
                    // previousPart starts at MAX_VALUE, so the first section is always far from it
                    // and opens a new chain.
                    Point3D previousPart = new Point3D(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

                    ArrayList< Point3D> listStartPoint = new ArrayList<>();
                    List<LineColored> coloredList = groupedByColor.get(colorLine);

                    for (LineColored lineColored : coloredList) {

                        Point3D start = caveFile.getOffset(
                                lineColored.IDStart,
                                lineColored.start.getX(),
                                lineColored.start.getY(),
                                -lineColored.depthStart, startLocation);

                        // When forced, Common's bounds grow to include each section start;
                        // background projects pass false and leave them unchanged.
                        if (force) {
                            if (start.getX() < Common.minX) {
                                Common.minX = start.getX();
                            }
                            if (start.getX() > Common.maxX) {
                                Common.maxX = start.getX();
                            }
                            if (start.getY() < Common.minY) {
                                Common.minY = start.getY();
                            }
                            if (start.getY() > Common.maxY) {
                                Common.maxY = start.getY();
                            }
                        }

                        double distance = previousPart.distance(start);

                        // A section whose start lies within 0.01 of the previous end extends the
                        // current chain. Otherwise the collected chain is flushed as one Polyline
                        // and a new chain starts with this section's start and end. Sections A→B,
                        // B→C and D→E give one polyline A, B, C and, after the loop, D, E.
                        if (distance > .01) {
                            // Points are shifted by the relative minima into drawPane coordinates.
                            double[] arrayStartPoint = new double[listStartPoint.size() * 2];
                            int i = 0;
                            for (Point3D point : listStartPoint) {
                                arrayStartPoint[2 * i + 0] = point.getX() - relativePositionMinX;
                                arrayStartPoint[2 * i + 1] = point.getY() - relativePositionMinY;
                                i++;
                            }
                            Polyline polyline = new Polyline(arrayStartPoint);

                            // This is a reference comparison with the TRANSPARENT constant, which
                            // callers pass to mean "use the section colour".
                            if (color != Color.TRANSPARENT) {
                                polyline.setStroke(color);
                            } else {
                                // All sections in this group share one colour, so this equals
                                // colorLine.
                                polyline.setStroke(lineColored.color);
                            }

                            // Dividing by displayScale keeps the line width constant on screen.
                            polyline.setStrokeWidth(width / displayScale);
                            polyline.setStrokeLineJoin(STROKELINEJOIN);
                            polyline.setStrokeLineCap(StrokeLineCap.ROUND);
                            polyline.setFocusTraversable(false);
                            polyline.setManaged(false);
                            polyline.setMouseTransparent(true);
                            polyline.setId(idGroup);
                            // The first flush of each colour has an empty chain, which would give
                            // a polyline with no points, so it is dropped here.
                            if (!polyline.getPoints().isEmpty()) {

                                addLineToGroup(polyline);

                            }

                            Point3D end = caveFile.getOffset(
                                    lineColored.IDStart,
                                    lineColored.end.getX(),
                                    lineColored.end.getY(),
                                    -lineColored.depthEnd, startLocation);

                            listStartPoint = new ArrayList<>();
                            listStartPoint.add(start);
                            listStartPoint.add(end);
                            previousPart = end;
                        } else {
                            Point3D end = caveFile.getOffset(
                                    lineColored.IDStart,
                                    lineColored.end.getX(),
                                    lineColored.end.getY(),
                                    -lineColored.depthEnd, startLocation);

                            previousPart = end;
                            listStartPoint.add(end);
                        }
                    }

                    // Flushes the last chain of this colour, which the loop leaves open.
                    double[] arrayStartPoint = new double[listStartPoint.size() * 2];
                    int i = 0;
                    for (Point3D point : listStartPoint) {
                        arrayStartPoint[2 * i + 0] = point.getX() - relativePositionMinX;
                        arrayStartPoint[2 * i + 1] = point.getY() - relativePositionMinY;
                        i++;
                    }
                    Polyline polyline = new Polyline(arrayStartPoint);

                    if (color != Color.TRANSPARENT) {
                        polyline.setStroke(color);
                    } else {
                        polyline.setStroke(colorLine);
                    }

                    polyline.setStrokeWidth(width / displayScale);
                    polyline.setStrokeLineJoin(STROKELINEJOIN);
                    polyline.setStrokeLineCap(StrokeLineCap.ROUND);
                    polyline.setFocusTraversable(false);
                    polyline.setManaged(false);
                    polyline.setMouseTransparent(true);
                    polyline.setId(idGroup);
                    if (!polyline.getPoints().isEmpty()) {
                        addLineToGroup(polyline);
                    }
                });
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("placeLines",
                    String.valueOf(drawPane.getChildren()
                            .stream()
                            .filter((node) -> node.getClass().equals(Polyline.class))
                            .count()));
        }
    }

    public void drawMap() {
        drawMap(false);
    }

    /**
     * Re-applies screen-constant sizes after a zoom: station radii, video rings, line widths and
     * closure dash lengths, and wall widths, each divided by displayScale. A group whose lock is
     * held is skipped because its display task is still running.
     */
    private synchronized void resizeNodes() {

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("resizeNodes");
        }
        if (core.settings.showStation && displayStationLock.tryLock()) {

            stationGroup.getChildren()
                    .forEach((node) -> {
                        // Unlocked stations are circles. Everything else in the group is treated
                        // as a locked-station rectangle, which is resized around its previous
                        // centre.
                        if (node.getId().contains(MapElementType.UNLOCKED.name())) {
                            Circle circle = (Circle) node;
                            circle.setRadius(core.settings.getStationRadius() / displayScale);
                        } else {
                            Rectangle r = ((Rectangle) node);
                            var prevCenterOfRectangle = new Point2D(
                                    r.getX() + r.getWidth() / 2,
                                    r.getY() + r.getHeight() / 2);

                            // The side is twice the radius on screen, so radius 4 at displayScale
                            // 2 gives a side of 4 units.
                            r.setWidth(core.settings.getStationRadius() * 2 / displayScale);
                            r.setHeight(core.settings.getStationRadius() * 2 / displayScale);

                            r.setX(prevCenterOfRectangle.getX() - r.getWidth() / 2);
                            r.setY(prevCenterOfRectangle.getY() - r.getHeight() / 2);

                        }

                    });
            displayStationLock.unlock();
        }

        // Video rings, inactive rings and the cursor keep their own multiples of the station
        // radius, matching how they were placed.
        if ((MainController.showVideoLinkSets || MainController.showLinkedVideo)
                && displayLinkedVideoLock.tryLock()) {

            linkedVideoGroup.getChildren()
                    .forEach((node) -> {

                        if (node.getId().contains(MapElementType.VIDEOLINK.name())) {
                            Circle circle = ((Circle) node);
                            circle.setRadius(LINKEDVIDEOSTATIONDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
                            circle.setStrokeWidth(LINKEDVIDEOSTATIONDIAMETERFACTOR * core.settings.getStationRadius() / 4 / displayScale);
                        }

                        if (node.getId().contains(MapElementType.VIDEOLINKINACTIVE.name())) {
                            Circle circle = ((Circle) node);
                            circle.setRadius(LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
                            circle.setStrokeWidth(LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR * core.settings.getStationRadius() / 4 / displayScale);
                        }

                        if (node.getId().contains(MapElementType.VIDEOCURSOR.name())) {
                            Circle circle = ((Circle) node);
                            circle.setRadius(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
                            circle.setStrokeWidth(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / 4 / displayScale);
                        }
                    });
            displayLinkedVideoLock.unlock();
        }

        //----------------------------------
        if (displayLinesLock.tryLock()) {
            // Every line gets the screen-constant width. Closure lines additionally get their
            // 5-on, 5-off dash pattern rescaled.
            linesGroup.getChildren()
                    .stream()
                    .peek((node) -> ((Shape) node).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale))
                    .filter((node) -> (node.getId().contains(MapElementType.CLOSURE.name()))).forEach((node) -> {
                        ((Shape) node).getStrokeDashArray().clear();
                        ((Shape) node).getStrokeDashArray().addAll(5 / displayScale, 5 / displayScale);
                    });
            displayLinesLock.unlock();
        }
        //------------------------------------------------------
        if (core.settings.showWall
                && displayWallLock.tryLock()) {
            wallGroup.getChildren()
                    .forEach((node) -> {
                        Polyline line = ((Polyline) node);
                        line.setStrokeWidth((core.settings.getStrokeThicknessLine() / 2) / displayScale);
                    });

            displayWallLock.unlock();
        }
        if (core.settings.showStart
                && displayStartLock.tryLock()) {

            displayStartLock.unlock();
        }
        //------------------------------------------------------
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("resizeNodes", "end");
        }

    }

    /**
     * Clears drawPane and rebuilds every layer. setRelativePositionLimits must run first because
     * each display method subtracts the minima it sets. Most display methods only start tasks, so
     * drawMap returns before they finish, and willCenterView is applied by prepareEndRedraw when
     * the last task ends.
     */
    public void drawMap(Boolean willCenterView) {
        if (core.mainCaveFile.hasData()) {
            drawPane.getChildren().clear();
            this.willCenterView = willCenterView;
            if (Constant.PROFILING_CORE) {
                Profiling.startTimer();
            }
            setRelativePositionLimits();
            if (Constant.PROFILING_CORE) {
                Profiling.startClock("DrawMap");
            }
            MapController.this.displayWall();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayWall");
            }
            MapController.this.displayLines();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayLines in DrawMap");
            }
            MapController.this.displayStation();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayStation");
            }
            MapController.this.displayStart();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayStart");
            }
            MapController.this.displayData();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayData");
            }
            MapController.this.displaySection();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displaySection");
            }
            MapController.this.displayGrid();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayGrid");
            }
            MapController.this.displayScale();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayScale");
            }
            MapController.this.displaySatelliteImages();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displaySatelliteImages");
            }
            MapController.this.displayBackgroundProject();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayBackgroundProject");
            }
            MapController.this.displayBackground();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayBackground");
            }
            MapController.this.displayElements();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayElements");
            }
            MapController.this.displayAggregationElements();
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("DrawMap", "displayLinkedVideo");
            }
            MapController.this.displayLinkedVideo();
            // Flags the 3D view to redraw as well.
            builder.setNeed3DDraw(true);
        }
    }


    /**
     * Runs only for aggregated files. It converts each KML overlay kind to display coordinates and
     * adds it to aggregationElementsGroup inside a display task.
     */
    private void displayAggregationElements() {
        if (!core.mainCaveFile.hasData() || !core.mainCaveFile.isAggregation()) {
            return;
        }
        if (displayAggregationElementsLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetAggregationElementsDisplayGroup();
            startDisplayTask(v -> {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("displayAggregationElementsTask");
                }
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLOverlayView.class)).forEach(o -> placeKMLOverlayImages((KMLOverlayView) o));
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLLineStringGroup.class)).forEach(o -> {
                    placeKMLLineStringGroup((KMLLineStringGroup) o);
                });
                core.mapController.getOverlays().stream().filter(o -> o.getClass().equals(KMLPointGroup.class)).forEach(o -> {
                    placeKMLPointGroup((KMLPointGroup) o);
                });
                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("displayAggregationElementsTask", "end");
                }
            }, displayAggregationElementsLock, aggregationElementsGroup, AGGREGATIONELEMENTS_LAYER_INDEX);
        }
    }

    // Moves the KML points from geographic to display coordinates and adds the group to the map
    private void placeKMLPointGroup(KMLPointGroup group) {
        // KML points hold latitude in centerY and longitude in centerX on entry, and both are
        // overwritten with display coordinates.
        group.getChildren().forEach(node -> {
            Point2D coordinates = getDisplayCoordinates(new Location(((KMLPoint) node).getCenterY(), ((KMLPoint) node).getCenterX()));
            ((KMLPoint) node).setCenterX(coordinates.getX());
            ((KMLPoint) node).setCenterY(coordinates.getY());
            ((KMLPoint) node).setOriginalRadius(core.settings.getStationRadius());
            ((KMLPoint) node).setRadius(core.settings.getStationRadius() / displayScale);
        });
        aggregationElementsGroup.getChildren().add(group);
    }

    private void placeKMLLineStringGroup(KMLLineStringGroup group) {
        group.getChildren().forEach(node -> {
            ObservableList<Double> points = ((Polyline) node).getPoints();
            // Points are interleaved pairs holding longitude then latitude. A list [lon0, lat0,
            // lon1, lat1] is rewritten in place as [x0, y0, x1, y1].
            for (int i = 0; i < points.size() / 2; i++) {
                Point2D coordinates = getDisplayCoordinates(new Location(points.get(i * 2 + 1), points.get(i * 2)));
                ((Polyline) node).getPoints().set(i * 2, coordinates.getX());
                ((Polyline) node).getPoints().set(i * 2 + 1, coordinates.getY());
            }
        });
        aggregationElementsGroup.getChildren().add(group);
    }


    /**
     * The image spans from its north-west corner to its south-east corner. Turning off ratio
     * preservation lets it stretch to exactly that box.
     */
    private void placeKMLOverlayImages(KMLOverlayView node) {
        Point2D leftCorner = getDisplayCoordinates(new Location(node.getNorth(), node.getWest()));
        Point2D rightCorner = getDisplayCoordinates(new Location(node.getSouth(), node.getEast()));
        node.setFitWidth(Math.abs(leftCorner.getX() - rightCorner.getX()));
        node.setFitHeight(Math.abs(leftCorner.getY() - rightCorner.getY()));
        node.setPreserveRatio(false);
        node.setLayoutX(leftCorner.getX());
        node.setLayoutY(leftCorner.getY());
        aggregationElementsGroup.getChildren().add(node);
    }


    /**
     * Linear search by id. An unknown id gives null, which the next method maps to (0,0).
     */
    Point2D getDisplayCoordinates(int index) {
        return getDisplayCoordinates(core.mainCaveFile.getListStation().stream().filter(station -> station.IDStation == index).findAny().orElse(null));
    }

    /**
     * Returns (0,0) for null. Otherwise it returns the station's offset position, with z negated,
     * minus the relative minima.
     */
    private Point2D getDisplayCoordinates(Station station) {
        if (station == null) {
            return new Point2D(0, 0);
        }
        Point3D originalOffset = core.mainCaveFile.getOffset(station.IDStart, station.position.getX(), station.position.getY(), -station.position.getZ());
        return new Point2D(originalOffset.getX() - relativePositionMinX, originalOffset.getY() - relativePositionMinY);
    }

    /**
     * The location is placed relative to the first start location, then shifted by the minima like
     * survey nodes.
     */
    private Point2D getDisplayCoordinates(Location location) {
        Point2D coord = core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                location);
        return new Point2D(coord.getX() - relativePositionMinX, coord.getY() - relativePositionMinY);
    }

    /**
     * Inverse of the location conversion, used for the mouse readout. It takes the offset from the
     * first start station and converts it to a location, with y negated. A file without survey
     * data gives (0,0).
     */
    private Location getLocationFromDisplayCoordinates(Point2D coord) {
        if (core.mainCaveFile.getSurveyData().isEmpty()) {
            return new Location(0, 0);
        }
        int startID = core.mainCaveFile.getFirstStartId();
        Point2D coordinatesShift = coord.subtract(getDisplayCoordinates(startID));
        return core.mainCaveFile.getLocationFromCenterGPSandOffsetKML(startID, coordinatesShift.getX(), -coordinatesShift.getY(), 0);
    }

    ///////////////////////////
    //     LINES METHOD    ///
    /////////////////////////
    void displayLines() {
        // The standard colouring is recorded even when there is no data to draw.
        mapLineType = MapLineType.STANDARD;
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        // Pattern shared by the display methods: tryLock, count the task, replace the group, then
        // fill it off the FX thread. startDisplayTask attaches the group at its layer and unlocks.
        // If the lock is busy the call is dropped rather than queued.
        if (displayLinesLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetLineDisplayGroup();
            startDisplayTask(v -> displayLinesAction(), displayLinesLock, linesGroup, LINES_LAYER_INDEX);
        }
    }

    /**
     * Synchronous variant. It draws on the calling thread without taking the lock and inserts the
     * group at layer 2 rather than LINES_LAYER_INDEX.
     */
    void displayLinesNoTask() {
        mapLineType = MapLineType.STANDARD;
        resetLineDisplayGroup();
        displayLinesAction();
        core.mapController.linesGroup.setUserData(2);
        core.mapController.addNodeToDrawPane(linesGroup);
    }


    private void displayLinesAction() {
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("displayLinesTask");
        }
        placeLines(core.mainCaveFile, core.settings.getStrokeThicknessLine(), core.settings.isUniColorMode() ? core.settings.uniColor : Color.TRANSPARENT, MapElementType.LINE.name());

        if(Constant.PROFILING_CORE) {
            Profiling.getClock("displayLinesTask", "End");
        }
        // Closure lines are drawn only when loops are not auto-closed.
        if (!core.settings.isLoopAutoCloseMode()) {
            placeClosureLines();
        }
    }

    /**
     * Draws one dashed straight line for each filtered shot that has both a from station and a
     * closure target.
     */
    private void placeClosureLines() {
        core.mainCaveFile.getSurveyData().stream().filter(surveyData ->
                core.filterArray.get(surveyData.getID())
                        && surveyData.getClosureToID() != -1
                        && surveyData.getFromID() != -1).forEach(surveyData -> {
            // Both start as fresh Station objects and are replaced by matches. The shot is skipped
            // if either still has IDStation -1.
            Station fromStation = new Station();
            Station closureStation = new Station();
            for (Station listStation : core.mainCaveFile.getListStation()) {
                if (listStation.IDStation == surveyData.getFromID()) {
                    fromStation = listStation;
                }
                if (listStation.IDStation == surveyData.getClosureToID()) {
                    closureStation = listStation;
                }
            }
            if (fromStation.IDStation == -1 || closureStation.IDStation == -1) {
                return;
            }
            // Each end is the station's local position plus the map-pane offset of its start's
            // geolocation from the first start, minus the minima. This is the same formula
            // setRelativePositionLimits uses.
            double x0 = fromStation.position.getX() +
                    core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                            core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX() - relativePositionMinX;
            double y0 = fromStation.position.getY() +
                    core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                            core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY() - relativePositionMinY;
            double x1 = closureStation.position.getX() +
                    core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                            core.mainCaveFile.stationGeolocation[closureStation.IDStart]).getX() - relativePositionMinX;
            double y1 = closureStation.position.getY() +
                    core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                            core.mainCaveFile.stationGeolocation[closureStation.IDStart]).getY() - relativePositionMinY;
            Polyline line = new Polyline(x0, y0, x1, y1);
            if (core.settings.isUniColorMode()) {
                line.setStroke(core.settings.uniColor);
            } else {
                line.setStroke(CLOSURECOLOR);
            }
            line.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2.0 / displayScale);
            // Dashes of 5 screen pixels. resizeNodes rescales them after a zoom because the id
            // contains CLOSURE.
            line.getStrokeDashArray().addAll(5 / displayScale, 5 / displayScale);
            line.setStrokeLineJoin(STROKELINEJOIN);
            line.setFocusTraversable(false);
            line.setManaged(false);
            line.setMouseTransparent(true);
            line.setId(MapElementType.LINE.name() + MapElementType.CLOSURE.name());
            addLineToGroup(line);
        });
    }

    /**
     * Each station's map position is its local position plus the offset of its start's geolocation
     * from the first start location. The extrema over all stations, whatever the filter, become
     * the relative limits, falling back to 0..1 when there are no stations.
     */
    private void setRelativePositionLimits() {
        relativePositionMaxX = core.mainCaveFile.getListStation().parallelStream().mapToDouble(station ->
                station.position.getX() +
                        core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[station.IDStart]).getX()).max().orElse(1);
        relativePositionMinX = core.mainCaveFile.getListStation().parallelStream().mapToDouble(station ->
                station.position.getX() +
                        core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[station.IDStart]).getX()).min().orElse(0);
        relativePositionMaxY = core.mainCaveFile.getListStation().parallelStream().mapToDouble(station ->
                station.position.getY() +
                        core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[station.IDStart]).getY()).max().orElse(1);
        relativePositionMinY = core.mainCaveFile.getListStation().parallelStream().mapToDouble(station ->
                station.position.getY() +
                        core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                                core.mainCaveFile.stationGeolocation[station.IDStart]).getY()).min().orElse(0);
        // The minima and zeroShift are also copied to the cave file so its own node building can
        // apply the same shift.
        core.mainCaveFile.relativePositionMinX = relativePositionMinX;
        core.mainCaveFile.relativePositionMinY = relativePositionMinY;
        zeroShift = new Point2D(relativePositionMinX, relativePositionMinY);
        core.mainCaveFile.zeroShift = zeroShift;
        // drawPane is sized to the map extent, for example 200 × 100 units when x spans −50..150
        // and y 10..110.
        drawPane.resize(relativePositionMaxX - relativePositionMinX, relativePositionMaxY - relativePositionMinY);
    }


    /**
     * The map extent times displayScale squared. A 200 × 100 unit map at displayScale 2 covers
     * 80000 px².
     */
    private double getAreaOfMapInScreen() {
        return (relativePositionMaxX - relativePositionMinX) * (relativePositionMaxY - relativePositionMinY)
                * displayScale * displayScale;
    }

    ///////////////////////////
    //     WALL METHOD     ///
    /////////////////////////
    public void displayWall() {
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        if (displayWallLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetWallDisplayGroup();
            startDisplayTask(v -> {
                // Walls are drawn only when enabled, profiles are ready and at least one shot has
                // left+right+up+down above 0.4. Otherwise the new group stays empty. Each non-null
                // filtered profile gets its cross-lines.
                if (core.settings.showWall && builder.isProfilesCorridorReady() && core.mainCaveFile.getSurveyData().stream().mapToDouble(surveyData -> surveyData.getLeft() + surveyData.getRight() + surveyData.getUp() + surveyData.getDown()).anyMatch(size -> size > 0.4)) {
                    core.mainCaveFile.listProfile.stream().filter(profile -> core.filterArray.get(profile.IDStation)).
                            filter(profile -> !profile.isNullProfile()).forEach(profile -> {
                        placeProfile(profile);
                        if (core.settings.isDisplayFullProfile()) {
                            // In full-profile mode, the profile whose from/to ids mirror this one
                            // is joined to it by a filled wall outline.
                            core.mainCaveFile.listProfile.stream().filter(profileEnd -> profile.fromID == profileEnd.IDStation && profileEnd.toID == profile.IDStation).findFirst().ifPresent(profileEnd -> placeWalls(profileEnd, profile));
                        }
                    });
                }
            }, displayWallLock, wallGroup, WALLS_LAYER_INDEX);
        }
    }

    /**
     * Draws the left–right line of a profile. In full-profile mode it adds a roof–bottom line and
     * a closed outline roof, left, bottom, right, roof.
     */
    private void placeProfile(Profile profile) {
        Polyline polyline = new Polyline();
        polyline.setStroke(core.settings.lineProfileWallColor);
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(WALLSOPACITY);
        polyline.getPoints().add(profile.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(profile.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add(profile.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add(profile.rightWall.getY() - relativePositionMinY);
        polyline.setId(MapElementType.WALL.name());
        polyline.setMouseTransparent(true);
        polyline.setStrokeLineCap(StrokeLineCap.ROUND);
        polyline.setStrokeLineJoin(StrokeLineJoin.ROUND);
        wallGroup.getChildren().add(polyline);
        if (core.settings.isDisplayFullProfile()) {
            Polyline polylineV = new Polyline();
            polylineV.setStroke(core.settings.lineProfileWallColor);
            polylineV.setStrokeWidth(core.settings.getWallLineSize() / 2.0 / displayScale);

            polylineV.setOpacity(WALLSOPACITY);
            polylineV.getPoints().add(profile.roofWall.getX() - relativePositionMinX);
            polylineV.getPoints().add(profile.roofWall.getY() - relativePositionMinY);
            polylineV.getPoints().add(profile.bottomWall.getX() - relativePositionMinX);
            polylineV.getPoints().add(profile.bottomWall.getY() - relativePositionMinY);
            polylineV.setId(MapElementType.WALL.name());
            polylineV.setMouseTransparent(true);
            polylineV.setStrokeLineCap(StrokeLineCap.ROUND);
            polylineV.setStrokeLineJoin(StrokeLineJoin.ROUND);
            wallGroup.getChildren().add(polylineV);

            Polyline polylineC = new Polyline();
            polylineC.setStroke(core.settings.lineProfileWallColor);
            polylineC.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2.0 / displayScale);
            polylineC.setOpacity(WALLSOPACITY);
            polylineC.getPoints().add(profile.roofWall.getX() - relativePositionMinX);
            polylineC.getPoints().add(profile.roofWall.getY() - relativePositionMinY);
            polylineC.getPoints().add(profile.leftWall.getX() - relativePositionMinX);
            polylineC.getPoints().add(profile.leftWall.getY() - relativePositionMinY);
            polylineC.getPoints().add(profile.bottomWall.getX() - relativePositionMinX);
            polylineC.getPoints().add(profile.bottomWall.getY() - relativePositionMinY);
            polylineC.getPoints().add(profile.rightWall.getX() - relativePositionMinX);
            polylineC.getPoints().add(profile.rightWall.getY() - relativePositionMinY);
            polylineC.getPoints().add(profile.roofWall.getX() - relativePositionMinX);
            polylineC.getPoints().add(profile.roofWall.getY() - relativePositionMinY);
            polylineC.setId(MapElementType.WALL.name());
            polylineC.setMouseTransparent(true);
            polylineC.setStrokeLineCap(StrokeLineCap.ROUND);
            polylineC.setStrokeLineJoin(StrokeLineJoin.ROUND);
            wallGroup.getChildren().add(polylineC);
        }
    }

    /**
     * Closed five-point outline from the start profile's left and right walls to the end profile's
     * right and left walls, filled with the wall colour.
     */
    private void placeWalls(Profile profileSt, Profile profileEnd) {
        Polyline polyline = new Polyline();
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(WALLSOPACITY);
        polyline.setStroke(core.settings.wallLineColor);
        polyline.setStrokeLineCap(StrokeLineCap.ROUND);
        polyline.setFill(core.settings.wallsColor);
        polyline.getPoints().add(profileSt.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(profileSt.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add(profileSt.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add(profileSt.rightWall.getY() - relativePositionMinY);
        polyline.getPoints().add(profileEnd.rightWall.getX() - relativePositionMinX);
        polyline.getPoints().add(profileEnd.rightWall.getY() - relativePositionMinY);
        polyline.getPoints().add(profileEnd.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(profileEnd.leftWall.getY() - relativePositionMinY);
        polyline.getPoints().add(profileSt.leftWall.getX() - relativePositionMinX);
        polyline.getPoints().add(profileSt.leftWall.getY() - relativePositionMinY);
        polyline.setId(MapElementType.WALL.name());

        polyline.setStrokeLineJoin(STROKELINEJOIN);
        polyline.setMouseTransparent(true);
        wallGroup.getChildren().add(polyline);
    }

    /**
     * Inserts the node before the first drawPane child whose userData layer index is greater, or
     * appends it. With children at 0, 4 and 6, a node with 5 goes between 4 and 6, and equal
     * indices keep insertion order. Every drawPane child must carry an Integer userData for the
     * cast to work, and a node already present is not added twice.
     */
    private synchronized void addNodeToDrawPane(Node node) {
        if (!drawPane.getChildren().contains(node)) {
            int userdata = (Integer) node.getUserData();
            Optional<Node> smallerGroup = drawPane.getChildren().
                    stream().filter(e -> (Integer) e.getUserData() > userdata).findFirst();
            if (smallerGroup.isEmpty()) {
                drawPane.getChildren().add(node);
            } else {
                drawPane.getChildren().add(drawPane.getChildren().indexOf(smallerGroup.get()), node);
            }
        }
    }

    /**
     * Initial size of the displayed-data bitset. BitSet grows by itself when a larger station id
     * is set.
     */
    private static final int DEFAULT_DATA_CAPACITY = 100000;

    /**
     * display stations (square for locked stations, circle otherwise)
     */
    void displayStation() {
        // Stations are rebuilt in a task only when the file has data and the station lock is free.
        if (core.mainCaveFile.hasData() && displayStationLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetStationDisplayGroup();
            startDisplayTask(v -> {
                if (core.settings.showStation) {
                    core.mainCaveFile.getListStation().stream()
                            .filter(station -> core.filterArray.get(station.IDStation))
                            .forEach(station -> {
                                // Locked stations are drawn as squares, all others as circles.
                                if (station.locked) {
                                    placeStationLocked(station);
                                } else {
                                    placeStation(station);
                                }
                            });
                }
            }, displayStationLock, stationGroup, STATION_LAYER_INDEX);
        }
    }

    /**
     * The node's userData holds the station id, and its id string is STATION+UNLOCKED. resizeNodes
     * tells circles from rectangles by UNLOCKED in that string.
     */
    private void placeStation(Station station) {
        Point2D displayCoordinates = getDisplayCoordinates(station);
        Circle st = new Circle();
        st.setCenterX(displayCoordinates.getX());
        st.setCenterY(displayCoordinates.getY());
        st.setRadius(core.settings.getStationRadius() / displayScale);
        if (core.settings.isUniColorMode()) {
            st.setFill(core.settings.uniColor);
        } else {
            st.setFill(station.color);
        }
        st.setId(STATION.name() + UNLOCKED.name());
        st.setUserData(station.IDStation);
        st.setOnMouseClicked(onStationMouseClicked());
        st.setOnMouseEntered(onStationMouseEntered());
        st.setOnMouseExited(onStationMouseExited());
        stationGroup.getChildren().add(st);
    }

    /**
     * A square of side 2r centred on the station; radius 4 at displayScale 1 gives a 8 × 8 square
     * from (x−4, y−4).
     */
    private void placeStationLocked(Station station) {
        Point2D displayCoordinates = getDisplayCoordinates(station);
        Rectangle st = new Rectangle();
        st.setX(displayCoordinates.getX() - core.settings.getStationRadius() / displayScale);
        st.setY(displayCoordinates.getY() - core.settings.getStationRadius() / displayScale);
        st.setWidth(2 * core.settings.getStationRadius() / displayScale);
        st.setHeight(2 * core.settings.getStationRadius() / displayScale);
        if (core.settings.isUniColorMode()) {
            st.setFill(core.settings.uniColor);
        } else {
            st.setFill(station.color);
        }
        st.setId(STATION.name() + BLOCKED.name());
        st.setUserData(station.IDStation);
        st.setOnMouseClicked(onStationMouseClicked());
        st.setOnMouseEntered(onStationMouseEntered());
        st.setOnMouseExited(onStationMouseExited());
        stationGroup.getChildren().add(st);
    }


    /**
     * display linked video stations
     */
    void displayLinkedVideo() {
        if (core.mainCaveFile.hasData() && displayLinkedVideoLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetLinkedVideoDisplayGroup();
            startDisplayTask(v -> {
                List<Integer> linkedStationVideoList;

                // For the loaded video, every linked station gets a full ring. The cursor is
                // placed at the first link's station, or at the first station of the file when
                // there are no links.
                if (MainController.showLinkedVideo) {
                    linkedStationVideoList = linkedVideo.getStationTimeLinks()
                            .stream().map(StationTimeLink::getAGGstationID).collect(Collectors.toList());

                    core.mainCaveFile.getListStation().stream()
                            .filter(station -> linkedStationVideoList.contains(station.IDStation))
                            .forEach(station -> placeLinkedVideoStation(station, true));

                    placeLinkedVideoCursor(
                            core.mainCaveFile.getListStation().stream()
                                    .filter(station -> !linkedVideo.getStationTimeLinks().isEmpty() && (linkedVideo.getStationTimeLinks()).get(0)
                                                                   .getAGGstationID() == station.IDStation)
                                    .findFirst()
                                    .orElse(core.mainCaveFile.getListStation().get(0))
                    );
                } else {
                    linkedStationVideoList = new ArrayList<>();
                }

                // Link-set stations get the smaller inactive ring, except those already ringed for
                // the loaded video.
                if (MainController.showVideoLinkSets) {
                    List<Integer> videoLinkSetList =
                            getStationTimeLinks().stream().map(StationTimeLink::getAGGstationID)
                                                                   .collect(Collectors.toList());

                    //keep only stations not already in linkedStationVideoList
                    videoLinkSetList.removeAll(linkedStationVideoList);

                    core.mainCaveFile.getListStation().stream()
                            .filter(station -> videoLinkSetList.contains(station.IDStation))
                            .forEach(station -> placeLinkedVideoStation(station, false));
                }

            }, displayLinkedVideoLock, linkedVideoGroup, LINKEDVIDEO_LAYER_INDEX);
        }
    }

    /**
     * With factors 1.0 and 0.5, radius 4 at displayScale 1 gives an active ring of radius 4 and
     * stroke 1, and an inactive ring of radius 2 and stroke 0.5.
     */
    private void placeLinkedVideoStation(Station station, boolean active) {
        double sizeFactor = active ? LINKEDVIDEOSTATIONDIAMETERFACTOR : LINKEDVIDEOSTATIONINACTIVEDIAMETERFACTOR;
        Point2D displayCoordinates = getDisplayCoordinates(station);
        Circle circleVideoLinks = new Circle();
        circleVideoLinks.setCenterX(displayCoordinates.getX());
        circleVideoLinks.setCenterY(displayCoordinates.getY());
        circleVideoLinks.setRadius(sizeFactor * core.settings.getStationRadius() / displayScale);
        circleVideoLinks.setFill(Color.TRANSPARENT);
        circleVideoLinks.setStroke(Color.YELLOW);
        circleVideoLinks.setStrokeWidth(sizeFactor * core.settings.getStationRadius() / 4.0 / displayScale);
        // Clicking a ring seeks the video to that station. Hovering fills it yellow and leaving
        // clears the fill.
        circleVideoLinks.setOnMouseClicked(onLinkVideoStationMouseClicked());
        circleVideoLinks.setOnMouseEntered(onLinkVideoStationMouseEntered());
        circleVideoLinks.setOnMouseExited(onLinkVideoStationMouseExited());
        circleVideoLinks.setId(active ? VIDEOLINK.name() : VIDEOLINKINACTIVE.name());
        circleVideoLinks.setUserData(station.IDStation);
        linkedVideoGroup.getChildren().add(circleVideoLinks);
    }

    private void placeLinkedVideoCursor(Station station) {
        Point2D displayCoordinates = getDisplayCoordinates(station);
        Circle circleVideoLink = new Circle();
        circleVideoLink.setCenterX(displayCoordinates.getX());
        circleVideoLink.setCenterY(displayCoordinates.getY());
        circleVideoLink.setRadius(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / displayScale);
        circleVideoLink.setFill(Color.TRANSPARENT);
        circleVideoLink.setStroke(Color.YELLOW);
        circleVideoLink.setStrokeWidth(LINKEDVIDEOCURSORDIAMETERFACTOR * core.settings.getStationRadius() / 4.0 / displayScale);
        circleVideoLink.setId(VIDEOCURSOR.name());
        circleVideoLink.setUserData(station.IDStation);
        // The newest cursor replaces the field, so positionMapVideoCursor always moves the one in
        // the current group.
        linkedVideoCursor = circleVideoLink;
        linkedVideoGroup.getChildren().add(circleVideoLink);
    }

    /**
     * display informations on station
     */
    public void displayData() {
        // Labels wait for all data to be ready, in addition to the usual data and lock checks.
        if (builder.isAllDataReady() && core.mainCaveFile.hasData()
                && displayDataLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetDataDisplayGroup();
            // The bitset is cleared together with the group, so updateDisplayedData can later add
            // only stations that came into view.
            displayedDataBitSet.clear();
            startDisplayTask(v -> {
                if (core.settings.showData) {
                    if (PROFILING_CORE) Profiling.startClock("displayDataTask");
                    int step = getAutoHideFactor();

                    if (step < MAX_HIDE_FACTOR) {
                        core.mainCaveFile.getListStation().parallelStream()
                                .filter(station -> core.filterArray.get(station.IDStation)
                                        && isStationInDisplayedArea(station)).forEach(station -> {
                            // BitSet does not synchronise its own updates, and this stream is
                            // parallel, so writes are guarded here.
                            synchronized (displayedDataBitSet) {
                                displayedDataBitSet.set(station.IDStation);
                            }
                            // Every station in view is marked as handled, but only ids divisible
                            // by step get a label. With step 3, stations 0, 3, 6 and so on are
                            // labelled.
                            if (station.IDStation % step == 0) placeData(station);
                        });
                        displayLoopErrors(step);
                    }
                    if (PROFILING_CORE) Profiling.getClock("displayDataTask", "EndData");
                    // Annotations and background project names are added to the same data group in
                    // the same task.
                    displayAnnotation();
                    displayNameBackgroundProject();
                }
            }, displayDataLock, dataGroup, DATA_LAYER_INDEX);
        }
    }

    /**
     * reset the wall display group and prepare it for new wall element to display
     */
    private void resetWallDisplayGroup() {
        drawPane.getChildren().remove(wallGroup);
        wallGroup = new Group();
        wallGroup.setId(GROUP.name());
        wallGroup.setMouseTransparent(true);
    }

    /**
     * reset the data display group and prepare it for new data to display
     */
    private void resetDataDisplayGroup() {
        drawPane.getChildren().remove(dataGroup);
        dataGroup = new Group();
        dataGroup.setMouseTransparent(true);
        dataGroup.setId(GROUP.name() + DATA.name());
    }

    /**
     * reset the section display group and prepare it for new section to display
     */
    private void resetSectionDisplayGroup() {
        drawPane.getChildren().remove(sectionGroup);
        sectionGroup = new Group();
        sectionGroup.setMouseTransparent(true);
        sectionGroup.setId(GROUP.name());
    }

    /**
     * reset the station display group
     */
    private void resetStationDisplayGroup() {
        // A new station group inherits the picking rule for the current mode and tool.
        drawPane.getChildren().remove(stationGroup);
        stationGroup = new Group();
        updateStationPicking();
    }

    // with the constraint tool, a press on a station reaches its magnet, which lies under the station dot
    void updateStationPicking() {
        // Recomputed on every reset and on every mode swap, because a new group starts out
        // accepting mouse events.
        stationGroup.setMouseTransparent(currentEditMode == EditMode.CARTO && getCurrentToolType() == ToolType.CONSTRAINT);
    }

    /**
     * reset the linkedVideo display group
     */
    private void resetLinkedVideoDisplayGroup() {
        drawPane.getChildren().remove(linkedVideoGroup);
        linkedVideoGroup = new Group();
    }

    private void resetAggregationElementsDisplayGroup() {
        drawPane.getChildren().remove(aggregationElementsGroup);
        aggregationElementsGroup = new Group();
    }

    private void resetSatelliteImageDisplayGroup() {
        drawPane.getChildren().remove(satelliteImageGroup);
        satelliteImageGroup = new Group();
        // Creates 19 level groups with userData 1 to 19. addSatelliteImageToGroup finds a tile's
        // group by level, and updateSatelliteImageVisibility splits the groups by the threshold.
        IntStream.rangeClosed(1, 19).forEach(i -> {
            Group g = new Group();
            g.setUserData(i);
            satelliteImageGroup.getChildren().add(g);
        });

    }

    /**
     * Incremental variant used after a pan. On the calling thread, it adds labels for stations in
     * view that are not yet in displayedDataBitSet, using the same step rule, and leaves existing
     * labels in place.
     */
    private synchronized void updateDisplayedData() {
        if (PROFILING_CORE) Profiling.startClock("updateDisplayData");
        if (!builder.isAllDataReady()) return;
        // Returns without waiting if a full data rebuild holds the lock.
        if (!displayDataLock.tryLock()) return;
        if (core.settings.showData) {
            int step = getAutoHideFactor();
            if (step < MAX_HIDE_FACTOR) {
                core.mainCaveFile.getListStation().stream().filter(station -> core.filterArray.get(station.IDStation)
                        && isStationInDisplayedArea(station)
                        && !displayedDataBitSet.get(station.IDStation)).forEach(station -> {
                    displayedDataBitSet.set(station.IDStation);
                    if (station.IDStation % step == 0) placeData(station);
                });
            }
        }
        displayDataLock.unlock();
        if (PROFILING_CORE) Profiling.getClock("updateDisplayData", "end");
    }

    /**
     * display data text element.
     *
     * @param station Station to print
     */
    private void placeData(Station station) {
        // Builds a multi-line label from the enabled fields, then places it in the corner chosen
        // by closures or by bestTextRegion. A Scale of 1/displayScale about the anchor keeps the
        // text at its font size on screen, and offsets from the station are divided by
        // displayScale to match.
        Point2D displayCoordinates = getDisplayCoordinates(station);
        String displayText = "";
        SurveyData surveyData = core.mainCaveFile.getDataArray()[station.IDStation];

        if (core.settings.showNameID) {
            // The id alone if the name is empty, otherwise for example 12(A3).
            displayText += (station.name.isEmpty() ? station.IDStation : station.IDStation + "(" + station.name + ")") + "\n";
        }

        if (core.settings.showAzimut) {
            displayText += surveyData.getAzimut() + "° ";
        }
        if (core.settings.showLength) {
            displayText += "↔" + surveyData.getLength() + " ";
        }
        if (core.settings.showDepth) {
            displayText += "↓" + surveyData.getDepth() + " ";
        }
        // The azimuth, length and depth fields share one line, closed by a single newline.
        if (core.settings.showAzimut || core.settings.showDepth || core.settings.showLength) {
            displayText += "\n";
        }

        if (core.settings.showComment && !surveyData.getComment().isEmpty()) {
            displayText += surveyData.getComment() + "\n";
        }

        // End-of-line distances are shown only for end stations, once the builder has computed
        // them, rounded to whole units.
        if (builder.isEOLDistanceReady() && core.settings.showEOLDistance && core.mainCaveFile.getListEndStations().contains(station.IDStation)) {
            displayText += "↨ " + Math.round(core.mainCaveFile.getDistanceFromExitArray()[station.IDStation]) + "\n";
        }

        // Every enabled part ends with a newline, so dropping the last character removes only
        // that. A station with nothing enabled gets no label.
        if (displayText.isEmpty()) return;
        //remove last line break
        displayText = displayText.substring(0, displayText.length() - 1);

        Text text = new Text(displayText);
        Font font = new Font(core.settings.fontType, core.settings.getFontSize());
        text.setFontSmoothingType(FontSmoothingType.LCD);
        text.setFont(font);
        // A one-line reference text gives the height of a single line. For upper corners the label
        // is raised by its extra lines: with three lines of 12, textHeight 36 and reference 12
        // raise it by 24 / displayScale.
        Text testText = new Text("TEXT");
        testText.setFontSmoothingType(FontSmoothingType.LCD);
        testText.setFont(font);
        double referenceHeight = testText.getLayoutBounds().getHeight();
        double textHeight = text.getLayoutBounds().getHeight();
        double textWidth = text.getLayoutBounds().getWidth();
        StationRegion textRegion;

        // Closure ends get fixed corners so the dashed closure line and the label do not collide:
        // the start of a closure gets down-left and the target gets up-right.
        boolean isCLOStart = core.mainCaveFile.getClosureList().stream().anyMatch(closure -> closure.getFromID() == station.IDStation);
        boolean isCLOEnd = core.mainCaveFile.getClosureList().stream().anyMatch(closure -> closure.getClosureToID() == station.IDStation);

        if (isCLOStart) {
            textRegion = StationRegion.DOWNLEFT;
        } else if (isCLOEnd) {
            textRegion = StationRegion.UPRIGHT;
        } else {
            textRegion = bestTextRegion(station);
        }

        switch (textRegion) {
            case ANY:
            case UPRIGHT:
                text.setX(displayCoordinates.getX() + core.settings.getStationRadius() / displayScale);
                text.setY(displayCoordinates.getY() - core.settings.getStationRadius() / displayScale
                        + (-textHeight + referenceHeight) / displayScale);
                break;
            case DOWNLEFT:
                // Left-side labels are moved left by their own width, scaled by 1/displayScale
                // like everything else.
                text.setX(displayCoordinates.getX() - core.settings.getStationRadius() / displayScale - textWidth / displayScale);
                text.setY(displayCoordinates.getY() + core.settings.getStationRadius() / displayScale + referenceHeight / displayScale);
                break;
            case DOWNRIGHT:
                text.setX(displayCoordinates.getX() + core.settings.getStationRadius() / displayScale);
                text.setY(displayCoordinates.getY() + core.settings.getStationRadius() / displayScale + referenceHeight / displayScale);
                break;
            case UPLEFT:
                text.setX(displayCoordinates.getX() - core.settings.getStationRadius() / displayScale - textWidth / displayScale);
                text.setY(displayCoordinates.getY() - core.settings.getStationRadius() / displayScale
                        + (-textHeight + referenceHeight) / displayScale);
                break;
        }
        // Uni-colour mode overrides the text colour for all labels.
        text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
        // The counter-scale pivots on the text's anchor, so the label shrinks toward the station
        // rather than toward the drawPane origin.
        Scale textScale = new Scale();
        textScale.setPivotX(text.getX());
        textScale.setPivotY(text.getY());
        textScale.setX(1 / displayScale);
        textScale.setY(1 / displayScale);
        text.getTransforms().add(textScale);
        text.setId(DATA.name() + NAMEID.name());
        text.setFocusTraversable(false);
        text.setManaged(false);
        text.setMouseTransparent(true);
        addDataTextToGroup(text);
    }

    /**
     * Synchronized because displayData adds labels from a parallel stream. The contains check
     * skips a text already in the group.
     */
    private synchronized void addDataTextToGroup(Text text) {
        if (dataGroup.getChildren().contains(text)) return;
        dataGroup.getChildren().add(text);
    }

    /**
     * return the best station region to put the corresponding sation text for this station, based on the station azimut (ie the shift on x and y)
     *
     * @param station station to display data text
     * @return the region to put station data (minimize superposition of data text elements)
     */
    private StationRegion bestTextRegion(Station station) {
        // A station without a from shot has no incoming direction to avoid, so any corner is used.
        if (core.mainCaveFile.findFastByID(station.IDStation).getFromID() == -1) return StationRegion.ANY;

        List<Double> azimutList = core.mainCaveFile.getSurveyData().stream().filter(surveyData -> surveyData.getFromID() == station.IDStation)
                .map(SurveyData::getAzimut)
                .collect(Collectors.toList());
        // The incoming shot arrives from the opposite of its azimuth, so azimuth 30 gives 210,
        // which blocks down-left. Each outgoing shot blocks the quadrant of its own azimuth: 0–90
        // up-right, 90–180 down-right, 180–270 down-left, 270–360 up-left. The first free quadrant
        // in that order wins, or ANY if all four are blocked.
        double oppositeStartAzimut = (core.mainCaveFile.findFastByID(station.IDStation).getAzimut() + 180) % 360;

        boolean upRightIsFree = true;
        boolean downRightIsFree = true;
        boolean downLeftIsFree = true;
        boolean upLeftIsFree = true;
        if (oppositeStartAzimut >= 0 && oppositeStartAzimut < 90) upRightIsFree = false;
        if (oppositeStartAzimut >= 90 && oppositeStartAzimut < 180) downRightIsFree = false;
        if (oppositeStartAzimut >= 180 && oppositeStartAzimut < 270) downLeftIsFree = false;
        if (oppositeStartAzimut >= 270 && oppositeStartAzimut <= 360) upLeftIsFree = false;
        for (double azimut : azimutList) {
            if (azimut >= 0 && azimut < 90) upRightIsFree = false;
            if (azimut >= 90 && azimut < 180) downRightIsFree = false;
            if (azimut >= 180 && azimut < 270) downLeftIsFree = false;
            if (azimut >= 270 && azimut <= 360) upLeftIsFree = false;
        }
        if (upRightIsFree) return StationRegion.UPRIGHT;
        if (downRightIsFree) return StationRegion.DOWNRIGHT;
        if (downLeftIsFree) return StationRegion.DOWNLEFT;
        if (upLeftIsFree) return StationRegion.UPLEFT;

        return StationRegion.ANY;
    }

    /**
     * display start stations (stations that are their own start)
     */
    void displayStart() {
        if (core.mainCaveFile.hasData() && displayStartLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetStartDisplayGroup();
            startDisplayTask(v -> {
                // Start stations are those whose IDStart equals their own id.
                if (core.settings.showStart) {
                    core.mainCaveFile.getListStation().stream()
                            .filter(station -> core.filterArray.get(station.IDStation) && station.IDStart == station.IDStation)
                            .forEach(this::placeStart);
                }
            }, displayStartLock, startGroup, STARTS_LAYER_INDEX);
        }
    }

    /**
     * place Start station
     *
     * @param station Station to place
     */
    private void placeStart(Station station) {
        // Both branches draw a star whose points alternate between 2r and r divided by
        // displayScale. In the CRL branch the angle steps by π/3, so three tips at 0°, 120° and
        // 240°, with inner corners between them, are traced twice, giving a three-pointed cyan
        // star. The other branch steps by π/6 and gives a six-pointed star with tips every 60°.
        Point2D displayCoordinates = getDisplayCoordinates(station);
        Polygon startElement = new Polygon();
        if (core.mainCaveFile.getDataArray()[station.IDStation].isCRL()) {
            int nbSections = 6;
            for (int i = 0; i < nbSections; i++) {
                startElement.getPoints().add(displayCoordinates.getX() + Math.cos(2 * Math.PI / nbSections * (2 * i)) * core.settings.getStationRadius() / displayScale * 2);
                startElement.getPoints().add(displayCoordinates.getY() + Math.sin(2 * Math.PI / nbSections * (2 * i)) * core.settings.getStationRadius() / displayScale * 2);
                startElement.getPoints().add(displayCoordinates.getX() + Math.cos(2 * Math.PI / nbSections * (2 * i + 1)) * core.settings.getStationRadius() / displayScale);
                startElement.getPoints().add(displayCoordinates.getY() + Math.sin(2 * Math.PI / nbSections * (2 * i + 1)) * core.settings.getStationRadius() / displayScale);
            }
            if (core.settings.isUniColorMode()) {
                startElement.setFill(core.settings.uniColor);
            } else {
                startElement.setFill(Color.CYAN);
            }
        } else {
            int nbSections = 6;
            for (int i = 0; i < nbSections; i++) {
                startElement.getPoints().add(displayCoordinates.getX() + Math.cos(2 * Math.PI / nbSections / 2.0 * (2 * i)) * core.settings.getStationRadius() / displayScale * 2);
                startElement.getPoints().add(displayCoordinates.getY() + Math.sin(2 * Math.PI / nbSections / 2.0 * (2 * i)) * core.settings.getStationRadius() / displayScale * 2);
                startElement.getPoints().add(displayCoordinates.getX() + Math.cos(2 * Math.PI / nbSections / 2.0 * (2 * i + 1)) * core.settings.getStationRadius() / displayScale);
                startElement.getPoints().add(displayCoordinates.getY() + Math.sin(2 * Math.PI / nbSections / 2.0 * (2 * i + 1)) * core.settings.getStationRadius() / displayScale);
            }
            if (core.settings.isUniColorMode()) {
                startElement.setFill(core.settings.uniColor);
            } else {
                startElement.setFill(core.settings.startColor);
            }
        }
        startElement.setId(START.name());
        startGroup.getChildren().add(startElement);
    }

  /*
    Loops
   */
  void displayLoops() {
    //    Clear old Loops
    linesGroup.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.LOOP.name()));

    // Each path shot of each selected loop becomes a segment in the overlay colour, keyed by its
    // in-station id and carrying its station's start.
    ArrayList<LineColored> list = new ArrayList<>();
    // The segments are drawn 1.3 times thicker with a LOOP id, so clearLoopTempo and the next
    // displayLoops call can remove them, and each gets a flashing stroke.
    core.loopController.listWaySelectedLoops.forEach(loop -> loop.pathShots.forEach(section ->
        list.add(
            new LineColored(section.inStation.IDStation,
                String.valueOf(loop.ID),
                new Point2D(section.inStation.position.getX(), section.inStation.position.getY()),
                new Point2D(section.outStation.position.getX(), section.outStation.position.getY()),
                COLORLOOPOVERLAY,
                section.inStation.position.getZ(), section.outStation.position.getZ(),
                core.mainCaveFile.findStartOfStation(section.inStation.IDStation)))));

    //    Draw the loop overlay lines
    placeLines(list, core.settings.getStrokeThicknessLine() * 1.3, Color.TRANSPARENT, MapElementType.LINE.name() + MapElementType.LOOP.name());

    //    Start animation on the loop lines
    linesGroup.getChildren().filtered(node -> node.getId() != null && node.getId().contains(MapElementType.LINE.name() + MapElementType.LOOP.name()))
        .forEach(this::animateLine);
  }

  /*
      DISPLAY SECTION
     */
  void displaySection() {
    if (core.mainCaveFile.hasData() && displaySectionLock.tryLock()) {
      drawTaskCounter.incrementAndGet();

      //Clean up current data on the display
      resetSectionDisplayGroup();
      startDisplayTask(b -> {
        if (core.settings.showSection) {
          if (Constant.PROFILING_CORE)
            Profiling.startClock("displaySectionTask");

          // Computed once per rebuild, before grouping.
          final var autoHideFactorSection = getAutoHideFactorSection();
          // Filtered stations are grouped by section name without tags. A section is labelled only
          // if its first station's id is divisible by the factor, so with factor 2 sections whose
          // first station is 0, 2, 4 and so on are kept.
          core.mainCaveFile.getListStation()
                  .stream().filter(station -> core.filterArray.get(station.IDStation))
                  .collect(Collectors.groupingBy(station -> SurveyData.getSectionNameWithoutTags(station.section)))
                  .forEach((s, list) -> {
                    if (list.get(0).IDStation % autoHideFactorSection == 0) {
                      placeSection(s,
                              SurveyData.getSectionTaggedElement("<SectionDescription>", "</SectionDescription>", list.get(0).section),
                              list);
                    }
                  });
          if (Constant.PROFILING_CORE)
            Profiling.getClock("displaySectionTask", "end");
        }
      }, displaySectionLock, sectionGroup, SECTIONS_LAYER_INDEX);
    }
  }

  /**
   * Places the label at the mean display position of the section's stations, shifted up and left
   * by one station radius, and counter-scales it by 1/displayScale.
   */
  private void placeSection(final String sectionName, final String sectionDescription, final List<Station> stationList) {
    //Place sectionName on screen
    final double px, py;
    px = stationList.stream().mapToDouble(value -> getDisplayCoordinates(value).getX()).average().orElse(0);
    py = stationList.stream().mapToDouble(value -> getDisplayCoordinates(value).getY()).average().orElse(0);
    final Text station = new Text(sectionName);
    Font fontData = new Font(core.settings.fontType, core.settings.fontSizeSection);

    station.setUnderline(true);
    station.setFont(fontData);
    Translate translate = new Translate();
    translate.setX(px - core.settings.getStationRadius() / displayScale);
    translate.setY(py - core.settings.getStationRadius() / displayScale);
    station.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : stationList.get(0).color);
    Scale scale = new Scale();
    scale.setPivotX(station.getX());
    scale.setPivotY(station.getY());
    scale.setX(1 / displayScale);
    scale.setY(1 / displayScale);
    // The Translate comes first in the list, so the Scale, pivoted at the text origin (0,0),
    // applies before the move.
    station.getTransforms().add(translate);
    station.getTransforms().add(scale);
    station.setId(MapElementType.SECTION.name());
    addSectionTextToGroup(station);

    // The description goes one section-font line below the name, at 0.75 size. It wraps at 20 ×
    // the section font size, so font 13 wraps at 260.
    if (!sectionDescription.isBlank()) {
      final Text descriptionText = new Text(sectionDescription);
      Font fontDescription = new Font(core.settings.fontType, core.settings.fontSizeSection * 0.75);

      descriptionText.setFont(fontDescription);
      descriptionText.setWrappingWidth(core.settings.fontSizeSection * 20);
      Translate sectionDescriptionTranslate = new Translate();
      sectionDescriptionTranslate.setX(px - core.settings.getStationRadius() / displayScale);
      sectionDescriptionTranslate.setY((py - core.settings.getStationRadius() / displayScale) + (core.settings.fontSizeSection / displayScale));
      descriptionText.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : stationList.get(0).color);
      Scale sectionDescriptionScale = new Scale();
      sectionDescriptionScale.setPivotX(descriptionText.getX());
      sectionDescriptionScale.setPivotY(descriptionText.getY());
      sectionDescriptionScale.setX(1 / displayScale);
      sectionDescriptionScale.setY(1 / displayScale);
      descriptionText.getTransforms().add(sectionDescriptionTranslate);
      descriptionText.getTransforms().add(sectionDescriptionScale);
      descriptionText.setId(MapElementType.SECTION.name());
      addSectionTextToGroup(descriptionText);
    }
  }

  /**
   * Synchronized like the other add helpers, since display tasks add nodes from worker threads.
   */
  private synchronized void addSectionTextToGroup(Text sectionText) {
    if(!sectionGroup.getChildren().contains(sectionText))
      sectionGroup.getChildren().add(sectionText);
  }

  /**
     * BACKGROUNDS
   * Main map colored or satellite-image background
     */
    void displayBackground() {
        // A plain background is painted with a CSS colour and the tiles are hidden. With imagery
        // on, the style is cleared so the tiles show through.
        if (!core.settings.showSatelliteImagery) {
            mainMapPane.setStyle("-fx-background-color: " + Utils.encodeWebColor(core.settings.backgroundColor));
            satelliteImageGroup.setVisible(false);
        } else {
      mainMapPane.setStyle("");
            satelliteImageGroup.setVisible(true);
        }
  }

  /*
      LINES
   */
  private void animateLine(final Node node) {
    // The stroke cycles between yellow and black every 0.5 s, forever. The transition is not
    // stored, so it ends only when its line is discarded.
    StrokeTransition neonTransition = new StrokeTransition(
        Duration.seconds(0.5),
        (Polyline) node,
        Color.YELLOW,
        Color.BLACK
    );
    neonTransition.setCycleCount(Animation.INDEFINITE);
    neonTransition.setAutoReverse(true);
    neonTransition.play();
  }

  //    Synchronise Animation
  private void synchronizeStationAnimation() {
    animationList.forEach(e -> e.jumpTo(Duration.ZERO));
  }

  //    Stop Animation
  void deleteStationAnimation() {
    // Rewinds and stops every pulse, then clears effects on selected nodes. The stopped
    // transitions stay in animationList.
    animationList.forEach(a -> {
          a.jumpTo(Duration.ZERO);
          a.stop();
        }
    );
    stationGroup.getChildren().filtered(node -> node.getId() != null && node.getId().contains(MapElementType.SELECTED.name()))
        .forEach(node -> node.setEffect(null));
  }

  //DISPLAY ANNOTATIONS
  public void displayAnnotation() {
    // Replaces only annotation nodes inside dataGroup. An annotation is drawn when either attached
    // station passes the filter.
    dataGroup.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.ANNOTATION.name()));
    if (core.settings.showAnnotation)
      core.mainCaveFile.getListAnnotation()
          .forEach(annotation -> {
                if ((annotation.getAttachStationA() != -1 && core.filterArray.get(annotation.getAttachStationA())) ||
                    (annotation.getAttachStationB() != -1 && core.filterArray.get(annotation.getAttachStationB())))
                  placeAnnotation(annotation);
              }
     );
  }

  private void placeAnnotation(final Annotation annotation) {
    switch (annotation.getType()) {
    /*
      Annotation LINKED TO TWO STATIONS PART
     */
      case LINKEDTOTWOSTATION -> {
        // Both attached stations must exist in the station list.
        if (!core.mainCaveFile.getListStation().stream().noneMatch(station -> station.IDStation == annotation.getAttachStationA()) &&
            !core.mainCaveFile.getListStation().stream().noneMatch(station -> station.IDStation == annotation.getAttachStationB())) {
          final Point2D positionAnnotationStationA = getDisplayCoordinates(annotation.getAttachStationA()),
              positionAnnotationStationB = getDisplayCoordinates(annotation.getAttachStationB());
          final Point2D middleStation = positionAnnotationStationA.midpoint(positionAnnotationStationB);
          //      Multiple annotation at line management
          final var indexAnnotationLine = core.mainCaveFile.getListAnnotation().stream().filter(annotationFiltered -> annotationFiltered.getAttachStationA() == annotation.getAttachStationA() && annotationFiltered.getAttachStationB() == annotation.getAttachStationB())
              .collect(Collectors.toList()).indexOf(annotation);

          //Place Annotation @middleStation
          Point2D sectionMiddlePoint = middleStation;
          // Annotations on the same station pair are stacked: the n-th one, counting from 0, is
          // prefixed with n newlines so its text appears n lines lower at the midpoint.
          final StringBuilder stringBuilder = new StringBuilder();
          for (int index = 0; index < indexAnnotationLine; index++) {
            stringBuilder.append("\n");
          }
          stringBuilder.append(annotation.getMessage());
          final Text station = new Text(stringBuilder.toString());
          station.setX(sectionMiddlePoint.getX());
          station.setY(sectionMiddlePoint.getY());
          Font fontData = new Font(core.settings.fontType, core.settings.getFontSize());
          station.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
          station.setFontSmoothingType(FontSmoothingType.LCD);
          station.setFont(fontData);
          Scale scale = new Scale();
          scale.setPivotX(station.getX());
          scale.setPivotY(station.getY());
          scale.setX(1 / displayScale);
          scale.setY(1 / displayScale);
          station.getTransforms().add(scale);
          station.setId(MapElementType.DATA.name() + MapElementType.ANNOTATION.name());
          station.setFocusTraversable(false);
          station.setManaged(false);
          station.setMouseTransparent(true);

          Utils.nodeFadeFromToFast(station, 0d, 1d);

          dataGroup.getChildren().add(station);

          //Line between points
          final Polyline lineAnnotation = new Polyline(positionAnnotationStationA.getX(), positionAnnotationStationA.getY(), positionAnnotationStationB.getX(), positionAnnotationStationB.getY());
          if (core.settings.isUniColorMode()) {
            lineAnnotation.setStroke(core.settings.uniColor);
          } else {
            lineAnnotation.setStroke(ANNOTATIONCOLOR);
          }
          lineAnnotation.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2. / displayScale);
          // Dash, gap, longer dash, scaled to stay constant on screen.
          lineAnnotation.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);
          lineAnnotation.setStrokeLineJoin(STROKELINEJOIN);
          lineAnnotation.setFocusTraversable(false);
          lineAnnotation.setManaged(false);
          lineAnnotation.setMouseTransparent(true);
          lineAnnotation.setId(MapElementType.LINE.name() + MapElementType.DATA.name() + MapElementType.ANNOTATION.name());
          dataGroup.getChildren().add(lineAnnotation);
        }
      }
      // A density graph is drawn around its first attached station, which must exist.
      case DENSITYGRAPH -> {
        if (core.mainCaveFile.getListStation().stream().noneMatch(station -> station.IDStation == annotation.getAttachStationA()))
          return;
        placeDensityGraph(annotation.getAttachedDensityGraph(), annotation.getAttachStationA());
      }
      default -> {
      }
    }
  }

  //LOOP ERRORS
  private void displayLoopErrors(final int autoHideFactor) {
    // Loop error labels use the same step as data labels, tested against the loop's IDStation, and
    // both ends must pass the filter.
    if (core.settings.showLoopError)
      core.mainCaveFile.listLoop
          .stream()
          .filter(f -> core.filterArray.get(f.IDfrom) &&
              core.filterArray.get(f.IDto) &&
              f.IDStation % autoHideFactor == 0)
          .forEach(this::placeLoopErrorText);
  }

  private void placeLoopErrorText(final Loop loopElement) {
    if (core.settings.showData) {
      // Shows the loop closure error as a percentage with two decimals at the midpoint of its end
      // stations.
      final Text station = new Text("Err=" + Utils.roundTo2Decimal(loopElement.errorPercent) + "%");
      Point2D middleStation = getDisplayCoordinates(loopElement.IDfrom).midpoint(getDisplayCoordinates(loopElement.IDto));
      station.setX(middleStation.getX());
      station.setY(middleStation.getY());
      Font fontData = new Font(core.settings.fontType, core.settings.getFontSize());
      station.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
      station.setFontSmoothingType(FontSmoothingType.LCD);
      station.setFont(fontData);
      Scale scale = new Scale();
      scale.setPivotX(station.getX());
      scale.setPivotY(station.getY());
      scale.setX(1 / displayScale);
      scale.setY(1 / displayScale);
      station.getTransforms().add(scale);
      station.setId(MapElementType.DATA.name() + MapElementType.LCERROR.name());
      station.setFocusTraversable(false);
      station.setManaged(false);
      station.setMouseTransparent(true);
      dataGroup.getChildren().add(station);
    }
  }

  /**
   * Wraps a list of segments in a throwaway CaveFile that borrows the main file's survey data,
   * unit, geolocations and first start location. The main placeLines then offsets them exactly
   * like the real survey, widening bounds and applying the filter.
   */
  @SuppressWarnings("SameParameterValue")
  private void placeLines(final ArrayList<LineColored> linesToDraw, final double lineThickness, final Color lineColor, final String tagID) {
    final CaveFile caveFile = new CaveFile();

    caveFile.setSurveyData(core.mainCaveFile.getSurveyData());
    caveFile.setUnit(core.mainCaveFile.getUnit());
    caveFile.setSectionfastData(linesToDraw);
    caveFile.stationGeolocation = core.mainCaveFile.stationGeolocation;
    caveFile.firstStartLocation = core.mainCaveFile.getFirstStartLocation();

    placeLines(caveFile, lineThickness, lineColor, tagID);
  }

  /*
    GENERIC METHODS ----------------------------------------------------------
   */
  private int getAutoHideFactor() {
    // Estimates the screen text the labels need: the area of a three-line sample label times the
    // number of filtered stations in view. If that exceeds half the visible area (the smaller of
    // pane and on-screen map), the step is the ratio rounded up. 200 labels of 2000 px² need
    // 400000; a 600000 px² view allows 300000, giving ceil(1.33) = 2.
    int autoHideFactor = 1;
    if (core.mainCaveFile.getSurveyData().size() <= MINSAMPLEFORAUTOHIDE)
      return autoHideFactor;

    double surfaceData = calculateSampleDataTextSurface();
    double numberData = core.mainCaveFile.getListStation().stream()
        .filter(station -> core.filterArray.get(station.IDStation) && isStationInDisplayedArea(station)).count();

    //If only EOL & LOOP displayed
    if (!(core.settings.showAnnotation || core.settings.showNameID || core.settings.showAzimut || core.settings.showComment || core.settings.showDepth || core.settings.showLength) &&
        (core.settings.showEOLDistance || core.settings.showLoopError)) {
      // When only end-of-line distances and loop errors are shown, it counts end stations in view
      // plus every loop, each as a one-line label.
      numberData = core.mainCaveFile.getListStation().stream()
          .filter(station -> core.filterArray.get(station.IDStation) && isStationInDisplayedArea(station) && core.settings.showEOLDistance &&
              core.mainCaveFile.getListEndStations().contains(station.IDStation)).count();
      if (core.settings.showLoopError)
        numberData += core.mainCaveFile.listLoop.size();
      surfaceData = calculateSampleDataTextSingleLineSurface();
    }

    double mapAreaView = Math.min(mainMapPane.getWidth() * mainMapPane.getHeight(), getAreaOfMapInScreen());
    double surfaceAllText = (surfaceData * numberData);
    if (core.settings.isAutoHideText() && surfaceAllText > (mapAreaView * AUTOHIDEDATAFACTOR))
      autoHideFactor = (int) Math.ceil((surfaceAllText / (mapAreaView * AUTOHIDEDATAFACTOR)));
    return autoHideFactor;
  }

  /**
   * Same rule for section names: distinct sections in view times the area of a 21-character sample
   * at the section font size.
   */
  private int getAutoHideFactorSection() {
    int autoHideFactor = 1;
    if (core.mainCaveFile.getSurveyData().size() <= MINSAMPLEFORAUTOHIDE)
      return autoHideFactor;

    double surfaceData = calculateSampleDataTextSurfaceSection();
    double numberData = core.mainCaveFile.getListStation().stream()
        .filter(station -> core.filterArray.get(station.IDStation) && isStationInDisplayedArea(station))
        .map(station -> station.section).distinct().count();

    double mapAreaView = Math.min(mainMapPane.getWidth() * mainMapPane.getHeight(), getAreaOfMapInScreen());
    double surfaceAllText = (surfaceData * numberData);
    if (core.settings.isAutoHideText() && surfaceAllText > (mapAreaView * AUTOHIDEDATAFACTOR))
      autoHideFactor = (int) Math.ceil((surfaceAllText / (mapAreaView * AUTOHIDEDATAFACTOR)));
    return autoHideFactor;
  }

  /**
   * A sample of three 11–12 character lines stands in for a typical data label, measured in the
   * current font size.
   */
  private double calculateSampleDataTextSurface() {
    final Text tmpText = new Text("xxxxxxxxxxxx\nxxxxxxxxxxx\nxxxxxxxxxxxx");
    tmpText.setFont(new javafx.scene.text.Font(core.settings.getFontSize()));
    return (tmpText.getLayoutBounds().getWidth() * tmpText.getLayoutBounds().getHeight());
  }

  private double calculateSampleDataTextSingleLineSurface() {
    final Text tmpText = new Text("xxxxxxxxxxxx");
    tmpText.setFont(new javafx.scene.text.Font(core.settings.getFontSize()));
    return (tmpText.getLayoutBounds().getWidth() * tmpText.getLayoutBounds().getHeight());
  }

  private double calculateSampleDataTextSurfaceSection() {
    final Text tmpText = new Text("XXXXXXXXXXXXXXXXXXXXX");
    tmpText.setFont(new javafx.scene.text.Font(core.settings.fontSizeSection));
    return (tmpText.getLayoutBounds().getWidth() * tmpText.getLayoutBounds().getHeight());
  }

  private EventHandler<MouseEvent> onStationMouseClicked() {
    return mouseEvent -> onStationMouseClicked(mouseEvent);
  }

  private EventHandler<? super MouseEvent> onStationMouseEntered() {
    return mouseEvent -> onStationMouseEntered(mouseEvent);
  }

  private EventHandler<? super MouseEvent> onStationMouseExited() {
    return mouseEvent -> onStationMouseExited(mouseEvent);
  }

  /*
    MOUSE EVENTS
   */
  @FXML
  private void onMainMapPaneMouseMoved(MouseEvent mouseEvent) {
    // In stick mode with one station picked, it draws a curve to the pointer and shows the
    // straight distance. Otherwise it shows the pointer's latitude and longitude. In carto mode
    // with the spline tool, shift switches to the redraw cursor.
    switch (currentEditMode) {
      case STICK:
        if (stationInteraction.isFirstInteraction() && !stationInteraction.isSecondInteraction()) {
          //        Curve
          if (core.isReadyForDisplay) {
            placeInteractionCurve(mouseEvent);
            //        Indicate approx. distance
            indicateDistanceInfo(mouseEvent);
          }
        } else if (core.isReadyForDisplay) {
          displayMouseCoordinates(mouseEvent);
        }
        break;
      case CARTO:
        if (getCurrentToolType() == ToolType.SPLINE) {
          if (mouseEvent.isShiftDown()) {
            core.mapController.setMapCursor(core.cartoToolController.imageSplineRedrawCursor);
          } else {
            core.mapController.setMapCursor(core.cartoToolController.splineTool.getCursor());
          }
        }
        break;
      default:
        break;
    }

  }

  private void displayMouseCoordinates(final MouseEvent mouseEvent) {
    // Scene coordinates are converted into drawPane's local space before the location is computed.
    final Point2D originInApplicationCoordinate = drawPane.sceneToLocal(new Point2D(mouseEvent.getSceneX(), mouseEvent.getSceneY()));
    final Location mapCoordinate = getLocationFromDisplayCoordinates(originInApplicationCoordinate);
    locationText.setText(" " + String.format("%.6f", mapCoordinate.getLatitude()) + " : " + String.format("%.6f", mapCoordinate.getLongitude()));
  }

  /**
   * The distance is in drawPane units from the first picked station to the pointer, with two
   * decimals.
   */
  private void indicateDistanceInfo(MouseEvent mouseEvent) {
    final Point2D firstStationPosition = stationInteraction.getPositionFirstStation();
    Point2D controlPoint = drawPane.parentToLocal(mouseEvent.getX(), mouseEvent.getY());
    locationText.setText(" d=" + String.format("%.2f", firstStationPosition.distance(controlPoint)));
  }

  /**
   * The control point is the midpoint pushed sideways by 0.2 of the segment rotated 90°. From
   * (0,0) to (100,0) the offset is (0,20), so the control point is (50,20) and the curve bows that
   * way.
   */
  private void placeInteractionCurve(MouseEvent mouseEvent) {
    //Remove old
    drawPane.getChildren().removeIf(rectangle -> rectangle.getId() != null && rectangle.getId().contains(MapElementType.INTERACTIONCURVE.name()));
    QuadCurve curve = new QuadCurve();
    final Point2D firstStationPosition = stationInteraction.getPositionFirstStation();
    Point2D controlPoint = drawPane.parentToLocal(mouseEvent.getX(), mouseEvent.getY());
    Point2D curveControlPoint = new Point2D(-0.2 * controlPoint.subtract(firstStationPosition).getY(), 0.2 * controlPoint.subtract(firstStationPosition).getX());
    Point2D curveControlPointComputed = firstStationPosition.midpoint(controlPoint).add(curveControlPoint);
    curve.setStartX(firstStationPosition.getX());
    curve.setStartY(firstStationPosition.getY());
    curve.setControlX(curveControlPointComputed.getX());
    curve.setControlY(curveControlPointComputed.getY());
    curve.setEndX(controlPoint.getX());
    curve.setEndY(controlPoint.getY());
    curve.setStroke(Color.YELLOW);
    curve.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);
    curve.setFill(Color.TRANSPARENT);
    curve.setId(MapElementType.INTERACTIONCURVE.name());
    curve.setMouseTransparent(true);
    curve.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
    // Layer 20 keeps the curve above every map layer.
    curve.setUserData(20);
    addNodeToDrawPane(curve);
    }

    /**
     * Same bow as the rubber-band curve, but between the two picked stations, with animated
     * dashes.
     */
    void placeInteractionCurveLocked() {

//remove existing dashed curve
        drawPane.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.INTERACTIONCURVE.name()));
/// plot an animated dashed curve between the two selected stations
        QuadCurve interactionCurve = new QuadCurve();
        Point2D T1 = stationInteraction.getPositionFirstStation();
        Point2D T2 = stationInteraction.getPositionSecondStation();

        Point2D ortho = new Point2D(T2.subtract(T1).getY() * -0.2, T2.subtract(T1).getX() * 0.2);
        Point2D curveControlPointLocked = T1.midpoint(T2).add(ortho);
        interactionCurve.setStartX(T1.getX());
        interactionCurve.setStartY(T1.getY());
        interactionCurve.setControlX(curveControlPointLocked.getX());
        interactionCurve.setControlY(curveControlPointLocked.getY());
        interactionCurve.setEndX(T2.getX());
        interactionCurve.setEndY(T2.getY());
        interactionCurve.setStroke(Color.YELLOW);

        Transition interactionCurveAnimation = new Transition() {
            {
                this.setCycleDuration(Duration.millis(1000));
                this.setCycleCount(Animation.INDEFINITE);
                this.setAutoReverse(true);
            }

            @Override
            protected void interpolate(double fraction) {
                interactionCurve.getStrokeDashArray().clear();
                // Dash lengths pulse between half and full size over one second: 2.5, 2.5 and 5
                // divided by displayScale at fraction 0, and 5, 5 and 10 at fraction 1. The
                // transition is not stored, and removing the curve leaves it running on a detached
                // node.
                interactionCurve.getStrokeDashArray().addAll(5 * (0.5 + fraction / 2) / displayScale, 5 * (0.5 + fraction / 2) / displayScale, 10 * (0.5 + fraction / 2) / displayScale);
            }
        };
        interactionCurveAnimation.play();
        interactionCurve.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);

        interactionCurve.setFill(Color.TRANSPARENT);
        interactionCurve.setId(MapElementType.INTERACTIONCURVE.name());
        interactionCurve.setMouseTransparent(true);
        interactionCurve.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
        interactionCurve.setUserData(20);
        addNodeToDrawPane(interactionCurve);

    }

    /**
     * Clears both picks and every interaction curve. It optionally hides the station action pane
     * as well.
     */
    public void resetInteractionStation(boolean backToStationActionPane) {

        //deselect stations
        stationInteraction.reset();
        drawPane.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.INTERACTIONCURVE.name()));

        if (backToStationActionPane) {
            core.actionPaneController.hideStationActionPane();
        }

    }

    /**
     * Returns one shot for a single pick, or two for two different stations. Picking the same
     * station twice returns one.
     */
    ObservableList<SurveyData> getSurveyDatafromInteraction(StationInteraction stationInteraction) {
        ArrayList<SurveyData> list = new ArrayList<>();
        if (stationInteraction.isFirstInteraction()) {
            list.add(core.mainCaveFile.findFastByID(stationInteraction.getIDFirstInteraction()));
            if (stationInteraction.isSecondInteraction() && stationInteraction.getIDFirstInteraction() != stationInteraction.getIDSecondInteraction()) {
                list.add(core.mainCaveFile.findFastByID(stationInteraction.getIDSecondInteraction()));
            }
        }
        return FXCollections.observableArrayList(list);
    }

    /**
     * Adds the station to the action table, appends #SELECTED to its id so the hover highlight
     * stays, and pulses it. The pulse joins both selectionTransitions and animationList, so either
     * clearing path stops it.
     */
    private void selectStation(Node station) {
        int stationID = Common.getIdStation(station);
        core.actionPaneController.showStationActionPane();
        core.actionPaneController.actionTableView.getItems().add(core.mainCaveFile.findFastByID(stationID));
        station.setId(station.getId() + "#" + MapElementType.SELECTED.name());
        ScaleTransition pulseStation = new ScaleTransition(Duration.seconds(0.7), station);
        pulseStation.setToX(2.0);
        pulseStation.setToY(2.0);
        pulseStation.setCycleCount(Animation.INDEFINITE);
        pulseStation.setAutoReverse(true);
        pulseStation.play();

        selectionTransitions.add(pulseStation);

        animationList.add(pulseStation);
        synchronizeStationAnimation();

    }

    /**
     * Only adds the shot to the action table. Nodes are pulsed separately by selectNodes.
     */
    private void selectStation(int stationID) {
        // Ajouter à la liste d'actions
        core.actionPaneController.showStationActionPane();
        core.actionPaneController.actionTableView.getItems().add(core.mainCaveFile.findFastByID(stationID));

    }

    /**
     * These pulses are tracked only in selectionTransitions, so onClearSearchBox stops them but
     * deleteStationAnimation does not.
     */
    private void selectNodes(int stationID) {
        stationGroup.getChildren().filtered(node -> Common.getIdStation(node) == stationID).forEach(node -> {
            node.setId(node.getId() + "#" + MapElementType.SELECTED.name());
            // Créer une ScaleTransition pour la station
            ScaleTransition pulseStation = new ScaleTransition(Duration.seconds(0.7), node);
            pulseStation.setToX(2.0);
            pulseStation.setToY(2.0);
            pulseStation.setCycleCount(Animation.INDEFINITE); // Animation infinie
            pulseStation.setAutoReverse(true); // Revenir à la taille initiale

            // Démarrer l'animation
            pulseStation.play();
            selectionTransitions.add(pulseStation);
        });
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
     * A click ends any pan, so the next click can be read as a double-click again.
     */
    @FXML
    private void onMainPaneMouseClicked(MouseEvent event) {
        onDoubleClickMainPane(event);
        isDraggingMap = false;
    }

    private void onDoubleClickMainPane(MouseEvent event) {
        //a double click on the draw pane collapses the center pane and clears the station selection
        if (!isDraggingMap && event.getClickCount() >= 2) {
            collapseCenterPane();
            resetInteractionStation(true);
            deleteStationAnimation();
            core.actionPaneController.actionMenuBar.setDisable(true);
            // Repositioning is deferred with runLater.
            Platform.runLater(this::repositionMapAnnexePanes);
        }
    }


    /**
     * Needs both the lines lock and the station lock because it recolours the existing station
     * nodes. The task releases the station lock right after recolouring, and startDisplayTask
     * releases the lines lock at the end.
     */
    void displayLinesColoredByDepth() {

        if (!core.mainCaveFile.hasData() || !displayLinesLock.tryLock()) {
            return;
        }
        // Station colors are updated too, so both locks are needed
        if (!displayStationLock.tryLock()) {
            displayLinesLock.unlock();
            return;
        }
        // Increment the task counter
        drawTaskCounter.incrementAndGet();

        // 1. Reset list
        resetLineDisplayGroup();

        // 2. Deserialize section to line
        mapLineType = MapLineType.BY_DEPTH;
        startDisplayTask(ignored -> {
            if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthTask");
            double maxDepth = getMaxDepth();
            double minDepth = getMinDepth();
            // The mean end depth of filtered sections is the colour midpoint, falling back to the
            // middle of the range.
            double avgDepth = core.mainCaveFile.getSectionfastData().stream().filter(section -> core.filterArray.get(section.ID)).mapToDouble(fastData -> fastData.depthEnd).average().orElse((maxDepth + minDepth) / 2);

            // Each station is filled by interpolating its shot depth between the filtered minimum
            // and maximum.
            stationGroup.getChildren().forEach(child -> ((Shape) child).setFill(Utils.interpolateColor(core.mainCaveFile.getDataArray()[Common.getIdStation(child)].getDepth(), minDepth, maxDepth, avgDepth)));

            displayStationLock.unlock();

            core.mainCaveFile.getSectionfastData().parallelStream().filter(section -> core.filterArray.get(section.ID)).forEach(section -> {
                int IDTo = section.ID;
                int IDFrom = core.mainCaveFile.getDataArray()[section.ID].getFromID();
                Station stationTo = core.mainCaveFile.getListStation().stream().filter(station -> station.IDStation == IDTo).findAny().orElse(null);
                Station stationFrom = core.mainCaveFile.getListStation().stream().filter(station -> station.IDStation == IDFrom).findAny().orElse(null);
                // Each section becomes one Line from its station back to its from station. It is
                // skipped when the shot has no from station or either station is missing.
                if (IDFrom != -1 && (stationTo != null & stationFrom != null)) {
                    final double startX = stationTo.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationTo.IDStart]).getX() - relativePositionMinX;
                    final double startY = stationTo.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationTo.IDStart]).getY() - relativePositionMinY;
                    final double endX = stationFrom.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationFrom.IDStart]).getX() - relativePositionMinX;
                    final double endY = stationFrom.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationFrom.IDStart]).getY() - relativePositionMinY;
                    // The radial gradient is centred on the section's station with the segment
                    // length as radius, so the colour runs from one end to the other along the
                    // line. The station end gets the depth-end colour and the from end the
                    // depth-start colour.
                    final double radius = Math.sqrt(Math.pow(startX - endX, 2) + Math.pow(startY - endY, 2));
                    Color colorend = Utils.interpolateColor(section.depthStart, minDepth, maxDepth, avgDepth);
                    Color colorstart = Utils.interpolateColor(section.depthEnd, minDepth, maxDepth, avgDepth);
                    RadialGradient aFillRadial = new RadialGradient(0, 0, startX, startY, radius, false, CycleMethod.NO_CYCLE, new Stop(0, colorstart), new Stop(1, colorend));
                    Line elementShape = new Line(startX, startY, endX, endY);
                    elementShape.setStroke(aFillRadial);
                    elementShape.setFocusTraversable(false);
                    elementShape.setManaged(false);
                    elementShape.setMouseTransparent(true);
                    elementShape.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                    elementShape.setOpacity(1.0);
                    elementShape.setId((MapElementType.LINE.name() + MapElementType.BYDEPTH.name()));
                    elementShape.setStrokeLineCap(StrokeLineCap.ROUND);

                    addLineToGroup(elementShape);
                }
            });

            if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByDepthTask", "End");
        }, displayLinesLock, linesGroup, LINES_LAYER_INDEX);

    }

    void displayLinesColoredWithDirection() {

        if (!core.mainCaveFile.hasData() || !displayLinesLock.tryLock()) {
            return;
        }
        // Increment the task counter
        drawTaskCounter.incrementAndGet();

        // 1. Reset list
        resetLineDisplayGroup();

        // 2. Deserialize section to line
        mapLineType = MapLineType.WITH_DIRECTION;
        startDisplayTask(ignored -> {
            if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthTask");
            core.mainCaveFile.getSectionfastData().parallelStream().filter(section -> core.filterArray.get(section.ID)).forEach(section -> {
                int IDTo = section.ID;
                int IDFrom = core.mainCaveFile.getDataArray()[section.ID].getFromID();
                Station stationTo = core.mainCaveFile.getListStation().stream().filter(station -> station.IDStation == IDTo).findAny().orElse(null);
                Station stationFrom = core.mainCaveFile.getListStation().stream().filter(station -> station.IDStation == IDFrom).findAny().orElse(null);
                if (IDFrom != -1 && (stationTo != null & stationFrom != null)) {
                    final double startX = stationTo.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationTo.IDStart]).getX() - relativePositionMinX;
                    final double startY = stationTo.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationTo.IDStart]).getY() - relativePositionMinY;
                    final double endX = stationFrom.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationFrom.IDStart]).getX() - relativePositionMinX;
                    final double endY = stationFrom.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.stationGeolocation[stationFrom.IDStart]).getY() - relativePositionMinY;
                    final double radius = Math.sqrt(Math.pow(startX - endX, 2) + Math.pow(startY - endY, 2));
                    // Each line fades from the section's colour at its station end to 10 % opacity
                    // at its from end.
                    Color colorstart = Color.color(section.color.getRed(), section.color.getGreen(), section.color.getBlue(), section.color.getOpacity() * 0.1);
                    Color colorend = section.color;
                    RadialGradient aFillRadial = new RadialGradient(0, 0, startX, startY, radius, false, CycleMethod.NO_CYCLE, new Stop(0, colorend), new Stop(1, colorstart));
                    Line elementShape = new Line(startX, startY, endX, endY);
                    elementShape.setStroke(aFillRadial);
                    elementShape.setFocusTraversable(false);
                    elementShape.setManaged(false);
                    elementShape.setMouseTransparent(true);
                    elementShape.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                    elementShape.setOpacity(1.0);
                    elementShape.setId((MapElementType.LINE.name() + MapElementType.WITHDIRECTION.name()));
                    elementShape.setStrokeLineCap(StrokeLineCap.ROUND);

                    addLineToGroup(elementShape);
                }
            });

            if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredBySureyDirectionTask", "End");
        }, displayLinesLock, linesGroup, LINES_LAYER_INDEX);

    }

    /**
     * Over filtered sections, the shallower of each section's two ends, or 0 when nothing passes
     * the filter.
     */
    double getMinDepth() {
        return core.mainCaveFile.getSectionfastData().stream().filter(section -> core.filterArray.get(section.ID)).mapToDouble(section -> Math.min(section.depthStart, section.depthEnd)).min().orElse(0);
    }

    double getMaxDepth() {
        return core.mainCaveFile.getSectionfastData().stream().filter(section -> core.filterArray.get(section.ID)).mapToDouble(section -> Math.max(section.depthStart, section.depthEnd)).max().orElse(0);
    }

    /**
     * Synchronized because the colour modes add lines from parallel streams.
     */
    private synchronized void addLineToGroup(Shape line) {
        linesGroup.getChildren().add(line);
    }

    /**
     * Labels four evenly spaced depths of the filtered non-closure shots; a range from 0 to 90
     * gives 0, 30, 60 and 90.
     */
    void fillColorScale() {
        this.depthscalestackpane.setVisible(true);
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(0);
        double maxdepth = core.mainCaveFile.getSurveyData().stream().filter(survey -> !survey.getType().equals(TypeShot.CLOSURE.name()) && core.filterArray.get(survey.getID())).mapToDouble(SurveyData::getDepth).max().orElse(0);
        double mindepth = core.mainCaveFile.getSurveyData().stream().filter(survey -> !survey.getType().equals(TypeShot.CLOSURE.name()) && core.filterArray.get(survey.getID())).mapToDouble(SurveyData::getDepth).min().orElse(0);
        this.labelColorScalemax.setText(formatter.format(maxdepth));
        this.labelColorScalemin.setText(formatter.format(mindepth));
        this.labelColorScalemaxmoins.setText(formatter.format(2 * maxdepth / 3 + mindepth / 3));
        this.labelColorScaleminplus.setText(formatter.format(maxdepth / 3 + 2 * mindepth / 3));
    }

    /**
     * Labels the years at 0, 1/3, 2/3 and the whole of the span, counted in days from the earliest
     * survey date. Every shot date must parse as an ISO date, or LocalDate.parse throws.
     */
    public void fillColorScaleDate() {
        LocalDate minDate = core.mainCaveFile.getSurveyData().stream().map(SurveyData::getDate).map(LocalDate::parse).sorted().findFirst().orElse(LocalDate.now());
        long mindate = core.mainCaveFile.getSurveyData().stream().mapToLong(survey -> LocalDate.parse(survey.getDate()).toEpochDay()).min().orElse(0);
        long maxdate = core.mainCaveFile.getSurveyData().stream().mapToLong(survey -> LocalDate.parse(survey.getDate()).toEpochDay()).max().orElse(0);
        this.depthscalestackpane.setVisible(true);
        this.labelColorScalemax.setText(String.valueOf(minDate.plusDays(maxdate - mindate).getYear()));
        this.labelColorScalemin.setText(String.valueOf(minDate.plusDays(0).getYear()));
        this.labelColorScalemaxmoins.setText(String.valueOf(minDate.plusDays(2 * (maxdate - mindate) / 3).getYear()));
        this.labelColorScaleminplus.setText(String.valueOf(minDate.plusDays(1 * (maxdate - mindate) / 3).getYear()));
    }

    /**
     * Largest distance from the exit among filtered non-closure shots, or 0 if there are none.
     */
    private double getFilteredMaxDistance() {
        return core.mainCaveFile.getSurveyData().stream()
                .filter(survey -> !survey.getType().equals(TypeShot.CLOSURE.name()) && core.filterArray.get(survey.getID()))
                .mapToDouble(survey -> core.mainCaveFile.getDistanceFromExitArray()[survey.getID()])
                .max()
                .orElse(0);
    }

    /**
     * The scale runs from a fixed 0 to the largest distance, so 0, 40, 80, 120 for a maximum of
     * 120.
     */
    void fillRemotenessScale() {
        this.depthscalestackpane.setVisible(true);
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(0);
        double maxRemoteness = getFilteredMaxDistance();
        double minRemoteness = 0;
        this.labelColorScalemax.setText(formatter.format(maxRemoteness));
        this.labelColorScalemin.setText(formatter.format(minRemoteness));
        this.labelColorScalemaxmoins.setText(formatter.format(2 * maxRemoteness / 3 + minRemoteness / 3));
        this.labelColorScaleminplus.setText(formatter.format(maxRemoteness / 3 + 2 * minRemoteness / 3));
    }


    void displayLinesColoredByRemoteness() {
        if (!core.mainCaveFile.hasData() || !displayLinesLock.tryLock()) {
            return;
        }
        if (!displayStationLock.tryLock()) {
            displayLinesLock.unlock();
            return;
        }
        drawTaskCounter.incrementAndGet();
        resetLineDisplayGroup();
        // The station lock is released inside the task once the stations are recoloured.
        mapLineType = MapLineType.BY_REMOTENESS;
        startDisplayTask(v -> {
            if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByRemotenessTask");
            double maxDistance = getFilteredMaxDistance();
            double minDistance = 0D;
            // Stations and lines share the colour scale from 0 to the maximum distance, with half
            // the maximum as its midpoint.
            stationGroup.getChildren().forEach(
                    (node) -> ((Shape) node).setFill(Utils.interpolateColor(
                            core.mainCaveFile.getDistanceFromExitArray()[Common.getIdStation(node)],
                            minDistance, maxDistance,
                            maxDistance / 2D)
                    )
            );
            displayStationLock.unlock();
            core.mainCaveFile.getSectionfastData().parallelStream().filter(
                    (colored) -> core.filterArray.get(colored.ID)).forEach(
                    (colored) -> {
                        int toID = colored.ID;
                        int fromID = core.mainCaveFile.getDataArray()[colored.ID].getFromID();
                        Station station = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == toID).findAny().orElse(null);
                        Station fromStation = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == fromID).findAny().orElse(null);
                        // Each filtered section with a from shot becomes a line from its station
                        // back to its from station, coloured by its own distance from the exit.
                        if (fromID != -1) {
                            double startX = station.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[station.IDStart]).getX() - relativePositionMinX;
                            double startY = station.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[station.IDStart]).getY() - relativePositionMinY;
                            double endX = fromStation.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX() - relativePositionMinX;
                            double endY = fromStation.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY() - relativePositionMinY;
                            Line l = new Line(startX, startY, endX, endY);
                            l.setStroke(Utils.interpolateColor(
                                    core.mainCaveFile.getDistanceFromExitArray()[colored.ID],
                                    minDistance,
                                    maxDistance,
                                    maxDistance / 2D
                            ));
                            l.setFocusTraversable(false);
                            l.setManaged(false);
                            l.setMouseTransparent(true);
                            l.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                            l.setOpacity(1.0);
                            l.setId(MapElementType.LINE.name() + MapElementType.BYREMOTENESS.name());
                            l.setStrokeLineCap(StrokeLineCap.ROUND);
                            addLineToGroup(l);
                        }
                    });
            if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByRemotenessTask", "end");
        }, displayLinesLock, linesGroup, LINES_LAYER_INDEX);
    }

    /**
     * Temporarily detaches the map pane with a clip and a fixed pref size so it prints at its
     * on-screen size, and hides nodes tagged PrintHidden. Afterwards it restores clip, size and
     * hidden nodes and puts the pane back as the border pane's centre.
     */
    @FXML
    private void onPrintMainMap() throws IOException {
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            return;
        }
        job.getJobSettings().setJobName(core.mainCaveFile.getCaveName());
        if (job.showPrintDialog(core.root.getScene().getWindow())) {
            hidePrintHidden();
            ArrayList<Pane> nodes = new ArrayList<>();
            // keep current map parameters and modify to get good screenshot
            javafx.scene.Node clip = mainMapPane.getClip();
            double w = mainMapPane.getWidth();
            double h = mainMapPane.getHeight();
            double pw = mainMapPane.getPrefWidth();
            double ph = mainMapPane.getPrefHeight();
            mainMapPane.setClip(new Rectangle(mainMapPane.getWidth(), mainMapPane.getHeight()));
            mainMapBorderPane.getChildren().remove(mainMapPane);
            mainMapPane.setPrefSize(w, h);
            nodes.add(mainMapPane);
            // send nodes to get printed
            Common.printNodes(nodes, job, this);
            // rebuild display to to back to original parameters
            mainMapPane.setClip(clip); // restore layout
            mainMapPane.setPrefSize(pw, ph);
            mainMapBorderPane.setCenter(mainMapPane);
            // Sending the pane to the back keeps the other border pane regions drawn above it
            // after it is reattached.
            mainMapPane.toBack();
            showPrintHidden();
        }
    }

    /**
     * Opacity 0 hides these nodes without changing layout, so the printed map keeps its geometry.
     */
    private void hidePrintHidden() {
        mainMapPane.getChildren().filtered(
                (node) -> node.getId() != null && node.getId().contains("PrintHidden"))
                .forEach((child) -> child.setOpacity(0));
    }

    private void showPrintHidden() {
        mainMapPane.getChildren().filtered(
                (node) -> node.getId() != null && node.getId().contains("PrintHidden"))
                .forEach((child) -> child.setOpacity(1));
    }

    /**
     * Needs both the show and use satellite settings. Each tile is placed in its level group in
     * parallel, then visibility is updated without taking the lock, since this task already holds
     * it.
     */
    public void displaySatelliteImages() {
        if (!core.mainCaveFile.hasData() || !core.settings.showSatelliteImagery || !core.settings.isUseSatelliteImage() || !displaySatelliteLock.tryLock()) {
            return;
        }
        drawTaskCounter.incrementAndGet();
        resetSatelliteImageDisplayGroup();
        startDisplayTask(v -> {
            if (Constant.PROFILING_CORE) Profiling.startClock("displaySatelliteImageTask");
            core.satelliteImageSet.getItems().parallelStream().forEach(MapController.this::placeSatelliteImage);
            if (Constant.PROFILING_CORE) Profiling.getClock("displaySatelliteImageTask", "end");
            updateSatelliteImageVisibility(false);
        }, displaySatelliteLock, satelliteImageGroup, SATELLITE_LAYER_INDEX);
    }

    private ChangeListener<String> onSatelliteProviderChanged() {
        return (observable, oldValue, newValue) -> onSatelliteProviderChanged(observable, oldValue, newValue);
    }

    /**
     * The transforms apply last to first. The tile is scaled about its centre by the provider's
     * scale factors, moved to its centre position, then shifted back by half its size, so its
     * centre lands exactly on the tile location.
     */
    private void placeSatelliteImage(SatelliteImage image) {
        SatelliteImageView placedImage = new SatelliteImageView(image, LinkProperties.updateSatImageInfoTriggerProperty());
        Point2D centerPosition = getDisplayCoordinates(image.getCenter());
        placedImage.setImage(image.getImage());
        int size = image.getImageSize();
        placedImage.setFitWidth(size);
        placedImage.setFitHeight(size);
        // center the photo to its location and scale to match
        placedImage.getTransforms().add(new Translate(-size / 2., -size / 2.));
        placedImage.getTransforms().add(new Translate(centerPosition.getX(), centerPosition.getY()));
        placedImage.getTransforms().add(new Scale(image.getScaleFactorX(), image.getScaleFactorY(), size / 2., size / 2.));

        placedImage.setId(MapElementType.TERRAIN.name());
        // put the image behind the others in the group of its zoom level
        addSatelliteImageToGroup(image, placedImage);
    }

    /**
     * Synchronized because placeSatelliteImage runs from a parallel stream. Each tile goes to
     * index 0 of its level group, behind the tiles already there.
     */
    private synchronized void addSatelliteImageToGroup(SatelliteImage image, SatelliteImageView placedImage) {
        satelliteImageGroup.getChildren().
                stream()
                .filter(e -> (int) e.getUserData() == image.getLevel())
                .map(e -> (Group) e)
                .forEach(group -> group.getChildren().add(0, placedImage));
    }

    private EventHandler<ActionEvent> unLoadImage(Group group) {
        return event -> unloadSatelliteImages(group, event);
    }

    /**
     * Picks the threshold level, fades out finer levels (unloading their images when dynamic
     * loading is on) and fades in the others. It then starts background loads for tiles at the
     * threshold level that intersect the visible part of drawPane and are neither loading nor
     * loaded.
     */
    private void updateSatelliteImageVisibility(boolean useLock) {
        if (!core.mainCaveFile.hasData() || !core.settings.showSatelliteImagery) {
            return;
        }
        // Callers that already hold the satellite lock pass false.
        if (useLock && (!displaySatelliteLock.tryLock())) {
            return;
        }
        if (Constant.PROFILING_CORE) Profiling.startClock("updateSatelliteImageVisibility");
        // update alpha & display
        satImageThresholdLevel = calculateThresholdZoomLevel();
        //hide everything over this
        Map<Boolean, List<Group>> visibilityGroupList = satelliteImageGroup.getChildren().
                stream()
                .map(e -> (Group) e)
                .collect(Collectors.partitioningBy(e -> (int) e.getUserData() > satImageThresholdLevel));
        // fade out the levels over the threshold, unloading their images when loading is dynamic
        if (core.settings.isDynamicSatImageLoad()) {
            // The fade's finish handler unloads the hidden level's images, so memory is freed only
            // after they disappear.
            visibilityGroupList.get(true).forEach(
                    group -> Utils.nodeFadeOutFast(group, unLoadImage(group)));
        } else {
            visibilityGroupList.get(true).forEach(Utils::nodeFadeOutFast);
        }
        visibilityGroupList.get(false).forEach(Utils::nodeFadeInFast);
        //get visible bounds
        Bounds drawPaneVisibleBounds = drawPane.parentToLocal(new BoundingBox(0D, 0D, mainMapPane.getWidth(), mainMapPane.getHeight()));
        // update display status
        // get the list of all visible images not loaded yet at the threshold level
        // and load image data
        newGenerationSatelliteImageList.clear();
        // The visible pane rectangle is converted into drawPane coordinates so it can be compared
        // with each tile's bounds.
        satelliteImageGroup.getChildren().
                stream()
                .filter(e -> (int) e.getUserData() == satImageThresholdLevel)
                .forEach(group -> ((Group) group).getChildren().stream()
                        .filter(e -> !((SatelliteImageView) e).getSatelliteImage().isLoading() && ((SatelliteImageView) e).getSatelliteImage().isNotLoaded())
                        .filter(e -> e.getBoundsInParent().intersects(drawPaneVisibleBounds))
                        .forEach(node -> {
                            // A tile already in the download list is not asked to load again, but
                            // is carried into this pass's list while it is still not loaded.
                            if (!downloadingSatelliteImageList.contains(node)) {
                                ((SatelliteImageView) node).getSatelliteImage().loadImageInBackground();
                                newGenerationSatelliteImageList.add(((SatelliteImageView) node));
                            } else {
                                if (((SatelliteImageView) node).getSatelliteImage().isNotLoaded()) {
                                    newGenerationSatelliteImageList.add(((SatelliteImageView) node));
                                }
                            }
                        }));
        // Asks for the download and level labels to be refreshed on the FX thread.
        LinkProperties.updateSatImageInfoTriggerProperty().set(true);
        try {
            downloadingSatelliteImageList.addAll(newGenerationSatelliteImageList);
        } catch (java.lang.NullPointerException e) {
            core.mainController.showMessage("ERROR IN SAT.IMAGE");
        }
        if (Constant.PROFILING_CORE) Profiling.getClock("updateSatelliteImageVisibility", "end");
        if (useLock) displaySatelliteLock.unlock();
    }

    public List<SatelliteImage> getSatelliteImageAtCurrentLevel() {
        return getSatelliteImageAtLevel(satImageThresholdLevel);
    }

    private List<SatelliteImage> getSatelliteImageAtLevel(int level) {
        return core.satelliteImageSet.getItems().stream().filter((e) -> e.getLevel() == level).collect(Collectors.toList());
    }

    /**
     * Walks zoom levels 5 to 19 and returns the first whose scale factor times displayScale is
     * below 1 on both axes, so that one tile pixel covers less than one screen pixel. It returns
     * 19 if no level qualifies.
     */
    private int calculateThresholdZoomLevel() {
        int newThresholdLevel = 19;
        for (int zoomLevel = 5; zoomLevel <= 19; zoomLevel++) {
            Scale scaleFactor = SatelliteImage.getScaleFactor(core.mainCaveFile.getFirstStartLocation(), zoomLevel, core.mainCaveFile.getUnit());
            if (Math.max((scaleFactor.getX() * displayScale), (scaleFactor.getY() * displayScale)) < 1.0) {
                newThresholdLevel = zoomLevel;
                break;
            }
        }
        return newThresholdLevel;
    }

    @FXML
    private void onAutoCorrectLengths(ActionEvent event) {
        core.mainCaveFile.correctDataInconsistency();
        builder.rebuildRedraw();
    }

    /**
     * Reads a print scale into currentScale, renders the map at 4000 px on its longer side and
     * saves it as PNG with a pixel ratio. Cancelling the dialog keeps the previous scale and
     * continues to the file chooser.
     */
    @FXML
    private void onSaveSnapshot(ActionEvent event) {
        List<String> choices = new ArrayList<>();
        choices.add("1/100");
        choices.add("1/200");
        choices.add("1/250");
        choices.add("1/300");
        choices.add("1/500");
        choices.add("1/1000");
        choices.add("1/5000");
        choices.add("1/10000");
        choices.add("1/20000");
        choices.add("1/25000");
        choices.add("1/50000");
        choices.add("1/100000");
        choices.add("1/250000");
        choices.add("1/500000");
        choices.add("1/1000000");

        ChoiceDialog dialog = new ChoiceDialog("1/1000", choices);
        dialog.setTitle("Scale");
        dialog.setHeaderText("Indicate the scale at which the image should be printed");
        dialog.setContentText("Scale :");

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(name -> {
            switch (name) {
                case "1/100":
                    currentScale.setValue(100);
                    break;
                case "1/200":
                    currentScale.setValue(200);
                    break;
                case "1/250":
                    currentScale.setValue(250);
                    break;
                case "1/300":
                    currentScale.setValue(300);
                    break;
                case "1/500":
                    currentScale.setValue(500);
                    break;
                case "1/1000":
                    currentScale.setValue(1000);
                    break;
                case "1/5000":
                    currentScale.setValue(5000);
                    break;
                case "1/10000":
                    currentScale.setValue(10000);
                    break;
                case "1/20000":
                    currentScale.setValue(20000);
                    break;
                case "1/25000":
                    currentScale.setValue(25000);
                    break;
                case "1/50000":
                    currentScale.setValue(50000);
                    break;
                case "1/100000":
                    currentScale.setValue(100000);
                    break;
                case "1/250000":
                    currentScale.setValue(250000);
                    break;
                case "1/500000":
                    currentScale.setValue(500000);
                    break;
                case "1/1000000":
                    currentScale.setValue(1000000);
                    break;
            }
        });

        double w = mainMapPane.getWidth();
        double h = mainMapPane.getHeight();
        double targetResolution = SNAPSHOTSIZE;
        // A 1000 × 800 pane gives imageScale 4.
        double imageScale = targetResolution / Math.max(w, h);
        WritableImage wim = getWritableImageMainMap(w, h, imageScale);

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save PNG File");
        chooser.setInitialDirectory(new File(core.settings.lastFolder));
        chooser.getExtensionFilters().addAll(com.garribex.ariane.Constant.EXTFILTER_PNG);
        File file = chooser.showSaveDialog(core.root.getScene().getWindow());
        if (file != null) {
            core.settings.lastFolder = file.getParent();
            try {
                BufferedImage bImage = SwingFXUtils.fromFXImage(wim, null);
                //Calculate actual pxpermeter
                //Calc actual scaleMap from screenshot
                double actualScaleMap = getLengthScale(scaleMap);
                // proportionFromActualMapScale works out to 1/displayScale. So for a metric file,
                // pixelratio = denominator × displayScale × imageScale / 39.3701; at 1/1000,
                // displayScale 2 and imageScale 4 this is about 203.2. Files in feet use 12
                // instead of 39.3701.
                double proportionFromActualMapScale = scaleMap / actualScaleMap;
                double unitPerMeter;
                // inches per foot or per meter
                if (core.mainCaveFile.getUnit().contains(com.garribex.cavelib.Constant.FEETUNIT.getSymbol())) {
                    unitPerMeter = proportionFromActualMapScale * 12.0;
                } else {
                    unitPerMeter = proportionFromActualMapScale * 39.3701;
                }
                double pixelratio = currentScale.getValue() / unitPerMeter;
                pixelratio *= imageScale;
                Utils.saveBufferedImage(file, bImage, pixelratio);
                core.mainController.showMessage("IMAGE EXPORTED");
            } catch (IOException ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                core.mainController.showMessage("ERROR ! NOT EXPORTED.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    double getMainMapPaneWidth() {
        return mainMapPane.getWidth();
    }

    double getMainMapPaneHeight() {
        return mainMapPane.getHeight();
    }

    /**
     * Like printing, it detaches and clips the pane, then snapshots it with a uniform Scale and a
     * transparent fill. Afterwards it reattaches the pane, resets the pref size to computed (-1),
     * and re-applies the background style.
     */
    WritableImage getWritableImageMainMap(double w, double h, double scale) {
        // keep current map parameters and modify to get good screenshot
        javafx.scene.Node clip = mainMapPane.getClip();
        mainMapPane.setClip(new Rectangle(mainMapPane.getWidth(), mainMapPane.getHeight()));
        hidePrintHidden();
        mainMapBorderPane.getChildren().remove(mainMapPane);
        mainMapPane.setPrefSize(w, h);
        SnapshotParameters parameters = new SnapshotParameters();
        parameters.setTransform(new Scale(scale, scale));
        parameters.setFill(Color.TRANSPARENT);
        WritableImage wi = mainMapPane.snapshot(parameters, null);

        // rebuild display to to back to original parameters
        mainMapPane.setClip(clip); // restore layout
        mainMapBorderPane.setCenter(mainMapPane);
        mainMapPane.toBack();
        mainMapPane.setPrefSize(-1, -1);
        displayBackground();
        showPrintHidden();
        return wi;
    }

    public void hideLicenseIndicator() {
        mainMapPane.getChildren().remove(loadingProgressIndicator);
        mainMapPane.getChildren().remove(checkingLicenseLabel);
    }

    /**
     * Other loaded, visible library projects are drawn into linesGroup in the uni colour. They are
     * offset from this file's first start location, leave the bounds unchanged and ignore this
     * file's filter.
     */
    private void displayBackgroundProject() {
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        core.libraryController.projectsTableView.getItems().stream()
                .filter(e -> e.isLoaded() && e.isVisible() && !e.getUrl().equals(core.mainCaveFile.url))
                .forEach(
                        (proj) -> placeLines(proj.getCavefile(), core.settings.getStrokeThicknessLine(),
                                core.settings.uniColor, MapElementType.LINE.name() + MapElementType.BACKGROUND.name(),
                                false, core.mainCaveFile.firstStartLocation, true));
    }

    private void displayNameBackgroundProject() {
        core.libraryController.projectsTableView.getItems().stream()
                .filter(e -> e.isLoaded() && e.isVisible() && !e.getUrl().equals(core.mainCaveFile.url))
                .forEach(
                        (proj) -> placeProjectName(proj.getCavefile())
                );
    }

    /**
     * The name is written beside the project's first start station, placed relative to this file's
     * first start location and counter-scaled like data labels.
     */
    private void placeProjectName(CaveFile cavefile) {
        Point3D dpoint = cavefile.getOffset(cavefile.getFirstStartId(), 0D, 0D, 0D, core.mainCaveFile.firstStartLocation);
        Text text = new Text(cavefile.getCaveName());
        text.setX(dpoint.getX() - relativePositionMinX + core.settings.getStationRadius() / displayScale);
        text.setY(dpoint.getY() - relativePositionMinY - core.settings.getStationRadius() / displayScale);
        text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
        Font f = new Font(core.settings.fontType, core.settings.getFontSize());
        text.setFontSmoothingType(FontSmoothingType.GRAY);
        text.setFont(f);
        // size scale
        Scale scale = new Scale();
        scale.setPivotX(text.getX());
        scale.setPivotY(text.getY());
        scale.setX(1D / displayScale);
        scale.setY(1D / displayScale);
        text.getTransforms().add(scale);
        text.setId(MapElementType.DATA.name() + MapElementType.BACKGROUND.name());
        text.setFocusTraversable(false);
        text.setManaged(false);
        text.setMouseTransparent(true);
        dataGroup.getChildren().add(text);
    }


    private ChangeListener<Number> onMainMapPaneSizeChanged() {
        return (observable, oldValue, newValue) -> onMainMapPaneSizeChanged(observable, oldValue, newValue);
    }


    /**
     * Display original cave in the background
     */
    void displayOriginalCave() {
        if (!core.mainCaveFile.hasData())
            return;

        //Remove previous line
        linesGroup.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.ORIGINAL.name()));

        // Redraws the current sections in grey at 0.7 width under an ORIGINAL id, so
        // clearLoopTempo or the next call can remove them separately.
        placeLines(core.mainCaveFile.getSectionfastData(), core.settings.getStrokeThicknessLine() * 0.7, ORIGINALLINECOLOR, MapElementType.LINE.name() + MapElementType.ORIGINAL.name());
    }

    /**
     * Clear draw loop tempo from the background
     */
    void clearLoopTempo() {
        //Remove previous line
        linesGroup.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.LOOP.name()));
        //Remove previous original with width 0 used for loop creation
        linesGroup.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.ORIGINAL.name()));
    }

    /**
     * Cells are sorted by count, smallest first, and added up until the sum exceeds (100 −
     * confidence)% of the total. That cell's count becomes the cutoff, and cells with a lower
     * count are not drawn. Counts 1, 2, 3, 4 at 80 % give a threshold of 2; the sum goes 1, then
     * 3, so the cutoff is 2 and the count-1 cell is dropped.
     */
    private void placeDensityGraph(DensityGraph densityGraph, int idCave) {
        //Find max
        double confidencePercent = densityGraph.confidencePercent;
        int maxCount = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).max().orElse(1);
        double totalCount = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).sum();
        int cutoffCount = 0;
        double cumulativeCount = 0;
        for (DensityCell c : densityGraph.getCells().stream().sorted(Comparator.comparing(DensityCell::getCount)).collect(Collectors.toList())) {
            cumulativeCount += c.getCount();
            if (cumulativeCount > totalCount * (100 - confidencePercent) / 100) {
                cutoffCount = c.getCount();
                break;
            }
        }
        for (DensityCell c : densityGraph.getCells()) {
            if (c.getCount() < cutoffCount)
                continue;
            placeDensityCell(c, maxCount, idCave, densityGraph.gridSize);
        }

    }

    /**
     * A throwaway Station carries the cell centre with the annotation's station id as IDStart, so
     * getDisplayCoordinates offsets it like a real station. Opacity is count / (1.5 × max), so the
     * fullest cell gets about 0.67.
     */
    private void placeDensityCell(DensityCell c, int maxCount, int idCave, double gridSize) {
        Station station = new Station();
        station.IDStart = idCave;
        station.position = new Point3D(c.getCenter().getX(), c.getCenter().getY(), 0);
        Point2D coord = getDisplayCoordinates(station);
        Rectangle rectangle = new Rectangle();
        rectangle.setMouseTransparent(true);
        rectangle.setX(coord.getX() - gridSize / 2);
        rectangle.setY(coord.getY() - gridSize / 2);
        rectangle.setWidth(gridSize);
        rectangle.setHeight(gridSize);
        rectangle.setFill(Color.color(1, 1, 1, c.getCount() / (maxCount * 1.5)));
        rectangle.setId(MapElementType.ANNOTATION.name() + MapElementType.CONFIDENCEZONE.name() + MapElementType.DATA.name());
        dataGroup.getChildren().add(rectangle);
    }


    /**
     * Display the project library
     */
    void showProjectLibrary() {
        // The pane is re-added only if collapseCenterPane removed it, so opening the library twice
        // does not add it twice.
        if (!centerVBox.getChildren().contains(core.libraryController.projectsPane))
            centerVBox.getChildren().add(core.libraryController.projectsPane);
        Utils.paneFadeTo(core.libraryController.projectsPane, 1);
        core.libraryController.projectsPane.setMouseTransparent(false);
        Utils.nodeFadeOutFast(core.displayToolController.projectsButtonPane);
        repositionMapAnnexePanes();
    }

    /**
     * A station counts as shown when its screen position lies inside the map pane, including the
     * left and top edges and excluding the right and bottom edges.
     */
    private boolean isStationInDisplayedArea(Station station) {
        Point2D coord = getDisplayCoordinates(station);
        Point2D pos = drawPane.localToParent(coord);
        return (pos.getX() >= 0 && pos.getX() < mainMapPane.getWidth()
                && pos.getY() >= 0 && pos.getY() < mainMapPane.getHeight());
    }


    void resetLineDisplayGroup() {
        drawPane.getChildren().remove(linesGroup);
        linesGroup = new Group();
        linesGroup.setMouseTransparent(true);
    }

    private void resetStartDisplayGroup() {
        drawPane.getChildren().remove(startGroup);
        startGroup = new Group();
        startGroup.setMouseTransparent(true);
    }

    /**
     * Called once per finished display task. When the counter reaches zero it runs the centring
     * that drawMap requested and clears the request.
     */
    private void prepareEndRedraw() {
        if (drawTaskCounter.decrementAndGet() == 0) {
            if (willCenterView) {
                centerView();
                willCenterView = false;
            }
        }
    }

    /**
     * Runs displayTask on the builder's executor. On success the group gets its layer index and is
     * inserted into drawPane on the FX thread, then the lock is released and the counter
     * decremented. On failure the group is not attached, but a message is shown and the lock and
     * counter are still released so later redraws can run.
     */
    private void startDisplayTask(Consumer<Void> displayTask, Lock lock, Group group, int index) {
        Task<Void> drawTask = new Task<Void>() {
            @Override
            public Void call() {
                displayTask.accept(null);
                return null;
            }

            @Override
            protected void succeeded() {
                super.succeeded();
                builder.removeTask(this);
                Platform.runLater(() -> {
                    group.setUserData(index);
                    addNodeToDrawPane(group);
                    lock.unlock();
                    prepareEndRedraw();
                });
            }

            @Override
            protected void failed() {
                super.failed();
                builder.removeTask(this);
                Platform.runLater(() -> {
                    core.mainController.showMessage("ERROR IN DISPLAY");
                    lock.unlock();
                    prepareEndRedraw();
                });
            }
        };
        builder.executeTask(drawTask, "DRAWING MAP");
    }

    /**
     * Clear drawings on screen
     */
    void clearMap() {
        // Empties groups that are direct children of drawPane, matched by exact class, and leaves
        // the groups themselves attached.
        drawPane.getChildren().stream().filter(node -> node.getClass().equals(Group.class))
                .forEach(o -> ((Group) o).getChildren().clear());
    }


    /**
     * Display point at mouse position as for tempo display
     *
     * @param event mouse event leading to draw tool use
     */
    private void displayTempoElementWhileDragged(MouseEvent event) {
        // Updates the preview element from the pointer during a drag. For each tool,
        // Magnet.getHook() replaces the pointer position when present; otherwise the pointer in
        // drawPane coordinates plus zeroShift gives unshifted map coordinates.
        if (tempoElement.isPresent()) {
            switch (getCurrentToolType()) {
                case LINE: //tempo line
                    LineElement lineElement = (LineElement) tempoElement.get();
                    lineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    lineElement.setEnd(new Point(
                            Magnet.getHook().orElse(
                                    zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))
                            ), false));
                    placeElementTempo(lineElement);
                    break;
                case CONSTRAINT: //associated point display
                    LineElement constraintElement = (LineElement) tempoElement.get();
                    constraintElement.setStyle(Styles.CONSTRAINT);
                    constraintElement.setEnd(new Point(
                            Magnet.getHook().orElse(
                                    zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))
                            ), false));
                    // Constraint previews always use relative sizing, so their width stays
                    // constant on screen.
                    placeElementTempoRelative(constraintElement);

                    break;
                case RECTANGLE: //rectangle display
                    RectangleElement rectangleElement = (RectangleElement) tempoElement.get();
                    rectangleElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    rectangleElement.setEndCorner(new Point(
                            Magnet.getHook().orElse(
                                    zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))
                            )));
                    rectangleElement.updateInterCorners();
                    placeElementTempo(rectangleElement);
                    break;
                case ELLIPSE: //ellipse display
                    EllipseElement ellipseElement = (EllipseElement) tempoElement.get();
                    ellipseElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    Point2D endCorner = Magnet.getHook().orElse(
                            zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())));
                    // The ellipse radii are the absolute distances from the centre on each axis,
                    // so a centre at (10,10) and a pointer at (4,18) give radii 6 and 8.
                    Point2D radiusPoint = endCorner.subtract(ellipseElement.getCenter().getPosition());
                    ellipseElement.setRadiusX(Math.abs(radiusPoint.getX()));
                    ellipseElement.setRadiusY(Math.abs(radiusPoint.getY()));
                    placeElementTempo(ellipseElement);
                    break;
                case SPLINE: //spline display
                    SplineElement splineElement = (SplineElement) tempoElement.get();
                    splineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    Point point = new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))));
                    // Each drag step adds a build point. If a TEMPO polyline already exists, the
                    // point is appended to it instead of rebuilding the node.
                    splineElement.addBuildPoint(point);
                    Node tempoSplineNode = elementTempoGroup.getChildren().stream().filter(node -> node.getId() != null && node.getId().contains(ElementType.TEMPO.name()))
                            .findFirst().orElse(null);
                    if (tempoSplineNode != null && tempoSplineNode.getClass() == Polyline.class) {
                        ((Polyline) tempoSplineNode).getPoints().addAll(point.getPositionX(), point.getPositionY());
                    } else
                        placeElementTempo(splineElement);
                    break;
                case SELECT: //select rectangle
                    tempoElement.ifPresent(element -> {
                        FixedRectangle fixedRectangle = (FixedRectangle) element;
                        fixedRectangle.setStyle(Styles.SELECTRECTANGLE);
                        fixedRectangle.setEndCorner(new Point(
                                Magnet.getHook().orElse(
                                        zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))
                                )));
                        fixedRectangle.updateInterCorners();
                        placeElementTempo(fixedRectangle);
                    });
                    break;
                default:
                    break;
            }
            // Layer 20 keeps previews above all map layers.
            elementTempoGroup.setUserData(20);
            addNodeToDrawPane(elementTempoGroup);
        }
    }

    private void displayLinkedSurfaceElementTempo() {
        if (displayElementTempoLock.tryLock()) {
            tempoElement.ifPresent(element -> {
                // The element is selected while assembled and its grips are rebuilt from the
                // current splines before drawing.
                LinkedSurfaceElement linkedSurfaceElement = (LinkedSurfaceElement) element;
                linkedSurfaceElement.select();
                linkedSurfaceElement.buildSplineGrips(core.mainCaveFile.getSplineElements());
                placeElementTempo(linkedSurfaceElement);
                placeLinkPoints(linkedSurfaceElement);
            });
            elementTempoGroup.setUserData(20);
            addNodeToDrawPane(elementTempoGroup);
        }
        displayElementTempoLock.unlock();
    }

    /**
     * Every link point except the first gets the remove cursor, because clicking one of them again
     * removes it (see clickCartoMap), while clicking the first closes the surface.
     */
    private void placeLinkPoints(LinkedSurfaceElement linkedSurfaceElement) {
        if (tempoElement.isPresent()) {
            int idRemove = linkedSurfaceElement.getLinkPoints().get(0).getLinkedGripID();
            List<Node> linkPointNodes = linkedSurfaceElement.getLinkPoints().stream()
                    .map(point -> {
                        point.setParent(linkedSurfaceElement);
                        Node node = point.buildNode(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor());
                        shiftNode(node);
                        if (point.getLinkedGripID() != idRemove) {
                            node.setCursor(core.cartoToolController.imageControlPointRemoveCursor);
                        }
                        return node;
                    })
                    .collect(Collectors.toList());
            elementTempoGroup.getChildren().addAll(linkPointNodes);
        }
    }


    /**
     * Display cartographic elements of current cave
     */
    public void displayElements() {
        // Nothing is drawn until the builder reports constraints applied.
        if (!builder.isConstraintsApplied())
            return;

        // Page elements are rebuilt by their own group and task.
        displayElementsPage();
        // If the element lock is busy the reset fails and the whole call is dropped. Otherwise the
        // group is cleared and detached and the lock released, then taken again below.
        if (!resetElementDisplayGroup()) return;

        if (core.mainCaveFile.hasData() && displayElementLock.tryLock()) {
            if (!core.settings.showCarto) {
                displayElementLock.unlock();
                return;
            }
            drawTaskCounter.incrementAndGet();
            // The element group ignores the mouse in stick mode and with the page-adjust tool, so
            // those clicks reach the map or the page group.
            if (getCurrentToolType() == ToolType.PAGEADJUST || currentEditMode == EditMode.STICK) {
                elementGroup.setMouseTransparent(true);
            } else {
                elementGroup.setMouseTransparent(false);
            }
            startDisplayTask(v -> {
                if (Constant.PROFILING_CORE) Profiling.startClock("displayElements");
                if (Constant.PROFILING_CORE) Profiling.startAccumulationClock("displayElements:MenuCreation");
                if (Constant.PROFILING_CORE) Profiling.startAccumulationClock("displayElements:Analyse");
                //display station magnets
                core.mainCaveFile.getListStation().stream()
                        .filter(station -> core.filterArray.get(station.IDStation))
                        .forEach(this::placeStationMagnet);
                if (Constant.PROFILING_CORE) Profiling.getClock("displayElements", "magnetsDisplayed");
                final double pageFactor = core.mainCaveFile.getPageFactor();
                // Elements are drawn layer by layer in getLayerList order, so later layers stack
                // above earlier ones, and elements of hidden layers are skipped.
                core.mainCaveFile.getLayerList().forEach(layer -> {
                    core.mainCaveFile.getElements().stream()
                            .filter(element -> element.getLayer().getName().equals(layer.getName())
                                    && core.mainCaveFile.isLayerVisible(element.getLayer().getName()))
                            .forEach(element -> {
                                switch (element.getType()) {
                                    // LINKEDSURFACE rebuilds its grips from the current splines
                                    // and then falls through to the SPLINE case, which draws it.
                                    case LINKEDSURFACE:
                                        ((LinkedSurfaceElement) element).buildSplineGrips(core.mainCaveFile.getSplineElements());
                                    case SPLINE:
                                        SplineElement splineElement = (SplineElement) element;
                                        displaySplineElement(splineElement, false);
                                        break;
                                    case RECTANGLE: //continue down
                                    case ELLIPSE: //continue down
                                    case LINE: //continue down
                                    case OVERLAY:
                                        // Rectangles, ellipses, lines and overlays build their
                                        // nodes directly and are shifted like other carto nodes.
                                        List<Node> newNodes = element.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), pageFactor);
                                        shiftNodes(newNodes);
                                        try {
                                            elementGroup.getChildren().addAll(newNodes);
                                        } catch (Exception ignored) {
                                        }
                                        break;
                                }

                            });
                    if (Constant.PROFILING_CORE) Profiling.getClock("displayElements", "layerDisplay:" + layer.getName());
                });
                if (Constant.PROFILING_CORE) Profiling.readAccumulationClock("displayElements:MenuCreation", "");
                if (Constant.PROFILING_CORE) Profiling.readAccumulationClock("displayElements:Analyse", "");
                // Constraint lines are drawn after all elements, so they sit on top.
                displayElementConstraintLine(pageFactor);
                if (Constant.PROFILING_CORE) Profiling.getClock("displayElements", "displayElementConstraintLine");
                // Passes false because this task already holds displayElementLock.
                updateDisplayedInteractiveElement(false);
                if (Constant.PROFILING_CORE) Profiling.getClock("displayElements", "updateDisplayedInteractiveElement");
            }, displayElementLock, elementGroup, CARTOELEMENTS_LAYER_INDEX);
        }
    }

    private void displaySplineElement(SplineElement splineElement) {
        displaySplineElement(splineElement, true);
    }

    /**
     * Builds the spline's nodes. Plain splines get a context menu to simplify and to open or close
     * them, and on the current layer their curves get click and move handlers for control-point
     * editing and their grips a cursor handler. Linked surfaces get none of these.
     */
    private void displaySplineElement(SplineElement splineElement, boolean removePrevious) {
        if (removePrevious) {
            elementGroup.getChildren().removeAll(splineElement.getNodes());
        }
        if (Constant.PROFILING_CORE) Profiling.accumulationInClock("displayElements:Analyse");
        if (Constant.PROFILING_CORE) Profiling.accumulationOutClock("displayElements:Analyse");
        List<Node> newNodes = splineElement.buildNodes(displayScale,
                core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor());
        shiftNodes(newNodes);
        if (!(splineElement instanceof LinkedSurfaceElement)) {
            if (Constant.PROFILING_CORE) Profiling.accumulationInClock("displayElements:MenuCreation");
            final ContextMenu menuContext = new ContextMenu();
            // The label is fixed when the menu is built; the spline's nodes are rebuilt after
            // changes, which rebuilds the menu too.
            MenuItem menuItem = new MenuItem(splineElement.isClosed() ? "Open" : "Close");
            menuItem.setOnAction(event -> toggleSplineClosedFromMenu(splineElement, event));
            MenuItem menuSimplify = new MenuItem("Simplify");
            menuSimplify.setOnAction(event -> simplifySplineFromMenu(splineElement, event));
            menuContext.getItems().addAll(menuSimplify);
            menuContext.getItems().addAll(menuItem);
            splineElement.getMainNode().setOnContextMenuRequested(event -> showSplineContextMenu(menuContext, splineElement, event));
            if (Constant.PROFILING_CORE) Profiling.accumulationOutClock("displayElements:MenuCreation");
            newNodes.stream().filter(node -> node.getClass().equals(HermiteSplineWithTangent.class))
                    .filter(node -> ((SplineElement) node.getUserData()).getLayer().getName().equals(LinkProperties.currentLayer.getName()))
                    .forEach(node -> {
                        node.setOnMouseClicked(this::onSplineClicked);
                        node.setOnMouseMoved(this::onSplineMouseMoved);
                    });

            newNodes.stream().filter(node -> node.getUserData() != null && node.getUserData().getClass().equals(SplineGrip.class))
                    .forEach(node -> {
                        node.setOnMouseMoved(this::onGripMouseMoved);
                    });
        }
        elementGroup.getChildren().addAll(newNodes);
    }

    /**
     * Removes even-index interior grips unless a constraint targets one or a linked surface links
     * its id; odd-index grips and both ends stay. Neighbours of a removed grip double their
     * tangent on that side. With grips 0–6, grips 2 and 4 go, leaving 0, 1, 3, 5, 6: 1 doubles its
     * out tangent, 5 its in tangent, and 3 both.
     */
    private void simplifySpline(SplineElement element) {
        for (int i = 1; i < element.getSplineGrips().size() - 1; i++) {
            if (i % 2 == 1) continue; //only even grips may be removed
            boolean linked = false;
            inner:
            for (Constraint constraint : core.mainCaveFile.getConstraints()) {
                if (constraint.targetGrip == element.getSplineGrips().get(i)) {
                    linked = true;
                    break inner;
                }
            }
            if (linked) continue;
            for (LinkedSurfaceElement linkedSurfaceElement : core.mainCaveFile.getLinkedSurfaceElements()) {
                if (linkedSurfaceElement.getLinkIDList().contains(element.getSplineGrips().get(i).getID())) {
                    linked = true;
                    break;
                }
            }
            if (linked) continue;
            // Removed grips are first set to null so indexes stay stable for the tangent pass,
            // then dropped in one step.
            element.getSplineGrips().set(i, null);
        }
        for (int i = 1; i < element.getSplineGrips().size() - 1; i++) {
            SplineGrip grip = element.getSplineGrips().get(i);
            if (element.getSplineGrips().get(i - 1) == null) {
                grip.getTangentGrips().setInTangent(grip.getTangentGrips().getInTangent().multiply(2));
            }
            if (element.getSplineGrips().get(i + 1) == null) {
                grip.getTangentGrips().setOutTangent(grip.getTangentGrips().getOutTangent().multiply(2));
            }
        }
        element.getSplineGrips().removeIf(Objects::isNull);
    }

    /**
     * Constraint lines are shown when the setting asks for them or while the constraint tool is
     * active, for visible layers only.
     */
    private void displayElementConstraintLine(double pageFactor) {
        if (core.settings.isShowConstraintsCarto() || core.cartoToolController.getCurrentToolType() == ToolType.CONSTRAINT) {
            core.mainCaveFile.getConstraints().stream()
                    .filter(constraint -> core.mainCaveFile.isLayerVisible(constraint.getLayer().getName()))
                    .forEach(constraint ->
                            elementGroup.getChildren().addAll(
                                    shiftNodes(constraint.buildNodes(displayScale, true, pageFactor))
                            ));
        }
    }

    private void placeStationMagnet(Station station) {
        // The magnet sits at the station's unshifted position and is then shifted like the other
        // carto nodes.
        StationMagnet stationMagnet = new StationMagnet(getCoordinates(station), station.IDStation);
        elementGroup.getChildren().addAll(
                shiftNodes(stationMagnet.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor()))
        );
    }
    private void onGripMouseMoved(MouseEvent event) {
        if (core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR) {
            Rectangle gripNode = (Rectangle) event.getSource();
            if (event.isShiftDown()) {
                gripNode.setCursor(core.cartoToolController.imageControlPointRemoveCursor);
            } else {
                gripNode.setCursor(core.cartoToolController.imageControlPointEditorCursor);
            }
        }
    }

    private void onSplineMouseMoved(MouseEvent event) {

        if (core.cartoToolController.getCurrentToolType() == ToolType.CONTROLPOINTEDITOR) {

            HermiteSplineWithTangent splineNode = (HermiteSplineWithTangent) event.getSource();
            if (event.isShiftDown()) {
                splineNode.setCursor(core.cartoToolController.imageControlPointAddCursor);
            } else {
                splineNode.setCursor(core.cartoToolController.imageControlPointEditorCursor);
            }

        }
    }

    /**
     * Shift-click inserts a grip after the control segment under the pointer and recomputes
     * tangents there. The event coordinates are in the curve node's local space, which is the
     * element's unshifted space because the shift is a node translate.
     */
    private void onSplineClicked(MouseEvent event) {

        if (event.isShiftDown()) {

            HermiteSplineWithTangent splineNode = (HermiteSplineWithTangent) event.getSource();
            core.mainController.createUndo("Add SplineGrip");
            Point2D displayPoint2D = new Point2D(event.getX(), event.getY());
            int indexAfter = splineNode.getInControlPointIndex(displayPoint2D);      
            ((SplineElement)splineNode.getUserData()).getSplineGrips().add(indexAfter+1,new SplineGrip(new Point(displayPoint2D),(SplineElement)splineNode.getUserData()));
            ((SplineElement)splineNode.getUserData()).buildCatmullRomDerivative(indexAfter + 1);
            // Re-enables editable control points on the current layer so the new grip can be
            // dragged straight away.
            core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
            updateDisplayedSplineElement((SplineElement)splineNode.getUserData());
            event.consume();
        }

    }

    /**
     * Rebuilds page elements in their own group at layer 2. The group takes mouse input only with
     * the page-adjust tool.
     */
    void displayElementsPage() {

        if (!resetDisplayGroup(elementPageGroup, displayElementPageLock)) {
            return;
        }

        if (!core.mainCaveFile.hasData()) {
            return;
        }

        if (!displayElementPageLock.tryLock()) {
            return;
        }
        drawTaskCounter.incrementAndGet();       
        elementPageGroup.setMouseTransparent(getCurrentToolType()!=ToolType.PAGEADJUST);
        startDisplayTask(unused -> {

            if (core.settings.showCarto) {
                core.mainCaveFile.getElements().forEach(element -> {
                    if (element.getType() == ElementType.PAGE) {
                        elementPageGroup.getChildren().addAll(shiftNodes(element.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor())));
                    }                    
                });
            }

        }, displayElementPageLock, elementPageGroup, CARTOPAGEELEMENTS_LAYER_INDEX);
    }   
    
 /**
  * Refreshes the existing nodes of the selection rectangles and the selected elements in place,
  * without rebuilding any group.
  */
 private void updateDisplaySelectedElements() {
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("updateDisplaySelectedElements");
        }

        core.mainCaveFile.getSelectionRectangleElements().forEach(SelectionRectangle::updateMainNode);
        core.mainCaveFile.getElements().stream().filter(Element::isSelected).forEach(NodeUpdateable::updateMainNode);

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("updateDisplaySelectedElements", "end");
        }
    }

    /**
     * Display the selection rectangle elements.
     */
    public void displaySelectionRectangleElement() {
        if (!resetSelectionRectangleDisplayGroup()) {
            return;
        }
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        if (!displaySelectionRectangleLock.tryLock()) {
            return;
        }

        core.mainCaveFile.getElements().stream()
                .filter(element -> element.getType() == ElementType.SELECTIONRECTANGLE)
                .forEach(element -> {
                    // Existing rectangle nodes are updated in place. New rectangles get nodes and
                    // a Simplify context menu.
                    if (element.getMainNode()!=null) {
                        element.updateMainNode();
                    } else {

                        this.selectionRectangleGroup.getChildren().addAll(shiftNodes(element.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));

                        ContextMenu contextMenu = new ContextMenu();
                        MenuItem menuSimplify = new MenuItem("Simplify");
                        menuSimplify.setOnAction(event -> simplifySelectedSplines(event));
                        contextMenu.getItems().addAll(menuSimplify);

                        element.getMainNode().setOnContextMenuRequested(event -> showSelectionRectangleContextMenu(contextMenu, element, event));
                    }

                });
        //assign the group an id to identify it in display function
        selectionRectangleGroup.setUserData(12);
        addNodeToDrawPane(selectionRectangleGroup);

        displaySelectionRectangleLock.unlock();
    }

    private boolean resetElementDisplayGroup() {
        return resetDisplayGroup(elementGroup, displayElementLock);

    }

    /**
     * Returns false, changing nothing, when the lock is busy. Otherwise it detaches and empties
     * the group under the lock and releases it. The group object is reused, unlike the line and
     * station resets, which create new groups.
     */
    private boolean resetDisplayGroup(Group displayGroup, SingleLock lock) {

        if (lock.tryLock()) {
            try {
                drawPane.getChildren().remove(displayGroup);
                displayGroup.getChildren().clear();
            } finally {
                lock.unlock();
            }
        } else {
            return false;
        }
        return true;

    }

    private void resetSelectedElementDisplayGroup() {

        resetDisplayGroup(selectedElementGroup, displaySelectedElementLock);
    }

    public boolean resetSelectionRectangleDisplayGroup() {
        if (resetDisplayGroup(selectionRectangleGroup, displaySelectionRectangleLock)) {
            // Clearing the selection display also resets the style bar to no selection.
            core.styleBarController.resetAppearance();
            return true;
        }
        return false;
    }

    public ToolType getCurrentToolType() {
        return core.cartoToolController.getCurrentToolType();
    }

    /**
     * Adds zeroShift back to the display position, giving unshifted map coordinates like
     * getCoordinates(Station). An unknown id gives zeroShift itself.
     */
    private Point2D getCoordinates(int idStation) {

        return getDisplayCoordinates(core.mainCaveFile.getListStation().stream()
                .filter(s -> s.IDStation == idStation)
                .findAny()
                .orElse(null))
                .add(zeroShift);
    }

    /**
     * Get the coordinates of a station.
     */
    private Point2D getCoordinates(Station station) {
        Point3D displayPoint3D = core.mainCaveFile.getOffset(station.IDStart, station.position.getX(), station.position.getY(), -station.position.getZ());
        return new Point2D(displayPoint3D.getX(), displayPoint3D.getY());
    }

    public void arrangeMagnets() {
        arrangeMagnets(elementGroup);
    }

    /**
     * Put the magnets at the foreground of other elements
     */
    private void arrangeMagnets(Group group) {
        // Removes and re-adds visible magnets and magnet extremities, so they end up last in the
        // group and are drawn on top.
        List<Node> nodesToMoveToTheFront = group.getChildren().stream()
                .filter (node->node.getId() != null && 
                        (node.getId().equals(ElementType.MAGNET.name()) && node.isVisible() || node.getId().equals(ElementType.MAGNETEXTREMITY.name())) && node.isVisible())
                .collect(Collectors.toList());
        nodesToMoveToTheFront.forEach(node -> {
            group.getChildren().remove(node);
            group.getChildren().add(node);
        });
    }

    private void addConstraint(Constraint constraint) {
        core.mainCaveFile.addConstraint(constraint);
        addConstraintToDisplay(constraint);
        tempoElement = Optional.empty();
    }

    /**
     * A constraint on a hidden layer is stored but not drawn.
     */
    private void addConstraintToDisplay(Constraint constraint) {
        if (core.mainCaveFile.isLayerVisible(constraint.getLayer().getName())) {
            elementGroup.getChildren().addAll(shiftNodes(constraint.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));
        }
    }

    /**
     * The previous preview is cleared first, so only one preview is shown at a time. Relative
     * sizing is always used here.
     */
    private void placeElementTempoRelative(Element element) {               

        elementTempoGroup.getChildren().clear();

        if (element != null) {
            Node node = element.buildNode(displayScale, true, core.mainCaveFile.getPageFactor());
            node.setId(ElementType.TEMPO.name());
            node.setMouseTransparent(true);
            shiftNode(node);
            elementTempoGroup.getChildren().add(node);

        }

    }

    private void placeElementTempo(Element element) {

        elementTempoGroup.getChildren().clear();
        if (element != null) {
            Node node = element.buildNode(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor());
            node.setId(ElementType.TEMPO.name());
            node.setMouseTransparent(true);
            shiftNode(node);
            elementTempoGroup.getChildren().add(node);

        }

    }

    /**
     * peek applies the shift to each node as the list is collected, so the returned list holds the
     * same nodes, already shifted.
     */
    private List<Node> shiftNodes(List<Node> nodes) {
        return nodes.stream().peek(this::shiftNode).collect(Collectors.toList());
    }

    /**
     * Nodes keep element coordinates, and a translate of −zeroShift moves them into drawPane
     * coordinates, matching survey content that was placed with the minima subtracted.
     */
    private void shiftNode(Node node) {
        node.setTranslateX(-zeroShift.getX());
        node.setTranslateY(-zeroShift.getY());

    }

    private Cursor getMapCursor() {
        return mainMapPane.getCursor();
    }

    void setMapCursor(Cursor cursor) {
        mainMapPane.setCursor(cursor);
    }

    public void resetTempoElement() {
        tempoElement = Optional.empty();
        placeElementTempo(null);
    }

    @FXML
    private void onSwapEditMode(ActionEvent event) {

        // Entering carto mode restores the saved carto cursor, lets elements take mouse input,
        // closes centre panes, clears picks and animations, and creates a default page over the
        // survey bounds if there is none. Leaving saves the cursor and switches to a crosshair.
        switch (currentEditMode) {
            case STICK:
                currentEditMode = EditMode.CARTO;
                displayToolController.hide();
                cartoToolController.show();
                mainMapPane.setCursor(cartoCursor);
                elementGroup.setMouseTransparent(false);

                //force close of the center pane
                collapseCenterPane();
                //force disactivation of animation
                resetInteractionStation(true);
                deleteStationAnimation();
                //create a default page if no mapPage exists
                if (!core.mainCaveFile.hasPage()) {
                    core.mainCaveFile.setDefaultPage(relativePositionMinX, relativePositionMinY, relativePositionMaxX, relativePositionMaxY);

                }

                break;
            case CARTO:
                currentEditMode = EditMode.STICK;
                cartoCursor = mainMapPane.getCursor();
                mainMapPane.setCursor(Cursor.CROSSHAIR);
                elementGroup.setMouseTransparent(true);
                displayToolController.show();
                cartoToolController.hide();
                break;
            default:
                currentEditMode = EditMode.STICK;
                displayToolController.show();
                cartoToolController.hide();
                break;
        }
        // Station picking is recomputed for the new mode.
        updateStationPicking();
    }

    /**
     * Puts the element on the current layer and records an undo step before it is added to the
     * file.
     */
    public void addElement(Element element) {
        element.setLayer(LinkProperties.currentLayer);
        core.mainController.createUndo("Add Element :" + element.getType());
        core.mainCaveFile.addElement(element);
        addElementToDisplay(element);
        tempoElement = Optional.empty();
    }

    /**
     * Splines are drawn incrementally. Any other element triggers a full element redraw.
     */
    private void addElementToDisplay(Element element) {

        if (element.getType() == ElementType.SPLINE) {
            addSplineToDisplay((SplineElement) element);
        } else {
            displayElements();
        }
    }

    private void addSplineToDisplay(SplineElement element) {
        displaySplineElement(element, false);
        updateDisplayedInteractiveElement(true);

    }

    /**
     * Ctrl always pans. The eraser removes what a small circle under the pointer touches, and
     * other tools update their preview.
     */
    private void dragCartoMap(MouseEvent event) {
        //if ctrlDown, move the map
        if (event.isControlDown()) {
            dragMap(event);
            return;
        }
        switch (this.getCurrentToolType()) {
            case HAND:
                dragMap(event);
                break;
            case ERASER:
                // The circle is centred about one pixel below-right of the pointer, with a radius
                // of 3 screen pixels converted into drawPane units.
                Circle circle = spotCircleShapeOnMap(event);
                circle.setId(ElementType.TEMPO.name());
                circle.setFill(Color.TRANSPARENT);

                if (core.mainCaveFile.hasIntersectionElements(circle, LinkProperties.currentLayer)) {
                    core.mainController.createUndo("Erase Element");
                    eraseElements(circle, LinkProperties.currentLayer);
                }
                break;

            default:
                displayTempoElementWhileDragged(event);
                break;
        }
    }



    /**
     * Selects what the circle touches on the layer, and returns if nothing erasable is selected
     * and no constraint is. Otherwise it removes nodes and elements, then drops constraints that
     * were selected or whose target id no longer exists among the remaining elements, and
     * unselects the rest.
     */
    private void eraseElements(Shape circle, Layer layer) {
        core.mainCaveFile.selectElements(circle, layer);

        if (core.mainCaveFile.getElements().stream().allMatch(e -> (!e.isSelected() || !e.getLayer().getName().equals(layer.getName()) || layer.isLocked()))
                && core.mainCaveFile.getConstraints().stream().noneMatch(Element::isSelected)) {
            return;
        }

        removeSelectedElementsNodes(layer);
        core.mainCaveFile.removeElementIf(e -> (e.isSelected() && e.getLayer().getName().equals(layer.getName()) && !layer.isLocked()));

        ArrayList<?> listIDs = core.mainCaveFile.getElements().stream().map(Element::getIDs).flatMap(Collection::stream).collect(Collectors.toCollection(ArrayList::new));

        //erase the linked element of the interactive constraint
        core.mainCaveFile.getConstraints().stream().filter(e -> (e.isSelected() && e.getLayer().getName().equals(layer.getName()) && !layer.isLocked()) || !listIDs.contains(e.getTargetElementID()))
                .forEach(constraint -> {
                    elementGroup.getChildren().removeAll(constraint.getNodes());

                });
        core.mainCaveFile.getConstraints().removeIf(e -> (e.isSelected() && e.getLayer().getName().equals(layer.getName()) && !layer.isLocked()) || !listIDs.contains(e.getTargetElementID()));

        core.mainCaveFile.getConstraints().forEach(Constraint::unSelect);

    }

    private void removeSelectedElementsNodes(Layer layer) {

        //erase the elements
        core.mainCaveFile.getElements().stream().filter(e -> e.isSelected() && e.getLayer().getName().equals(layer.getName()) && !layer.isLocked()).forEach(element -> {
            elementGroup.getChildren().removeAll(element.getNodes());
        });
    }

    /**
     * The translate is appended after the scales, so it is divided by displayScale; a 10 px drag
     * at displayScale 2 adds 5 units. Each drag event adds another Translate, and the grid fades
     * out once at the start of a pan.
     */
    private void dragMap(MouseEvent event) {
        Translate translate = new Translate((event.getX() - startDragPoint.getX()) / displayScale, (event.getY() - startDragPoint.getY()) / displayScale);
        drawPane.getTransforms().add(translate);
        startDragPoint = new Point2D(event.getX(), event.getY());
        if (!isDraggingMap) {
            mainMapPane.getChildren().filtered(e -> e.getId() != null && e.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeOutFast);
        }
        isDraggingMap = true;

    }

    /**
     * Sets grip and magnet visibility for the current tool and moves visible station magnets and
     * magnets to the front. With activateLock false the caller must already hold
     * displayElementLock, as the display task does. A ConcurrentModificationException is reported
     * as BUSY.
     */
    public synchronized void updateDisplayedInteractiveElement(boolean activateLock) {
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("updateDisplayedInteractiveElement");
        }

        if (!builder.isAllDataReady()) {
            return;
        }
        if (activateLock && !displayElementLock.tryLock()) {
            return;
        }

        try {
            if (Constant.PROFILING_CORE) {
                Profiling.counter.set(0);
            }
            if (core.settings.showCarto) {
                //manage the visibility of interactive point for constraint
                switch (core.cartoToolController.getCurrentToolType()) {
                    // Drawing tools and the constraint tool show grips as snap targets. The select
                    // tool and others hide them, and the control-point editor also enables
                    // editing.
                    case CONSTRAINT:
                        updateDisplayedSplineGrips(true, false);
                        break;
                    case LINE:
                    case RECTANGLE:
                    case ELLIPSE:
                    case SPLINE:
                    case LINKEDSURFACE:
                        updateDisplayedSplineGrips(true, false);
                        break;
                    case SELECT:
                        updateDisplayedSplineGrips(false, false);
                        break;
                    case CONTROLPOINTEDITOR:
                        updateDisplayedSplineGrips(true, true);
                        break;
                    default:
                        updateDisplayedSplineGrips(false, false);
                        break;
                }
            }
            //ensure magnet are positionned on the front
            List<Node> nodesToMoveToTheFront = elementGroup.getChildren().stream()
                .filter (node->node.getId() != null
                        && (node.getId().equals(ElementType.STATIONMAGNET.name()) || node.getId().equals(ElementType.MAGNET.name())) && node.isVisible())                 
                .collect(Collectors.toList());
            elementGroup.getChildren().removeAll(nodesToMoveToTheFront);
            elementGroup.getChildren().addAll(nodesToMoveToTheFront);
            
        } catch (ConcurrentModificationException ex) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.INFO, null, ex);
            core.mainController.showMessage("BUSY");
        } finally {
            if (activateLock) {
                displayElementLock.unlock();
            }
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("updateDisplayedInteractiveElement", "end");
            }

        }

    }

    /**
     * Show or hide the spline grips and magnets.
     *
     * @param displaySplineGrips hide or show the splines grips depending on this
     * argument
     * @param displayEditableCP activate the edition of the displayed control points
     */
    private void updateDisplayedSplineGrips(boolean displaySplineGrips, boolean displayEditableCP) {
        //display the spline points only if they are inside the shown area
        elementGroup.getChildren().stream().filter((e) -> (e.getId() != null && e.getId().equals(ElementType.STATIONMAGNET.name()))).forEach((Node node)
                -> {
            node.setVisible(displaySplineGrips);
        });  
        elementGroup.getChildren().stream().filter((e) -> (e.getId() != null && e.getId().equals(ElementType.MAGNETEXTREMITY.name()))).forEach((Node node)
                -> {
            node.setVisible(displaySplineGrips);
        });  
        

        List<Node> splineGripNodes = elementGroup.getChildren().stream().filter((e) -> (e.getId() != null && e.getId().equals(ElementType.SPLINEGRIP.name()))).collect(Collectors.toList());

        if (Constant.PROFILING_CORE) {
            Profiling.counter.set(0);
        }
        // The factor is computed from grips currently in view.
        int hideFactor = getSplineHideFactor(splineGripNodes);
        splineGripNodes.forEach(node -> {
            // Grips whose id is not a multiple of the factor, or that are off screen, have their
            // magnet and edit handle turned off. With 700 grips in view the factor is 3, keeping
            // ids 0, 3, 6 and so on. Editing also needs the grip's own edit flag.
            boolean hideByIDFactor = (((SplineGrip) node.getUserData()).getID() % hideFactor != 0);
            boolean displayedInCurrentDrawArea = (!hideByIDFactor && isSplineGripNodeInDisplayedArea(node));
            boolean displayedSplineGrips = displayedInCurrentDrawArea && !hideByIDFactor;
            if (Constant.PROFILING_CORE && displayedSplineGrips && displaySplineGrips) {
                Profiling.counter.incrementAndGet();
            }
            ((SplineGrip) node.getUserData()).setMagnetActive(displayedSplineGrips && displaySplineGrips);

            ((SplineGrip) node.getUserData()).setEditActive(displayedSplineGrips && displayEditableCP && ((SplineGrip) node.getUserData()).isEditActivated());

        });

        if (Constant.PROFILING_CORE) {
            Profiling.displayCounter("Magnet Displayed");
        }

    }

    /**
     * Uses integer division: up to 299 visible grips give 1 and 300 to 599 give 2.
     */
    private int getSplineHideFactor(List<Node> splineGripNodes) {
        long pointsDisplayedToBeSize = splineGripNodes.stream().filter(this::isSplineGripNodeInDisplayedArea).count();
        return (int) (pointsDisplayedToBeSize / 300 + 1);
    }

    /**
     * Grip rectangles are positioned in element coordinates, so the minima are subtracted to reach
     * drawPane coordinates before mapping to the pane.
     */
    private boolean isSplineGripNodeInDisplayedArea(Node nodeSplineGrip) {
        Point2D nodePositionInDrawPane = new Point2D(((Rectangle) nodeSplineGrip).getX() - relativePositionMinX, ((Rectangle) nodeSplineGrip).getY() - relativePositionMinY);
        Point2D nodePositionInDisplayPane = drawPane.localToParent(nodePositionInDrawPane);
        return nodePositionInDisplayPane.getX() >= 0 && nodePositionInDisplayPane.getX() < mainMapPane.getWidth() && nodePositionInDisplayPane.getY() >= 0 && nodePositionInDisplayPane.getY() < mainMapPane.getHeight();
    }

    // ----------------------------  Mouse pressed ------------------------------------------------------------

    private void pressedCartoMap(MouseEvent event) {
        // Ctrl starts a pan, whatever the tool.
        if (event.isControlDown()) {
            startDragPoint = new Point2D(event.getX(), event.getY());
            return;
        }
        switch (getCurrentToolType()) {
            case LINE: {
                // A new element is started only when none is in progress.
                if (tempoElement.isEmpty()) {
                    LineElement elmnt = new LineElement();
                    elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
                    elmnt.setStart(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(elmnt);
                }
                break;
            }
            case RECTANGLE: {
                if (tempoElement.isEmpty()) {
                    RectangleElement elmnt = new RectangleElement();
                    elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
                    elmnt.setStartCorner(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(elmnt);
                }
                break;
            }
            case SELECT: {
                if (tempoElement.isEmpty()) {
                    // Without shift a new selection drag clears any previous selection; with shift
                    // it adds to it.
                    if (!event.isShiftDown() && core.mainCaveFile.getElements().stream().anyMatch(Element::isSelected)) {
                        core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                    }
                    FixedRectangle elmnt = new FixedRectangle();
                    elmnt.setStyle(Styles.SELECTRECTANGLE);
                    elmnt.setStartCorner(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(elmnt);
                }
                break;
            }
            case ELLIPSE: {
                if (tempoElement.isEmpty()) {
                    EllipseElement elmnt = new EllipseElement();
                    elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
                    elmnt.setCenter(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
                    tempoElement = Optional.of(elmnt);
                }
                break;
            }
            case SPLINE: {
                if (tempoElement.isEmpty()) {
                    SplineElement elmnt = new SplineElement();
                    elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
                    elmnt.addBuildPoint(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));

                    // -- Check if the path will merge with other full-shaped splines
                    Element splineOverlap = Magnet.getHookMagnet().orElse(null);
                    // Shift on a spline grip's magnet records that grip as the point where the new
                    // spline joins.
                    if (event.isShiftDown() && splineOverlap != null && splineOverlap.getParent().getClass().equals(SplineGrip.class)) {
                        inSplineGrip = (SplineGrip) splineOverlap.getParent();
                    } else {
                        inSplineGrip = null;
                    }
                    tempoElement = Optional.of(elmnt);
                }
                break;
            }
            case CONSTRAINT: {
                // A constraint starts only on a station magnet, whose station becomes the origin.
                Node node = (Node) event.getTarget();
                if (node.getUserData() != null && node.getUserData().getClass().equals(StationMagnet.class)) {
                    StationMagnet stationMagnet = (StationMagnet) node.getUserData();
                    tempoConstraintStationID = stationMagnet.getStationID();
                    if (tempoElement.isEmpty()) {
                        LineElement elmnt = new LineElement();
                        elmnt.setStyle(Styles.CONSTRAINT);
                        elmnt.setStart(new Point(stationMagnet.getCenter()));
                        tempoElement = Optional.of(elmnt);
                    }
                }
                break;
            }
            case HAND: {
                startDragPoint = new Point2D(event.getX(), event.getY());
                break;
            }
            default:
                break;
        }
    }

    /** Check if the selection rectangle selects some elements.
     * If it does, add a selection rectangle around them.
     * Otherwise, reset the temporary element and the overlay selection*/
    private void releaseMouseSelectTool(MouseEvent event) {
        if (tempoElement.isPresent()) {
            Element elmnt = tempoElement.get();
            Bounds selectedZone = null;
            // A locked current layer selects nothing.
            if (!LinkProperties.currentLayer.isLocked()) {
                // A dragged rectangle has bounds and selects, or with shift inverts, what it
                // covers. A plain click without bounds selects the element under the pointer.
                if (elmnt.getBounds() != null) {
                    if (event.isShiftDown()) {
                        selectedZone = core.mainCaveFile.invertSelectionElements((Shape) elmnt.getMainNode(), LinkProperties.currentLayer);
                    } else {
                        selectedZone = core.mainCaveFile.selectElements((Shape) elmnt.getMainNode(), LinkProperties.currentLayer);
                    }
                } else if (event.getTarget() instanceof Shape && ((Shape) event.getTarget()).getUserData() != null) {
                    ((Element) ((Shape) event.getTarget()).getUserData()).select();
                    selectedZone = ((Element) ((Shape) event.getTarget()).getUserData()).getBounds();
                }
            }
            // A zone of zero width counts as no selection.
            if (selectedZone != null && selectedZone.getWidth() > 0) {
                SelectionRectangle rect = new SelectionRectangle(selectedZone);
                core.mainCaveFile.addSelectionRectangle(rect);
                resetTempoElement();
                displaySelectionRectangleElement();
                core.styleBarController.syncWithSelection();
            } else {
                resetTempoElement();
                core.cartoToolController.resetOverlaySelection();
            }
        } else {
            resetTempoElement();
            core.cartoToolController.resetOverlaySelection();
            resetSelectedElementDisplayGroup();
        }
    }

    private void releaseMouseConstraintTool(MouseEvent event) {
        tempoElement.ifPresent(tempo -> {
            Node node = (Node) event.getTarget();
            // The constraint is created only when the pointer ends on a magnet that belongs to a
            // spline grip. It links the start station to that grip's id and records the station's
            // current position.
            if (Magnet.getHookMagnet().isPresent() && Magnet.getHookMagnet().get().getParent() != null && Magnet.getHookMagnet().get().getParent().getClass().equals(SplineGrip.class)) {
                Constraint cst = new Constraint();
                cst.setOriginStationID(tempoConstraintStationID);
                cst.setTargetElementID(Magnet.getHookMagnet().get().getParent().getID());
                cst.setOriginalStationPosition(getCoordinates(tempoConstraintStationID));
                cst.setLayer(LinkProperties.currentLayer);
                resetTempoElement();
                addConstraint(cst);
            }
        });
    }

    /** Clear the temporary element and the selection so that
     * no selected/interactive element is still displayed on the main map*/
    public void resetInteractiveCartoDisplay() {
        // Goes through core.mapController, so the controller registered on the shared context is
        // the one reset.
        core.mapController.resetTempoElement();
        core.mainCaveFile.resetSelection();
        core.mapController.resetSelectionRectangleDisplayGroup();
    }

    private void releaseMouseLineTool(MouseEvent event) {
        tempoElement.ifPresent(tempo -> {
            LineElement elmnt = (LineElement) tempo;
            elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
            // The end snaps to a magnet when one is hooked. The preview is cleared before the
            // element is added.
            elmnt.setEnd(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
            resetTempoElement();
            addElement(elmnt);
        });
    }

    private void releaseMouseRectangleTool(MouseEvent event) {
        tempoElement.ifPresent(tempo -> {
            RectangleElement elmnt = (RectangleElement) tempo;
            elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
            elmnt.setEndCorner(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));
            elmnt.updateInterCorners();
            resetTempoElement();
            addElement(elmnt);
        });
    }

    private void releaseMouseEllipseTool(MouseEvent event) {
        tempoElement.ifPresent(tempo -> {
            EllipseElement elmnt = (EllipseElement) tempo;
            elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
            // Radii are the absolute offsets per axis, so centre (10,10) and release (4,18) give 6
            // and 8.
            Point2D radius = Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())));
            radius = radius.subtract(elmnt.getCenter().getPosition());
            elmnt.setRadiusX(Math.abs(radius.getX()));
            elmnt.setRadiusY(Math.abs(radius.getY()));
            resetTempoElement();
            addElement(elmnt);
        });
    }

    /**
     * Adds the last point and builds the spline, then merges it with the grip it started on and/or
     * the one it ends on (shift on a grip's magnet). A non-empty merge result means existing
     * splines changed, so orphans, ids and empty splines are cleaned up and those splines redrawn.
     * Otherwise the spline is added as a new element.
     */
    private void releaseMouseSplineTool(MouseEvent event) {
        if (tempoElement.isPresent()) {
            SplineElement elmnt = (SplineElement) tempoElement.get();
            elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
            elmnt.addBuildPoint(new Point(Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())))));

            // -- Check if the path will merge with other full-shaped splines
            SplineGrip outSplineGrip;
            Element splineOverlap = Magnet.getHookMagnet().orElse(null);
            if (event.isShiftDown() && splineOverlap != null && splineOverlap.getParent().getClass().equals(SplineGrip.class)) {
                outSplineGrip = (SplineGrip) splineOverlap.getParent();
            } else {
                outSplineGrip = null;
            }
            elmnt.buildOriginalSpline();

            // --- Merge process
            resetTempoElement();
            if (inSplineGrip != null || outSplineGrip != null) {
                List<SplineElement> mergeResult = SplineElement.merge(elmnt, inSplineGrip, outSplineGrip);
                if (!mergeResult.isEmpty()) {
                    // A merge occurred, so some splines are updated or deleted
                    core.mainCaveFile.removeOrphanConstraints();
                    core.mainCaveFile.addMissingIDs();
                    core.mainCaveFile.removeEmptySplines();
                    tempoElement = Optional.empty();
                    mergeResult.forEach(this::updateDisplayedSplineElement);
                    this.updateDisplayedInteractiveElement(true);
                } else {
                    // Nothing to merge, so just add the new elmnt
                    addElement(elmnt);
                    tempoElement = Optional.empty();
                }
            } else {
                // Nothing to merge, so just add the new elmnt
                addElement(elmnt);
                tempoElement = Optional.empty();
            }
        }
    }

    /** @return a black circle on the map around the spot under the mouse */
    private Circle spotCircleShapeOnMap(MouseEvent event) {
        // Centre and radius come from the 6-pixel box below, with zeroShift added to match element
        // coordinates.
        Bounds bbox = spotBoundingBoxOnMap(event);
        return new Circle((bbox.getMinX()  + bbox.getMaxX()) / 2.0 + this.zeroShift.getX(), (bbox.getMinY()  + bbox.getMaxY()) / 2.0 + this.zeroShift.getY(), bbox.getWidth() / 2.0, Color.BLACK);
    }

    /**
     * After a pan it refreshes satellite tiles, grip visibility, magnet order, newly visible
     * labels and the grid.
     */
    private void releaseMouseHandTool() {
        if (this.isDraggingMap) {
            updateSatelliteImageVisibility(true);
            updateDisplayedInteractiveElement(true);
            arrangeMagnets();
            updateDisplayedData();
            displayGrid();
        }
    }

    /** @return a small bounding box near the mouse position, in draw pane coordinates */
    private Bounds spotBoundingBoxOnMap(MouseEvent event) {
        // A 6 px square starting 2 px up and left of the pointer, converted into drawPane
        // coordinates.
        return this.drawPane.parentToLocal(new BoundingBox(event.getX() - 2.0, event.getY() - 2.0, 6, 6));
    }

    /** Restore the backed up cursor when Control is released */
    @FXML
    private void onKeyReleased(KeyEvent event) {
        if (event.getCode() == KeyCode.CONTROL && this.backedupCursor != null) {
            setMapCursor(this.backedupCursor);
        }
    }

    /** Detect key typing and execute the corresponding shortcut.
     * Behave differently depending on the current editing mode.*/
    @FXML
    private void onKeyPressed(KeyEvent event) {
        // Arrow keys in carto mode move the selection by 1/400 of the widest selection rectangle's
        // width or height, so a width of 200 moves 0.5 per press. With no selection rectangles the
        // step falls back to 100/400, but nothing moves.
        switch (event.getCode()) {
            case RIGHT:
            case LEFT:
            case UP:
            case DOWN:
                switch (this.currentEditMode) {
                    case STICK:
                    break;
                    case CARTO: {
                        this.core.mainController.createUndo("Modification");
                        double newwidth = this.core.mainCaveFile.getSelectionRectangleElements()
                                .stream()
                                .mapToDouble((rect) -> rect.getEndCorner().getPositionX() - rect.getStartCorner().getPositionX())
                                .max()
                                .orElse(100.0);
                        double newheight = this.core.mainCaveFile.getSelectionRectangleElements()
                                .stream()
                                .mapToDouble((rect) -> rect.getEndCorner().getPositionY() - rect.getStartCorner().getPositionY())
                                .max()
                                .orElse(100.0);
                        Point2D pos = new Point2D(0.0, 0.0);
                        switch (event.getCode()) {
                            case RIGHT: pos = new Point2D(newwidth / FRACTIONKEYMOVE, 0.0); break;
                            case LEFT: pos = new Point2D(- newwidth / FRACTIONKEYMOVE, 0.0); break;
                            case UP: pos = new Point2D(0.0, - newheight / FRACTIONKEYMOVE); break;
                            case DOWN: pos = new Point2D(0.0, newheight / FRACTIONKEYMOVE); break;
                            default: break;
                        }
                        final Point2D selectShift = pos; // (Lambda expression implied final variable)
                        this.core.mainCaveFile.getSelectionRectangleElements()
                            .forEach((rect) -> rect.moveSelectedRectangle(selectShift));
                        this.core.mainCaveFile.getSelectionRectangleElements()
                            .forEach(SelectionRectangle::updateMainNode);
                        this.core.mainCaveFile.getElements()
                                .stream()
                                .filter(Element::isSelected)
                                .forEach(NodeUpdateable::updateMainNode);
                        event.consume();
                    } break;
                }
                break;
            // Holding Ctrl shows the hand cursor, and onKeyReleased restores the saved one.
            case CONTROL: {
                this.backedupCursor = getMapCursor();
                setMapCursor(this.core.cartoToolController.handTool.getCursor());
                break;
            }
            case X: {
                if (event.isControlDown()) {
                    cutSelection();
                }
                break;
            }
            case V: {
                if (event.isControlDown()) {
                    pasteSelection();
                }
                break;
            }
            case C: {
                if (event.isControlDown()) {
                    copySelection();
                }
                break;
            }
            case ESCAPE: {
                switch (this.currentEditMode) {
                    case CARTO: {
                        this.core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                        displayElements();
                        break;
                    }
                    case STICK: break;
                    default: break;
                }
                break;
            }
            // Backspace and Delete erase selected elements on the current layer in carto mode,
            // then clear the selection and redraw.
            case BACK_SPACE:
            case DELETE: {
                switch (this.currentEditMode) {
                    case CARTO: {
                        this.core.mainCaveFile.eraseSelectedElements(LinkProperties.currentLayer);
                        this.core.mainCaveFile.resetSelection();
                        resetSelectionRectangleDisplayGroup();
                        displayElements();
                        core.styleBarController.syncWithSelection();
                        break;
                    }

                }
                break;
            }
            default: break;
        }
    }

    /** Add a copy of the element to the displayed cave, or does nothing for interactive ones */
    private void pasteElement(Element elmnt) {
        Optional<Element> add = Optional.empty();
        switch (elmnt.getType()) {
            case LINE: add = Optional.of(new LineElement((LineElement) elmnt)); break;
            case ELLIPSE: add = Optional.of(new EllipseElement((EllipseElement) elmnt)); break;
            case RECTANGLE: add = Optional.of(new RectangleElement((RectangleElement) elmnt)); break;
            case LINKEDSURFACE: add = Optional.of(new LinkedSurfaceElement((LinkedSurfaceElement) elmnt)); break;
            case SPLINE: add = Optional.of(new SplineElement((SplineElement) elmnt)); break;
            default: break;
        }
        // Pasted elements go to the current layer, and addMissingIDs gives them ids.
        add.ifPresent((added) -> {
            added.setLayer(LinkProperties.currentLayer);
            this.core.mainCaveFile.addElement(added);
            this.core.mainCaveFile.addMissingIDs();
        });
    }

    /** Fill the currently displayed cave with a copy of the clipboard elements */
    private void pasteSelection() {
        this.core.mainController.createUndo("Paste Element");
        this.clipboardElements.forEach(this::pasteElement);
        this.displayElements();
    }

    /** Store the selected elements in the clipboard and erase them from the currently displayed cave */
    private void cutSelection() {
        // Records an undo step, fills the clipboard, removes every selected element whatever its
        // layer, then removes orphan constraints and redraws.
        this.core.mainController.createUndo("Cut Element");
        this.clipboardElements.clear();
        this.clipboardElements.addAll(this.core.mainCaveFile.getElements()
                .stream()
                .filter(Element::isSelected)
                .collect(Collectors.toList()));
        this.core.mainCaveFile.removeElementIf(Element::isSelected);
        this.core.mainCaveFile.removeOrphanConstraints();
        this.displayElements();
    }

    /** Store the selected elements in the clipboard */
    private void copySelection() {
        this.clipboardElements.clear();
        this.clipboardElements.addAll(this.core.mainCaveFile.getElements()
                .stream()
                .filter(Element::isSelected)
                .collect(Collectors.toList()));
    }

    @FXML
    private void onMainMapDragDetected(MouseEvent event) {
        // startFullDrag lets other nodes receive drag-enter and drag-over events during the drag.
        mainMapPane.startFullDrag();
        if (event.isControlDown() && getMapCursor() != this.core.cartoToolController.handTool.getCursor()) {
            backedupCursor = getMapCursor();
            setMapCursor(this.core.cartoToolController.handTool.getCursor());
        }
    }

    @FXML
    private void onMainMapPaneMouseClicked(MouseEvent event) {
        // Requesting focus here lets keyboard shortcuts reach onKeyPressed after a click on the
        // map.
        this.mainMapPane.requestFocus();
        switch (this.currentEditMode) {
            case STICK: clickStickMap(event); break;
            case CARTO: clickCartoMap(event); break;
        }
    }

    @FXML
    private void onMainMapPaneMouseDragged(MouseEvent event) {
        this.mainMapPane.requestFocus();
        switch (this.currentEditMode) {
            case STICK: dragMap(event); break;
            // Carto drags act only with the primary button held.
            case CARTO: if (event.isPrimaryButtonDown()) dragCartoMap(event);
        }
    }

    @FXML
    private void onMainMapPaneMousePressed(MouseEvent event) {
        switch (this.currentEditMode) {
            case STICK: startDragPoint = new Point2D(event.getX(), event.getY()); break;
            case CARTO: if (event.getButton() == MouseButton.PRIMARY) pressedCartoMap(event); break;
        }
    }

    @FXML
    private void onMainMapPaneMouseReleased(MouseEvent event) {
        switch (this.currentEditMode) {
            case STICK: releaseMouseHandTool(); break;
            case CARTO: {
                // Ctrl-release finishes a pan, whatever the tool.
                if (event.isControlDown()) {
                    releaseMouseHandTool();
                } else if (event.getButton() == MouseButton.PRIMARY) {
                    switch (getCurrentToolType()) {
                        case SELECT: releaseMouseSelectTool(event); break;
                        case LINE: releaseMouseLineTool(event); break;
                        case RECTANGLE: releaseMouseRectangleTool(event); break;
                        case ELLIPSE: releaseMouseEllipseTool(event); break;
                        case SPLINE: releaseMouseSplineTool(event); break;
                        case CONSTRAINT: releaseMouseConstraintTool(event); break;
                        case HAND: releaseMouseHandTool(); break;
                        default: break;
                    }
                }
                break;
            }
        }
    }

    private void clickStickMap(MouseEvent event) {
        onDoubleClickMainPane(event);
        isDraggingMap = false;
    }
    
    
    ////////////////////////////////////////////////////////////
    ////// carto map
    
    private void clickCartoMap(MouseEvent event){
        // with the linked surface tool, a click on a magnet or a link point adds its grip
        // to the linked surface being drawn



        if( event.getButton() == MouseButton.PRIMARY &&  getCurrentToolType()== ToolType.LINKEDSURFACE){

            // The clicked node's userData says which grip was hit: a magnet via its parent grip,
            // or a link point via its linked grip id.
            Node node = (Node) event.getTarget();
            // Kept as an Integer so that getLinkIDList().remove(pointID) removes by value rather
            // than by index.
            Integer pointID = -1;


            if (node.getUserData()!=null){
                if (node.getUserData().getClass().equals(Magnet.class)) {
                    pointID = ((Magnet) node.getUserData()).getParent().getID();
                }
            }
            if(node.getUserData()!=null){

                if (node.getUserData().getClass().equals(LinkPoint.class)) {
                    pointID = ((LinkPoint) node.getUserData()).getLinkedGripID();
                }
            }

            if (pointID!=-1){
                // The first click on a grip starts the surface with that single id.
                if (tempoElement.isEmpty()) {
                    LinkedSurfaceElement element = new LinkedSurfaceElement();
                    element.setStyle(core.styleBarController.getCurrentStyle().orElse(Styles.DEFAULTSURFACE));
                    element.getLinkIDList().add(pointID);
                    tempoElement = Optional.of(element);

                    displayLinkedSurfaceElementTempo();
                }
                else {
                    // if the point is not already in the list, add it.
                    // if the point is already in the list, and is different from the first point of the list , then remove the point.

                    if (  ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().contains(pointID) && ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().indexOf(pointID)>0  ){
                        ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().remove(pointID);
                    }else{
                        ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().add(pointID);
                    }


                    // if the first point is the same as the last clicked point AND the list has at least two points ,
                    // close the loop
                    ArrayList<Integer> pointIDList = ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList();
                    // Clicking the first point again appends it, making the first and last ids
                    // equal, which closes the surface. Points 7, 9, 11 then 7 give [7, 9, 11, 7]
                    // and the element is finalised, while clicking 9 again instead would remove
                    // it.
                    Integer firstPointID = pointIDList.get(0);
                    Integer lastPointID = pointIDList.get(pointIDList.size() -1 );
                    if ( firstPointID.equals(lastPointID) && pointIDList.size() > 1){
                        tempoElement.ifPresent(e -> {
                            LinkedSurfaceElement element = (LinkedSurfaceElement) e;
                            element.setType(ElementType.LINKEDSURFACE);
                            element.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                            element.unSelect();
                            resetTempoElement();
                            addElement(element);
                        });
                    }else{
                        displayLinkedSurfaceElementTempo();
                    }

                    }
                }
            }
    }



    /**
     * Removes the spline's old nodes and rebuilds them, then refreshes grip visibility. It updates
     * constraints that target any of the spline's ids and rebuilds linked surfaces that link any
     * of its grips.
     */
    private void updateDisplayedSplineElement(SplineElement element){
        if(Constant.PROFILING_CORE)Profiling.startClock("updateDisplayedSplineElement");
        elementGroup.getChildren().removeAll(element.getNodes());
        if(Constant.PROFILING_CORE)Profiling.getClock("updateDisplayedSplineElement","removeAll");

        displaySplineElement(element);
        if(Constant.PROFILING_CORE)Profiling.getClock("updateDisplayedSplineElement","displaySplineElement");

        updateDisplayedInteractiveElement(true);


        // update all constraint linked to this spline
        core.mainCaveFile.getConstraints().stream()
                .filter(c ->  element.getIDs().contains(c.targetGrip.getID()) )
                .forEach(Constraint::updateMainNode);

        // update all linked_surface element
        core.mainCaveFile.getLinkedSurfaceElements().forEach(linkedSurfaceElement -> {
            if (element.getSplineGrips().stream()
                    .map(Element::getID)
                    .anyMatch(n -> linkedSurfaceElement.getLinkIDList().contains(n))){
                linkedSurfaceElement.buildSplineGrips(core.mainCaveFile.getSplineElements());
                linkedSurfaceElement.updateMainNode();
            }
        });

        if(Constant.PROFILING_CORE)Profiling.getClock("updateDisplayedSplineElement","finished");
    }

    ////////////////////////////////////////////////////////////////
    // Display colored lines Group : Threshold
    ////////////////////////////////////////////////////////////////
  
     
    void displayLinesColoredWithDepthThreshold(){

       if (!core.mainCaveFile.hasData()) return;

       // Like the other colour modes, it takes both the lines and the station locks, or neither.
       if (!displayLinesLock.tryLock()) return;
       if (!displayStationLock.tryLock()){
           displayLinesLock.unlock();
           return;
       }


       drawTaskCounter.incrementAndGet();
       resetLineDisplayGroup();
       mapLineType = MapLineType.DEPTH_THRESHOLD;

        depthscalestackpane.setVisible(false);
        thresholdPane.setVisible(true);
       // The legend is adjusted before the task starts, so it reflects the current threshold at
       // once.
       adjustThresholdAndRangePane();
       startDisplayTask((e)->displayLinesColoredWithDepthThresholdAction(),displayLinesLock,linesGroup,LINES_LAYER_INDEX);

   }
    
    private void displayLinesColoredWithDepthThresholdAction( ) {

       if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthThresholdTask");

       // Stations are coloured against the threshold, and the station lock is released once they
       // are done.
       stationGroup.getChildren().forEach(p->{
           ((Shape)p).setFill(Utils.interpolateColorThreshold(core.mainCaveFile.getDataArray()[Common.getIdStation(p)].getDepth(), thresholdDepthLevel));
       });
       displayStationLock.unlock();


       core.mainCaveFile.getSectionfastData()
               .parallelStream()
               .filter(d-> core.filterArray.get (d.ID))
               .forEach(d->{
                   Station fromStation, toStation;
                   int idFrom;
                   int idTo   = d.ID;
                   int idFromFast= core.mainCaveFile.getDataArray()[d.ID].getFromID();

                   Optional<Station> toStationOpt = core.mainCaveFile.getListStation().stream()
                           .filter(s->s.IDStation==idTo).findAny();
                   Optional<Station> fromStationOpt = core.mainCaveFile.getListStation().stream()
                           .filter(s->s.IDStation==idFromFast).findAny();

                   // if the data doesn't have "FROM" field, the idFromFast is -1, ignore this data
                   if (idFromFast==-1)return;
                   if (toStationOpt.isPresent()&&fromStationOpt.isPresent()){
                       toStation=toStationOpt.get();
                       fromStation=fromStationOpt.get();
                   }
                   else{
                       return;
                   }

                   idFrom = fromStation.IDStation;

                   // Each drawn section runs from its station to its from station, with threshold
                   // colours at both ends.
                   if (idFrom != -1 & toStation != null & fromStation != null) {

                       double xFrom = (fromStation.position.getX()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX()) - relativePositionMinX;
                       double yFrom = (fromStation.position.getY()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY()) - relativePositionMinY;
                       double xTo = (toStation.position.getX()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[toStation.IDStart]).getX()) - relativePositionMinX;
                       double yTo = (toStation.position.getY()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[toStation.IDStart]).getY()) - relativePositionMinY;

                       double radius = Math.sqrt(Math.pow(xFrom - xTo, 2) + Math.pow(yFrom - yTo, 2));
                       Color fromColor = Utils.interpolateColorThreshold(d.depthStart, thresholdDepthLevel);
                       Color toColor = Utils.interpolateColorThreshold(d.depthEnd, thresholdDepthLevel);
                       // The gradient is centred on the section's station, so stop 0 takes the
                       // depth-end colour there and stop 1 the depth-start colour at the from end.
                       RadialGradient gradient = new RadialGradient(0, 0, xTo, yTo, radius, false, CycleMethod.NO_CYCLE, new Stop(0, toColor), new Stop(1, fromColor));

                       Line line = new Line(xTo, yTo, xFrom, yFrom);
                       line.setStroke(gradient);
                       line.setFocusTraversable(false);
                       line.setManaged(false);
                       line.setMouseTransparent(true);
                       line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                       line.setOpacity(1.0);
                       line.setId(MapElementType.LINE.name() + MapElementType.BYDEPTH.name());
                       line.setStrokeLineCap(StrokeLineCap.ROUND);
                       addLineToGroup(line);
                   }
               });

       if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByDepthThresholdTask","End");

    }

    /**
     * Adjust the labels and rectangles of the threshold and range pane to the current depth levels.
     * depth min is top, depth max is bottom.
     */
    void adjustThresholdAndRangePane(){
        double depthMax  = core.mapController.getMaxDepth();
        double depthMin  = core.mapController.getMinDepth();
        double depthThresholdLevel  = core.mapController.thresholdDepthLevel ;
        double rangeLowDepthLevel = core.mapController.rangeLowDepthLevel;
        double rangeHighDepthLevel = core.mapController.rangeHighDepthLevel;
        double ratio; // height ratio to be applied to different graphics node



        thColorMaxLabel.setText(String.valueOf(depthMax));
        thColorMinLabel.setText(String.valueOf(depthMin));

        if (mapLineType==MapLineType.DEPTH_THRESHOLD)
        {
            thRangeRectangle.setVisible(false);

            thColorLevelLabel.setVisible(true);
            thColorLowLevelLabel.setVisible(false);
            thColorHighLevelLabel.setVisible( false);

            thColorLevelLabel.setText( String.valueOf(Utils.roundTo1Decimal(core.mapController.thresholdDepthLevel)));

            // The ratio is the level's position from minimum depth at the top to maximum at the
            // bottom. With min 0, max 50 and threshold 20 it is 0.4: the label is centred 40 %
            // down the scale rectangle, and the level rectangle fills that 40 %. Equal min and max
            // make the ratio NaN or infinite.
            ratio = (depthThresholdLevel -depthMin) /(depthMax-depthMin);
            thColorLevelLabel.setLayoutY(thScaleRectangle.getLayoutY()+ratio*thScaleRectangle.getHeight() - thColorLevelLabel.getHeight()/2);
            thLevelRectangle.setHeight(thScaleRectangle.getHeight()* ratio);

        }
        else if (mapLineType==MapLineType.DEPTH_RANGE)
        {
            thRangeRectangle.setVisible(true);

            thColorLevelLabel.setVisible(false);
            thColorLowLevelLabel.setVisible(true);
            thColorHighLevelLabel.setVisible(true);

            thColorLowLevelLabel .setText( String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeLowDepthLevel)));
            thColorHighLevelLabel .setText( String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeHighDepthLevel)));

            // Both range bounds become ratios the same way. The range rectangle covers the gap
            // between them, and the level rectangle covers everything above the lower bound.
            double ratioMinLevel = (rangeLowDepthLevel -depthMin) /(depthMax-depthMin);
            double ratioMaxLevel = (rangeHighDepthLevel -depthMin) /(depthMax-depthMin);

            thColorLowLevelLabel.setLayoutY(thScaleRectangle.getLayoutY()+ratioMinLevel*thScaleRectangle.getHeight() - thColorLowLevelLabel.getHeight()/2);
            thColorHighLevelLabel.setLayoutY(thScaleRectangle.getLayoutY()+ratioMaxLevel*thScaleRectangle.getHeight() - thColorHighLevelLabel.getHeight()/2);

            thLevelRectangle.setHeight(thScaleRectangle.getHeight()* ratioMinLevel);

            thRangeRectangle.setHeight(thScaleRectangle.getHeight()* (ratioMaxLevel -ratioMinLevel));
            thRangeRectangle.setLayoutY(thScaleRectangle.getLayoutY()+thScaleRectangle.getHeight() * ratioMinLevel);
        }
    }


    
   /**
    * Synchronous variant: it recolours on the calling thread and inserts the group at layer 2.
    */
   public void displayLinesColoredWithDepthThresholdNoTask( ) {

       displayLinesColoredWithDepthThresholdAction();
       core.mapController.linesGroup.setUserData(2);
       core.mapController.addNodeToDrawPane(linesGroup);    
   }

   public void showThresholdPane(){
       this.thresholdPane.setVisible(true);
   }

    // a click on the threshold legend sets the level there (range: the nearer bound) and redraws
    private void onThresholdPaneClicked(MouseEvent e) {
        // Maps the click's y linearly onto the depth scale. With the scale at y 100, height 200
        // and depths 0–50, a click at y 180 gives 0 + 80/200 × 50 = 20.
        double level = getMinDepth() + (e.getY() - thScaleRectangle.getLayoutY()) / thScaleRectangle.getHeight() * (getMaxDepth() - getMinDepth());
        if (mapLineType == MapLineType.DEPTH_THRESHOLD) {
            thresholdDepthLevel = level;
            displayLinesColoredWithDepthThreshold();
        } else if (Math.abs(level - rangeLowDepthLevel) < Math.abs(level - rangeHighDepthLevel)) {
            // In range mode the nearer bound moves, so a click at 20 with bounds 10 and 40 moves
            // the lower one.
            rangeLowDepthLevel = level;
            displayLinesColoredWithDepthRangeThreshold();
        } else {
            rangeHighDepthLevel = level;
            displayLinesColoredWithDepthRangeThreshold();
        }
        e.consume();
    }


    ////////////////////////////////////////////////////////////////
    // Display lines colored by range threshold Group
    ////////////////////////////////////////////////////////////////
    public void displayLinesColoredWithDepthRangeThreshold( ) {

        if (!core.mainCaveFile.hasData()) return;

        if (!displayLinesLock.tryLock()) return;
        if (!displayStationLock.tryLock()){
            displayLinesLock.unlock();
            return;
        }


        drawTaskCounter.incrementAndGet();
        resetLineDisplayGroup();
        mapLineType = MapLineType.DEPTH_RANGE;

        depthscalestackpane.setVisible(false);
        thresholdPane.setVisible(true);
        adjustThresholdAndRangePane();
        startDisplayTask((e)->displayLinesColoredWithDepthRangeThresholdAction(),displayLinesLock,linesGroup,LINES_LAYER_INDEX);

    }


    private void displayLinesColoredWithDepthRangeThresholdAction( ) {

        if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthRangeThresholdTask");

        stationGroup.getChildren().forEach(p->{
            ((Shape)p).setFill(Utils.interpolateColorRangeThreshold(core.mainCaveFile.getDataArray()[Common.getIdStation(p)].getDepth(), rangeLowDepthLevel,rangeHighDepthLevel));
        });
        displayStationLock.unlock();


        core.mainCaveFile.getSectionfastData()
        .parallelStream()
        .filter(d-> core.filterArray.get (d.ID))
        .forEach(d->{
        Station fromStation, toStation;
        int idFrom;
        int idTo   = d.ID;
        int idFromFast= core.mainCaveFile.getDataArray()[d.ID].getFromID();

        Optional<Station> toStationOpt = core.mainCaveFile.getListStation().stream()
        .filter(s->s.IDStation==idTo).findAny();
        Optional<Station> fromStationOpt = core.mainCaveFile.getListStation().stream()
        .filter(s->s.IDStation==idFromFast).findAny();

            // if the data doesn't have "FROM" field, the idFromFast is -1, ignore this data
        if (idFromFast==-1)return;
        if (toStationOpt.isPresent()&&fromStationOpt.isPresent()){
            toStation=toStationOpt.get();
            fromStation=fromStationOpt.get();
        }
        else{
            return;
        }

        idFrom = fromStation.IDStation;

        if (idFrom != -1 & toStation != null & fromStation != null) {

        double xFrom = (fromStation.position.getX()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX())  - relativePositionMinX;
        double yFrom = (fromStation.position.getY()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY()) - relativePositionMinY;
        double xTo = ( toStation.position.getX()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[toStation.IDStart]).getX()) - relativePositionMinX;
        double yTo =  ( toStation.position.getY()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[toStation.IDStart]).getY()) - relativePositionMinY;

        double radius = Math.sqrt(Math.pow(xFrom-xTo,2)+Math.pow(yFrom-yTo,2));
        Color fromColor = Utils.interpolateColorRangeThreshold(d.depthStart, rangeLowDepthLevel, rangeHighDepthLevel);
        Color toColor = Utils.interpolateColorRangeThreshold(d.depthEnd, rangeLowDepthLevel, rangeHighDepthLevel);
        RadialGradient gradient = new RadialGradient(0, 0, xTo, yTo, radius, false,CycleMethod.NO_CYCLE,new Stop(0,toColor),new Stop(1,fromColor));

        Line line = new Line(xTo,yTo,xFrom,yFrom);
        line.setStroke(gradient);
        line.setFocusTraversable(false);
        line.setManaged(false);
        line.setMouseTransparent(true);
        line.setStrokeWidth(core.settings.getStrokeThicknessLine()/ displayScale);
        line.setOpacity(1.0);
        line.setId(MapElementType.LINE.name()+ MapElementType.BYDEPTH.name());
        line.setStrokeLineCap(StrokeLineCap.ROUND);
        addLineToGroup(line);
        }
        });

        if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByDepthRangeThresholdTask","End");



    }


    public void setTitle(String text){
       titleLabel.setText(text);
    }

    public void emptyTitle(){
        this.setTitle("");
    }


    ////////////////////////////////////////////////////////////////
    // Display lines colored by date
    ////////////////////////////////////////////////////////////////

    
    public void displayLinesColoredByDate( ) {

        if (!core.mainCaveFile.hasData()) return;

        if (!displayLinesLock.tryLock()) return;
        if (!displayStationLock.tryLock()){
            displayLinesLock.unlock();
            return;
        }

        drawTaskCounter.incrementAndGet();
        resetLineDisplayGroup();
        mapLineType = MapLineType.BY_DATE;


        // Dates are compared as epoch days, with the middle day as the colour midpoint.
        long minEpochDay = core.mainCaveFile.getSurveyData().stream().mapToLong(data -> LocalDate.parse(data.getDate()).toEpochDay()).min().orElse(0);
        long maxEpochDay = core.mainCaveFile.getSurveyData().stream().mapToLong(data->LocalDate.parse(data.getDate()).toEpochDay()).max().orElse(0);

       startDisplayTask((e)->{
           // display stations
           if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByRemotenessTask");
           // Each station is coloured by the date of its own shot.
           stationGroup.getChildren().forEach(p -> {
               ((Shape) p).setFill(Utils.interpolateColor(LocalDate.parse(core.mainCaveFile.findByID(Common.getIdStation(p)).getDate()).toEpochDay(), minEpochDay, maxEpochDay, (maxEpochDay + minEpochDay) / 2.0));
           });
           displayStationLock.unlock();

           // display lines
           core.mainCaveFile.getSectionfastData()
                   .parallelStream()
                   .filter(d -> core.filterArray.get(d.ID))
                   .forEach(d -> {
                       Station fromStation, toStation;
                       int idFrom;
                       int idTo= d.ID;
                       int idFromFast = core.mainCaveFile.getDataArray()[d.ID].getFromID();

                       Optional<Station> toStationOpt = core.mainCaveFile.getListStation().stream()
                               .filter(s -> s.IDStation == idTo).findAny();
                       Optional<Station> fromStationOpt = core.mainCaveFile.getListStation().stream()
                               .filter(s -> s.IDStation == idFromFast).findAny();

                       // if the data doesn't have "FROM" field, the idFromFast is -1, ignore this data
                       if (idFromFast == -1) return;

                       if (toStationOpt.isPresent() && fromStationOpt.isPresent()) {
                           toStation = toStationOpt.get();
                           fromStation = fromStationOpt.get();
                       } else {
                           return;
                       }

                       idFrom = fromStation.IDStation;

                       if (idFrom != -1) {

                           double xFrom = (fromStation.position.getX()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX()) - relativePositionMinX;
                           double yFrom = (fromStation.position.getY()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY()) - relativePositionMinY;
                           double xTo = ( toStation.position.getX()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[toStation.IDStart]).getX()) - relativePositionMinX;
                           double yTo =  ( toStation.position.getY()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[toStation.IDStart]).getY()) - relativePositionMinY;

                           Line line = new Line(xTo, yTo, xFrom, yFrom);
                           // Each line is coloured by the date of its section's shot.
                           line.setStroke(Utils.interpolateColor(LocalDate.parse( core.mainCaveFile.findFastByID(d.ID).getDate()).toEpochDay(), minEpochDay, maxEpochDay, (maxEpochDay + minEpochDay) / 2.0));
                           line.setFocusTraversable(false);
                           line.setManaged(false);
                           line.setMouseTransparent(true);
                           line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                           line.setOpacity(1.0);
                           line.setId(MapElementType.LINE.name() + MapElementType.BYDATE.name());
                           line.setStrokeLineCap(StrokeLineCap.ROUND);
                           addLineToGroup(line);

                       }
                   });
           if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByRemotenessTask","end");
       },displayLinesLock,linesGroup,LINES_LAYER_INDEX);
    }

    /**
     * One notch down multiplies the zoom by about 0.7407 and one notch up by 1.35. Since 0.7407 ×
     * 1.35 ≈ 1.0, one notch each way returns to the same zoom.
     */
    private static final double SCROLL_DOWN_ZOOM_FACTOR = 0.7407407407407407;
    private static final double SCROLL_UP_ZOOM_FACTOR = 1.35;

    /**
     * Loads a video, its station links and shows it linked to the map.
     *
     * @param videoFullPath The path of the video file.
     */
    public void loadVideo(String videoFullPath) {
        // The previous player is stopped and disposed before a new one replaces it.
        MediaPlayer videoMediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (videoMediaPlayer != null) {
            videoMediaPlayer.stop();
            videoMediaPlayer.dispose();
        }

        videoFile = new File(videoFullPath);
        Media media = new Media(videoFile.toURI().toString());
        MediaPlayer mediaPlayer = new MediaPlayer(media);
        core.mainController.mediaView.setMediaPlayer(mediaPlayer);
        core.mainController.videoBorderPane.setVisible(true);

        // show a cursor on the map when the video is playing
        mediaPlayer.currentTimeProperty()
                .addListener((observable, oldValue, newValue) -> {
                    // Each time change updates the progress fraction, the mm:ss label (125 s shows
                    // 02:05), and the 2D and 3D cursors.
                    videoProgressProperty.set(newValue.toSeconds() / mediaPlayer.getTotalDuration().toSeconds());
                    core.mainController.videoTimeLabel.setText(String.format("%02d:%02d", (int) newValue.toMinutes(), (int) (newValue.toSeconds() % 60)));
                    positionMapVideoCursor(newValue);
                    // position 3D cursor when the video is playing
                    core.map3DController.position3DMapVideoCursor(newValue);
                });
        // allows user to drag the current time of the video with  the slider
        core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);
        // This seek listener is attached only while the slider is pressed and unbound, so playback
        // updates and user drags never feed back into each other.
        ChangeListener<Number> timeSliderChangeListener = (observable, oldValue, newValue) -> mediaPlayer.seek(Duration.seconds(newValue.doubleValue() * mediaPlayer.getTotalDuration().toSeconds()));
        core.mainController.linkedVideoTimeSlider.setOnMousePressed(mouseEvent -> {
            statusMediaPlayer = mediaPlayer.getStatus();
            mediaPlayer.pause();
            core.mainController.linkedVideoTimeSlider.valueProperty().unbind();
            core.mainController.linkedVideoTimeSlider.valueProperty().addListener(timeSliderChangeListener);
        });
        core.mainController.linkedVideoTimeSlider.setOnMouseReleased(mouseEvent -> {
            mediaPlayer.seek(Duration.seconds(core.mainController.linkedVideoTimeSlider.getValue() * mediaPlayer.getTotalDuration().toSeconds()));
            core.mainController.linkedVideoTimeSlider.valueProperty().removeListener(timeSliderChangeListener);
            core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);
            if (statusMediaPlayer == MediaPlayer.Status.PLAYING) {
                mediaPlayer.play();
            }
        });

        // A .vlnk file next to the video holds saved links; without one, an empty link set named
        // after the video is created.
        if (Files.exists(Paths.get(videoFullPath + ".vlnk"))) {
            linkedVideo = LinkedVideo.loadLinkedVideo(videoFullPath + ".vlnk");
        } else {
            linkedVideo = new LinkedVideo(videoFile.getName());
        }
        
        updateLinkPanel();
        MainController.showLinkedVideo = true;
        displayLinkedVideo();
    }

    /**
     * Interpolates linearly between the previous and next linked stations by time. A previous link
     * at 10 s, a next at 20 s and a current time of 15 s put the cursor halfway. With one side
     * only, the cursor sits on that station; with neither, it stays where it was.
     */
    private void positionMapVideoCursor(Duration videoCurrentTime) {
        StationTimeLink nextStationTimeLink = linkedVideo.getNextStation(videoCurrentTime);
        StationTimeLink previousStationTimeLink = linkedVideo.getPreviousStation(videoCurrentTime);
        Station nextStation = null;
        Station previousStation = null;
        if (nextStationTimeLink != null) {
            nextStation = core.mainCaveFile.getListStation().stream()
                    .filter(stationComponent -> stationComponent.IDStation == nextStationTimeLink.getAGGstationID())
                    .findFirst()
                    .orElse(null);
        }
        if (previousStationTimeLink != null) {
            previousStation = core.mainCaveFile.getListStation().stream()
                    .filter(stationComponent -> stationComponent.IDStation == previousStationTimeLink.getAGGstationID())
                    .findFirst()
                    .orElse(null);
        }
        Point2D mapCursorPosition;
        if (nextStation != null && previousStation != null) {
            Point2D nextStationPosition = getDisplayCoordinates(nextStation);
            Point2D previousStationPosition = getDisplayCoordinates(previousStation);
            // A station that is both previous and next is used as is, which avoids a zero time
            // span in the division below.
            if (nextStation == previousStation) {
                mapCursorPosition = previousStationPosition;
            } else {
                mapCursorPosition = previousStationPosition.add(nextStationPosition
                        .subtract(previousStationPosition)
                        .multiply(
                                (videoCurrentTime.toSeconds() - previousStationTimeLink.getDuration())
                                        / (nextStationTimeLink.getDuration() - previousStationTimeLink.getDuration())));
            }
        } else if (nextStation == null && previousStation != null) {
            mapCursorPosition = getDisplayCoordinates(previousStation);
        } else if (nextStation != null && previousStation == null) {
            mapCursorPosition = getDisplayCoordinates(nextStation);
        } else {
            return;
        }
        linkedVideoCursor.setCenterX(mapCursorPosition.getX());
        linkedVideoCursor.setCenterY(mapCursorPosition.getY());
    }

    void onPlayPauseLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer != null) {
            if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(getClass().getResourceAsStream("/images/video_play.png")));
            } else {
                mediaPlayer.play();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(getClass().getResourceAsStream("/images/video_pause.png")));
            }
        }
    }

    void onHideLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            core.mainController.mediaView.setMediaPlayer(null);
            core.mainController.videoBorderPane.setVisible(false);
            MainController.showLinkedVideo = false;
        }
    }

    void onLinkEditModeAction(ActionEvent actionEvent) {
        editModeAnchorPane.setPrefWidth(core.mainController.editModeCheckBox.isSelected() ? VIDEOLINKEDITMODEANCHORPANEWIDTH : 0);
        updateLinkPanel();
    }

    /**
     * A link needs the same station picked as both first and second interaction. It records the
     * aggregated id, the source project and id, and the current time truncated to whole seconds.
     */
    public void onAddLinkAction(ActionEvent actionEvent) {
        if (core.mapController.stationInteraction.isFirstInteraction() &&
                core.mapController.stationInteraction.isSecondInteraction() &&
                (core.mapController.stationInteraction.getIDFirstInteraction()
                        == core.mapController.stationInteraction.getIDSecondInteraction())) {
            MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
            if (mediaPlayer == null) return;
            Duration videoCurrentTime = mediaPlayer.getCurrentTime();
            StationIDLink stationSourceIDFirstLink = AggregatorController.aggregation.getStationSourceIDLink(core.mapController.stationInteraction.getIDFirstInteraction());

            linkedVideo.getStationTimeLinks().add(
                    new StationTimeLink(
                            stationSourceIDFirstLink.getProjectName(),
                            stationSourceIDFirstLink.getID(),
                            core.mapController.stationInteraction.getIDFirstInteraction(),
                            (int) videoCurrentTime.toSeconds()));
            updateLinkPanel();

        } else {
            core.mainController.showMessage("SELECT STATION");
        }
    }

    /**
     * Each entry reads "aggId (sourceId) - NAME @ mm:ss". The project name is upper-cased and
     * stripped of .TMLU or .TML, so cave.tmlu shows as CAVE, and 75 s shows as 01:15.
     */
    private void updateLinkPanel() {
        videoLinkListView.getItems().clear();
        linkedVideo.getStationTimeLinks().stream().forEach(stationTimeLink -> {
            Label label = new Label();
            String timeFormatted = String.format("%02d:%02d", stationTimeLink.getDuration() / 60, stationTimeLink.getDuration() % 60);
            label.setText(
                    stationTimeLink.getAGGstationID()
                            + " (" + stationTimeLink.getStationID() + ")"
                            + " - " + stationTimeLink.getStationFileName().toUpperCase().replace(".TMLU", "").replace(".TML", "")
                            + " @ " + timeFormatted
            );
            label.setUserData(stationTimeLink);
            videoLinkListView.getItems().add(label);
        });
    }

    /**
     * The labels carry their link as userData, so the links are removed by object.
     */
    public void onRemoveLinkAction(ActionEvent actionEvent) {
        videoLinkListView.getSelectionModel().getSelectedItems().stream().forEach(node -> {
            linkedVideo.getStationTimeLinks().remove(((Node) node).getUserData());
        });
        updateLinkPanel();
    }

    /**
     * Writes the links as formatted XML to the video path plus .vlnk, replacing any existing file.
     */
    public void onSaveLinkFileAction(ActionEvent actionEvent) {
        String fullPathOutputFile = videoFile.getPath() + ".vlnk";

        try {
            JAXBContext lJAXBContext = JAXBContext.newInstance(LinkedVideo.class);
            Marshaller lJAXBMarshaller = lJAXBContext.createMarshaller();
            lJAXBMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            try (FileOutputStream fileOutputStream = new FileOutputStream(fullPathOutputFile)) {
                lJAXBMarshaller.marshal(linkedVideo, fileOutputStream);
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
                core.mainController.showMessage("ERROR ! NOT SAVED.");
            } catch (IOException ioException) {
                ioException.printStackTrace();
                core.mainController.showMessage("ERROR ! NOT SAVED.");
            }
        } catch (JAXBException jaxbException) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, jaxbException);
            core.mainController.showMessage("ERROR ! NOT SAVED.");
        }

    }

    public void muteVideo(boolean isMuted) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer == null) return;
        mediaPlayer.setMute(isMuted);
    }

    /**
     * Consuming the click keeps it from also reaching the station or map handlers beneath the
     * ring.
     */
    private EventHandler<MouseEvent> onLinkVideoStationMouseClicked() {
        return event -> {
            seekLinkStation((Node) event.getSource());
            event.consume();
        };
    }

    /**
     * Seeks to the first link of the clicked station and updates the 2D cursor, the 3D cursor and
     * the progress fraction immediately.
     */
    private void seekLinkStation(Node linkStation) {
        final int IDStation = Common.getIdStation(linkStation);
        linkedVideo.getStationTimeLinks().stream()
                .filter(stationTimeLink -> stationTimeLink.getAGGstationID() == IDStation)
                .findFirst()
                .ifPresent(stationTimeLink -> {
                    Duration duration = Duration.seconds(stationTimeLink.getDuration());
                    core.mainController.mediaView.getMediaPlayer().seek(duration);
                    positionMapVideoCursor(duration);
                    // position 3D cursor when the video is playing
                    core.map3DController.position3DMapVideoCursor(duration);
                    MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
                    if (mediaPlayer != null) {
                        videoProgressProperty.set(stationTimeLink.getDuration() / mediaPlayer.getTotalDuration().toSeconds());
                    }
                });
    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseEntered() {
        return event -> ((Circle) event.getSource()).setFill(Color.YELLOW);
    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseExited() {
        return event -> {
            ((Circle) event.getSource()).setFill(Color.TRANSPARENT);
        };
    }

    public void onPreviousStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer == null) return;
        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink stationTimeLink = linkedVideo.getPreviousStation(currentTime);
        // When the current time is exactly on a link, it looks one second earlier, so repeated
        // presses step back instead of staying on the same link.
        if (stationTimeLink != null && stationTimeLink.getDuration() == currentTime.toSeconds()) {
            Duration previousDuration = currentTime.subtract(Duration.seconds(1));
            stationTimeLink = linkedVideo.getPreviousStation(previousDuration);
        }
        if (stationTimeLink != null) {
            Duration duration = Duration.seconds(stationTimeLink.getDuration());
            mediaPlayer.seek(duration);
        }
    }

    public void onNextStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer == null) return;
        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink stationTimeLink = linkedVideo.getNextStation(currentTime);
        // Same rule forward: exactly on a link, it looks one second later.
        if (stationTimeLink != null && stationTimeLink.getDuration() == currentTime.toSeconds()) {
            Duration nextDuration = currentTime.add(Duration.seconds(1));
            stationTimeLink = linkedVideo.getNextStation(nextDuration);
        }
        if (stationTimeLink != null) {
            Duration duration = Duration.seconds(stationTimeLink.getDuration());
            mediaPlayer.seek(duration);
        }
    }

    /**
     * Show selection rectangle context menu.
     *
     * @param selectionRectangleContextMenu The context menu.
     * @param selectionRectangle            The selection rectangle (a spline).
     * @param contextMenuEvent              the current context menu event.
     */
    private static void showSelectionRectangleContextMenu(ContextMenu selectionRectangleContextMenu, Element selectionRectangle, ContextMenuEvent contextMenuEvent) {
        selectionRectangleContextMenu.show(selectionRectangle.getMainNode(), contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
    }

    /**
     * Simplify selected splines.
     *
     * @param actionEvent The current action event
     */
    private void simplifySelectedSplines(ActionEvent actionEvent) {
        // One undo step covers every selected spline.
        core.mainController.createUndo("Simplify Spline");
        core.mainCaveFile.getSplineElements().stream().filter(Element::isSelected).forEach(splineElement -> {
            simplifySpline(splineElement);
            updateDisplayedSplineElement(splineElement);
        });
    }

    /**
     * Show spline context menu.
     *
     * @param linkSplineContextMenu The context menu.
     * @param linkSpline            the current spline.
     * @param contextMenuEvent      the current context menu event.
     */
    private static void showSplineContextMenu(ContextMenu linkSplineContextMenu, SplineElement linkSpline, ContextMenuEvent contextMenuEvent) {
        linkSplineContextMenu.show(linkSpline.getMainNode(), contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
    }

    /**
     * Simplify spline from context menu.
     *
     * @param spline      The spline for which to apply the action.
     * @param actionEvent The current action event.
     */
    private void simplifySplineFromMenu(SplineElement spline, ActionEvent actionEvent) {
        core.mainController.createUndo("Simplify Spline");
        simplifySpline(spline);
        updateDisplayedSplineElement(spline);
    }

    /**
     * Toggle spline's closed property from context menu.
     *
     * @param spline      The spline for which to apply the action.
     * @param actionEvent The current action event.
     */
    private void toggleSplineClosedFromMenu(SplineElement spline, ActionEvent actionEvent) {
        // Records an undo step, then flips the closed flag and refreshes the node.
        core.mainController.createUndo("Closing Element");
        spline.setClosed(!spline.isClosed());
        spline.updateMainNode();
    }

    /**
     * Do whatever required when the map pane main size changes.
     *
     * @param observable The concerned property.
     * @param oldValue   last value
     * @param newValue   new value
     */
    private void onMainMapPaneSizeChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        displayBackground();
        displayGrid();
        repositionMapAnnexePanes();
        // The clip matches the pane's new size, so drawPane content beyond the edges is not
        // painted outside the map.
        mainMapPane.setClip(new Rectangle(0.0, 0.0, mainMapPane.getWidth(), mainMapPane.getHeight()));
    }

    /**
     * Unload all the satellite images of the images group node.
     *
     * @param satelliteImageViewGroup The group that contains the satellite images
     * @param actionEvent             The current action event
     */
    private static void unloadSatelliteImages(Group satelliteImageViewGroup, ActionEvent actionEvent) {
        // Unloads the images of a level group once its fade-out has finished.
        satelliteImageViewGroup.getChildren().forEach(image -> ((SatelliteImageView) image).unLoad());
        actionEvent.consume();
    }

    /**
     * Store the chosen satellite image provider and rebuild the satellite image sets when the cave file has data.
     *
     * @param observable                        Property to monitor
     * @param oldValue                          the last value
     * @param satelliteImageProviderFromMapMenu the satellite image provider
     */
    private void onSatelliteProviderChanged(ObservableValue<? extends String> observable, String oldValue, String satelliteImageProviderFromMapMenu) {
        core.settings.satelliteImageProvider = satelliteImageProviderFromMapMenu;
        if (core.mainCaveFile.hasData()) {
            // The choice box holds enum names, so valueOf maps the choice straight back to the
            // provider.
            final SatelliteImageProvider satelliteImageProvider = SatelliteImageProvider.valueOf(satelliteImageProviderFromMapMenu);
            builder.startBuildSatelliteImageSetsTask(satelliteImageProvider);
        }
    }

    /**
     * Mouse exit station action.
     *
     * @param mouseEvent The current mouse event
     */
    private static void onStationMouseExited(MouseEvent mouseEvent) {
        // don't remove selection highlight effect if station is selected
        if (!((Node) mouseEvent.getSource()).getId().contains(MapElementType.SELECTED.name())) {
            ((Node) mouseEvent.getSource()).setEffect(null);
        }
    }

    /**
     * Mouse enter station action.
     *
     * @param mouseEvent The MouseEvent
     */
    private static void onStationMouseEntered(MouseEvent mouseEvent) {
        ColorAdjust colorAdjust = new ColorAdjust();
        // A hue shift of −1 marks the hovered station. Leaving clears it unless the station is
        // selected.
        colorAdjust.setHue(-1.0);
        ((Node) mouseEvent.getSource()).setEffect(colorAdjust);
    }

    /**
     * Mouse is clicked on station action.
     *
     * @param mouseEvent The MouseEvent
     */
    private void onStationMouseClicked(MouseEvent mouseEvent) {
        // Ctrl-click adds the station to the selection and pulses it. A plain click is passed to
        // the action pane.
        if (mouseEvent.isControlDown()) {
            selectStation((Node) mouseEvent.getSource());
            mouseEvent.consume();
            return;
        }

        core.actionPaneController.updateActionPane(mouseEvent);
        mouseEvent.consume();
    }

    /**
     * Method called when zoom animation is finished.
     *
     * @param actionEvent The current action event
     */
    private void onZoomAnimationFinished(ActionEvent actionEvent) {

        //only resize nodes on the last animation
        if (actionEvent.getSource().hashCode() == lastAnimationHash.get()) {

            // The refresh runs later on the FX thread. Unlike onZoomFinished, it does not update
            // satellite tiles.
            Platform.runLater(() -> {
                if (Constant.PROFILING_CORE) Profiling.startClock("zoomMapFinished");
                resizeNodes();
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeNodes");
                resizeElementNodes();
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeElementNodes");
                updateDisplayedInteractiveElement(true);
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "updateDisplayedInteractiveElement");

                if (core.settings.showData) {
                    displayData();
                }

                if (core.settings.showStart) {
                    displayStart();
                }

                if (core.settings.showSection) {
                    displaySection();
                }

                setScaleInfo();

                if (core.settings.showGrid) {
                    displayGrid();
                }
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "OtherDisplays");
            });
        }



        actionEvent.consume();
    }

    /**
     * Event handler triggering when user use the mouse scrolling wheel.
     *
     * @param scrollEvent The current scroll event
     */
    private void onScrollMap(ScrollEvent scrollEvent) {
        // Consumed first so parent panes never scroll. Pen mode disables wheel zoom, and a zero
        // vertical delta, such as a horizontal scroll, is ignored.
        scrollEvent.consume();
        if (core.settings.isPenMode()) {
            return;
        }

        if (scrollEvent.getDeltaY() == 0.0) {
            return;
        }

        // Zooms around the pointer position, like the zoom buttons but pivoting where the wheel
        // was used.
        double scaleFactor = scrollEvent.getDeltaY() > 0.0 ? SCROLL_UP_ZOOM_FACTOR : SCROLL_DOWN_ZOOM_FACTOR;
        zoomMap(scaleFactor, scrollEvent.getX(), scrollEvent.getY());
    }

    private void onTriggerElementDisplay(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            try {
                displayElements();
            } finally {
                // finally resets the trigger even if displayElements throws, so the next request
                // fires a change.
                LinkProperties.setDisplayElementsTrigger(false);
            }
        }
    }

    private void onResetSelectedElementDisplayGroup(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            try {
                resetSelectedElementDisplayGroup();
            } finally {
                LinkProperties.setResetSelectedElementsDisplayGroupTrigger(false);
            }
        }
    }

    private void onUpdateSelectedElements(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            updateDisplaySelectedElements();
            LinkProperties.setUpdateDisplySelectedElementsTrigger(false);
        }
    }

    private void onSatImageInfoChanged(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        onUpdateSatImageInfo(newValue);
    }

    /**
     * Zoom the 2D map to the value of the zoom slider.
     *
     * @param actionEvent The current action event.
     */
    private void onZoomSliderAction(ActionEvent actionEvent) {
        // Called by each zoom timeline tick while the slider is held.
        zoomFromSliderValue();
    }
}
