package com.garribex.mnemo;

/**
 * Detected mNemo device version.
 */
public enum MNType {
    v1, v2, undefined
}
