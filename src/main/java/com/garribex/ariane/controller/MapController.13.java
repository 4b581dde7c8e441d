package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.cavelib.LinkProperties;
import com.garribex.cavelib.aggregator.StationIDLink;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.component.Station;
import com.garribex.linkedvideo.LinkedVideo;
import com.garribex.linkedvideo.StationTimeLink;
import com.garribex.satellite.SatelliteImageProvider;
import com.garribex.satellite.SatelliteImageView;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * This controller provides map interaction methods.
 */
public final class MapController implements Initializable {

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    private static final double SCROLL_DOWN_ZOOM_FACTOR = 0.7407407407407407;
    private static final double SCROLL_UP_ZOOM_FACTOR = 1.35;

    @FXML
    AnchorPane editModeAnchorPane;

    @FXML
    Pane mainMapPane;

    LinkedVideo linkedVideo;

    private AtomicInteger lastAnimationHash = new AtomicInteger();

    @FXML
    private ListView videoLinkListView;

    @FXML
    private SimpleDoubleProperty videoProgressProperty = new SimpleDoubleProperty();

    private MediaPlayer.Status statusMediaPlayer;

    private File videoFile;

    private Circle linkedVideoCursor;

    /**
     * Loads a video, its station links and shows it linked to the map.
     *
     * @param videoFullPath The path of the video file.
     */
    public void loadVideo(String videoFullPath) {
        MediaPlayer videoMediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (videoMediaPlayer != null) {
            videoMediaPlayer.stop();
        }

        videoFile = new File(videoFullPath);
        Media media = new Media(videoFile.toURI().toString());
        MediaPlayer mediaPlayer = new MediaPlayer(media);
        core.mainController.mediaView.setMediaPlayer(mediaPlayer);
        core.mainController.videoBorderPane.setVisible(true);

        // show a cursor on the map when the video is playing
        mediaPlayer.currentTimeProperty()
                .addListener((observable, oldValue, newValue) -> {
                    videoProgressProperty.set(newValue.toSeconds() / mediaPlayer.getTotalDuration().toSeconds());
                    core.mainController.videoTimeLabel.setText(String.format("%02d:%02d", (int) newValue.toMinutes(), (int) (newValue.toSeconds() % 60)));
                    positionMapVideoCursor(newValue);
                    // position 3D cursor when the video is playing
                    core.map3DController.position3DMapVideoCursor(newValue);
                });
        // allows user to drag the current time of the video with  the slider
        core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);
        ChangeListener<Number> timeSliderChangeListener = (observable, oldValue, newValue) -> mediaPlayer.seek(Duration.seconds(newValue.doubleValue() * mediaPlayer.getTotalDuration().toSeconds()));
        core.mainController.linkedVideoTimeSlider.setOnMousePressed(mouseEvent -> {
            statusMediaPlayer = mediaPlayer.getStatus();
            mediaPlayer.pause();
            core.mainController.linkedVideoTimeSlider.valueProperty().unbind();
            core.mainController.linkedVideoTimeSlider.valueProperty().addListener(timeSliderChangeListener);
        });
        core.mainController.linkedVideoTimeSlider.setOnMouseReleased(mouseEvent -> {
            mediaPlayer.seek(Duration.seconds(core.mainController.linkedVideoTimeSlider.getValue() * mediaPlayer.getTotalDuration().toSeconds()));
            core.mainController.linkedVideoTimeSlider.valueProperty().removeListener(timeSliderChangeListener);
            core.mainController.linkedVideoTimeSlider.valueProperty().bind(videoProgressProperty);
            if (statusMediaPlayer == MediaPlayer.Status.PLAYING) {
                mediaPlayer.play();
            }
        });

        if (Files.exists(Paths.get(videoFullPath + ".vlnk"))) {
            linkedVideo = LinkedVideo.loadLinkedVideo(videoFullPath + ".vlnk");
        } else {
            linkedVideo = new LinkedVideo(videoFile.getName());
        }
        
