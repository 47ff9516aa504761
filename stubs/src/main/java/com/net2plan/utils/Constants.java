/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.utils;

/**
 * Each enum holds only some of the library's constants.
 */
public class Constants
{
	public enum OrderingType { ASCENDING, DESCENDING }

	public enum SearchType { ALL }

	public enum RoutingType { SOURCE_ROUTING }

	public enum CheckRoutingCycleType { NO_REPEAT_NODE }
}
