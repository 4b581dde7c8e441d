/*
 * Holds a mesh as parallel lists and writes it out as Wavefront OBJ text. Vertex i pairs with
 * parameter i, which is written as a grey vertex colour, and faces hold 1-based vertex and normal
 * index pairs. merge appends another mesh, stretch scales it in place, and saveOBJ writes
 * vertices, then normals, then faces.
 */
package com.garribex.cavelib;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javafx.geometry.Point3D;

/**
 * Wavefront OBJ mesh: vertices, normals, one "DEPTH n" (0-255) parameter per vertex, written as a grey vertex
 * colour, and faces.
 */
public class OBJObject {

    public List<Point3D> pointList = new ArrayList<>();
    public List<Point3D> normalList = new ArrayList<>();
    public List<String> parameterList = new ArrayList<>();
    public List<IndiceSet> indiceSetList = new ArrayList<>();

    // appends the other mesh, shifting its vertex and normal indices
    public void merge(OBJObject other) {
        // Indices are 1-based, so adding the current sizes is enough: with 10 vertices here, the
        // other mesh's vertex 1 becomes 11.
        int vShift = pointList.size(), nShift = normalList.size();
        other.indiceSetList.forEach(s -> {
            IndiceSet shifted = new IndiceSet();
            for (int i = 0; i < s.indices.size(); i++) {
                // Even positions hold vertex indices and odd positions hold normal indices, so
                // each gets its own shift.
                shifted.indices.add(s.indices.get(i) + (i % 2 == 0 ? vShift : nShift));
            }
            indiceSetList.add(shifted);
        });
        pointList.addAll(other.pointList);
        normalList.addAll(other.normalList);
        parameterList.addAll(other.parameterList);
    }

    // scales the vertices; a mirror also turns the normals and the faces' winding
    public void stretch(double sx, double sy, double sz) {
        pointList.replaceAll(p -> new Point3D(p.getX() * sx, p.getY() * sy, p.getZ() * sz));
        // Normals are divided rather than multiplied by the factors so they stay perpendicular to
        // the scaled surface, then renormalised to unit length.
        normalList.replaceAll(n -> new Point3D(n.getX() / sx, n.getY() / sy, n.getZ() / sz).normalize());
        // A negative product means an odd number of mirrored axes. Swapping the second and third
        // corners (entries 2-5) then reverses the winding, which requires at least three corners
        // per face.
        if (sx * sy * sz < 0) {
            indiceSetList.forEach(s -> {
                Collections.swap(s.indices, 2, 4);
                Collections.swap(s.indices, 3, 5);
            });
        }
    }

    public void saveOBJ(File f) throws IOException {
        try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
            for (int i = 0; i < pointList.size(); i++) {
                Point3D p = pointList.get(i);
                String grey = "";
                if (i < parameterList.size()) {
                    // Non-digits are stripped, so "DEPTH 128" gives 128 / 255 ≈ 0.502. An entry
                    // with no digits makes parseInt throw.
                    double c = Integer.parseInt(parameterList.get(i).replaceAll("\\D", "")) / 255.0;
                    grey = String.format(Locale.ROOT, " %.3f %.3f %.3f", c, c, c);
                }
                // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
                w.println(String.format(Locale.ROOT, "v %f %f %f", p.getX(), p.getY(), p.getZ()) + grey);
            }
            normalList.forEach(n -> w.println(String.format(Locale.ROOT, "vn %f %f %f", n.getX(), n.getY(), n.getZ())));
            indiceSetList.forEach(s -> {
                StringBuilder sB = new StringBuilder("f");
                // Stepping two at a time with i + 1 < size drops a trailing unpaired entry.
                for (int i = 0; i + 1 < s.indices.size(); i += 2) {
                    sB.append(' ').append(s.indices.get(i)).append("//").append(s.indices.get(i + 1));
                }
                w.println(sB);
            });
        }
    }
}
