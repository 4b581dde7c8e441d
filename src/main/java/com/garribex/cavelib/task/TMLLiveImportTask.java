package com.garribex.cavelib.task;

/**
 * Import of the oldest ("Live") zipped TML: its survey rows are read as the TML v2 ones are.
 */
public class TMLLiveImportTask extends TMLv2ImportTask {
}
