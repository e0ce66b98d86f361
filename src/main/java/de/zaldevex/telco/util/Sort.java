/*
 * Sorts Object arrays and Vectors in ascending order as defined by a CompareCallback, where a
 * positive result means the first argument belongs after the second. Quicksort works in place
 * without recursion. The Vector variants either sort through elementAt and setElementAt, or copy
 * into an array, sort that and refill the Vector. Mergesort is a natural merge sort that
 * alternates passes between the caller's array and a scratch array of the same length. main fills
 * four collections with the same 100 random values, sorts each with a different method and prints
 * the timings and the results.
 */
package de.zaldevex.telco.util;

import java.util.Random;
import java.util.Vector;

/**
 * A collection of various sorting functions.
 * 
 */
public class Sort implements NoObfuscate {

	/**
	 * Quicksort - use a compare callback for comparing the elements.
	 * 
	 * @param array the array of unsorted elements
	 * @param c compare callback
	 */
	public static void quicksort(Object[] array, CompareCallback c) {

		int i = 0, j = 0;
		int left = 0, right = array.length - 1;
		// Each pending subrange takes two slots, left then right. The larger part is always pushed
		// and the smaller one processed next, so each pushed range is at most about half its
		// parent and the stack depth stays logarithmic in the length.
		int[] stack = new int[128];
		int sp = -1;

		while (true) {

			// Ranges of at most eight elements are finished by insertion sort. An empty array
			// gives right = -1, so no loop runs here and the method returns at once.
			if ((right - left) <= 7) {
				for (j = left + 1; j <= right; j++) {
					Object swap = array[j];
					i = j - 1;
					while (i >= left && c.compare(array[i], swap) > 0) {
						array[i + 1] = array[i];
						i--;
					}
					array[i + 1] = swap;
				}
				if (sp == -1) {
					break;
				}
				// Pops in reverse of push order, because right was stored last.
				right = stack[sp--];
				left = stack[sp--];
			} else {

				// Median of three: the middle element is swapped to left+1, then left, left+1 and
				// right are ordered so that array[left] <= pivot <= array[right]. For left=0 and
				// right=20 the median index is 10.
				int median = (left + right) >> 1;
				i = left + 1;
				j = right;
				Object swap = array[median];
				array[median] = array[i];
				array[i] = swap;

				if (c.compare(array[left], array[right]) > 0) {
					swap = array[left];
					array[left] = array[right];
					array[right] = swap;
				}
				if (c.compare(array[i], array[right]) > 0) {
					swap = array[i];
					array[i] = array[right];
					array[right] = swap;
				}
				if (c.compare(array[left], array[i]) > 0) {
					swap = array[left];
					array[left] = array[i];
					array[i] = swap;
				}

				Object t = array[i];

				// array[left] and array[right] act as sentinels, so the i and j scans cannot run
				// past the range without bounds checks.
				while (true) {
					do {
						i++;
					} while (c.compare(array[i], t) < 0);
					do {
						j--;
					} while (c.compare(array[j], t) > 0);
					if (j < i)
						break;
					swap = array[i];
					array[i] = array[j];
					array[j] = swap;
				}
				// The pivot moves from left+1 to its final index j. Nothing before j is greater
				// than it and nothing after j is smaller.
				array[left + 1] = array[j];
				array[j] = t;
				// Pushes the larger side (i..right or left..j-1) and continues with the smaller
				// one.
				if ((right - i + 1) >= (j - left)) {
					stack[++sp] = i;
					stack[++sp] = right;
					right = j - 1;
				} else {
					stack[++sp] = left;
					stack[++sp] = j - 1;
					left = i;
				}

			}

		}

	}

