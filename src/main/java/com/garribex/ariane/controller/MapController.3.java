package com.garribex.ariane.controller;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.EllipseElement;
import com.garribex.cavelib.carto.Grip;
import com.garribex.cavelib.carto.HermiteSplineWithTangent;
import com.garribex.cavelib.carto.LineElement;
import com.garribex.cavelib.carto.LinkPoint;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.PageRectangle;
import com.garribex.cavelib.carto.RectangleElement;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.SplineGrip;
import com.garribex.cavelib.carto.StationMagnet;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.carto.TangentGrips;
import com.garribex.cavelib.component.LineColored;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.animation.Interpolator;
import javafx.animation.ScaleTransition;
import javafx.animation.Transition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

public final class MapController
        implements
        Initializable {

    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;

    private final ArrayList<Transition> animationList = new ArrayList<>();

    private final CoreContext core = CoreContext.getInstance();

    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    private final SingleLock displayWallLock = new SingleLock();
    private final SingleLock displayStartLock = new SingleLock();

    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;

    @FXML
    Pane thresholdPane;
    @FXML
    Pane drawPane;
    @FXML
    Pane mainMapPane;

    private double displayScale = 1;

    @FXML
    private StackPane depthscalestackpane;

    private Group linkedVideoGroup = new Group();
    private Group stationGroup = new Group();
    private Group linesGroup = new Group();
    private Group wallGroup = new Group();

    // Adapts stroke widths and grip sizes of a carto element node to the current display scale
    private void resizeElementNode(Node node) {
        if (node.getUserData() == null) {
            return;
        }

        Class<?> dataClass = node.getUserData().getClass();
        Class<?> nodeClass = node.getClass();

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

        if (dataClass == LinkPoint.class && nodeClass == Circle.class) {
            ((Circle) node).setRadius(6 * LinkProperties.gridScaleFactor / displayScale);
        }

        if (dataClass == SplineGrip.class && nodeClass == Rectangle.class) {
            Rectangle r = (Rectangle) node;
            SplineGrip grip = (SplineGrip) node.getUserData();
            r.setX(grip.getPositionX() - 9 * LinkProperties.gridScaleFactor / displayScale / 2);
            r.setY(grip.getPositionY() - 9 * LinkProperties.gridScaleFactor / displayScale / 2);
            r.setHeight(9 * LinkProperties.gridScaleFactor / displayScale);
            r.setWidth(9 * LinkProperties.gridScaleFactor / displayScale);
            r.setStrokeWidth(Styles.GRIP.getStrokeThickness() * LinkProperties.gridScaleFactor / displayScale);
        }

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

    @FXML
    private void onCenterView() {
        centerView();
        updateSatelliteImageVisibility(true);
    }

    void centerView() {

        /*
         * Automatically fit the map to the window size.
         * Using the same (maximum) scale on both axes keeps the map undistorted.
         */
        double margin = 50;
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

        Translate t = new Translate(width * scale, height * scale, 0);
        drawPane.getTransforms().add(t);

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
                    node.setId(node.getId() + MapElementType.SELECTED.name());

                    ScaleTransition st = new ScaleTransition(Duration.seconds(0.4), node);
                    st.setToX(2);
                    st.setToY(2);
                    st.setCycleCount(ScaleTransition.INDEFINITE);
                    st.setInterpolator(Interpolator.EASE_BOTH);
                    st.setAutoReverse(true);
                    st.play();
                    animationList.add(st);
                    synchronizeStationAnimation();
                });
    }

    @FXML
    private void onZoomIn() {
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
     * @param starLocation
     * @param ignoreFilter when true, sections are drawn regardless of the filter
     */
    private synchronized void placeLines(final CaveFile caveFile,
            final double width,
            final Color color,
            final String idGroup,
            final boolean force,
            Location starLocation,
            boolean ignoreFilter) {

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("placeLines");
        }

        // group by color
        Map<Color, List<LineColored>> groupedByColor = caveFile.getSectionfastData()
                .stream()
                .filter((lineColored) -> {

                    return (core.filterArray.get(lineColored.ID) || ignoreFilter);
                })
                .collect(Collectors.groupingBy(e -> e.color));

        // sort each group by ID
        groupedByColor.forEach((color__, list) -> {
            list.sort(Comparator.comparing(LineColored::getID));
        });

        if (Constant.PROFILING_CORE) {
            Profiling.getClock("placeLines", "Map");
        }

        caveFile.getSectionfastData()
                .stream()
                .filter((lineColored) -> {
                    return (core.filterArray.get(lineColored.ID) || ignoreFilter);
                })
                .map((e) -> e.color)
                .distinct()
                .forEach((colorLine) -> {
                    Point3D previousPart = new Point3D(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);

                    ArrayList< Point3D> listStartPoint = new ArrayList<>();
                    List<LineColored> coloredList = groupedByColor.get(colorLine);

                    for (LineColored lineColored : coloredList) {

                        Point3D start = caveFile.getOffset(
                                lineColored.IDStart,
                                lineColored.start.getX(),
                                lineColored.start.getY(),
                                -lineColored.depthStart, starLocation);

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

                        if (distance > .01) {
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
                                polyline.setStroke(lineColored.color);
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

                            Point3D end = caveFile.getOffset(
                                    lineColored.IDStart,
                                    lineColored.end.getX(),
                                    lineColored.end.getY(),
                                    -lineColored.depthEnd, starLocation);

                            listStartPoint = new ArrayList<>();
                            listStartPoint.add(start);
                            listStartPoint.add(end);
                            previousPart = end;
                        } else {
                            Point3D end = caveFile.getOffset(
                                    lineColored.IDStart,
                                    lineColored.end.getX(),
                                    lineColored.end.getY(),
                                    -lineColored.depthEnd, starLocation);

                            previousPart = end;
                            listStartPoint.add(end);
                        }
                    }

                    double[] arrayStartPoint = new double[listStartPoint.size() * 2];
                    int i = 0;
                    for (Point3D listStartPoint1 : listStartPoint) {
                        arrayStartPoint[2 * i + 0] = listStartPoint1.getX() - relativePositionMinX;
                        arrayStartPoint[2 * i + 1] = listStartPoint1.getY() - relativePositionMinY;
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

    private synchronized void resizeNodes() {

        if (Constant.PROFILING_CORE) {
            Profiling.startClock("resizeNodes");
        }
        if (core.settings.showStation && displayStationLock.tryLock()) {

            stationGroup.getChildren()
                    .forEach((node) -> {
                        if (node.getId().contains(MapElementType.UNLOCKED.name())) {
                            Circle circle = (Circle) node;
                            circle.setRadius(core.settings.getStationRadius() / displayScale);
                        } else {
                            Rectangle r = ((Rectangle) node);
                            var prevCenterOfRectangle = new Point2D(
                                    r.getX() + r.getWidth() / 2,
                                    r.getY() + r.getHeight() / 2);

                            r.setWidth(core.settings.getStationRadius() * 2 / displayScale);
                            r.setHeight(core.settings.getStationRadius() * 2 / displayScale);

                            r.setX(prevCenterOfRectangle.getX() - r.getWidth() / 2);
                            r.setY(prevCenterOfRectangle.getY() - r.getHeight() / 2);

                        }

                    });
            displayStationLock.unlock();
        }

        if ((MainController.showVideoLinkSets || MainController.showLinkedVideo)
                && displayLinkedVideoLock.tryLock()) {

            linkedVideoGroup.getChildren()
                    .forEach((node) -> {

                        if (node.getId().contains(MapElementType.VIDEOLINK.name())) {
                            Circle circle = ((Circle) node);
                            circle.setRadius(1 * core.settings.getStationRadius() / displayScale);
                            circle.setStrokeWidth(1 * core.settings.getStationRadius() / 4 / displayScale);
                        }

                        if (node.getId().contains(MapElementType.VIDEOLINKINACTIVE.name())) {
                            Circle circle = ((Circle) node);
                            circle.setRadius(0.5 * core.settings.getStationRadius() / displayScale);
                            circle.setStrokeWidth(0.5 * core.settings.getStationRadius() / 4 / displayScale);
                        }

                        if (node.getId().contains(MapElementType.VIDEOCURSOR.name())) {
                            Circle circle = ((Circle) node);
                            circle.setRadius(1.5 * core.settings.getStationRadius() / displayScale);
                            circle.setStrokeWidth(1.5 * core.settings.getStationRadius() / 4 / displayScale);
                        }
                    });
            displayLinkedVideoLock.unlock();
        }

        //----------------------------------
        if (displayLinesLock.tryLock()) {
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

}
