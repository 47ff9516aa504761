/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StringUtils
{
	public static String[] arrayOf(String... values) { return values; }

	public static String getLineSeparator() { return System.lineSeparator(); }

	/** The words of the text, split on white space. */
	public static String[] split(String text) { return text.trim().isEmpty() ? new String[0] : text.trim().split("\\s+"); }

	public static long[] toLongArray(String[] values)
	{
		final long[] array = new long[values.length];
		for (int index = 0; index < values.length; index++) array[index] = Long.parseLong(values[index]);
		return array;
	}

	public static List<Long> toLongList(String[] values)
	{
		final List<Long> list = new ArrayList<Long>();
		for (long value : toLongArray(values)) list.add(value);
		return list;
	}

	/** For example {5=2, 7=0} with "=" and "," gives "5=2,7=0". */
	public static String mapToString(Map<?, ?> map, String keyValueSeparator, String entrySeparator)
	{
		final StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) text.append(text.length() == 0 ? "" : entrySeparator).append(entry.getKey()).append(keyValueSeparator).append(entry.getValue());
		return text.toString();
	}
}
