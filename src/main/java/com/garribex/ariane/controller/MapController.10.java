package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.Layer;
import com.garribex.cavelib.carto.NodeUpdateable;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.SelectionRectangle;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.component.Station;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.transform.Translate;

/**
 * Controller of the map view. It handles drawing and updating the map's
 * elements, splines and selection rectangles, plus map dragging and the
 * switch between stick and carto edit modes.
 */
public final class MapController implements Initializable {

    final static private SingleLock displayElementLock = new SingleLock();
    final static private SingleLock displayElementPageLock = new SingleLock();
    final static private SingleLock displaySelectionRectangleLock = new SingleLock();
    final static private SingleLock displaySelectedElementLock = new SingleLock();
    @FXML
    Pane mainMapPane;
    private final BuilderContext builder = BuilderContext.getInstance();

    private final CoreContext core = CoreContext.getInstance();

    /**
     * Counter of the started display tasks.
     */
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final Group elementGroup = new Group();
    private final Group elementTempoGroup = new Group();
    private final Group elementPageGroup = new Group();
    private final Group selectedElementGroup = new Group();

    /**
     * Selection rectangle group.
     */
    private final Group selectionRectangleGroup = new Group();
    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;
    @FXML

    Pane drawPane;
    private Point2D startDragPoint = new Point2D(0.0, 0.0);
    private double displayScale = 1.0;
    private boolean isDraggingMap = false;
    @FXML
    private DisplayToolController displayToolController;
    @FXML
    private CartoToolController cartoToolController;

    /**
     * Element currently display at the cursor position.
     */
    private Optional<Element> tempoElement = Optional.empty();

    private Point2D zeroShift;
    private EditMode currentEditMode = EditMode.STICK;
    private Cursor cartoCursor = Cursor.DEFAULT;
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

    private void onSplineClicked(MouseEvent event) {

        if (event.isShiftDown()) {

            HermiteSplineWithTangent splineNode = (HermiteSplineWithTangent) event.getSource();
            core.mainController.createUndo("Add SplineGrip");
            Point2D displayPoint2D = new Point2D(event.getX(), event.getY());
            int indexAfter = splineNode.getInControlPointIndex(displayPoint2D);      
            ((SplineElement)splineNode.getUserData()).getSplineGrips().add(indexAfter+1,new SplineGrip(new Point(displayPoint2D),(SplineElement)splineNode.getUserData()));
            ((SplineElement)splineNode.getUserData()).buildCatmullRomDerivative(indexAfter + 1);
            core.mainCaveFile.activateEditableControlPoints(LinkProperties.currentLayer.getName());
            updateDisplayedSplineElement((SplineElement)splineNode.getUserData());
            event.consume();
        }

    }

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
                        elementPageGroup.getChildren().addAll(element.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor()));
                    }                    
                });
            }

        }, displayElementPageLock, elementPageGroup, 2);
    }   
    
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
                    if (element.getMainNode()!=null) {
                        element.updateMainNode();
                    } else {

                        this.selectionRectangleGroup.getChildren().addAll(shiftNodes(element.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));

                        ContextMenu contextMenu = new ContextMenu();
                        MenuItem setAsDefaultPageAnimation = new MenuItem("Simplify");
                        setAsDefaultPageAnimation.setOnAction(event -> _lambda$displaySelectionRectangleElement$218(event));
                        contextMenu.getItems().addAll(setAsDefaultPageAnimation);

                        element.getMainNode().setOnContextMenuRequested(eventHandler -> _lambda$displaySelectionRectangleElement$219(contextMenu, element, eventHandler));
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
            core.styleBarController.resetAppearance();
            return true;
        }
        return false;
    }

    public ToolType getCurrentToolType() {
        return core.cartoToolController.getCurrentToolType();
    }

    private Point2D getCoordinates(int idStation) {

        Point2D result = getDisplayCoordinates(core.mainCaveFile.getListStation().stream()
                .filter(s -> s.IDStation == idStation)
                .findAny()
                .orElse(null))
                .add(zeroShift);
        return result;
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

    private void addConstraintToDisplay(Constraint constraint) {
        if (core.mainCaveFile.isLayerVisible(constraint.getLayer().getName())) {
            elementGroup.getChildren().addAll(shiftNodes(constraint.buildNodes(displayScale, true, core.mainCaveFile.getPageFactor())));
        }
    }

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

    private List<Node> shiftNodes(List<Node> nodes) {
        return nodes.stream().peek(this::shiftNode).collect(Collectors.toList());
    }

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
                cartoCursor = mainMapPane.getCursor();
                break;
            default:
                currentEditMode = EditMode.STICK;
                displayToolController.show();
                cartoToolController.hide();
                break;
        }
    }

    public void addElement(Element element) {
        element.setLayer(LinkProperties.currentLayer);
        core.mainController.createUndo("Add Element :" + element.getType());
        core.mainCaveFile.addElement(element);
        addElementToDisplay(element);
        tempoElement = Optional.empty();
    }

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

    private void dragMap(MouseEvent event) {
        Translate translate = new Translate((event.getX() - startDragPoint.getX()) / displayScale, (event.getY() - startDragPoint.getY()) / displayScale);
        drawPane.getTransforms().add(translate);
        startDragPoint = new Point2D(event.getX(), event.getY());
        if (!isDraggingMap) {
            mainMapPane.getChildren().filtered(e -> e.getId() != null && e.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeOutFast);
        }
        isDraggingMap = true;

    }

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
        int hideFactor = getSplineHideFactor(splineGripNodes);
        splineGripNodes.forEach(node -> {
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

    private int getSplineHideFactor(List<Node> splineGripNodes) {
        long pointsDisplayedToBeSize = splineGripNodes.stream().filter(this::isSplineGripNodeInDisplayedArea).count();
        int hideFactor = (int) (pointsDisplayedToBeSize / 300 + 1);
        return hideFactor;
    }

    private boolean isSplineGripNodeInDisplayedArea(Node nodeSplineGrip) {
        Point2D nodePositionInDrawPane = new Point2D(((Rectangle) nodeSplineGrip).getX() - relativePositionMinX, ((Rectangle) nodeSplineGrip).getY() - relativePositionMinY);
        Point2D nodePositionInDisplayPane = drawPane.localToParent(nodePositionInDrawPane);
        return nodePositionInDisplayPane.getX() >= 0 && nodePositionInDisplayPane.getX() < mainMapPane.getWidth() && nodePositionInDisplayPane.getY() >= 0 && nodePositionInDisplayPane.getY() < mainMapPane.getHeight();
    }
}