	/**
	 * quicksort a Vector - use a callback for comparing the elements.
	 * 
	 * @param array the vector of unsorted elements
	 * @param c compare callback
	 */
	public static void quicksort(Vector array, CompareCallback c) {

		// Same algorithm as the array version, reading and writing through elementAt and
		// setElementAt.
		int i = 0, j = 0;
		int left = 0, right = array.size() - 1;
		int[] stack = new int[128];
		int sp = -1;

		while (true) {

			if ((right - left) <= 7) {
				for (j = left + 1; j <= right; j++) {
					Object swap = array.elementAt(j);
					i = j - 1;
					while (i >= left && c.compare(array.elementAt(i), swap) > 0) {
						array.setElementAt(array.elementAt(i), i + 1);
						i--;
					}
					array.setElementAt(swap, i + 1);
				}
				if (sp == -1) {
					break;
				}
				right = stack[sp--];
				left = stack[sp--];
			} else {

				int median = (left + right) >> 1;
				i = left + 1;
				j = right;
				Object swap = array.elementAt(median);
				array.setElementAt(array.elementAt(i), median);
				array.setElementAt(swap, i);

				if (c.compare(array.elementAt(left), array.elementAt(right)) > 0) {
					swap = array.elementAt(left);
					array.setElementAt(array.elementAt(right), left);
					array.setElementAt(swap, right);
				}
				if (c.compare(array.elementAt(i), array.elementAt(right)) > 0) {
					swap = array.elementAt(i);
					array.setElementAt(array.elementAt(right), i);
					array.setElementAt(swap, right);
				}
				if (c.compare(array.elementAt(left), array.elementAt(i)) > 0) {
					swap = array.elementAt(left);
					array.setElementAt(array.elementAt(i), left);
					array.setElementAt(swap, i);
				}

				Object t = array.elementAt(i);

				while (true) {
					do {
						i++;
					} while (c.compare(array.elementAt(i), t) < 0);
					do {
						j--;
					} while (c.compare(array.elementAt(j), t) > 0);
					if (j < i)
						break;
					swap = array.elementAt(i);
					array.setElementAt(array.elementAt(j), i);
					array.setElementAt(swap, j);
				}
				array.setElementAt(array.elementAt(j), left + 1);
				array.setElementAt(t, j);
				if ((right - i + 1) >= (j - left)) {
					stack[++sp] = i;
					stack[++sp] = right;
					right = j - 1;
				} else {
					stack[++sp] = left;
					stack[++sp] = j - 1;
					left = i;
				}

			}

		}

	}

	/**
	 * Quicksort a Vector by copying it to an array and back
	 * 
	 * @param array
	 * @param c
	 */
	public static void quicksortCopy(Vector array, CompareCallback c) {
		int size = array.size();
		Object sortablearray[] = new Object[size];
		// The sort runs on the copy, then the Vector is cleared and refilled in sorted order.
		array.copyInto(sortablearray);
		quicksort(sortablearray, c);
		array.removeAllElements();
		for (int i = 0; i < size; i++)
			array.addElement(sortablearray[i]);
	}

	
	/**
	 * Mergesort - use a compare callback for comparing the elements.
	 * 
	 * @param array the array of unsorted elements
	 * @param c compare callback
	 */
	public static void mergesort(Object[] array, CompareCallback c) {
		int len = array.length;
		// The non-short-circuit & always runs both passes, src to dest and back. The finished
		// order therefore ends in the caller's array even when the first pass already finds a
		// single run. An empty array stops at once, since mergeruns reports a single run.
		Object src[] = array;
		Object dest[] = new Object[len];

		// Pass back and forth between both arrays until a pass finds a single run
		while (!mergeruns(src, dest, len, c) & !mergeruns(dest, src, len, c)) {
		}
	}

	/**
	 * One pass of the merge sort: every run (ascending part followed by a
	 * descending part) of src is merged into dest, alternately in ascending and
	 * descending order.
	 * 
	 * @return true if the whole array was a single run
	 */
	private static boolean mergeruns(Object src[], Object dest[], int len, CompareCallback c) {
		// Stays 0 only if the first run covered the whole range.
		int lastRunStart = 0;
		// Alternate runs are written in opposite directions
		boolean up = true;
		int thisend;
		// A run is a non-decreasing part followed by a non-increasing part. For example,
		// 1,3,5,4,2,6 yields the run 1,3,5,4,2 and the run 6, so lastRunStart becomes 5 and the
		// pass returns false.
		for (int start = 0; start < len; start = thisend) {
			int pos = start;
			int next;
			Object first;
			// ascending part of the run
			while (true) {
				next = pos + 1;
				first = src[pos];
				if (next >= len || c.compare(first, src[next]) > 0)
					break;
				pos = next;
			}
			// descending part of the run
			while (true) {
				thisend = next;
				if (thisend >= len || c.compare(first, src[thisend]) < 0)
					break;
				next = thisend + 1;
				first = src[thisend];
			}
			// Both ends of a run hold its smallest values, so merge repeatedly takes the smaller
			// end; for 1,3,5,4,2 it emits 1,2,3,4,5.
			merge(src, dest, start, thisend - 1, up, c);
			// Writing the next run descending makes each adjacent pair of runs in dest ascend then
			// descend, so the pair forms one run for the next pass.
			up ^= true;
			lastRunStart = start;
		}
		return lastRunStart == 0;
	}

