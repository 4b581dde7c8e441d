/*
 * Rebuilds a cave survey's 2D profiles and 3D corridor geometry as a JavaFX background task that
 * works on a shared CaveFile. call() either refreshes everything, or, when singleIDtoUpdate is
 * set, refreshes only the profile of one station and the corridors of that station and of the
 * stations listed for it in comeFromStationMap. A full 3D rebuild first fills the CaveFile radius
 * cache with one evenly sampled ring of radii per survey station. It then walks each start
 * station's network through a FIFO queue of CorridorToBuildWork items, and each item builds one
 * corridor between two station cross-sections. Each corridor keeps its build parameters, so
 * updateSingleCorridor can later rebuild it in place from the same inputs, and start networks run
 * in parallel with only the add to the corridor list done under a lock.
 */
package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.HermiteSpline;
import com.garribex.cavelib.component.corridor.PointWithDouble;
import com.garribex.cavelib.component.corridor.ProfilePoints;
import com.garribex.cavelib.component.corridor.ProfileType;
import com.garribex.cavelib.component.corridor.RadiusVector;
import com.garribex.types.Constant;
import com.garribex.types.tools.Profiling;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.concurrent.Task;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * Work runs in call() on the task's thread. caveFile must be set through setCaveFile before the
 * task runs, because every build step reads and writes it.
 */
public class ProfileCorridorTask extends Task<Void> {

    /**
     * One queued step of the corridor walk: the from, current and to stations that shape one
     * corridor, the slice tilt inherited from the previous corridor, and the offset of the start
     * network. Items are created in buildCorridor and createCorridor and consumed in FIFO order by
     * the loop in buildCorridor.
     */
    static class CorridorToBuildWork {

        /**
         * Horizontal offset of this start's network from the first start station, added to every
         * profile vertex; it is (0,0) for the first start itself.
         */
        final Point2D relativeToFirstStartPosition;

        /**
         * toStation is null for the last leg of a chain, and fromStation equals currentStation for
         * a cap item. createCorridor drops items whose currentStation is null, and that is how
         * each chain ends.
         */
        final SurveyData fromStation, currentStation, toStation;

        /**
         * Tilt in degrees used for the in-profile at fromStation. It is the tilt returned for the
         * previous corridor's out-profile, so both slices at the shared station use the same
         * value.
         */
        final double betaAngleFrom;

        /**
         * startNewSection keeps the built corridor out of the CaveFile corridor list.
         * firstOfNewSection collapses the corridor's in-profile to a single point at fromStation.
         */
        final boolean startNewSection, firstOfNewSection;

        /**
         * The parameter order puts betaAngleFrom between fromStation and currentStation, unlike
         * the field declarations, so callers must follow this order and not the field order.
         */
        CorridorToBuildWork(Point2D relativeToFirstStartPosition,
                SurveyData fromStation,
                double betaAngleFrom,
                SurveyData currentStation,
                SurveyData toStation,
                boolean startNewSection,
                boolean firstOfNewSection) {

            this.relativeToFirstStartPosition = relativeToFirstStartPosition;

            this.fromStation = fromStation;

            this.betaAngleFrom = betaAngleFrom;

            this.currentStation = currentStation;

            this.toStation = toStation;

            this.startNewSection = startNewSection;

            this.firstOfNewSection = firstOfNewSection;

        }

    }//CorridorToBuildWork;

    /**
     * Table-driven arc cosine for the many angle lookups in getRadiusList. It trades accuracy,
     * with an argument step of 1e-5, for speed, and all tasks share it through static state.
     */
    public static final class FastACos {

        /**
         * Number of steps between 0 and 1. The table holds one more entry so that both ends,
         * acos(0) and acos(1), are present.
         */
        private final static int ACOS_TABLE_SIZE = 100_000;
        private final static double aCosTable[] = new double[ACOS_TABLE_SIZE + 1];
        /**
         * Set only after the table is filled, so get() keeps calling buildACosArray until some
         * call has completed it.
         */
        private static volatile boolean initiated = false;

        /**
         * Fills entry i with acos(i / 100000), which covers only non-negative arguments; get()
         * maps negative ones. A repeated call writes the same values again.
         */
        public static void buildACosArray() {
            IntStream.rangeClosed(0, ACOS_TABLE_SIZE)
                    .forEach(i -> {
                        aCosTable[i] = Math.acos(i / (double) ACOS_TABLE_SIZE);
                    });
            initiated = true;
        }

        static double get(double x) {
            if (!initiated) {
                buildACosArray();
            }
            // Clamps |x| to 1 and rounds to the nearest step. For example, x = 0.5 reads entry
            // 50000, which holds acos(0.5) = pi/3.
            double ret = aCosTable[(int) Math.round(Math.min(1.0, Math.abs(x)) * ACOS_TABLE_SIZE)];
            // Uses acos(-x) = pi - acos(x): for x = -0.5 the entry gives pi/3 and the result is
            // 2pi/3. Zero counts as non-negative and returns pi/2.
            return (Math.signum(x) >= 0) ? ret : Math.PI - ret;
        }

        /**
         * Exact Math.acos counterpart, returning radians in 0..pi and NaN outside -1..1.
         */
        public static double getRealACos(double x) {
            return Math.acos(x);
        }

    }//FastACos;

    /**
     * When true, call() rebuilds only the 2D profiles and leaves the corridors and the radius
     * cache untouched.
     */
    private final boolean ignore3DWalls;

    /**
     * Serialises adds to the CaveFile corridor list, because build3DCorridors runs buildCorridor
     * for several start stations at once.
     */
    private final ReentrantLock lockCorridor = new ReentrantLock();

    private CaveFile caveFile;

    /**
     * Copied into every corridor this task builds or rebuilds, so it must be set before the task
     * runs.
     */
    private boolean usesSpline;

    /**
     * -1 selects a full rebuild. Any other value is the ID of the survey station whose profile and
     * neighbouring corridors are refreshed.
     */
    private int singleIDtoUpdate = -1;

    public ProfileCorridorTask(boolean ignore3DWalls) {
        this.ignore3DWalls = ignore3DWalls;
    }

    public boolean isUsesSpline() {
        return usesSpline;
    }

    public void setUsesSpline(boolean newValue) {
        usesSpline = newValue;
    }

