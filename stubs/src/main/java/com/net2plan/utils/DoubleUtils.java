/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.IntStream;

public class DoubleUtils
{
	public static double maxValue(double[] array)
	{
		if (array.length == 0) throw new IllegalArgumentException("Empty array");
		return Arrays.stream(array).max().getAsDouble();
	}

	public static double maxValue(Map<?, Double> map) { return maxValue(toArray(map.values())); }

	public static double[] toArray(Collection<Double> values) { return values.stream().mapToDouble(Double::doubleValue).toArray(); }

	/** The indexes of the array sorted by their values; ties keep index order. */
	public static int[] sortIndexes(double[] array, Constants.OrderingType orderingType)
	{
		final Comparator<Integer> ascending = (a, b) -> Double.compare(array[a], array[b]);
		return IntStream.range(0, array.length).boxed().sorted(orderingType == Constants.OrderingType.ASCENDING ? ascending : (a, b) -> ascending.compare(b, a)).mapToInt(Integer::intValue).toArray();
	}
}
