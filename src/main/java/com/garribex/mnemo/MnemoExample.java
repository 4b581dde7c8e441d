/*
 * A command-line demo that loads the .dmp file named by the first argument into a list of
 * sections. It prints each section's name, direction and shot count, followed by one line per
 * shot.
 */
package com.garribex.mnemo;

import java.io.File;
import java.util.ArrayList;

/**
 * Example: loads an mNemo dump (.dmp) and prints its sections and shots.
 * Usage: java -cp <classpath> com.garribex.mnemo.MnemoExample survey.dmp
 */
public class MnemoExample {

    public static void main(String[] args) {
        ArrayList<Section> sections = new ArrayList<>();
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException; the loader is given the
        // list to fill.
        Mnemo.loadMnemoDMP(sections, new File(args[0]));
        for (Section section : sections) {
            System.out.println("Section " + section.getName() + " (" + section.getDirection() + "), " + section.getShots().size() + " shots");
            for (Shot shot : section.getShots()) {
                // The in and out values print side by side. Headings, pitches and the marker use
                // %d, while length and depths are shown to two decimals.
                System.out.printf("  %s length %.2f heading %d/%d pitch %d/%d depth %.2f/%.2f marker %d%n", shot.getTypeShot(), shot.getLength(),
                        shot.getHeadingIn(), shot.getHeadingOut(), shot.getPitchIn(), shot.getPitchOut(), shot.getDepthIn(), shot.getDepthOut(),
                        shot.getMarkerIndex());
            }
        }
    }
}
