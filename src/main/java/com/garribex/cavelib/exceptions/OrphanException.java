package com.garribex.cavelib.exceptions;

/**
 * A station cannot be reached from any start.
 */
public class OrphanException extends RuntimeException {

    public OrphanException(String message) {
        super(message);
    }
}
