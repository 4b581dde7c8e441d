/*
 * Holds the survey rows and header, which are mapped to XML, and derives display geometry from
 * them. buildDisplayData must run first. It indexes rows by id into dataArray and walks
 * breadth-first from each START along FROM links, placing every station relative to its start and
 * geolocating it. It also rebuilds the section lines, end stations and children map, and most
 * later methods (findFastByID, global, loops, ways) read those arrays. Shortest ways are Dijkstra
 * trees over a neighbour map, cached per closure mode and dropped on a normal rebuild. Loop
 * closing either spreads a loop's misclosure over its two sides or solves a weighted graph; both
 * end as Correction shifts that the next corrected build applies.
 */
package com.garribex.cavelib;

import com.garribex.cavelib.aggregator.Aggregation;
import com.garribex.cavelib.component.Annotation;
import com.garribex.cavelib.component.DataError;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Loop;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;
import com.garribex.cavelib.component.Way;
import com.garribex.cavelib.component.corridor.RadiusVector;
import com.garribex.cavelib.exceptions.DrawingException;
import com.garribex.cavelib.exceptions.OrphanException;
import com.garribex.IGRF.Declination;
import com.garribex.types.Location;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The survey part of a cave file (header and shots) and the geometry computed from it: station positions relative to
 * their start, geolocation, section lines, end stations, distances from the exit, loops, closures and their corrections.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CaveSurvey {

    //depth difference allowed above the length of a shot (rounding of the importers)
    private static final double DEPTH_TOLERANCE = 0.1;

    /**
     * buildDisplayData sizes its arrays by the largest id plus one and indexes rows by id, so ids
     * must be non-negative.
     */
    @XmlElement(name = "SurveyData")
    private List<SurveyData> surveyData = new ArrayList<>();
    /**
     * earthExtent picks its value by whether this unit contains the FEETUNIT symbol.
     */
    private String unit;
    /**
     * When true, shotVector adds the declination at the shot's start location and date to each
     * azimuth.
     */
    private boolean useMagneticAzimuth;
    private String caveName;
    private String description;
    private String geoCoding;
    private List<Annotation> listAnnotation = new ArrayList<>();
    /**
     * Not saved with the file. It is filled by closeLoop or buildCorrectionFromGraph and only
     * applied when buildDisplayData runs with corrected set.
     */
    @XmlTransient
    private List<Correction> listCorrection = new ArrayList<>();
    private double firstStartAbsoluteElevation;

    /**
     * Replaced as a whole by each buildLoop.
     */
    @XmlTransient
    public List<Loop> listLoop = new ArrayList<>();
    //station id -> ids of the stations shot from it
    @XmlTransient
    public Map<Integer, List<Integer>> comeFromStationMap = new HashMap<>();
    /**
     * Geolocation of the first START in row order, set by buildDisplayData.
     */
    @XmlTransient
    public Location firstStartLocation;
    //geolocation of each station, by id
    @XmlTransient
    public Location[] stationGeolocation = new Location[0];
    @XmlTransient
    public double relativePositionMinX, relativePositionMinY;
    @XmlTransient
    public Point2D zeroShift = Point2D.ZERO;
    /**
     * Section lines and distances to exit, rebuilt by buildDisplayData and
     * buildFastDistancefromExitWalker.
     */
    @XmlTransient
    public FastData fastData = new FastData();

    /**
     * Indexed by id, with null slots for ids no row uses.
     */
    private transient SurveyData[] dataArray = new SurveyData[0];
    /**
     * Null for closures and unused ids, since only non-closure rows are placed.
     */
    private transient Station[] stationArray = new Station[0];
    private transient List<Station> listStation = new ArrayList<>();
    /**
     * REAL rows that no station is shot from.
     */
    private transient List<Integer> listEndStations = new ArrayList<>();
    //station id -> {neighbour id, shot length, 1 if closure}
    private transient Map<Integer, List<double[]>> neighbourNodes;
    /**
     * Keyed by throughClosures, so at most two trees are cached at a time.
     */
    private final transient Map<Boolean, WayTree> shortestWayMap = new ConcurrentHashMap<>();
    /**
     * Set by buildGraph and read by buildCorrectionFromGraph after solveLeastSquare.
     */
    private transient Graph graph;

    /* ---------------------------- survey and header ---------------------------- */

    public List<SurveyData> getSurveyData() {
        return surveyData;
    }

    public void setSurveyData(List<SurveyData> surveyData) {
        this.surveyData = surveyData;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean getUseMagneticAzimuth() {
        return useMagneticAzimuth;
    }

    public void setUseMagneticAzimuth(boolean useMagneticAzimuth) {
        this.useMagneticAzimuth = useMagneticAzimuth;
    }

    public String getCaveName() {
        return caveName;
    }

    public void setCaveName(String caveName) {
        this.caveName = caveName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGeoCoding() {
        return geoCoding;
    }

    public void setGeoCoding(String geoCoding) {
        this.geoCoding = geoCoding;
    }

    public List<Annotation> getListAnnotation() {
        return listAnnotation;
    }

    public void setListAnnotation(List<Annotation> listAnnotation) {
        this.listAnnotation = listAnnotation;
    }

    public List<Correction> getListCorrection() {
        return listCorrection;
    }

    public void setListCorrection(List<Correction> listCorrection) {
        this.listCorrection = listCorrection;
    }

    public double getFirstStartAbsoluteElevation() {
        return firstStartAbsoluteElevation;
    }

    public SurveyData findByID(int id) {
        return surveyData.stream().filter(s -> s.getID() == id).findFirst().orElse(null);
    }

    //by the array of the last buildDisplayData
    public SurveyData findFastByID(int id) {
        // Reads the arrays of the last buildDisplayData, so rows added since then are not seen. An
        // unused id gives null.
        return dataArray[id];
    }

    public int getFirstStartId() {
        // First START in row order, or -1 when there is none.
        return surveyData.stream().filter(s -> s.getType().equals(TypeShot.START.name())).mapToInt(SurveyData::getID).findFirst().orElse(-1);
    }

    public SurveyData[] getDataArray() {
        return dataArray;
    }

    public List<SurveyData> getClosureList() {
        return surveyData.stream().filter(s -> s.getType().equals(TypeShot.CLOSURE.name())).collect(Collectors.toList());
    }

    public List<String> getListSectionNames() {
        return surveyData.stream().map(SurveyData::getSectionNoTags).distinct().collect(Collectors.toList());
    }

    public List<Location> getGeoCoordinateList() {
        // Follows listStation, which keeps the row order of the placed stations.
        return listStation.stream().map(s -> stationGeolocation[s.IDStation]).collect(Collectors.toList());
    }

    /**
     * Appends a row with the next free ID. depth is the absolute depth of the station (positive down).
     */
    public void addStation(String section, String explorer, LocalDate date, String name, double azimut, double length, double depthIn, double depth,
            int fromID, int closureToID, String type, Color color, double latitude, double longitude, double up, double down, double left, double right,
            String comment, String profileType, boolean locked) {
        SurveyData s = new SurveyData();
        // The next id is the largest id plus one: 0 for an empty survey, and 6 for ids 0, 1, 5, so
        // gaps are not reused.
        s.setID(surveyData.stream().mapToInt(SurveyData::getID).max().orElse(-1) + 1);
        s.setSection(section);
        s.setExplorer(explorer);
        // LocalDate.toString gives the ISO form that shotVector parses back with LocalDate.parse.
        s.setDate(date.toString());
        s.setName(name);
        s.setAzimut(azimut);
        s.setLength(length);
        s.setDepthIn(depthIn);
        s.setDepth(depth);
        s.setFromID(fromID);
        s.setClosureToID(closureToID);
        s.setType(type);
        // Color.toString gives the hex form that Color.valueOf reads back in newStation.
        s.setColor(color.toString());
        s.setLatitude(latitude);
        s.setLongitude(longitude);
        s.setUp(up);
        s.setDown(down);
        s.setLeft(left);
        s.setRight(right);
        s.setComment(comment);
        s.setProfileType(profileType);
        s.setLocked(locked);
        //walls from the LRUD: roof, right, floor, left (degrees clockwise from the roof)
        if (up > 0 || down > 0 || left > 0 || right > 0) {
            double[] r = {up, right, down, left};
            for (int i = 0; i < 4; i++) {
                // Angles 0, 90, 180 and 270 carry up, right, down and left in that order.
                s.getShape().getRadiusCollection().add(new RadiusVector(90 * i, r[i]));
            }
        }
        surveyData.add(s);
    }

    /**
     * Appends the rows of another survey, renumbered after the rows of this one (ids = list positions).
     * With an aggregation, sections are prefixed by the member name and each station is linked to its source.
     */
    public void mergeSurvey(CaveSurvey other, Aggregation aggregation, String nameSection) {
        Map<Integer, Integer> newIds = new HashMap<>();
        // New ids are base plus the row's position in the other survey: with 5 rows here, three
        // incoming rows get 5, 6 and 7.
        int base = surveyData.size();
        List<SurveyData> rows = other.getSurveyData();
        for (int i = 0; i < rows.size(); i++) {
            // The whole map is built first, so FROM links that point to rows later in the list are
            // renumbered too.
            newIds.put(rows.get(i).getID(), base + i);
        }
        for (SurveyData s : rows) {
            int sourceId = s.getID();
            // The other survey's rows are changed in place and then appended here, not copied.
            s.setID(newIds.get(sourceId));
            // A FROM or closure target outside the other survey, such as a START's -1, becomes -1.
            s.setFromID(newIds.getOrDefault(s.getFromID(), -1));
            s.setClosureToID(newIds.getOrDefault(s.getClosureToID(), -1));
            if (nameSection != null) {
                s.setSection(nameSection + " - " + s.getSection());
            }
            if (aggregation != null) {
                // Records the new id, the id in the source and the member name.
                aggregation.addStationLink(s.getID(), sourceId, nameSection);
            }
            surveyData.add(s);
        }
    }

    /* ---------------------------- display data ---------------------------- */

    public List<Station> getListStation() {
        return listStation;
    }

    public Location getFirstStartLocation() {
        return firstStartLocation;
    }

    public ArrayList<LineColored> getSectionfastData() {
        return fastData.sectionDrawFast.data;
    }

    public void setSectionfastData(ArrayList<LineColored> data) {
        fastData.sectionDrawFast.data = data;
    }

    public List<Integer> getListEndStations() {
        return listEndStations;
    }

    public int findStartOfStation(int stationId) {
        // Reads the last build's array, where closures and unused ids have no station.
        return stationArray[stationId].IDStart;
    }

    public void buildDisplayData(boolean corrected) {
        buildDisplayData(corrected, false);
    }

    /**
     * Computes every station position from its shots, from the starts, with the corrections if asked.
     * A normal build drops the neighbour graph and shortest ways; during loop closing (loopClosing) they are kept.
     */
    public void buildDisplayData(boolean corrected, boolean loopClosing) {
        // During loop closing the neighbour map and cached ways stay valid, since only the
        // corrections change and not the shots.
        if (!loopClosing) {
            neighbourNodes = null;
            resetShortestWayMap();
        }
        // Largest id plus one, so the arrays can be indexed directly by id.
        int size = surveyData.stream().mapToInt(SurveyData::getID).max().orElse(-1) + 1;
        SurveyData[] data = new SurveyData[size];
        // If two rows share an id, the later row fills the slot.
        surveyData.forEach(s -> data[s.getID()] = s);
        Map<Integer, List<Integer>> children = new HashMap<>();
        List<SurveyData> starts = new ArrayList<>();
        int nbStations = 0;
        // One pass counts the non-closure stations, collects the starts and maps each FROM id to
        // its children. A FROM that is missing, out of range or a closure throws OrphanException.
        for (SurveyData s : surveyData) {
            if (isType(s, TypeShot.CLOSURE)) {
                continue;
            }
            nbStations++;
            if (isType(s, TypeShot.START)) {
                starts.add(s);
            } else if (s.getFromID() >= 0 && s.getFromID() < size && data[s.getFromID()] != null && !isType(data[s.getFromID()], TypeShot.CLOSURE)) {
                children.computeIfAbsent(s.getFromID(), k -> new ArrayList<>()).add(s.getID());
            } else {
                throw new OrphanException("Station " + s.getID() + " has no FROM station");
            }
        }
        if (starts.isEmpty()) {
            throw new DrawingException("No start station");
        }
        Map<Integer, Point3D> shifts = new HashMap<>();
        if (corrected) {
            // Corrections on the same shot are added up: (1,0,0) and (0,2,0) give (1,2,0).
            listCorrection.forEach(c -> shifts.merge(c.ID, c.shift, Point3D::add));
        }
        Station[] stations = new Station[size];
        Location[] geo = new Location[size];
        ArrayList<LineColored> lines = new ArrayList<>();
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (SurveyData s : starts) {
            // Each start is its own frame origin: x = y = 0, with z its own depth.
            stations[s.getID()] = newStation(s, s.getID(), new Point3D(0, 0, s.getDepth()));
            geo[s.getID()] = new Location(s.getLatitude(), s.getLongitude());
            queue.add(s.getID());
        }
        // Counts polled stations. Stations on a FROM cycle never get polled, so the check after
        // the loop fails for them.
        int reached = 0;
        while (!queue.isEmpty()) {
            int id = queue.poll();
            reached++;
            Station from = stations[id];
            for (int c : children.getOrDefault(id, List.of())) {
                SurveyData s = data[c];
                // Checked before the vector is built, because shotVector clamps the horizontal
                // part at zero and would hide the inconsistency.
                if (!isDrawable(s, data[id])) {
                    throw new DrawingException("Station " + c + ": depth difference longer than the length");
                }
                // Position = parent position + shot vector + summed correction. Children start
                // from this corrected position, so a correction moves the whole branch below the
                // shot.
                Point3D p = from.position.add(shotVector(s, data[id], geo[from.IDStart])).add(shifts.getOrDefault(c, Point3D.ZERO));
                stations[c] = newStation(s, from.IDStart, p);
                // Geolocated from its start's location, not its parent's, because p is relative to
                // that start.
                geo[c] = locationAt(geo[from.IDStart], p);
                // Ends are in the start-relative frame; the depths and start id travel with the
                // line so the drawing can offset it.
                lines.add(new LineColored(c, s.getSectionNoTags(), new Point2D(from.position.getX(), from.position.getY()),
                        new Point2D(p.getX(), p.getY()), Color.valueOf(s.getColor()), from.position.getZ(), p.getZ(), from.IDStart));
                queue.add(c);
            }
        }
        if (reached != nbStations) {
            throw new OrphanException((nbStations - reached) + " stations cannot be reached from a start");
        }
        // The fields are assigned only after every check has passed, so a build that throws leaves
        // the previous display data in place.
        dataArray = data;
        stationArray = stations;
        stationGeolocation = geo;
        firstStartLocation = geo[starts.get(0).getID()];
        listStation = surveyData.stream().filter(s -> stations[s.getID()] != null).map(s -> stations[s.getID()]).collect(Collectors.toList());
        // Non-REAL rows such as START rows are never end stations.
        listEndStations = surveyData.stream().filter(s -> isType(s, TypeShot.REAL) && !children.containsKey(s.getID()))
                .map(SurveyData::getID).collect(Collectors.toList());
        comeFromStationMap = children;
        fastData.sectionDrawFast.data = lines;
    }

    private static boolean isType(SurveyData s, TypeShot t) {
        return s.getType().equals(t.name());
    }

    private static Station newStation(SurveyData s, int idStart, Point3D position) {
        Station st = new Station();
        st.IDStation = s.getID();
        st.IDStart = idStart;
        st.position = position;
        st.color = Color.valueOf(s.getColor());
        st.name = s.getName();
        st.locked = s.getLocked();
        st.section = s.getSection();
        return st;
    }

    private static boolean isDrawable(SurveyData s, SurveyData from) {
        // With length 5 and depths 10 and 15.08, the difference 5.08 is within 5.1 and passes; a
        // depth of 15.2 fails.
        return Math.abs(s.getDepth() - from.getDepth()) <= s.getLength() + DEPTH_TOLERANCE;
    }

    /**
     * Vector of a shot (x east, y south, z down) from its length, azimuth and the depth difference with its FROM station;
     * a magnetic azimuth is turned to geographic north with the declination at the start location and survey date.
     */
    private Point3D shotVector(SurveyData s, SurveyData from, Location startLocation) {
        // A zero-length shot gives a zero vector without a declination lookup or date parse.
        if (s.getLength() == 0) {
            return Point3D.ZERO;
        }
        double dz = s.getDepth() - from.getDepth();
        // Horizontal part = sqrt(L² − dz²): L = 5 and dz = 3 give 4, and azimuth 0 gives (0, −4,
        // 3), since north is −y. The clamp at 0 covers differences up to the tolerance above the
        // length.
        double h = Math.sqrt(Math.max(0, s.getLength() * s.getLength() - dz * dz));
        // The declination needs an ISO date in the row and the start location's latitude and
        // longitude.
        double azimut = Math.toRadians(s.getAzimut() + (useMagneticAzimuth ? Declination.getDeclination(startLocation.latitude, startLocation.longitude, LocalDate.parse(s.getDate())) : 0));
        return new Point3D(h * Math.sin(azimut), -h * Math.cos(azimut), dz);
    }

    private double earthExtent() {
        return unit != null && unit.contains(Constant.FEETUNIT.getSymbol()) ? 1.31479920766667E08 : 40075160;
    }

    //location of a point given relative to a start location
    private Location locationAt(Location start, Point3D p) {
        // y grows southward, so it lowers the latitude; a distance of one earth extent maps to 360
        // degrees.
        double lat = start.latitude - p.getY() / earthExtent() * 360;
        // The longitude step is widened by 1/cos of the new latitude, because east-west degrees
        // shrink toward the poles.
        return new Location(lat, start.longitude + p.getX() / earthExtent() * 360 / Math.cos(Math.toRadians(lat)));
    }

    /**
     * Map-pane offset (x east, y south, in the cave unit) of point relative to origin.
     */
    public Point2D geolocationToMapPaneCoordinates(Location origin, Location point) {
        // Inverse of locationAt, using the point's latitude for the cosine.
        return new Point2D((point.longitude - origin.longitude) * earthExtent() / 360 * Math.cos(Math.toRadians(point.latitude)),
                -(point.latitude - origin.latitude) * earthExtent() / 360);
    }

    public Point3D getOffset(int idStart, double x, double y, double z) {
        return getOffset(idStart, x, y, z, firstStartLocation);
    }

    //position relative to start idStart moved into the frame of startLocation
    public Point3D getOffset(int idStart, double x, double y, double z, Location startLocation) {
        // Shift of start idStart from startLocation, added to the start-relative x and y; z stays
        // the depth.
        Point2D o = geolocationToMapPaneCoordinates(startLocation, stationGeolocation[idStart]);
        return new Point3D(x + o.getX(), y + o.getY(), z);
    }

    //position of a station in the frame of the first start (z = depth)
    private Point3D global(int id) {
        Station s = stationArray[id];
        return getOffset(s.IDStart, s.position.getX(), s.position.getY(), s.position.getZ());
    }

    /* ---------------------------- errors ---------------------------- */

    public ArrayList<DataError> reportError() {
        ArrayList<DataError> errors = new ArrayList<>();
        Map<Integer, SurveyData> byId = new HashMap<>();
        surveyData.forEach(s -> {
            // Each extra use of an id adds one error, so an id used three times gives two errors.
            if (byId.put(s.getID(), s) != null) {
                errors.add(new DataError("ID " + s.getID() + " is used twice"));
            }
        });
        if (surveyData.stream().noneMatch(s -> isType(s, TypeShot.START))) {
            errors.add(new DataError("No start station"));
        }
        // START rows skip the FROM check. Closures are checked for their FROM but not for
        // drawability, which only REAL rows get.
        surveyData.stream().filter(s -> !isType(s, TypeShot.START)).forEach(s -> {
            SurveyData from = byId.get(s.getFromID());
            if (from == null) {
                errors.add(new DataError("Station " + s.getID() + " (" + s.getName() + "): FROM station " + s.getFromID() + " does not exist"));
            } else if (isType(s, TypeShot.REAL) && !isDrawable(s, from)) {
                errors.add(new DataError("Station " + s.getID() + " (" + s.getName() + "): depth difference " + Math.abs(s.getDepth() - from.getDepth())
                        + " longer than the length " + s.getLength()));
            }
            if (isType(s, TypeShot.CLOSURE) && !byId.containsKey(s.getClosureToID())) {
                errors.add(new DataError("Closure " + s.getID() + ": station " + s.getClosureToID() + " does not exist"));
            }
        });
        return errors;
    }

    //lengths shorter than the depth difference become that difference
    public void correctDataInconsistency() {
        // If ids repeat, the first row with an id is the one used.
        Map<Integer, SurveyData> byId = surveyData.stream().collect(Collectors.toMap(SurveyData::getID, s -> s, (a, b) -> a));
        surveyData.stream().filter(s -> isType(s, TypeShot.REAL) && byId.containsKey(s.getFromID())).forEach(s -> {
            double dz = Math.abs(s.getDepth() - byId.get(s.getFromID()).getDepth());
            if (dz > s.getLength()) {
                // Rounded up to the hundredth: dz = 3.141 gives 3.15, so the new length is never
                // below the difference.
                s.setLength(Math.ceil(dz * 100) / 100);
            }
        });
    }

    /* ---------------------------- ways and distances ---------------------------- */

    //neighbours through the shots (closures flagged)
    public void buildNeighbourNodesReal() {
        Map<Integer, List<double[]>> m = new HashMap<>();
        // Each shot gives an edge both ways. START rows and rows with a negative FROM add none.
        surveyData.stream().filter(s -> !isType(s, TypeShot.START) && s.getFromID() >= 0).forEach(s -> {
            boolean closure = isType(s, TypeShot.CLOSURE);
            int to = closure ? s.getClosureToID() : s.getID();
            // A closure links its FROM to its closureToID, with the closure's length and flag 1.
            m.computeIfAbsent(s.getFromID(), k -> new ArrayList<>()).add(new double[]{to, s.getLength(), closure ? 1 : 0});
            m.computeIfAbsent(to, k -> new ArrayList<>()).add(new double[]{s.getFromID(), s.getLength(), closure ? 1 : 0});
        });
        neighbourNodes = m;
        // Cached trees are dropped because they were built on the old edges.
        resetShortestWayMap();
    }

    public void resetShortestWayMap() {
        shortestWayMap.clear();
    }

    //shortest walking distances from the starts (Dijkstra), through the closures or not
    private synchronized WayTree wayTree(boolean throughClosures) {
        // Synchronized with the lookup, so concurrent callers build each tree once.
        WayTree t = shortestWayMap.get(throughClosures);
        if (t != null) {
            return t;
        }
        if (neighbourNodes == null) {
            buildNeighbourNodesReal();
        }
        // Sized from the last buildDisplayData, so the ids must fit its arrays.
        t = new WayTree(dataArray.length);
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        for (SurveyData s : surveyData) {
            if (isType(s, TypeShot.START)) {
                // Every start begins at 0, so each station measures its distance to the nearest
                // start.
                t.dist[s.getID()] = 0;
                queue.add(new double[]{0, s.getID()});
            }
        }
        while (!queue.isEmpty()) {
            double[] q = queue.poll();
            int u = (int) q[1];
            // A queue entry older than a shorter distance found since is skipped.
            if (q[0] > t.dist[u]) {
                continue;
            }
            for (double[] e : neighbourNodes.getOrDefault(u, List.of())) {
                int v = (int) e[0];
                // Closure edges (flag 1) are followed only when throughClosures is set.
                if ((e[2] == 0 || throughClosures) && t.dist[u] + e[1] < t.dist[v]) {
                    t.dist[v] = t.dist[u] + e[1];
                    t.prev[v] = u;
                    queue.add(new double[]{t.dist[v], v});
                }
            }
        }
        shortestWayMap.put(throughClosures, t);
        return t;
    }

    /**
     * Shortest way from a station to its nearest start: array holds the station ids from the station to the start.
     */
    public Way getShortestWayToExit(int stationId, boolean throughClosures) {
        WayTree t = wayTree(throughClosures);
        List<Integer> ids = new ArrayList<>();
        // Walks prev back to a start, where prev is -1. An unreached station gives a one-element
        // array and an infinite length.
        for (int v = stationId; v != -1; v = t.prev[v]) {
            ids.add(v);
        }
        Way w = new Way();
        w.array = ids.stream().mapToInt(Integer::intValue).toArray();
        w.length = t.dist[stationId];
        return w;
    }

    public int getEntryofStation(int stationId) {
        int[] a = getShortestWayToExit(stationId, false).array;
        // The last id of the way is the start reached without using closures.
        return a[a.length - 1];
    }

    //shots of a way, in order from entryId to stationId
    public ArrayList<SurveyData> buildWayFromArray(int entryId, int stationId, int[] way) {
        ArrayList<SurveyData> shots = new ArrayList<>();
        // The way may come from either end. For [7,4,2,0] with entry 0 it is read backwards,
        // giving pairs (0,2), (2,4), (4,7).
        boolean fromEnd = way[way.length - 1] == entryId;
        for (int i = 1; i < way.length; i++) {
            int a = fromEnd ? way[way.length - i] : way[i - 1];
            int b = fromEnd ? way[way.length - i - 1] : way[i];
            // A shot row is stored under its end station, so the pair's end whose FROM is the
            // other end names the row.
            shots.add(dataArray[b].getFromID() == a ? dataArray[b] : dataArray[a]);
        }
        return shots;
    }

    public void buildFastDistancefromExitWalker() {
        // Distances through closures; unreached stations stay at infinity.
        fastData.distanceToExit = wayTree(true).dist;
    }

    public double[] getFastDataDistanceToExitArray() {
        return fastData.distanceToExit;
    }

    public double[] getDistanceFromExitArray() {
        // Returns the same array as getFastDataDistanceToExitArray.
        return fastData.distanceToExit;
    }

    public void setFastDataMaxDistance(double maxDistance) {
        fastData.maxDistance = maxDistance;
    }

    /* ---------------------------- loops and closures ---------------------------- */

    /**
     * Finds the closures ("C", CLOSURE rows) and the loops ("L", a station X* surveyed back onto station X) into listLoop.
     */
    public void buildLoop() {
        List<Loop> loops = new ArrayList<>();
        for (SurveyData s : surveyData) {
            if (isType(s, TypeShot.CLOSURE)) {
                // The loop runs from the closure's FROM to its target and is keyed by the closure
                // row's id.
                loops.add(newLoop(loops.size(), "C", s.getID(), s.getFromID(), s.getClosureToID()));
            } else if (s.getName().endsWith("*")) {
                String name = s.getName().substring(0, s.getName().length() - 1);
                surveyData.stream().filter(x -> x.getName().equals(name) && !isType(x, TypeShot.CLOSURE)).findFirst()
                        .ifPresent(x -> loops.add(newLoop(loops.size(), "L", s.getID(), s.getID(), x.getID())));
            }
        }
        listLoop = loops;
    }

    private Loop newLoop(int index, String type, int id, int from, int to) {
        Loop l = new Loop();
        // The loop's id is its position in the new list.
        l.ID = index;
        l.typeLoop = type;
        l.IDStation = id;
        l.closureID = id;
        l.IDfrom = from;
        l.IDto = to;
        // Both sides' shots go into the length and into pathShots, each from its FROM station to
        // its end station.
        for (List<Integer> side : waySides(from, to)) {
            for (int c : side) {
                l.length += dataArray[c].getLength();
                l.pathShots.add(new Way.Shot(stationArray[dataArray[c].getFromID()], stationArray[c]));
            }
        }
        return l;
    }

    /**
     * Shots (by station id) from a up to the common station with b, and from b up to it; through the starts when a and b
     * are in different surveys.
     */
    @SuppressWarnings("unchecked")
    private List<Integer>[] waySides(int a, int b) {
        List<Integer> upA = chainToStart(a);
        List<Integer> upB = chainToStart(b);
        Set<Integer> setA = new HashSet<>(upA);
        // The first station on b's chain that is also on a's. Chains [9,8,3,0] and [6,3,0] give
        // common 3, sideA [9,8] and sideB [6]. With no common station (-1), both whole chains are
        // kept.
        int common = upB.stream().filter(setA::contains).findFirst().orElse(-1);
        List<Integer> sideA = new ArrayList<>(), sideB = new ArrayList<>();
        // START rows are dropped because they have no shot of their own.
        upA.stream().takeWhile(i -> i != common).filter(i -> !isType(dataArray[i], TypeShot.START)).forEach(sideA::add);
        upB.stream().takeWhile(i -> i != common).filter(i -> !isType(dataArray[i], TypeShot.START)).forEach(sideB::add);
        return new List[]{sideA, sideB};
    }

    private List<Integer> chainToStart(int id) {
        List<Integer> chain = new ArrayList<>();
        // Stops after a START, or when a FROM is negative.
        for (int i = id; i >= 0; i = isType(dataArray[i], TypeShot.START) ? -1 : dataArray[i].getFromID()) {
            chain.add(i);
        }
        return chain;
    }

    //vector that a loop says from IDfrom to IDto (the closure shot, none for a loop)
    private Point3D loopVector(Loop loop) {
        SurveyData c = dataArray[loop.closureID];
        // An "L" loop gets a zero vector, since the starred station should coincide with its
        // namesake.
        return isType(c, TypeShot.CLOSURE) ? shotVector(c, dataArray[c.getFromID()], stationGeolocation[stationArray[c.getFromID()].IDStart]) : Point3D.ZERO;
    }

    private Point3D misclosure(Loop loop) {
        // Where the from station plus the closure vector puts the target, minus where the target
        // actually is.
        return global(loop.IDfrom).add(loopVector(loop)).subtract(global(loop.IDto));
    }

    //misclosure and error percentage of a loop, on the current display data
    public void fillLoopError(Loop loop) {
        loop.misclosure = misclosure(loop).magnitude();
        // A misclosure of 0.5 over a 50 length gives 1%; a zero-length loop reports 0.
        loop.errorPercent = loop.length > 0 ? 100 * loop.misclosure / loop.length : 0;
    }

    /**
     * Spreads the misclosure of a loop over its shots in proportion to their length, into the correction list.
     */
    public void closeLoop(Loop loop) {
        Point3D m = misclosure(loop);
        List<Integer>[] sides = waySides(loop.IDfrom, loop.IDto);
        // If the total length is zero, nothing is added.
        double length = Arrays.stream(sides).flatMap(List::stream).mapToDouble(c -> dataArray[c].getLength()).sum();
        if (length == 0) {
            return;
        }
        // Side A lies between the common station and from, side B between it and to. With m =
        // (0.6,0,0) and side lengths 10 and 20, they shift by −0.2 and +0.4, so from moves by
        // −m·10/30 and to by +m·20/30 and the misclosure cancels.
        sides[0].forEach(c -> listCorrection.add(new Correction(c, m.multiply(-dataArray[c].getLength() / length))));
        sides[1].forEach(c -> listCorrection.add(new Correction(c, m.multiply(dataArray[c].getLength() / length))));
    }

    /**
     * Least-squares graph: every shot and the chosen closures/loops (by closureID) as observations, the starts fixed.
     */
    public void buildGraph(List closureIds) {
        // Slots are indexed by id. x starts at the current global positions, which also serve as
        // the fixed values of the starts.
        Graph g = new Graph(dataArray.length);
        for (Station s : listStation) {
            g.x[s.IDStation] = global(s.IDStation);
            g.fixed[s.IDStation] = isType(dataArray[s.IDStation], TypeShot.START);
            if (!g.fixed[s.IDStation]) {
                SurveyData d = dataArray[s.IDStation];
                // One edge per placed non-start station, from its FROM; closures are not in
                // listStation and add none here.
                g.add(d.getFromID(), d.getID(), shotVector(d, dataArray[d.getFromID()], stationGeolocation[s.IDStart]), d.getLength());
            }
        }
        // The first nbShots edges are the shots; loop edges follow and are not turned into
        // corrections.
        g.nbShots = g.edges.size();
        for (Object id : closureIds) {
            // Ids with no matching loop are ignored. An "L" loop gets length 0, so its weight is
            // 1/0.01 = 100, the strongest tie.
            listLoop.stream().filter(l -> l.closureID == (Integer) id).findFirst()
                    .ifPresent(l -> g.add(l.IDfrom, l.IDto, loopVector(l), l.typeLoop.equals("C") ? dataArray[l.closureID].getLength() : 0));
        }
        graph = g;
    }

    public Graph getGraph() {
        return graph;
    }

    //each shot corrected to the difference of its solved positions
    public void buildCorrectionFromGraph() {
        // The solved result replaces earlier corrections instead of adding to them.
        listCorrection.clear();
        for (int i = 0; i < graph.nbShots; i++) {
            int[] e = graph.edges.get(i);
            // Solved difference minus measured vector. Added back by buildDisplayData(true), it
            // lands the shot's end on its solved position.
            Point3D shift = graph.x[e[1]].subtract(graph.x[e[0]]).subtract(graph.observations.get(i));
            if (shift.magnitude() > 1e-9) {
                listCorrection.add(new Correction(e[1], shift));
            }
        }
    }

    /* ---------------------------- holders ---------------------------- */

    public static class FastData {

        public SectionDrawFast sectionDrawFast = new SectionDrawFast();
        public double[] distanceToExit = new double[0];
        /**
         * Only set through setFastDataMaxDistance.
         */
        public double maxDistance;
    }

    public static class SectionDrawFast {

        public ArrayList<LineColored> data = new ArrayList<>();
    }

    /**
     * Shift added to the vector of shot ID (the shot ending at station ID).
     */
    public static class Correction {

        /**
         * Id of the shot's end station.
         */
        public final int ID;
        public final Point3D shift;

        public Correction(int id, Point3D shift) {
            this.ID = id;
            this.shift = shift;
        }
    }

    private static class WayTree {

        /**
         * Infinite for unreached stations; prev stays -1 for starts and unreached stations.
         */
        final double[] dist;
        final int[] prev;

        WayTree(int size) {
            dist = new double[size];
            prev = new int[size];
            Arrays.fill(dist, Double.POSITIVE_INFINITY);
            Arrays.fill(prev, -1);
        }
    }

    /**
     * Positions x of the stations, observations "x[to] - x[from] = vector" weighted by 1 / length.
     */
    public static class Graph {

        final Point3D[] x;
        final boolean[] fixed;
        final List<int[]> edges = new ArrayList<>();
        final List<Point3D> observations = new ArrayList<>();
        final List<Double> weights = new ArrayList<>();
        /**
         * Count of leading shot edges, set by buildGraph.
         */
        int nbShots;

        Graph(int size) {
            x = new Point3D[size];
            fixed = new boolean[size];
            // Unused ids keep ZERO; with no edges, their b and Laplacian rows stay zero.
            Arrays.fill(x, Point3D.ZERO);
        }

        void add(int from, int to, Point3D vector, double length) {
            edges.add(new int[]{from, to});
            observations.add(vector);
            // Weight is 1/length with the length floored at 0.01: length 4 gives 0.25, and the
            // weight is at most 100.
            weights.add(1 / Math.max(length, 0.01));
        }

        //normal equations of the free stations solved by conjugate gradient, one axis at a time
        public void solveLeastSquare() {
            // Solved one axis at a time, since each observation splits into independent x, y and z
            // parts with the same weight.
            double[][] solved = new double[3][];
            for (int axis = 0; axis < 3; axis++) {
                solved[axis] = solveAxis(axis);
            }
            for (int i = 0; i < x.length; i++) {
                if (!fixed[i]) {
                    // Fixed stations keep their starting positions.
                    x[i] = new Point3D(solved[0][i], solved[1][i], solved[2][i]);
                }
            }
        }

        private double[] solveAxis(int axis) {
            int n = x.length;
            double[] v = new double[n], b = new double[n];
            for (int i = 0; i < n; i++) {
                // Starts from the current positions; fixed entries are 0 because their values go
                // into b instead.
                v[i] = fixed[i] ? 0 : coordinate(x[i], axis);
            }
            for (int k = 0; k < edges.size(); k++) {
                int f = edges.get(k)[0], t = edges.get(k)[1];
                double w = weights.get(k), o = coordinate(observations.get(k), axis);
                if (!fixed[t]) {
                    // For an edge between free stations, b[t] gets +w·o and b[f] gets −w·o. A
                    // fixed end adds w times its coordinate to the free end.
                    b[t] += w * (o + (fixed[f] ? coordinate(x[f], axis) : 0));
                }
                if (!fixed[f]) {
                    b[f] += w * (-o + (fixed[t] ? coordinate(x[t], axis) : 0));
                }
            }
            // Initial residual r = b − A·v for the conjugate gradient.
            double[] r = b.clone(), av = apply(v);
            for (int i = 0; i < n; i++) {
                r[i] -= av[i];
            }
            double[] p = r.clone();
            double rr = dot(r, r);
            // Stops after 10·n iterations or once the squared residual falls below 1e-20.
            for (int it = 0; it < 10 * n && rr > 1e-20; it++) {
                double[] ap = apply(p);
                // Step length along p.
                double alpha = rr / dot(p, ap);
                for (int i = 0; i < n; i++) {
                    v[i] += alpha * p[i];
                    r[i] -= alpha * ap[i];
                }
                double rrNew = dot(r, r);
                for (int i = 0; i < n; i++) {
                    // The next direction adds the old one scaled by rrNew/rr.
                    p[i] = r[i] + rrNew / rr * p[i];
                }
                rr = rrNew;
            }
            return v;
        }

        //weighted Laplacian of the free stations
        private double[] apply(double[] v) {
            double[] y = new double[v.length];
            for (int k = 0; k < edges.size(); k++) {
                int f = edges.get(k)[0], t = edges.get(k)[1];
                double w = weights.get(k);
                // Fixed values count as 0 here because their part is already in b.
                double vf = fixed[f] ? 0 : v[f], vt = fixed[t] ? 0 : v[t];
                if (!fixed[t]) {
                    // Each edge adds w to the diagonal of its free ends and −w between two free
                    // ends.
                    y[t] += w * (vt - vf);
                }
                if (!fixed[f]) {
                    y[f] += w * (vf - vt);
                }
            }
            return y;
        }

        private static double dot(double[] a, double[] b) {
            double s = 0;
            for (int i = 0; i < a.length; i++) {
                s += a[i] * b[i];
            }
            return s;
        }

        private static double coordinate(Point3D p, int axis) {
            return axis == 0 ? p.getX() : axis == 1 ? p.getY() : p.getZ();
        }
    }
}
