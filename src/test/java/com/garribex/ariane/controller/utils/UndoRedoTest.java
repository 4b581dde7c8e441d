package com.garribex.ariane.controller.utils;

import com.garribex.cavelib.CaveFile;

import java.time.LocalDate;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class UndoRedoTest {

    private static void addShot(CaveFile cave, String name, int fromID, String type) {
        cave.addStation("S1", "me", LocalDate.of(2020, 5, 1), name, 90, 10, 0, 2, fromID, -1, type, Color.RED,
                0, 0, 1, 1, 1, 1, "", "", false);
    }

    // MainController.createUndo before a change, then onUndo and onRedo on the same mainCaveFile object
    @Test
    void undoThenRedoRestoresTheCaveFile() {
        CaveFile cave = new CaveFile();
        cave.setCaveName("Before");
        addShot(cave, "A0", -1, "START");
        UndoRedo.reset();

        UndoRedo.setPresentStateSaved(false);
        UndoRedo.addAction(cave);
        cave.setCaveName("After");
        addShot(cave, "A1", 0, "REAL");

        assertFalse(UndoRedo.unDo(cave)); // back at the oldest state: the undo button goes off
        assertEquals("Before", cave.getCaveName());
        assertEquals(1, cave.getSurveyData().size());

        assertFalse(UndoRedo.reDo(cave)); // back at the newest state: the redo button goes off
        assertEquals("After", cave.getCaveName());
        assertEquals(2, cave.getSurveyData().size());
        assertEquals("A1", cave.getSurveyData().get(1).getName());
    }
}
