/*
 * Renders the main project in a JavaFX 3D SubScene: survey lines as thin cylinders, stations as
 * spheres, wall corridors as triangle meshes, plus NodeList overlays taken from the map
 * controller. All of these sit under a world group that is shifted so the cave's bounding-box
 * centre lands on the origin. The camera orbits that origin through a chain of three transforms: a
 * Z rotation, an X tilt and a Z translation. Mouse drag, scroll and held keys change those three
 * transforms, and the point light shares the same instances so it follows the camera. drawMap3D
 * recomputes the cave's extent, which then scales the zoom limits, the far clip, and the sphere,
 * cylinder and cursor sizes. initialize creates the SubScene, so it must run before any drawing or
 * binding.
 */
package com.garribex.ariane.controller;

import com.garribex.OBJLib.NodeList;
import com.garribex.ariane.BuilderContext;
import com.garribex.ariane.CoreContext;
import com.garribex.cavelib.component.LineColored;
import com.garribex.cavelib.component.Station;
import com.garribex.cavelib.component.corridor.Corridor;
import com.garribex.cavelib.component.corridor.TriangleIndices;
import com.garribex.linkedvideo.StationTimeLink;

import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.AnimationTimer;
import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.Sphere;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.util.Duration;

/**
 * The 3D view: stations, survey lines and wall corridors of the main project, and the aggregation's 3D models, in a SubScene with an orbiting camera.
 * World coordinates: x east, y south (as the 2D map), z = depth (down), as the corridor points.
 */
public final class Map3DController implements Initializable {

    /**
     * Starting tilt about the X axis in degrees; drag and keys keep the tilt between -180 and 0.
     */
    private static final double DEFAULT_TILT = -60;

    private final CoreContext core = CoreContext.getInstance();
    private final BuilderContext builder = BuilderContext.getInstance();

    @FXML
    BorderPane mainBorderPane;
    @FXML
    Pane map3DPane;

    private final Group lines = new Group();
    private final Group stations = new Group();
    private final Group corridors = new Group();
    private final Group models = new Group();
    private final Sphere videoCursor = new Sphere(1);
    private final Translate center = new Translate();
    private final Group world = new Group(lines, stations, corridors, models, videoCursor);
    /**
     * With the eye fixed at its own origin, the camera's position comes only from its transforms,
     * so rotateZ, then rotateX, then distance place it on a sphere around the world origin.
     */
    private final PerspectiveCamera camera = new PerspectiveCamera(true);
    private final Rotate rotateZ = new Rotate(0, Rotate.Z_AXIS);
    private final Rotate rotateX = new Rotate(DEFAULT_TILT, Rotate.X_AXIS);
    /**
     * Negative Z moves the camera back along its viewing axis; zoom keeps this value between -1
     * and -20 times extent.
     */
    private final Translate distance = new Translate(0, 0, -1000);
    private final PhongMaterial wallMaterial = new PhongMaterial();
    /**
     * One PhongMaterial is shared per colour, so all stations and lines of the same colour reuse a
     * single material.
     */
    private final Map<Color, PhongMaterial> materials = new HashMap<>();
    /**
     * Keys currently held down; keyMover runs only while this set is non-empty.
     */
    private final Set<KeyCode> pressedKeys = EnumSet.noneOf(KeyCode.class);
    private SubScene subScene;
    /**
     * Largest side of the cave's bounding box in world units, at least 10; it stays 100 until the
     * first drawMap3D.
     */
    private double extent = 100;
    private double dragX;
    private double dragY;

