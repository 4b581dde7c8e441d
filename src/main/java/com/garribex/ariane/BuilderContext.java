/*
 * Runs the heavy computations that follow loading or editing a survey as JavaFX Tasks on one
 * shared cached thread pool: display data, loop closing, element constraints, wall corridors,
 * distance to exit, confidence zones, profile series and satellite imagery. A registry maps each
 * running task to a label for the progress indicator. Each start method builds a fresh Task,
 * attaches success, failure and cancel handlers that call removeTask, and hands it to executeTask,
 * which submits and registers it. rebuildRedraw is the main entry: it resets the readiness flags,
 * rebuilds display data, then either hands off to loop auto-closing, which ends in
 * loopClosingFinishAction, or draws at once and starts the follow-up tasks.
 */
package com.garribex.ariane;

import com.garribex.ariane.controller.utils.Display3DDetailLevel;
import com.garribex.ariane.controller.utils.LoopCorrectionAlgorithm;
import com.garribex.ariane.controller.utils.MTLineSeries;
import com.garribex.ariane.controller.utils.ProfileSerieWork;
import com.garribex.ariane.controller.utils.ProfileValues;
import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.DensityCell;
import com.garribex.cavelib.component.DensityGraph;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.Way;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;
import com.garribex.cavelib.task.FillLoopErrorTask;
import com.garribex.cavelib.task.ProfileCorridorTask;
import com.garribex.satellite.SatelliteImageProvider;
import com.garribex.satellite.SatelliteImageSet;
import com.garribex.types.Constant;
import com.garribex.types.tools.NormalDistribution;
import com.garribex.types.tools.Profiling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.util.Pair;

/**
 * Lazily created singleton, so the readiness flags and task registry are shared by the UI thread
 * and every task handler.
 */
public final class BuilderContext {

    /**
     * Total simulated positions for one confidence zone, split by integer division across one grid
     * per processor; with 8 processors each grid draws 40000 / 8 = 5000 samples, with 3 processors
     * 13333 each.
     */
    private static final int SAMPLINGSIZE = 40000;
    public static final int LIMITBIGDATA = 10000;
    /**
     * Singleton instance
     */
    volatile private static BuilderContext instance;
    private final CoreContext core;
    /**
     * Running tasks mapped to their progress labels, guarded by this object's monitor in addTask,
     * removeTask and getTaskTextList; being a HashMap, the label order is not the start order.
     */
    private final HashMap<Task<Void>, String> listTasks = new HashMap<>();
    /**
     * A cached pool gives each submitted task an idle or new thread, so all started tasks run
     * concurrently with no queue limit.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private Task<Void> applyConstraintsTask;
    private boolean isEOLDistanceReady;
    private boolean isProfilesCorridorReady;
    private boolean need3DDraw;
    /**
     * Becomes true once distance to exit is built while the display is ready, or straight away
     * after a big data redraw.
     */
    private boolean allDataReady = false;
    private Task<Void> searchSectionNamesTask;
    private boolean isConstraintsApplied;
    private Task<Void> buildEOLDistanceTask;
    private Task<Void> buildListProfileCorridorTask;
    private Task<Void> closeSelectedLoopsTask;
    private Task<Void> buildDensityGraphTask;
    private Task<Void> buildSatelliteImageSetsTask;
    private Task<Void> fillLoopErrorPercentageTask;
    /**
     * When set, rebuildRedraw skips loop building, loop errors, constraints, corridors and
     * distance to exit.
     */
    private boolean bigDataMode;
    /**
     * Closed-loop counter for CloseLoopTask progress, shared by its type C and type L passes.
     */
    private int indexProgress;

    private BuilderContext() {
        core = CoreContext.getInstance();
        isEOLDistanceReady = false;
        isProfilesCorridorReady = false;
    }

    /**
     * Double-checked locking: the unsynchronized read avoids the lock once the instance exists,
     * and the second check inside the lock stops two threads from each creating one.
     */
    public static BuilderContext getInstance() {
        if (instance == null) {
            synchronized (BuilderContext.class) {
                if (instance == null) {
                    instance = new BuilderContext();
                }
            }
        }
        return instance;
    }

    public boolean isBigDataMode() {
        return bigDataMode;
    }

    public void setBigDataMode(boolean bigDataMode) {
        this.bigDataMode = bigDataMode;
    }

    /**
     * Returns a new list holding a snapshot of the current labels, so callers can iterate it while
     * tasks come and go.
     */
    public synchronized ArrayList<String> getTaskTextList() {
        ArrayList<String> list = new ArrayList<>();
        listTasks.forEach((t, s) -> {
            list.add(s);
        });
        return list;
    }

    /**
     * Registers under the lock, then defers the UI work to the FX thread; the progress bar is
     * bound to a task only when exactly one is registered as the runnable executes, otherwise it
     * keeps its current binding.
     */
    private synchronized void addTask(Task<Void> task, String text) {
        listTasks.put(task, text);
        Platform.runLater(() -> {
            if (listTasks.size() == 1) {
                listTasks.keySet().stream().findAny().ifPresent(t -> core.mainController.linkProgress(t));
            }
            core.mainController.showProgressIndicator();
            core.mainController.updateTaskText();
        });
    }

    /**
     * Unregisters the given task if present, then purges every other entry whose task is already
     * done or cancelled, and hides the progress indicator once nothing is left.
     */
    public synchronized void removeTask(Task<Void> task) {
        if (listTasks.containsKey(task)) {
            String taskText = listTasks.get(task);
            listTasks.remove(task);
            Platform.runLater(() -> {
                // When a single task remains, the progress bar is rebound to it so it follows that
                // task's own progress.
                if (listTasks.size() == 1) {
                    listTasks.keySet().stream().findAny().ifPresent(t -> core.mainController.linkProgress(t));
                }
                core.mainController.updateTaskText();
            });
        }
        // A new stream is made after each removal so the key set is never changed while a stream
        // over it is open.
        Optional<Task<Void>> first = listTasks.keySet().stream().filter((t) -> t.isDone() || t.isCancelled()).findFirst();
        while (first.isPresent()) {
            listTasks.remove(first.get());
            first = listTasks.keySet().stream().filter((t) -> t.isDone() || t.isCancelled()).findFirst();
        }
        if (isTasksEmpty()) {
            Platform.runLater(() -> core.mainController.hideProgressIndicator());
        }

    }

