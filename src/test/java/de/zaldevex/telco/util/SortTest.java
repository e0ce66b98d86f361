package de.zaldevex.telco.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.Test;

public class SortTest {

    @Test
    public void demoPrintsItsTimingsAndFourEqualSortedLists() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out));
        try {
            Sort.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString().split("\n");
        int timings = 0;
        String first = null;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].matches(".* took: [0-9.]+ ms")) {
                timings++;
            }
            if (lines[i].endsWith("sorted: ")) {
                String[] values = lines[i + 1].trim().split(" ");
                assertEquals(100, values.length);
                for (int j = 1; j < values.length; j++) {
                    assertTrue(lines[i + 1], Integer.parseInt(values[j - 1]) <= Integer.parseInt(values[j]));
                }
                if (first == null) {
                    first = lines[i + 1];
                }
                assertEquals(first, lines[i + 1]);
            }
        }
        assertEquals(4, timings);
    }

    @Test
    public void everySortOrdersShortAndLongInputsWithRepeats() {
        CompareCallback c = (a, b) -> ((Integer) a).compareTo((Integer) b);
        Random r = new Random(7);
        for (int n : new int[] { 0, 1, 2, 8, 9, 5000 }) {
            Integer[] in = new Integer[n];
            for (int i = 0; i < n; i++) {
                in[i] = r.nextInt(n / 3 + 1);
            }
            Integer[] expected = in.clone();
            Arrays.sort(expected);

            Integer[] q = in.clone();
            Sort.quicksort(q, c);
            assertArrayEquals(expected, q);
            Integer[] m = in.clone();
            Sort.mergesort(m, c);
            assertArrayEquals(expected, m);
            Vector<Object> v = new Vector<Object>(Arrays.asList((Object[]) in));
            Sort.quicksort(v, c);
            assertArrayEquals(expected, v.toArray());
        }
    }
}
