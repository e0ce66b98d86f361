package de.zaldevex.telco.util;

/**
 * Ordering used by Sort: negative if a comes before b, 0 if equal, positive if after.
 */
public interface CompareCallback {
    int compare(Object a, Object b);
}
