/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.libraries;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.utils.Constants.CheckRoutingCycleType;
import com.net2plan.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.collections15.Transformer;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.SuurballeKDisjointShortestPaths;
import org.jgrapht.graph.DirectedWeightedMultigraph;

import edu.uci.ics.jung.graph.DirectedSparseMultigraph;
import edu.uci.ics.jung.graph.Graph;

public class GraphUtils
{
	/** Whether every node reaches every other along the links' directions. */
	public static boolean isConnected(Set<Long> nodeIds, Map<Long, Pair<Long, Long>> linkMap)
	{
		if (nodeIds.isEmpty()) return true;
		final long first = nodeIds.iterator().next();
		return reached(first, linkMap, false).containsAll(nodeIds) && reached(first, linkMap, true).containsAll(nodeIds);
	}

	/** The nodes that reach (backwards) or are reached from the node. */
	private static Set<Long> reached(long nodeId, Map<Long, Pair<Long, Long>> linkMap, boolean backwards)
	{
		final Set<Long> reached = new HashSet<Long>();
		reached.add(nodeId);
		boolean grown = true;
		while (grown)
		{
			grown = false;
			for (Pair<Long, Long> link : linkMap.values())
				if (reached.contains(backwards ? link.getSecond() : link.getFirst())) grown |= reached.add(backwards ? link.getFirst() : link.getSecond());
		}
		return reached;
	}

	/** Throws unless the links chain one after another, with no node repeated. */
	public static void checkRouteContinuity(Map<Long, Pair<Long, Long>> linkMap, List<Long> seqLinks, CheckRoutingCycleType checkRoutingCycleType)
	{
		// checkRoutingCycleType is ignored: a repeated node always throws, as the library does for
		// NO_REPEAT_NODE.
		final Set<Long> visitedNodes = new HashSet<Long>();
		Long previousNode = null;
		for (long linkId : seqLinks)
		{
			final Pair<Long, Long> link = linkMap.get(linkId);
			if (link == null) throw new Net2PlanException("Unknown link " + linkId);
			if (previousNode != null && !previousNode.equals(link.getFirst())) throw new Net2PlanException("The sequence of links " + seqLinks + " is not continuous");
			if (previousNode == null) visitedNodes.add(link.getFirst());
			if (!visitedNodes.add(link.getSecond())) throw new Net2PlanException("The sequence of links " + seqLinks + " repeats node " + link.getSecond());
			previousNode = link.getSecond();
		}
	}

	/** Helpers over JUNG graphs. */
	public static class JUNGUtils
	{
		/** A directed graph of the links, whose vertices are the links' end nodes. */
		public static Graph<Long, Long> getGraphFromLinkMap(Map<Long, Pair<Long, Long>> linkMap)
		{
			final Graph<Long, Long> graph = new DirectedSparseMultigraph<Long, Long>();
			for (Map.Entry<Long, Pair<Long, Long>> link : linkMap.entrySet())
			{
				graph.addVertex(link.getValue().getFirst());
				graph.addVertex(link.getValue().getSecond());
				graph.addEdge(link.getKey(), link.getValue().getFirst(), link.getValue().getSecond());
			}
			return graph;
		}

		public static <E> double getPathWeight(List<E> path, Transformer<E, Double> weights)
		{
			double weight = 0;
			for (E edge : path) weight += weights.transform(edge);
			return weight;
		}

		/** A copy of the graph without the vertices and edges that a filter rejects or that are listed to remove (null: none). */
		public static <V, E> Graph<V, E> filterGraph(Graph<V, E> graph, Predicate<V> acceptVertex, Predicate<E> acceptEdge, Collection<V> verticesToRemove, Collection<E> edgesToRemove)
		{
			final Graph<V, E> filtered = new DirectedSparseMultigraph<V, E>();
			for (V vertex : graph.getVertices())
				if ((acceptVertex == null || acceptVertex.test(vertex)) && (verticesToRemove == null || !verticesToRemove.contains(vertex))) filtered.addVertex(vertex);
			for (E edge : graph.getEdges())
			{
				final V source = graph.getSource(edge);
				final V destination = graph.getDest(edge);
				if (!filtered.containsVertex(source) || !filtered.containsVertex(destination)) continue;
				if ((acceptEdge == null || acceptEdge.test(edge)) && (edgesToRemove == null || !edgesToRemove.contains(edge))) filtered.addEdge(edge, source, destination);
			}
			return filtered;
		}

		/**
		 * The two node-disjoint paths from source to target of least total weight, or fewer paths
		 * when no such pair exists. Each node but the end ones is split into an in and an out copy
		 * joined by one edge, so that edge-disjoint paths of the split graph are node-disjoint.
		 */
		public static <V, E> List<List<E>> getTwoNodeDisjointPaths(Graph<V, E> graph, Transformer<E, Double> weights, V source, V target)
		{
			final List<List<E>> paths = new ArrayList<List<E>>();
			if (!graph.containsVertex(source) || !graph.containsVertex(target) || source.equals(target)) return paths;
			final DirectedWeightedMultigraph<Pair<V, Boolean>, Object> split = new DirectedWeightedMultigraph<Pair<V, Boolean>, Object>(Object.class);
			final Map<Object, E> originalEdges = new LinkedHashMap<Object, E>();
			for (V vertex : graph.getVertices())
			{
				split.addVertex(Pair.of(vertex, true));
				split.addVertex(Pair.of(vertex, false));
				split.addEdge(Pair.of(vertex, true), Pair.of(vertex, false), new Object());
			}
			for (E edge : graph.getEdges())
			{
				final Object splitEdge = new Object();
				split.addEdge(Pair.of(graph.getSource(edge), false), Pair.of(graph.getDest(edge), true), splitEdge);
				split.setEdgeWeight(splitEdge, weights.transform(edge));
				originalEdges.put(splitEdge, edge);
			}
			for (GraphPath<Pair<V, Boolean>, Object> path : new SuurballeKDisjointShortestPaths<Pair<V, Boolean>, Object>(split).getPaths(Pair.of(source, false), Pair.of(target, true), 2))
			{
				final List<E> edges = new ArrayList<E>();
				for (Object splitEdge : path.getEdgeList()) if (originalEdges.containsKey(splitEdge)) edges.add(originalEdges.get(splitEdge));
				paths.add(edges);
			}
			return paths.size() == 2 ? paths : paths.subList(0, Math.min(paths.size(), 1));
		}
	}
}
