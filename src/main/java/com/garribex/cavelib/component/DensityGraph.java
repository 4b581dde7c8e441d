package com.garribex.cavelib.component;

import com.garribex.types.tools.NormalDistribution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * Monte-Carlo confidence zone of a station: simulated positions binned into square cells of gridSize around the
 * center, at most n cells from it in x and in y.
 */
public class DensityGraph {

    public double stdAzimut, stdDepth, stdLength, confidencePercent;
    public double gridSize;
    private final Point2D center;
    private final int n;
    private final List<DensityCell> cells = new ArrayList<>();
    private final Map<Long, DensityCell> cellIndex = new HashMap<>();

    public DensityGraph(Point2D center, double gridSize, int n) {
        this.center = center;
        this.gridSize = gridSize;
        this.n = n;
    }

    public List<DensityCell> getCells() {
        return cells;
    }

    public void addSimulatedStation(Point2D p) {
        long i = Math.round((p.getX() - center.getX()) / gridSize), j = Math.round((p.getY() - center.getY()) / gridSize);
        if (Math.abs(i) > n || Math.abs(j) > n) {
            return;
        }
        cellIndex.computeIfAbsent(i * (4L * n + 1) + j, k -> {
            DensityCell c = new DensityCell(new Point2D(center.getX() + i * gridSize, center.getY() + j * gridSize), 0);
            cells.add(c);
            return c;
        }).increment();
    }

    /**
     * Walks the shots of the way from the entrance (start) with noise on each shot's length and azimuth and on each depth reading
     * (null distribution = no noise); returns the simulated end position (x east, y south, z depth).
     */
    public static Point3D getPositionSimulatedStation(ArrayList<SurveyData> wayFromExit, Point3D start,
            NormalDistribution nLength, NormalDistribution nAzimut, NormalDistribution nDepth) {
        double x = start.getX(), y = start.getY(), z = start.getZ();
        double prevDepth = z + (nDepth == null ? 0 : nDepth.sample());
        for (SurveyData s : wayFromExit) {
            double depth = s.getDepth() + (nDepth == null ? 0 : nDepth.sample());
            double length = s.getLength() + (nLength == null ? 0 : nLength.sample());
            double az = Math.toRadians(s.getAzimut() + (nAzimut == null ? 0 : nAzimut.sample()));
            double dz = depth - prevDepth, h = Math.sqrt(Math.max(0, length * length - dz * dz));
            x += h * Math.sin(az);
            y -= h * Math.cos(az);
            z += dz;
            prevDepth = depth;
        }
        return new Point3D(x, y, z);
    }
}
