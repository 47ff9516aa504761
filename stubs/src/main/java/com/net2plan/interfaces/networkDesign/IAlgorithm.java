/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.networkDesign;

import com.net2plan.utils.Triple;

import java.util.List;
import java.util.Map;

public interface IAlgorithm
{
	String executeAlgorithm(NetPlan netPlan, Map<String, String> algorithmParameters, Map<String, String> net2planParameters);

	String getDescription();

	/** Each parameter as (name, default value, description). */
	List<Triple<String, String, String>> getParameters();
}
