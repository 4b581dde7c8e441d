/*
 * Draws Gaussian samples with a fixed mean and standard deviation from a seeded generator, so the
 * same seed gives the same sequence of draws.
 */
package com.garribex.types.tools;

import java.util.Random;

/**
 * Seeded Gaussian random generator.
 */
public class NormalDistribution {

    private final Random random;
    private final double mean;
    private final double standardDeviation;

    public NormalDistribution(long seed, double mean, double standardDeviation) {
        this.random = new Random(seed);
        this.mean = mean;
        this.standardDeviation = standardDeviation;
    }

    // one draw from N(mean, standardDeviation^2)
    public double sample() {
        return mean + standardDeviation * random.nextGaussian();
    }
}
