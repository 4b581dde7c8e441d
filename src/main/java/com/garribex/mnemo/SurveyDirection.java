package com.garribex.mnemo;

/**
 * Direction of an mNemo section, as the device numbers it (0 = IN, 1 = OUT).
 */
public enum SurveyDirection {
    IN, OUT
}
