package com.garribex.ariane.controller;

import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.EditMode;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.ariane.controller.utils.StationInteraction;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import javafx.animation.Animation;
import javafx.animation.StrokeTransition;
import javafx.animation.Transition;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.text.Font;
import javafx.scene.text.FontSmoothingType;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

public final class MapController implements Initializable {
  final StationInteraction stationInteraction = new StationInteraction();
  private final Paint ANNOTATIONCOLOR = Color.CYAN;
  private final Color COLORLOOPOVERLAY = Color.SEASHELL;
  private final StrokeLineJoin STROKELINEJOIN = StrokeLineJoin.ROUND;
  private final ArrayList<Transition> animationList = new ArrayList<>();
  private final BuilderContext builder = BuilderContext.getInstance();
  private final CoreContext core = CoreContext.getInstance();
  private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
  private final SingleLock displaySectionLock = new SingleLock();
  @FXML
  Pane drawPane;
  @FXML
  Pane mainMapPane;
  private Group satelliteImageGroup = new Group();
  @FXML
  private Text locationText;
  private double displayScale = 1.0;
  private Group stationGroup = new Group();
  private Group linesGroup = new Group();
  private Group dataGroup = new Group();
  private Group sectionGroup = new Group();

  //  --------------------------------------------------------- EDIT Mode Property
  private EditMode currentEditMode = EditMode.STICK;

  /*
    Loops
   */
  void displayLoops() {
    //    Clear old Loops
    linesGroup.getChildren().removeIf(magicIcon -> magicIcon.getId() != null && magicIcon.getId().contains(MapElementType.LOOP.name()));

    ArrayList<LineColored> list = new ArrayList<>();
    core.loopController.listWaySelectedLoops.forEach(loop -> loop.pathShots.forEach(section ->
        list.add(
            new LineColored(section.inStation.IDStation,
                String.valueOf(loop.ID),
                new Point2D(section.inStation.position.getX(), section.inStation.position.getY()),
                new Point2D(section.outStation.position.getX(), section.outStation.position.getY()),
                COLORLOOPOVERLAY,
                section.inStation.position.getZ(), section.outStation.position.getZ(),
                core.mainCaveFile.findStartOfStation(section.inStation.IDStation)))));

    //    Draw the loop overlay lines
    placeLines(list, core.settings.getStrokeThicknessLine() * 1.3, Color.TRANSPARENT, MapElementType.LINE.name() + MapElementType.LOOP.name());

    //    Start animation on the loop lines
    linesGroup.getChildren().filtered(node -> node.getId() != null && node.getId().contains(MapElementType.LINE.name() + MapElementType.LOOP.name()))
        .forEach(this::animateLine);
  }

  /*
      DISPLAY SECTION
     */
  void displaySection() {
    if (core.mainCaveFile.hasData() && displaySectionLock.tryLock()) {
      drawTaskCounter.incrementAndGet();

      //Clean up current data on the display
      resetSectionDisplayGroup();
      startDisplayTask(b -> {
        if (core.settings.showSection) {
          if (Constant.PROFILING_CORE)
            Profiling.startClock("displaySectionTask");

          final var autoHideFactorSection = getAutoHideFactorSection();
          core.mainCaveFile.getListStation()
                  .stream().filter(station -> core.filterArray.get(station.IDStation))
                  .collect(Collectors.groupingBy(station -> SurveyData.getSectionNameWithoutTags(station.section)))
                  .forEach((s, list) -> {
                    if (list.get(0).IDStation % autoHideFactorSection == 0) {
                      placeSection(s,
                              SurveyData.getSectionTaggedElement("<SectionDescription>", "</SectionDescription>", list.get(0).section),
                              list);
                    }
                  });
          if (Constant.PROFILING_CORE)
            Profiling.getClock("displaySectionTask", "end");
        }
      }, displaySectionLock, sectionGroup, 9);
    }
  }

