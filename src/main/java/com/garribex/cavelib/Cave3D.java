package com.garribex.cavelib;

import com.garribex.cavelib.carto.CaveCarto;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.Profile;
import com.garribex.cavelib.component.corridor.RadiusVector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * Wall geometry of a cave: 2D wall profiles at the stations, 3D corridors and the wall detail settings.
 */
public class Cave3D extends CaveCarto {

    // 2D wall profiles, filled by the profile task (may be null before)
    public List<Profile> listProfile;

    private final List<Corridor> corridors = new ArrayList<>();
    // station id -> wall radii resampled at circularSlices angles (radians)
    private final Map<Integer, List<RadiusVector>> radiusListCache = new ConcurrentHashMap<>();
    private int circularSlices = 10, inlineSlices = 4;
    private double splineTolerancePercentage = 1;
    private volatile Station[] stationIndex = new Station[0];
    private volatile List<Station> indexedStations;

    public List<Corridor> getCorridors() {
        return corridors;
    }

    public Map<Integer, List<RadiusVector>> getRadiusListCache() {
        return radiusListCache;
    }

    public void setSlices(int circularSlices, int inlineSlices, double splineTolerancePercentage) {
        this.circularSlices = circularSlices;
        this.inlineSlices = inlineSlices;
        this.splineTolerancePercentage = splineTolerancePercentage;
    }

    public int getCircularslices() {
        return circularSlices;
    }

    public int getInlineslices() {
        return inlineSlices;
    }

    public double getSplineTolerancePercentage() {
        return splineTolerancePercentage;
    }

    // position of a station relative to its start (x east, y south, z depth)
    public Point3D getCoordinateStation(int stationId) {
        Station s = station(stationId);
        return s == null ? Point3D.ZERO : s.position;
    }

    public void createProfileStart(int stationId, int nextId, boolean single) {
        addProfile(-1, stationId, nextId, false, single);
    }

    public void createProfile(int fromId, int stationId, int nextId, boolean newSection, boolean single) {
        addProfile(fromId, stationId, nextId, newSection, single);
    }

    public void createProfileEnd(int fromId, int stationId, boolean single) {
        addProfile(fromId, stationId, -1, false, single);
    }

    /**
     * Profile across the bisector of the shots in and out of the station: left/right walls at the station's
     * widths, roof/floor folded along the passage. A new section is oriented on its outgoing shot only.
     * Thread-safe; single replaces the station's former profile.
     */
    private void addProfile(int fromId, int stationId, int toId, boolean newSection, boolean single) {
        Station s = station(stationId);
        SurveyData data = findFastByID(stationId);
        if (s == null) { // closures have no station
            return;
        }
        Point2D p = plan(s);
        Point2D dIn = newSection ? Point2D.ZERO : direction(station(fromId), s, data);
        Point2D dOut = toId == -1 ? Point2D.ZERO : direction(s, station(toId), findFastByID(toId));
        Point2D d = dIn.add(dOut).magnitude() > 1e-9 ? dIn.add(dOut).normalize() : (dIn.magnitude() > 0 ? dIn : dOut);
        if (d.magnitude() == 0) {
            d = new Point2D(0, -1);
        }
        Point2D left = new Point2D(d.getY(), -d.getX());
        Profile profile = new Profile(fromId, stationId, toId);
        profile.leftWall = p.add(left.multiply(data.getLeft()));
        profile.rightWall = p.subtract(left.multiply(data.getRight()));
        profile.roofWall = p.add(d.multiply(data.getUp()));
        profile.bottomWall = p.subtract(d.multiply(data.getDown()));
        synchronized (this) {
            if (single) {
                listProfile.removeIf(o -> o.IDStation == stationId && o.fromID == fromId && o.toID == toId);
            }
            listProfile.add(profile);
        }
    }

    // plan direction of the shot from a to b; the shot's azimuth when the shot is vertical
    private Point2D direction(Station a, Station b, SurveyData shotToB) {
        if (a == null || b == null) {
            return Point2D.ZERO;
        }
        Point2D d = plan(b).subtract(plan(a));
        if (d.magnitude() > 1e-9) {
            return d.normalize();
        }
        double az = Math.toRadians(shotToB.getAzimut());
        return new Point2D(Math.sin(az), -Math.cos(az));
    }

    // map-pane position relative to the first start, as the map draws the station
    private Point2D plan(Station s) {
        Point3D o = getOffset(s.IDStart, s.position.getX(), s.position.getY(), s.position.getZ());
        return new Point2D(o.getX(), o.getY());
    }

    // stations by id, indexed again after each rebuild of the display data
    private Station station(int id) {
        List<Station> list = getListStation();
        if (list != indexedStations) {
            Station[] index = new Station[list.stream().mapToInt(s -> s.IDStation + 1).max().orElse(0)];
            list.forEach(s -> index[s.IDStation] = s);
            stationIndex = index;
            indexedStations = list;
        }
        Station[] index = stationIndex;
        return id < 0 || id >= index.length ? null : index[id];
    }
}
