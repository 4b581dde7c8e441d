/*
 * Drives the cartography side panel. It builds two tool toolbars, hands its style and layer
 * sub-controllers to the shared CoreContext singleton, and forwards panel events to the map
 * controller and the main cave file held by that context. Panel events cover tool switches,
 * overlay add, remove, select and rotate, page format, helper colours and control size. Everything
 * is wired in initialize, which builds the tools and attaches all listeners. Until then the tool
 * fields and CoreContext's style and layer controllers are unset. Expanding any titled pane
 * collapses the options pane, and expanding the options pane collapses the others, so the two
 * never stay open together.
 */
package com.garribex.ariane.controller;

import com.garribex.ariane.Constant;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.Tool;
import com.garribex.ariane.controller.utils.ToolSet;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.OverlayRectangle;
import com.garribex.cavelib.carto.PageRectangle;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.SelectionRectangle;
import com.garribex.cavelib.carto.Styles;
import com.garribex.types.ToolType;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.print.Paper;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Only the tools and the FXML-injected controls are kept here. Cave data, settings and the other
 * controllers are all reached through the CoreContext instance.
 */
public class CartoToolController implements Initializable {

    // step of the rotation angle spinner control
    private static final double ROTATIONANGLESPINNERDELTA = 0.1;

    // toolsets

    /**
     * The Carto tool set.
     */
    private final ToolSet cartoToolSet = new ToolSet();
    /**
     * The Carto page setup tool set.
     */
    private final ToolSet cartoPageSetupToolSet = new ToolSet();
    /**
     * Core context.
     */
    private final CoreContext core = CoreContext.getInstance();

    // icons

    /**
     * The Image control point editor cursor.
     */
    public ImageCursor imageControlPointEditorCursor;
    /**
     * The Image control point add cursor.
     */
    public ImageCursor imageControlPointAddCursor;
    /**
     * The Image control point remove cursor.
     */
    public ImageCursor imageControlPointRemoveCursor;
    /**
     * The Image spline redraw cursor.
     */
    public ImageCursor imageSplineRedrawCursor;
    /**
     * The Hand tool.
     */
    public Tool handTool;

    /*---------- CONTROLS ----------*/
    /**
     * The Spline tool.
     */
    Tool splineTool;
    /**
     * The Carto tool bar.
     */
    @FXML
    private FlowPane cartoToolBar;
    /**
     * The Page setup toolbar.
     */
    @FXML
    private ToolBar pageSetupToolbar;

    // tools

    /**
     * The Eraser tool.
     */
    private Tool eraserTool;
    /**
     * The Line tool.
     */
    private Tool lineTool;
    /**
     * The Page adjust tool.
     */
    private Tool pageAdjustTool;
    /**
     * The Rectangle tool.
     */
    private Tool rectangleTool;
    /**
     * The Constraint tool.
     */
    private Tool constraintTool;
    /**
     * Bound both ways to the relative-size setting in initialize, so toggling it updates the
     * setting before onRelativeMode redraws.
     */
    @FXML
    private ToggleButton relativeModeToggleButton;
    /**
     * Bound both ways to the uni-colour setting, and its action handler redraws the whole map.
     */
    @FXML
    private ToggleButton uniColorToggleButton;
    /**
     * The Show constraints toggle button.
     */
    @FXML
    private ToggleButton showConstraintsToggleButton;
    /**
     * The Root.
     */
    @FXML
    private VBox root;
    /**
     * The Select tool.
     */
    private Tool selectTool;
    /**
     * The Ellipse tool.
     */
    private Tool ellipseTool;
    /**
     * The Control point editor tool.
     */
    private Tool controlPointEditorTool;
    /**
     * The Linked surface tool.
     */
    private Tool linkedSurfaceTool;

    // controllers

