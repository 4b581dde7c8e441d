package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.ScaleTransition;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.effect.SepiaTone;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.util.Duration;

public final class MapController implements Initializable {

    final StationInteraction stationInteraction = new StationInteraction();
    private final ArrayList<Transition> animationList = new ArrayList<>();
    private final ArrayList<Transition> selectionTransitions = new ArrayList<>(); // Stocker les transitions de sélection
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    double relativePositionMinX;
    double relativePositionMinY;
    @FXML
    Pane drawPane;
    private double displayScale = 1;
    private boolean isDraggingMap = false;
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
    private Group stationGroup = new Group();
    private Group linesGroup = new Group();
    private MapLineType mapLineType;

    void placeInteractionCurveLocked() {

//remove existing dashed curve
        drawPane.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.INTERACTIONCURVE.name()));
/// plot an animated dashed curve between the two selected stations
        QuadCurve interactionCurve = new QuadCurve();
        double absScale = displayScale;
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
                this.setCycleCount(-1);
                this.setAutoReverse(true);
            }

            @Override
            protected void interpolate(double fraction) {
                interactionCurve.getStrokeDashArray().clear();
                interactionCurve.getStrokeDashArray().addAll(5 * (0.5 + fraction / 2) / displayScale, 5 * (0.5 + fraction / 2) / displayScale, 10 * (0.5 + fraction / 2) / displayScale);
            }
        };
        interactionCurveAnimation.play();
        interactionCurve.getStrokeDashArray().addAll(5d / absScale, 5d / absScale, 10d / absScale);

        interactionCurve.setFill(Color.TRANSPARENT);
        interactionCurve.setId(MapElementType.INTERACTIONCURVE.name());
        interactionCurve.setMouseTransparent(true);
        interactionCurve.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
        interactionCurve.setUserData(20);
        addNodeToDrawPane(interactionCurve);

    }

    public void resetInteractionStation(boolean backToStationActionPane) {

        //deselect stations
        stationInteraction.reset();
        drawPane.getChildren().removeIf(node -> node.getId() != null && node.getId().contains(MapElementType.INTERACTIONCURVE.name()));

        if (backToStationActionPane) {
            core.actionPaneController.hideStationActionPane();
        }

    }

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

    private void selectStation(Node station) {
        int stationID = Common.getIdStation(station);
        core.actionPaneController.showStationActionPane();
        core.actionPaneController.actionTableView.getItems().add(core.mainCaveFile.findFastByID(stationID));
        station.setId(station.getId() + "#" + MapElementType.SELECTED.name());
        ScaleTransition pulseStation = new ScaleTransition(Duration.seconds(0.7), station);
        pulseStation.setToX(2.0);
        pulseStation.setToY(2.0);
        pulseStation.setCycleCount(-1);
        pulseStation.setAutoReverse(true);
        pulseStation.play();

        selectionTransitions.add(pulseStation);

        animationList.add(pulseStation);
        synchronizeStationAnimation();

    }

    private void selectStation(int stationID) {
        // Ajouter à la liste d'actions
        core.actionPaneController.showStationActionPane();
        core.actionPaneController.actionTableView.getItems().add(core.mainCaveFile.findFastByID(stationID));

    }

    private void selectNodes(int stationID) {
        stationGroup.getChildren().filtered(node -> Common.getIdStation(node) == stationID).forEach(Node -> {
            Node.setId(Node.getId() + "#" + MapElementType.SELECTED.name());
            // Créer une ScaleTransition pour la station
            ScaleTransition pulseStation = new ScaleTransition(Duration.seconds(0.7), Node);
            pulseStation.setToX(2.0);
            pulseStation.setToY(2.0);
            pulseStation.setCycleCount(-1); // Animation infinie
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
            Platform.runLater(this::repositionMapAnnexePanes);
        }
    }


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
            double avgDepth = core.mainCaveFile.getSectionfastData().stream().filter(section -> core.filterArray.get(section.ID)).mapToDouble(fastData -> fastData.depthEnd).average().orElse((maxDepth + minDepth) / 2);
            final Group tempGroup = stationGroup;

            tempGroup.getChildren().forEach(child -> ((Shape) child).setFill(Utils.interpolateColor(core.mainCaveFile.getDataArray()[Common.getIdStation(child)].getDepth(), minDepth, maxDepth, avgDepth)));

            displayStationLock.unlock();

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
        }, displayLinesLock, linesGroup, 5);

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
        }, displayLinesLock, linesGroup, 5);

    }

    double getMinDepth() {
        return core.mainCaveFile.getSectionfastData().stream().filter(section -> core.filterArray.get(section.ID)).mapToDouble(section -> Math.min(section.depthStart, section.depthEnd)).min().orElse(0);
    }

    double getMaxDepth() {
        return core.mainCaveFile.getSectionfastData().stream().filter(section -> core.filterArray.get(section.ID)).mapToDouble(section -> Math.max(section.depthStart, section.depthEnd)).max().orElse(0);
    }

    private synchronized void addLineToGroup(Shape line) {
        linesGroup.getChildren().add(line);
    }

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

    private double getFilteredMaxDistance() {
        return core.mainCaveFile.getSurveyData().stream()
                .filter(survey -> !survey.getType().equals(TypeShot.CLOSURE.name()) && core.filterArray.get(survey.getID()))
                .mapToDouble(survey -> core.mainCaveFile.getDistanceFromExitArray()[survey.getID()])
                .max()
                .orElse(0);
    }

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

}
