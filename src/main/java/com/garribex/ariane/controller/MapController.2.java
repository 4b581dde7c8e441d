package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.component.DataError;
import com.garribex.overlay.KMLLineStringGroup;
import com.garribex.overlay.KMLPointGroup;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

@SuppressWarnings("ALL")
public final class MapController implements Initializable {

    private static final SingleLock displayElementLock = new SingleLock();
    private static final SingleLock displayElementTempoLock = new SingleLock();

    private final ArrayList<Transition> selectionTransitions;

    private final BuilderContext builder;
    private final CoreContext core;

    private final SingleLock displayStationLock;
    private final SingleLock displayDataLock;
    private final SingleLock displayStartLock;
    private final SingleLock displaySectionLock;

    private final Group elementGroup;
    private final Group elementTempoGroup;

    @FXML
    VBox centerVBox;
    @FXML
    ProgressIndicator loadingProgressIndicator;
    @FXML
    Pane drawPane;
    @FXML
    Pane mainMapPane;
    @FXML
    private Pane locationPane;

    private boolean isZoomFromSlider = false;

    private Timeline zoomTimeLine;
    private double displayScale = 1;
    private double scaleMap;
    private AtomicInteger lastAnimationHash = new AtomicInteger();

    @FXML
    private HBox scalePane;

    @FXML
    private ImageView rectangleScale;
    @FXML
    private Label scaleInfoLabel;
    @FXML
    private Slider zoomSlider;
    @FXML
    private Pane searchPane;
    @FXML
    private TextField searchBoxMapTextField;
    @FXML
    private ListView dataErrorListView;
    @FXML
    private Label checkingLicenseLabel;

    private Group stationGroup = new Group();
    private Group linesGroup = new Group();
    private Group wallGroup = new Group();
    private Group aggregationElementsGroup = new Group();
    private AtomicInteger zoomID = new AtomicInteger(0);

    public MapController() {
        //ArrayList to History of selection transition, just to stop
        this.selectionTransitions = new ArrayList<>();

        this.builder = BuilderContext.getInstance();
        this.core = CoreContext.getInstance();

        //create variables and constant there
        this.displayStationLock = new SingleLock();
        this.displayDataLock = new SingleLock();
        this.displayStartLock = new SingleLock();
        this.displaySectionLock = new SingleLock();
        this.elementGroup = new Group();
        this.elementTempoGroup = new Group();
    }

