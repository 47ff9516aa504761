/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.libraries;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.YenKShortestPath;
import org.jgrapht.graph.DirectedWeightedMultigraph;

/**
 * For every ordered node pair of the default layer, up to K loopless shortest paths by length, none
 * longer than maxLengthInKm. Parameters come as name/value pairs: {"K", k, "maxLengthInKm", km}.
 */
public class CandidatePathList
{
	private final Map<Long, List<Long>> pathSequenceOfLinks = new LinkedHashMap<Long, List<Long>>();
	private final Map<Pair<Long, Long>, Set<Long>> nodePairPaths = new LinkedHashMap<Pair<Long, Long>, Set<Long>>();

	public CandidatePathList(NetPlan netPlan, String[] parameters)
	{
		final Map<String, String> parameterMap = new LinkedHashMap<String, String>();
		for (int index = 0; index + 1 < parameters.length; index += 2) parameterMap.put(parameters[index], parameters[index + 1]);
		if (!parameterMap.containsKey("K")) throw new Net2PlanException("Parameter K is missing");
		final int K = Integer.parseInt(parameterMap.get("K"));
		final double maxLengthInKm = parameterMap.containsKey("maxLengthInKm") ? Double.parseDouble(parameterMap.get("maxLengthInKm")) : Double.MAX_VALUE;
		if (K < 1) throw new Net2PlanException("K must be at least one");

		final long layerId = netPlan.getLayerDefaultId();
		final DirectedWeightedMultigraph<Long, Long> graph = new DirectedWeightedMultigraph<Long, Long>(Long.class);
		for (long nodeId : netPlan.getNodeIds()) graph.addVertex(nodeId);
		for (long linkId : netPlan.getLinkIds(layerId))
		{
			graph.addEdge(netPlan.getLinkOriginNode(layerId, linkId), netPlan.getLinkDestinationNode(layerId, linkId), linkId);
			graph.setEdgeWeight(linkId, netPlan.getLinkLengthInKm(layerId, linkId));
		}
		final YenKShortestPath<Long, Long> ksp = new YenKShortestPath<Long, Long>(graph);
		long nextPathId = 0;
		for (long originNodeId : netPlan.getNodeIds())
			for (long destinationNodeId : netPlan.getNodeIds())
			{
				if (originNodeId == destinationNodeId) continue;
				final Set<Long> pathIds = new LinkedHashSet<Long>();
				for (GraphPath<Long, Long> path : ksp.getPaths(originNodeId, destinationNodeId, K))
				{
					if (path.getWeight() > maxLengthInKm) break;
					pathSequenceOfLinks.put(nextPathId, new ArrayList<Long>(path.getEdgeList()));
					pathIds.add(nextPathId++);
				}
				nodePairPaths.put(Pair.of(originNodeId, destinationNodeId), pathIds);
			}
	}

	public Set<Long> getPathIds() { return new TreeSet<Long>(pathSequenceOfLinks.keySet()); }

	/** The paths from one node to another, shortest first. */
	public Set<Long> getNodePairPaths(long originNodeId, long destinationNodeId)
	{
		final Set<Long> pathIds = nodePairPaths.get(Pair.of(originNodeId, destinationNodeId));
		if (pathIds == null) throw new Net2PlanException("Unknown node pair " + originNodeId + " -> " + destinationNodeId);
		return new LinkedHashSet<Long>(pathIds);
	}

	public List<Long> getPathSequenceOfLinks(long pathId)
	{
		final List<Long> seqLinks = pathSequenceOfLinks.get(pathId);
		if (seqLinks == null) throw new Net2PlanException("Unknown path id " + pathId);
		return new ArrayList<Long>(seqLinks);
	}
}
