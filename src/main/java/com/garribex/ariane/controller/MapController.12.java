package com.garribex.ariane.controller;
import com.garribex.ariane.CoreContext;
import com.garribex.ariane.controller.utils.MapElementType;
import com.garribex.ariane.controller.utils.MapLineType;
import com.garribex.ariane.controller.utils.SingleLock;
import com.garribex.cavelib.carto.Constraint;
import com.garribex.cavelib.carto.Element;
import com.garribex.cavelib.carto.ElementType;
import com.garribex.cavelib.carto.LinkPoint;
import com.garribex.cavelib.carto.LinkedSurfaceElement;
import com.garribex.cavelib.carto.Magnet;
import com.garribex.cavelib.carto.SplineElement;
import com.garribex.cavelib.carto.Style;
import com.garribex.cavelib.carto.Styles;
import com.garribex.cavelib.component.Station;
import com.garribex.types.Constant;
import com.garribex.types.ToolType;
import com.garribex.types.tools.Profiling;
import com.garribex.types.tools.Utils;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;

public final class MapController implements Initializable
{

    private final CoreContext core = CoreContext.getInstance();
    
    // locks to ensure the display functions will not be running simultaneously
    private final SingleLock displayLinesLock = new SingleLock();
    private final SingleLock displayStationLock = new SingleLock();
    
    
    private final AtomicInteger drawTaskCounter = new AtomicInteger(0);
    
    // default style applied to Carto geometrical element
    private final Style defaultCartoStyle = new Style();
    

    
    private final Group elementGroup    = new Group(); // group of geometrical element 
    
    public double rangeLowDepthLevel,rangeHighDepthLevel;
    
    
    public Label titleLabel;
    

    @FXML
    Pane thresholdPane;

    double thresholdDepthLevel =0;
            
    double relativePositionMinX;
    double relativePositionMinY;

    
    private Optional<Element> tempoElement = Optional.empty();

    private MapLineType mapLineType;
    
    @FXML
    private StackPane depthscalestackpane;
    
    @FXML
    private Label thColorMaxLabel;

    @FXML
    private Label thColorMinLabel;

    @FXML
    private Label thColorLevelLabel;
    @FXML
    private Label thColorLowLevelLabel;
    @FXML
    private Label thColorHighLevelLabel;

    @FXML
    private Rectangle thLevelRectangle;
    @FXML
    private Rectangle thRangeRectangle;

    @FXML
    private Rectangle thScaleRectangle;
    
    
    private double displayScale =1.0; // global value used to compute the node scale

    private Group stationGroup   =  new Group();
    private Group linesGroup     =  new Group();
    
    
    ////////////////////////////////////////////////////////////
    ////// carto map
    
    private void clickCartoMap(MouseEvent event){
        // with the linked surface tool, a click on a magnet or a link point adds its grip
        // to the linked surface being drawn



        if( event.getButton() == MouseButton.PRIMARY &&  getCurrentToolType()== ToolType.LINKEDSURFACE){

            Node node = (Node) event.getTarget();
            Integer pointID = -1;


            if (node.getUserData()!=null){
                if (node.getUserData().getClass().equals(Magnet.class)) {
                    pointID = ((Magnet) node.getUserData()).getParent().getID();
                }
            }
            if(node.getUserData()!=null){

                if (node.getUserData().getClass().equals(LinkPoint.class)) {
                    pointID = ((LinkPoint) node.getUserData()).getLinkedGripID();
                }
            }

            if (pointID!=-1){
                if (tempoElement.isEmpty()) {
                    LinkedSurfaceElement element = new LinkedSurfaceElement();
                    element.setStyle(core.styleBarController.getCurrentStyle().orElse(Styles.DEFAULTSURFACE));
                    element.getLinkIDList().add(pointID);
                    tempoElement = Optional.of(element);

                    displayLinkedSurfaceElementTempo();
                }
                else {
                    // if the point is not already in the list, add it.
                    // if the point is already in the list, and is different from the first point of the list , then remove the point.

                    if (  ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().contains(pointID) && ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().indexOf(pointID)>0  ){
                        ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().remove(pointID);
                    }else{
                        ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList().add(pointID);
                    }


                    // if the first point is the same as the last clicked point AND the list has at least two points ,
                    // close the loop
                    ArrayList<Integer> pointIDList = ((LinkedSurfaceElement) tempoElement.get()).getLinkIDList();
                    Integer firstPointID = pointIDList.get(0);
                    Integer lastPointID = pointIDList.get(pointIDList.size() -1 );
                    if ( firstPointID.equals(lastPointID) && pointIDList.size() > 1){
                        tempoElement.ifPresent(e -> {
                            LinkedSurfaceElement element = (LinkedSurfaceElement) e;
                            element.setType(ElementType.LINKEDSURFACE);
                            element.setStyle(core.styleBarController.getCurrentStyle().orElse(defaultCartoStyle));
                            element.unSelect();
                            resetTempoElement();
                            addElement(element);
                        });
                    }else{
                        displayLinkedSurfaceElementTempo();
                    }

                    }
                }
            }
    }