    @Override
    public Void call() {
        // Single-station path: neither the corridor list nor the radius cache is cleared; only the
        // entries for the station and its listed neighbours are replaced.
        if (singleIDtoUpdate != -1) {
            if (Constant.PROFILING_CAVELIB) {
                Profiling.startClock("ProfileCorridorTask.call(Single)");
            }
            build2DProfiles(singleIDtoUpdate);
            if (!ignore3DWalls) {
                // The station's own radius ring is rebuilt first. A neighbour corridor that starts
                // at this station then reads the fresh ring for its in-profile, so reversing the
                // order would build it from the old radii.
                buildSingle3DCorridor(singleIDtoUpdate);
                // getOrDefault with an empty list lets a station with no listed neighbours skip
                // this step instead of failing.
                caveFile.comeFromStationMap.getOrDefault(singleIDtoUpdate, List.of()).forEach(
                        (Integer stationID) -> buildSingle3DCorridor(stationID)
                );
            }
            if (Constant.PROFILING_CAVELIB) {
                Profiling.getClock("ProfileCorridorTask.call(Single)", "End");
            }
        } else {
            if (Constant.PROFILING_CAVELIB) {
                Profiling.startClock("ProfileCorridorTask.call");
            }
            // A full rebuild replaces caveFile.listProfile with a new list and then regenerates
            // every profile.
            build2DProfiles();
            if (Constant.PROFILING_CAVELIB) {
                Profiling.getClock("ProfileCorridorTask.call", "build2DProfiles");
            }
            if (!ignore3DWalls) {
                // Cancellation inside build3DCorridors only returns early, and call() still
                // returns normally, leaving the radius cache or the corridor list partly filled.
                build3DCorridors();
            }
            if (Constant.PROFILING_CAVELIB) {
                Profiling.getClock("ProfileCorridorTask.call", "build3DCorridors");
            }
        }//if-else;

        // Task<Void> has no value to report; the results live in caveFile.
        return null;
    }//call();

    /**
     * Transform an azimut angle to trigonometric angle
     *
     * @param angle in degree and azimut
     * @return trigometric angle in degree in a plus/minus 180° bound
     */
    private double getTrigoAngleFromAzimut(double angle) {
        // Subtracts 90 and wraps the result into -180 inclusive to 180 exclusive. Azimuth 0 gives
        // -90, and azimuth 270 gives 180, which the wrap turns into -180.
        double result = angle - 90;

        return getPlusMinus180(result);

    }//getTrigoAngleFromAzimut();

    /**
     * Returns the mean inclination in degrees of legs AB and BC. Each leg is measured in the
     * vertical plane through their horizontal bisector and signed by whether it climbs or
     * descends. Example: A=(0,0,0), B=(1,0,1), C=(2,0,2) gives both legs 45 degrees upward and a
     * result of 45. A zero-length leg returns 0.
     */
    private double getBetaAngle(Point3D stationA, Point3D stationB, Point3D stationC) {

        Point3D AB = stationB.subtract(stationA);

        if (AB.magnitude() == 0) {
            return 0;
        }

        Point3D uAB = AB.normalize();

        Point3D BC = stationC.subtract(stationB);

        if (BC.magnitude() == 0) {
            return 0;
        }

        Point3D uBC = BC.normalize();

        // Sum of the two unit legs. Its horizontal part is the bisecting heading onto which both
        // legs are projected.
        Point3D direction = uBC.add(uAB);

        Point3D directionPlane = new Point3D(direction.getX(), direction.getY(), 0);

        // Normalised only when the horizontal part is non-zero.
        if (directionPlane.magnitude() != 0) {
            directionPlane = directionPlane.normalize();
        }

        // get the angle between the AB segment and this direction
        double angleA = angleBetween(
                directionPlane.multiply(uAB.dotProduct(directionPlane))
                        .add(new Point3D(0, 0, 1).multiply(uAB.getZ())),
                directionPlane);

        // Same construction for BC: the leg's component along the bisecting heading plus its
        // vertical part, so angleBetween returns its unsigned slope in radians as seen in that
        // vertical plane.
        double angleC = angleBetween(
                directionPlane.multiply(uBC.dotProduct(directionPlane))
                        .add(new Point3D(0, 0, 1).multiply(uBC.getZ())),
                directionPlane);

        // get the direction of the slope (up or down)
        int slopeDirA = (int) Math.signum(uAB.getZ());
        // acos gives only unsigned angles, so the sign of each leg's z component restores up or
        // down. A flat leg gets 0 and adds nothing to the sum.
        int slopeDirC = (int) Math.signum(uBC.getZ());

        // Averages the two signed angles and converts radians to degrees. One leg up 30 degrees
        // and the next down 10 degrees gives (30 - 10) / 2 = 10.
        return ((angleA * slopeDirA) + (angleC * slopeDirC)) / 2 * 180 / Math.PI;
    }//getBetaAngle();

    /**
     * Angle in radians between two vectors, from 0 to pi, taken from the normalised dot product.
     */
    private double angleBetween(Point3D a, Point3D b) {
        return Math.acos(a.dotProduct(b) / (a.magnitude() * b.magnitude()));
    }

    /**
     * Degrees to radians; 90 gives pi/2.
     */
    private double DtoR(double a) {
        return a / 180 * Math.PI;
    }

    /**
     * Wraps a degree value into -180 inclusive to 180 exclusive by whole turns. For example, 190
     * becomes -170 and -540 becomes -180.
     */
    private double getPlusMinus180(double value) {
        double result = value;
        double fullTurn = 360;

        while (result < -180) {
            result += fullTurn;

        }

        while (result >= 180) {
            result -= fullTurn;
        }

        return result;
    }//getPlusMinus180();

