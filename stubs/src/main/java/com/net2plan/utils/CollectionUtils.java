/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

import java.util.Collection;

public class CollectionUtils
{
	public static boolean contains(Collection<?> collection, Object value) { return collection.contains(value); }

	public static boolean containsAny(Collection<?> collection, Collection<?> values)
	{
		for (Object value : values) if (collection.contains(value)) return true;
		return false;
	}
}
