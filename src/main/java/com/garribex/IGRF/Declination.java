package com.garribex.IGRF;

import com.garribex.types.Constant;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    public static void resetCache() {
        corrections.clear();
        cacheFile().delete();
    }
}
