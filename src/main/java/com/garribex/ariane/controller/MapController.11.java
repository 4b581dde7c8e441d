package com.garribex.ariane.controller;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.FixedRectangle;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.NodeUpdateable;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SelectionRectangle;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.Styles;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Shape;

/**
 * ------------------------------------MAP CONTROLLER------------------------------------------------------------------
 * Controller of the Map:
 * - Draw the data onto canvas
 * - Interact with the user
 * - Textures
 * - Overlays (top and bottom)
 * - Background
 *    NOTA: the map is virtually centered to zeroShift
 */
public final class MapController implements Initializable {

    @FXML
    Pane drawPane;

    /** Pane that hosts the map and its interactivity */
    @FXML
    Pane mainMapPane;
    private final CoreContext core = CoreContext.getInstance();
    private final Style defaultCartoStyle = new Style();
    /** Clipboard storing copied elements */
    private final List<Element> clipboardElements = new ArrayList<>();
    /** Starting point of the dragging tool */
    private Point2D startDragPoint = new Point2D(0.0, 0.0);
    /** Cursor to backup */
    private Cursor backedupCursor;
    /** Flag to check if the user is currently dragging the map */
    private boolean isDraggingMap = false;
    /** Represents the temporary element to display while the tool is being used.
     * For example, the element that is built when the user draws a crude line, but isn't added yet until the user release the mouse cursor*/
    private Optional<Element> tempoElement = Optional.empty();
    /** DO NOT TOUCH IN THE MIDDLE OF EXECUTION */
    private Point2D zeroShift;
    private EditMode currentEditMode = EditMode.STICK;
    private int tempoConstraintStationID;
    /** Spline grip the spline being drawn starts from, when it is to be merged with an existing spline */
    private SplineGrip inSplineGrip;

    // ----------------------------  Mouse pressed ------------------------------------------------------------

    private void pressedCartoMap(MouseEvent event) {
        if (event.isControlDown()) {
            startDragPoint = new Point2D(event.getX(), event.getY());
            return;
        }
        switch (getCurrentToolType()) {
            case LINE: {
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
                Node node = (Node) event.getTarget();
                if (node.getUserData() != null && node.getUserData().getClass().equals(StationMagnet.class)) {
                    StationMagnet module = (StationMagnet) node.getUserData();
                    tempoConstraintStationID = module.getStationID();
                    if (tempoElement.isEmpty()) {
                        LineElement elmnt = new LineElement();
                        elmnt.setStyle(Styles.CONSTRAINT);
                        elmnt.setStart(new Point(module.getCenter()));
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
            if (!LinkProperties.currentLayer.isLocked()) {
                if (elmnt.getBounds() != null) {
                    if (event.isShiftDown()) {
                        selectedZone = core.mainCaveFile.invertSelectionElements((Shape) elmnt.getMainNode(), LinkProperties.currentLayer);
                    } else {
                        selectedZone = core.mainCaveFile.selectElements((Shape) elmnt.getMainNode(), LinkProperties.currentLayer);
                    }
                } else if (event.getTarget().getClass().equals(Shape.class) && ((Shape) event.getTarget()).getUserData() != null) {
                    ((Element) ((Shape) event.getTarget()).getUserData()).select();
                    selectedZone = ((Element) ((Shape) event.getTarget()).getUserData()).getBounds();
                }
            }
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
        core.mapController.resetTempoElement();
        core.mainCaveFile.resetSelection();
        core.mapController.resetSelectionRectangleDisplayGroup();
    }

    private void releaseMouseLineTool(MouseEvent event) {
        tempoElement.ifPresent(tempo -> {
            LineElement elmnt = (LineElement) tempo;
            elmnt.setStyle(core.styleBarController.getCurrentStyle().orElse(this.defaultCartoStyle));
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
            Point2D radius = (Point2D) Magnet.getHook().orElse(this.zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY())));
            radius = radius.subtract(elmnt.getCenter().getPosition());
            elmnt.setRadiusX(Math.abs(radius.getX()));
            elmnt.setRadiusY(Math.abs(radius.getY()));
            resetTempoElement();
            addElement(elmnt);
        });
    }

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
        Bounds bbox = spotBoundingBoxOnMap(event);
        return new Circle((bbox.getMinX()  + bbox.getMaxX()) / 2.0 + this.zeroShift.getX(), (bbox.getMinY()  + bbox.getMaxY()) / 2.0 + this.zeroShift.getY(), bbox.getWidth() / 2.0, Color.BLACK);
    }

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
                            case RIGHT: pos = new Point2D(newwidth / 400.0, 0.0); break;
                            case LEFT: pos = new Point2D(- newwidth / 400.0, 0.0); break;
                            case UP: pos = new Point2D(0.0, - newheight / 400.0); break;
                            case DOWN: pos = new Point2D(0.0, newheight / 400.0); break;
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
                    } break;
                }
                break;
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
        mainMapPane.startFullDrag();
        if (event.isControlDown() && getMapCursor() != this.core.cartoToolController.handTool.getCursor()) {
            backedupCursor = getMapCursor();
            setMapCursor(this.core.cartoToolController.handTool.getCursor());
        }
    }

    @FXML
    private void onMainMapPaneMouseClicked(MouseEvent event) {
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

}
