package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationRegion;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.linkedvideo.StationTimeLink;
import com.garribex.types.tools.Profiling;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;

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

public final class MapController implements Initializable {

    private static final int DEFAULT_DATA_CAPACITY = 100000;

    private final BuilderContext builder = BuilderContext.getInstance();
    private final CoreContext core = CoreContext.getInstance();

    private final SingleLock displayStationLock = new SingleLock();
    private final SingleLock displayLinkedVideoLock = new SingleLock();
    private final BitSet displayedDataBitSet = new BitSet(DEFAULT_DATA_CAPACITY);
    private final SingleLock displayDataLock = new SingleLock();
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    private final SingleLock displayStartLock = new SingleLock();

    @FXML
    Pane drawPane;

    LinkedVideo linkedVideo;

    private Group satelliteImageGroup = new Group();

    private double displayScale = 1.0;

    private Group linkedVideoGroup = new Group();
    private Group stationGroup = new Group();
    private Group dataGroup = new Group();
    private Group startGroup = new Group();
    private Group sectionGroup = new Group();
    private Group wallGroup = new Group();

    private Group aggregationElementsGroup = new Group();

    private Circle linkedVideoCursor;

    /**
     * display stations (square for locked stations, circle otherwise)
     */
    void displayStation() {
        if (core.mainCaveFile.hasData() && displayStationLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetStationDisplayGroup();
            startDisplayTask(v -> {
                if (core.settings.showStation) {
                    core.mainCaveFile.getListStation().stream()
                            .filter(station -> core.filterArray.get(station.IDStation))
                            .forEach(station -> {
                                if (station.locked) {
                                    placeStationLocked(station);
                                } else {
                                    placeStation(station);
                                }
                            });
                }
            }, displayStationLock, stationGroup, 6);
        }
    }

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
            resetLinkedVideoDisplayGroup();
            startDisplayTask(v -> {
                List<Integer> linkedStationVideoList;

                if (MainController.showLinkedVideo) {
                    linkedStationVideoList = linkedVideo.getStationTimeLinks()
                            .stream().map(StationTimeLink::getAGGstationID).collect(Collectors.toList());

                    core.mainCaveFile.getListStation().stream()
                            .filter(station -> linkedStationVideoList.contains(station.IDStation))
                            .forEach(station -> placeLinkedVideoStation(station, true));

                    placeLinkedVideoCursor(
                            core.mainCaveFile.getListStation().stream()
                                    .filter(station -> (linkedVideo.getStationTimeLinks()).get(0)
                                                                   .getAGGstationID() == station.IDStation)
                                    .findFirst()
                                    .orElse(core.mainCaveFile.getListStation().get(0))
                    );
                } else {
                    linkedStationVideoList = new ArrayList<>();
                }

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

            }, displayLinkedVideoLock, linkedVideoGroup, 10);
        }
    }

    private void placeLinkedVideoStation(Station station, boolean active) {
        double sizeFactor = active ? 1.0 : 0.5;
        Point2D displayCoordinates = getDisplayCoordinates(station);
        Circle circleVideoLinks = new Circle();
        circleVideoLinks.setCenterX(displayCoordinates.getX());
        circleVideoLinks.setCenterY(displayCoordinates.getY());
        circleVideoLinks.setRadius(sizeFactor * core.settings.getStationRadius() / displayScale);
        circleVideoLinks.setFill(Color.TRANSPARENT);
        circleVideoLinks.setStroke(Color.YELLOW);
        circleVideoLinks.setStrokeWidth(sizeFactor * core.settings.getStationRadius() / 4.0 / displayScale);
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
        circleVideoLink.setRadius(1.5 * core.settings.getStationRadius() / displayScale);
        circleVideoLink.setFill(Color.TRANSPARENT);
        circleVideoLink.setStroke(Color.YELLOW);
        circleVideoLink.setStrokeWidth(1.5 * core.settings.getStationRadius() / 4.0 / displayScale);
        circleVideoLink.setId(VIDEOCURSOR.name());
        circleVideoLink.setUserData(station.IDStation);
        linkedVideoCursor = circleVideoLink;
        linkedVideoGroup.getChildren().add(circleVideoLink);
    }

    /**
     * display informations on station
     */
    public void displayData() {
        if (builder.isAllDataReady() && core.mainCaveFile.hasData()
                && displayDataLock.tryLock()) {
            drawTaskCounter.incrementAndGet();
            resetDataDisplayGroup();
            displayedDataBitSet.clear();
            startDisplayTask(v -> {
                if (core.settings.showData) {
                    if (PROFILING_CORE) Profiling.startClock("displayDataTask");
                    int step = getAutoHideFactor();

                    if (step < 15) {
                        core.mainCaveFile.getListStation().parallelStream()
                                .filter(station -> core.filterArray.get(station.IDStation)
                                        && isStationInDisplayedArea(station)).forEach(station -> {
                            displayedDataBitSet.set(station.IDStation);
                            if (station.IDStation % step == 0) placeData(station);
                        });
                        displayLoopErrors(step);
                    }
                    if (PROFILING_CORE) Profiling.getClock("displayDataTask", "EndData");
                    displayAnnotation();
                    displayNameBackgroundProject();
                }
            }, displayDataLock, dataGroup, 8);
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
        drawPane.getChildren().remove(stationGroup);
        stationGroup = new Group();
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
        IntStream.rangeClosed(1, 19).forEach(i -> {
            Group g = new Group();
            g.setUserData(i);
            satelliteImageGroup.getChildren().add(g);
        });

    }

    private synchronized void updateDisplayedData() {
        if (PROFILING_CORE) Profiling.startClock("updateDisplayData");
        if (!builder.isAllDataReady()) return;
        if (!displayDataLock.tryLock()) return;
        if (core.settings.showData) {
            int step = getAutoHideFactor();
            if (step < 15) {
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
        Point2D displayCoordinates = getDisplayCoordinates(station);
        String displayText = "";
        SurveyData surveyData = core.mainCaveFile.getDataArray()[station.IDStation];

        if (core.settings.showNameID) {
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
        if (core.settings.showAzimut || core.settings.showDepth || core.settings.showLength) {
            displayText += "\n";
        }

        if (core.settings.showComment && !surveyData.getComment().isEmpty()) {
            displayText += surveyData.getComment() + "\n";
        }

        if (builder.isEOLDistanceReady() && core.settings.showEOLDistance && core.mainCaveFile.getListEndStations().contains(station.IDStation)) {
            displayText += "↨ " + Math.round(core.mainCaveFile.getDistanceFromExitArray()[station.IDStation]) + "\n";
        }

        if (displayText.isEmpty()) return;
        //remove last line break
        displayText = displayText.substring(0, displayText.length() - 1);

        Text text = new Text(displayText);
        Font font = new Font(core.settings.fontType, core.settings.getFontSize());
        text.setFontSmoothingType(FontSmoothingType.LCD);
        text.setFont(font);
        Text testText = new Text("TEXT");
        testText.setFontSmoothingType(FontSmoothingType.LCD);
        testText.setFont(font);
        double referenceHeight = testText.getLayoutBounds().getHeight();
        double textHeight = text.getLayoutBounds().getHeight();
        double textWidth = text.getLayoutBounds().getWidth();
        StationRegion textRegion;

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
        text.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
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
        if (core.mainCaveFile.findFastByID(station.IDStation).getFromID() == -1) return StationRegion.ANY;

        List<Double> azimutList = core.mainCaveFile.getSurveyData().stream().filter(surveyData -> surveyData.getFromID() == station.IDStation)
                .map(SurveyData::getAzimut)
                .collect(Collectors.toList());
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
                if (core.settings.showStart) {
                    core.mainCaveFile.getListStation().stream()
                            .filter(station -> core.filterArray.get(station.IDStation) && station.IDStart == station.IDStation)
                            .forEach(this::placeStart);
                }
            }, displayStartLock, startGroup, 7);
        }
    }

    /**
     * place Start station
     *
     * @param station Station to place
     */
    private void placeStart(Station station) {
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

}
