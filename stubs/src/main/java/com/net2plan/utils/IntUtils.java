/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.Arrays;

public class IntUtils
{
	public static int maxValue(int[] array)
	{
		if (array.length == 0) throw new IllegalArgumentException("Empty array");
		return Arrays.stream(array).max().getAsInt();
	}
}
