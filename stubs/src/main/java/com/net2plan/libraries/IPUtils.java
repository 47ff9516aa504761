/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.libraries;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** OSPF-like routing of an IP layer: link weights, held in the links' attribute linkWeight, and ECMP. */
public class IPUtils
{
	public static final String LINK_WEIGHT_ATTRIBUTE = "linkWeight";
	private static final double PRECISION = 1e-9;

	public static void setLinkWeights(NetPlan netPlan, long layerId, double weight)
	{
		for (long linkId : netPlan.getLinkIds(layerId)) netPlan.setLinkAttribute(layerId, linkId, LINK_WEIGHT_ATTRIBUTE, Double.toString(weight));
	}

	public static Map<Long, Double> getLinkWeightMap(NetPlan netPlan, long layerId)
	{
		final Map<Long, Double> linkWeightMap = new LinkedHashMap<Long, Double>();
		for (long linkId : netPlan.getLinkIds(layerId))
		{
			final String weight = netPlan.getLinkAttribute(layerId, linkId, LINK_WEIGHT_ATTRIBUTE);
			if (weight == null) throw new Net2PlanException("Link " + linkId + " has no weight");
			linkWeightMap.put(linkId, Double.parseDouble(weight));
		}
		return linkWeightMap;
	}

	/**
	 * Sends each demand of the layer over all its shortest paths by the weights, split equally at every
	 * node among the links that leave it on a shortest path. The layer's routes are replaced by one route
	 * per path, carrying its share of the demand; a demand with no path is left unrouted.
	 */
	public static void setECMPForwardingRulesFromLinkWeights(NetPlan netPlan, long layerId, Map<Long, Double> linkWeightMap)
	{
		// This stub replaces the layer's routes with one route per shortest path, where the
		// library sets forwarding rules instead.
		for (long routeId : netPlan.getRouteIds(layerId)) netPlan.removeRoute(layerId, routeId);
		final Map<Long, Pair<Long, Long>> upLinks = new LinkedHashMap<Long, Pair<Long, Long>>();
		for (Map.Entry<Long, Pair<Long, Long>> link : netPlan.getLinkMap(layerId).entrySet())
		{
			if (!linkWeightMap.containsKey(link.getKey()) || linkWeightMap.get(link.getKey()) <= 0) throw new Net2PlanException("Link " + link.getKey() + " needs a positive weight");
			if (!netPlan.isLinkDown(layerId, link.getKey())) upLinks.put(link.getKey(), link.getValue());
		}
		final Map<Long, Map<Long, Double>> distancesToEgress = new HashMap<Long, Map<Long, Double>>();
		for (long demandId : netPlan.getDemandIds(layerId))
		{
			final long egressNodeId = netPlan.getDemandEgressNode(layerId, demandId);
			final Map<Long, Double> distance = distancesToEgress.computeIfAbsent(egressNodeId, t -> distancesTo(upLinks, linkWeightMap, t));
			final long ingressNodeId = netPlan.getDemandIngressNode(layerId, demandId);
			if (!distance.containsKey(ingressNodeId)) continue;
			final double offeredTraffic = netPlan.getDemandOfferedTraffic(layerId, demandId);
			addPaths(netPlan, layerId, upLinks, linkWeightMap, distance, demandId, ingressNodeId, egressNodeId, new ArrayList<Long>(), offeredTraffic);
		}
	}

	/** Shortest distance to the target from every node that reaches it over the links (Bellman-Ford). */
	private static Map<Long, Double> distancesTo(Map<Long, Pair<Long, Long>> links, Map<Long, Double> linkWeightMap, long targetNodeId)
	{
		final Map<Long, Double> distance = new HashMap<Long, Double>();
		distance.put(targetNodeId, 0.0);
		boolean changed = true;
		while (changed)
		{
			changed = false;
			for (Map.Entry<Long, Pair<Long, Long>> link : links.entrySet())
			{
				final Double destinationDistance = distance.get(link.getValue().getSecond());
				if (destinationDistance == null) continue;
				final long originNodeId = link.getValue().getFirst();
				final double candidate = destinationDistance + linkWeightMap.get(link.getKey());
				if (!distance.containsKey(originNodeId) || candidate < distance.get(originNodeId) - PRECISION)
				{
					distance.put(originNodeId, candidate);
					changed = true;
				}
			}
		}
		return distance;
	}

	/** Adds a route for every shortest path from the node on, each with its equal share of the traffic at every split. */
	private static void addPaths(NetPlan netPlan, long layerId, Map<Long, Pair<Long, Long>> links, Map<Long, Double> linkWeightMap, Map<Long, Double> distance, long demandId, long nodeId, long egressNodeId, List<Long> path, double traffic)
	{
		if (nodeId == egressNodeId)
		{
			netPlan.addRoute(layerId, demandId, traffic, path, null);
			return;
		}
		final List<Long> nextLinks = new ArrayList<Long>();
		for (Map.Entry<Long, Pair<Long, Long>> link : links.entrySet())
		{
			if (link.getValue().getFirst() != nodeId) continue;
			final Double next = distance.get(link.getValue().getSecond());
			if (next != null && Math.abs(next + linkWeightMap.get(link.getKey()) - distance.get(nodeId)) < PRECISION) nextLinks.add(link.getKey());
		}
		for (long linkId : nextLinks)
		{
			final List<Long> longerPath = new ArrayList<Long>(path);
			longerPath.add(linkId);
			addPaths(netPlan, layerId, links, linkWeightMap, distance, demandId, links.get(linkId).getSecond(), egressNodeId, longerPath, traffic / nextLinks.size());
		}
	}
}
