package com.garribex.cavelib.exceptions;

/**
 * The display data cannot be built (a shot that cannot be drawn, no start).
 */
public class DrawingException extends RuntimeException {

    public DrawingException(String message) {
        super(message);
    }
}
