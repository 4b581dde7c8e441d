package com.garribex.cavelib.component;

/**
 * Kind of a survey row, stored in SurveyData.type as its name.
 */
public enum TypeShot {
    START, REAL, CLOSURE
}