    /**
     * Create a 2D profile for later display or usage;
     *
     * @param id
     */
    private void build2DProfiles(int id) {
        // Same case analysis as the full build2DProfiles, but limited to the station with this ID.
        // It passes true as the last argument of each CaveFile profile call, where the full
        // rebuild passes false.
        caveFile.getSurveyData().stream()
                .filter(data -> data.getID() == id)
                .forEach((SurveyData data) -> {
                    // A station with an entry in comeFromStationMap gets one profile per listed
                    // non-closure station. A station with no entry is a loose end and gets only an
                    // end profile.
                    if (caveFile.comeFromStationMap.containsKey(data.getID())) {

                        caveFile.comeFromStationMap.get(data.getID()).stream()
                                .map((Integer tmpID) -> {
                                    return caveFile.findFastByID(tmpID);
                                })
                                .forEach((SurveyData tmpStation) -> {
                                    // Closure shots are skipped here and never produce a start or
                                    // middle profile.
                                    if (!tmpStation.getType().equals(TypeShot.CLOSURE.name())) {
                                        // A from ID of -1 marks a station with no predecessor.
                                        // Such a station gets a start profile towards each listed
                                        // station instead of a profile through three stations.
                                        if (data.getFromID() == -1) {
                                            //starting point
                                            caveFile.createProfileStart(
                                                    data.getID(),
                                                    tmpStation.getID(),
                                                    true
                                            );
                                        } else if (tmpStation.getSectionNoTags().equals(data.getSectionNoTags())) {
                                            //same section
                                            caveFile.createProfile(
                                                    data.getFromID(),
                                                    data.getID(),
                                                    tmpStation.getID(),
                                                    false,
                                                    true
                                            );
                                        } else {
                                            //new section
                                            caveFile.createProfile(
                                                    data.getFromID(),
                                                    data.getID(),
                                                    tmpStation.getID(),
                                                    false,
                                                    true
                                            );
                                        }//if-else;
                                    }
                                });//for;
                        //is this a loose end?
                        if (caveFile.comeFromStationMap.get(data.getID()).isEmpty()) {

                            // An empty list, or a list made only of closures, means no shot
                            // continues, so the station also needs an end profile. A list with at
                            // least one regular shot gets none.
                            caveFile.createProfileEnd(data.getFromID(), data.getID(), true);

                        } else if (caveFile.comeFromStationMap.get(data.getID()).stream()
                                .map((Integer idTmp) -> caveFile.findFastByID(idTmp))
                                .allMatch((SurveyData item)
                                        -> item.getType().equals(TypeShot.CLOSURE.name())
                                )
                        ) {
                            // all attached stations are closures
                            caveFile.createProfileEnd(data.getFromID(), data.getID(), true);
                        }

                    } else {
                        //this is a loose end;
                        caveFile.createProfileEnd(
                                data.getFromID(),
                                data.getID(),
                                true
                        );
                    }//if-else;

                });//for;
    }//buildProfiles();

    /**
     * Create a 2D profile for later display or usage;
     */
    private void build2DProfiles() {
        // The list is replaced before the parallel pass, which drops profiles from an earlier run.
        // The CaveFile profile calls below then run from several threads at once.
        caveFile.listProfile = new ArrayList<>();

        if (Constant.PROFILING_CAVELIB) {
            Profiling.startClock("build2DProfiles");
        }

        // Parallel stream: stations are visited in no fixed order, and each is handled on its own
        // with the same rules as build2DProfiles(int).
        caveFile.getSurveyData().parallelStream().forEach((SurveyData data) -> {
            if (caveFile.comeFromStationMap.containsKey(data.getID())) {
                //this station has connexion;
                caveFile.comeFromStationMap.get(data.getID()).stream()
                        .map((Integer tmpID) -> {
                            return caveFile.findFastByID(tmpID);
                        })
                        .forEach((SurveyData tmpStation) -> {
                            if (!tmpStation.getType().equals(TypeShot.CLOSURE.name())) {
                                if (data.getFromID() == -1) {
                                    //starting point
                                    caveFile.createProfileStart(
                                            data.getID(),
                                            tmpStation.getID(),
                                            false
                                    );
                                } else {
                                    if (tmpStation.getSectionNoTags().equals(data.getSectionNoTags())) {
                                        //same section
                                        caveFile.createProfile(
                                                data.getFromID(),
                                                data.getID(),
                                                tmpStation.getID(),
                                                false,
                                                false
                                        );
                                    } else {
                                        //new section
                                        caveFile.createProfile(
                                                data.getFromID(),
                                                data.getID(),
                                                tmpStation.getID(),
                                                false,
                                                false
                                        );
                                    }
                                }//if-else;
                            }
                        });//for;
                //is this a loose end?
                if (caveFile.comeFromStationMap.get(data.getID()).isEmpty()) {

                    // Loose-end handling mirrors build2DProfiles(int), with false as the last
                    // argument.
                    caveFile.createProfileEnd(data.getFromID(), data.getID(), false);

                } else if (caveFile.comeFromStationMap.get(data.getID()).stream()
                        .map((Integer idTmp) -> caveFile.findFastByID(idTmp))
                        .allMatch((SurveyData item)
                                -> item.getType().equals(TypeShot.CLOSURE.name())
                        )
                ) {
                    // all attached stations are closures
                    caveFile.createProfileEnd(data.getFromID(), data.getID(), false);
                }
            } else {
                //this is a loose end;
                caveFile.createProfileEnd(
                        data.getFromID(),
                        data.getID(),
                        false
                );
            }//if-else;

        });//for;

        if (Constant.PROFILING_CAVELIB) {
            Profiling.getClock("build2DProfiles", "end");
        }

    }//buildProfiles();

    /**
     * Replaces the station's cached radius ring, then rebuilds the first corridor whose stored
     * station ID matches. A last leg and its cap both have the same current station, so more than
     * one corridor can carry this ID, and only the earliest in the list is rebuilt.
     */
    private void buildSingle3DCorridor(int id) {
        caveFile.getRadiusListCache().put(
                id,
                getRadiusList(
                        id,
                        caveFile.getCircularslices(),
                        caveFile.getSplineTolerancePercentage()
                )
        );

        // Linear search through all corridors; findFirst picks the earliest stored one.
        Corridor corridor = caveFile.getCorridors().stream()
                .filter(item -> item.getBuildParameterStationID() == id)
                .findFirst().orElse(null);

        //none stored for a start, a new section's start or zero walls
        if (corridor != null) {
            updateSingleCorridor(corridor);
        }

    }//buildSingle3DCorridor();

    /**
     * Rebuilds a stored corridor in place from the parameters createCorridor saved in it. The
     * result follows the current survey data and radius cache.
     */
    private void updateSingleCorridor(Corridor corridor) {

        // Profiles and mesh lists are replaced rather than appended to, because
        // buildCorridorProfiles only adds points.
        corridor.setInProfile(new ProfilePoints());
        corridor.setOutProfile(new ProfilePoints());
        corridor.setListPointswithNormal(new ArrayList<>());
        corridor.setListTriangleIndices(new ArrayList<>());
        corridor.setTensionIn(new ArrayList<>());
        corridor.setTensionOut(new ArrayList<>());

        // Stations are found by linear search. The from and current stations must exist, because
        // their shapes are read below. A stored to ID of -1 finds nothing and leaves tmpToStation
        // null, which buildCorridorProfiles treats as the last leg.
        SurveyData tmpFromStation = caveFile.getSurveyData().stream()
                .filter(item -> item.getID() == corridor.getFromID())
                .findFirst().orElse(null);

        SurveyData tmpCurrentStation = caveFile.getSurveyData().stream()
                .filter(item -> item.getID() == corridor.getID())
                .findFirst().orElse(null);

        SurveyData tmpToStation = caveFile.getSurveyData().stream()
                .filter(item -> item.getID() == corridor.getBuildParameterToStationID())
                .findFirst().orElse(null);

        corridor.setUsesSpline(usesSpline);
        // Tensions come from the raw shape radii of both stations, as in createCorridor.
        corridor.setTensionIn(tmpFromStation.getShape().getRadiusCollection());
        corridor.setTensionOut(tmpCurrentStation.getShape().getRadiusCollection());

        // The stored firstOfNewSection flag is reused, so a corridor that began as a point keeps
        // that shape. The returned tilt is not needed because no follow-up items are queued.
        buildCorridorProfiles(
                corridor.getBuildParameterRelativeToFirstStartPosition(),
                tmpFromStation,
                corridor.getBuildParameterBetaAngleFrom(),
                tmpCurrentStation,
                tmpToStation,
                corridor,
                corridor.getBuildParameterFirstOfNewSection()
        );

        // This path does not check for open walls and does not add the corridor to the list or
        // remove it; it only rebuilds the mesh when points exist.
        if (!corridor.isEmpty()) {
            corridor.build(caveFile.getInlineslices());
        }

    }//updateSingleCorridor();

