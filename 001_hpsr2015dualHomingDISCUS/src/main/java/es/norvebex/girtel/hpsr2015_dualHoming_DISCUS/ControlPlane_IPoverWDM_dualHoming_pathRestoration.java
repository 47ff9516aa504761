/*
 * Admits and restores IP flows between dual-homed access nodes over an IP-over-WDM network by
 * choosing which home metro-core (MC) node pair carries each flow. A flow's IP route is two edge
 * links when both ends share a home MC node; otherwise it is ingress edge link, a lightpath
 * between the two home MC nodes, and egress edge link. Admission tries, in this order, a direct
 * edge route, an existing lightpath with enough spare capacity, and then a new lightpath on the
 * cheapest fiber path over all wavelengths. The combination used at admission is stored on the
 * demand. On failures, reroute optionally moves broken lightpaths onto other fibers, tears down
 * what cannot be saved and re-admits blocked flows; restoreToPrimary later moves lightpaths and
 * flows back to their original choices. The two tracking sets are created in initialize, which
 * must run before any other hook.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.libraries.GraphUtils;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.CollectionUtils;
import com.net2plan.utils.Pair;
import com.net2plan.utils.StringUtils;
import com.net2plan.utils.Triple;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Implements the base class hooks for arrival, departure, failure and repair, keeping
 * lpRoutesUsingBackupPath and reroutedFlows in step with the net plan.
 */
public	class ControlPlane_IPoverWDM_dualHoming_pathRestoration extends IControlPlane_IPoverWDM_dualHoming
{
	/**
	 * Demand attribute holding one of the four combination strings, written when a flow is first
	 * admitted and read to decide whether a flow counts as rerouted.
	 */
	private static final String PRIMARY_PATH_ATTRIBUTE = "primaryPath";
	private static final String PRIMARY_TO_PRIMARY = "primaryToPrimary"; // From S_pri_home to D_pri_home
	private static final String SECONDARY_TO_SECONDARY = "secondaryToSecondary"; // From S_sec_home to D_sec_home
	private static final String PRIMARY_TO_SECONDARY = "primaryToSecondary"; // From S_pri_home to D_sec_home
	private static final String SECONDARY_TO_PRIMARY = "secondaryToPrimary"; // From S_sec_home to D_pri_home
	/**
	 * The next three arrays are passed as validPaths; each allocation step only tries a
	 * combination whose string is in the array, checked with ArrayUtils.contains.
	 */
	private static final String[] ONLY_PRIMARY_TO_PRIMARY = StringUtils.arrayOf(PRIMARY_TO_PRIMARY);
	private static final String[] ANY_PATH = StringUtils.arrayOf(PRIMARY_TO_PRIMARY , PRIMARY_TO_SECONDARY , SECONDARY_TO_PRIMARY , SECONDARY_TO_SECONDARY);
	private static final String[] ALL_BUT_PRIMARY_TO_PRIMARY = StringUtils.arrayOf(PRIMARY_TO_SECONDARY , SECONDARY_TO_PRIMARY , SECONDARY_TO_SECONDARY);

	/**
	 * When true, new flows may only use the primary-to-primary pair, and blocked flows try that
	 * pair before falling back to the other three.
	 */
	private boolean usePrimaryMCAssignment;
	/**
	 * When true, reroute first tries to move down lightpaths onto other fibers before tearing them
	 * down.
	 */
	private boolean opticalRestoration;
	/**
	 * WDM route ids whose current fibers differ from their original fiber sequence; filled only by
	 * optical restoration and emptied as lightpaths go back to their original fibers or are
	 * removed.
	 */
	private Set<Long> lpRoutesUsingBackupPath;
	/**
	 * IP demand ids currently carried on a combination other than the one stored in
	 * PRIMARY_PATH_ATTRIBUTE; restoreToPrimary tries to move each back.
	 */
	private Set<Long> reroutedFlows;
	
	@Override
	protected boolean allocateFlow(NetPlan currentNetPlan, SimAction action)
	{
		// New lightpaths are allowed here, so a flow is blocked only if all three allocation steps
		// fail for every permitted combination.
		Pair<Boolean , String> allocation = allocateFlow_internal(currentNetPlan , action , (usePrimaryMCAssignment? ONLY_PRIMARY_TO_PRIMARY : ANY_PATH) , true);
		if (!allocation.getFirst()) return false;

		/* Set the routing type of the new demand */
		long flowId = action.getDemandAdded_demandId();
		// Recorded only on success; allocateFailedTraffic compares later combinations to this
		// value and restoreToPrimary uses it as the only allowed combination.
		currentNetPlan.setDemandAttribute(ipLayerId , flowId , PRIMARY_PATH_ATTRIBUTE , allocation.getSecond());
		
		return true;
	}

	@Override
	protected void freeResources(NetPlan currentNetPlan, SimAction action)
	{
		// Passing false means a departing flow does not trigger a retry of blocked flows.
		freeResources_internal(currentNetPlan , action , false);
	}