    /**
     * The Style bar controller.
     */
    @FXML
    private StyleBarController styleBarController;
    /**
     * The Layer controller.
     */
    @FXML
    private LayerController layerController;
    /**
     * The Tool accordion.
     */
    @FXML
    private Accordion toolAccordion;
    /**
     * The Drawing titled pane.
     */
    @FXML
    private TitledPane drawingTitledPane;
    /**
     * The Page size combo box.
     */
    @FXML
    private ChoiceBox pageSizeComboBox;
    /**
     * Raw ChoiceBox whose first item is always "-None-", followed by overlay designations. Its
     * selected item picks the overlay that is selected, rotated or removed.
     */
    @FXML
    private ChoiceBox overlayComboBox;
    @FXML
    private Button overlayAdjustButton;
    /**
     * Holds doubles from -180 to 180 in steps of 0.1. Its value factory is replaced whenever an
     * overlay is selected, so it starts at that overlay's angle.
     */
    @FXML
    private Spinner rotationAngleSpinner;
    /**
     * Seeded from settings in initialize; each change of this picker and the two below goes to the
     * matching Styles entry and back into settings.
     */
    @FXML
    private ColorPicker gripColorPicker;
    @FXML
    private ColorPicker magnetColorPicker;
    @FXML
    private ColorPicker constraintColorPicker;
    /**
     * Shows LinkProperties.gridScaleFactor times ten, so a factor of 1.5 appears as 15 on the
     * slider.
     */
    @FXML
    private Slider controlSizeSlider;
    /**
     * The Options titled pane.
     */
    @FXML
    private TitledPane optionsTitledPane;
    /**
     * The Overlays titled pane.
     */
    @FXML
    private TitledPane overlaysTitledPane;
    /**
     * The Page titled pane.
     */
    @FXML
    private TitledPane pageTitledPane;
    /**
     * The Style titled pane.
     */
    @FXML
    private TitledPane styleTitledPane;
    /**
     * The Layer titled pane;
     */
    @FXML
    private TitledPane layersTitledPane;