    private boolean isTasksEmpty() {
        return listTasks.isEmpty();
    }

    /**
     * Each call replaces buildDensityGraphTask, so an earlier confidence-zone run keeps going but
     * is no longer held in that field.
     */
    public void startBuildDensityGraphTask(int parameterstationID, double std_azimut, double std_length, double std_depth, double confidence_percent, double gridSize) {
        initBuildDensityGraph(parameterstationID, std_azimut, std_length, std_depth, confidence_percent, gridSize);
        executeTask(buildDensityGraphTask, "CONFIDENCE ZONE");
    }

    /**
     * Submits first, then registers under the given label, which getTaskTextList and the progress
     * display show.
     */
    public void executeTask(Task<Void> task, String textTask) {
        executorService.execute(task);
        addTask(task, textTask);
    }

    /**
     * Builds the distance from exit of every station and stores the maximum distance.
     */
    public void initTaskBuildEOLDistance() {
        // Computes distance to exit for the stations, then stores the largest value found by
        // indexing the distance array with each station's IDStation; an empty station list makes
        // getAsDouble throw, and the task fails.
        buildEOLDistanceTask = new Task<Void>() {
            @Override
            public Void call() {
                core.mainCaveFile.buildFastDistancefromExitWalker();
                core.mainCaveFile.setFastDataMaxDistance(core.mainCaveFile.getListStation().stream().mapToDouble(station -> core.mainCaveFile.getFastDataDistanceToExitArray()[station.IDStation]).max().getAsDouble());
                return null;
            }
        };
    }

