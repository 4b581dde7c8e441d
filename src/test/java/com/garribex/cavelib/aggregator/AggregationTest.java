/*
 * Checks aggregation: two TML archives are written in a temp folder and registered as members. A
 * member name is its path relative to the root folder with separators turned into ':'. The members
 * are merged into one CaveFile, linked by a closure, saved and loaded back. The reloaded
 * aggregation is merged again and its closures added, then the merged cave is checked for station
 * names, source-to-aggregate ID links and the closure shot. getStationAGGIDFromSource is called
 * only after a merge has run over the members.
 */
package com.garribex.cavelib.aggregator;

import com.garribex.cavelib.CaveFile;
import com.garribex.cavelib.component.SurveyData;
import com.garribex.cavelib.component.TypeShot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two TML members (a.tml, sub/b.tml) joined where station 2 of a.tml meets station 0 of b.tml.
 */
class AggregationTest {

    // a TML file: the cave XML as first zip entry; stations prefix0 (start), prefix1, ... 5 m apart going east
    private static File writeTML(File f, String prefix, int stations) throws Exception {
        CaveFile c = new CaveFile();
        c.setUnit("m");
        for (int i = 0; i < stations; i++) {
            // Station i is shot from i-1 at azimuth 90, 5 m long. Station 0 is the START with from
            // = -1 and length 0.
            c.addStation("S", "", LocalDate.of(2020, 1, 1), prefix + i, 90, i == 0 ? 0 : 5, i == 0 ? 0 : -1, 0, i - 1, -1,
                    i == 0 ? "START" : "REAL", Color.RED, 0, 0, 0, 0, 0, 0, "", "VERTICAL", false);
        }
        // Creates the sub folder that b.tml needs before the stream opens.
        f.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            // The cave data is the only entry in the archive, and merge reads the first entry
            // only.
            zos.putNextEntry(new ZipEntry("cave.tmlu"));
            c.saveTMLFile(zos, false, false, null);
            zos.closeEntry();
        }
        return f;
    }

    // as AggregatorController merges the TML members into a new cave
    private static CaveFile merge(Aggregation aggregation) throws Exception {
        CaveFile cave = new CaveFile();
        for (AggregationMember member : aggregation.getAggregationMembers()) {
            // The name is turned back into a path: ":sub:b.tml" becomes root + "/sub/b.tml". The
            // leading ':' supplies the separator after the root folder.
            try (InputStream is = new FileInputStream(aggregation.getRootFolder() + member.getName().replace(":", File.separator))) {
                ZipInputStream zipIs = new ZipInputStream(is);
                // The return value is not used; the call only positions the stream at the first
                // entry's data.
                zipIs.getNextEntry();
                cave.mergeTMLFile(zipIs, aggregation, member.getName());
            }
        }
        return cave;
    }

    @Test
    void linkedMembersAreSavedLoadedAndMerged(@TempDir Path dir) throws Exception {
        Aggregation aggregation = new Aggregation();
        aggregation.buildNew(dir.resolve("cave.agr").toFile());
        for (File f : List.of(writeTML(dir.resolve("a.tml").toFile(), "A", 3), writeTML(dir.resolve("sub/b.tml").toFile(), "B", 2))) {
            // For example, root + "/sub/b.tml" minus the root is "/sub/b.tml", which becomes
            // ":sub:b.tml". The type comes from the file extension.
            aggregation.getAggregationMembers().add(new AggregationMember(f.getPath().replace(aggregation.getRootFolder(), "").replace(File.separator, ":"),
                    Aggregation.getTypeFromExtension(f.getName())));
        }
        aggregation.setUnit("Meter");
        // The merged cave is thrown away. The merge is run so that source IDs can be mapped to
        // aggregate IDs on the next line.
        merge(aggregation);
        // Station 0 of b.tml is passed first and station 2 of a.tml second. The closure shot
        // checked below runs from the second onto the first.
        aggregation.addClosure(aggregation.getStationAGGIDFromSource(0, ":sub:b.tml"), aggregation.getStationAGGIDFromSource(2, ":a.tml"));
        aggregation.save();

        Aggregation loaded = new Aggregation();
        loaded.load(dir.resolve("cave.agr").toFile());
        // The name is taken from the .agr file name without its extension.
        assertEquals("cave", loaded.getName());
        assertEquals("Meter", loaded.getUnit());
        assertEquals(List.of(":a.tml", ":sub:b.tml"), loaded.getAggregationMembers().stream().map(AggregationMember::getName).collect(Collectors.toList()));
        assertEquals(AggregationMemberType.TML, loaded.getAggregationMembers().get(1).getType());
        assertEquals(1, loaded.getClosuresDescriptionList().size());

        CaveFile cave = merge(loaded);
        // Closures are turned into shots only after the merge, since they refer to aggregate IDs
        // the merge assigns.
        loaded.addClosures(cave);
        // Stations follow member order, then source order. Closure shots are left out of the
        // comparison.
        assertEquals(List.of("A0", "A1", "A2", "B0", "B1"), cave.getSurveyData().stream().filter(s -> !s.getType().equals(TypeShot.CLOSURE.name()))
                .map(SurveyData::getName).collect(Collectors.toList()));
        for (int id = 0; id < 3; id++) {
            int merged = loaded.getStationAGGIDFromSource(id, ":a.tml");
            assertEquals("A" + id, cave.findByID(merged).getName());
            assertEquals(":a.tml", loaded.getStationSourceIDLink(merged).getProjectName());
            // Each merged station keeps a link to its member name and to its ID in that member.
            assertEquals(id, loaded.getStationSourceIDLink(merged).getID());
        }
        assertEquals("B1", cave.findByID(loaded.getStationAGGIDFromSource(1, ":sub:b.tml")).getName());
        // the link becomes a closure shot from A2 onto B0
        SurveyData closure = cave.getClosureList().get(0);
        assertEquals("A2", cave.findByID(closure.getFromID()).getName());
        assertEquals("B0", cave.findByID(closure.getClosureToID()).getName());
    }
}
