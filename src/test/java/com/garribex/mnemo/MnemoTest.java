package com.garribex.mnemo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MnemoTest {

    // section header: start byte, year 2023, month, day, hour, minute, 3-letter name, direction
    private static void header(List<Integer> b, String name, int direction) {
        // 6 bytes, then 3 name chars and the direction make a 10-byte header.
        b.addAll(List.of(2, 0x17, 6, 15, 10, 30));
        name.chars().forEach(b::add);
        b.add(direction);
    }

    // shot: type, then big-endian shorts heading in/out, length, depth in/out (cm), pitch in/out, then marker
    private static void shot(List<Integer> b, int type, int... v) {
        b.add(type);
        for (int i = 0; i < 7; i++) {
            // The cast binds before & 0xFF. The high byte of -120 (0xFF88) comes out as 255, not
            // -1.
            b.add((byte) (v[i] >> 8) & 0xFF);
            b.add(v[i] & 0xFF);
        }
        // The marker is a single byte, so a shot is 1 + 14 + 1 = 16 bytes.
        b.add(v[7]);
    }

    @Test
    void dumpIsReadIntoSectionsAndSavedBack(@TempDir Path dir) throws Exception {
        List<Integer> b = new ArrayList<>();
        header(b, "AB1", 0);
        shot(b, 0, 3150, 3160, 1234, 520, 610, -120, -118, 1);
        shot(b, 1, 45, 50, 800, 610, 595, 30, 31, 0);
        shot(b, 2, 1800, 1795, 2550, 595, 1020, -400, -402, 2);
        // Type 3 closes the section and is not counted as a shot.
        shot(b, 3, 0, 0, 0, 0, 0, 0, 0, 0);
        header(b, "XY2", 1);
        shot(b, 2, 900, 905, 350, 1020, 1000, 10, 12, 0);
        shot(b, 3, 0, 0, 0, 0, 0, 0, 0, 0);
        StringBuilder text = new StringBuilder();
        // Written as signed bytes, so the low byte 0x88 (136) of -120 is written as -120.
        b.forEach(v -> text.append((byte) (int) v).append(';'));
        File dmp = dir.resolve("survey.dmp").toFile();
        Files.writeString(dmp.toPath(), text);

        ArrayList<Section> sections = new ArrayList<>();
        Mnemo.loadMnemoDMP(sections, dmp);

        assertEquals(2, sections.size());
        Section first = sections.get(0);
        assertEquals("AB1", first.getName());
        // Direction 0 reads as IN and 1 as OUT.
        assertEquals(SurveyDirection.IN, first.getDirection());
        assertEquals(3, first.getShots().size());
        Shot s = first.getShots().get(0);
        assertEquals(TypeShot.CSA, s.getTypeShot());
        assertEquals(3150, s.getHeadingIn());
        assertEquals(3160, s.getHeadingOut());
        // Lengths and depths are in cm: 1234 gives 12.34 and 520 gives 5.20.
        assertEquals(12.34, s.getLength(), 1e-9);
        assertEquals(5.20, s.getDepthIn(), 1e-9);
        assertEquals(6.10, s.getDepthOut(), 1e-9);
        assertEquals(-120, s.getPitchIn());
        assertEquals(-118, s.getPitchOut());
        assertEquals(1, s.getMarkerIndex());
        assertEquals(TypeShot.CSB, first.getShots().get(1).getTypeShot());
        assertEquals(TypeShot.STD, first.getShots().get(2).getTypeShot());
        assertEquals(25.50, first.getShots().get(2).getLength(), 1e-9);
        Section second = sections.get(1);
        assertEquals("XY2", second.getName());
        assertEquals(SurveyDirection.OUT, second.getDirection());
        assertEquals(1, second.getShots().size());
        assertEquals(10.00, second.getShots().get(0).getDepthOut(), 1e-9);

        File saved = dir.resolve("saved.dmp").toFile();
        // No sections are passed, so the file can only come from what the last load kept. It must
        // match the input text exactly.
        Mnemo.saveTransferBuffer(saved);
        assertEquals(text.toString(), Files.readString(saved.toPath()));
    }
}
