package com.garribex.cavelib.task;

import com.garribex.cavelib.CaveFile;

import javafx.concurrent.Task;

/**
 * Misclosure of each loop of the cave, as a percentage of the loop length.
 */
public class FillLoopErrorTask extends Task<Void> {

    private CaveFile caveFile;

    public void setCaveFile(CaveFile caveFile) {
        this.caveFile = caveFile;
    }

    @Override
    protected Void call() throws Exception {
        caveFile.listLoop.forEach(caveFile::fillLoopError);
        return null;
    }
}