    /**
     * Create 3D corridors from survey data
     *
     */
    private void build3DCorridors() {

        if (Constant.PROFILING_CAVELIB) {
            Profiling.startClock("build3DCorridors");
        }

        // Both caches are emptied first. The radius cache must be complete before any corridor is
        // built, because buildCorridorProfiles reads the rings of both stations from it.
        caveFile.getCorridors().clear();
        caveFile.getRadiusListCache().clear();

        // Counter shared across the parallel stream and used only for progress; it counts stations
        // visited, not stations finished.
        AtomicInteger i = new AtomicInteger();

        // allMatch works as a cancellable loop: a lambda that returns false stops the stream
        // early, and the negated result reports the cancellation.
        boolean cancelled = !caveFile.getSurveyData()
                .parallelStream()
                .allMatch(data -> {
                    // Progress and cancellation are checked only when the count before the
                    // increment is a multiple of 10, so 100 stations give about ten checks.
                    if (i.getAndIncrement() % 10 == 0) {
                        this.updateProgress(
                                i.get(),
                                caveFile.getSurveyData().size()
                        );
                        if (isCancelled()) {
                            return false;
                        }
                    }
                    caveFile.getRadiusListCache().put(
                            data.getID(),
                            getRadiusList(
                                    data.getID(),
                                    caveFile.getCircularslices(),
                                    caveFile.getSplineTolerancePercentage()
                            )
                    );
                    return true;
                });

        // A cancelled run leaves the radius cache partly filled and the corridor list empty.
        if (cancelled) {
            return;
        }

        if (Constant.PROFILING_CAVELIB) {
            Profiling.getClock("build3DCorridors", "radiuscache");
        }

        // Matches any type that contains the START name, not only an exact match, and builds the
        // network of each start in parallel.
        caveFile.getSurveyData().parallelStream()
                .filter(data -> {
                    return data.getType().contains(TypeShot.START.name());
                })
                .forEach((SurveyData startStation) -> {

                    // The first start is the origin of the shared coordinate frame, so its offset
                    // is (0,0). Other starts are shifted by the map-pane offset between the two
                    // geolocations.
                    if (startStation.getID() == caveFile.getFirstStartId()) {

                        try {
                            buildCorridor(
                                    startStation,
                                    new Point2D(0, 0)
                            );

                        } catch (Exception e) {
                            // A failure stops only this start's network, and the other starts
                            // still build. The exception detail is not printed.
                            System.out.println("Error in 3D corridor calculation");
                        }
                    } else {
                        try {
                            buildCorridor(
                                    startStation,
                                    caveFile.geolocationToMapPaneCoordinates(
                                            caveFile.stationGeolocation[caveFile.getFirstStartId()],
                                            caveFile.stationGeolocation[startStation.getID()]
                                    )
                            );
                        } catch (Exception e) {
                            System.out.println("Error in 3D corridor calculation");
                        }
                    }//if-else;

                });//for;

    }//build3DCorridors();

