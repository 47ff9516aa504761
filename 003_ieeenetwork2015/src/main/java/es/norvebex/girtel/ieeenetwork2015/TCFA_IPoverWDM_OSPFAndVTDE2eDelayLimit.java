/*
 * Designs an IP-over-WDM network. It first builds enough IP links for each IP demand to carry that
 * demand's traffic within the utilization limit, with one WDM lightpath demand per IP link.
 * CFA_WDM_RWARPP then routes each lightpath demand as a primary route plus one backup segment.
 * Each IP link gets the backup's length and the pair's power, and each lightpath's cost is
 * recorded. Starting from min-hop ECMP routing, lightpaths are removed greedily, costliest first.
 * Each removal is tried on a copy with OSPF weights re-optimized by FA_OSPF_IGPWOVariation, and is
 * kept only if congestion and end-to-end delay stay within limits. Finally the regenerator and
 * wavelength rules are checked, and transponder and regenerator counts are returned.
 */
package es.norvebex.girtel.ieeenetwork2015;

import static java.lang.Math.max;

import com.net2plan.interfaces.networkDesign.IAlgorithm;
import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.libraries.GraphUtils;
import com.net2plan.libraries.IPUtils;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.Constants.CheckRoutingCycleType;
import com.net2plan.utils.Constants.OrderingType;
import com.net2plan.utils.Constants.RoutingType;
import com.net2plan.utils.Constants.SearchType;
import com.net2plan.utils.DoubleUtils;
import com.net2plan.utils.IntUtils;
import com.net2plan.utils.Pair;
import com.net2plan.utils.StringUtils;
import com.net2plan.utils.Triple;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** This algorithm solves the impairment-aware virtual topology design problem for IP-over-WDM optical networks. 
 * The algorithm removes unnecessary lightpaths and establishes IP links and routing.
 */
public class TCFA_IPoverWDM_OSPFAndVTDE2eDelayLimit implements IAlgorithm
{

