package com.garribex.IGRF;

import com.garribex.types.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Magnetic declination from the IGRF model: Gauss coefficients (resource /igrf/igrf.cof) and a cache of
 * declination corrections kept in the program's Cache folder.
 */
public class Declination {

    static final int MAX_DEGREE = 6;
    // main field g, h (nT) at the model epoch and their secular variation dg, dh (nT/year), indexed [n][m]
    static final double[][] g = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
    static final double[][] h = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
    static final double[][] dg = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
    static final double[][] dh = new double[MAX_DEGREE + 1][MAX_DEGREE + 1];
    static final double EPOCH = 2020.0;
    // cached corrections (key -> degrees)
    static final Map<String, Double> corrections = new ConcurrentHashMap<>();

    private static File cacheFile() {
        return new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache" + Constant.FILE_SEPARATOR + "declination.csv");
    }

    public static void loadGFCoefficients() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Declination.class.getResourceAsStream("/igrf/igrf.cof"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] v = line.trim().split("\\s+");
                int n = Integer.parseInt(v[0]), m = Integer.parseInt(v[1]);
                g[n][m] = Double.parseDouble(v[2]);
                h[n][m] = Double.parseDouble(v[3]);
                dg[n][m] = Double.parseDouble(v[4]);
                dh[n][m] = Double.parseDouble(v[5]);
            }
        } catch (IOException | RuntimeException ex) {
            Logger.getLogger(Declination.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // reads "key;degrees" lines; no file yet means an empty cache
    public static void loadCacheDeclinationCorrection() throws IOException {
        corrections.clear();
        File file = cacheFile();
        if (!file.exists()) return;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] v = line.split(";");
            try {
                corrections.put(v[0], Double.parseDouble(v[1]));
            } catch (RuntimeException ex) {
                throw new IOException("Bad declination cache line: " + line, ex);
            }
        }
    }

    // declination in degrees (east positive) at ground level, cached per 0.01 degree and year
    public static double getDeclination(double latitude, double longitude, LocalDate date) {
        double lat = Math.round(latitude * 100) / 100.0, lon = Math.round(longitude * 100) / 100.0;
        String key = String.format(Locale.ROOT, "%.2f:%.2f:%d", lat, lon, date.getYear());
        Double cached = corrections.get(key);
        if (cached != null) return cached;
        if (g[1][0] == 0) loadGFCoefficients(); // start-up thread not done yet
        double t = date.getYear() + 0.5 - EPOCH;
        double theta = Math.toRadians(90 - lat), phi = Math.toRadians(lon), e = 1e-6;
        // X (north) = dS/dtheta, Y (east) = -dS/dphi / sin(theta) on a spherical Earth of radius a
        double x = (potential(theta + e, phi, t) - potential(theta - e, phi, t)) / (2 * e);
        double y = -(potential(theta, phi + e, t) - potential(theta, phi - e, t)) / (2 * e) / Math.sin(theta);
        double d = Math.toDegrees(Math.atan2(y, x));
        corrections.put(key, d);
        try {
            cacheFile().getParentFile().mkdirs();
            Files.writeString(cacheFile().toPath(), key + ";" + d + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            Logger.getLogger(Declination.class.getName()).log(Level.SEVERE, null, ex);
        }
        return d;
    }

    // sum of (g cos m.phi + h sin m.phi) P(n,m)(cos theta), Schmidt semi-normalised, coefficients at epoch + t years
    private static double potential(double theta, double phi, double t) {
        double c = Math.cos(theta), s = Math.sin(theta), sum = 0;
        for (int m = 0; m <= MAX_DEGREE; m++) {
            double pmm = 1;
            for (int k = 1; k <= m; k++) pmm *= (2 * k - 1) * s;
            double pPrev = 0, p = pmm, norm = 1;
            for (int k = 1; k <= 2 * m; k++) norm /= k;
            for (int n = m; n <= MAX_DEGREE; n++) {
                if (n > m) {
                    double next = ((2 * n - 1) * c * p - (n + m - 1) * pPrev) / (n - m);
                    pPrev = p;
                    p = next;
                    norm *= (double) (n - m) / (n + m);
                }
                if (n == 0) continue;
                double schmidt = m == 0 ? 1 : Math.sqrt(2 * norm);
                sum += ((g[n][m] + dg[n][m] * t) * Math.cos(m * phi) + (h[n][m] + dh[n][m] * t) * Math.sin(m * phi)) * schmidt * p;
            }
        }
        return sum;
    }

    public static void resetCache() {
        corrections.clear();
        cacheFile().delete();
    }
}
