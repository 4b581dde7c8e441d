/*
 * Keeps static, process-wide profiling state. Named step clocks print the time since their
 * previous step and since the global timer. Accumulating clocks sum the time between in/out pairs,
 * and a shared counter is printed on demand. The clocks live in ConcurrentHashMaps keyed by name.
 */
package com.garribex.types.tools;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named timing clocks, accumulating clocks and a counter; callers use them only when a profiling flag is on.
 */
public class Profiling {

    public static AtomicInteger counter = new AtomicInteger();

    /**
     * Set at class load, so timer figures count from then until startTimer resets it.
     */
    private static long timerStart = System.nanoTime();
    private static final Map<String, Long> clocks = new ConcurrentHashMap<>();
    private static final Map<String, Long> accumulated = new ConcurrentHashMap<>();
    private static final Map<String, Long> accumulationStart = new ConcurrentHashMap<>();

    public static void startTimer() {
        timerStart = System.nanoTime();
    }

    public static void startClock(String name) {
        clocks.put(name, System.nanoTime());
    }

    // prints the time since the last step of this clock and since the timer started, then restarts the step
    public static void getClock(String name, String step) {
        long now = System.nanoTime();
        // A clock that was never started prints 0 ms for the step and starts from here.
        Long last = clocks.put(name, now);
        System.out.printf("[PROFILING] %s:%s %.1f ms (timer %.1f ms)%n", name, step,
                last == null ? 0 : (now - last) / 1e6, (now - timerStart) / 1e6);
    }

    public static void startAccumulationClock(String name) {
        // Resets the total and drops any open interval.
        accumulated.put(name, 0L);
        accumulationStart.remove(name);
    }

    public static void accumulationInClock(String name) {
        accumulationStart.put(name, System.nanoTime());
    }

    public static void accumulationOutClock(String name) {
        // An out call without a matching in adds nothing. For example, two in/out pairs of 2 ms
        // each read as 4.0 ms.
        Long start = accumulationStart.remove(name);
        if (start != null) {
            accumulated.merge(name, System.nanoTime() - start, Long::sum);
        }
    }

    public static void readAccumulationClock(String name, String step) {
        System.out.printf("[PROFILING] %s:%s accumulated %.1f ms%n", name, step, accumulated.getOrDefault(name, 0L) / 1e6);
    }

    public static void displayCounter(String label) {
        System.out.println("[PROFILING] " + label + ": " + counter.get());
    }
}