    /**
     * Eraser tool clicked.
     */
    private void eraserToolClicked() {
        // The cursor comes from the Tool built in initToolSet, then the map refreshes its
        // interactive element for the new tool.
        this.core.mapController.setMapCursor(this.eraserTool.getCursor());
        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Gets the type of the current tool.
     *
     * @return the current tool type
     */
    public ToolType getCurrentToolType() {
        // Reads only the main tool set; the page adjust tool belongs to the separate page setup
        // set.
        return this.cartoToolSet.getSelectedToolType();
    }

    /**
     * Hand tool clicked.
     */
    private void handToolClicked() {
        this.core.mapController.setMapCursor(this.handTool.getCursor());
        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Hide.
     */
// Public methods
    public void hide() {
        // Only toggles visibility; all controls keep their values and listeners while hidden.
        this.root.setVisible(false);
    }

    /**
     * Init tool set.
     */
    private void initToolSet() {
        Image pointerImage;
        // image cursors;
        // constraint tool cursor
        pointerImage = new Image(this.getClass().getResourceAsStream("/images/constrainttoolcursor.png"));
        // Hotspot at pixel (16,16) of the image.
        final ImageCursor constraintToolCursor = new ImageCursor(pointerImage, 16, 16);

        // empty toolbar slot
        final Tool pageAdjustToolPlaceholder = new Tool(ToolType.PLACEHOLDER, null, null, null, null);

        // empty toolbar slot
        final Tool rectangleToolPlaceholder = new Tool(ToolType.PLACEHOLDER, null, null, null, null);

        // tools
        this.constraintTool = new Tool(ToolType.CONSTRAINT, "/images/constrainttool.png", "CONSTRAINT", constraintToolCursor, (e) -> this.constraintToolClicked());
        // Each Tool bundles a type, an icon resource, a label, a cursor and a click handler; most
        // handlers just set that cursor on the map and refresh it.
        this.lineTool = new Tool(ToolType.LINE, "/images/linetool.png", "LINE", Cursor.CROSSHAIR, (e) -> this.lineToolClicked());
        this.selectTool = new Tool(ToolType.SELECT, "/images/selecttool.png", "SELECTION", Cursor.DEFAULT, (e) -> this.selectToolClicked());
        this.handTool = new Tool(ToolType.HAND, "/images/handtool.png", "MOVE/ZOOM", Cursor.HAND, (e) -> this.handToolClicked());
        this.rectangleTool = new Tool(ToolType.RECTANGLE, "/images/rectangletool.png", "RECTANGLE", Cursor.CROSSHAIR, (e) -> this.rectangleToolClicked());
        this.ellipseTool = new Tool(ToolType.ELLIPSE, "/images/ellipsetool.png", "ELLIPSE", Cursor.CROSSHAIR, (e) -> this.ellipseToolClicked());
        this.splineTool = new Tool(ToolType.SPLINE, "/images/splinetool.png", "SPLINE CURVE", Cursor.CROSSHAIR, (e) -> this.splineToolClicked());
        this.pageAdjustTool = new Tool(ToolType.PAGEADJUST, "/images/pageadjusttool.png", "ADJUST PAGE SIZE", Cursor.DEFAULT, (e) -> this.pageAdjustToolClicked());
        pointerImage = new Image(this.getClass().getResourceAsStream("/images/erasertool16.png"));
        // The eraser cursor's hotspot sits at (9,21) from the image's top-left corner rather than
        // at its origin.
        final ImageCursor eraserToolCursor = new ImageCursor(pointerImage, 9, 21);
        this.eraserTool = new Tool(ToolType.ERASER, "/images/erasertool.png", "ERASER", eraserToolCursor, (e) -> this.eraserToolClicked());
        pointerImage = new Image(this.getClass().getResourceAsStream("/images/imagecontrolpointtool.png"));
        // This cursor and the add, remove and redraw cursors built next are public fields. Of
        // them, only the editor cursor and the add cursor are attached to tools here.
        this.imageControlPointEditorCursor = new ImageCursor(pointerImage, 15, 14);
        this.controlPointEditorTool = new Tool(ToolType.CONTROLPOINTEDITOR, "/images/controlpointeditortool.png", "EDIT SPLINE CONTROL POINTS", this.imageControlPointEditorCursor, (e) -> this.controlPointEditorClicked());
        pointerImage = new Image(this.getClass().getResourceAsStream("/images/imagecontrolpointaddtool.png"));
        this.imageControlPointAddCursor = new ImageCursor(pointerImage, 15, 14);
        pointerImage = new Image(this.getClass().getResourceAsStream("/images/imagecontrolpointremovetool.png"));
        this.imageControlPointRemoveCursor = new ImageCursor(pointerImage, 15, 14);
        pointerImage = new Image(this.getClass().getResourceAsStream("/images/redrawsplinecursor.png"));
        this.imageSplineRedrawCursor = new ImageCursor(pointerImage, 16, 16);
        // The linked surface tool reuses the control point add cursor instead of having its own.
        this.linkedSurfaceTool = new Tool(ToolType.LINKEDSURFACE, "/images/linkedsurfacetool.png", "LINKED SURFACE", this.imageControlPointAddCursor, (e) -> this.linkSurfaceToolClicked());

        // add the tool to the correct set
        this.cartoPageSetupToolSet.getToolSet().add(this.pageAdjustTool);
        // Tools are added in this order. The two PLACEHOLDER tools, with null icon, cursor and
        // handler, sit between the linked surface tool and the line tool.
        this.cartoToolSet.getToolSet().add(this.handTool);
        this.cartoToolSet.getToolSet().add(this.selectTool);
        this.cartoToolSet.getToolSet().add(this.eraserTool);
        this.cartoToolSet.getToolSet().add(this.splineTool);
        this.cartoToolSet.getToolSet().add(this.controlPointEditorTool);
        this.cartoToolSet.getToolSet().add(this.constraintTool);
        this.cartoToolSet.getToolSet().add(this.linkedSurfaceTool);
        this.cartoToolSet.getToolSet().add(pageAdjustToolPlaceholder);
        this.cartoToolSet.getToolSet().add(rectangleToolPlaceholder);
        this.cartoToolSet.getToolSet().add(this.lineTool);
        this.cartoToolSet.getToolSet().add(this.rectangleTool);
        this.cartoToolSet.getToolSet().add(this.ellipseTool);

        // build toolbar
        final ToggleGroup toolToggleGroup = new ToggleGroup();
        // The same ToggleGroup instance is passed to both buildToolbar calls. The listener on each
        // set's group forwards the new toggle, which may be null, to onCartoToolChanged.
        this.cartoToolSet.buildToolbar(this.cartoToolBar, toolToggleGroup);
        this.cartoToolSet.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> this.onCartoToolChanged(newValue));
        this.cartoPageSetupToolSet.buildToolbar(this.pageSetupToolbar, toolToggleGroup);
        this.cartoPageSetupToolSet.getToggleGroup().selectedToggleProperty().addListener((observable, oldValue, newValue) -> this.onCartoToolChanged(newValue));
    }

    /**
     * Link surface tool clicked.
     */
    private void linkSurfaceToolClicked() {
        // Unlike the drawing tools, this redraws all elements rather than only the interactive
        // element.
        this.core.mapController.setMapCursor(this.linkedSurfaceTool.getCursor());
        this.core.mapController.displayElements();
    }

    /**
     * Choose overlay image.
     *
     * @return the file
     */
    private File chooseOverlayImage() {
        final FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Open File");

        try {
            // start in the last used folder
            if (new File(this.core.settings.lastFolder).exists()) {
                fileChooser.setInitialDirectory(new File(this.core.settings.lastFolder));
            }

            //Set extension filters
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_JPEG);
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_BMP);
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_PNG);
            fileChooser.getExtensionFilters().add(Constant.EXTFILTER_GIF);

        } catch (final Exception ex) {
            // Logged under the CoreContext class name; the chooser is then shown even if a filter
            // was not added.
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
        }

        //Show open file dialog
        final File file = fileChooser.showOpenDialog(this.root.getScene().getWindow());

        // Null means the dialog was cancelled; callers must check for it.
        if (file != null) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * On overlay remove button action.
     */
