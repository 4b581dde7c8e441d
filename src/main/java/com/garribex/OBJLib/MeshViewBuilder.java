/*
 * Reads 3D model files into JavaFX TriangleMesh views wrapped in a NodeList, whose translation and
 * Z rotation stay bound to the four properties the caller passes in. buildFromOBJ parses vertices,
 * texture coordinates and faces, keeps one index list per material, and gets the materials from
 * MTL files through readMaterials. buildFromPLYCSV reads ASCII PLY or delimited text into vertex
 * rows, then builds a mesh, or, when there are no faces, one small triangle per point, with
 * colours packed into a generated texture. Both methods end in meshView, which copies the arrays
 * into a mesh drawn from both sides.
 */
package com.garribex.OBJLib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.beans.property.DoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableFloatArray;
import javafx.collections.ObservableIntegerArray;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;

/**
 * Builds 3D models from Wavefront OBJ files (with MTL materials) and from ASCII PLY or CSV (x, y, z[, r, g, b]) files.
 */
public class MeshViewBuilder {

    // side of the triangle drawn for each point of a point cloud
    private static final float POINT_SIZE = 0.1f;
    /**
     * Width in pixels of the per-vertex colour texture; vertex i takes pixel (i % 1024, i / 1024),
     * so 2500 vertices fill rows 0 to 2.
     */
    private static final int COLOR_IMAGE_WIDTH = 1024;

