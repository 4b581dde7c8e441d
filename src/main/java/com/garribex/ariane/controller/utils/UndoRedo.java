package com.garribex.ariane.controller.utils;

import com.garribex.cavelib.CaveFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

/**
 * History of project snapshots (the project's own TML form). States are restored into the caller's CaveFile object.
 */
public final class UndoRedo {

    private static final List<byte[]> history = new ArrayList<>();
    // index of the state shown, or history.size() while the present state is not stored
    private static int position;
    private static boolean presentStateSaved;

    private UndoRedo() {
    }

    public static synchronized void reset() {
        history.clear();
        position = 0;
        presentStateSaved = false;
    }

    public static synchronized void setPresentStateSaved(boolean saved) {
        presentStateSaved = saved;
    }

    // stores the state before a change; the states ahead of it (redo) are dropped
    public static synchronized void addAction(CaveFile cave) {
        history.subList(Math.min(position, history.size()), history.size()).clear();
        history.add(snapshot(cave));
        position = history.size();
    }

    // false when no earlier state is left
    public static synchronized boolean unDo(CaveFile cave) {
        if (!presentStateSaved) {
            addAction(cave);
            position = history.size() - 1;
            presentStateSaved = true;
        }
        if (position <= 0) {
            return false;
        }
        restore(cave, history.get(--position));
        return position > 0;
    }

    // false when no later state is left
    public static synchronized boolean reDo(CaveFile cave) {
        if (position >= history.size() - 1) {
            return false;
        }
        restore(cave, history.get(++position));
        return position < history.size() - 1;
    }

    private static byte[] snapshot(CaveFile cave) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cave.saveTMLFile(out, false, false, null);
        return out.toByteArray();
    }

    private static void restore(CaveFile cave, byte[] state) {
        try {
            cave.loadTMLFile(new ByteArrayInputStream(state), false);
        } catch (JAXBException | IOException ex) {
            Logger.getLogger(UndoRedo.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