// Events handler
    @FXML
    private void onOverlayRemoveButtonAction() {

        // The undo snapshot is taken before the overlay is removed so that undo can restore it.
        this.core.mainController.createUndo("Remove Overlay");

        // Remove overlay
        this.core.mainCaveFile.removeElementIf(element -> element.getType() == ElementType.OVERLAY && ((OverlayRectangle) element).getDesignation().equals(this.overlayComboBox.getSelectionModel().getSelectedItem()));

        // Selection is cleared after removal because the removed overlay may have been selected.
        // The selection display, the elements and the style bar are then refreshed in turn.
        this.core.mainCaveFile.resetSelection();
        this.core.mapController.resetSelectionRectangleDisplayGroup();
        this.core.mapController.displayElements();
        this.core.styleBarController.syncWithSelection();

        // Rebuilding the list clears the items, so the selection is lost, which the combo listener
        // ignores as null.
        this.updateOverlayList();
    }

    /**
     * On overlay add button action.
     */
    @FXML
    private void onOverlayAddButtonAction() {

        // A cancelled chooser returns before the undo step is created, so no empty undo entry is
        // recorded.
        final File file = this.chooseOverlayImage();
        if (file == null) {
            return;
        }

        this.core.mainController.createUndo("Add Overlay");

        // Create overlay for the chosen file
        final OverlayRectangle overlayRectangle = new OverlayRectangle(file.getName(), file.getAbsolutePath());

        // Init overlay casing
        if (!this.core.mainCaveFile.getPageRectangles().isEmpty()) {
            // The overlay takes the corners of the first page rectangle through new Point objects
            // built from the page corner positions.
            overlayRectangle.setStartCorner(new Point(this.core.mainCaveFile.getPageRectangles().get(0).getStartCorner().getPosition()));
            overlayRectangle.setEndCorner(new Point(this.core.mainCaveFile.getPageRectangles().get(0).getEndCorner().getPosition()));
        } else {
            // With no page, the overlay starts as the square from (0,0) to (20,20).
            overlayRectangle.setStartCorner(new Point(new Point2D(0, 0)));
            overlayRectangle.setEndCorner(new Point(new Point2D(20, 20)));
        }

        // Add to file
        this.core.mapController.addElement(overlayRectangle);

        // Refreshes the combo so the new overlay's designation, its file name, can be picked.
        this.updateOverlayList();
    }

    /**
     * Update overlay list.
     */
    public void updateOverlayList() {
        // "-None-" is always index 0 and overlays follow in element order; resetOverlaySelection
        // and the overlays pane listener rely on that index.
        this.overlayComboBox.getItems().clear();
        this.overlayComboBox.getItems().add("-None-");

        // Add elements
        this.core.mainCaveFile.getElements().stream().filter(element -> element.getType() == ElementType.OVERLAY).forEach(element -> this.overlayComboBox.getItems().add(((OverlayRectangle) element).getDesignation()));
    }

    /**
     * Initializes the controller class.
     *
     * @param url    the url
     * @param bundle the bundle
     */
    @Override
    public void initialize(final URL url, final ResourceBundle bundle) {
        // Published first so that other code reaching CoreContext, including handlers in this
        // class, finds these sub-controllers.
        this.core.styleBarController = this.styleBarController;
        this.core.layerController = this.layerController;

        // Bound both ways, so a settings change also moves the button.
        this.relativeModeToggleButton.selectedProperty().bindBidirectional(this.core.settings.relativeSizeCartoProperty());
        this.relativeModeToggleButton.setToggleGroup(new ToggleGroup());

        this.uniColorToggleButton.selectedProperty().bindBidirectional(this.core.settings.uniColorModeProperty());

        // Must follow FXML injection, because building the toolbars needs cartoToolBar and
        // pageSetupToolbar.
        this.initToolSet();

        this.toolAccordion.setExpandedPane(this.drawingTitledPane);

        // Add format to paper format combo box
        this.fillPageSizeFormat();
        // Names without a Paper constant, such as "Custom Size", fall back to A4 dimensions in
        // points while the chosen name is still stored. For "A4" itself, the Paper.A4 width and
        // height are passed.
        this.pageSizeComboBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            this.core.mainCaveFile.setPageFormat(newValue.toString(), this.core.cartoToolController.getPaperFormat(newValue.toString()).orElse(Paper.A4).getWidth(), this.core.cartoToolController.getPaperFormat(newValue.toString()).orElse(Paper.A4).getHeight());
            this.core.mapController.displayElements();
        });
        // Add max/min value to spinner for angle rotation
        this.rotationAngleSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-180, 180, 0, CartoToolController.ROTATIONANGLESPINNERDELTA));
        // Every spinner change, including each 0.1 arrow step, is applied to the overlay selected
        // in the combo.
        this.rotationAngleSpinner.valueProperty().addListener(this.rotationAngleSpinnerChangeListener());

        // Add change listener on the combo box containing the overlay list
        this.overlayComboBox.getSelectionModel().selectedItemProperty().addListener(this.overlayComboBoxChangeListener());

        // init color pickers from settings
        this.gripColorPicker.setValue(this.core.settings.gripColor);
        // The same settings colours are also pushed into Styles below, so helpers draw in them
        // before any picker is touched.
        this.magnetColorPicker.setValue(this.core.settings.magnetColor);
        this.constraintColorPicker.setValue(this.core.settings.constraintColor);
        // the helpers are drawn in the stored colours
        Styles.GRIP.setStrokeColor(this.core.settings.gripColor);
        // Styles entries are shared statics, so this sets the colours for every drawing of grips,
        // magnets and constraints.
        Styles.MAGNET.setStrokeColor(this.core.settings.magnetColor);
        Styles.CONSTRAINT.setStrokeColor(this.core.settings.constraintColor);
        // The value is set before the listener is added, so this initial value does not trigger a
        // redraw.
        this.controlSizeSlider.setValue(LinkProperties.gridScaleFactor * 10);
        this.controlSizeSlider.valueProperty().addListener(this.onControlSizeChanged());

        // Set up expanded pane
        this.optionsTitledPane.expandedProperty().addListener(this.onOptionsTitledPaneExpandedChanged());
        // Each pane gets its own listener; they all collapse the options pane when expanding and
        // some also refresh their content first.
        this.overlaysTitledPane.expandedProperty().addListener(this.onOverlaysTitledPaneExpandedChanged());
        this.pageTitledPane.expandedProperty().addListener(this.onPageTitledPaneExpandedChanged());
        this.styleTitledPane.expandedProperty().addListener(this.onStyleTitledPaneExpandedChanged());
        this.drawingTitledPane.expandedProperty().addListener(this.onDrawingTitledPaneExpandedChanged());
        this.layersTitledPane.expandedProperty().addListener(this.onLayersTitledPaneExpandedChanged());

        // Bound both ways; the toggle's action handler then redraws so the setting takes effect.
        this.showConstraintsToggleButton.selectedProperty().bindBidirectional(this.core.settings.showConstraintsCartoProperty());
    }

    /**
     * On layers titled pane expanded changed change listener.
     *
     * @return the change listener
     */
    private ChangeListener<? super Boolean> onLayersTitledPaneExpandedChanged() {
        // Layers are resynced with the cave file before being shown, so layers changed elsewhere
        // appear.
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                this.layerController.syncWithFile();
                this.optionsTitledPane.setExpanded(false);
            }
        };
    }

    /**
     * On drawing titled pane expanded changed change listener.
     *
     * @return the change listener
     */
    private ChangeListener<? super Boolean> onDrawingTitledPaneExpandedChanged() {
        // Only expansion is handled; collapsing this pane changes nothing else.
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                this.optionsTitledPane.setExpanded(false);
            }
        };
    }

    /**
     * On style titled pane expanded changed change listener.
     *
     * @return the change listener
     */
    private ChangeListener<? super Boolean> onStyleTitledPaneExpandedChanged() {
        // Same rule as the drawing pane: expanding collapses the options pane.
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                this.optionsTitledPane.setExpanded(false);
            }
        };
    }

    /**
     * On page titled pane expanded changed change listener.
     *
     * @return the change listener
     */
    private ChangeListener<? super Boolean> onPageTitledPaneExpandedChanged() {
        // The combo is set to the first page's paper type. A changed selection fires the page size
        // listener, which writes the format back and redraws.
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                this.updateSelectedPageInComboBox();
                this.optionsTitledPane.setExpanded(false);
            }
        };
    }

    /**
     * On overlays titled pane expanded changed change listener.
     *
     * @return the change listener
     */
    private ChangeListener<? super Boolean> onOverlaysTitledPaneExpandedChanged() {
        // The list is rebuilt and "-None-" selected. Through the combo listener this clears any
        // overlay selection left from before.
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                this.updateOverlayList();
                this.overlayComboBox.getSelectionModel().select(0);
                this.optionsTitledPane.setExpanded(false);
            }
        };
    }

    /**
     * On options titled pane expanded changed change listener.
     *
     * @return the change listener
     */
    private ChangeListener<? super Boolean> onOptionsTitledPaneExpandedChanged() {
        // Only direct children of root whose class is exactly TitledPane are collapsed; subclasses
        // and nested panes are not matched.
        return (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                // Collapse other titled panes
                this.root.getChildren().stream().filter(node -> node.getClass() == TitledPane.class && node != this.optionsTitledPane).forEach(node -> ((TitledPane) node).setExpanded(false));
            }
        };
    }

    /**
     * On control size changed change listener.
     *
     * @return the change listener
     */
    private ChangeListener<? super Number> onControlSizeChanged() {
        // The slider value divided by ten becomes gridScaleFactor, so 15 gives 1.5. The redraw
        // happens only when the factor actually changes.
        return (ChangeListener<Number>) (observable, oldValue, newValue) -> {
            if (LinkProperties.gridScaleFactor != newValue.doubleValue() / 10) {
                LinkProperties.gridScaleFactor = newValue.doubleValue() / 10;
                this.core.mapController.displayElements();
            }
        };
    }

    /**
     * Overlay combo box change listener change listener.
     *
     * @return the change listener
     */
    private ChangeListener overlayComboBoxChangeListener() {
        // Null arrives when the items are cleared during updateOverlayList and is skipped.
        return (ChangeListener<Object>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                this.updateSelectedOverlay(newValue.toString());
            }
        };
    }

    /**
     * Update selected overlay.
     *
     * @param overlayDesignation the overlay designation
     */
    private void updateSelectedOverlay(final String overlayDesignation) {
        // Selection is cleared first, so at most the chosen overlay ends up selected; for "-None-"
        // the selection simply stays empty.
        this.core.mainCaveFile.resetSelection();
        this.core.mapController.resetSelectionRectangleDisplayGroup();

        // Only the first overlay with this designation is selected, though rotation in
        // updateRotationAngle applies to every overlay sharing the name.
        this.core.mainCaveFile.getOverlayElements().stream().filter(overlay -> overlay.getDesignation().equals(overlayDesignation)).findFirst().ifPresent(overlay -> {
            // Update rotation angle spinner
            this.core.cartoToolController.rotationAngleSpinner.setValueFactory(new SpinnerValueFactory.DoubleSpinnerValueFactory(-180, 180, overlay.getRotationAngle(), CartoToolController.ROTATIONANGLESPINNERDELTA));
            // Select overlay
            overlay.select();

            // The box starts at the start corner with size end minus start. Start (2,3) and end
            // (12,8) give a box at (2,3) sized 10 by 5.
            final SelectionRectangle selectionRectangle = new SelectionRectangle(new BoundingBox(overlay.getStartCorner().getPositionX(), overlay.getStartCorner().getPositionY(), overlay.getEndCorner().getPositionX() - overlay.getStartCorner().getPositionX(), overlay.getEndCorner().getPositionY() - overlay.getStartCorner().getPositionY()));
            this.core.mainCaveFile.addSelectionRectangle(selectionRectangle);
        });

        // The temporary element is reset before the selection rectangle is displayed, then the
        // style bar follows the new selection.
        this.core.mapController.resetTempoElement();
        this.core.mapController.displaySelectionRectangleElement();

        this.core.styleBarController.syncWithSelection();
    }

    /**
     * Rotation angle spinner change listener change listener.
     *
     * @return the change listener
     */
    private ChangeListener<Number> rotationAngleSpinnerChangeListener() {
        // Forwards the spinner value as a double.
        return (ChangeListener<Number>) (observable, oldValue, newValue) -> this.updateRotationAngle(newValue.doubleValue());
    }

    /**
     * Update rotation angle.
     *
     * @param angle the angle
     */
    private void updateRotationAngle(final double angle) {
        // Every overlay whose designation equals the combo selection is rotated and its node
        // rebuilt; with "-None-" nothing matches.
        this.core.mainCaveFile.getElements().stream().filter(element -> element.getType() == ElementType.OVERLAY && ((OverlayRectangle) element).getDesignation().equals(this.overlayComboBox.getSelectionModel().getSelectedItem())).forEach(element -> {
            ((OverlayRectangle) element).setRotationAngle(angle);
            element.updateMainNode();
        });
    }

    /**
     * On carto tool changed.
     *
     * @param toggle the toggle
     */
    private void onCartoToolChanged(final Toggle toggle) {
        // remove interactive Element
        this.core.mapController.resetInteractiveCartoDisplay();
        // Change current tool
        if (toggle != null) {
            // The toggle's user data holds its ToolType; a null toggle keeps the previous tool
            // type.
            LinkProperties.currentToolType = (ToolType) toggle.getUserData();
        }
        // Station picking is updated for whatever tool type is now current.
        this.core.mapController.updateStationPicking();
        // Deactivate tools if needed
        if (toggle != null && LinkProperties.currentToolType != this.controlPointEditorTool.getToolType() && LinkProperties.currentToolType != this.pageAdjustTool.getToolType()) {
            this.core.mainCaveFile.editDeactivate();
            this.core.mainCaveFile.deactivateSplineGrips(LinkProperties.currentLayer.getName());
        }
    }

    /**
     * Line tool clicked.
     */
    private void lineToolClicked() {
        // Same pattern as the other drawing tools: set the cursor, then refresh the interactive
        // element.
        this.core.mapController.setMapCursor(this.lineTool.getCursor());
        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * On relative mode.
     */
    @FXML
    private void onRelativeMode() {
        // The bound setting has already changed, so a redraw is all that is needed.
        this.core.mapController.displayElements();
    }

    /**
     * Page adjust tool clicked.
     */
    private void pageAdjustToolClicked() {
        this.core.mapController.setMapCursor(this.pageAdjustTool.getCursor());
        // Every page rectangle is made editable. The edit state survives until a switch to another
        // tool calls editDeactivate.
        this.core.mainCaveFile.getPageRectangles().forEach(Element::editActivate);
        this.core.mapController.displayElements();
    }

    /**
     * Rectangle tool clicked.
     */
    private void rectangleToolClicked() {
        this.core.mapController.setMapCursor(this.rectangleTool.getCursor());
        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Select tool clicked.
     */
    private void selectToolClicked() {
        this.core.mapController.setMapCursor(this.selectTool.getCursor());

        this.core.mapController.updateDisplayedInteractiveElement(true);
        // Besides refreshing, the select tool also rearranges the magnets.
        this.core.mapController.arrangeMagnets();
    }

    /**
     * Show.
     */
    public void show() {
        // Counterpart of hide; nothing is reset.
        this.root.setVisible(true);
    }

    /**
     * On uni color.
     */
    @FXML
    private void onUniColor() {
        // The map is redrawn before the elements, so both follow the new uni-colour setting.
        this.core.mapController.drawMap();
        this.core.mapController.displayElements();
    }

    /**
     * On show constraints toggle button action.
     */
    @FXML
    private void onShowConstraintsToggleButtonAction() {
        // The bound setting is already updated, so only the elements are redrawn.
        this.core.mapController.displayElements();
    }

    /**
     * Ellipse tool clicked.
     */
    private void ellipseToolClicked() {
        this.core.mapController.setMapCursor(this.ellipseTool.getCursor());
        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Spline tool clicked.
     */
    private void splineToolClicked() {
        this.core.mapController.setMapCursor(this.splineTool.getCursor());
        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Control point editor clicked.
     */
    private void controlPointEditorClicked() {
        this.core.mapController.setMapCursor(this.controlPointEditorTool.getCursor());

        // Control points are activated only on the current layer, named through
        // LinkProperties.currentLayer.
        this.core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());

        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Constraint tool clicked.
     */
    private void constraintToolClicked() {
        this.core.mapController.setMapCursor(this.constraintTool.getCursor());
        this.core.mapController.updateDisplayedInteractiveElement(true);
    }

    /**
     * Fill page size format.
     */
    private void fillPageSizeFormat() {
        // Every public field of Paper is read statically. Fields that are not static Paper values
        // throw and are skipped. getFields gives no guaranteed order, so the list order is not
        // fixed.
        Arrays.stream(Paper.class.getFields()) // assume they're all public etc.
                .forEach(field -> {
                    try {
                        this.pageSizeComboBox.getItems().add(((Paper) field.get(null)).getName());
                    } catch (final Exception error) {
                        // field is not a static Paper
                        // ignore it
                    }
                });

        // "Custom Size" is inserted at index 0 after the loop, so it always comes first.
        this.pageSizeComboBox.getItems().add(0, "Custom Size");
    }

    /**
     * Gets paper format.
     *
     * @param paperName the paper name
     * @return the paper format
     */
    private Optional<Paper> getPaperFormat(final String paperName) {
        // Looks up the Paper constant whose name equals paperName; "Custom Size" and other unknown
        // names give an empty Optional.
        return Arrays.stream(Paper.class.getFields()) // assume they're all public etc.
                .filter(field -> {
                    try {
                        return ((Paper) field.get(null)).getName().equals(paperName);
                    } catch (final IllegalAccessException error) {
                        // field is not a static Paper
                        // ignore it
                        return false;
                    }
                })
                .map(field -> {
                    try {
                        return (Paper) field.get(null);
                    } catch (final IllegalAccessException error) {
                        // field is not a static Paper
                        // ignore it
                        return null;
                    }
                })
                .findAny();
    }

    /**
     * Sets selected paper.
     *
     * @param paperName the paper name
     */
    private void setSelectedPaper(final String paperName) {
        // Selects by item equality, using the paper names stored by fillPageSizeFormat.
        this.pageSizeComboBox.getSelectionModel().select(paperName);
    }

    /**
     * Reset overlay selection.
     */
    public void resetOverlaySelection() {
        // Index 0 is "-None-", so this clears any overlay selection through the combo listener.
        this.overlayComboBox.getSelectionModel().select(0);
    }

    @FXML
    private void onGripColorPickerAction() {
        // Colours are compared by their string form, so re-picking the same colour neither writes
        // settings nor redraws. Otherwise the style is updated, the colour is stored as a string,
        // and the map is redrawn.
        if (!Styles.GRIP.getStrokeColor().toString().equals(this.gripColorPicker.getValue().toString())) {
            Styles.GRIP.setStrokeColor(this.gripColorPicker.getValue());
            this.core.settings.setGripColor(this.gripColorPicker.getValue().toString());
            this.core.mapController.displayElements();
        }
    }

    @FXML
    private void onMagnetColorPickerAction() {
        // Same rule as the grip picker, applied to the magnet style and setting.
        if (!Styles.MAGNET.getStrokeColor().toString().equals(this.magnetColorPicker.getValue().toString())) {
            Styles.MAGNET.setStrokeColor(this.magnetColorPicker.getValue());
            this.core.settings.setMagnetColor(this.magnetColorPicker.getValue().toString());
            this.core.mapController.displayElements();
        }
    }

    @FXML
    private void onConstraintColorPickerAction() {
        // Same rule as the grip picker, applied to the constraint style and setting.
        if (!Styles.CONSTRAINT.getStrokeColor().toString().equals(this.constraintColorPicker.getValue().toString())) {
            Styles.CONSTRAINT.setStrokeColor(this.constraintColorPicker.getValue());
            this.core.settings.setConstraintColor(this.constraintColorPicker.getValue().toString());
            this.core.mapController.displayElements();
        }
    }

    /**
     * Update selected page in combo box.
     */
    private void updateSelectedPageInComboBox() {
        // Without a page the combo keeps whatever it currently shows.
        if (!this.core.mainCaveFile.hasPage()) {
            return;
        }
        // Only the first page rectangle's paper type is reflected in the combo.
        final PageRectangle pageRectangle = this.core.mainCaveFile.getPageRectangles().get(0);
        this.setSelectedPaper(pageRectangle.getPaperType());
    }

}