    /**
     * Each line is split on whitespace and handled by its first token; blank lines, comments and
     * unknown keywords fall to the default case, while bad numbers or missing tokens throw to the
     * caller.
     */
    public static NodeList buildFromOBJ(File file, boolean useTexture, DoubleProperty shiftX, DoubleProperty shiftY, DoubleProperty shiftZ, DoubleProperty rotZ) throws IOException {
        ObservableFloatArray points = FXCollections.observableFloatArray();
        // texture coordinate 0 is used by faces without one
        ObservableFloatArray texCoords = FXCollections.observableFloatArray(0, 0);
        // Keyed by the usemtl name in effect and kept in first-use order; faces before any usemtl
        // go under the empty name.
        Map<String, ObservableIntegerArray> faces = new LinkedHashMap<>();
        Map<String, PhongMaterial> materials = new HashMap<>();
        String material = "";
        for (String line : Files.readAllLines(file.toPath())) {
            String[] t = line.trim().split("\\s+");
            switch (t[0]) {
                case "v" -> points.addAll(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3]));
                // V is stored as 1 - v because OBJ measures it upwards and JavaFX texture
                // coordinates measure it down from the top; with the dummy pair at index 0, the
                // k-th vt line lands at index k, which matches OBJ's 1-based numbering.
                case "vt" -> texCoords.addAll(Float.parseFloat(t[1]), 1 - Float.parseFloat(t[2]));
                // 6 is the keyword's length, so the rest of the trimmed line, inner spaces
                // included, is the material name; mtllib below is cut the same way.
                case "usemtl" -> material = line.trim().substring(6).trim();
                // The MTL path is resolved against the OBJ file's folder, and a later library
                // replaces earlier materials of the same name.
                case "mtllib" -> materials.putAll(readMaterials(new File(file.getParentFile(), line.trim().substring(6).trim()), useTexture));
                case "f" -> {
                    ObservableIntegerArray f = faces.computeIfAbsent(material, k -> FXCollections.observableIntegerArray());
                    // polygons as triangle fans
                    for (int i = 2; i < t.length - 1; i++) {
                        // Example: f 1 2 3 4 gives triangles (1,2,3) and (1,3,4); a line with
                        // fewer than three vertices adds nothing.
                        for (String vertex : new String[]{t[1], t[i], t[i + 1]}) {
                            String[] index = vertex.split("/");
                            int p = Integer.parseInt(index[0]);
                            // OBJ point indices are 1-based, or relative when negative: with 10
                            // vertices read so far, -1 gives 9 and 3 gives 2.
                            f.addAll(p < 0 ? points.size() / 3 + p : p - 1);
                            // Forms p, p/t, p//n and p/t/n are read; a missing or empty texture
                            // index uses the dummy entry 0, and normals are ignored.
                            int tc = index.length > 1 && !index[1].isEmpty() ? Integer.parseInt(index[1]) : 0;
                            // Negative texture indices count back from the end: with 3 vt lines
                            // read, size/2 is 4 (dummy included), so -1 gives 3, the last one
                            // read.
                            f.addAll(tc < 0 ? texCoords.size() / 2 + tc : tc);
                        }
                    }
                }
                default -> {
                }
            }
        }
        NodeList nodes = new NodeList(shiftX, shiftY, shiftZ, rotZ);
        // Each material group becomes its own MeshView over the same points and texture
        // coordinates; a name that no MTL file defines gets light grey.
        faces.forEach((name, f) -> nodes.getChildren().add(meshView(points, texCoords, f,
                materials.getOrDefault(name, new PhongMaterial(Color.LIGHTGRAY)))));
        return nodes;
    }

    /**
     * Each newmtl starts a light grey material registered under the rest of the line, and Kd or
     * map_Kd lines before any newmtl are skipped; within one material, whichever of Kd and map_Kd
     * comes later sets the diffuse colour.
     */
    private static Map<String, PhongMaterial> readMaterials(File mtl, boolean useTexture) throws IOException {
        Map<String, PhongMaterial> materials = new HashMap<>();
        PhongMaterial material = null;
        for (String line : Files.readAllLines(mtl.toPath())) {
            String[] t = line.trim().split("\\s+");
            String value = line.trim().substring(t[0].length()).trim();
            if (t[0].equals("newmtl")) {
                material = new PhongMaterial(Color.LIGHTGRAY);
                materials.put(value, material);
            } else if (t[0].equals("Kd") && material != null) {
                // Color.color expects each component in 0..1 and throws IllegalArgumentException
                // otherwise.
                material.setDiffuseColor(Color.color(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3])));
            } else if (t[0].equals("map_Kd") && material != null && useTexture) {
                // A white diffuse colour lets the texture show untinted; the image path is
                // resolved against the MTL file's folder.
                material.setDiffuseColor(Color.WHITE);
                material.setDiffuseMap(new Image(new File(mtl.getParentFile(), value).toURI().toString()));
            }
        }
        return materials;
    }

    /**
     * A PLY file with faces gives a mesh; a PLY without faces or a CSV file gives a point cloud. Colours are used when asked.
     */
    public static NodeList buildFromPLYCSV(File file, boolean useTexture, DoubleProperty shiftX, DoubleProperty shiftY, DoubleProperty shiftZ, DoubleProperty rotZ) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath());
        List<double[]> vertices = new ArrayList<>();
        List<String[]> faceLines = new ArrayList<>();
        boolean hasColor;
        // A file counts as PLY only when its trimmed first line is exactly ply; anything else is
        // read as CSV, and an empty file throws IndexOutOfBoundsException here.
        if (lines.get(0).trim().equals("ply")) {
            List<String> properties = new ArrayList<>();
            int vertexCount = 0;
            int faceCount = 0;
            int line = 1;
            // The loop ends with line on end_header, so the body is read with ++line; a header
            // without end_header runs off the list and throws IndexOutOfBoundsException.
            for (; !lines.get(line).trim().equals("end_header"); line++) {
                String[] t = lines.get(line).trim().split("\\s+");
                if (t[0].equals("format") && !t[1].equals("ascii")) {
                    throw new IOException("Only ASCII PLY files are read: " + file.getName());
                } else if (t[0].equals("element")) {
                    vertexCount = t[1].equals("vertex") ? Integer.parseInt(t[2]) : vertexCount;
                    faceCount = t[1].equals("face") ? Integer.parseInt(t[2]) : faceCount;
                } else if (t[0].equals("property") && faceCount == 0) {
                    // Only properties declared before the face element are collected, so the list
                    // holds the vertex columns in file order and leaves out the face list
                    // property; the last token is the property name.
                    properties.add(t[t.length - 1]);
                }
            }
            // Index of each wanted column, or -1 when absent; absent columns read as 0, and a file
            // without red has no colour.
            int[] columns = {properties.indexOf("x"), properties.indexOf("y"), properties.indexOf("z"),
                properties.indexOf("red"), properties.indexOf("green"), properties.indexOf("blue")};
            hasColor = columns[3] >= 0;
            for (int i = 0; i < vertexCount; i++) {
                // Pre-increment walks the body in order: vertexCount vertex rows, then faceCount
                // face rows.
                String[] t = lines.get(++line).trim().split("\\s+");
                double[] vertex = new double[6];
                for (int c = 0; c < 6; c++) {
                    vertex[c] = columns[c] >= 0 ? Double.parseDouble(t[columns[c]]) : 0;
                }
                vertices.add(vertex);
            }
            for (int i = 0; i < faceCount; i++) {
                // A face row is a count followed by zero-based vertex indices, e.g. 4 0 1 2 3.
                faceLines.add(lines.get(++line).trim().split("\\s+"));
            }
        } else {
            // CSV colour stays on only if every accepted row has at least six values; a single
            // shorter row turns colour off for the whole file.
            hasColor = true;
            for (String line : lines) {
                // Any run of commas, semicolons or whitespace separates values, and the numeric
                // test on the first token drops header and empty rows.
                String[] t = line.trim().split("[,;\\s]+");
                // skip header and empty lines
                if (t.length >= 3 && t[0].matches("-?[0-9.]+([eE][-+]?[0-9]+)?")) {
                    double[] vertex = new double[6];
                    // Only the first six values are kept; missing ones stay 0.
                    for (int c = 0; c < Math.min(6, t.length); c++) {
                        vertex[c] = Double.parseDouble(t[c]);
                    }
                    hasColor &= t.length >= 6;
                    vertices.add(vertex);
                }
            }
        }
        boolean colored = useTexture && hasColor;
        // One row more than the full rows: 2500 vertices give height 3, and exactly 1024 give 2,
        // which leaves the second row empty.
        int height = vertices.size() / COLOR_IMAGE_WIDTH + 1;
        WritableImage colors = colored ? new WritableImage(COLOR_IMAGE_WIDTH, height) : null;
        ObservableFloatArray points = FXCollections.observableFloatArray();
        ObservableFloatArray texCoords = FXCollections.observableFloatArray();
        ObservableIntegerArray faces = FXCollections.observableIntegerArray();
        for (int i = 0; i < vertices.size(); i++) {
            double[] v = vertices.get(i);
            if (colored) {
                // Colour values are truncated to int and must lie in 0..255 for Color.rgb.
                colors.getPixelWriter().setColor(i % COLOR_IMAGE_WIDTH, i / COLOR_IMAGE_WIDTH, Color.rgb((int) v[3], (int) v[4], (int) v[5]));
            }
            // each vertex has its colour pixel as texture coordinate
            texCoords.addAll((i % COLOR_IMAGE_WIDTH + 0.5f) / COLOR_IMAGE_WIDTH, (i / COLOR_IMAGE_WIDTH + 0.5f) / height);
            if (faceLines.isEmpty()) {
                // a point: one small triangle
                int p = points.size() / 3;
                // Vertex i owns points 3i to 3i+2, a right triangle with legs POINT_SIZE in the XY
                // plane, and all three corners share texture coordinate i.
                points.addAll((float) v[0], (float) v[1], (float) v[2], (float) v[0] + POINT_SIZE, (float) v[1], (float) v[2],
                        (float) v[0], (float) v[1] + POINT_SIZE, (float) v[2]);
                faces.addAll(p, i, p + 1, i, p + 2, i);
            } else {
                // With faces there is one point per vertex, so a point index equals the vertex
                // index and its texture coordinate index.
                points.addAll((float) v[0], (float) v[1], (float) v[2]);
            }
        }
        for (String[] t : faceLines) {
            // t[0] is the corner count and the same triangle fan as for OBJ is built: 4 0 1 2 3
            // gives (0,1,2) and (0,2,3).
            for (int i = 2; i < Integer.parseInt(t[0]); i++) {
                for (String index : new String[]{t[1], t[i], t[i + 1]}) {
                    // Each PLY index is used directly as both point and texture index, which works
                    // because of the one-to-one layout above.
                    faces.addAll(Integer.parseInt(index), Integer.parseInt(index));
                }
            }
        }
        // Without colour the map is null and the mesh is plain light grey; with colour, a white
        // base keeps the texture's pixels unchanged.
        PhongMaterial material = new PhongMaterial(colored ? Color.WHITE : Color.LIGHTGRAY);
        material.setDiffuseMap(colors);
        NodeList nodes = new NodeList(shiftX, shiftY, shiftZ, rotZ);
        nodes.getChildren().add(meshView(points, texCoords, faces, material));
        return nodes;
    }

    /**
     * setAll copies the arrays into the mesh, so each OBJ material group holds its own copy of the
     * shared points. The default vertex format takes a point index and a texture index per corner,
     * which is the layout built by both readers.
     */
    private static MeshView meshView(ObservableFloatArray points, ObservableFloatArray texCoords, ObservableIntegerArray faces, PhongMaterial material) {
        TriangleMesh mesh = new TriangleMesh();
        mesh.getPoints().setAll(points);
        mesh.getTexCoords().setAll(texCoords);
        mesh.getFaces().setAll(faces);
        MeshView view = new MeshView(mesh);
        view.setMaterial(material);
        // No culling, so triangles show from both sides whatever their winding, the single-sided
        // point triangles included.
        view.setCullFace(CullFace.NONE);
        return view;
    }
}