    void repositionMapAnnexePanes() {
        centerVBox.setLayoutX(mainMapPane.getWidth() - centerVBox.getMaxWidth() - 20);
        centerVBox.setLayoutY(34);

        if (mainMapPane != null && core.mainController != null) {
            core.mainController.videoBorderPane.setPrefWidth(mainMapPane.getWidth());
            core.mainController.videoBorderPane.setPrefHeight(mainMapPane.getHeight());
        }

        searchPane.setLayoutX(mainMapPane.getWidth() - 160);
        locationPane.setLayoutX(mainMapPane.getWidth() - 160);

        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - 10);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - 10);

        dataErrorListView.setLayoutX(mainMapPane.getWidth() / 2 - dataErrorListView.getWidth() / 2);
        dataErrorListView.setLayoutY(mainMapPane.getHeight() / 2 - dataErrorListView.getMaxHeight() / 2);

        loadingProgressIndicator.setLayoutX(mainMapPane.getWidth() / 2 - loadingProgressIndicator.getMinWidth() / 2);
        loadingProgressIndicator.setLayoutY(mainMapPane.getHeight() / 2 - loadingProgressIndicator.getMinHeight() / 2);

        checkingLicenseLabel.setLayoutX(mainMapPane.getWidth() / 2 - checkingLicenseLabel.getMinWidth() / 2);
        checkingLicenseLabel.setLayoutY((mainMapPane.getHeight() / 2 - checkingLicenseLabel.getMinHeight() / 2) + loadingProgressIndicator.getMinHeight() / 2 + 20);
    }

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
            selectStation(s.getID());
            selectNodes(s.getID());
        });
    }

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

    private void showErrorPane() {
        dataErrorListView.setPrefHeight(200);
        dataErrorListView.setVisible(true);
        dataErrorListView.setMouseTransparent(false);
    }

    public void hideErrorPane() {
        dataErrorListView.setPrefHeight(0);
        dataErrorListView.setVisible(false);
        dataErrorListView.setMouseTransparent(true);
    }

    private void setScaleInfo() {
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        int i = 0;
        for (i = 0; (getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]) > 150) && (i < com.garribex.ariane.Constant.SCALE_STEPS.length - 1); i++) {
        }
        rectangleScale.setVisible(!(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]) > 150));
        rectangleScale.setFitWidth(Math.min(getLengthScale(com.garribex.ariane.Constant.SCALE_STEPS[i]), 150));
        scaleInfoLabel.setText(com.garribex.ariane.Constant.SCALE_STEPS[i] + " " + core.mainCaveFile.getUnit());
        scaleMap = com.garribex.ariane.Constant.SCALE_STEPS[i];
    }

    private double getLengthScale(double v) {
        return v * displayScale;
    }

    void displayScale() {
        if (!core.mainCaveFile.hasData()) {
            scalePane.setVisible(false);
            return;
        }
        setScaleInfo();
        scalePane.setVisible(core.settings.showScale);
    }

    void displayGrid() {
        mainMapPane.getChildren().removeIf(n -> n.getId() != null && n.getId().contains(MapElementType.GRID.name()));

        if (!core.mainCaveFile.hasData() || !core.settings.showGrid || rectangleScale.getFitWidth() == 0) {
            return;
        }

        double w = mainMapPane.getWidth();
        double h = mainMapPane.getHeight();

        Color colorLine;
        if (!core.settings.showSatelliteImagery) {
            colorLine = Utils.chooseWorBforBestContrast(core.settings.backgroundColor);
        } else {
            colorLine = Color.WHITESMOKE;
        }

        Point2D startPoint = getDisplayCoordinates(core.mainCaveFile.getFirstStartId());
        Point2D startPointZoom = drawPane.localToParent(startPoint);

        double xLayout = Math.floor(startPointZoom.getX() / rectangleScale.getFitWidth() / LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor;
        double yLayout = Math.floor(startPointZoom.getY() / rectangleScale.getFitWidth() / LinkProperties.gridScaleFactor) * rectangleScale.getFitWidth() * LinkProperties.gridScaleFactor;

        //this offset is the translation from the data pane to the display pane.
        double offsetX = startPointZoom.getX() - xLayout;
        double offsetY = startPointZoom.getY() - yLayout;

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

            mainMapPane.getChildren().add(1, line);

            Text scaleNumber = new Text();
            scaleNumber.setFill(colorLine);
            scaleNumber.setFont(new Font(10));

            scaleNumber.setText(String.format("%.2f", (j * scaleMap * LinkProperties.gridScaleFactor)));
            scaleNumber.setLayoutX(i + offsetX);
            scaleNumber.setLayoutY(20);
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
            scaleNumber.setText(String.format("%.2f", (-j * scaleMap * LinkProperties.gridScaleFactor)));
            scaleNumber.setLayoutY(i + offsetY);
            scaleNumber.setLayoutX(w - 30);
            scaleNumber.setId(MapElementType.GRID.name());
            mainMapPane.getChildren().add(1, scaleNumber);

            j++;
        }

        mainMapPane.getChildren().stream().filter(n -> n.getId() != null && n.getId().contains(MapElementType.GRID.name())).forEach(Utils::nodeFadeInFast);

        scalePane.setLayoutX(mainMapPane.getWidth() - scalePane.getWidth() - 20);
        scalePane.setLayoutY(mainMapPane.getHeight() - scalePane.getHeight() - 10);
    }

    private void onGridScaleBiggerClicked() {
        LinkProperties.gridScaleFactor = LinkProperties.gridScaleFactor * 0.5;
        LinkProperties.gridScaleFactor = Math.max(0.1, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }

    private void onGridScaleSmallerClicked() {
        LinkProperties.gridScaleFactor = LinkProperties.gridScaleFactor * 2;
        LinkProperties.gridScaleFactor = Math.min(1.0, LinkProperties.gridScaleFactor);
        displayScale();
        displayGrid();
    }

    @FXML
    private void onZoomSliderPressed() {
        isZoomFromSlider = true;
        zoomTimeLine.play();
    }

    @FXML
    private void onZoomSliderReleased() {
        zoomTimeLine.stop();
        zoomSlider.setValue(0);
        isZoomFromSlider = false;
        displayData();
    }

    private void zoomFromSliderValue() {
        Platform.runLater(() -> zoomMap((1 + zoomSlider.getValue() / 2), mainMapPane.getWidth() / 2, mainMapPane.getHeight() / 2));
    }

    private EventHandler<ScrollEvent> onScrollMap() {
        return event -> {
            _lambda$onScrollMap$19(event);
        };
    }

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
            _lambda$onZoomAnimationFinished$22(event);
        };
    }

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

        displayScale *= factor;

        Scale scaler = new Scale();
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

        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(scaler.xProperty(), 1)));
        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(0), new KeyValue(scaler.yProperty(), 1)));

        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(100), new KeyValue(scaler.xProperty(), factor)));
        applyScales.getKeyFrames().add(new KeyFrame(Duration.millis(100), new KeyValue(scaler.yProperty(), factor)));

        applyScales.setOnFinished(onZoomAnimationFinished());

        lastAnimationHash.set(applyScales.hashCode());
        applyScales.play();
    }

    private void adjustStrokeWidthOnZoom() {
        //on apply zoom, only adjust the size of elements drawn on pane, but not the one in elementGroup
        linesGroup.getChildren().forEach(n -> ((Shape) n).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        drawPane.getChildren().stream().filter(n -> n.getId() != null && n.getId().contains(MapElementType.INTERACTIONCURVE.name())).forEach(n -> ((QuadCurve) n).setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale));
        wallGroup.getChildren().forEach(n -> ((Polyline) n).setStrokeWidth((core.settings.getStrokeThicknessLine() / 2.0) / displayScale));

        //All aggregations
        aggregationElementsGroup.getChildren().stream().filter(n -> n.getClass().equals(KMLLineStringGroup.class)).forEach(l -> ((KMLLineStringGroup) l).adjustPolylineLineStrokeWidth(displayScale));
        aggregationElementsGroup.getChildren().stream().filter(n -> n.getClass().equals(KMLPointGroup.class)).forEach(p -> ((KMLPointGroup) p).adjustPointRadius(displayScale));
    }

}