    // moves the camera while arrow / page keys are held
    private final AnimationTimer keyMover = new AnimationTimer() {
        @Override
        public void handle(long now) {
            // Each frame applies one degree of turn or tilt, or a 2% zoom step, for every held
            // key, so holding two keys combines both moves.
            pressedKeys.forEach(key -> {
                switch (key) {
                    case LEFT -> rotateZ.setAngle(rotateZ.getAngle() + 1);
                    case RIGHT -> rotateZ.setAngle(rotateZ.getAngle() - 1);
                    // UP tilts toward -180 and DOWN toward 0, the same bounds the mouse drag uses.
                    case UP -> rotateX.setAngle(Math.max(-180, rotateX.getAngle() - 1));
                    case DOWN -> rotateX.setAngle(Math.min(0, rotateX.getAngle() + 1));
                    case PAGE_UP -> zoom(0.98);
                    case PAGE_DOWN -> zoom(1.02);
                    default -> {
                    }
                }
            });
        }
    };

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        core.map3DController = this;
        // When 3D is unsupported, the scene is still built, but drawMap3D returns before drawing
        // anything.
        core.support3D = Platform.isSupported(ConditionalFeature.SCENE3D);
        // drawMap3D sets this translate to minus the bounding-box midpoint, which brings the cave
        // to the origin the camera orbits.
        world.getTransforms().add(center);
        videoCursor.setMaterial(new PhongMaterial(Color.YELLOW));
        videoCursor.setVisible(false);
        camera.getTransforms().addAll(rotateZ, rotateX, distance);
        camera.setNearClip(0.1);
        PointLight light = new PointLight(Color.gray(0.7));
        // The light reuses the camera's transform instances, so it always stays at the camera's
        // position.
        light.getTransforms().addAll(rotateZ, rotateX, distance);
        // The 10x10 size is only initial: updateBinding binds width and height to the pane. The
        // depth buffer lets nearer shapes hide farther ones.
        subScene = new SubScene(new Group(world, new AmbientLight(Color.gray(0.4)), light), 10, 10, true, SceneAntialiasing.BALANCED);
        subScene.setCamera(camera);
        map3DPane.getChildren().add(subScene);
        updateBinding();
        subScene.setOnMousePressed(e -> {
            dragX = e.getSceneX();
            dragY = e.getSceneY();
            subScene.requestFocus();
        });
        subScene.setOnMouseDragged(e -> {
            // Turns 0.3 degree per pixel: a 100-pixel drag to the right lowers the Z angle by 30
            // degrees. The tilt gets the same factor and is clamped to -180..0.
            rotateZ.setAngle(rotateZ.getAngle() - (e.getSceneX() - dragX) * 0.3);
            rotateX.setAngle(Math.max(-180, Math.min(0, rotateX.getAngle() + (e.getSceneY() - dragY) * 0.3)));
            dragX = e.getSceneX();
            dragY = e.getSceneY();
        });
        // Only the sign of the wheel delta counts: each scroll event moves the camera 10% closer
        // or farther.
        subScene.setOnScroll(e -> zoom(e.getDeltaY() > 0 ? 0.9 : 1.1));
        subScene.setOnKeyPressed(this::onSceneKeyPressed);
        subScene.setOnKeyReleased(this::onSceneKeyReleased);
    }

    private void zoom(double factor) {
        // distance is negative, so a factor of 0.9 brings the camera nearer. With extent 100,
        // scrolling out from -200 goes to -220, -242 and so on, and is capped at -2000; zooming in
        // stops at -1.
        distance.setZ(Math.max(-extent * 20, Math.min(-1, distance.getZ() * factor)));
    }

    /** Applies the colour settings to the view. */
    void updateUIMap3DFromSettings() {
        wallMaterial.setDiffuseColor(core.settings.wallsColor);
        updateBackground3D();
    }

    void onSceneKeyPressed(KeyEvent event) {
        // The timer starts only on the first held key; a repeated key event for a key already held
        // just re-adds it to the set.
        if (pressedKeys.isEmpty()) {
            keyMover.start();
        }
        pressedKeys.add(event.getCode());
        event.consume();
    }

    void onSceneKeyReleased(KeyEvent event) {
        pressedKeys.remove(event.getCode());
        if (pressedKeys.isEmpty()) {
            keyMover.stop();
        }
        event.consume();
    }

    /** Binds the sub-scene to its pane and puts the camera back to its default view for a newly loaded project. */
    void updateBinding() {
        // Only the angles are reset here; drawMap3D sets the distance from the new extent, and it
        // is requested through the need-3D-draw flag set below.
        subScene.widthProperty().bind(map3DPane.widthProperty());
        subScene.heightProperty().bind(map3DPane.heightProperty());
        rotateZ.setAngle(0);
        rotateX.setAngle(DEFAULT_TILT);
        builder.setNeed3DDraw(true);
    }

    /** Sets the far clipping plane from the size of the drawn cave. */
    void setFarClip() {
        // The farthest zoom is 20 times extent, and every cave point lies within one extent of the
        // centre, so 50 times extent keeps the whole cave inside the clip range.
        camera.setFarClip(extent * 50);
    }

    /** Transparent background while the linked video plays behind the view, else the map background colour. */
    void updateBackground3D() {
        // The background is transparent only when the video pane is both a child of the 3D pane
        // and visible.
        subScene.setFill(map3DPane.getChildren().contains(core.mainController.videoBorderPane)
                && core.mainController.videoBorderPane.isVisible() ? Color.TRANSPARENT : core.settings.backgroundColor);
    }

    void clearMap() {
        lines.getChildren().clear();
        stations.getChildren().clear();
        corridors.getChildren().clear();
        models.getChildren().clear();
        videoCursor.setVisible(false);
    }

    /** Draws the filtered lines, stations and corridors of the main project. */
    public void drawMap3D() {
        clearMap();
        // The flag is cleared before the early return, so an empty project or a platform without
        // 3D is not redrawn until something sets the flag again.
        builder.setNeed3DDraw(false);
        if (!core.support3D || !core.mainCaveFile.hasData()) {
            return;
        }
        // The maxima start at -Double.MAX_VALUE, the most negative double, because
        // Double.MIN_VALUE is the smallest positive value.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (Station station : core.mainCaveFile.getListStation()) {
            Point3D p = toWorld(position(station));
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        // Example: stations spanning 300 east, 120 south and 80 deep give an extent of 300. The
        // camera then starts 600 away, station spheres get radius 0.75 and the video cursor radius
        // 2.
        extent = Math.max(10, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)));
        center.setX(-(minX + maxX) / 2);
        center.setY(-(minY + maxY) / 2);
        center.setZ(-(minZ + maxZ) / 2);
        distance.setZ(-extent * 2);
        setFarClip();
        videoCursor.setRadius(extent / 150);
        for (LineColored line : core.mainCaveFile.getSectionfastData()) {
            // filterArray is indexed by the line's ID; only lines whose entry is true are drawn.
            if (core.filterArray.get(line.ID)) {
                // Both ends use the offset of the line's starting ID with depth negated, the same
                // convention as position(); toWorld in cylinder turns z back into depth.
                lines.getChildren().add(cylinder(
                        core.mainCaveFile.getOffset(line.IDStart, line.start.getX(), line.start.getY(), -line.depthStart),
                        core.mainCaveFile.getOffset(line.IDStart, line.end.getX(), line.end.getY(), -line.depthEnd), line.color));
            }
        }
        if (core.settings.showStation) {
            core.mainCaveFile.getListStation().stream().filter(s -> core.filterArray.get(s.IDStation)).forEach(s -> {
                // Eight divisions keep each sphere low in triangle count, which matters because
                // there is one sphere per shown station.
                Sphere sphere = new Sphere(extent / 400, 8);
                sphere.setMaterial(material(s.color));
                Point3D p = toWorld(position(s));
                sphere.getTransforms().add(new Translate(p.getX(), p.getY(), p.getZ()));
                sphere.setUserData(s.IDStation);
                stations.getChildren().add(sphere);
            });
        }
        if (core.settings.showWall) {
            // Corridors marked no-show, or whose ID is filtered out, are skipped.
            core.mainCaveFile.getCorridors().stream().filter(c -> !c.getNoShow() && core.filterArray.get(c.getID()))
                    .forEach(c -> corridors.getChildren().add(mesh(c)));
        }
        // 3D models of the aggregation, placed by their members' shift and rotation
        core.mapController.getOverlays().stream().filter(o -> o instanceof NodeList).forEach(o -> models.getChildren().add((NodeList) o));
    }

    /** Rebuilds the corridor meshes linked to one station after a single-corridor rebuild. */
    public void updateCorridors(int stationId) {
        // Removes every mesh whose corridor has the station as its ID or its from-ID, found
        // through the Corridor stored as user data by mesh(). The re-add below uses the same test,
        // so each shown corridor ends up with one mesh.
        corridors.getChildren().removeIf(n -> ((Corridor) n.getUserData()).getID() == stationId || ((Corridor) n.getUserData()).getFromID() == stationId);
        if (core.settings.showWall) {
            core.mainCaveFile.getCorridors().stream().filter(c -> !c.getNoShow() && (c.getID() == stationId || c.getFromID() == stationId))
                    .forEach(c -> corridors.getChildren().add(mesh(c)));
        }
    }

    /** Moves the 3D cursor to the station the linked video passed last at time t. */
    void position3DMapVideoCursor(Duration t) {
        // The cursor stays hidden when no station precedes t or when the linked station ID is not
        // in the main project.
        StationTimeLink link = core.mapController.linkedVideo.getPreviousStation(t);
        videoCursor.setVisible(false);
        if (link != null) {
            core.mainCaveFile.getListStation().stream().filter(s -> s.IDStation == link.getAGGstationID()).findFirst().ifPresent(s -> {
                Point3D p = toWorld(position(s));
                videoCursor.setTranslateX(p.getX());
                videoCursor.setTranslateY(p.getY());
                videoCursor.setTranslateZ(p.getZ());
                videoCursor.setVisible(true);
            });
        }
    }

    // map offset of a station: (x east, y south, -depth), as the 2D map passes it to getOffset
    private Point3D position(Station s) {
        // Depth is negated going in, and toWorld negates the z of the result again, so world z
        // grows downwards as the class comment states.
        return core.mainCaveFile.getOffset(s.IDStart, s.position.getX(), s.position.getY(), -s.position.getZ());
    }

    private static Point3D toWorld(Point3D offset) {
        return new Point3D(offset.getX(), offset.getY(), -offset.getZ());
    }

    private PhongMaterial material(Color color) {
        return materials.computeIfAbsent(color, PhongMaterial::new);
    }

    private Cylinder cylinder(Point3D fromOffset, Point3D toOffset, Color color) {
        Point3D from = toWorld(fromOffset);
        Point3D diff = toWorld(toOffset).subtract(from);
        // A JavaFX Cylinder is built along the Y axis and centred on its own origin. So it is
        // sized to the shot length, moved to the shot's midpoint and rotated from Y onto the shot
        // direction.
        Cylinder cylinder = new Cylinder(extent / 800, diff.magnitude(), 6);
        cylinder.setMaterial(material(color));
        Point3D mid = from.add(diff.multiply(0.5));
        // The rotation axis is perpendicular to both the shot and Y. For example, a shot along +X
        // gives axis +Z and an angle of -90 degrees, which turns Y onto X. A shot parallel to Y
        // gives a zero cross product, and the X axis is used instead.
        Point3D axis = diff.crossProduct(Rotate.Y_AXIS);
        cylinder.getTransforms().addAll(new Translate(mid.getX(), mid.getY(), mid.getZ()),
                new Rotate(-Math.toDegrees(Math.acos(diff.normalize().dotProduct(Rotate.Y_AXIS))), axis.magnitude() == 0 ? Rotate.X_AXIS : axis));
        return cylinder;
    }

    private MeshView mesh(Corridor corridor) {
        TriangleMesh mesh = new TriangleMesh();
        // Points keep the corridor's list order, because the triangle indices below address them
        // by position.
        corridor.getListPointswithNormal().forEach(p -> mesh.getPoints().addAll((float) p.point.getX(), (float) p.point.getY(), (float) p.point.getZ()));
        // TriangleMesh faces need a texture index, so one coordinate at index 0 serves every
        // vertex of these plainly coloured walls.
        mesh.getTexCoords().addAll(0, 0);
        for (TriangleIndices t : corridor.getListTriangleIndices()) {
            // Each face lists point and texture index pairs for its three corners, all using
            // texture index 0.
            mesh.getFaces().addAll(t.indiceA, 0, t.indiceB, 0, t.indiceC, 0);
        }
        MeshView view = new MeshView(mesh);
        view.setMaterial(wallMaterial);
        // With culling off, walls are visible from inside the cave as well as outside, whatever
        // the triangle winding.
        view.setCullFace(CullFace.NONE);
        view.setUserData(corridor);
        return view;
    }
}
