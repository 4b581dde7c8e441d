package com.garribex.satellite;

import static org.junit.jupiter.api.Assertions.*;

import com.garribex.stubs.TileServerStub;
import com.garribex.types.Constant;
import com.garribex.types.Location;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import javafx.application.Platform;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SatelliteImageTest {

    /**
     * The user's own cache folder. Its names are recorded first so that only files added here are
     * deleted.
     */
    private static final File CACHE = new File(Constant.ARIANE_ROOT_DIR + Constant.FILE_SEPARATOR + "Cache");
    private static Set<String> cachedBefore;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
        }
        String[] names = CACHE.list();
        // list() gives null when the folder does not exist.
        cachedBefore = new HashSet<>(names == null ? Set.of() : Arrays.asList(names));
    }

    @AfterAll
    static void removeTestTiles() {
        File[] files = CACHE.listFiles();
        if (files != null) {
            Arrays.stream(files).filter(f -> !cachedBefore.contains(f.getName())).forEach(File::delete);
        }
    }

    private static SatelliteImage levelTile(Location start) {
        // a level-19 tile somewhere random: not cached yet
        return new SatelliteImageSet(start, SatelliteImageProvider.ESRI, "m", "test").getItems().stream()
                .filter(image -> image.getLevel() == 19).findFirst().orElseThrow();
    }

    private static void waitLoaded(SatelliteImage image) throws InterruptedException {
        // At most 500 times 20 ms, so 10 s; the assertion below fails if loading never ends.
        for (int i = 0; i < 500 && image.isLoading(); i++) {
            Thread.sleep(20);
        }
        assertFalse(image.isLoading());
    }

    // tiles of the first start's set come from the tile server once, then from the Cache folder
    @Test
    void tileFetchedFromServerThenServedFromCache() throws Exception {
        HttpServer server = TileServerStub.start(0);
        System.setProperty("ariane.tileServer", "http://127.0.0.1:" + server.getAddress().getPort());
        // Latitude lies in [-60, 60) and longitude in [-170, 170).
        Location start = new Location(-60 + Math.random() * 120, -170 + Math.random() * 340);
        SatelliteImage tile = levelTile(start);
        assertTrue(tile.isNotLoaded());
        tile.loadImageInBackground();
        waitLoaded(tile);
        assertTrue(tile.isDownloaded());
        assertFalse(tile.isFromCache());
        assertEquals(256, tile.getImage().getWidth());

        // the licence file is the cached file whose name holds "-0": no tile, of level 0 either, is named so
        SatelliteImage world = new SatelliteImage(SatelliteImageProvider.ESRI, 0, 0, 0, "m");
        world.loadImageInBackground();
        waitLoaded(world);
        assertTrue(Arrays.stream(CACHE.list()).filter(name -> !cachedBefore.contains(name)).noneMatch(name -> name.contains("-0")));

        // With the server stopped, the second load can only succeed from the cache. The same start
        // gives the same level-19 tile.
        server.stop(0);
        SatelliteImage again = levelTile(start);
        again.loadImageInBackground();
        waitLoaded(again);
        assertTrue(again.isFromCache());
        assertFalse(again.isDownloaded());
        assertEquals(256, again.getImage().getWidth());
        // A static count. Any load left counted would leak into later tests.
        assertEquals(0, SatelliteImage.getLoadingImages());
    }

    // server unreachable and tile not cached: the tile stays not loaded and is no longer counted as loading
    @Test
    void unreachableServerLeavesTileNotLoaded() throws Exception {
        HttpServer server = TileServerStub.start(0);
        System.setProperty("ariane.tileServer", "http://127.0.0.1:" + server.getAddress().getPort());
        // Stopped before any request, so nothing answers at that port.
        server.stop(0);
        SatelliteImage tile = levelTile(new Location(-60 + Math.random() * 120, -170 + Math.random() * 340));
        tile.loadImageInBackground();
        waitLoaded(tile);
        assertTrue(tile.isNotLoaded());
        assertFalse(tile.isDownloaded());
        assertEquals(0, SatelliteImage.getLoadingImages());
    }
}
