/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.Arrays;

public class LongUtils
{
	public static boolean contains(long[] array, long value) { return Arrays.stream(array).anyMatch(x -> x == value); }

	public static boolean containsAny(long[] array, long[] values) { return Arrays.stream(values).anyMatch(value -> contains(array, value)); }

	/** The distinct values that are in every array, in the order of the first. */
	public static long[] intersect(long[][] arrays)
	{
		if (arrays.length == 0) return new long[0];
		return Arrays.stream(arrays[0]).distinct().filter(value -> Arrays.stream(arrays).allMatch(array -> contains(array, value))).toArray();
	}
}
