package de.zaldevex.telco.util;

/**
 * Stopwatch: created running; start() starts it again, toString() gives the time since.
 */
public class Benchmark implements NoObfuscate {

    private long startNanos;

    public Benchmark() {
        start();
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public String toString() {
        return ((System.nanoTime() - startNanos) / 1000) / 1000.0 + " ms";
    }
}