	public String getDescription()
	{
		return null;
	}
	
	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		// Adds two boolean parameters to the base list; with the stated defaults optical
		// restoration is off and primary MC enforcement is on.
		List<Triple<String, String, String>> parameters = super.getParameters();
		parameters.add(Triple.of("opticalRestoration" , "#boolean# false" , "Indicates whether optical restoration should be applied before IP restoration"));
		parameters.add(Triple.of("usePrimaryMCAssignment" , "#boolean# true" , "Indicates whether primary paths are enforced to use primary MC nodes"));
		return parameters;
	}

	@Override
	public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, 
			Map<String, String> simulationParameters, Map<String, String> net2planParameters)
	{
		super.initialize(initialNetPlan, currentNetPlan, algorithmParameters, simulationParameters, net2planParameters);
		
		// Boolean.parseBoolean yields false for a missing or non-"true" value, so an absent
		// parameter disables the feature.
		this.usePrimaryMCAssignment = Boolean.parseBoolean(algorithmParameters.get("usePrimaryMCAssignment"));
		this.opticalRestoration = Boolean.parseBoolean(algorithmParameters.get("opticalRestoration"));
		// Both tracking sets are recreated on each initialize, so state from an earlier run is
		// never carried over.
		this.lpRoutesUsingBackupPath = new LinkedHashSet<Long>();
		this.reroutedFlows = new TreeSet<Long>();
	}
	
	@Override
	protected void reroute(NetPlan currentNetPlan)
	{
		// Lightpath routes in the WDM layer that are down after the failure.
		Set<Long> lpRoutesDown = currentNetPlan.getRoutesDown(wdmLayerId);

		/* Release used resources */
		for (long lpRouteId : lpRoutesDown)
		{
			// The wavelengths of every down lightpath are released first, so optical restoration
			// below can reuse those slots on fibers that still work.
			lpRoutesUsingBackupPath.remove(lpRouteId);
			freeWavelengthResourcesLp(currentNetPlan, lpRouteId);
		}
		
		/* Should we do optical restoration? */
		if (opticalRestoration)
		{			
			/* Sort down lightpaths according to its initial length */
			Map<Long , Pair<List<Long> , Double>> reroutingMap = new LinkedHashMap<Long , Pair<List<Long> , Double>>();
			// Each entry pairs the route's original fiber sequence with its length in km; both the
			// sort and the later comparison with the restored path read this map.
			for (long lpRouteId : new LinkedHashSet<Long>(lpRoutesDown))
			{
				List<Long> seqFibers_primaryPath = currentNetPlan.getRouteOriginalSequenceOfLinks(wdmLayerId, lpRouteId);
				double lightpathLengthInKm = currentNetPlan.getRouteLengthInKm(wdmLayerId, lpRouteId);
				reroutingMap.put(lpRouteId, Pair.of(seqFibers_primaryPath, lightpathLengthInKm));
			}
			// Sorted longest first (by hops or km, see LightpathRoutingComparator), so longer
			// lightpaths get first pick of free wavelengths.
			reroutingMap = this.sortLightpathRoutingMap(reroutingMap);
			
			/* Iterate through each down lightpath */
			for (Map.Entry<Long , Pair<List<Long> , Double>> entry : reroutingMap.entrySet())
			{
				long lpRouteId = entry.getKey();
				List<Long> seqFibers_primaryPath = entry.getValue().getFirst();
				
				/* Find origin and destination nodes of this lightpath */
				Pair<Long, Long> nodePair = currentNetPlan.getRouteIngressEgressNodePair(wdmLayerId, lpRouteId);
				long originNodeId = nodePair.getFirst();
				long destinationNodeId = nodePair.getSecond();

				// A lightpath with a down end node cannot be restored; it stays down and is torn
				// down below.
				if (currentNetPlan.isNodeDown(originNodeId) || currentNetPlan.isNodeDown(destinationNodeId)) continue;
				
				/* For each wavelength, compute shortest path */
				List<Long> bestSeqFibers = null;
				int bestWavelengthId = -1;
				double bestLightpathCost = Double.MAX_VALUE;
				// Each wavelength gets its own Dijkstra run whose fiber weights reflect that
				// wavelength's occupancy; the cheapest path over all wavelengths wins, and the
				// strict comparison keeps the lowest wavelength index on ties.
				for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
				{
					/* Configure fiber cost to paths computed for this wavelength */
					Transformer<Long, Double> fiberWeightTransformer_thisWavelength = new WDMUtils.WavelengthOccupancyTransformer(fiberWeightTransformer , wavelengthFiberOccupancy.get(wavelengthId));
					
					/* Compute the shortest path given the set of available wavelength */
					DijkstraShortestPath<Long , Long> dsp = new DijkstraShortestPath<Long , Long> (fiberGraph_currentState , fiberWeightTransformer_thisWavelength);
					List<Long> seqFibers = this.fastDijkstra(dsp, originNodeId, destinationNodeId);
					// An empty list means no fiber path is free on this wavelength.
					if (seqFibers.isEmpty()) continue;
					
					/* Found a possible route for the down lightpath */
					double lightpathCost = GraphUtils.JUNGUtils.getPathWeight(seqFibers, fiberWeightTransformer_thisWavelength);
					if (lightpathCost < bestLightpathCost)
					{
						bestSeqFibers = seqFibers;
						bestWavelengthId = wavelengthId;
						bestLightpathCost = lightpathCost;
					}
				}

				if (bestSeqFibers != null)
				{
					/* Assign resources to this lightpath */
					assignWavelengthResourcesLp(currentNetPlan, lpRouteId, bestSeqFibers, bestWavelengthId);
					// Marked up only after its resources are assigned, so it is not listed in the
					// next getRoutesDown query.
					currentNetPlan.setRouteUp(wdmLayerId, lpRouteId);
					
					// If the new fibers differ from the original ones, for example original [3, 7]
					// and restored [3, 5, 9], the route is tracked so restoreToPrimary can try to
					// move it back.
					if (!bestSeqFibers.equals(seqFibers_primaryPath)) lpRoutesUsingBackupPath.add(lpRouteId);
				}
			}
		}

		/* Still there are removed lightpaths (onto which the electronic connections were not allocated, remove them) */
		lpRoutesDown = new LinkedHashSet<Long>(currentNetPlan.getRoutesDown(wdmLayerId));
		for (long lpRouteId : lpRoutesDown)
		{
			long lpDemandId = currentNetPlan.getRouteDemand(wdmLayerId, lpRouteId);
			// The coupled upper-layer link is the IP link that stands for this lightpath; its id
			// is the second element of the pair.
			long lightpathId = currentNetPlan.getDemandCoupledUpperLayerLink(wdmLayerId, lpDemandId).getSecond();
			deallocateLp(currentNetPlan, lightpathId);
		}
		
		/* Remove remaining down IP routes */
		Set<Long> routesDown = new LinkedHashSet<Long>(currentNetPlan.getRoutesDown(ipLayerId));
		// Down IP routes are removed so their flows have no route left and can be re-established
		// by allocateFailedTraffic. Each removal is handled as a ROUTE_REMOVED, which frees its
		// lightpath once no route is left on it.
		for (long routeId : routesDown)
		{
			// Monitoring is switched on right before each removal so that element 0 of
			// getActionsPerformed is this ROUTE_REMOVED event, which freeResources_internal reads.
			currentNetPlan.activateActionMonitoring();
			currentNetPlan.removeRoute(ipLayerId, routeId);
			// False defers the retry of blocked flows until every down route is removed, so it
			// runs once at the end rather than once per route.
			freeResources_internal(currentNetPlan, currentNetPlan.getActionsPerformed().get(0), false);
		}
		
		/* Attempt to establish the down demands */
		allocateFailedTraffic (currentNetPlan);
	}

	/**
	 * Runs after a repair: puts detoured lightpaths back on their original fibers if possible,
	 * then moves rerouted flows back to their stored combination, then retries blocked flows.
	 */
	@Override
	protected void restoreToPrimary(NetPlan currentNetPlan)
	{
		/* Sort lightpaths, so that the ones with longest path are processed first  */
		if (opticalRestoration)
		{
			// Only lightpaths on a backup path are candidates; their original fiber sequences are
			// sorted longest first as in reroute.
			Map<Long , Pair<List<Long> , Double>> restoreToPrimaryMap = new LinkedHashMap<Long , Pair<List<Long> , Double>>();
			for (long lpRouteId : new LinkedHashSet<Long>(lpRoutesUsingBackupPath))
			{
				List<Long> seqFibers_primaryPath = currentNetPlan.getRouteOriginalSequenceOfLinks(wdmLayerId, lpRouteId);
				double lightpathLengthInKm = currentNetPlan.getRouteLengthInKm(wdmLayerId, lpRouteId);
				restoreToPrimaryMap.put(lpRouteId, Pair.of(seqFibers_primaryPath, lightpathLengthInKm));
			}
			restoreToPrimaryMap = this.sortLightpathRoutingMap(restoreToPrimaryMap);

			for (Map.Entry<Long , Pair<List<Long> , Double>> entry : restoreToPrimaryMap.entrySet())
			{
				long lpRouteId = entry.getKey();
				List<Long> seqFibers_primaryPath = entry.getValue().getFirst();

				// The original path counts as usable only if every one of its fibers is an edge of
				// the current fiber graph.
				boolean isInitialPathUp = true;
				for (long fiberId : seqFibers_primaryPath)
				{
					if (!fiberGraph_currentState.containsEdge(fiberId))
					{
						isInitialPathUp = false;
						break;
					}
				}
				
				if (isInitialPathUp)
				{
					// The current fibers and wavelengths are saved before freeing, because they
					// are needed to put the lightpath back if no wavelength fits the original
					// path.
					List<Long> currentSeqFibers = new LinkedList<Long> (currentNetPlan.getRouteSequenceOfLinks(wdmLayerId , lpRouteId));
					int[] current_seqWavelengths = WDMUtils.getLightpathSeqWavelengths(currentNetPlan, wdmLayerId, lpRouteId);

					/* Free up resources used by the backup route (current path) */
					freeWavelengthResourcesLp(currentNetPlan, lpRouteId);
					
					/* Can the lightpath be established by using the primary path and any free wavelength ? */
					boolean isLightpathRestoredToPrimary = false;
					// First fit: the lowest wavelength that is unoccupied on every fiber of the
					// original path is taken.
					for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
					{
						Set<Long> occupiedFibers_thisWavelength = wavelengthFiberOccupancy.get(wavelengthId);
						if (!CollectionUtils.containsAny(occupiedFibers_thisWavelength, seqFibers_primaryPath))
						{
							assignWavelengthResourcesLp(currentNetPlan, lpRouteId, seqFibers_primaryPath, wavelengthId);
							lpRoutesUsingBackupPath.remove(lpRouteId);
							isLightpathRestoredToPrimary = true;
							break;
						}
					}
					if (isLightpathRestoredToPrimary) continue;

					/* Restore it back to the current path */
					assignWavelengthResourcesLp(currentNetPlan, lpRouteId, currentSeqFibers, current_seqWavelengths[0]);
				}
			}
		}
		
		/* Are there IP flows that can be established in the primary path ? */
		for (long flowId : new LinkedHashSet<Long>(reroutedFlows))
		{
			// The flow's current route id is taken before a new route is added, assuming one route
			// per flow, so that only the old route is removed on success.
			long routeId = currentNetPlan.getDemandRoutes(ipLayerId, flowId).iterator().next();
			
			/* Is flow allocable on its primary path ? */
			SimAction action = SimAction.Factory.demandAdded(ipLayerId, flowId);
			String primaryPath = currentNetPlan.getDemandAttribute(ipLayerId, flowId, PRIMARY_PATH_ATTRIBUTE);
			// The attempt runs while the old route still holds its capacity; on success the flow
			// briefly has two routes until the old one is removed below.
			Pair<Boolean , String> reroute = allocateFlow_internal (currentNetPlan , action , StringUtils.arrayOf(primaryPath) , true);
			if (reroute.getFirst())
			{
				/* Flow is allocable at its PRIMARY PATH (or alternative intermediate nodes) */
				currentNetPlan.activateActionMonitoring();
				// Removing the old route goes through freeResources_internal, which also removes
				// its lightpath if no other route remains on it.
				currentNetPlan.removeRoute(ipLayerId, routeId);
				freeResources_internal(currentNetPlan, currentNetPlan.getActionsPerformed().get(0), false);
				reroutedFlows.remove(flowId);
			}
		}

		/* Are there IP flows that can be established now (maybe network protection happened and I have new lightpaths to transport the flow) ? */
		this.allocateFailedTraffic(currentNetPlan);
	}

	/* Attempt to establish the down demands */
	private void allocateFailedTraffic (NetPlan currentNetPlan)
	{
		// Copied because each successful allocation changes the set of blocked demands while it is
		// being iterated.
		Set<Long> blockedFlowIds = new LinkedHashSet<Long> (currentNetPlan.getDemandsBlocked(ipLayerId));
		for (long flowId : blockedFlowIds)
		{			
			SimAction action = SimAction.Factory.demandAdded(ipLayerId, flowId);
			// Removed up front and added back only if the new combination differs from the stored
			// one, so a flow that fails or lands on its primary combination is no longer tracked.
			reroutedFlows.remove(flowId);
			Pair<Boolean , String> reallocation;
			
			/* Auxiliary lightpaths can be used */
			if (usePrimaryMCAssignment)
			{
				/* Try to do it in the appropriate primary MC nodes */
				reallocation = allocateFlow_internal(currentNetPlan , action , ONLY_PRIMARY_TO_PRIMARY , true);

				/* If imposible, uses any other combination but primary to primary */
				if (!reallocation.getFirst()) reallocation = allocateFlow_internal(currentNetPlan , action , ALL_BUT_PRIMARY_TO_PRIMARY , true);
			}
			else
			{
				/* Try any combination of MC nodes */
				reallocation = allocateFlow_internal(currentNetPlan , action , ANY_PATH , true);
			}
			
			if (reallocation.getFirst())
			{
				String primaryPath = currentNetPlan.getDemandAttribute(ipLayerId, flowId, PRIMARY_PATH_ATTRIBUTE);
				String newPath = reallocation.getSecond();
				
				// For example a stored primaryToPrimary flow placed on secondaryToPrimary is
				// tracked, and restoreToPrimary will later try to move it back.
				if (!newPath.equals(primaryPath)) reroutedFlows.add(flowId);
			}
		}
	}
	
	/**
	 * Returns whether the flow was routed and, if so, the combination string used; a route is
	 * added to the IP layer only on success.
	 */
	private Pair<Boolean , String> allocateFlow_internal (NetPlan currentNetPlan , SimAction action , String[] validPaths , boolean newLightpathsAllowed)
	{
		long demandId = action.getDemandAdded_demandId();
		double h_d = currentNetPlan.getDemandOfferedTraffic(ipLayerId, demandId);
		
		// A flow larger than one lightpath's rate throws; a flow exactly equal to it is allowed
		// but skips the existing-lightpath step below.
		if (h_d > this.lightpathBinaryRateInGbps) throw new Net2PlanException("Bad - Supra-wavelengths flows are not allowed");
		final long ingressNodeId = currentNetPlan.getDemandIngressNode(ipLayerId, demandId);
        final long egressNodeId = currentNetPlan.getDemandEgressNode(ipLayerId, demandId);

		// A down ingress or egress node blocks the flow with no combination.
		if (currentNetPlan.isNodeDown(ingressNodeId) || currentNetPlan.isNodeDown(egressNodeId)) return Pair.of(false , null);
		
		/* Get primary and secondary Metro Core node pair, if it exists */	
		long S_pri_home = Long.parseLong(currentNetPlan.getNodeAttribute(ingressNodeId, "primaryMetroCoreNodeId"));
		long D_pri_home = Long.parseLong(currentNetPlan.getNodeAttribute(egressNodeId, "primaryMetroCoreNodeId"));
		long S_sec_home = Long.parseLong(currentNetPlan.getNodeAttribute(ingressNodeId, "secondaryMetroCoreNodeId"));
		long D_sec_home = Long.parseLong(currentNetPlan.getNodeAttribute(egressNodeId, "secondaryMetroCoreNodeId"));
		
		// A down home MC node disables every combination that uses it; its edge link id below is
		// -1.
		final boolean isActive_S_pri_home = !currentNetPlan.isNodeDown(S_pri_home);
		final boolean isActive_D_pri_home = !currentNetPlan.isNodeDown(D_pri_home);
		final boolean isActive_S_sec_home = !currentNetPlan.isNodeDown(S_sec_home);
		final boolean isActive_D_sec_home = !currentNetPlan.isNodeDown(D_sec_home);
		
		/* Get EDGE CHANNELS */
		final	long S_pri_home_linkId = isActive_S_pri_home? currentNetPlan.getNodePairLinks(ipLayerId, ingressNodeId, S_pri_home).iterator().next() : -1;
		final	long D_pri_home_linkId = isActive_D_pri_home? currentNetPlan.getNodePairLinks(ipLayerId, D_pri_home, egressNodeId).iterator().next() : -1;
		final	long S_sec_home_linkId = isActive_S_sec_home? currentNetPlan.getNodePairLinks(ipLayerId, ingressNodeId, S_sec_home).iterator().next() : -1;
		final	long D_sec_home_linkId = isActive_D_sec_home? currentNetPlan.getNodePairLinks(ipLayerId, D_sec_home, egressNodeId).iterator().next() : -1;

		/* Allocate in edge channels. No lightpath creation. For the moment, ingress-endgress Metro Nodes have to have 
		 * one channel between them (per MC pair) in case traffic has to be sent directly between them */
		Pair<List<Long> , String> allocationInNetworkEdge = allocateFlowInNetworkEdge (currentNetPlan , validPaths , 
				S_pri_home , D_pri_home , S_sec_home , D_sec_home , 
				S_pri_home_linkId , D_pri_home_linkId , S_sec_home_linkId , D_sec_home_linkId);
		// An empty list means no combination with a shared home MC node was usable.
		List<Long> pri_seqIPLinks = allocationInNetworkEdge.getFirst();
		String primaryPath = allocationInNetworkEdge.getSecond();
		
		if (pri_seqIPLinks.isEmpty())
		{
			/* Not allocable on the MC direct channel. Allocate on existing lightpath */
			if( h_d < this.lightpathBinaryRateInGbps )
			{
				Pair<List<Long> , String> allocationOverExistingLightpath = allocateFlowOverExistingLightpath (currentNetPlan , validPaths , h_d , 
						S_pri_home , D_pri_home , S_sec_home , D_sec_home , 
						S_pri_home_linkId , D_pri_home_linkId , S_sec_home_linkId , D_sec_home_linkId);
				pri_seqIPLinks = allocationOverExistingLightpath.getFirst();
				primaryPath = allocationOverExistingLightpath.getSecond();
			}
			
			/* Not allocable in the existing IP layer resources. Let's create a new lightpath */
			if (pri_seqIPLinks.isEmpty() && newLightpathsAllowed)
			{
				Pair<List<Long> , String> allocationOverNewLightpath = allocateFlowOverNewLightpath (currentNetPlan , validPaths , h_d , 
						S_pri_home , D_pri_home , S_sec_home , D_sec_home , 
						S_pri_home_linkId , D_pri_home_linkId , S_sec_home_linkId , D_sec_home_linkId);
				pri_seqIPLinks = allocationOverNewLightpath.getFirst();
				primaryPath = allocationOverNewLightpath.getSecond();
			}
		}

		/* Is the request blocked ? */
		if (pri_seqIPLinks.isEmpty()) return Pair.of(false , null);

		/* Double-check we have only end-to-end multiplexing */
		if (pri_seqIPLinks.size() > 3) throw new RuntimeException ("Bad - Only end-to-end multiplexing is allowed"); 

		/* Accept the new IP traffic */
		final long routeId = currentNetPlan.addRoute(ipLayerId, demandId, h_d, pri_seqIPLinks, null);
		// A freshly added route must be up; a down route means a link in it was already down.
		if (currentNetPlan.isRouteDown(ipLayerId, routeId)) throw new RuntimeException("New route is down");
		return Pair.of(true , primaryPath);
	}

	/**
	 * Builds a new lightpath between the home MC nodes of the cheapest allowed combination and
	 * returns the three-link IP route over it, or an empty list and null if none fits.
	 */
	private Pair<List<Long> , String> allocateFlowOverNewLightpath (NetPlan netPlan , String[] validPaths , double h_d , 
			long S_pri_home , long D_pri_home , long S_sec_home , long D_sec_home , 
			long S_pri_home_linkId , long D_pri_home_linkId , long S_sec_home_linkId , long D_sec_home_linkId)
	{
		/* S-D traffic always over one hop: check number of available lightpaths first */
		double bestLightpathCost = Double.MAX_VALUE;
		int bestWavelengthId = -1;
		List<Long> bestSeqFibers = null;
		String chosenPath = null;
		
		// A combination is only tried while its source MC node has fewer outgoing lightpaths than
		// transponders and its destination MC node has fewer incoming ones.
		double S_pri_home_availableTransponders = numTranspondersPerMetroCoreNode.get(S_pri_home);
		double S_sec_home_availableTransponders = numTranspondersPerMetroCoreNode.get(S_sec_home);
		double D_pri_home_availableTransponders = numTranspondersPerMetroCoreNode.get(D_pri_home);
		double D_sec_home_availableTransponders = numTranspondersPerMetroCoreNode.get(D_sec_home);

		// Counts of WDM-layer demands leaving or entering a node, one per lightpath, compared
		// against the transponder counts above.
		double S_pri_home_outLightpaths = netPlan.getNodeOutgoingDemands(wdmLayerId, S_pri_home).size();
		double S_sec_home_outLightpaths = netPlan.getNodeOutgoingDemands(wdmLayerId, S_sec_home).size();
		double D_pri_home_inLightpaths = netPlan.getNodeIncomingDemands(wdmLayerId, D_pri_home).size();
		double D_sec_home_inLightpaths = netPlan.getNodeIncomingDemands(wdmLayerId, D_sec_home).size();
		/* If possible, select the wavelength that offers the less costly path */
		for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
		{
			/* Configure fiber cost to paths computed for this wavelength */
			Transformer<Long, Double> fiberWeightTransformer_thisWavelength = new WDMUtils.WavelengthOccupancyTransformer(fiberWeightTransformer , wavelengthFiberOccupancy.get(wavelengthId));
			// One Dijkstra instance per wavelength is reused for all four combinations, so each
			// combination's path cost reflects that wavelength's occupancy.
			DijkstraShortestPath<Long , Long> dsp = new DijkstraShortestPath<Long , Long> (fiberGraph_currentState , fiberWeightTransformer_thisWavelength);
			
			/* Check primary to primary path */
			if (ArrayUtils.contains(validPaths , PRIMARY_TO_PRIMARY))
			{
				// Combinations are tested in the order pri-pri, pri-sec, sec-pri, sec-sec with
				// strict comparison, so on equal cost the earlier wavelength, then the earlier
				// combination, is kept.
				if ((S_pri_home_outLightpaths < S_pri_home_availableTransponders) && 
						(D_pri_home_inLightpaths < D_pri_home_availableTransponders))
				{
					List<Long> seqFibers_case1 = fastDijkstra (dsp , S_pri_home , D_pri_home);
					if (!seqFibers_case1.isEmpty())
					{
						double lightpathCost = GraphUtils.JUNGUtils.getPathWeight(seqFibers_case1, fiberWeightTransformer_thisWavelength);
						if (lightpathCost < bestLightpathCost)
						{
							bestLightpathCost = lightpathCost;
							bestWavelengthId = wavelengthId;
							bestSeqFibers = seqFibers_case1;
							chosenPath = PRIMARY_TO_PRIMARY;
						}
					}
				}
			}
			
			/* Check primary to secondary path */
			if (ArrayUtils.contains(validPaths , PRIMARY_TO_SECONDARY))
			{
				if ((S_pri_home_outLightpaths < S_pri_home_availableTransponders) && 
						(D_sec_home_inLightpaths < D_sec_home_availableTransponders))
				{
					List<Long> seqFibers_case2 = fastDijkstra (dsp , S_pri_home , D_sec_home);
					if (!seqFibers_case2.isEmpty())
					{
						double lightpathCost = GraphUtils.JUNGUtils.getPathWeight(seqFibers_case2, fiberWeightTransformer_thisWavelength);
						if (lightpathCost < bestLightpathCost)
						{
							bestLightpathCost = lightpathCost;
							bestWavelengthId = wavelengthId;
							bestSeqFibers = seqFibers_case2;
							chosenPath = PRIMARY_TO_SECONDARY;
						}
					}
				}
			}
			
			/* Check secondary to primary path */
			if (ArrayUtils.contains(validPaths , SECONDARY_TO_PRIMARY))
			{
				if ((S_sec_home_outLightpaths < S_sec_home_availableTransponders) && 
						(D_pri_home_inLightpaths < D_pri_home_availableTransponders))
				{
					List<Long> seqFibers_case3 = fastDijkstra (dsp , S_sec_home , D_pri_home);
					if (!seqFibers_case3.isEmpty())
					{
						double lightpathCost = GraphUtils.JUNGUtils.getPathWeight(seqFibers_case3, fiberWeightTransformer_thisWavelength);
						if (lightpathCost < bestLightpathCost)
						{
							bestLightpathCost = lightpathCost;
							bestWavelengthId = wavelengthId;
							bestSeqFibers = seqFibers_case3;
							chosenPath = SECONDARY_TO_PRIMARY;
						}
					}
				}
			}

			/* Check secondary to secondary path */
			if (ArrayUtils.contains(validPaths , SECONDARY_TO_SECONDARY))
			{
				if ((S_sec_home_outLightpaths < S_sec_home_availableTransponders) && 
						(D_sec_home_inLightpaths < D_sec_home_availableTransponders))
				{
					List<Long> seqFibers_case4 = fastDijkstra (dsp , S_sec_home , D_sec_home);
					if (!seqFibers_case4.isEmpty())
					{
						double lightpathCost = GraphUtils.JUNGUtils.getPathWeight(seqFibers_case4, fiberWeightTransformer_thisWavelength);
						if (lightpathCost < bestLightpathCost)
						{
							bestLightpathCost = lightpathCost;
							bestWavelengthId = wavelengthId;
							bestSeqFibers = seqFibers_case4;
							chosenPath = SECONDARY_TO_SECONDARY;
						}
					}
				}
			}
		}

		/* Lightpath not accepted */
		List<Long> seqIPLinks = new LinkedList<Long> ();
		// A wavelength id of -1 means no combination had a path on any wavelength; the empty list
		// then signals blocking.
		if (bestWavelengthId != -1)
		{
			// A chosen wavelength always comes with a chosen combination; this check and the
			// default case below catch a broken invariant.
			if (chosenPath == null) throw new RuntimeException("Bad");
			
			long S_home;
			long D_home;
			long S_home_linkId;
			long D_home_linkId;
			
			switch (chosenPath)
			{
			case PRIMARY_TO_PRIMARY:
				S_home = S_pri_home;
				D_home = D_pri_home;
				S_home_linkId = S_pri_home_linkId;
				D_home_linkId = D_pri_home_linkId;
				break;
				
			case PRIMARY_TO_SECONDARY:
				S_home = S_pri_home;
				D_home = D_sec_home;
				S_home_linkId = S_pri_home_linkId;
				D_home_linkId = D_sec_home_linkId;
				break;
				
			case SECONDARY_TO_PRIMARY:
				S_home = S_sec_home;
				D_home = D_pri_home;
				S_home_linkId = S_sec_home_linkId;
				D_home_linkId = D_pri_home_linkId;
				break;
				
			case SECONDARY_TO_SECONDARY:
				S_home = S_sec_home;
				D_home = D_sec_home;
				S_home_linkId = S_sec_home_linkId;
				D_home_linkId = D_sec_home_linkId;
				break;
				
			default:
				throw new RuntimeException("Bad");
			}
			
			/* Accept the new lightpath */
			long lightpathId = allocateLp(netPlan, S_home , D_home , bestSeqFibers , bestWavelengthId);

			/* Fill the route to add to the IP layer */
			seqIPLinks.add(S_home_linkId);
			seqIPLinks.add(lightpathId);
			seqIPLinks.add(D_home_linkId);
		}
		return Pair.of(seqIPLinks , chosenPath);
	}

	/**
	 * Chooses, among the existing lightpaths joining an allowed home MC pair, the one left
	 * tightest after the flow fits, and returns the three-link route over it.
	 */
	private Pair<List<Long> , String> allocateFlowOverExistingLightpath (NetPlan netPlan , String[] validPaths , double h_d , 
			long S_pri_home , long D_pri_home , long S_sec_home , long D_sec_home , 
			long S_pri_home_linkId , long D_pri_home_linkId , long S_sec_home_linkId , long D_sec_home_linkId)
	{
		/* Get feasible lightpaths */
		Set<Long> candidateLightpathIds = new TreeSet<Long> ();
		// A combination adds candidates only if both of its edge links exist; the TreeSet keeps
		// candidates in ascending id order and drops duplicates.
		if (ArrayUtils.contains(validPaths , PRIMARY_TO_PRIMARY))
		{
			if ((S_pri_home_linkId != -1) && (D_pri_home_linkId != -1))
				candidateLightpathIds.addAll(netPlan.getNodePairLinks(ipLayerId, S_pri_home, D_pri_home));
		}
		if (ArrayUtils.contains(validPaths , PRIMARY_TO_SECONDARY))
		{
			if ((S_pri_home_linkId != -1) && (D_sec_home_linkId != -1))
				candidateLightpathIds.addAll(netPlan.getNodePairLinks(ipLayerId, S_pri_home, D_sec_home));
		}
		if (ArrayUtils.contains(validPaths , SECONDARY_TO_PRIMARY))
		{
			if ((S_sec_home_linkId != -1) && (D_pri_home_linkId != -1))
				candidateLightpathIds.addAll(netPlan.getNodePairLinks(ipLayerId, S_sec_home, D_pri_home));
		}
		if (ArrayUtils.contains(validPaths , SECONDARY_TO_SECONDARY))
		{
			if ((S_sec_home_linkId != -1) && (D_sec_home_linkId != -1))
				candidateLightpathIds.addAll(netPlan.getNodePairLinks(ipLayerId, S_sec_home, D_sec_home));
		}
		
		/* If possible, select the lightpath with the tightest spare capacity that fits the flow */
		long bestLightpathId = -1;
		double bestFitCapacity = Double.MAX_VALUE;
		for (long lightpathId : candidateLightpathIds)
		{
			// Down lightpaths are expected to have been removed already, so a down candidate
			// throws.
			if (netPlan.isLinkDown(ipLayerId, lightpathId)) throw new RuntimeException("Bad");
			
			/* Check capacity */
			final double spareCapacity_thisLightpath = netPlan.getLinkSpareCapacity(ipLayerId, lightpathId);
			// Best fit with tolerance: spare capacities 4, 7 and 10 for a flow of 5 give 7;
			// PRECISION_FACTOR lets a lightpath with spare a little below h_d still count, and
			// ties go to the lowest id.
			if ((spareCapacity_thisLightpath + PRECISION_FACTOR >= h_d) && (spareCapacity_thisLightpath < bestFitCapacity))
			{
				bestLightpathId = lightpathId;
				bestFitCapacity = spareCapacity_thisLightpath;
			}
		}

		/* Lightpath not accepted */
		List<Long> seqIPLinks = new LinkedList<Long> ();
		String chosenPath = null;
		if (bestLightpathId != -1)
		{
			// The combination is recovered from the lightpath's end nodes, since candidates from
			// all allowed pairs were merged; when primary and secondary homes coincide, the
			// primary label wins.
			Pair<Long, Long> aux = netPlan.getLinkOriginDestinationNodePair(ipLayerId, bestLightpathId);
			long S_home = aux.getFirst();
			long D_home = aux.getSecond();
			
			/* Fill the route to add to the IP layer (adjacency matrix does not have multiplicity, so its done every time a route is added) */
			if (S_home == S_pri_home)
			{
				if (D_home == D_pri_home)
				{
					seqIPLinks.add(S_pri_home_linkId);
					seqIPLinks.add(bestLightpathId);
					seqIPLinks.add(D_pri_home_linkId);
					chosenPath = PRIMARY_TO_PRIMARY;
				}
				else
				{
					/* S_home == S_pri_home and D_home == D_sec_home */
					seqIPLinks.add(S_pri_home_linkId);
					seqIPLinks.add(bestLightpathId);
					seqIPLinks.add(D_sec_home_linkId);
					chosenPath = PRIMARY_TO_SECONDARY;
				}
			}
			else
			{
				if (D_home == D_pri_home)
				{
					/* S_home == S_sec_home and D_home == D_pri_home */
					seqIPLinks.add(S_sec_home_linkId);
					seqIPLinks.add(bestLightpathId);
					seqIPLinks.add(D_pri_home_linkId);
					chosenPath = SECONDARY_TO_PRIMARY;
				}
				else
				{
					seqIPLinks.add(S_sec_home_linkId);
					seqIPLinks.add(bestLightpathId);
					seqIPLinks.add(D_sec_home_linkId);
					chosenPath = SECONDARY_TO_SECONDARY;
				}
			}
		}
		
		return Pair.of(seqIPLinks , chosenPath);
	}
	
	/**
	 * Only combinations whose source and destination home MC node are the same node qualify; the
	 * route is then the two edge links, and the shortest total length in km wins.
	 */
	private Pair<List<Long> , String> allocateFlowInNetworkEdge (NetPlan netPlan , String[] validPaths , 
			long S_pri_home , long D_pri_home , long S_sec_home , long D_sec_home, 
			long S_pri_home_linkId , long D_pri_home_linkId , long S_sec_home_linkId , long D_sec_home_linkId)
	{
		/* Find a shortest IP route according to his actual metric */
		List<Long> seqIPLinks = new LinkedList<Long> ();

		String chosenPath = null;
		double shortestPathLengthInKm = Double.MAX_VALUE;
		if (ArrayUtils.contains(validPaths , PRIMARY_TO_PRIMARY))
		{
			// For example S_pri_home == D_pri_home with both edge links up gives the route
			// [ingress edge link, egress edge link] and no lightpath.
			if ((S_pri_home == D_pri_home) && (S_pri_home_linkId != -1) && (D_pri_home_linkId != -1))
			{
				final double pathLengthInKm = netPlan.getLinkLengthInKm(ipLayerId, S_pri_home_linkId) + netPlan.getLinkLengthInKm(ipLayerId, D_pri_home_linkId); 
				if (pathLengthInKm < shortestPathLengthInKm)
				{
					seqIPLinks.clear();
					seqIPLinks.add(S_pri_home_linkId);
					seqIPLinks.add(D_pri_home_linkId);
					shortestPathLengthInKm = pathLengthInKm;
					chosenPath = PRIMARY_TO_PRIMARY;
				}
			}
		}
		if (ArrayUtils.contains(validPaths , PRIMARY_TO_SECONDARY))
		{
			if ((S_pri_home == D_sec_home) && (S_pri_home_linkId != -1) && (D_sec_home_linkId != -1))
			{
				final double pathLengthInKm = netPlan.getLinkLengthInKm(ipLayerId, S_pri_home_linkId) + netPlan.getLinkLengthInKm(ipLayerId, D_sec_home_linkId); 
				if (pathLengthInKm < shortestPathLengthInKm)
				{
					seqIPLinks.clear();
					seqIPLinks.add(S_pri_home_linkId);
					seqIPLinks.add(D_sec_home_linkId);
					shortestPathLengthInKm = pathLengthInKm;
					chosenPath = PRIMARY_TO_SECONDARY;
				}
			}
		}
		if (ArrayUtils.contains(validPaths , SECONDARY_TO_PRIMARY))
		{
			if ((S_sec_home == D_pri_home) && (S_sec_home_linkId != -1) && (D_pri_home_linkId != -1))
			{
				final double pathLengthInKm = netPlan.getLinkLengthInKm(ipLayerId, S_sec_home_linkId) + netPlan.getLinkLengthInKm(ipLayerId, D_pri_home_linkId); 
				if (pathLengthInKm < shortestPathLengthInKm)
				{
					seqIPLinks.clear();
					seqIPLinks.add(S_sec_home_linkId);
					seqIPLinks.add(D_pri_home_linkId);
					shortestPathLengthInKm = pathLengthInKm;
					chosenPath = SECONDARY_TO_PRIMARY;
				}
			}
		}
		if (ArrayUtils.contains(validPaths , SECONDARY_TO_SECONDARY))
		{
			if ((S_sec_home == D_sec_home) && (S_sec_home_linkId != -1) && (D_sec_home_linkId != -1))
			{
				final double pathLengthInKm = netPlan.getLinkLengthInKm(ipLayerId, S_sec_home_linkId) + netPlan.getLinkLengthInKm(ipLayerId, D_sec_home_linkId); 
				if (pathLengthInKm < shortestPathLengthInKm)
				{
					seqIPLinks.clear();
					seqIPLinks.add(S_sec_home_linkId);
					seqIPLinks.add(D_sec_home_linkId);
					chosenPath = SECONDARY_TO_SECONDARY;
				}
			}
		}
		
		return Pair.of(seqIPLinks , chosenPath);
	}
	
	/**
	 * Reacts to one recorded action: a departed demand leaves reroutedFlows, and a removed
	 * three-link route frees its lightpath once nothing else uses it.
	 */
	private void freeResources_internal (NetPlan currentNetPlan , SimAction action , boolean allocateFailedTraffic)
	{
		switch(action.getActionType())
		{
		case DEMAND_REMOVED:
			/* Remove the flow from rerouted flows (we do not know now if it was rerouted) */
			long flowId = action.getDemandRemoved_demandId();
			// Removed unconditionally because the flow no longer exists, whatever its routing was.
			reroutedFlows.remove(flowId);
			break;
		
		case ROUTE_REMOVED:
			List<Long> seqLinks = action.getRouteRemoved_sequenceOfLinks();
			// Two-link routes use only edge links, so there is no lightpath to free and no retry
			// of blocked flows.
			if (seqLinks.size() == 3)
			{
				/* If there are no more electronic traffic in the lightpath, remove it  */
				long lightpathId = seqLinks.get(1);
				if (currentNetPlan.getLinkAssociatedRoutes(ipLayerId, lightpathId).isEmpty())
				{
					// The lightpath's WDM demand is the second element of the coupled pair; its
					// single route is then looked up so it leaves the backup set before the
					// lightpath is removed.
					long lpDemandId = currentNetPlan.getLinkCoupledLowerLayerDemand(ipLayerId, lightpathId).getSecond();
					long lpRouteId = currentNetPlan.getDemandRoutes(wdmLayerId , lpDemandId).iterator().next();
					lpRoutesUsingBackupPath.remove(lpRouteId);
					deallocateLp(currentNetPlan, lightpathId);
				}
				
				/* Resources freed up, deal with blocking traffic */
				if (allocateFailedTraffic) allocateFailedTraffic(currentNetPlan);
			}
			break;
		
		default:
			// Only DEMAND_REMOVED and ROUTE_REMOVED are expected; any other action type throws.
			throw new RuntimeException("Bad " + action.getActionType());
		}
	}

	/**
	 * Returns a copy ordered longest first; the comparator reads the given map, so that map must
	 * hold every key put into the result.
	 */
	private TreeMap<Long , Pair<List<Long> , Double>> sortLightpathRoutingMap (Map<Long , Pair<List<Long> , Double>> map)
	{
		/* Sort lightpaths according to its hops or length, in descending order */
		LightpathRoutingComparator lightpathComparator = new LightpathRoutingComparator(map);

		TreeMap<Long , Pair<List<Long> , Double>> sortedMap = new TreeMap<Long , Pair<List<Long> , Double>> (lightpathComparator);
		sortedMap.putAll(map);
		return sortedMap;
	}

	/**
	 * Orders WDM route ids by the stored hop count or length, descending, breaking ties by id so
	 * that no two distinct routes compare equal and none is lost from the TreeMap.
	 */
	private class LightpathRoutingComparator implements Comparator<Long>
	{
		Map<Long , Pair<List<Long> , Double>> map;

		public LightpathRoutingComparator(Map<Long , Pair<List<Long> , Double>> map) 
		{
			this.map = map;
		}

		@Override
		public int compare(Long a, Long b) 
		{
			Pair<List<Long> , Double> valueA = map.get(a);
			Pair<List<Long> , Double> valueB = map.get(b);

			/* Descending order, ties broken by lightpath route identifier */
			int diff = shortestPathType.equals("hops")? Integer.compare(valueB.getFirst().size() , valueA.getFirst().size()) : Double.compare(valueB.getSecond() , valueA.getSecond());
			if (diff == 0)
            	return a.compareTo(b);
			else
				return diff;
		}
	}
}
