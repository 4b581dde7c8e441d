/*
 * Represents one 256-pixel web-mercator tile. The constructor derives the tile's geographic center
 * and the size of one pixel in map units. loadImageInBackground reads the tile bytes from the
 * Cache folder, or downloads them through the provider, on a shared pool of four loader threads.
 * Task callbacks decode the image and clear the loading property that views observe, and a static
 * counter tracks loads in flight.
 */
package com.garribex.satellite;

import com.garribex.types.Constant;
import com.garribex.types.Location;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.concurrent.Task;
import javafx.scene.image.Image;
import javafx.scene.transform.Scale;

/**
 * One web-mercator map tile at one zoom level, loaded lazily in the background from the Cache folder or downloaded.
 */
public class SatelliteImage {

    private static final int IMAGE_SIZE = 256;
    // ground meters per pixel at the equator at zoom level 0
    private static final double EQUATOR_METERS_PER_PIXEL = 156543.03392;
    /**
     * Incremented when a load is queued and decremented in both succeeded and failed, so it spans
     * all instances.
     */
    private static final AtomicInteger loadingImages = new AtomicInteger();
    /**
     * Daemon threads let the application exit while tiles are still loading, and at most four
     * tiles load at once.
     */
    private static final ExecutorService loader = Executors.newFixedThreadPool(4, r -> {
        Thread thread = new Thread(r, "SatelliteImageLoader");
        thread.setDaemon(true);
        return thread;
    });

    private final SatelliteImageProvider provider;
    private final int level;
    private final int x;
    private final int y;
    private final Location center;
    private final Scale scaleFactor;
    private final BooleanProperty loading = new SimpleBooleanProperty(false);
    /**
     * These three fields are written by the load task and read from other threads, hence volatile.
     */
    private volatile Image image;
    private volatile boolean fromCache;
    private volatile boolean downloaded;

    SatelliteImage(SatelliteImageProvider provider, int level, int x, int y, String unit) {
        this.provider = provider;
        this.level = level;
        this.x = x;
        this.y = y;
        // Inverse web-mercator projection of the tile's middle (x + 0.5, y + 0.5). For example,
        // level 1, x 0, y 0 gives n = π/2, latitude ≈ 66.51 and longitude -90.
        double n = Math.PI - 2 * Math.PI * (y + 0.5) / (1 << level);
        center = new Location(Math.toDegrees(Math.atan(Math.sinh(n))), (x + 0.5) / (1 << level) * 360 - 180);
        scaleFactor = getScaleFactor(center, level, unit);
    }

    /**
     * Number of tiles still loading.
     */
    public static int getLoadingImages() {
        return loadingImages.get();
    }

    /**
     * Size of one tile pixel in map units (meters or feet) at the location's latitude.
     */
    public static Scale getScaleFactor(Location start, int zoomLevel, String unit) {
        // Pixel ground size shrinks with cos(latitude) and halves at each zoom level. For example,
        // latitude 60 at level 1 gives 156543.03392 × 0.5 / 2 ≈ 39135.76 m, or ≈ 128398.2 when the
        // unit contains "ft".
        double meters = EQUATOR_METERS_PER_PIXEL * Math.cos(Math.toRadians(start.getLatitude())) / (1 << zoomLevel);
        double size = unit.contains(Constant.FEETUNIT.getSymbol()) ? meters / 0.3048 : meters;
        return new Scale(size, size);
    }

    static int tileX(double longitude, int level) {
        // For example, longitude 0 at level 2 gives (180 / 360) × 4 = column 2.
        return (int) Math.floor((longitude + 180) / 360 * (1 << level));
    }

    static int tileY(double latitude, int level) {
        double lat = Math.toRadians(latitude);
        // Forward web-mercator row, counted from the north edge. For example, latitude 0 at level
        // 2 gives log(1) = 0, so (1 − 0) / 2 × 4 = row 2.
        return (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << level));
    }

    public Location getCenter() {
        return center;
    }

    public Image getImage() {
        return image;
    }

    public int getImageSize() {
        return IMAGE_SIZE;
    }

    public double getScaleFactorX() {
        return scaleFactor.getX();
    }

    public double getScaleFactorY() {
        return scaleFactor.getY();
    }

    public int getLevel() {
        return level;
    }

    public boolean isFromCache() {
        return fromCache;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isLoading() {
        return loading.get();
    }

    /**
     * Stays true after a failed load, because failed leaves the image null.
     */
    public boolean isNotLoaded() {
        return image == null;
    }

    BooleanProperty loadingProperty() {
        return loading;
    }

    void unLoad() {
        image = null;
    }

    /**
     * Reads the tile from the Cache folder, or downloads it from the provider and stores it in the cache.
     */
    public void loadImageInBackground() {
        // The count and the flag are set before the task is queued, so the loading state shows at
        // once.
        loadingImages.incrementAndGet();
        loading.set(true);
        Task<Void> task = new Task<Void>() {
            private byte[] data;

            @Override
            protected Void call() throws IOException {
                // The name combines provider, level, x and y, so each tile of each provider has
                // its own cache entry.
                File cacheFile = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache",
                        provider.name() + "_" + level + "_" + x + "_" + y + ".png"); // no "-0": it marks the licence file
                if (cacheFile.exists()) {
                    data = Files.readAllBytes(cacheFile.toPath());
                    fromCache = true;
                } else {
                    // An HTTP error status makes getInputStream throw an IOException, so the task
                    // ends in failed and no cache file is written.
                    HttpURLConnection connection = (HttpURLConnection) new URL(provider.getTileURL(level, x, y)).openConnection();
                    connection.setRequestProperty("User-Agent", "Ariane");
                    try (InputStream in = connection.getInputStream()) {
                        data = in.readAllBytes();
                    }
                    cacheFile.getParentFile().mkdirs();
                    Files.write(cacheFile.toPath(), data);
                    downloaded = true;
                }
                return null;
            }

            // Runs on the JavaFX thread, so the image is set before loading turns false and the
            // listeners react.
            @Override
            protected void succeeded() {
                image = new Image(new ByteArrayInputStream(data));
                finish();
            }

            // Also runs on the JavaFX thread and still calls finish, so the counter and the
            // loading flag recover after an error.
            @Override
            protected void failed() {
                Logger.getLogger(SatelliteImage.class.getName()).log(Level.WARNING, "tile " + level + "/" + x + "/" + y, getException());
                finish();
            }

            private void finish() {
                loadingImages.decrementAndGet();
                loading.set(false);
            }
        };
        loader.execute(task);
    }
}