	@Override
	public String executeAlgorithm(NetPlan netPlan, Map<String, String> algorithmParameters, Map<String, String> net2planParameters)
	{
		// Phase timings are printed in seconds, computed as elapsed nanoseconds times 1E-9; init
		// is reset after each print.
		long init = System.nanoTime();
		if (netPlan.getNumberOfLayers() != 2) throw new Net2PlanException ("Input design should have two layers: higher is IP, lower is WDM"); 
		// The first id from the layer iterator is taken as WDM and the second as IP, so the code
		// relies on getLayerIds listing the lower layer first.
		final Iterator<Long> layerIt = netPlan.getLayerIds().iterator();
		final long wdmLayerId = layerIt.next(); // lower
		final long ipLayerId = layerIt.next(); // higher
		final int N = netPlan.getNumberOfNodes();
		final int E_f = netPlan.getNumberOfLinks(wdmLayerId);
		final int D_e2e = netPlan.getNumberOfDemands(ipLayerId);
		if (N == 0 || D_e2e == 0 || E_f == 0) throw new Net2PlanException ("This algorithm requires a topology with links, and a demand set");
		// PRECISION_FACTOR is added to both the utilization limit and the delay limit in every
		// comparison below, so tiny floating-point overshoots are still accepted.
		final double PRECISION_FACTOR = Double.parseDouble(net2planParameters.get("precisionFactor"));
		
		// Each parameter is parsed with Double.parseDouble, so a missing key throws
		// NullPointerException and a malformed value throws NumberFormatException.
		final double lightpathBinaryRateGbps = Double.parseDouble(algorithmParameters.get("lightpathBinaryRateGbps"));
		final double lightpathCost = Double.parseDouble(algorithmParameters.get("lightpathCost"));
		final double lightpathPowerConsumptionInWatts = Double.parseDouble(algorithmParameters.get("lightpathPowerConsumptionInWatts"));
		final double maxE2EDelayInMs = Double.parseDouble(algorithmParameters.get("maxE2EDelayInMs"));
		final double maxLightpathUtilization = Double.parseDouble(algorithmParameters.get("maxLightpathUtilization"));
		final double maxRegeneratorDistanceKm = Double.parseDouble(algorithmParameters.get("maxRegeneratorDistanceKm"));
		final double regeneratorCost = Double.parseDouble(algorithmParameters.get("regeneratorCost"));
		final double regeneratorPowerConsumptionInWatts = Double.parseDouble(algorithmParameters.get("regeneratorPowerConsumptionInWatts"));

		/* Remove all WDM protection segments and demands, and all IP links */
		netPlan.removeAllProtectionSegments(wdmLayerId);
		// With the IP links and WDM demands cleared, the virtual topology is rebuilt from scratch,
		// and the lightpath demands are then recreated from the new IP links.
		netPlan.removeAllDemands(wdmLayerId);
		netPlan.removeAllLinks(ipLayerId);

		/* Initialization: for each IP demand, add enough lightpaths between its end nodes to carry its traffic at the maximum utilization */ 
		Set<Long> demandIds_ipLayer = netPlan.getDemandIds(ipLayerId);
		for (long demandId_ipLayer : demandIds_ipLayer)
		{
			final long ingressNodeId_ipLayer = netPlan.getDemandIngressNode(ipLayerId , demandId_ipLayer);
			final long egressNodeId_ipLayer = netPlan.getDemandEgressNode(ipLayerId , demandId_ipLayer);
			final double h_d = netPlan.getDemandOfferedTraffic(ipLayerId, demandId_ipLayer);
			// This is the number of lightpaths needed so that the demand uses at most
			// maxLightpathUtilization of their total rate. With defaults of 40 Gbps and 0.5, a
			// demand of 30 Gbps gives ceil(30/20) = 2 lightpaths, and a demand of 0 gives none.
			final int numLps = (int) Math.ceil(h_d / (lightpathBinaryRateGbps * maxLightpathUtilization));
			// The IP link is created with length 0 and capacity equal to the lightpath rate; its
			// length is set later to the backup path's length.
			for (int cont = 0; cont < numLps ; cont ++) netPlan.addLink(ipLayerId, ingressNodeId_ipLayer, egressNodeId_ipLayer, lightpathBinaryRateGbps, 0 , null);
		}
		/* create lightpah demands */
		netPlan.createLowerLayerDemandsFromLinks(ipLayerId, wdmLayerId);
		
		System.out.println("INIT IPoverWDM_OSPFAndVTDE2eDelayLimit - 1: " + (System.nanoTime() - init) * 1E-9);
		init = System.nanoTime();

		/* Route them through a 1+1 path, RWA Fixed, using regeneration when needed */
		netPlan.setLayerDefaultId(wdmLayerId);
		// The RWA algorithm receives a copy of the parameter map, so its parameters reach
		// CFA_WDM_RWARPP together with the rest of the map.
		Map<String,String> algorithmParameters_RWA = new LinkedHashMap<String,String> (algorithmParameters);
		// The switch below expects each lightpath demand to come back from this call with either
		// no route or one route carrying a backup segment.
		new CFA_WDM_RWARPP().executeAlgorithm(netPlan, algorithmParameters_RWA, net2planParameters);

		System.out.println("INIT IPoverWDM_OSPFAndVTDE2eDelayLimit - 2: " + (System.nanoTime() - init) * 1E-9);
		init = System.nanoTime();

		/* For each lightpath established, compute its cost and power */
		final Set<Long> lpIds_wdmLayer = new LinkedHashSet<Long> (netPlan.getDemandIds(wdmLayerId));
		// Maps each routed lightpath demand to the cost of its primary plus backup. This map sets
		// the removal order, and an entry is dropped when its lightpath is removed.
		final Map<Long,Double> lpCost_wdmLayer = new LinkedHashMap<Long,Double> ();
		for (long lpId_wdmLayer : lpIds_wdmLayer)
		{
			final Set<Long> lpRouteIds = netPlan.getDemandRoutes(wdmLayerId, lpId_wdmLayer);
			switch (lpRouteIds.size())
			{
			case 0: 
				netPlan.removeDemand(wdmLayerId, lpId_wdmLayer); // drop lightpath demands left unrouted
				continue; 
			case 1:
				// The second element of the coupled-link pair is used as the id of the IP link
				// that this lightpath carries.
				final long lpId_ipLayer = netPlan.getDemandCoupledUpperLayerLink(wdmLayerId, lpId_wdmLayer).getSecond();
				final long lpRouteId = lpRouteIds.iterator().next();
				// The first backup segment of the primary route is treated as its 1+1 protection
				// path.
				final long lpProtectionRouteId = netPlan.getRouteBackupSegmentList(wdmLayerId, lpRouteId).get(0);
				double km_prim = netPlan.getRouteLengthInKm(wdmLayerId, lpRouteId);
				double km_bu = netPlan.getProtectionSegmentLengthInKm(wdmLayerId, lpProtectionRouteId);
				// This throws when the primary is strictly longer than the backup. The IP link
				// then takes the backup length so that IP delays reflect the longer path: for
				// example, a primary of 800 km and a backup of 1200 km give an IP link of 1200 km.
				if (max (km_prim , km_bu) != km_bu) throw new Net2PlanException("Bad - Longest path must be the backup one");
				netPlan.setLinkLengthInKm(ipLayerId, lpId_ipLayer, km_bu);
				
				final int[] seqRegenerators_p = WDMUtils.getLightpathSeqRegenerators(netPlan, wdmLayerId, lpRouteId);
				// Regenerators are counted as the entries equal to 1 in the per-hop regenerator
				// sequence.
				final int numReg_p = IntUtils.find(seqRegenerators_p, 1, SearchType.ALL).length;
				final int[] seqRegenerators_bu = WDMUtils.getProtectionLightpathSeqRegenerators(netPlan, wdmLayerId, lpProtectionRouteId);
				final int numReg_bu = IntUtils.find(seqRegenerators_bu, 1, SearchType.ALL).length;
				
				// With default parameters, one regenerator on the primary and two on the backup
				// give (948+100)+(948+200) = 2196 W, stored as a string attribute on the IP link.
				final double power_p = lightpathPowerConsumptionInWatts + regeneratorPowerConsumptionInWatts * numReg_p;
				final double power_b = lightpathPowerConsumptionInWatts + regeneratorPowerConsumptionInWatts * numReg_bu;
				netPlan.setLinkAttribute(ipLayerId, lpId_ipLayer, "powerConsumptionInWatts", Double.toString(power_p + power_b));
				// Both paths pay the lightpath cost. With defaults and 1+2 regenerators, the cost
				// is 2*60.68 + 5.17*3 = 136.87.
				final double lpCost = 2 * lightpathCost + regeneratorCost * (numReg_p + numReg_bu);
				lpCost_wdmLayer.put(lpId_wdmLayer , lpCost);
				break;
			default: throw new RuntimeException ("Unexpected error, more than an 1+1 lightpath pair for lightpath demand " + lpId_wdmLayer);
			}
		}
		// After the unrouted demands have been dropped, each remaining lightpath demand must still
		// match exactly one IP link.
		if (netPlan.getNumberOfLinks(ipLayerId) != netPlan.getNumberOfDemands(wdmLayerId)) throw new RuntimeException ("Unexpected error");
		
		/* Establish the routing with ospf */
		IPUtils.setLinkWeights(netPlan, ipLayerId, 1.0);
		// With all weights at 1.0, the ECMP rules give min-hop routing; this is the starting
		// design that the removal loop must not make worse than the limits.
		Map<Long,Double> linkWeightMap = IPUtils.getLinkWeightMap(netPlan, ipLayerId);
		IPUtils.setECMPForwardingRulesFromLinkWeights(netPlan, ipLayerId, linkWeightMap);
		// The checks below read route propagation delays on the IP layer, which is switched to
		// source routing here.
		netPlan.setRoutingType(ipLayerId, RoutingType.SOURCE_ROUTING);
		
		/* Check congestion and delay */
		double current_congestion = netPlan.getLinkMaximumUtilization(ipLayerId);
		// The largest IP route propagation delay is converted from seconds to milliseconds.
		double current_maximumE2EDelayInMs = 1000 * DoubleUtils.maxValue(netPlan.getRoutePropagationDelayInSecondsVector(ipLayerId));
		// The starting design must already meet both limits, or the algorithm stops before trying
		// any removal.
		if (current_congestion > maxLightpathUtilization + PRECISION_FACTOR|| current_maximumE2EDelayInMs > maxE2EDelayInMs + PRECISION_FACTOR) throw new Net2PlanException ("Unexpected error");

		/* Parameters for the OSPF weight optimization */
		final Map<String,String> algorithmParametersOSPF = new LinkedHashMap<String,String> ();
		// The OSPF optimizer starts from the current link weights and runs one iteration for at
		// most 15 seconds, with weights up to 20. The delay limit is passed through as this
		// algorithm's own parameter string.
		algorithmParametersOSPF.put("initialWeightSetting" , "attribute");
		algorithmParametersOSPF.put("iterations" , "1");
		algorithmParametersOSPF.put("maxExecTimeSecs" , "15");
		algorithmParametersOSPF.put("maxWeight" , "20");
		algorithmParametersOSPF.put("penaltyE2EDelay" , "5000");
		algorithmParametersOSPF.put("maxE2EDelayInMs" , algorithmParameters.get("maxE2EDelayInMs"));
		algorithmParametersOSPF.put("randomSeed" , "-1");

		System.out.println("rho (OSPF - minHops) " + netPlan.getLinkMaximumUtilization(ipLayerId));
		System.out.println("total number of lightpaths " + netPlan.getNumberOfLinks(ipLayerId));

		final Set<Long> nodeIds = netPlan.getNodeIds();
		/* Try to remove one by one the lightpaths and check the congestion and delay is not broken */
		boolean solutionImproved = true;
		while (solutionImproved)
		{
			solutionImproved = false;
			final double [] lpCosts_array = DoubleUtils.toArray(lpCost_wdmLayer.values());
			// Index lp is used both in the cost array and in the demand id vector, so the code
			// relies on the cost map and getDemandIdsVector listing lightpaths in the same order.
			final int [] indicesDescendingOrder = DoubleUtils.sortIndexes(lpCosts_array, OrderingType.DESCENDING);
			// Within one pass, only the costliest lightpath of each ordered node pair is tried.
			// For example, if A→B has lightpaths costing 140 and 130, only the 140 one is tried;
			// the set is rebuilt on every pass.
			final Set<Pair<Long,Long>> alreadyTriedNodePairs = new LinkedHashSet<Pair<Long,Long>> ();
			final long[] lpIdsVector_wdmLayer = netPlan.getDemandIdsVector(wdmLayerId);
			for (int lp : indicesDescendingOrder)
			{
				final long lpId_wdmLayer = lpIdsVector_wdmLayer [lp];
				final long initNode = netPlan.getDemandIngressNode(wdmLayerId , lpId_wdmLayer);
				final long endNode = netPlan.getDemandEgressNode(wdmLayerId , lpId_wdmLayer);
				if (alreadyTriedNodePairs.contains(Pair.of(initNode , endNode))) continue;
				alreadyTriedNodePairs.add(Pair.of(initNode , endNode));

				// Each trial works on a copy, so a rejected removal leaves netPlan unchanged.
				final NetPlan currentNetPlanModified = netPlan.copy();
				// The route and backup ids read from netPlan are then used to remove those
				// elements from the copy.
				final long lpRouteId = netPlan.getDemandRoutes(wdmLayerId , lpId_wdmLayer).iterator().next();
				final long lpProtectionRouteId = netPlan.getRouteBackupSegmentList(wdmLayerId, lpRouteId).get(0);
				currentNetPlanModified.removeDemand(wdmLayerId, lpId_wdmLayer);
				currentNetPlanModified.removeProtectionSegment(wdmLayerId, lpProtectionRouteId);

				/* Tricky way to quick detect that for sure the optimization problem will be unfeasible */
				if (!GraphUtils.isConnected(nodeIds, currentNetPlanModified.getLinkMap(ipLayerId))) continue;

				/* Work over currentNetPlanModified */
				currentNetPlanModified.setLayerDefaultId(ipLayerId);
				// The default layer of the copy has just been set to IP, so the optimizer and the
				// utilization query without a layer argument both act on the IP layer.
				new FA_OSPF_IGPWOVariation ().executeAlgorithm(currentNetPlanModified, algorithmParametersOSPF, net2planParameters);
				currentNetPlanModified.setRoutingType(ipLayerId, RoutingType.SOURCE_ROUTING);

				/* If cong & delay are respected: accept the solution, and continue trying by removing next lightpath */
				final double currentNetPlanModified_congestion = currentNetPlanModified.getLinkMaximumUtilization();
				final double currentNetPlanModified_maximumE2EDelayInMs = 1000 * DoubleUtils.maxValue(currentNetPlanModified.getRoutePropagationDelayInSecondsVector(ipLayerId));
				// A removal is accepted only if both the maximum utilization and the maximum
				// end-to-end delay stay within their limits plus PRECISION_FACTOR.
				if (currentNetPlanModified_congestion <= maxLightpathUtilization + PRECISION_FACTOR &&
						currentNetPlanModified_maximumE2EDelayInMs <= maxE2EDelayInMs + PRECISION_FACTOR)
				{
					solutionImproved = true;
					System.out.println(String.format("Solution improved!! (rho = %f, max. delay = %f ms, total lps = %d, max weight = %f)", 
							currentNetPlanModified_congestion, currentNetPlanModified_maximumE2EDelayInMs , 
							currentNetPlanModified.getNumberOfLinks(ipLayerId),  DoubleUtils.maxValue(IPUtils.getLinkWeightMap(currentNetPlanModified, ipLayerId))));
					// The accepted copy replaces netPlan, and the cost entry is removed so that
					// the next pass builds its order, pair set and id vector without this
					// lightpath. The break then starts that new pass.
					netPlan.assignFrom(currentNetPlanModified);
					lpCost_wdmLayer.remove(lpId_wdmLayer);
					break;
				}
			}
		}
		
		// This check throws if any remaining lightpath breaks the continuity, wavelength or
		// regenerator-reach rules.
		checkSolution(netPlan, wdmLayerId, maxRegeneratorDistanceKm);
		final String solutionString = computeSolutionCostString(netPlan, wdmLayerId, ipLayerId);
		netPlan.setLayerName(wdmLayerId, "WDM layer");
		netPlan.setLayerName(ipLayerId, "IP layer");

		System.out.println("INIT IPoverWDM_OSPFAndVTDE2eDelayLimit  - 3: " + (System.nanoTime() - init) * 1E-9);
		return "Ok! " + solutionString;
	}
	