    /**
     * Resamples a station's measured wall radii into nbVertices radii at evenly spaced angles in
     * radians, going through a Hermite spline of the wall outline. interval is a percentage of the
     * smallest radius and sets the spline's sampling step. Returns the default small ring when the
     * station has no positive radius or when any step throws.
     */
    private List<RadiusVector> getRadiusList(int stationID, int nbVertices, double interval) {

        ArrayList<RadiusVector> resultList = new ArrayList<>();

        try {
            // stationID is used as an index into getDataArray(), so IDs must be valid array
            // positions.
            double maxValue = caveFile.getDataArray()[stationID].getShape().getRadiusCollection().stream()
                    .mapToDouble(RadiusVector::getLength)
                    .max().orElse(0.0);
            // All-zero or missing radii give the default ring of 0.01 instead of a degenerate
            // spline.
            if (maxValue == 0) {
                return defaultRadiusList(nbVertices);
            }

            // Sorted by azimuth so that the spline goes round the outline in angle order.
            List<RadiusVector> getInRadiusList = caveFile.getDataArray()[stationID].getShape().getRadiusCollection().stream()
                    .sorted(Comparator.comparing(RadiusVector::getAngle))
                    .collect(Collectors.toList());

            // Each radius becomes an x,y point after its azimuth in degrees is turned into a trig
            // angle. Lengths under 0.1 are raised to 0.1 so that no point sits at the centre; for
            // example, length 0 at azimuth 90 becomes (0.1, 0).
            List<Point2D> gatherPoints = getInRadiusList.stream()
                    .map(t -> {
                        // Convert to Cartesian coordinates
                        Point2D p = new Point2D(
                                Math.max(t.getLength(), 0.1) * Math.cos(DtoR(getTrigoAngleFromAzimut(t.getAngle()))),
                                Math.max(t.getLength(), 0.1) * Math.sin(DtoR(getTrigoAngleFromAzimut(t.getAngle())))
                        );

                        return p;
                    })
                    .collect(Collectors.toList());

            // Calculate intervale according to precision
            double intervale = Math.max(0.1, gatherPoints.stream().mapToDouble(Point2D::magnitude).min().orElse(0.0))
                    * interval / 100.0;

            // Where the spline tension is set
            double[] tension = new double[getInRadiusList.size()];
            // Tension values follow the sorted order, so tension[k] belongs to gatherPoints[k].
            getInRadiusList.forEach(p -> tension[getInRadiusList.indexOf(p)] = p.getTensionProfile());

            // The sampling step is max(0.1, smallest point radius) * interval / 100; a smallest
            // radius of 2 with interval 5 gives 0.1. The spline's points are then read back as a
            // dense outline.
            HermiteSpline h1 = new HermiteSpline(
                    gatherPoints.toArray(new Point2D[gatherPoints.size()]),
                    0.0,
                    tension, true, false, intervale
            );

            // Each spline point gets its polar angle in 0..2pi. acos of x/|p| gives 0..pi, and
            // points below the x axis use 2pi minus that, so (0,-1) gives 3pi/2.
            List<PointWithDouble> calcAngle = h1.getPoints2D().stream().map(p -> {
                if (p.magnitude() < 0.1) { // small radius: use the exact acos
                    return new PointWithDouble(
                            p,
                            (p.getY() < 0 ? 2 * Math.PI - Math.acos(p.getX() / p.magnitude()) : Math.acos(p.getX() / p.magnitude()))
                    );
                } else {
                    // All other points use the FastACos table, whose argument step is 1e-5.
                    return new PointWithDouble(
                            p,
                            (p.getY() < 0 ? 2 * Math.PI - FastACos.get(p.getX() / p.magnitude()) : FastACos.get(p.getX() / p.magnitude()))
                    );
                }
            })
                    .collect(Collectors.toList());

            // Collecting points
            int iPoint = 0;
            // Empty spline output makes nbPoints 0, so the modulo below throws
            // ArithmeticException, and the catch turns that into the default ring.
            int nbPoints = calcAngle.size();

            // Target angles rise from 0 towards 2pi, and iPoint is kept between targets, so each
            // scan resumes at the last match. For example, nbVertices 4 asks for 0, pi/2, pi and
            // 3pi/2.
            for (int i = 0; i < nbVertices; i++) {
                // Get an angle array from 0 to 2PI
                double angle = 2 * Math.PI * i / (double) nbVertices;

                // Looks for two consecutive spline points whose angles bracket the target. The
                // second test handles the pair that wraps from near 2pi back to 0 by lowering the
                // first angle by 2pi. The recorded radius is the first point's magnitude, not an
                // interpolated value.
                pointscan:
                while (true) {
                    //normal case value increase
                    if (calcAngle.get(iPoint % nbPoints).getValue() <= angle && calcAngle.get((iPoint + 1) % nbPoints).getValue() >= angle
                            //case value to decrease 2PI=> 0
                            || calcAngle.get(iPoint % nbPoints).getValue() > calcAngle.get((iPoint + 1) % nbPoints).getValue()
                            && calcAngle.get(iPoint % nbPoints).getValue() - 2 * Math.PI <= angle
                            && calcAngle.get((iPoint + 1) % nbPoints).getValue() >= angle) {
                        //angle is between the 2 points in the list
                        resultList.add(
                                new RadiusVector(
                                        2 * Math.PI * i / (double) nbVertices,
                                        calcAngle.get(iPoint % nbPoints).point.magnitude()
                                )
                        );
                        //exit scan after finding the right point vector
                        break pointscan;
                    } else {
                        //move forward in list
                        iPoint++;
                        // After about two passes round the list without a bracket, the target gets
                        // radius 0.1, and the scan restarts from the first point for the next
                        // target.
                        if (iPoint > 2 * nbPoints) {
                            //no matching point found
                            resultList.add(
                                    new RadiusVector(
                                            2 * Math.PI * i / (double) nbVertices,
                                            0.1
                                    )
                            );
                            //go to next angle
                            iPoint = 0;
                            break pointscan;
                        }//if (iPoint > 2 * nbPoints);
                    }//if-else;

                }//while (true);
            }//for (int i = 0; i < nbVertices; i++);
        } catch (Exception e) {
            // Any failure, including an empty spline, falls back to the default ring; only the
            // exception message is printed.
            System.out.println(e.getMessage());
            return defaultRadiusList(nbVertices);
        }//trycatch;

        // Holds exactly one radius per target angle, because each target adds one entry, either on
        // a match or on the fallback.
        return resultList;
    }//getRadiusList();

    /**
     * Ring of nbVertices radii of 0.01 at even angles. The loop stops half a step before 2pi so
     * that rounding in the summed angle cannot add an extra entry. With nbVertices 4 it yields 0,
     * pi/2, pi and 3pi/2.
     */
    private List<RadiusVector> defaultRadiusList(int nbVertices) {
        ArrayList<RadiusVector> resultList = new ArrayList<>();

        for (double angle = 0.0; angle < 2 * Math.PI - Math.PI / nbVertices; angle += 2 * Math.PI / nbVertices) {
            resultList.add(
                    new RadiusVector(
                            angle,
                            0.01
                    )
            );
        }

        return resultList;
    }//defaultRadiusList();

