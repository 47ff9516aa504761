/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.Arrays;
import java.util.stream.IntStream;

public class IntUtils
{
	/** The indexes where the array holds the value. */
	public static int[] find(int[] array, int value, Constants.SearchType searchType)
	{
		return IntStream.range(0, array.length).filter(index -> array[index] == value).toArray();
	}

	/** The distinct values, in the order they first appear. */
	public static int[] unique(int[] array) { return Arrays.stream(array).distinct().toArray(); }

	public static int maxValue(int[] array)
	{
		if (array.length == 0) throw new IllegalArgumentException("Empty array");
		return Arrays.stream(array).max().getAsInt();
	}
}
