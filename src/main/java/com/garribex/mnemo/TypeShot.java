package com.garribex.mnemo;

/**
 * Kind of an mNemo shot, as the device numbers it (0..3); EOC ends a section.
 */
public enum TypeShot {
    CSA, CSB, STD, EOC
}