	private static void merge(Object src[], Object dest[], int loPos, int hiPos, boolean up, CompareCallback c) {
		int lo = loPos;
		int hi = hiPos;
		int dir;
		if (up) {
			dir = loPos;
		}

		else
			dir = hiPos;

		// Ascending output fills from loPos upward and descending output from hiPos downward,
		// staying within loPos..hiPos.
		int dno = up ? +1 : -1;
		while (lo <= hi) {
			// Ties take the lower end. The loop ends once lo passes hi, after exactly
			// hiPos-loPos+1 writes.
			if ((c.compare(src[lo], src[hi]) <= 0)) {
				dest[dir] = src[lo];
				++lo;
			} else {
				dest[dir] = src[hi];
				--hi;
			}
			dir += dno;
		}
	}

	/**
	 * Mergesort a Vector.
	 * 
	 * @param vector
	 * @param c
	 */
	public static void mergesortVector(Vector vector, CompareCallback c) {
		int size = vector.size();
		Object sortablearray[] = new Object[size];
		vector.copyInto(sortablearray);
		mergesort(sortablearray, c);
		vector.removeAllElements();
		for (int i = 0; i < size; i++)
			vector.addElement(sortablearray[i]);
	}

	public static void main(String[] args) {
		Integer array[] = new Integer[100];
		Integer array2[] = new Integer[100];
		Vector vector = new Vector(100);
		Vector vector2 = new Vector(100);

		System.out.println("Creating array and vector with 100 random values ");
		Random r = new Random();
		for (int i = 0; i < 100; i++) {
			// Values fall in 0..99, and each value is copied into all four collections so the four
			// sorted outputs can be compared.
			array[i] = new Integer((int) (r.nextDouble() * 100));
			array2[i] = new Integer(array[i].intValue());
			vector.addElement(new Integer(array[i].intValue()));
			vector2.addElement(new Integer(array[i].intValue()));
		}

		// Orders Integers by numeric value, returning 1, -1 or 0.
		CompareCallback c = new CompareCallback() {
			public int compare(Object a, Object b) {
				if (((Integer) a).intValue() > ((Integer) b).intValue())
					return 1;
				else if (((Integer) a).intValue() < ((Integer) b).intValue())
					return -1;
				else
					return 0;
			}
		};

		System.gc();

		// The Benchmark is printed after each sort and start() is called before the next one.
		// System.gc() is requested between the timed sorts.
		Benchmark benchmark = new Benchmark();
		quicksort(array, c);
		System.out.println("Array quicksort took: " + benchmark);
		System.gc();
		benchmark.start();
		quicksort(vector, c);
		System.out.println("Vector quicksort took: " + benchmark);

		System.gc();
		benchmark.start();
		quicksortCopy(vector2, c);
		System.out.println("Vector to array, sort and back to vector with quicksort took: " + benchmark);
		System.gc();
		benchmark.start();
		mergesort(array2, c);
		System.out.println("Arraymergesort took: " + benchmark);

		System.gc();
		System.out.println("\nquicksort array sorted: ");
		for (int i = 0; i < 100; i++) {
			System.out.print(array[i] + " ");
		}
		System.out.println("\nquicksort vector sorted: ");
		for (int i = 0; i < vector.size(); i++) {
			System.out.print(vector.elementAt(i) + " ");
		}
		System.out.println("\nquicksort vector2 sorted: ");
		for (int i = 0; i < vector2.size(); i++) {
			System.out.print(vector2.elementAt(i) + " ");
		}
		System.out.println("\nmergesort array2 sorted: ");
		for (int i = 0; i < 100; i++) {
			System.out.print(array2[i] + " ");
		}

		System.out.println("\nDone ;-)");

	}
}
