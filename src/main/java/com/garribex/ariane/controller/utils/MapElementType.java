package com.garribex.ariane.controller.utils;

/**
 * Tags put into node ids so that map nodes can be found again with getId().contains(...).
 */
public enum MapElementType {
    ANNOTATION, BACKGROUND, BLOCKED, BYDATE, BYDEPTH, BYREMOTENESS, CLOSURE, CONFIDENCEZONE, DATA, GRID, GROUP, INTERACTIONCURVE, LCERROR, LINE,
    LOOP, NAMEID, ORIGINAL, SECTION, SELECTED, START, STATION, TERRAIN, UNLOCKED, VIDEOCURSOR, VIDEOLINK, VIDEOLINKINACTIVE, WALL, WITHDIRECTION
}
