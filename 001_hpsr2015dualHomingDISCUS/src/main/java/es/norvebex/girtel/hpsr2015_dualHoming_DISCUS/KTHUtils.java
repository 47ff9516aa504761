/*
 * Static helpers that prepare a two-level metro network held in a NetPlan. Nodes are split by
 * their "level" attribute into local exchanges and metro-core nodes. Each local exchange is
 * dual-homed by IP links to its two nearest metro-core nodes, and that choice is written back as
 * node attributes. Consolidation later reads those attributes to merge local exchanges homed to
 * the same pair, so it needs them to exist first. A separate helper splits IP demands into pieces
 * no larger than one lightpath rate.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Pair;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KTHUtils
{
	/**
	 * Node attribute for the transponder count of a metro-core node, written by the dimensioning
	 * algorithms.
	 */
	public final static String MCNODE_NUM_TRANSPONDERS = "numTransponders";
	/**
	 * Written by dualHomingNearestNeighbor as the decimal id of the nearest metro-core node, and
	 * parsed back by consolidateLocalExchanges.
	 */
	public final static String PRIMARY_MCNODE_ATTRIBUTE_NAME =  "primaryMetroCoreNodeId";
	public final static String SECONDARY_MCNODE_ATTRIBUTE_NAME =  "secondaryMetroCoreNodeId";

	/**
	 * Chooses which NetPlan distance function supplies the IP link lengths in
	 * dualHomingNearestNeighbor.
	 */
	public static enum DistanceType { EUCLIDEAN_DISTANCE , HAVERSINE_DISTANCE_IN_KM }

	/**
	 * Returns the local exchanges first and the metro-core nodes second, both kept in the node id
	 * order of the plan.
	 */
	public static Pair<Set<Long> , Set<Long>> computeLocalExchangesAndMetroCoreNodes(NetPlan np)
	{
		final Set<Long> localExchangeIds = new LinkedHashSet<> ();
		final Set<Long> metroCoreNodeIds = new LinkedHashSet<> ();
		final Set<Long> nodeIds = np.getNodeIds();
		
		for (long nodeId : nodeIds) 
		{
			// A missing or non-numeric "level" attribute makes parseInt throw
			// NumberFormatException, so every node must carry one.
			final int level = Integer.parseInt(np.getNodeAttribute(nodeId, "level"));
			switch (level)
			{
			case 1: localExchangeIds.add(nodeId); break;
			case 2: metroCoreNodeIds.add(nodeId); break;
			// Any level other than 1 or 2 aborts the whole classification.
			default: throw new RuntimeException ("Bad");
			}
		}
		return Pair.of(localExchangeIds , metroCoreNodeIds);
	}

	public static void consolidateLocalExchanges (NetPlan np , boolean allowInverseConsolidation)
	{
		final Pair<Set<Long> , Set<Long>> aux = KTHUtils.computeLocalExchangesAndMetroCoreNodes(np);
		final Set<Long> localExchangeIds = aux.getFirst();
		final Set<Long> metroCoreNodeIds = aux.getSecond();
		// With fewer than two of either kind, the caller's network cannot be dual-homed.
		if (localExchangeIds.size() < 2) throw new Net2PlanException("At least, two LE are required");
		if (metroCoreNodeIds.size() < 2) throw new Net2PlanException("At least, two MC nodes are required");
		
		
		/* First, compile all the local exchanges that share the same MC node assignment */ 
	    final Map<Pair<Long,Long> , Set<Long>> localExchangesSharingSameMCNodeAssignment = new LinkedHashMap<> ();
	    for (long localExchangeId : localExchangeIds)
	    {
	    	final long primaryMetroCoreNodeId = Long.parseLong(np.getNodeAttribute(localExchangeId, KTHUtils.PRIMARY_MCNODE_ATTRIBUTE_NAME));
	    	final long secondaryMetroCoreNodeId = Long.parseLong(np.getNodeAttribute(localExchangeId, KTHUtils.SECONDARY_MCNODE_ATTRIBUTE_NAME));
	    	final Pair<Long,Long> mcNodeAssignment = Pair.of(primaryMetroCoreNodeId, secondaryMetroCoreNodeId);
	    	// When inverse consolidation is allowed, a local exchange homed to (B,A) joins an
	    	// existing (A,B) group; for example, exchanges homed to (5,7) and (7,5) are merged.
	    	// Whichever order appears first becomes the key.
	    	final Pair<Long,Long> mcNodeInverseAssignment = allowInverseConsolidation? 
	    		Pair.of(secondaryMetroCoreNodeId, primaryMetroCoreNodeId) : null;
	    	
	    	if (localExchangesSharingSameMCNodeAssignment.containsKey(mcNodeAssignment))
	    		localExchangesSharingSameMCNodeAssignment.get(mcNodeAssignment).add(localExchangeId);
	    	else if (allowInverseConsolidation && localExchangesSharingSameMCNodeAssignment.containsKey(mcNodeInverseAssignment))
	    		localExchangesSharingSameMCNodeAssignment.get(mcNodeInverseAssignment).add(localExchangeId);
	    	else  
	    	{
	    		// A new group is keyed by the direct assignment of the first local exchange that
	    		// has it.
	    		localExchangesSharingSameMCNodeAssignment.put(mcNodeAssignment, new LinkedHashSet<> ());
	    		localExchangesSharingSameMCNodeAssignment.get(mcNodeAssignment).add(localExchangeId);
	    	}
	    }
	    
	    /* then, for each of the sets obtained above that has multiple local exchanges, replace them by a 
	     * single one, located in the average coordinates of them, and with all their population
	     */
	    for (Set<Long> localExchangeIds_thisAssignment : localExchangesSharingSameMCNodeAssignment.values())
	    {
	    	// Groups with a single exchange keep their node untouched.
	    	if (localExchangeIds_thisAssignment.size() == 1) continue;
	    	// The first exchange in insertion order survives and absorbs the rest of the group.
	    	final long firstLocalExchangeId = localExchangeIds_thisAssignment.iterator().next();
	    	
	    	double accum_xpos = 0;
	    	double accum_ypos = 0;
	    	int totalPopulation = 0;
	    	for (long localExchangeId : localExchangeIds_thisAssignment)
	    	{
	    		final Point2D position = np.getNodeXYPosition(localExchangeId);
	    		accum_xpos += position.getX();
	    		accum_ypos += position.getY();
	    		totalPopulation += Integer.parseInt(np.getNodeAttribute(localExchangeId , "population"));
	    		// Every other exchange is removed only after its position and population have been
	    		// added to the totals.
	    		if (localExchangeId != firstLocalExchangeId) np.removeNode(localExchangeId);
	    	}
	    	int numLocalExchanges = localExchangeIds_thisAssignment.size();
	    	// The survivor is moved to the centroid, for example (0,0) and (2,4) give (1,2), and
	    	// its population becomes the sum, for example 100 + 50 = 150.
	    	np.setNodeXYPosition(firstLocalExchangeId , accum_xpos / numLocalExchanges , accum_ypos / numLocalExchanges);
	    	np.setNodeAttribute(firstLocalExchangeId, "population" , Integer.toString(totalPopulation));
	    }
	}	
	

	public static void dualHomingNearestNeighbor (NetPlan np , DistanceType distanceType)
	{
		// The first layer is skipped and the second is treated as the IP layer, so the plan must
		// have at least two layers.
		final Iterator<Long> layerIt = np.getLayerIds().iterator();
		layerIt.next();
		final long ipLayerId = layerIt.next();
		
		final Pair<Set<Long> , Set<Long>> aux = KTHUtils.computeLocalExchangesAndMetroCoreNodes(np);
		final Set<Long> localExchangeIds = aux.getFirst();
		final Set<Long> metroCoreNodeIds = aux.getSecond();
		if (localExchangeIds.size() < 2) throw new Net2PlanException("At least, two LE are required");
		if (metroCoreNodeIds.size() < 2) throw new Net2PlanException("At least, two MC nodes are required");
		
		/* Remove the existing IP links attached to any local exchange */
		for (long linkId : np.getLinkIds(ipLayerId))
		{
			final long originNodeId = np.getLinkOriginNode(ipLayerId, linkId);
			final long destinationNodeId = np.getLinkDestinationNode(ipLayerId, linkId);
			if (localExchangeIds.contains(originNodeId) || localExchangeIds.contains(destinationNodeId))
				np.removeLink(ipLayerId, linkId);
		}
		
		for (long localExchangeId : localExchangeIds)
		{
			final List<Pair<Long,Double>> priorityList = new ArrayList<> ();
			for (long metroCoreNodeId : metroCoreNodeIds)
			{
				// Only the chosen distance function is called, and its result is stored as the
				// link length.
				final double fiberLengthInKm = 
						(distanceType == DistanceType.HAVERSINE_DISTANCE_IN_KM)? 
								np.getNodePairHaversineDistanceInKm(localExchangeId, metroCoreNodeId) :
									np.getNodePairEuclideanDistance(localExchangeId, metroCoreNodeId);
				priorityList.add(Pair.of(metroCoreNodeId, fiberLengthInKm));
			}
			
			/* Obtain the distance to the first and second MC nodes, and create the links */
			Collections.sort(priorityList , new PairComparator());
			final Iterator<Pair<Long,Double>> it = priorityList.iterator();	
			// The nearest node becomes primary and the next nearest becomes secondary; the earlier
			// check guarantees two entries.
			Pair<Long,Double> aux1 = it.next();
			final long primaryMetroCoreNodeId = aux1.getFirst();
			final double firstLocalExchangeToMetroCoreNodeDistance = aux1.getSecond();
			aux1 = it.next();
			final long secondaryMetroCoreNodeId = aux1.getFirst();
			final double secondLocalExchangeToMetroCoreNodeDistance = aux1.getSecond();
			
			// Homing links get unlimited capacity, so only their length (the distance) matters.
			np.addLinkBidirectional(ipLayerId, localExchangeId, primaryMetroCoreNodeId, Double.MAX_VALUE, 
					firstLocalExchangeToMetroCoreNodeDistance , null);
			np.addLinkBidirectional(ipLayerId, localExchangeId, secondaryMetroCoreNodeId, Double.MAX_VALUE, 
					secondLocalExchangeToMetroCoreNodeDistance , null);
			np.setNodeAttribute(localExchangeId, KTHUtils.PRIMARY_MCNODE_ATTRIBUTE_NAME, Long.toString(primaryMetroCoreNodeId)); 
			np.setNodeAttribute(localExchangeId, KTHUtils.SECONDARY_MCNODE_ATTRIBUTE_NAME, Long.toString(secondaryMetroCoreNodeId)); 
		}
	}
	
	/**
	 * Splits every demand in the layer whose offered traffic exceeds one lightpath into pieces of
	 * at most that rate.
	 */
	public static void preprocessDemands (NetPlan np , long layerId , double lightpathBinaryRateInGbps)
	{
		// The ids are copied first because the loop removes and adds demands in the same layer.
		final Set<Long> initialDemandsIds = new LinkedHashSet<> (np.getDemandIds(layerId));
		for (long demandId : initialDemandsIds)
		{
			final double h_d = np.getDemandOfferedTraffic(layerId, demandId);
			// For example, 25 Gbps at 10 Gbps per lightpath gives ceil(2.5) = 3, while 10 Gbps or
			// 0 Gbps gives 1 or 0 and the demand is kept.
			final int numLps = (int) Math.ceil(h_d / lightpathBinaryRateInGbps);
			if (numLps > 1)
			{
				final long ingressNodeId = np.getDemandIngressNode(layerId, demandId);
				final long egressNodeId = np.getDemandEgressNode(layerId, demandId);
				np.removeDemand(layerId, demandId);
				// The demand is replaced by full-rate pieces plus a remainder, for example 25
				// becomes 10, 10 and 5, all with the same end nodes.
				double remainingTrafficToPlace = h_d;
				while (remainingTrafficToPlace > 0) 
				{
					final double h_d_thisDemand = Math.min(remainingTrafficToPlace, lightpathBinaryRateInGbps); 
					remainingTrafficToPlace -= h_d_thisDemand;
					np.addDemand(layerId, ingressNodeId, egressNodeId, h_d_thisDemand, null);
				}
			}
		}
	}
	
	/**
	 * Orders (node id, distance) pairs by ascending distance only.
	 */
	private static class PairComparator implements Comparator<Pair<Long,Double>> , Serializable
	{
		private static final long serialVersionUID = 1L;

		@Override
		public int compare(Pair<Long,Double> a, Pair<Long,Double> b) {  return a.getSecond().compareTo(b.getSecond());  }
	}
	
}
