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
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.FixedRectangle;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.Point;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.Station;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;

/**
 * <p>
 * The Controller for the content Map
 * </p>
 */
public final class MapController implements Initializable {

    private static final SingleLock displayElementLock = new SingleLock();
    private static final SingleLock displayElementTempoLock = new SingleLock();


    private final Color ORIGINALLINECOLOR = Color.GRAY;
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final Style defaultCartoStyle = new Style();
    @FXML
    VBox centerVBox;
    @FXML
    Pane drawPane;
    private final Group elementGroup = new Group(); //group for all tool elements
    private final Group elementTempoGroup = new Group(); //group for all tempo tool elements
    @FXML
    Pane mainMapPane;
    private double displayScale = 1.0;
    private Group linesGroup = new Group();
    private Group dataGroup = new Group();
    private Group startGroup = new Group();
    private boolean willCenterView;
    private Optional<Element> tempoElement = Optional.empty();
    private Point2D zeroShift;
    private EditMode currentEditMode = EditMode.STICK;


    /**
     * Display original cave in the background
     */
    void displayOriginalCave() {
        if (!core.mainCaveFile.hasData())
            return;

        //Remove previous line
        linesGroup.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.ORIGINAL.name()));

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

    private void placeDensityGraph(DensityGraph densityGraph, int idCave) {
        //Find max
        double confidencePercent = densityGraph.confidencePercent;
        int maxCount = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).max().orElse(1);
        double tot = densityGraph.getCells().stream().mapToInt(DensityCell::getCount).sum();
        int cutoffCount = 0;
        double sum2 = 0;
        for (DensityCell c : densityGraph.getCells().stream().sorted(Comparator.comparing(DensityCell::getCount)).collect(Collectors.toList())) {
            sum2 += c.getCount();
            if (sum2 > tot * (100 - confidencePercent) / 100) {
                cutoffCount = c.getCount();
                break;
            }
        }
        for (DensityCell c : densityGraph.getCells()) {
            if (c.getCount() < cutoffCount)
                continue;
            placeDensityCell(c, maxCount, idCave, densityGraph.gridSize);
        }
        int finalCutoffCount = cutoffCount;
        densityGraph.getCells().stream()
                .filter(densityCell -> densityCell.getCount() >= finalCutoffCount)
                .forEach(
                        densityCell -> placeDensityCell(densityCell, maxCount, idCave, densityGraph.gridSize));

    }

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
        if (!centerVBox.getChildren().contains(core.libraryController.projectsPane))
            centerVBox.getChildren().add(core.libraryController.projectsPane);
        Utils.paneFadeTo(core.libraryController.projectsPane, 1);
        core.libraryController.projectsPane.setMouseTransparent(false);
        Utils.nodeFadeOutFast(core.displayToolController.projectsButtonPane);
        repositionMapAnnexePanes();
    }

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

    private void prepareEndRedraw() {
        if (drawTaskCounter.decrementAndGet() == 0) {
            if (willCenterView) {
                centerView();
                willCenterView = false;
            }
        }
    }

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
        drawPane.getChildren().stream().filter(node -> node.getClass().equals(Group.class))
                .forEach(o -> ((Group) o).getChildren().clear());
    }


    /**
     * Display point at mouse position as for tempo display
     *
     * @param event mouse event leading to draw tool use
     */
    private void displayTempoElementWhileDragged(MouseEvent event) {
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
                    Point2D radiusPoint = endCorner.subtract(ellipseElement.getCenter().getPosition());
                    ellipseElement.setRadiusX(Math.abs(radiusPoint.getX()));
                    ellipseElement.setRadiusY(Math.abs(radiusPoint.getY()));
                    placeElementTempo(ellipseElement);
                    break;
                case SPLINE: //spline display
                    SplineElement splineElement = (SplineElement) tempoElement.get();
                    splineElement.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                    Point point = new Point(Magnet.getHook().orElse(zeroShift.add(drawPane.parentToLocal(event.getX(), event.getY()))));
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
            elementTempoGroup.setUserData(20);
            addNodeToDrawPane(elementTempoGroup);
        }
    }

    private void displayLinkedSurfaceElementTempo() {
        if (displayElementTempoLock.tryLock()) {
            tempoElement.ifPresent(element -> {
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

    private void placeLinkPoints(LinkedSurfaceElement linkedSurfaceElement) {
        if (tempoElement.isPresent()) {
            int idRemove = linkedSurfaceElement.getLinkPoints().get(0).getLinkedGripID();
            List<Node> objects = linkedSurfaceElement.getLinkPoints().stream()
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
            elementTempoGroup.getChildren().addAll(objects);
        }
    }


    /**
     * Display cartographic elements of current cave
     */
    public void displayElements() {
        if (!builder.isConstraintsApplied())
            return;

        displayElementsPage();
        if (!resetElementDisplayGroup()) return;

        if (core.mainCaveFile.hasData() && displayElementLock.tryLock()) {
            if (!core.settings.showCarto) {
                displayElementLock.unlock();
                return;
            }
            drawTaskCounter.incrementAndGet();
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
                core.mainCaveFile.getLayerList().forEach(layer -> {
                    core.mainCaveFile.getElements().stream()
                            .filter(element -> element.getLayer().getName().equals(layer.getName())
                                    && core.mainCaveFile.isLayerVisible(element.getLayer().getName()))
                            .forEach(element -> {
                                switch (element.getType()) {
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
                displayElementConstraintLine(pageFactor);
                if (Constant.PROFILING_CORE) Profiling.getClock("displayElements", "displayElementConstraintLine");
                updateDisplayedInteractiveElement(false);
                if (Constant.PROFILING_CORE) Profiling.getClock("displayElements", "updateDisplayedInteractiveElement");
            }, displayElementLock, elementGroup, 3);
        }
    }

    private void displaySplineElement(SplineElement splineElement) {
        displaySplineElement(splineElement, true);
    }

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
            MenuItem menuItem = new MenuItem(splineElement.isClosed() ? "Open" : "Close");
            menuItem.setOnAction(event -> _lambda$displaySplineElement$204(splineElement, event));
            MenuItem menuSimplify = new MenuItem("Simplify");
            menuSimplify.setOnAction(event -> _lambda$displaySplineElement$205(splineElement, event));
            menuContext.getItems().addAll(menuSimplify);
            menuContext.getItems().addAll(menuItem);
            splineElement.getMainNode().setOnContextMenuRequested(event -> _lambda$displaySplineElement$206(menuContext, splineElement, event));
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
        StationMagnet stationMagnet = new StationMagnet(getCoordinates(station), station.IDStation);
        elementGroup.getChildren().addAll(
                shiftNodes(stationMagnet.buildNodes(displayScale, core.settings.isRelativeSizeCarto(), core.mainCaveFile.getPageFactor()))
        );
    }


}
