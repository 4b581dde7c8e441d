package com.garribex.licensing;

/**
 * Kind of licence; the order is the licence server's numbering.
 */
public enum LicenseType {
    None, Trial, PermanentPersonal, PermanentProfessional
}