    /**
     * Returns while a previous distance task is still running, so this method never starts a
     * second one alongside it.
     */
    public void startListEOLDistanceTask() {
        if (getBuildEOLDistanceTask() != null && !getBuildEOLDistanceTask().isDone()) {
            return;
        }
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("ListEOLDistanceThread");
        }
        initTaskBuildEOLDistance();
        // Handlers run on the FX thread; success marks distances ready and, if the map has already
        // been drawn, defers setting allDataReady to a later pulse.
        getBuildEOLDistanceTask().setOnSucceeded(t -> {
            t.consume();
            isEOLDistanceReady = true;
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("ListEOLDistanceThread", "Ended");
            }
            if (core.isReadyForDisplay) {
                Platform.runLater(() -> allDataReady = true);
            }
            removeTask(getBuildEOLDistanceTask());
        });
        getBuildEOLDistanceTask().setOnFailed(t -> {
            t.consume();
            removeTask(getBuildEOLDistanceTask());
        });
        getBuildEOLDistanceTask().setOnCancelled(t -> {
            t.consume();
            removeTask(getBuildEOLDistanceTask());
        });
        executeTask(getBuildEOLDistanceTask(), "EOL DISTANCES");
    }

    /**
     * Loop closing is started without a running check, and each call replaces
     * closeSelectedLoopsTask.
     */
    public void startCloseSelectedLoopTask(List<Loop> selectedLoop, Boolean centerView) {
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("CloseSelectedLoopTask");
        }
        initCloseSelectedLoopTask(selectedLoop, centerView);
        executeTask(closeSelectedLoopsTask, "CLOSING L/C");
    }

    private void initCloseSelectedLoopTask(List<Loop> selectedLoop, Boolean centerView) {
        closeSelectedLoopsTask = new CloseLoopTask(selectedLoop, centerView);
    }

    /**
     * Sets the cave file's slice parameters from the wall detail setting; valueOf throws
     * IllegalArgumentException for a name that is not a Display3DDetailLevel constant, and the
     * default branch repeats the LOWEST values.
     */
    private void setWallDetailSlices() {
        switch (Display3DDetailLevel.valueOf(core.settings.getWall3DDetailLevel())) {
            case LOWEST:
                core.mainCaveFile.setSlices(10, 4, 1);
                break;
            case LOW:
                core.mainCaveFile.setSlices(20, 10, 1);
                break;
            case MEDIUM:
                core.mainCaveFile.setSlices(80, 20, .5);
                break;
            case HIGH:
                core.mainCaveFile.setSlices(120, 40, 0.2);
                break;
            case HIGHEST:
                core.mainCaveFile.setSlices(200, 80, 0.1);
                break;
            default:
                core.mainCaveFile.setSlices(10, 4, 1);
                break;
        }
    }

    /**
     * Returns while a corridor build is still running; otherwise the slice parameters are set on
     * the cave file before the new corridor task is created and started.
     */
    public void startListProfileCorridorTask() {
        if (buildListProfileCorridorTask != null && !buildListProfileCorridorTask.isDone()) {
            return;
        }
        if (Constant.PROFILING_CORE) {
            Profiling.startClock("ListProfileCorridorThread");
        }

        setWallDetailSlices();

        // Configured from settings with the 3D wall switch and the spline flag, and working on the
        // shared main cave file.
        buildListProfileCorridorTask = new ProfileCorridorTask(core.settings.isDeactivate3DWall());
        ((ProfileCorridorTask) buildListProfileCorridorTask).setCaveFile(core.mainCaveFile);
        ((ProfileCorridorTask) buildListProfileCorridorTask).setUsesSpline(core.settings.isUseSplineForCorridor());

        initListProfileCorridorTask();
        executeTask(buildListProfileCorridorTask, "CORRIDORS");
    }

    /**
     * Success marks corridors ready and, only if the display is ready, redraws the 2D walls and
     * rebuilds the 3D map on the FX thread.
     */
    private void initListProfileCorridorTask() {
        buildListProfileCorridorTask.setOnSucceeded(t -> {
            t.consume();
            isProfilesCorridorReady = true;
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("ListProfileCorridorThread", "Ended");
            }
            if (core.isReadyForDisplay) {
                Platform.runLater(() -> {
                    core.mapController.displayWall();
                    core.map3DController.drawMap3D();
                });
            }
            removeTask(buildListProfileCorridorTask);
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("ListProfileCorridorThread", "Finished");
            }
        });
        buildListProfileCorridorTask.setOnFailed(t -> {
            t.consume();
            removeTask(buildListProfileCorridorTask);
        });
        buildListProfileCorridorTask.setOnCancelled(t -> {
            t.consume();
            removeTask(buildListProfileCorridorTask);
            if (Constant.PROFILING_CORE) {
                Profiling.getClock("ListProfileCorridorThread", "Cancelled");
            }
        });
    }

    /**
     * Runs on the FX thread after CloseLoopTask succeeds: rebuilds display data with the new
     * corrections, redraws, then restarts constraints, corridors and distance to exit because
     * positions moved. A drawing or orphan error shows the error list and returns before any task
     * starts or the ready flag is set.
     */
    public void loopClosingFinishAction(Boolean centerView) {
        try {
            isConstraintsApplied = false;
            core.mainCaveFile.buildDisplayData(true, true);
        } catch (DrawingException | OrphanException ex) {
            core.mapController.fillDataErrorList();
            return;
        }
        core.mapController.drawMap(centerView);
        if (core.mainController.is3DMapActive()) {
            core.map3DController.drawMap3D();
        }
        // The corridor and distance starts return without action while an earlier run of the same
        // task is still active.
        startApplyConstraintOnElementTask();
        startListProfileCorridorTask();
        startListEOLDistanceTask();
        core.loopController.fillLoopList();
        // Called on the FX thread, this is set before the success handlers of the tasks just
        // started can run, so those handlers see the display as ready.
        core.isReadyForDisplay = true;
        core.setNeedRedraw(false);
    }

    public void rebuildRedraw() {
        rebuildRedraw(false);
    }

    /**
     * Returns at once when the cave file has no data. Otherwise resets every readiness flag and
     * overlay, drops the shortest-way cache and earlier corrections, rebuilds display data,
     * refreshes imagery if needed, builds loops unless in big data mode, then hands off to
     * auto-closing or draws and starts the follow-up tasks.
     */
    public void rebuildRedraw(Boolean centerView) {
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        core.displayToolController.resetDrawMode();
        core.dataTableController.updateFilterArray();
        allDataReady = false;
        core.isReadyForDisplay = false;
        isProfilesCorridorReady = false;
        isEOLDistanceReady = false;
        isConstraintsApplied = false;

        core.mapController.hideColorScale();
        core.mapController.resetInteractionStation(true);
        core.mapController.hideErrorPane();
        core.mainController.clearMaps();
        core.complexProfileController.unbindControlsListView();
        core.mainCaveFile.resetShortestWayMap();
        // Clearing the correction list discards all results of earlier loop closing before display
        // data is rebuilt.
        core.mainCaveFile.getListCorrection().clear();
        try {
            core.mainCaveFile.buildDisplayData(false);
        } catch (DrawingException | OrphanException e) {
            core.mapController.fillDataErrorList();
            return;
        }
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("rebuildRedraw", "Build displayData");
        }
        // The provider is looked up by the enum name held in the choice box; valueOf throws if the
        // value is not a SatelliteImageProvider name.
        SatelliteImageProvider satelliteProvider = SatelliteImageProvider.valueOf((String) core.mapController.satelliteProviderChoiceBox.getValue());

        // Imagery is rebuilt only when enabled and either no set exists or its hash differs from
        // the hash of the current cave name, provider, first start location and unit; otherwise
        // the existing set is kept.
        if (core.settings.isUseSatelliteImage()
                && (core.satelliteImageSet == null
                || core.satelliteImageSet.getSatelliteSetHash() != SatelliteImageSet.getSatelliteSetHash(core.mainCaveFile.getCaveName(), satelliteProvider, core.mainCaveFile.getFirstStartLocation(), core.mainCaveFile.getUnit()))) {
            startBuildSatelliteImageSetsTask(satelliteProvider);
        }
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("rebuildRedraw", "BuildSatelliteImageSet");
        }
        core.mainController.displayHeader();
        core.dataTableController.updateDataFilters();
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("rebuildRedraw", "displayHeader&updateDataFilters");
        }
        // An exception from loop building or from starting the loop error task is logged, the
        // error list shown, and the redraw stops before any drawing.
        if (!bigDataMode) {
            try {
                core.mainCaveFile.buildLoop();
                if (com.garribex.types.Constant.PROFILING_CORE) {
                    Profiling.startClock("ListLoopErrorThread");
                }
                startFillLoopErrorPercentageTask();
            } catch (Exception ex) {
                Logger.getLogger(CoreContext.class.getName()).log(Level.SEVERE, null, ex);
                core.mapController.fillDataErrorList();
                return;
            }
        }
        if (Constant.PROFILING_CORE) {
            Profiling.getClock("rebuildRedraw", "buildLoop");
        }
        core.loopController.fillLoopList();
        // With auto-close on and at least one loop, drawing and the follow-up tasks are left to
        // the loop controller, whose closing path ends in loopClosingFinishAction.
        if (core.settings.isLoopAutoCloseMode() && !core.mainCaveFile.listLoop.isEmpty()) {
            core.loopController.autoCloseLoop(centerView);
        } else {
            core.mapController.drawMap(centerView);
            if (core.mainController.is3DMapActive()) {
                core.map3DController.drawMap3D();
            }
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.getClock("rebuildRedraw", "drawMapNoAutoClose");
            }
            if (!bigDataMode) {
                startApplyConstraintOnElementTask();
            }
            if (!bigDataMode) {
                startListProfileCorridorTask();
            }
            if (!bigDataMode) {
                startListEOLDistanceTask();
            }
            // In big data mode no distance task runs to set allDataReady, so it is set here.
            if (bigDataMode) {
                allDataReady = true;
            }
            core.isReadyForDisplay = true;
            core.setNeedRedraw(false);
        }
    }

    /**
     * Both steps run on a worker thread against the shared main cave file: constraints are
     * validated first, then applied to the elements.
     */
    private void initTaskApplyConstraint() {
        applyConstraintsTask = new Task<Void>() {
            @Override
            public Void call() {
                core.mainCaveFile.validateConstraintExistance();
                if (Constant.PROFILING_CAVELIB) {
                    Profiling.getClock("ApplyElementConstraintsTask", "Validation");
                }
                core.mainCaveFile.applyConstraintsOnElements();
                return null;
            }
        };
    }

    private void startApplyConstraintOnElementTask() {
        if (com.garribex.types.Constant.PROFILING_CORE) {
            Profiling.startClock("ApplyElementConstraintsTask");
        }
        initTaskApplyConstraint();
        applyConstraintsTask.setOnSucceeded(t -> {
            t.consume();
            isConstraintsApplied = true;
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.getClock("ApplyElementConstraintsTask", "Ended");
            }
            // Elements are redisplayed only when the display is ready at the moment the task
            // succeeds.
            if (core.isReadyForDisplay) {
                Platform.runLater(() -> core.mapController.displayElements());
            }
            removeTask(applyConstraintsTask);
        });
        applyConstraintsTask.setOnFailed(t -> {
            t.consume();
            removeTask(applyConstraintsTask);
        });
        applyConstraintsTask.setOnCancelled(t -> {
            t.consume();
            removeTask(applyConstraintsTask);
        });
        executeTask(applyConstraintsTask, "APPLYING CONSTRAINTS");
    }

    /**
     * Builds a confidence zone by simulation: samples station positions along the way from the
     * station's entry, with normal errors on length, azimuth and depth, collects them into
     * per-processor grids, merges the grids and attaches the result as a DENSITYGRAPH annotation
     * between entry and station.
     */
    private void initBuildDensityGraph(int parameterstationID, double std_azimut, double std_length, double std_depth, double confidence_percent, double gridSize) {

        buildDensityGraphTask = new Task<Void>() {
            // Captures the station ID for use in call.
            final int stationID = parameterstationID;

            @Override
            public Void call() {
                if (Constant.PROFILING_CORE) {
                    Profiling.startClock("DensityGraph");
                }
                core.mainCaveFile.buildNeighbourNodesReal();

                int entryofStation = core.mainCaveFile.getEntryofStation(stationID);
                // The shortest way to the exit, as an ID array, is turned into the ordered list of
                // survey shots from the entry to the station.
                int[] wayArray = core.mainCaveFile.getShortestWayToExit(stationID, false).array;
                ArrayList<SurveyData> wayFromExit = core.mainCaveFile.buildWayFromArray(entryofStation, stationID, wayArray);
                // findAny().get() throws NoSuchElementException when the entry or station ID is
                // missing from the list, which fails the task.
                Point3D start_pt = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == entryofStation).findAny().get().position;
                Point3D pt = core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == stationID).findAny().get().position;

                Point2D graphCenter = new Point2D(pt.getX(), pt.getY());

                // A copy rebuilt with buildDisplayData(false) gives the station's other position;
                // shiftPoint is the horizontal gap between the main file's position and this one,
                // added to every sample.
                CaveFile uncorrectedCaveFile = new CaveFile(core.mainCaveFile);
                uncorrectedCaveFile.buildDisplayData(false);
                Point3D uncorrectedPt = uncorrectedCaveFile.getListStation().stream().filter(s -> s.IDStation == stationID).findAny().get().position;

                // Example: main position (105, 40) and copy position (100, 42) give a shift of (5,
                // -2, 0); depth is not shifted.
                Point3D shiftPoint = new Point3D(pt.getX() - uncorrectedPt.getX(), pt.getY() - uncorrectedPt.getY(), 0);

                ArrayList<DensityGraph> microgridList = new ArrayList<>();
                // One grid per available processor, so the parallel stream fills each grid from
                // its own thread; 4 processors give 4 grids.
                IntStream.range(0, Runtime.getRuntime().availableProcessors()).forEach((i) -> {
                    DensityGraph dg = new DensityGraph(graphCenter, gridSize, 1000);
                    dg.stdAzimut = std_azimut;
                    dg.stdDepth = std_depth;
                    dg.stdLength = std_length;
                    dg.confidencePercent = confidence_percent;

                    microgridList.add(dg);
                });

                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("DensityGraph", "StartLoop");
                }
                AtomicInteger progressCounter = new AtomicInteger(0);
                microgridList.parallelStream().forEach((microgrid) -> {
                    // A zero standard deviation passes null instead of a distribution; the three
                    // seeds come from successive nanoTime readings and their products.
                    NormalDistribution nd1 = std_length == 0 ? null : new NormalDistribution(System.nanoTime(), 0, std_length);
                    NormalDistribution nd2 = std_azimut == 0 ? null : new NormalDistribution(System.nanoTime() * System.nanoTime(), 0, std_azimut);
                    NormalDistribution nd3 = std_depth == 0 ? null : new NormalDistribution(System.nanoTime() * System.nanoTime() * System.nanoTime(), 0, std_depth);
                    // takeWhile stops sampling in a grid once the task is cancelled.
                    IntStream.range(0, SAMPLINGSIZE / microgridList.size()).takeWhile(ii -> !isCancelled()).forEach((ii) -> {
                        Point3D relativePoint = DensityGraph.getPositionSimulatedStation(wayFromExit, start_pt, nd1, nd2, nd3);
                        Point2D p = new Point2D(relativePoint.getX() + shiftPoint.getX(), relativePoint.getY() + shiftPoint.getY());

                        microgrid.addSimulatedStation(p);

                        // The shared counter reports progress every 1000 samples, summed over all
                        // grids, against SAMPLINGSIZE.
                        if (progressCounter.incrementAndGet() % 1000 == 0) {
                            if (isCancelled()) {
                                return;
                            }
                            updateProgress(progressCounter.get(), SAMPLINGSIZE);
                        }
                    });
                });

                // A cancelled run returns here, before any annotation is added.
                if (isCancelled()) {
                    return null;
                }

                DensityGraph dg = new DensityGraph(graphCenter, gridSize, 1000);
                dg.stdAzimut = std_azimut;
                dg.stdDepth = std_depth;
                dg.stdLength = std_length;
                dg.confidencePercent = confidence_percent;
                // Cells of all grids are grouped by center, which works because Point2D compares
                // coordinates, and their counts are summed: a cell hit 3 times in one grid and 2
                // in another becomes one cell of count 5.
                Map<Point2D, List<DensityCell>> cellsByCenter = microgridList.stream().map(DensityGraph::getCells).flatMap(Collection::stream)
                        .collect(Collectors.groupingBy(DensityCell::getCenter));

                cellsByCenter.forEach((center, cellList) -> {
                    dg.getCells().add(new DensityCell(center, cellList.stream().mapToInt(DensityCell::getCount).sum()));
                });

                if (Constant.PROFILING_CORE) {
                    Profiling.getClock("DensityGraph", "EndLoop");
                }

                Annotation confidenceZoneAnnotation = new Annotation();

                confidenceZoneAnnotation.setAttachedDensityGraph(dg);
                confidenceZoneAnnotation.setAttachStationA(entryofStation);
                confidenceZoneAnnotation.setAttachStationB(stationID);
                confidenceZoneAnnotation.setFromAction("Confidence Zone");
                confidenceZoneAnnotation.setMessage("Station " + parameterstationID + " with " + confidence_percent + "%(grid:" + gridSize + ")");
                confidenceZoneAnnotation.setType(com.garribex.cavelib.component.TypeAnnotation.DENSITYGRAPH);
                // The annotation is added from the worker thread; the map and annotation list are
                // refreshed only in succeeded.
                core.mainCaveFile.getListAnnotation().add(confidenceZoneAnnotation);
                return null;
            }

            @Override
            protected void succeeded() {
                // Runs on the FX thread; when annotations are hidden the user is told, and the
                // list and map are refreshed anyway.
                super.succeeded();
                removeTask(this);
                Platform.runLater(() -> {
                    if (!core.settings.showAnnotation) {
                        core.mainController.showMessage("ANNOTATION HIDDEN");
                    }
                    core.mapController.displayAnnotation();
                    core.annotationController.fillAnnotationList();
                });
            }

            @Override
            protected void failed() {
                super.failed();
                if (com.garribex.types.Constant.PROFILING_CORE) {
                    Profiling.getClock("DensityGraph", "Failed");
                }
                removeTask(this);
                Platform.runLater(() -> {
                    core.mainController.showMessage("ERROR IN BUILD");
                    core.mapController.displayAnnotation();
                });
            }

            @Override
            protected void cancelled() {
                super.cancelled();
                removeTask(this);
            }
        };
    }

    /**
     * Clears the earlier profile series, then runs a PenetrationDepthSeriesTask that fills the
     * profile controller's series list for display on success.
     */
    public void startProfileBuildTask() {
        if (!core.mainCaveFile.hasData()) {
            return;
        }
        core.profileController.resetProfileSeries();
        PenetrationDepthSeriesTask task = new PenetrationDepthSeriesTask();
        task.setCaveFile(core.mainCaveFile);
        executeTask(task, "PROFILE");
    }

    /**
     * The loop error task works on the main cave file; on success the loop list is refreshed to
     * show the computed percentages.
     */
    private void initFillLoopErrorPercentageTask() {
        fillLoopErrorPercentageTask = new FillLoopErrorTask();
        ((FillLoopErrorTask) fillLoopErrorPercentageTask).setCaveFile(core.mainCaveFile);

        fillLoopErrorPercentageTask.setOnSucceeded(t -> {
            core.loopController.refreshLoopList();
            removeTask(fillLoopErrorPercentageTask);
            t.consume();
        });

        fillLoopErrorPercentageTask.setOnFailed(t -> {
            Platform.runLater(() -> core.mainController.showMessage("ERROR IN LOOP"));
            removeTask(fillLoopErrorPercentageTask);
            t.consume();
        });

        fillLoopErrorPercentageTask.setOnCancelled(t -> {
            removeTask(fillLoopErrorPercentageTask);
            t.consume();
        });
    }

    private void startFillLoopErrorPercentageTask() {
        initFillLoopErrorPercentageTask();
        executeTask(fillLoopErrorPercentageTask, "Loop Error");
    }

    public void startBuildSatelliteImageSetsTask(SatelliteImageProvider provider) {
        initBuildSatelliteImageSetsTask(provider);
        executeTask(buildSatelliteImageSetsTask, "Sat. Imagery");
    }

    private void initBuildSatelliteImageSetsTask(SatelliteImageProvider provider) {
        buildSatelliteImageSetsTask = new BuildSatelliteImageSetsTask();
        ((BuildSatelliteImageSetsTask) buildSatelliteImageSetsTask).setProvider(provider);
        ((BuildSatelliteImageSetsTask) buildSatelliteImageSetsTask).setCaveFile(core.mainCaveFile);
    }

    /**
     * Asks every registered task to cancel on the FX thread; a running task stops only where its
     * code checks isCancelled, and its cancel handler then unregisters it.
     */
    public void cancelTasks() {
        listTasks.forEach((t, s) -> Platform.runLater(t::cancel));
    }

    /**
     * Rebuilds only the corridors tied to one station, with the same settings as a full build,
     * then updates them in the 3D map; these tasks are not held in a field, so several can run at
     * once.
     */
    public void updateCorridorsLinkedToStation(final int stationId) {
        Task<Void> updateCorridorTask = new ProfileCorridorTask(core.settings.isDeactivate3DWall());
        ((ProfileCorridorTask) updateCorridorTask).setCaveFile(core.mainCaveFile);
        ((ProfileCorridorTask) updateCorridorTask).setUsesSpline(core.settings.isUseSplineForCorridor());
        ((ProfileCorridorTask) updateCorridorTask).setSingleIDtoUpdate(stationId);

        updateCorridorTask.setOnSucceeded(t -> {
            t.consume();
            removeTask(updateCorridorTask);

            Platform.runLater(() -> {
                core.map3DController.updateCorridors(stationId);
            });
        });
        updateCorridorTask.setOnFailed(t -> {
            t.consume();
            removeTask(updateCorridorTask);
        });
        updateCorridorTask.setOnCancelled(t -> {
            t.consume();
            removeTask(updateCorridorTask);
        });
        executeTask(updateCorridorTask, "UpdateSingleCorridor");
    }

    public boolean isEOLDistanceReady() {
        return isEOLDistanceReady;
    }

    public boolean isProfilesCorridorReady() {
        return isProfilesCorridorReady;
    }

    public boolean isNeed3DDraw() {
        return need3DDraw;
    }

    public void setNeed3DDraw(boolean need3DDrawValue) {
        need3DDraw = need3DDrawValue;
    }

    public boolean isAllDataReady() {
        return allDataReady;
    }

    public Task<Void> getSearchSectionNamesTask() {
        return searchSectionNamesTask;
    }

    public void setSearchSectionNamesTask(Task<Void> searchSectionNamesTask) {
        this.searchSectionNamesTask = searchSectionNamesTask;
    }

    public boolean isConstraintsApplied() {
        return isConstraintsApplied;
    }

    public Task<Void> getBuildEOLDistanceTask() {
        return buildEOLDistanceTask;
    }

    /**
     * Interrupts running tasks and refuses new ones; executeTask afterwards throws
     * RejectedExecutionException.
     */
    public void shutdownNow() {
        executorService.shutdownNow();
    }

    /**
     * Fills the FastACos lookup array of ProfileCorridorTask on a worker thread, registered like
     * any other task.
     */
    public void initACosTable() {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                ProfileCorridorTask.FastACos.buildACosArray();
                return null;
            }
        };
        task.setOnSucceeded(t -> removeTask(task));
        task.setOnFailed(t -> removeTask(task));
        executeTask(task, "Init ACosArray");
    }

    /**
     * Closes the selected loops with the algorithm named in settings. UNIFORM works on a copy of
     * the main file, closing type C loops then type L loops, each group sorted by
     * Way.wayLengthComparator, and rebuilds display data after each one; succeeded copies the
     * copy's corrections back. LEASTSQUARE builds and solves a graph on the main file; succeeded
     * derives corrections from it. Any other name does no work but still runs the finish action.
     */
    private class CloseLoopTask extends Task<Void> {

        private final List<Loop> selectedLoopTaskParameterList;
        private final Boolean centerView;
        /**
         * Only set on the UNIFORM path, where succeeded reads its correction list.
         */
        private CaveFile copyMainCaveFile;

        CloseLoopTask(List<Loop> selectedLoopList, Boolean centerView) {
            selectedLoopTaskParameterList = selectedLoopList;
            this.centerView = centerView;
        }

        @Override
        public Void call() {
            if (com.garribex.types.Constant.PROFILING_CAVELIB) {
                Profiling.startAccumulationClock("buildDisplayData");
            }
            if (core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.UNIFORM.name())) {
                copyMainCaveFile = new CaveFile(core.mainCaveFile);
                try {
                    copyMainCaveFile.buildDisplayData(true, true);
                    if (com.garribex.types.Constant.PROFILING_CORE) {
                        Profiling.getClock("CloseSelectedLoopTask", "InitialBuildDisplayData");
                    }
                } catch (DrawingException | OrphanException e) {
                    core.mapController.fillDataErrorList();
                    return null;
                }
                // The copy takes the main file's loop list object itself, so both files share the
                // same loop objects.
                copyMainCaveFile.listLoop = core.mainCaveFile.listLoop;
                copyMainCaveFile.buildNeighbourNodesReal();
                if (com.garribex.types.Constant.PROFILING_CORE) {
                    Profiling.startClock("closeLoop");
                    Profiling.startAccumulationClock("makeWayLoop");
                }
                // Progress counts both passes against the whole selection; with 3 C and 2 L loops
                // it goes 1/5 up to 5/5.
                indexProgress = 0;
                selectedLoopTaskParameterList.stream().filter(loop -> loop.typeLoop.equals("C")).sorted(Way.wayLengthComparator).takeWhile(loop -> !isCancelled()).forEach(loop -> {
                    copyMainCaveFile.closeLoop(loop);
                    loop.closed = true;
                    try {
                        copyMainCaveFile.buildDisplayData(true, true);
                    } catch (DrawingException | OrphanException ex) {
                        // A drawing error after one closure shows the error list, and the pass
                        // goes on to the next loop.
                        core.mapController.fillDataErrorList();
                    }
                    // This return only ends the current loop's lambda; takeWhile stops the
                    // remaining loops.
                    if (isCancelled()) {
                        return;
                    }
                    updateProgress(++indexProgress, selectedLoopTaskParameterList.size());
                });

                selectedLoopTaskParameterList.stream().filter(loop -> loop.typeLoop.equals("L")).sorted(Way.wayLengthComparator).takeWhile(l -> !isCancelled()).forEach(l -> {
                    copyMainCaveFile.closeLoop(l);
                    l.closed = true;
                    try {
                        copyMainCaveFile.buildDisplayData(true, true);
                    } catch (DrawingException | OrphanException ex) {
                        core.mapController.fillDataErrorList();
                    }
                    if (isCancelled()) {
                        return;
                    }
                    updateProgress(++indexProgress, selectedLoopTaskParameterList.size());
                });
            } else if (core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.LEASTSQUARE.name())) {
                // The closure IDs of every selected loop, whatever its type, are handed to the
                // graph build.
                List listIDClosingtoSolve = selectedLoopTaskParameterList.stream().map(loop -> loop.closureID).collect(Collectors.toList());

                core.mainCaveFile.buildGraph(listIDClosingtoSolve);
                if (com.garribex.types.Constant.PROFILING_CORE) {
                    Profiling.getClock("CloseSelectedLoopTask", "buildGraph");
                }
                if (com.garribex.types.Constant.PROFILING_CORE) {
                    Profiling.getClock("CloseSelectedLoopTask", "simplifyGraph");
                }
                core.mainCaveFile.getGraph().solveLeastSquare();
                if (com.garribex.types.Constant.PROFILING_CORE) {
                    Profiling.getClock("CloseSelectedLoopTask", "solveLeastSquare");
                }
            }
            if (com.garribex.types.Constant.PROFILING_CAVELIB) {
                Profiling.readAccumulationClock("buildDisplayData", "");
            }
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.readAccumulationClock("makeWayLoop", "");
            }
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.getClock("CloseSelectedLoopTask", "End Close Loop");
            }
            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            // Runs on the FX thread and copies the result into the main file before the finish
            // action rebuilds display data from it.
            if (core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.UNIFORM.name())) {
                core.mainCaveFile.setListCorrection(copyMainCaveFile.getListCorrection());
            } else if (core.settings.loopClosingAlgorithName.equals(LoopCorrectionAlgorithm.LEASTSQUARE.name())) {
                core.mainCaveFile.buildCorrectionFromGraph();
                // On the least-square path the loops are marked closed only here, after
                // corrections are built from the graph.
                selectedLoopTaskParameterList.stream().forEach(l -> l.closed = true);
            }
            BuilderContext.this.removeTask(this);
            // Deferred so the finish action runs after this handler returns, with the task already
            // unregistered.
            Platform.runLater(() -> loopClosingFinishAction(centerView));
        }

        @Override
        protected void failed() {
            super.failed();
            BuilderContext.this.removeTask(this);
            Platform.runLater(() -> core.mainController.showMessage("ERROR IN LOOP CLOSING"));
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            BuilderContext.this.removeTask(this);
        }
    }

    /**
     * Builds profile line series of inverted depth against cumulative length: from each distinct
     * entry station of the filtered shots it walks forward through following shots, splitting a
     * series where the section changes or the way branches, and adds each finished series to the
     * profile controller.
     */
    private class PenetrationDepthSeriesTask extends Task<Void> {

        private CaveFile caveFile;

        PenetrationDepthSeriesTask() {
        }

        /**
         * Entries of all shots passing the filter are deduplicated and processed in parallel;
         * allMatch stops taking new entries once the predicate returns false after a cancel.
         */
        @Override
        public Void call() {
            (caveFile.getSurveyData().stream()
                    .filter(d -> core.filterArray.get(d.getID()))
                    .map(i -> caveFile.findFastByID(caveFile.getEntryofStation((i.getID()))))
                    .distinct()
                    .parallel()).allMatch(d -> {
                buildLinearProfileSerieOfStart(d.getID());
                return !isCancelled();
            });
            return null;
        }

        @Override
        protected void succeeded() {
            super.succeeded();
            Platform.runLater(() -> core.profileController.displayProfileSeries());
            removeTask(this);
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            removeTask(this);
        }

        @Override
        protected void failed() {
            super.failed();
            removeTask(this);
        }

        /**
         * Breadth-first walk from one start shot. Each work item holds a shot ID and its series so
         * far as (cumulative length, values) pairs, the values being -depth - down, -depth and
         * -depth + up; depth 12, down 1, up 2 give (-13, -12, -10).
         */
        private void buildLinearProfileSerieOfStart(final int idstart) {
            final ConcurrentLinkedQueue<ProfileSerieWork> coda = new ConcurrentLinkedQueue<>();

            ArrayList<Pair<Double, ProfileValues>> seriebase = new ArrayList<>();
            // The series begins at length 0 with the start shot's values; the first item processed
            // is that same shot, which appends a point at its own length.
            seriebase.add(new Pair<>(0d,
                    new ProfileValues(-caveFile.getDataArray()[idstart].getDepth() - caveFile.getDataArray()[idstart].getDown(),
                            -caveFile.getDataArray()[idstart].getDepth(),
                            -caveFile.getDataArray()[idstart].getDepth() + caveFile.getDataArray()[idstart].getUp())));
            coda.add(new ProfileSerieWork(idstart, seriebase));

            while (!coda.isEmpty() && !isCancelled()) {
                ProfileSerieWork currentwork = coda.poll();
                // A series is shown only if the current shot passes the filter and is not a
                // closure shot.
                boolean isactive = core.filterArray.get(currentwork.idseg);
                if (caveFile.getDataArray()[currentwork.idseg].getType().equals(TypeShot.CLOSURE.name())) {
                    isactive = false;
                }
                SurveyData segmentocorrente = caveFile.getDataArray()[currentwork.idseg];

                // Appends the current shot at the previous length plus its own; a previous key of
                // 25.0 and a length of 4.5 give 29.5.
                currentwork.value.add(new Pair<>(
                        caveFile.getDataArray()[currentwork.idseg].getLength() + currentwork.value.get(currentwork.value.size() - 1).getKey(),
                        new ProfileValues(-caveFile.getDataArray()[currentwork.idseg].getDepth() - caveFile.getDataArray()[currentwork.idseg].getDown(),
                                -caveFile.getDataArray()[currentwork.idseg].getDepth(),
                                -caveFile.getDataArray()[currentwork.idseg].getDepth() + caveFile.getDataArray()[currentwork.idseg].getUp())));

                // Successors are non-closure shots whose from-ID equals the current shot ID, found
                // by scanning every shot at each step.
                List<SurveyData> successivisegmenti = caveFile.getSurveyData().stream().filter(s -> !(caveFile.getDataArray()[s.getID()].getType().equals(TypeShot.CLOSURE.name()))
                        && (caveFile.getDataArray()[s.getID()].getFromID() == currentwork.idseg)).collect(Collectors.toList());

                // No successor ends the series. One successor in the same section continues the
                // same list; in another section the series is emitted and a new one starts from
                // its last point, so the two lines join.
                switch (successivisegmenti.size()) {
                    case 0:
                        addlineserie(currentwork.idseg, currentwork.value, isactive);
                        break;
                    case 1:
                        if (segmentocorrente.getSectionNoTags().equals(successivisegmenti.get(0).getSectionNoTags())) {
                            // The same list object is passed on, so the successor's point is
                            // appended to this series.
                            coda.add(new ProfileSerieWork(successivisegmenti.get(0).getID(), currentwork.value));
                        } else {
                            addlineserie(currentwork.idseg, currentwork.value, isactive);
                            ArrayList<Pair<Double, ProfileValues>> workvalue = new ArrayList<>();
                            workvalue.add(new Pair<>(
                                    currentwork.value.get(currentwork.value.size() - 1).getKey(),
                                    currentwork.value.get(currentwork.value.size() - 1).getValue()));
                            coda.add(new ProfileSerieWork(successivisegmenti.get(0).getID(), workvalue));
                        }
                        break;
                    default:
                        // With branches the series is emitted only if no branch stays in the
                        // section; the first same-section branch keeps extending the current list,
                        // and every other branch starts a new series seeded with the last point.
                        boolean foundOne = false;
                        for (SurveyData sd : successivisegmenti) {
                            if (segmentocorrente.getSectionNoTags().equals(sd.getSectionNoTags())) {
                                foundOne = true;
                            }
                        }
                        if (!foundOne) {
                            addlineserie(currentwork.idseg, currentwork.value, isactive);
                        }
                        double lastlenvalue = currentwork.value.get(currentwork.value.size() - 1).getKey();
                        ProfileValues lastheightvalue = currentwork.value.get(currentwork.value.size() - 1).getValue();

                        boolean assignedOne = false;
                        for (SurveyData sd : successivisegmenti) {
                            if (segmentocorrente.getSectionNoTags().equals(sd.getSectionNoTags()) && !assignedOne) {
                                assignedOne = true;
                                coda.add(new ProfileSerieWork(sd.getID(), currentwork.value));
                            } else {
                                ArrayList<Pair<Double, ProfileValues>> workvalue = new ArrayList<>();
                                workvalue.add(new Pair<>(lastlenvalue, lastheightvalue));
                                coda.add(new ProfileSerieWork(sd.getID(), workvalue));
                            }
                        }
                        break;
                }
            }
        }

        /**
         * Synchronized on the task so parallel entries add series one at a time; Color.valueOf
         * throws on an unparsable color string, failing the task. Progress is reported as the
         * series count over the number of section names.
         */
        private synchronized void addlineserie(int idseed, ArrayList<Pair<Double, ProfileValues>> values, boolean willshow) {
            Color colore = Color.valueOf(caveFile.findFastByID(idseed).getColor());
            if (colore != null) {
                MTLineSeries ls = new MTLineSeries();
                ls.values = values;
                ls.willshow = willshow;
                ls.title = caveFile.findFastByID(idseed).getSectionNoTags();
                core.profileController.listLineseries.add(ls);
                updateProgress(core.profileController.listLineseries.size(), caveFile.getListSectionNames().size());
            }
        }

        public CaveFile getCaveFile() {
            return caveFile;
        }

        void setCaveFile(CaveFile cFile) {
            caveFile = cFile;
        }
    }

    /**
     * Replaces core.satelliteImageSet with a new set for the cave's first start location,
     * provider, unit and name, then shows it on the FX thread; nothing is replaced when the cave
     * file has no data.
     */
    private class BuildSatelliteImageSetsTask extends Task<Void> {

        private CaveFile caveFile;
        private SatelliteImageProvider provider;

        public CaveFile getCaveFile() {
            return caveFile;
        }

        void setCaveFile(CaveFile cFile) {
            caveFile = cFile;
        }

        public SatelliteImageProvider getProvider() {
            return provider;
        }

        void setProvider(SatelliteImageProvider provider) {
            this.provider = provider;
        }

        @Override
        public Void call() {
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.startClock("buildSatelliteImageSetsTask");
            }
            buildSatelliteImageSets();
            return null;
        }

        @Override
        protected void succeeded() {
            // Runs on the FX thread; the task is unregistered before the imagery is displayed.
            super.succeeded();
            removeTask(this);
            if (com.garribex.types.Constant.PROFILING_CORE) {
                Profiling.getClock("buildSatelliteImageSetsTask", "End");
            }
            Platform.runLater(() -> core.mapController.displaySatelliteImages());
        }

        @Override
        protected void failed() {
            super.failed();
            removeTask(this);
            Platform.runLater(() -> core.mainController.showMessage("ERROR IN SATELLITE IMAGE"));
        }

        @Override
        protected void cancelled() {
            super.cancelled();
            removeTask(this);
        }

        private void buildSatelliteImageSets() {
            if (caveFile.hasData()) {
                core.satelliteImageSet = new SatelliteImageSet(caveFile.firstStartLocation, provider, caveFile.getUnit(), caveFile.getCaveName());
            }
        }
    }
}
