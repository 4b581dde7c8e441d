package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.MapScale;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.component.Station;
import com.garribex.satellite.SatelliteImage;
import com.garribex.satellite.SatelliteImageView;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javafx.beans.value.ChangeListener;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.stage.FileChooser;

public final class MapController implements Initializable {

    private final ArrayList<SatelliteImageView> downloadingSatelliteImageList = new ArrayList<>();
    private final ArrayList<SatelliteImageView> newGenerationSatelliteImageList = new ArrayList<>();
    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final SingleLock displaySatelliteLock = new SingleLock();
    private final MapScale currentScale = new MapScale();
    double relativePositionMinX;
    double relativePositionMinY;
    @FXML
    BorderPane mainMapBorderPane;
    @FXML
    ProgressIndicator loadingProgressIndicator;
    @FXML
    Pane drawPane;
    @FXML
    Pane mainMapPane;
    private Group satelliteImageGroup = new Group();
    private double displayScale = 1.0;
    private double scaleMap;
    @FXML
    private Label checkingLicenseLabel;
    private Group stationGroup = new Group();
    private Group linesGroup = new Group();
    private Group dataGroup = new Group();
    private MapLineType mapLineType;
    private int satImageThresholdLevel;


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
        mapLineType = MapLineType.BY_REMOTENESS;
        startDisplayTask(v -> {
            if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByRemotenessTask");
            double maxDistance = getFilteredMaxDistance();
            double minDistance = 0D;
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
                        int i = colored.ID;
                        int fromID = core.mainCaveFile.getDataArray()[colored.ID].getFromID();
                        Station station = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == i).findAny().orElse(null);
                        Station station1 = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == fromID).findAny().orElse(null);
                        if (fromID != -1) {
                            double startX = station.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[station.IDStart]).getX() - relativePositionMinX;
                            double startY = station.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[station.IDStart]).getY() - relativePositionMinY;
                            double endX = station1.position.getX() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[station1.IDStart]).getX() - relativePositionMinX;
                            double endY = station1.position.getY() + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                    core.mainCaveFile.getFirstStartLocation(),
                                    core.mainCaveFile.stationGeolocation[station1.IDStart]).getY() - relativePositionMinY;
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
            displayStationLock.unlock();
            if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByRemotenessTask", "end");
        }, displayLinesLock, linesGroup, 5);
    }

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
            mainMapPane.toBack();
            showPrintHidden();
        }
    }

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
        }, displaySatelliteLock, satelliteImageGroup, 0);
    }

    private ChangeListener<String> onSatelliteProviderChanged() {
        return (observable, oldValue, newValue) -> handleSatelliteProviderChanged(observable, oldValue, newValue);
    }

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

    private synchronized void addSatelliteImageToGroup(SatelliteImage image, SatelliteImageView placedImage) {
        satelliteImageGroup.getChildren().
                stream()
                .filter(e -> (int) e.getUserData() == image.getLevel())
                .map(e -> (Group) e)
                .forEach(nt -> nt.getChildren().add(0, placedImage));
    }

    private EventHandler<ActionEvent> unLoadImage(Group group) {
        return event -> handleUnLoadImage(group, event);
    }

    private void updateSatelliteImageVisibility(boolean useLock) {
        if (!core.mainCaveFile.hasData() || !core.settings.showSatelliteImagery) {
            return;
        }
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
        satelliteImageGroup.getChildren().
                stream()
                .filter(e -> (int) e.getUserData() == satImageThresholdLevel)
                .forEach(nt -> ((Group) nt).getChildren().stream()
                        .filter(e -> !((SatelliteImageView) e).getSatelliteImage().isLoading() && ((SatelliteImageView) e).getSatelliteImage().isNotLoaded())
                        .filter(e -> e.getBoundsInParent().intersects(drawPaneVisibleBounds))
                        .forEach(node -> {
                            if (!downloadingSatelliteImageList.contains(node)) {
                                ((SatelliteImageView) node).getSatelliteImage().loadImageInBackground();
                                newGenerationSatelliteImageList.add(((SatelliteImageView) node));
                            } else {
                                if (((SatelliteImageView) node).getSatelliteImage().isNotLoaded()) {
                                    newGenerationSatelliteImageList.add(((SatelliteImageView) node));
                                }
                            }
                        }));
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
        double targetResolution = 4000D;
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
        return (observable, oldValue, newValue) -> handleMainMapPaneSizeChanged(observable, oldValue, newValue);
    }
}
