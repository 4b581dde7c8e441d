// STAND-IN: no CUDA device can be had on this machine. This class replaces the GPU solver library:
// initialize() finds no device and answers false, so useCUDA stays false and the program uses its CPU solvers.
package com.garribex.cuda;

/**
 * Stand-in for the optional CUDA solver (no device).
 */
public class CUDASolvers {

    public static boolean useCUDA = false;

    // looks for a CUDA device: there is none here
    public static boolean initialize() {
        useCUDA = false;
        return useCUDA;
    }
}
