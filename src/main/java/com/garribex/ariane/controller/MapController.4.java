package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLOverlayView;
import com.garribex.overlay.KMLPoint;
import com.garribex.overlay.KMLPointGroup;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.tools.Profiling;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;

public final class MapController implements Initializable {
    private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
    private final Color CLOSURECOLOR = Color.GRAY;
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayWallLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    double relativePositionMaxX;
    double relativePositionMinX;
    double relativePositionMaxY;
    double relativePositionMinY;
    @FXML
    Pane drawPane;
    private double displayScale = 1;
    private Group linesGroup = new Group();
    private boolean willCenterView;
    private Group wallGroup = new Group();
    private Point2D zeroShift;
    private MapLineType mapLineType;
    private SingleLock displayAggregationElementsLock = new SingleLock();
    private Group aggregationElementsGroup = new Group();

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
            builder.setNeed3DDraw(true);
        }
    }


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
            }, displayAggregationElementsLock, aggregationElementsGroup, 1);
        }
    }

    // Moves the KML points from geographic to display coordinates and adds the group to the map
    private void placeKMLPointGroup(KMLPointGroup group) {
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
            for (int i = 0; i < points.size() / 2; i++) {
                Point2D coordinates = getDisplayCoordinates(new Location(points.get(i * 2 + 1), points.get(i * 2)));
                ((Polyline) node).getPoints().set(i * 2, coordinates.getX());
                ((Polyline) node).getPoints().set(i * 2 + 1, coordinates.getY());
            }
        });
        aggregationElementsGroup.getChildren().add(group);
    }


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


    Point2D getDisplayCoordinates(int index) {
        return getDisplayCoordinates(core.mainCaveFile.getListStation().stream().filter(station -> station.IDStation == index).findAny().orElse(null));
    }

    private Point2D getDisplayCoordinates(Station station) {
        if (station == null) {
            return new Point2D(0, 0);
        }
        Point3D originalOffset = core.mainCaveFile.getOffset(station.IDStart, station.position.getX(), station.position.getY(), -station.position.getZ());
        return new Point2D(originalOffset.getX() - relativePositionMinX, originalOffset.getY() - relativePositionMinY);
    }

    private Point2D getDisplayCoordinates(Location location) {
        Point2D coord = core.mainCaveFile.geolocationToMapPaneCoordinates(core.mainCaveFile.getFirstStartLocation(),
                location);
        return new Point2D(coord.getX() - relativePositionMinX, coord.getY() - relativePositionMinY);
    }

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
        mapLineType = MapLineType.STANDARD;
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        if (displayLinesLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetLineDisplayGroup();
            startDisplayTask(v -> displayLinesAction(), displayLinesLock, linesGroup, 5);
        }
    }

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
        if (!core.settings.isLoopAutoCloseMode()) {
            placeClosureLines();
        }
    }

    private void placeClosureLines() {
        core.mainCaveFile.getSurveyData().stream().filter(surveyData ->
                core.filterArray.get(surveyData.getID())
                        && surveyData.getClosureToID() != -1
                        && surveyData.getFromID() != -1).forEach(surveyData -> {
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
            line.getStrokeDashArray().addAll(5 / displayScale, 5 / displayScale);
            line.setStrokeLineJoin(STROKELINEJOIN);
            line.setFocusTraversable(false);
            line.setManaged(false);
            line.setMouseTransparent(true);
            line.setId(MapElementType.LINE.name() + MapElementType.CLOSURE.name());
            addLineToGroup(line);
        });
    }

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
        core.mainCaveFile.relativePositionMinX = relativePositionMinX;
        core.mainCaveFile.relativePositionMinY = relativePositionMinY;
        zeroShift = new Point2D(relativePositionMinX, relativePositionMinY);
        core.mainCaveFile.zeroShift = zeroShift;
        drawPane.resize(relativePositionMaxX - relativePositionMinX, relativePositionMaxY - relativePositionMinY);
    }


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
                if (core.settings.showWall && builder.isProfilesCorridorReady() && core.mainCaveFile.getSurveyData().stream().mapToDouble(surveyData -> surveyData.getLeft() + surveyData.getRight() + surveyData.getUp() + surveyData.getDown()).anyMatch(size -> size > 0.4)) {
                    core.mainCaveFile.listProfile.stream().filter(profile -> core.filterArray.get(profile.IDStation)).
                            filter(profile -> !profile.isNullProfile()).forEach(profile -> {
                        placeProfile(profile);
                        if (core.settings.isDisplayFullProfile()) {
                            core.mainCaveFile.listProfile.stream().filter(profileEnd -> profile.fromID == profileEnd.IDStation && profileEnd.toID == profile.IDStation).findFirst().ifPresent(profileEnd -> placeWalls(profileEnd, profile));
                        }
                    });
                }
            }, displayWallLock, wallGroup, 4);
        }
    }

    private void placeProfile(Profile profile) {
        Polyline polyline = new Polyline();
        polyline.setStroke(core.settings.lineProfileWallColor);
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(0.7);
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

            polylineV.setOpacity(0.7);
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
            polylineC.setOpacity(0.7);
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

    private void placeWalls(Profile profileSt, Profile profileEnd) {
        Polyline polyline = new Polyline();
        polyline.setStrokeWidth(core.settings.getWallLineSize() / displayScale);
        polyline.setOpacity(0.7);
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


}