    /**
     * Loop to define the corridor start end. First create corridor profile
     * then.
     * @param station
     * @param relativeToFirstStartPosition
     */
    private void buildCorridor(SurveyData station, Point2D relativeToFirstStartPosition) {
        // Work queue local to this call, so each start network is walked on its own. It is seeded
        // with items for every regular shot leaving the start.
        ArrayList<CorridorToBuildWork> items = new ArrayList<>();

        if (Constant.PROFILING_CAVELIB) {
            Profiling.startClock("buildCorridor");
        }

        //test for fork
        caveFile.getSurveyData().stream()
                .filter(item -> {
                    // Closure shots are left out both as first legs and as their successors.
                    return item.getFromID() == station.getID()
                    && !item.getType().equals(TypeShot.CLOSURE.name());
                })
                .forEach(next -> {
                    List<SurveyData> followingList = caveFile.getSurveyData().stream()
                    .filter(item
                            -> item.getFromID() == next.getID()
                    && !item.getType().equals(TypeShot.CLOSURE.name())
                    )
                    .collect(Collectors.toList());

                    double betaA3D = 0.0;
                    // The start's profile type sets the tilt of the first slice. BISECTION and any
                    // other type fall to the default of 0 here.
                    ProfileType profileType = ProfileType.valueOf(station.getProfileType());

                    switch (profileType) {
                        case VERTICAL:
                            betaA3D = 0.0;
                            break;
                        case HORIZONTAL:
                            betaA3D = 90.0d;
                            break;
                        case PERPENDICULAR: {
                            //code to deal with perpendicular;
                            Point3D ps1 = caveFile.getCoordinateStation(station.getID());
                            Point3D ps2 = caveFile.getCoordinateStation(next.getID());

                            // Extends the first leg straight past next, so getBetaAngle sees two
                            // equal legs and returns that leg's own inclination; a leg climbing at
                            // 20 degrees gives 20.
                            Point3D pps2 = ps2.add(ps2.subtract(ps1));

                            betaA3D = getBetaAngle(ps1, ps2, pps2);

                            break;
                        }//PERPENDICULAR;
                        default:
                            break;
                    }//switch (profileType);

                    // A one-leg branch queues the corridor from the start to next, then a cap
                    // whose from and current are both next. The cap's follow-up items have no
                    // current station and end the walk.
                    if (followingList.isEmpty()) {
                        //just add a corridor to the end;
                        items.add(
                                new CorridorToBuildWork(
                                        relativeToFirstStartPosition,
                                        station,
                                        betaA3D,
                                        next,
                                        null,
                                        false,
                                        false
                                )
                        );

                        items.add(
                                new CorridorToBuildWork(
                                        relativeToFirstStartPosition,
                                        next,
                                        betaA3D,
                                        next,
                                        null,
                                        false,
                                        false
                                )
                        );

                    }

                    final double betaA3DF = betaA3D;
                    // One item per following station. startNewSection is set when the following
                    // station lies in another section, so that corridor is built but not stored.
                    followingList.forEach(
                            (SurveyData followingStation) -> {
                                items.add(
                                        new CorridorToBuildWork(
                                                relativeToFirstStartPosition,
                                                station,
                                                betaA3DF,
                                                next,
                                                followingStation,
                                                (!followingStation.getSectionNoTags().equals(next.getSectionNoTags())),
                                                false
                                        )
                                );

                            });
                });// callback

        if (Constant.PROFILING_CAVELIB) {
            Profiling.getClock("buildCorridor", "Entering workstack");
        }

        // FIFO drain: createCorridor appends follow-up items while the loop runs, and the loop
        // ends once every chain has reached items without a current station. Cancellation is
        // checked after each corridor.
        while (!items.isEmpty()) {
            CorridorToBuildWork item = items.remove(0);

            createCorridor(
                    items,
                    item.relativeToFirstStartPosition,
                    item.fromStation,
                    item.betaAngleFrom,
                    item.currentStation,
                    item.toStation,
                    item.startNewSection,
                    item.firstOfNewSection
            );
            if (this.isCancelled()) {
                break;
            }
        }
        if (Constant.PROFILING_CAVELIB) {
            Profiling.getClock("buildCorridor", "Exiting workstack");
        }

    }//buildCorridor();

