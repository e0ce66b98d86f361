package de.zaldevex.telco.util;

/**
 * Math functions for the geo code, handed on to java.lang.Math.
 */
public class MathFunc implements NoObfuscate {

    public static double log(double x) {
        return Math.log(x);
    }

    public static double exp(double x) {
        return Math.exp(x);
    }

    public static double atan(double x) {
        return Math.atan(x);
    }

    public static double acos(double x) {
        return Math.acos(x);
    }

    public static double pow(double x, double y) {
        return Math.pow(x, y);
    }

    public static long round(double x) {
        return Math.round(x);
    }
}