    private void updateDisplayedSplineElement(SplineElement element){
        if(Constant.PROFILING_CORE)Profiling.startClock("updateDisplayedSplineElement");
        elementGroup.getChildren().removeAll(element.getNodes());
        if(Constant.PROFILING_CORE)Profiling.getClock("updateDisplayedSplineElement","removeAll");

        displaySplineElement(element);
        if(Constant.PROFILING_CORE)Profiling.getClock("updateDisplayedSplineElement","displaySplineElement");

        updateDisplayedInteractiveElement(true);


        // update all constraint linked to this spline
        core.mainCaveFile.getConstraints().stream()
                .filter(c ->  element.getIDs().contains(c.targetGrip.getID()) )
                .forEach(Constraint::updateMainNode);

        // update all linked_surface element
        core.mainCaveFile.getLinkedSurfaceElements().forEach(mse -> {
            if (element.getSplineGrips().stream()
                    .map(Element::getID)
                    .anyMatch(n -> mse.getLinkIDList().contains(n))){
                mse.buildSplineGrips(core.mainCaveFile.getSplineElements());
                mse.updateMainNode();
            }
        });

        if(Constant.PROFILING_CORE)Profiling.getClock("updateDisplayedSplineElement","finished");
    }

    ////////////////////////////////////////////////////////////////
    // Display colored lines Group : Threshold
    ////////////////////////////////////////////////////////////////
  
     
    void displayLinesColoredWithDepthThreshold(){

       if (!core.mainCaveFile.hasData()) return;

       if (!displayLinesLock.tryLock()) return;
       if (!displayStationLock.tryLock()){
           displayLinesLock.unlock();
           return;
       }


       drawTaskCounter.incrementAndGet();
       resetLineDisplayGroup();
       mapLineType = MapLineType.DEPTH_THRESHOLD;

        depthscalestackpane.setVisible(false);
        thresholdPane.setVisible(true);
       adjustThresholdAndRangePane();
       startDisplayTask((e)->displayLinesColoredWithDepthThresholdAction(),displayLinesLock,linesGroup,5);

   }
    
    private void displayLinesColoredWithDepthThresholdAction( ) {

       if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthThresholdTask");

       stationGroup.getChildren().forEach(p->{
           ((Shape)p).setFill(Utils.interpolateColorThreshold(core.mainCaveFile.getDataArray()[Common.getIdStation(p)].getDepth(), thresholdDepthLevel));
       });
       displayStationLock.unlock();


       core.mainCaveFile.getSectionfastData()
               .parallelStream()
               .filter(d-> core.filterArray.get (d.ID))
               .forEach(d->{
                   Station fromStation, toStation;
                   int idFrom;
                   int idTo   = d.ID;
                   int idFromFast= core.mainCaveFile.getDataArray()[d.ID].getFromID();

                   Optional<Station> toStationOpt = core.mainCaveFile.getListStation().stream()
                           .filter(s->s.IDStation==idTo).findAny();
                   Optional<Station> fromStationOpt = core.mainCaveFile.getListStation().stream()
                           .filter(s->s.IDStation==idFromFast).findAny();

                   // if the data doesn't have "FROM" field, the idFromFast is -1, ignore this data
                   if (idFromFast==-1)return;
                   if (toStationOpt.isPresent()&&fromStationOpt.isPresent()){
                       toStation=toStationOpt.get();
                       fromStation=fromStationOpt.get();
                   }
                   else{
                       return;
                   }

                   idFrom = fromStation.IDStation;

                   if (idFrom != -1 & toStation != null & fromStation != null) {

                       double xFrom = (fromStation.position.getX()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX()) - relativePositionMinX;
                       double yFrom = (fromStation.position.getY()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY()) - relativePositionMinY;
                       double xTo = (toStation.position.getX()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[toStation.IDStart]).getX()) - relativePositionMinX;
                       double yTo = (toStation.position.getY()
                               + core.mainCaveFile.geolocationToMapPaneCoordinates(
                               core.mainCaveFile.getFirstStartLocation(),
                               core.mainCaveFile.stationGeolocation[toStation.IDStart]).getY()) - relativePositionMinY;

                       double radius = Math.sqrt(Math.pow(xFrom - xTo, 2) + Math.pow(yFrom - yTo, 2));
                       Color fromColor = Utils.interpolateColorThreshold(d.depthStart, thresholdDepthLevel);
                       Color toColor = Utils.interpolateColorThreshold(d.depthEnd, thresholdDepthLevel);
                       RadialGradient gradient = new RadialGradient(0, 0, xTo, yTo, radius, false, CycleMethod.NO_CYCLE, new Stop(0, toColor), new Stop(1, fromColor));

                       Line line = new Line(xTo, yTo, xFrom, yFrom);
                       line.setStroke(gradient);
                       line.setFocusTraversable(false);
                       line.setManaged(false);
                       line.setMouseTransparent(true);
                       line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                       line.setOpacity(1.0);
                       line.setId(MapElementType.LINE.name() + MapElementType.BYDEPTH.name());
                       line.setStrokeLineCap(StrokeLineCap.ROUND);
                       addLineToGroup(line);
                   }
               });