        updateLinkPanel();
        MainController.showLinkedVideo = true;
        displayLinkedVideo();
    }

    private void positionMapVideoCursor(Duration videoCurrentTime) {
        StationTimeLink nextStationTimeLink = linkedVideo.getNextStation(videoCurrentTime);
        StationTimeLink previousStationTimeLink = linkedVideo.getPreviousStation(videoCurrentTime);
        Station nextStation = null;
        Station previousStation = null;
        if (nextStationTimeLink != null) {
            nextStation = core.mainCaveFile.getListStation().stream()
                    .filter(stationComponent -> stationComponent.IDStation == nextStationTimeLink.getAGGstationID())
                    .findFirst()
                    .orElse(null);
        }
        if (previousStationTimeLink != null) {
            previousStation = core.mainCaveFile.getListStation().stream()
                    .filter(stationComponent -> stationComponent.IDStation == previousStationTimeLink.getAGGstationID())
                    .findFirst()
                    .orElse(null);
        }
        Point2D mapCursorPosition;
        if (nextStation != null && previousStation != null) {
            Point2D nextStationPosition = getDisplayCoordinates(nextStation);
            Point2D previousStationPosition = getDisplayCoordinates(previousStation);
            if (nextStation == previousStation) {
                mapCursorPosition = previousStationPosition;
            } else {
                mapCursorPosition = previousStationPosition.add(nextStationPosition
                        .subtract(previousStationPosition)
                        .multiply(
                                (videoCurrentTime.toSeconds() - previousStationTimeLink.getDuration())
                                        / (nextStationTimeLink.getDuration() - previousStationTimeLink.getDuration())));
            }
        } else if (nextStation == null && previousStation != null) {
            mapCursorPosition = getDisplayCoordinates(previousStation);
        } else if (nextStation != null && previousStation == null) {
            mapCursorPosition = getDisplayCoordinates(nextStation);
        } else {
            return;
        }
        linkedVideoCursor.setCenterX(mapCursorPosition.getX());
        linkedVideoCursor.setCenterY(mapCursorPosition.getY());
    }

    void onPlayPauseLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer != null) {
            if (mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(getClass().getResourceAsStream("/images/video_play.png")));
            } else {
                mediaPlayer.play();
                ((ImageView) core.mainController.playPauseLinkedVideoButton.getGraphic()).setImage(new Image(getClass().getResourceAsStream("/images/video_pause.png")));
            }
        }
    }

    void onHideLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            core.mainController.mediaView.setMediaPlayer(null);
            core.mainController.videoBorderPane.setVisible(false);
            MainController.showLinkedVideo = false;
        }
    }

    void onLinkEditModeAction(ActionEvent actionEvent) {
        editModeAnchorPane.setPrefWidth(core.mainController.editModeCheckBox.isSelected() ? 160 : 0);
        updateLinkPanel();
    }

    public void onAddLinkAction(ActionEvent actionEvent) {
        if (core.mapController.stationInteraction.isFirstInteraction() &&
                core.mapController.stationInteraction.isSecondInteraction() &&
                (core.mapController.stationInteraction.getIDFirstInteraction()
                        == core.mapController.stationInteraction.getIDSecondInteraction())) {
            MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
            if (mediaPlayer == null) return;
            Duration videoCurrentTime = mediaPlayer.getCurrentTime();
            StationIDLink stationSourceIDFirstLink = AggregatorController.aggregation.getStationSourceIDLink(core.mapController.stationInteraction.getIDFirstInteraction());

            linkedVideo.getStationTimeLinks().add(
                    new StationTimeLink(
                            stationSourceIDFirstLink.getProjectName(),
                            stationSourceIDFirstLink.getID(),
                            core.mapController.stationInteraction.getIDFirstInteraction(),
                            (int) videoCurrentTime.toSeconds()));
            updateLinkPanel();

        } else {
            core.mainController.showMessage("SELECT STATION");
        }
    }

    private void updateLinkPanel() {
        videoLinkListView.getItems().clear();
        linkedVideo.getStationTimeLinks().stream().forEach(stationTimeLink -> {
            Label label = new Label();
            String timeFormatted = String.format("%02d:%02d", stationTimeLink.getDuration() / 60, stationTimeLink.getDuration() % 60);
            label.setText(
                    stationTimeLink.getAGGstationID()
                            + " (" + stationTimeLink.getStationID() + ")"
                            + " - " + stationTimeLink.getStationFileName().toUpperCase().replace(".TMLU", "").replace(".TML", "")
                            + " @ " + timeFormatted
            );
            label.setUserData(stationTimeLink);
            videoLinkListView.getItems().add(label);
        });
    }

    public void onRemoveLinkAction(ActionEvent actionEvent) {
        videoLinkListView.getSelectionModel().getSelectedItems().stream().forEach(node -> {
            linkedVideo.getStationTimeLinks().remove(((Node) node).getUserData());
        });
        updateLinkPanel();
    }

    public void onSaveLinkFileAction(ActionEvent actionEvent) {
        String fullPathOutputFile = videoFile.getPath() + ".vlnk";

        try {
            JAXBContext lJAXBContext = JAXBContext.newInstance(LinkedVideo.class);
            Marshaller lJAXBMarshaller = lJAXBContext.createMarshaller();
            lJAXBMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            try (FileOutputStream fileOutputStream = new FileOutputStream(fullPathOutputFile)) {
                lJAXBMarshaller.marshal(linkedVideo, fileOutputStream);
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        } catch (JAXBException jaxbException) {
            Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, jaxbException);
        }

    }

    public void muteVideo(boolean isMuted) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer == null) return;
        mediaPlayer.setMute(isMuted);
    }

    private EventHandler<MouseEvent> onLinkVideoStationMouseClicked() {
        return event -> {
            seekLinkStation((Node) event.getSource());
            event.consume();
        };
    }

    private void seekLinkStation(Node linkStation) {
        final int IDStation = Common.getIdStation(linkStation);
        linkedVideo.getStationTimeLinks().stream()
                .filter(stationTimeLink -> stationTimeLink.getAGGstationID() == IDStation)
                .findFirst()
                .ifPresent(stationTimeLink -> {
                    Duration duration = Duration.seconds(stationTimeLink.getDuration());
                    core.mainController.mediaView.getMediaPlayer().seek(duration);
                    positionMapVideoCursor(duration);
                    // position 3D cursor when the video is playing
                    core.map3DController.position3DMapVideoCursor(duration);
                    MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
                    if (mediaPlayer != null) {
                        videoProgressProperty.set(stationTimeLink.getDuration() / mediaPlayer.getTotalDuration().toSeconds());
                    }
                });
    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseEntered() {
        return event -> ((Circle) event.getSource()).setFill(Color.YELLOW);
    }

    private EventHandler<? super MouseEvent> onLinkVideoStationMouseExited() {
        return event -> {
            ((Circle) event.getSource()).setFill(Color.TRANSPARENT);
        };
    }

    public void onPreviousStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer == null) return;
        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink stationTimeLink = linkedVideo.getPreviousStation(currentTime);
        if (stationTimeLink != null && stationTimeLink.getDuration() == currentTime.toSeconds()) {
            Duration previousDuration = currentTime.subtract(Duration.seconds(1));
            stationTimeLink = linkedVideo.getPreviousStation(previousDuration);
        }
        if (stationTimeLink != null) {
            Duration duration = Duration.seconds(stationTimeLink.getDuration());
            mediaPlayer.seek(duration);
        }
    }

    public void onNextStationLinkedVideo(ActionEvent actionEvent) {
        MediaPlayer mediaPlayer = core.mainController.mediaView.getMediaPlayer();
        if (mediaPlayer == null) return;
        Duration currentTime = mediaPlayer.getCurrentTime();
        StationTimeLink stationTimeLink = linkedVideo.getNextStation(currentTime);
        if (stationTimeLink != null && stationTimeLink.getDuration() == currentTime.toSeconds()) {
            Duration nextDuration = currentTime.add(Duration.seconds(1));
            stationTimeLink = linkedVideo.getNextStation(nextDuration);
        }
        if (stationTimeLink != null) {
            Duration duration = Duration.seconds(stationTimeLink.getDuration());
            mediaPlayer.seek(duration);
        }
    }

    /**
     * Show selection rectangle context menu.
     *
     * @param selectionRectangleContextMenu The context menu.
     * @param selectionRectangle            The selection rectangle (a spline).
     * @param contextMenuEvent              the current context menu event.
     */
    private static void showSelectionRectangleContextMenu(ContextMenu selectionRectangleContextMenu, Element selectionRectangle, ContextMenuEvent contextMenuEvent) {
        selectionRectangleContextMenu.show(selectionRectangle.getMainNode(), contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
    }

    /**
     * Simplify selected splines.
     *
     * @param actionEvent The current action event
     */
    private void simplifySelectedSplines(ActionEvent actionEvent) {
        core.mainController.createUndo("Simplify Spline");
        core.mainCaveFile.getSplineElements().stream().filter(Element::isSelected).forEach(splineElement -> {
            simplifySpline(splineElement);
            updateDisplayedSplineElement(splineElement);
        });
    }

    /**
     * Show spline context menu.
     *
     * @param linkSplineContextMenu The context menu.
     * @param linkSpline            the current spline.
     * @param contextMenuEvent      the current context menu event.
     */
    private static void showSplineContextMenu(ContextMenu linkSplineContextMenu, SplineElement linkSpline, ContextMenuEvent contextMenuEvent) {
        linkSplineContextMenu.show(linkSpline.getMainNode(), contextMenuEvent.getScreenX(), contextMenuEvent.getScreenY());
    }

    /**
     * Simplify spline from context menu.
     *
     * @param spline      The spline for which to apply the action.
     * @param actionEvent The current action event.
     */
    private void simplifySplineFromMenu(SplineElement spline, ActionEvent actionEvent) {
        core.mainController.createUndo("Simplify Spline");
        simplifySpline(spline);
        updateDisplayedSplineElement(spline);
    }

    /**
     * Toggle spline's closed property from context menu.
     *
     * @param spline      The spline for which to apply the action.
     * @param actionEvent The current action event.
     */
    private void toggleSplineClosedFromMenu(SplineElement spline, ActionEvent actionEvent) {
        core.mainController.createUndo("Closing Element");
        spline.setClosed(!spline.isClosed());
        spline.updateMainNode();
    }

    /**
     * Do whatever required when the map pane main size changes.
     *
     * @param observable The concerned property.
     * @param oldValue   last value
     * @param newValue   new value
     */
    private void onMainMapPaneSizeChanged(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        displayBackground();
        displayGrid();
        repositionMapAnnexePanes();
        mainMapPane.setClip(new Rectangle(0.0, 0.0, mainMapPane.getWidth(), mainMapPane.getHeight()));
    }

    /**
     * Unload all the satellite images of the images group node.
     *
     * @param satelliteImageViewGroup The group that contains the satellite images
     * @param actionEvent             The current action event
     */
    private static void unloadSatelliteImages(Group satelliteImageViewGroup, ActionEvent actionEvent) {
        satelliteImageViewGroup.getChildren().forEach(image -> ((SatelliteImageView) image).unLoad());
        actionEvent.consume();
    }

    /**
     * Store the chosen satellite image provider and rebuild the satellite image sets when the cave file has data.
     *
     * @param observable                        Property to monitor
     * @param oldValue                          the last value
     * @param satelliteImageProviderFromMapMenu the satellite image provider
     */
    private void onSatelliteProviderChanged(ObservableValue<? extends String> observable, String oldValue, String satelliteImageProviderFromMapMenu) {
        core.settings.satelliteImageProvider = satelliteImageProviderFromMapMenu;
        if (core.mainCaveFile.hasData()) {
            final SatelliteImageProvider satelliteImageProvider = SatelliteImageProvider.valueOf(satelliteImageProviderFromMapMenu);
            builder.startBuildSatelliteImageSetsTask(satelliteImageProvider);
        }
    }

    /**
     * Mouse exit station action.
     *
     * @param mouseEvent The current mouse event
     */
    private static void onStationMouseExited(MouseEvent mouseEvent) {
        // don't remove selection highlight effect if station is selected
        if (!((Node) mouseEvent.getSource()).getId().contains(MapElementType.SELECTED.name())) {
            ((Node) mouseEvent.getSource()).setEffect(null);
        }
    }

    /**
     * Mouse enter station action.
     *
     * @param mouseEvent The MouseEvent
     */
    private static void onStationMouseEntered(MouseEvent mouseEvent) {
        ColorAdjust colorAdjust = new ColorAdjust();
        colorAdjust.setHue(-1.0);
        ((Node) mouseEvent.getSource()).setEffect(colorAdjust);
    }

    /**
     * Mouse is clicked on station action.
     *
     * @param mouseEvent The MouseEvent
     */
    private void onStationMouseClicked(MouseEvent mouseEvent) {
        if (mouseEvent.isControlDown()) {
            selectStation((Node) mouseEvent.getSource());
            mouseEvent.consume();
            return;
        }

        core.actionPaneController.updateActionPane(mouseEvent);
        mouseEvent.consume();
    }

    /**
     * Method called when zoom animation is finished.
     *
     * @param actionEvent The current action event
     */
    private void onZoomAnimationFinished(ActionEvent actionEvent) {

        //only resize nodes on the last animation
        if (actionEvent.getSource().hashCode() == lastAnimationHash.get()) {

            Platform.runLater(() -> {
                if (Constant.PROFILING_CORE) Profiling.startClock("zoomMapFinished");
                resizeNodes();
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeNodes");
                resizeElementNodes();
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "resizeElementNodes");
                updateDisplayedInteractiveElement(true);
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "updateDisplayedInteractiveElement");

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
                if (Constant.PROFILING_CORE) Profiling.getClock("zoomMapFinished", "OtherDisplays");
            });
        }



        actionEvent.consume();
    }

    /**
     * Event handler triggering when user use the mouse scrolling wheel.
     *
     * @param scrollEvent The current scroll event
     */
    private void onScrollMap(ScrollEvent scrollEvent) {
        scrollEvent.consume();
        if (core.settings.isPenMode()) {
            return;
        }

        if (scrollEvent.getDeltaY() == 0.0) {
            return;
        }

        double scaleFactor = scrollEvent.getDeltaY() > 0.0 ? SCROLL_UP_ZOOM_FACTOR : SCROLL_DOWN_ZOOM_FACTOR;
        zoomMap(scaleFactor, scrollEvent.getX(), scrollEvent.getY());
    }

    private void onTriggerElementDisplay(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            try {
                displayElements();
            } finally {
                LinkProperties.setDisplayElementsTrigger(false);
            }
        }
    }

    private void onResetSelectedElementDisplayGroup(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            try {
                resetSelectedElementDisplayGroup();
            } finally {
                LinkProperties.setResetSelectedElementsDisplayGroupTrigger(false);
            }
        }
    }

    private void onUpdateSelectedElements(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            updateDisplaySelectedElements();
            LinkProperties.setUpdateDisplySelectedElementsTrigger(false);
        }
    }

    private void onSatImageInfoChanged(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
        onUpdateSatImageInfo(newValue);
    }

    /**
     * Zoom the 2D map to the value of the zoom slider.
     *
     * @param actionEvent The current action event.
     */
    private void onZoomSliderAction(ActionEvent actionEvent) {
        zoomFromSliderValue();
    }

}