    /**
     * Fills the corridor's in-profile ring at fromStation and its out-profile ring at
     * currentStation from the cached radii. It returns the tilt in degrees used for the out ring,
     * so that the next corridor's in ring at the same station uses the same tilt.
     */
    private double buildCorridorProfiles(
            Point2D relativeToFirstStartPosition,
            SurveyData fromStation,
            double betaAngleFrom,
            SurveyData currentStation,
            SurveyData toStation,
            Corridor corridor,
            boolean firstOfNewSection
    ) {

        // Missing stations map to -1. The IDs are read before fromStation and toStation are
        // replaced below, so the cache lookups still use the original IDs.
        int toID = (toStation == null) ? -1 : toStation.getID();
        int stationID = (currentStation == null) ? -1 : currentStation.getID();
        int fromID = (fromStation == null) ? -1 : fromStation.getID();

        Point3D ps0, ps1, ps2;
        // ps0 is at the from station, ps1 at the current station and ps2 at the to station. A
        // missing end reuses the current station's point and object, so the azimuth reads below
        // need no null checks.
        if (fromStation != null && toStation != null) {

            ps0 = caveFile.getCoordinateStation(fromID);
            ps1 = caveFile.getCoordinateStation(stationID);
            ps2 = caveFile.getCoordinateStation(toID);
        } else if (fromStation == null) {
            //starting shot;
            ps0 = ps1 = caveFile.getCoordinateStation(stationID);

            ps2 = caveFile.getCoordinateStation(toID);

            fromStation = currentStation;
        } else {
            //ending shot;
            ps0 = caveFile.getCoordinateStation(fromID);

            ps1 = ps2 = caveFile.getCoordinateStation(stationID);

            toStation = currentStation;
        }//fromStation && toStation == null;

        // The tilt comes from the current station's profile type. 0 keeps the slice vertical and
        // 90 lays it flat. PERPENDICULAR uses the incoming leg's slope, and BISECTION averages the
        // incoming and outgoing slopes.
        ProfileType profileType = ProfileType.valueOf(caveFile.getDataArray()[currentStation.getID()].getProfileType());

        double betaA3D = 0.0;

        switch (profileType) {
            case VERTICAL:
                betaA3D = 0.0;
                break;
            case HORIZONTAL:
                betaA3D = 90.0d;
                break;
            case PERPENDICULAR: {
                // Extends the incoming leg past the current station so that only its own slope
                // counts.
                Point3D pps2 = ps1.add(ps1.subtract(ps0));

                betaA3D = getBetaAngle(ps0, ps1, pps2);
                break;
            }
            case BISECTION: {
                betaA3D = getBetaAngle(ps0, ps1, ps2);
                break;
            }
            default:
                break;
        }//switch (profileType);

        SurveyData tmpStation2 = fromStation;

        // An explicit tilt on the station overrides any profile type.
        if (currentStation.getShape().isHasProfileTilt()) {
            betaA3D = currentStation.getShape().getProfileTilt();
        }

        // Headings in trig degrees. alphaA comes from the current station's azimuth and alphaB
        // from the to station's, or alphaA again at a chain end. alphaC comes from the from
        // station's azimuth unless the from station is exactly a START type.
        double alphaA = getTrigoAngleFromAzimut(
                currentStation.getAzimut()
        );

        double alphaB = getTrigoAngleFromAzimut(
                (toStation == null) ? currentStation.getAzimut() : toStation.getAzimut()
        );

        double alphaC = getTrigoAngleFromAzimut(
                (!tmpStation2.getType().equals(TypeShot.START.name()))
                ? fromStation.getAzimut() : currentStation.getAzimut()
        );

        // get the previous station to compute the angles
        // if there is no previous then reuse the current station
        Point2D directionAB = new Point2D(
                (float) Math.cos(DtoR(alphaC)), (float) Math.sin(DtoR(alphaC))
        );

        // Unit heading vectors built from the angles; the float casts keep only single precision.
        Point2D vBAI = new Point2D(
                (float) Math.cos(DtoR(alphaA)), (float) Math.sin(DtoR(alphaA))
        );

        Point2D directionBC = new Point2D(
                (float) Math.cos(DtoR(alphaB)), (float) Math.sin(DtoR(alphaB))
        );

        // normal direction of the slice
        Point3D normale = new Point3D(
                directionAB.add(vBAI).getY(),
                -directionAB.add(vBAI).getX(),
                0).normalize()
                .multiply(-1);

        // vertical axis and horizontal axis along the shot
        Point3D upBase = new Point3D(0, 0, 1);
        // normale is the horizontal unit vector 90 degrees counter-clockwise from the sum of the
        // previous and current headings, and it serves as the slice's sideways axis. lengthBase is
        // horizontal and parallel to that summed heading. Both headings at trig angle 0 give
        // normale (0,1,0) and lengthBase (-1,0,0).
        Point3D lengthBase = upBase.crossProduct(normale).normalize();

        //build profile in;
        if (tmpStation2.getShape().isHasProfileAzimut()) {
            // A stored profile azimuth on the from station replaces the sideways axis of the in
            // ring with that direction.
            double profAngle = getTrigoAngleFromAzimut(tmpStation2.getShape().getProfileAzimut());
            Point2D profAzimut = new Point2D(
                    (float) Math.cos(DtoR(profAngle)), (float) Math.sin(DtoR(profAngle))
            );

            normale = new Point3D(profAzimut.getX(), profAzimut.getY(), 0).normalize();
            lengthBase = upBase.crossProduct(normale).normalize();
        }

        // Ring of the from station; it must already be in the cache before any corridor is built.
        List<RadiusVector> inList = caveFile.getRadiusListCache().get(fromID);

        for (RadiusVector radiusVector : inList) {

            // theta is in radians, as produced by getRadiusList. The angle list stores it as
            // degrees plus 90, modulo 360, so pi/2 gives 180 and 3pi/2 gives 0.
            double theta = radiusVector.getAngle();

            // Polar radius to slice coordinates: x along the sideways axis and y along the slice's
            // up axis.
            double x = radiusVector.getLength() * Math.cos(theta);
            double y = radiusVector.getLength() * Math.sin(theta);

            //construct a normal based of spherical coordinates
            // tilted upward
            Point3D ver1 = normale.multiply(x)
                    .add(upBase.multiply(y * Math.cos(DtoR(betaAngleFrom))))
                    .add(lengthBase.multiply(y * Math.sin(DtoR(betaAngleFrom))));

            // The up axis is tilted by betaAngleFrom towards lengthBase: 0 degrees keeps y
            // vertical, and 90 degrees puts it all along lengthBase. For a new section's first
            // corridor, every in vertex collapses to the station point.
            if (firstOfNewSection) {

                ver1 = new Point3D(0, 0, 0);

            }
            //add ver 1
            corridor.getInProfile().addPoint(
                    ps0.add(
                            new Point3D(
                                    relativeToFirstStartPosition.getX(),
                                    relativeToFirstStartPosition.getY(),
                                    0.0
                            ).add(ver1)
                    )
            );

            //add angle without altitude impact;
            corridor.getInProfile().getListAngle().add(
                    ((theta * 360) / (2 * Math.PI) + 90) % 360
            );

        }//for (RadiusVector tmp : inList);

        // Ring of the current station. Its vertices sit at ps1, the same point and ring that the
        // next corridor uses for its in-profile.
        List<RadiusVector> outList = caveFile.getRadiusListCache().get(stationID);

        // True for a cap item, where from and current are the same station, and after a missing
        // from station was replaced. The out ring is then shrunk to 0.001.
        if (fromStation == currentStation) {
            /**
             * This is to diminish the impact on final gravities by making the
             * section nominally small;
             */
            outList.forEach(t -> t.setLength(0.001));
        }

        // The out ring's sideways axis comes from the current and next headings, the same pair the
        // next corridor's in ring uses, so the two rings at the shared station line up.
        normale = new Point3D(
                directionBC.add(vBAI).getY(),
                -directionBC.add(vBAI).getX(),
                0).normalize()
                .multiply(-1);

        upBase = new Point3D(0, 0, 1);
        lengthBase = upBase.crossProduct(normale).normalize();

        //build profile out;
        if (currentStation.getShape().isHasProfileAzimut()) {
            // A stored profile azimuth on the current station overrides the sideways axis of the
            // out ring.
            double profAngle = getTrigoAngleFromAzimut(currentStation.getShape().getProfileAzimut());
            Point2D profAzimut = new Point2D(Math.cos(DtoR(profAngle)), Math.sin(DtoR(profAngle)));

            normale = new Point3D(
                    profAzimut.getX(),
                    profAzimut.getY(),
                    0
            ).normalize();
            lengthBase = upBase.crossProduct(normale).normalize();
        }

        for (RadiusVector radiusVector : outList) {

            //ray angle;
            double theta = radiusVector.getAngle();

            // ray in plane
            double x = radiusVector.getLength() * Math.cos(theta);
            // Same tilt rule as the in ring, but with this corridor's betaA3D, which is also the
            // value returned.
            double y = radiusVector.getLength() * Math.sin(theta);

            Point3D ver2 = normale.multiply(x)
                    .add(upBase.multiply(y * Math.cos(DtoR(betaA3D))))
                    .add(lengthBase.multiply(y * Math.sin(DtoR(betaA3D))));

            // add ver 2
            corridor.getOutProfile().addPoint(
                    ps1.add(
                            new Point3D(
                                    relativeToFirstStartPosition.getX(),
                                    relativeToFirstStartPosition.getY(),
                                    0
                            ).add(ver2)
                    )
            );

            //index in 3d angle without altitude factor;
            corridor.getOutProfile().getListAngle().add(
                    ((theta * 360) / (2 * Math.PI) + 90) % 360
            );

        }//for (ver2 : list of vertex out);

        //hide the corridor when both profiles are nearly closed
        double maxOutValue = outList.stream().mapToDouble(RadiusVector::getLength).max().orElse(0.0);
        // Corridors whose two rings are no wider than 0.02 are hidden; a corridor between two
        // default rings of 0.01 falls under this.
        double maxInValue = inList.stream().mapToDouble(RadiusVector::getLength).max().orElse(0.0);

        if (maxOutValue <= 0.02 && maxInValue <= 0.02) {
            corridor.setNoShow(true);
        }

        // Returned so that the caller can pass it on as the next item's betaAngleFrom.
        return betaA3D;
    }//buildCorridorProfiles();