  private void placeSection(final String sectionName, final String sectionDescription, final List<Station> stationList) {
    //Place sectionName on screen
    final double px, py;
    px = stationList.stream().mapToDouble(value -> getDisplayCoordinates(value).getX()).average().orElse(0);
    py = stationList.stream().mapToDouble(value -> getDisplayCoordinates(value).getY()).average().orElse(0);
    final Text station = new Text(sectionName);
    Font fontData = new Font(core.settings.fontType, core.settings.fontSizeSection);

    station.setUnderline(true);
    station.setFont(fontData);
    Translate translate = new Translate();
    translate.setX(px - core.settings.getStationRadius() / displayScale);
    translate.setY(py - core.settings.getStationRadius() / displayScale);
    station.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : stationList.get(0).color);
    Scale scale = new Scale();
    scale.setPivotX(station.getX());
    scale.setPivotY(station.getY());
    scale.setX(1 / displayScale);
    scale.setY(1 / displayScale);
    station.getTransforms().add(translate);
    station.getTransforms().add(scale);
    station.setId(MapElementType.SECTION.name());
    addSectionTextToGroup(station);

    if (!sectionDescription.isBlank()) {
      final Text descriptionText = new Text(sectionDescription);
      Font fontDescription = new Font(core.settings.fontType, core.settings.fontSizeSection * 0.75);

      descriptionText.setFont(fontDescription);
      descriptionText.setWrappingWidth(core.settings.fontSizeSection * 20);
      Translate sectionDescriptionTranslate = new Translate();
      sectionDescriptionTranslate.setX(px - core.settings.getStationRadius() / displayScale);
      sectionDescriptionTranslate.setY((py - core.settings.getStationRadius() / displayScale) + (core.settings.fontSizeSection / displayScale));
      descriptionText.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : stationList.get(0).color);
      Scale sectionDescriptionScale = new Scale();
      sectionDescriptionScale.setPivotX(descriptionText.getX());
      sectionDescriptionScale.setPivotY(descriptionText.getY());
      sectionDescriptionScale.setX(1 / displayScale);
      sectionDescriptionScale.setY(1 / displayScale);
      descriptionText.getTransforms().add(sectionDescriptionTranslate);
      descriptionText.getTransforms().add(sectionDescriptionScale);
      descriptionText.setId(MapElementType.SECTION.name());
      addSectionTextToGroup(descriptionText);
    }
  }

  private synchronized void addSectionTextToGroup(Text sectionText) {
    if(!sectionGroup.getChildren().contains(sectionText))
      sectionGroup.getChildren().add(sectionText);
  }

  /**
     * BACKGROUNDS
   * Main map colored or satellite-image background
     */
    void displayBackground() {
        if (!core.settings.showSatelliteImagery) {
            mainMapPane.setStyle("-fx-background-color: " + Utils.encodeWebColor(core.settings.backgroundColor));
            satelliteImageGroup.setVisible(false);
        } else {
      mainMapPane.setStyle("");
            satelliteImageGroup.setVisible(true);
        }
  }

  /*
      LINES
   */
  private void animateLine(final Node node) {
    StrokeTransition neonTransition = new StrokeTransition(
        Duration.seconds(0.5),
        (Polyline) node,
        Color.YELLOW,
        Color.BLACK
    );
    neonTransition.setCycleCount(Animation.INDEFINITE);
    neonTransition.setAutoReverse(true);
    neonTransition.play();
  }

  //    Synchronise Animation
  private void synchronizeStationAnimation() {
    animationList.forEach(e -> e.jumpTo(Duration.ZERO));
  }

  //    Stop Animation
  void deleteStationAnimation() {
    animationList.forEach(a -> {
          a.jumpTo(Duration.ZERO);
          a.stop();
        }
    );
    stationGroup.getChildren().filtered(magicIcon -> magicIcon.getId() != null && magicIcon.getId().contains(MapElementType.SELECTED.name()))
        .forEach(neo -> neo.setEffect(null));
  }

  //DISPLAY ANNOTATIONS
  public void displayAnnotation() {
    dataGroup.getChildren().removeIf(magicIcon -> magicIcon.getId() != null && magicIcon.getId().contains(MapElementType.ANNOTATION.name()));
    if (core.settings.showAnnotation)
      core.mainCaveFile.getListAnnotation()
          .forEach(eachE -> {
                if ((eachE.getAttachStationA() != -1 && core.filterArray.get(eachE.getAttachStationA())) ||
                    (eachE.getAttachStationB() != -1 && core.filterArray.get(eachE.getAttachStationB())))
                  placeAnnotation(eachE);
              }
     );
  }

  private void placeAnnotation(final Annotation annotation) {
    switch (annotation.getType()) {
    /*
      Annotation LINKED TO TWO STATIONS PART
     */
      case LINKEDTOTWOSTATION -> {
        if (!core.mainCaveFile.getListStation().stream().noneMatch(station -> station.IDStation == annotation.getAttachStationA()) &&
            !core.mainCaveFile.getListStation().stream().noneMatch(station -> station.IDStation == annotation.getAttachStationB())) {
          final Point2D positionAnnotationStationA = getDisplayCoordinates(annotation.getAttachStationA()),
              positionAnnotationStationB = getDisplayCoordinates(annotation.getAttachStationB());
          final Point2D middleStation = positionAnnotationStationA.midpoint(positionAnnotationStationB);
          //      Multiple annotation at line management
          final var indexAnnotationLine = core.mainCaveFile.getListAnnotation().stream().filter(annotationFiltered -> annotationFiltered.getAttachStationA() == annotation.getAttachStationA() && annotationFiltered.getAttachStationB() == annotation.getAttachStationB())
              .collect(Collectors.toList()).indexOf(annotation);

          //Place Annotation @middleStation
          Point2D sectionMiddlePoint = middleStation;
          final StringBuilder stringBuilder = new StringBuilder();
          for (int index = 0; index < indexAnnotationLine; index++) {
            stringBuilder.append("\n");
          }
          stringBuilder.append(annotation.getMessage());
          final Text station = new Text(stringBuilder.toString());
          station.setX(sectionMiddlePoint.getX());
          station.setY(sectionMiddlePoint.getY());
          Font fontData = new Font(core.settings.fontType, core.settings.getFontSize());
          station.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
          station.setFontSmoothingType(FontSmoothingType.LCD);
          station.setFont(fontData);
          Scale scale = new Scale();
          scale.setPivotX(station.getX());
          scale.setPivotY(station.getY());
          scale.setX(1 / displayScale);
          scale.setY(1 / displayScale);
          station.getTransforms().add(scale);
          station.setId(MapElementType.DATA.name() + MapElementType.ANNOTATION.name());
          station.setFocusTraversable(false);
          station.setManaged(false);
          station.setMouseTransparent(true);

          Utils.nodeFadeFromToFast(station, 0d, 1d);

          dataGroup.getChildren().add(station);

          //Line between points
          final Polyline lineAnnotation = new Polyline(positionAnnotationStationA.getX(), positionAnnotationStationA.getY(), positionAnnotationStationB.getX(), positionAnnotationStationB.getY());
          if (core.settings.isUniColorMode()) {
            lineAnnotation.setStroke(core.settings.uniColor);
          } else {
            lineAnnotation.setStroke(ANNOTATIONCOLOR);
          }
          lineAnnotation.setStrokeWidth(core.settings.getStrokeThicknessLine() / 2. / displayScale);
          lineAnnotation.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);
          lineAnnotation.setStrokeLineJoin(STROKELINEJOIN);
          lineAnnotation.setFocusTraversable(false);
          lineAnnotation.setManaged(false);
          lineAnnotation.setMouseTransparent(true);
          lineAnnotation.setId(MapElementType.LINE.name() + MapElementType.DATA.name() + MapElementType.ANNOTATION.name());
          dataGroup.getChildren().add(lineAnnotation);
        }
      }
      case DENSITYGRAPH -> {
        if (core.mainCaveFile.getListStation().stream().noneMatch(station1 -> station1.IDStation == annotation.getAttachStationA()))
          return;
        placeDensityGraph(annotation.getAttachedDensityGraph(), annotation.getAttachStationA());
      }
      default -> {
      }
    }
  }

  //LOOP ERRORS
  private void displayLoopErrors(final int autoHideFactor) {
    if (core.settings.showLoopError)
      core.mainCaveFile.listLoop
          .stream()
          .filter(f -> core.filterArray.get(f.IDfrom) &&
              core.filterArray.get(f.IDto) &&
              f.IDStation % autoHideFactor == 0)
          .forEach(this::placeLoopErrorText);
  }

  private void placeLoopErrorText(final Loop loopElement) {
    if (core.settings.showData) {
      final Text station = new Text("Err=" + Utils.roundTo2Decimal(loopElement.errorPercent) + "%");
      Point2D middleStation = getDisplayCoordinates(loopElement.IDfrom).midpoint(getDisplayCoordinates(loopElement.IDto));
      station.setX(middleStation.getX());
      station.setY(middleStation.getY());
      Font fontData = new Font(core.settings.fontType, core.settings.getFontSize());
      station.setFill(core.settings.isUniColorMode() ? core.settings.uniColor : core.settings.textColor);
      station.setFontSmoothingType(FontSmoothingType.LCD);
      station.setFont(fontData);
      Scale scale = new Scale();
      scale.setPivotX(station.getX());
      scale.setPivotY(station.getY());
      scale.setX(1 / displayScale);
      scale.setY(1 / displayScale);
      station.getTransforms().add(scale);
      station.setId(MapElementType.DATA.name() + MapElementType.LCERROR.name());
      station.setFocusTraversable(false);
      station.setManaged(false);
      station.setMouseTransparent(true);
      dataGroup.getChildren().add(station);
    }
  }

  @SuppressWarnings("SameParameterValue")
  private void placeLines(final ArrayList<LineColored> linesToDraw, final double lineThickness, final Color lineColor, final String tagID) {
    final CaveFile caveFile = new CaveFile();

    caveFile.setSurveyData(core.mainCaveFile.getSurveyData());
    caveFile.setUnit(core.mainCaveFile.getUnit());
    caveFile.setSectionfastData(linesToDraw);
    caveFile.stationGeolocation = core.mainCaveFile.stationGeolocation;
    caveFile.firstStartLocation = core.mainCaveFile.getFirstStartLocation();

    placeLines(caveFile, lineThickness, lineColor, tagID);
  }

  /*
    GENERIC METHODS ----------------------------------------------------------
   */
  private int getAutoHideFactor() {
    int autoHideFactor = 1;
    if (core.mainCaveFile.getSurveyData().size() <= 20)
      return autoHideFactor;

    double surfaceData = calculateSampleDataTextSurface();
    double numberData = core.mainCaveFile.getListStation().stream()
        .filter(station -> core.filterArray.get(station.IDStation) && isStationInDisplayedArea(station)).count();

    //If only EOL & LOOP displayed
    if (!(core.settings.showAnnotation || core.settings.showNameID || core.settings.showAzimut || core.settings.showComment || core.settings.showDepth || core.settings.showLength) &&
        (core.settings.showEOLDistance || core.settings.showLoopError)) {
      numberData = core.mainCaveFile.getListStation().stream()
          .filter(station -> core.filterArray.get(station.IDStation) && isStationInDisplayedArea(station) && core.settings.showEOLDistance &&
              core.mainCaveFile.getListEndStations().contains(station.IDStation)).count();
      if (core.settings.showLoopError)
        numberData += core.mainCaveFile.listLoop.size();
      surfaceData = calculateSampleDataTextSingleLineSurface();
    }

    double mapAreaView = Math.min(mainMapPane.getWidth() * mainMapPane.getHeight(), getAreaOfMapInScreen());
    double surfaceAllText = (surfaceData * numberData);
    if (core.settings.isAutoHideText() && surfaceAllText > (mapAreaView * 0.5d))
      autoHideFactor = (int) Math.ceil((surfaceAllText / (mapAreaView * 0.5d)));
    return autoHideFactor;
  }

  private int getAutoHideFactorSection() {
    int autoHideFactor = 1;
    if (core.mainCaveFile.getSurveyData().size() <= 20)
      return autoHideFactor;

    double surfaceData = calculateSampleDataTextSurfaceSection();
    double numberData = core.mainCaveFile.getListStation().stream()
        .filter(station -> core.filterArray.get(station.IDStation) && isStationInDisplayedArea(station))
        .map(station -> station.section).distinct().count();

    double mapAreaView = Math.min(mainMapPane.getWidth() * mainMapPane.getHeight(), getAreaOfMapInScreen());
    double surfaceAllText = (surfaceData * numberData);
    if (core.settings.isAutoHideText() && surfaceAllText > (mapAreaView * 0.5d))
      autoHideFactor = (int) Math.ceil((surfaceAllText / (mapAreaView * 0.5d)));
    return autoHideFactor;
  }

  private double calculateSampleDataTextSurface() {
    final Text tmpText = new Text("xxxxxxxxxxxx\nxxxxxxxxxxx\nxxxxxxxxxxxx");
    tmpText.setFont(new javafx.scene.text.Font(core.settings.getFontSize()));
    return (tmpText.getLayoutBounds().getWidth() * tmpText.getLayoutBounds().getHeight());
  }

  private double calculateSampleDataTextSingleLineSurface() {
    final Text tmpText = new Text("xxxxxxxxxxxx");
    tmpText.setFont(new javafx.scene.text.Font(core.settings.getFontSize()));
    return (tmpText.getLayoutBounds().getWidth() * tmpText.getLayoutBounds().getHeight());
  }

  private double calculateSampleDataTextSurfaceSection() {
    final Text tmpText = new Text("XXXXXXXXXXXXXXXXXXXXX");
    tmpText.setFont(new javafx.scene.text.Font(core.settings.fontSizeSection));
    return (tmpText.getLayoutBounds().getWidth() * tmpText.getLayoutBounds().getHeight());
  }

  private EventHandler<MouseEvent> onStationMouseClicked() {
    return mouseEvent -> _lambda$onStationMouseClicked$124(mouseEvent);
  }

  private EventHandler<? super MouseEvent> onStationMouseEntered() {
    return handler -> _lambda$onStationMouseEntered$125(handler);
  }

  private EventHandler<? super MouseEvent> onStationMouseExited() {
    return handler -> _lambda$onStationMouseExited$126(handler);
  }

  /*
    MOUSE EVENTS
   */
  @FXML
  private void onMainMapPaneMouseMoved(MouseEvent mouseEvent) {
    switch (currentEditMode) {
      case STICK:
        if (stationInteraction.isFirstInteraction() && !stationInteraction.isSecondInteraction()) {
          //        Curve
          if (core.isReadyForDisplay) {
            placeInteractionCurve(mouseEvent);
            //        Indicate approx. distance
            indicateDistanceInfo(mouseEvent);
          }
        } else if (core.isReadyForDisplay) {
          displayMouseCoordinates(mouseEvent);
        }
        break;
      case CARTO:
        if (getCurrentToolType() == ToolType.SPLINE) {
          if (mouseEvent.isShiftDown()) {
            core.mapController.setMapCursor(core.cartoToolController.imageSplineRedrawCursor);
          } else {
            core.mapController.setMapCursor(core.cartoToolController.splineTool.getCursor());
          }
        }
        break;
      default:
        break;
    }

  }

  private void displayMouseCoordinates(final MouseEvent mouseEvent) {
    final Point2D originInApplicationCoordinate = drawPane.sceneToLocal(new Point2D(mouseEvent.getSceneX(), mouseEvent.getSceneY()));
    final Location mapCoordinate = getLocationFromDisplayCoordinates(originInApplicationCoordinate);
    locationText.setText(" " + String.format("%.6f", mapCoordinate.getLatitude()) + " : " + String.format("%.6f", mapCoordinate.getLongitude()));
  }

  private void indicateDistanceInfo(MouseEvent mouseEvent) {
    final Point2D firstStationPosition = stationInteraction.getPositionFirstStation();
    Point2D controlPoint = drawPane.parentToLocal(mouseEvent.getX(), mouseEvent.getY());
    locationText.setText(" d=" + String.format("%.2f", firstStationPosition.distance(controlPoint)));
  }

  private void placeInteractionCurve(MouseEvent mouseEvent) {
    //Remove old
    drawPane.getChildren().removeIf(rectangle -> rectangle.getId() != null && rectangle.getId().contains(MapElementType.INTERACTIONCURVE.name()));
    QuadCurve curve = new QuadCurve();
    final Point2D firstStationPosition = stationInteraction.getPositionFirstStation();
    Point2D controlPoint = drawPane.parentToLocal(mouseEvent.getX(), mouseEvent.getY());
    Point2D curveControlPoint = new Point2D(-0.2 * controlPoint.subtract(firstStationPosition).getY(), 0.2 * controlPoint.subtract(firstStationPosition).getX());
    Point2D curveControlPointComputed = firstStationPosition.midpoint(controlPoint).add(curveControlPoint);
    curve.setStartX(firstStationPosition.getX());
    curve.setStartY(firstStationPosition.getY());
    curve.setControlX(curveControlPointComputed.getX());
    curve.setControlY(curveControlPointComputed.getY());
    curve.setEndX(controlPoint.getX());
    curve.setEndY(controlPoint.getY());
    curve.setStroke(Color.YELLOW);
    curve.getStrokeDashArray().addAll(5d / displayScale, 5d / displayScale, 10d / displayScale);
    curve.setFill(Color.TRANSPARENT);
    curve.setId(MapElementType.INTERACTIONCURVE.name());
    curve.setMouseTransparent(true);
    curve.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
    curve.setUserData((Integer) 20);
    addNodeToDrawPane(curve);
    }

}