       if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByDepthThresholdTask","End");

    }

    /**
     * Adjust the labels and rectangles of the threshold and range pane to the current depth levels.
     * depth min is top, depth max is bottom.
     */
    void adjustThresholdAndRangePane(){
        double depthMax  = core.mapController.getMaxDepth();
        double depthMin  = core.mapController.getMinDepth();
        double depthThresholdLevel  = core.mapController.thresholdDepthLevel ;
        double rangeLowDepthLevel = core.mapController.rangeLowDepthLevel;
        double rangeHighDepthLevel = core.mapController.rangeHighDepthLevel;
        double ratio; // height ratio to be applied to different graphics node



        thColorMaxLabel.setText(String.valueOf(depthMax));
        thColorMinLabel.setText(String.valueOf(depthMin));

        if (mapLineType==MapLineType.DEPTH_THRESHOLD)
        {
            thRangeRectangle.setVisible(false);

            thColorLevelLabel.setVisible(true);
            thColorLowLevelLabel.setVisible(false);
            thColorHighLevelLabel.setVisible( false);

            thColorLevelLabel.setText( String.valueOf(Utils.roundTo1Decimal(core.mapController.thresholdDepthLevel)));

            ratio = (depthThresholdLevel -depthMin) /(depthMax-depthMin);
            thColorLevelLabel.setLayoutY(thScaleRectangle.getLayoutY()+ratio*thScaleRectangle.getHeight() - thColorLevelLabel.getHeight()/2);
            thLevelRectangle.setHeight(thScaleRectangle.getHeight()* ratio);

        }
        else if (mapLineType==MapLineType.DEPTH_RANGE)
        {
            thRangeRectangle.setVisible(true);

            thColorLevelLabel.setVisible(false);
            thColorLowLevelLabel.setVisible(true);
            thColorHighLevelLabel.setVisible(true);

            thColorLowLevelLabel .setText( String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeLowDepthLevel)));
            thColorHighLevelLabel .setText( String.valueOf(Utils.roundTo1Decimal(core.mapController.rangeHighDepthLevel)));

            double ratioMinLevel = (rangeLowDepthLevel -depthMin) /(depthMax-depthMin);
            double ratioMaxLevel = (rangeHighDepthLevel -depthMin) /(depthMax-depthMin);

            thColorLowLevelLabel.setLayoutY(thScaleRectangle.getLayoutY()+ratioMinLevel*thScaleRectangle.getHeight() - thColorLowLevelLabel.getHeight()/2);
            thColorHighLevelLabel.setLayoutY(thScaleRectangle.getLayoutY()+ratioMaxLevel*thScaleRectangle.getHeight() - thColorHighLevelLabel.getHeight()/2);

            thLevelRectangle.setHeight(thScaleRectangle.getHeight()* ratioMinLevel);

            thRangeRectangle.setHeight(thScaleRectangle.getHeight()* (ratioMaxLevel -ratioMinLevel));
            thRangeRectangle.setLayoutY(thScaleRectangle.getLayoutY()+thScaleRectangle.getHeight() * ratioMinLevel);
        }
    }


    
   public void displayLinesColoredWithDepthThresholdNoTask( ) {

       displayLinesColoredWithDepthThresholdAction();
       core.mapController.linesGroup.setUserData(2);
       core.mapController.addNodeToDrawPane(linesGroup);    
   }

   public void showThresholdPane(){
       this.thresholdPane.setVisible(true);
   }


    ////////////////////////////////////////////////////////////////
    // Display lines colored by range threshold Group
    ////////////////////////////////////////////////////////////////
    public void displayLinesColoredWithDepthRangeThreshold( ) {

        if (!core.mainCaveFile.hasData()) return;

        if (!displayLinesLock.tryLock()) return;
        if (!displayStationLock.tryLock()){
            displayLinesLock.unlock();
            return;
        }


        drawTaskCounter.incrementAndGet();
        resetLineDisplayGroup();
        mapLineType = MapLineType.DEPTH_RANGE;

        depthscalestackpane.setVisible(false);
        thresholdPane.setVisible(true);
        adjustThresholdAndRangePane();
        startDisplayTask((e)->displayLinesColoredWithDepthRangeThresholdAction(),displayLinesLock,linesGroup,5);

    }


    private void displayLinesColoredWithDepthRangeThresholdAction( ) {

        if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByDepthRangeThresholdTask");

        stationGroup.getChildren().forEach(p->{
            ((Shape)p).setFill(Utils.interpolateColorRangeThreshold(core.mainCaveFile.getDataArray()[Common.getIdStation(p)].getDepth(), rangeLowDepthLevel,rangeHighDepthLevel));
        });
        displayStationLock.unlock();


        core.mainCaveFile.getSectionfastData()
        .parallelStream()
        .filter(d-> core.filterArray.get (d.ID))
        .forEach(d->{
        Station fromStation, toStation;
        int idFrom;
        int idTo   = d.ID;
        int idFromFast= core.mainCaveFile.getDataArray()[d.ID].getFromID();

        Optional<Station> toStationOpt = core.mainCaveFile.getListStation().stream()
        .filter(s->s.IDStation==idTo).findAny();
        Optional<Station> fromStationOpt = core.mainCaveFile.getListStation().stream()
        .filter(s->s.IDStation==idFromFast).findAny();

            // if the data doesn't have "FROM" field, the idFromFast is -1, ignore this data
        if (idFromFast==-1)return;
        if (toStationOpt.isPresent()&&fromStationOpt.isPresent()){
            toStation=toStationOpt.get();
            fromStation=fromStationOpt.get();
        }
        else{
            return;
        }

        idFrom = fromStation.IDStation;

        if (idFrom != -1 & toStation != null & fromStation != null) {

        double xFrom = (fromStation.position.getX()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX())  - relativePositionMinX;
        double yFrom = (fromStation.position.getY()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY()) - relativePositionMinY;
        double xTo = ( toStation.position.getX()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[toStation.IDStart]).getX()) - relativePositionMinX;
        double yTo =  ( toStation.position.getY()
        + core.mainCaveFile.geolocationToMapPaneCoordinates(
        core.mainCaveFile.getFirstStartLocation(),
        core.mainCaveFile.stationGeolocation[toStation.IDStart]).getY()) - relativePositionMinY;

        double radius = Math.sqrt(Math.pow(xFrom-xTo,2)+Math.pow(yFrom-yTo,2));
        Color fromColor = Utils.interpolateColorRangeThreshold(d.depthStart, rangeLowDepthLevel, rangeHighDepthLevel);
        Color toColor = Utils.interpolateColorRangeThreshold(d.depthEnd, rangeLowDepthLevel, rangeHighDepthLevel);
        RadialGradient gradient = new RadialGradient(0, 0, xTo, yTo, radius, false,CycleMethod.NO_CYCLE,new Stop(0,toColor),new Stop(1,fromColor));

        Line line = new Line(xTo,yTo,xFrom,yFrom);
        line.setStroke(gradient);
        line.setFocusTraversable(false);
        line.setManaged(false);
        line.setMouseTransparent(true);
        line.setStrokeWidth(core.settings.getStrokeThicknessLine()/ displayScale);
        line.setOpacity(1.0);
        line.setId(MapElementType.LINE.name()+ MapElementType.BYDEPTH.name());
        line.setStrokeLineCap(StrokeLineCap.ROUND);
        addLineToGroup(line);
        }
        });

        if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByDepthRangeThresholdTask","End");



    }


    public void setTitle(String text){
       titleLabel.setText(text);
    }

    public void emptyTitle(){
        this.setTitle("");
    }


    ////////////////////////////////////////////////////////////////
    // Display lines colored by date
    ////////////////////////////////////////////////////////////////

    
    public void displayLinesColoredByDate( ) {

        if (!core.mainCaveFile.hasData()) return;

        if (!displayLinesLock.tryLock()) return;
        if (!displayStationLock.tryLock()){
            displayLinesLock.unlock();
            return;
        }

        drawTaskCounter.incrementAndGet();
        resetLineDisplayGroup();
        mapLineType = MapLineType.BY_DATE;


        long minEpochDay = core.mainCaveFile.getSurveyData().stream().mapToLong(data -> LocalDate.parse(data.getDate()).toEpochDay()).min().orElse(0);
        long maxEpochDay = core.mainCaveFile.getSurveyData().stream().mapToLong(data->LocalDate.parse(data.getDate()).toEpochDay()).max().orElse(0);

       startDisplayTask((e)->{
           // display stations
           if (Constant.PROFILING_CORE) Profiling.startClock("displayLinesColoredByRemotenessTask");
           stationGroup.getChildren().forEach(p -> {
               ((Shape) p).setFill(Utils.interpolateColor(LocalDate.parse(core.mainCaveFile.findByID(Common.getIdStation(p)).getDate()).toEpochDay(), minEpochDay, maxEpochDay, (maxEpochDay + minEpochDay) / 2.0));
           });
           displayStationLock.unlock();

           // display lines
           core.mainCaveFile.getSectionfastData()
                   .parallelStream()
                   .filter(d -> core.filterArray.get(d.ID))
                   .forEach(d -> {
                       Station fromStation, toStation;
                       int idFrom;
                       int idTo= d.ID;
                       int idFromFast = core.mainCaveFile.getDataArray()[d.ID].getFromID();

                       Optional<Station> toStationOpt = core.mainCaveFile.getListStation().stream()
                               .filter(s -> s.IDStation == idTo).findAny();
                       Optional<Station> fromStationOpt = core.mainCaveFile.getListStation().stream()
                               .filter(s -> s.IDStation == idFromFast).findAny();

                       // if the data doesn't have "FROM" field, the idFromFast is -1, ignore this data
                       if (idFromFast == -1) return;

                       if (toStationOpt.isPresent() && fromStationOpt.isPresent()) {
                           toStation = toStationOpt.get();
                           fromStation = fromStationOpt.get();
                       } else {
                           return;
                       }

                       idFrom = fromStation.IDStation;

                       if (idFrom != -1) {

                           double xFrom = (fromStation.position.getX()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getX()) - relativePositionMinX;
                           double yFrom = (fromStation.position.getY()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[fromStation.IDStart]).getY()) - relativePositionMinY;
                           double xTo = ( toStation.position.getX()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[toStation.IDStart]).getX()) - relativePositionMinX;
                           double yTo =  ( toStation.position.getY()
                                   + core.mainCaveFile.geolocationToMapPaneCoordinates(
                                   core.mainCaveFile.getFirstStartLocation(),
                                   core.mainCaveFile.stationGeolocation[toStation.IDStart]).getY()) - relativePositionMinY;

                           Line line = new Line(xTo, yTo, xFrom, yFrom);
                           line.setStroke(Utils.interpolateColor(LocalDate.parse( core.mainCaveFile.findFastByID(d.ID).getDate()).toEpochDay(), minEpochDay, maxEpochDay, (maxEpochDay + minEpochDay) / 2.0));
                           line.setFocusTraversable(false);
                           line.setManaged(false);
                           line.setMouseTransparent(true);
                           line.setStrokeWidth(core.settings.getStrokeThicknessLine() / displayScale);
                           line.setOpacity(1.0);
                           line.setId(MapElementType.LINE.name() + MapElementType.BYDATE.name());
                           line.setStrokeLineCap(StrokeLineCap.ROUND);
                           addLineToGroup(line);

                       }
                   });
           displayStationLock.unlock();
           if (Constant.PROFILING_CORE) Profiling.getClock("displayLinesColoredByRemotenessTask","end");
       },displayLinesLock,linesGroup,5);
    }

}