    /**
     * Builds one corridor from a queued item and stores it when it has open walls and is not a
     * new-section start. It then queues the item or items that continue the chain; a null
     * currentStation ends the chain.
     */
    private void createCorridor(
            ArrayList<CorridorToBuildWork> items,
            Point2D relativeToFirstStartPosition,
            SurveyData fromStation,
            double betaAngleFrom,
            SurveyData currentStation,
            SurveyData toStation,
            boolean startNewSection,
            boolean firstOfNewSection) {

        if (currentStation == null) {
            return;
        }

        //test for fork
        List<SurveyData> newNodes = caveFile.getSurveyData().stream()
                .filter(item -> {
                    // newNodes are the regular shots leaving toStation; with no toStation the list
                    // is empty.
                    return toStation != null
                    && item.getFromID() == toStation.getID()
                    && !item.getType().equals(TypeShot.CLOSURE.name());
                })
                .collect(Collectors.toList());

        Corridor corridor = new Corridor();

        corridor.setUsesSpline(usesSpline);
        // fromStation is dereferenced here, so every item that reaches this point needs a from
        // station.
        corridor.setTensionIn(fromStation.getShape().getRadiusCollection());
        corridor.setTensionOut(currentStation.getShape().getRadiusCollection());

        // These build parameters let updateSingleCorridor rebuild this exact corridor later.
        corridor.setBuildParameterBetaAngleFrom(betaAngleFrom);
        corridor.setBuildParameterRelativeToFirstStartPosition(relativeToFirstStartPosition);
        corridor.setBuildParameterStationID(currentStation.getID());
        corridor.setBuildParameterFirstOfNewSection(firstOfNewSection);
        corridor.setBuildParameterToStationID((toStation == null) ? -1 : toStation.getID());

        double betaNext = buildCorridorProfiles(
                relativeToFirstStartPosition,
                fromStation,
                betaAngleFrom,
                currentStation,
                toStation,
                corridor,
                firstOfNewSection
        );

        // The walls test reads the raw shape radii, not the cached rings, so a corridor between
        // two stations with no positive radius is never built or stored.
        if (!corridor.isEmpty()) {
            double maxIn = 0.0;
            double maxOut = 0.0;
            maxIn = fromStation.getShape().getRadiusCollection().stream().mapToDouble(RadiusVector::getLength).max().orElse(0.0);
            maxOut = currentStation.getShape().getRadiusCollection().stream().mapToDouble(RadiusVector::getLength).max().orElse(0.0);
            if (maxIn > 0 || maxOut > 0) {//maximum opened walls is not 0;

                corridor.build(caveFile.getInlineslices());

                // IDs are set only after the build. fromID is the current station's recorded from
                // ID, which updateSingleCorridor later uses to find the from station.
                corridor.setFromID(currentStation.getFromID());
                corridor.setID(currentStation.getID());

                if (!startNewSection) {
                    // The lock guards only this add; building runs unlocked.
                    lockCorridor.lock();
                    try {
                        caveFile.getCorridors().add(corridor);
                    } finally {
                        lockCorridor.unlock();
                    }
                }//!startNewSection;
            }//(max(...);
        }//corridor.isEmpty;

        // End of the chain ahead: queue the last leg, from the current station to toStation with
        // no next, and a cap at toStation. When toStation is already null, both items have no
        // current station and are dropped.
        if (newNodes.isEmpty()) {
            items.add(
                    new CorridorToBuildWork(
                            relativeToFirstStartPosition,
                            currentStation,
                            betaNext,
                            toStation,
                            null,
                            false,
                            false
                    )
            );

            items.add(
                    new CorridorToBuildWork(
                            relativeToFirstStartPosition,
                            toStation,
                            betaNext,
                            toStation,
                            null,
                            false,
                            false
                    )
            );

        } else if (newNodes.size() == 1) {
            // A single successor continues the chain. The current startNewSection becomes the next
            // item's firstOfNewSection, so the corridor after an unstored section start begins as
            // a point.
            newNodes.forEach((SurveyData next) -> {
                items.add(
                        new CorridorToBuildWork(
                                relativeToFirstStartPosition,
                                currentStation,
                                betaNext,
                                toStation,
                                next,
                                false,
                                startNewSection
                        )
                );
            });
        } else {

            // At a fork each successor is queued, and branches leaving toStation's section are
            // marked startNewSection.
            newNodes.forEach((SurveyData next) -> {

                if (next.getSectionNoTags().equals(toStation.getSectionNoTags())) {

                    items.add(
                            new CorridorToBuildWork(
                                    relativeToFirstStartPosition,
                                    currentStation,
                                    betaNext,
                                    toStation,
                                    next,
                                    false,
                                    startNewSection
                            )
                    );

                } else {
                    items.add(
                            new CorridorToBuildWork(
                                    relativeToFirstStartPosition,
                                    currentStation,
                                    betaNext,
                                    toStation,
                                    next,
                                    true,
                                    startNewSection
                            )
                    );
                }
            });//for;
        }//if;
    }//createCorridor();

    /**
     * Convert polar to cartesian coordinate to build a Point2D vector.
     *
     * @param basePoint
     * @param verticeList
     * @return
     */
    private ArrayList<Point2D> buildPointCollection(Point2D basePoint, ArrayList<RadiusVector> verticeList) {
        // Turns azimuth-degree radii into points around basePoint; base (1,1) with length 2 at
        // azimuth 90 gives (3,1). Unlike getRadiusList, lengths are not raised to 0.1.
        ArrayList<Point2D> result = new ArrayList<>();

        verticeList.stream()
                .map((RadiusVector t) -> {
                    // Convert to Cartesian coordinates
                    Point2D p = new Point2D(
                            basePoint.getX() + t.getLength() * Math.cos(DtoR(getTrigoAngleFromAzimut(t.getAngle()))),
                            basePoint.getY() + t.getLength() * Math.sin(DtoR(getTrigoAngleFromAzimut(t.getAngle())))
                    );

                    return p;
                })
                .forEach(result::add);

        return result;
    }//buildPointCollection();

    /**
     * @return the caveFile
     */
    public CaveFile getCaveFile() {
        return caveFile;
    }

    /**
     * @param caveFile the caveFile to set
     */
    public void setCaveFile(CaveFile caveFile) {
        // Must be called before the task runs; every build step reads this CaveFile.
        this.caveFile = caveFile;
    }

    /**
     * @return the singleIDtoUpdate
     */
    public int getSingleIDtoUpdate() {
        return singleIDtoUpdate;
    }

    /**
     * @param singleIDtoUpdate the singleIDtoUpdate to set
     */
    public void setSingleIDtoUpdate(int singleIDtoUpdate) {
        // Set it back to -1 to make the next run a full rebuild.
        this.singleIDtoUpdate = singleIDtoUpdate;
    }
}//class;