	@Override
	public String getDescription()
	{
		return "IP-over-WDM multilayer algorithm to solve the virtual topology design problem";
	}

	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		// Returns the parameter names, their default values and their descriptions.
		final List<Triple<String, String, String>> algorithmParameters = new LinkedList<Triple<String, String, String>> ();
		algorithmParameters.add(Triple.of("K", "100", "Maximum number of delay-valid paths per demand in the candidate path list"));
		algorithmParameters.add(Triple.of("lightpathBinaryRateGbps", "40","Binary rate of each lightpath"));
		algorithmParameters.add(Triple.of("lightpathCost", "60.68","Cost of a lightpath (include 2 slot-cards, 2 short-reach interfaces and 2 transporders"));
		algorithmParameters.add(Triple.of("lightpathPowerConsumptionInWatts", "948","Power consumption of a lightpath (include 2 slot-cards, 2 short-reach interfaces and 2 transporders"));
		algorithmParameters.add(Triple.of("maxE2EDelayInMs", "50","Maximum E2E delay in miliseconds"));
		algorithmParameters.add(Triple.of("maxLightpathUtilization", "0.5","Maximum utilization per lightpath"));
		algorithmParameters.add(Triple.of("maxRegeneratorDistanceKm", "2800","Maximum distance of the optical signal without going through regeneration"));
		algorithmParameters.add(Triple.of("nW", "80","Number of wavelengths per link"));
		algorithmParameters.add(Triple.of("regeneratorCost", "5.17","Cost of a regenerator"));
		algorithmParameters.add(Triple.of("regeneratorPowerConsumptionInWatts", "100","Power consumption of a regenerator"));
		algorithmParameters.add(Triple.of("solverLibraryName", "","The solver library full or relative path, to be used by JOM. Leave blank to use JOM default"));
		algorithmParameters.add(Triple.of("solverName", "cplex", "The solver name to be used by JOM"));
		return algorithmParameters;
	}

	/**
	 * Checks the primary route and first backup segment of every WDM route. Each path must be
	 * continuous with no repeated node, and may use at most one distinct wavelength more than it
	 * has regenerators, so two regenerators allow three wavelengths. Its regenerator count must
	 * also be at least the minimum that computeRegeneratorPositions finds for the reach limit.
	 */
	private static void checkSolution (NetPlan netPlan , long wdmLayerId , double maxRegeneratorDistanceKm)
	{
		final Map<Long,Pair<Long,Long>> fiberMap = netPlan.getLinkMap(wdmLayerId);
		final Map<Long,Double> l_f = netPlan.getLinkLengthInKmMap(wdmLayerId);
		final Set<Long> lpRouteIds = netPlan.getRouteIds(wdmLayerId);
		for (long lpRouteId : lpRouteIds)
		{
			try 
			{
				final List<Long> seqFibers_primary = netPlan.getRouteSequenceOfLinks(wdmLayerId, lpRouteId);
				GraphUtils.checkRouteContinuity(fiberMap, seqFibers_primary, CheckRoutingCycleType.NO_REPEAT_NODE);
				final int[] seqWavelengths_primary = WDMUtils.getLightpathSeqWavelengths(netPlan, wdmLayerId, lpRouteId);
				final int[] seqRegenerators_primary = WDMUtils.getLightpathSeqRegenerators(netPlan, wdmLayerId, lpRouteId);
				final int numRegenerators_primary = IntUtils.find(seqRegenerators_primary, 1, SearchType.ALL).length;
				if (IntUtils.unique(seqWavelengths_primary).length > numRegenerators_primary + 1) 
					throw new RuntimeException("Less wavelength converters than required for primary path");
				final int[] minSeqRegenerators_primary = WDMUtils.computeRegeneratorPositions(fiberMap, seqFibers_primary, l_f, maxRegeneratorDistanceKm);
				final int minNumReg_primary = IntUtils.find(minSeqRegenerators_primary, 1, SearchType.ALL).length;
				if (minNumReg_primary > numRegenerators_primary)
					throw new RuntimeException("Less regenerators (" + numRegenerators_primary + ") than required for primary path (" + minNumReg_primary + ")");

				final long lpProtectionRouteId = netPlan.getRouteBackupSegmentList(wdmLayerId, lpRouteId).get(0);
				final List<Long> seqFibers_backup = netPlan.getProtectionSegmentSequenceOfLinks(wdmLayerId, lpProtectionRouteId);
				GraphUtils.checkRouteContinuity(fiberMap, seqFibers_backup, CheckRoutingCycleType.NO_REPEAT_NODE);
				final int[] seqWavelengths_backup = WDMUtils.getProtectionLightpathSeqWavelengths(netPlan, wdmLayerId, lpProtectionRouteId);
				final int[] seqRegenerators_backup = WDMUtils.getProtectionLightpathSeqRegenerators(netPlan, wdmLayerId, lpProtectionRouteId);
				final int numRegenerators_backup = IntUtils.find(seqRegenerators_backup, 1, SearchType.ALL).length;
				if (IntUtils.unique(seqWavelengths_backup).length > numRegenerators_backup + 1) 
					throw new RuntimeException("Less wavelength converters than required for backup path");
				final int[] minSeqRegenerators_backup = WDMUtils.computeRegeneratorPositions(fiberMap, seqFibers_backup, l_f, maxRegeneratorDistanceKm);
				final int minNumReg_backup = IntUtils.find(minSeqRegenerators_backup, 1, SearchType.ALL).length;
				if (minNumReg_backup > numRegenerators_backup)
					throw new RuntimeException("Less regenerators (" + numRegenerators_backup + ") than required for backup path (" + minNumReg_backup + ")");
				
			}
			catch (Throwable e)
			{
				// On any failure, the whole plan and the failing route id are printed before the
				// same error is rethrown.
				System.out.println(netPlan.toString());
				System.out.println("lpRouteId " + lpRouteId);
				throw e;
			}

		}

	}
	
	/**
	 * Requires the IP link count to equal both the number of WDM routes and the number of
	 * protection segments, and each route to have exactly one backup segment. For three lightpaths
	 * with primary regenerators 0,1,1 and backup regenerators 1,2,0, the output gives primary-only
	 * figures of 3 transponders and 2 regenerators, and 1:1 figures of 6 transponders and 5
	 * regenerators.
	 */
	private static String computeSolutionCostString (NetPlan netPlan , long wdmLayerId , long ipLayerId)
	{
		final int LP = netPlan.getNumberOfLinks(ipLayerId); 
		if ( LP != netPlan.getNumberOfRoutes(wdmLayerId)) throw new RuntimeException ("Unexpected error");
		if ( LP != netPlan.getNumberOfProtectionSegments(wdmLayerId)) throw new RuntimeException ("Unexpected error");
		int numReg_primary = 0;
		int numTp_primary = 0;
		int numReg_11pathProtection = 0;
		int numTp_11pathProtection = 0;
		
		final Set<Long> lpIds =  netPlan.getRouteIds(wdmLayerId);
		for(long lpId : lpIds)
		{
			List<Long> protSegments = netPlan.getRouteBackupSegmentList(wdmLayerId, lpId);
			if (protSegments.size() != 1) throw new RuntimeException("Unexpected error");
			final int[] seqReg_p = WDMUtils.getLightpathSeqRegenerators(netPlan, wdmLayerId, lpId);
			final int[] seqReg_bu = WDMUtils.getProtectionLightpathSeqRegenerators(netPlan, wdmLayerId, protSegments.get(0));
			final int numReg_p = IntUtils.find(seqReg_p, 1, SearchType.ALL).length;
			final int numReg_bu = IntUtils.find(seqReg_bu, 1, SearchType.ALL).length;
			numReg_primary +=numReg_p;
			// Each lightpath counts one transponder for its primary route alone and two when its
			// backup is included.
			numTp_primary ++;
			numReg_11pathProtection +=numReg_p + numReg_bu;
			numTp_11pathProtection+=2;
		}

		String output = "";
		output+= "only primary: numTp: " + numTp_primary + ", numReg: " + numReg_primary; 
		output += StringUtils.getLineSeparator();
		output+= "(1:1 protection): numTp: " + numTp_11pathProtection + ", numReg: " + numReg_11pathProtection; 
		return output;
	}
	
}
