package com.garribex.ariane.controller.utils;

/**
 * Loop-closing method, stored by name in Settings.loopClosingAlgorithName.
 */
public enum LoopCorrectionAlgorithm {
    UNIFORM, LEASTSQUARE
}
