/*
 * Routes each new flow in a two-layer IP-over-WDM simulation in which every access node is
 * dual-homed to a primary and a secondary metro-core node, building a primary and a secondary IP
 * route whose metro-core nodes are disjoint. allocateFlow tries cheaper configurations first. It
 * uses two-hop routes through a shared home, then one shared home plus a single lightpath
 * (allocateFlowOverSingleLightpath), then a pair of existing lightpaths, then an existing working
 * lightpath plus a new backup, and finally two new lightpaths found on a temporarily extended
 * fiber graph. freeResources tears down a lightpath once no route uses it, reroute marks
 * zero-capacity lightpaths down, and restoreToPrimary brings every layer back up. The methods
 * share the inherited fiber graph, per-wavelength occupancy and transponder counts, plus the two
 * fields set in initialize, which must run before any allocation.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.libraries.GraphUtils;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.LongUtils;
import com.net2plan.utils.StringUtils;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.graph.Graph;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Transformer;

/**
 * Takes layer ids, the fiber graph, wavelength occupancy, transponder counts and the helpers
 * allocateLp, deallocateLp, fastDijkstra and getLightpathSeqNodes from
 * IControlPlane_IPoverWDM_dualHoming, and supplies the routing policy on top of them.
 */
public class ControlPlane_IPoverWDM_dualHoming_nodeDisjoint extends IControlPlane_IPoverWDM_dualHoming
{
	/**
	 * Weight function for searches that may meet the temporary access edges added in allocateFlow;
	 * any fiber id whose weight lookup throws gets 1.0 instead of aborting the search.
	 */
	private Transformer<Long, Double> aux_fiberWeightTransformer;
	/**
	 * Added to an IP access-link id to form the id of its temporary edge in the fiber graph, and
	 * subtracted again to recover the IP link from a path's first or last edge. Example: with
	 * offset 40 and access link 7, the temporary edge is 47, and 47 - 40 gives back link 7.
	 */
	private long auxFiberId_offset;

	/**
	 * Returns false and adds no route when a home node or access link is down, or when every tier
	 * below fails. Otherwise it adds two routes for the flow and returns true. The result depends
	 * on call order, since each new lightpath changes transponder counts and wavelength occupancy
	 * for later flows.
	 */
	@Override
    public boolean allocateFlow(NetPlan currentNetPlan, SimAction action)
    {
        // The added demand lives on the IP layer, so all the demand lookups below use ipLayerId.
        long flowId = action.getDemandAdded_demandId();
        final double h_d_thisFlow = currentNetPlan.getDemandOfferedTraffic(ipLayerId, flowId);
        final long ingressNodeId = currentNetPlan.getDemandIngressNode(ipLayerId, flowId);
        final long egressNodeId = currentNetPlan.getDemandEgressNode(ipLayerId, flowId);
        // Each access node must carry both home attributes as numeric node ids; Long.parseLong
        // throws NumberFormatException if an attribute is absent or not a number.
        final long S_pri_home = Long.parseLong(currentNetPlan.getNodeAttribute(ingressNodeId, "primaryMetroCoreNodeId"));
        final long D_pri_home = Long.parseLong(currentNetPlan.getNodeAttribute(egressNodeId, "primaryMetroCoreNodeId"));
        final long S_sec_home = Long.parseLong(currentNetPlan.getNodeAttribute(ingressNodeId, "secondaryMetroCoreNodeId"));
        final long D_sec_home = Long.parseLong(currentNetPlan.getNodeAttribute(egressNodeId, "secondaryMetroCoreNodeId"));
        // The flow is refused if any of the four homes is down, even if one route alone could
        // still be built, because both routes are always required.
        if (currentNetPlan.isNodeDown(S_pri_home) || currentNetPlan.isNodeDown(D_pri_home) || currentNetPlan.isNodeDown(S_sec_home) || currentNetPlan.isNodeDown(D_sec_home)) return false;

        // Takes the first IP link from ingress to each of its homes and from each home to egress.
        // iterator().next() throws NoSuchElementException if such a link does not exist, so every
        // access node must have one link in the right direction to each home.
        final long S_pri_fiberId = currentNetPlan.getNodePairLinks(ipLayerId, ingressNodeId, S_pri_home).iterator().next();
        final long D_pri_fiberId = currentNetPlan.getNodePairLinks(ipLayerId, D_pri_home, egressNodeId).iterator().next();
        final long S_sec_fiberId = currentNetPlan.getNodePairLinks(ipLayerId, ingressNodeId, S_sec_home).iterator().next();
        final long D_sec_fiberId = currentNetPlan.getNodePairLinks(ipLayerId, D_sec_home, egressNodeId).iterator().next();
        // The flow is also refused if any of the four access links is down.
        if (currentNetPlan.isLinkDown(ipLayerId, S_pri_fiberId) || currentNetPlan.isLinkDown(ipLayerId, D_pri_fiberId) || currentNetPlan.isLinkDown(ipLayerId, S_sec_fiberId) || currentNetPlan.isLinkDown(ipLayerId, D_sec_fiberId)) return false;

        // An empty pri_seqIPLinks is the signal, checked after each tier, that no configuration
        // has been found yet.
        List<Long> pri_seqIPLinks = new LinkedList<Long>();
        List<Long> sec_seqIPLinks = new LinkedList<Long>();

        /* Attempt the "optimal-without-backup-resources" path allocation */
        if (S_pri_home == D_pri_home && S_sec_home == D_sec_home)
        {
            // Both homes coincide, so each route is two access links meeting at one home, and the
            // two homes differ. Example: S and D both homed to nodes 3 and 5 give routes S-3-D and
            // S-5-D with no lightpath.
            pri_seqIPLinks.add(S_pri_fiberId);
            pri_seqIPLinks.add(D_pri_fiberId);
            sec_seqIPLinks.add(S_sec_fiberId);
            sec_seqIPLinks.add(D_sec_fiberId);
        }
        else if (S_pri_home == D_sec_home && S_sec_home == D_pri_home)
        {
            // Crossed homing: S's primary home is D's secondary home and vice versa, so each route
            // still meets at one node, using D_sec_fiberId for the primary route and D_pri_fiberId
            // for the secondary.
            pri_seqIPLinks.add(S_pri_fiberId);
            pri_seqIPLinks.add(D_sec_fiberId);
            sec_seqIPLinks.add(S_sec_fiberId);
            sec_seqIPLinks.add(D_pri_fiberId);
        }

        /* If nothing was allocated yet, attempt the following path configurations */
        if (pri_seqIPLinks.isEmpty())
        {
            // Exactly one home is shared. The shared home gives a two-hop route, and the other
            // route needs a lightpath between the two remaining homes that avoids the shared home,
            // so the two routes share no metro-core node.
            if (S_pri_home == D_pri_home)
            {
                // A result of -1 means no lightpath could be reused or created, so pri_seqIPLinks
                // stays empty and the general search below runs.
                long lightpathId = allocateFlowOverSingleLightpath(currentNetPlan, S_sec_home, D_sec_home, S_pri_home, h_d_thisFlow);
                if (lightpathId != -1)
                {
                	// The two-hop route through the shared home always goes into pri_seqIPLinks,
                	// and the route using the lightpath goes into sec_seqIPLinks, whichever homes
                	// they use.
                	pri_seqIPLinks.add(S_pri_fiberId);
                    pri_seqIPLinks.add(D_pri_fiberId);
                    sec_seqIPLinks.add(S_sec_fiberId);
                    sec_seqIPLinks.add(lightpathId);
                    sec_seqIPLinks.add(D_sec_fiberId);
                }
            }
            else if (S_pri_home == D_sec_home)
            {
                long lightpathId = allocateFlowOverSingleLightpath(currentNetPlan, S_sec_home, D_pri_home, S_pri_home, h_d_thisFlow);
                if (lightpathId != -1)
                {
                	pri_seqIPLinks.add(S_pri_fiberId);
                    pri_seqIPLinks.add(D_sec_fiberId);
                    sec_seqIPLinks.add(S_sec_fiberId);
                    sec_seqIPLinks.add(lightpathId);
                    sec_seqIPLinks.add(D_pri_fiberId);
                }
            }
            else if (S_sec_home == D_pri_home)
            {
                long lightpathId = allocateFlowOverSingleLightpath(currentNetPlan, S_pri_home, D_sec_home, S_sec_home, h_d_thisFlow);
                if (lightpathId != -1)
                {
                	// Here the shared node is S's secondary home, so the primary route is built
                	// from secondary access links and the lightpath route from primary ones.
                	pri_seqIPLinks.add(S_sec_fiberId);
                    pri_seqIPLinks.add(D_pri_fiberId);
                    sec_seqIPLinks.add(S_pri_fiberId);
                    sec_seqIPLinks.add(lightpathId);
                    sec_seqIPLinks.add(D_sec_fiberId);
                }
            }
            else if (S_sec_home == D_sec_home)
            {
                long lightpathId = allocateFlowOverSingleLightpath(currentNetPlan, S_pri_home, D_pri_home, S_sec_home, h_d_thisFlow);
                if (lightpathId != -1)
                {
                	pri_seqIPLinks.add(S_sec_fiberId);
                    pri_seqIPLinks.add(D_sec_fiberId);
                    sec_seqIPLinks.add(S_pri_fiberId);
                    sec_seqIPLinks.add(lightpathId);
                    sec_seqIPLinks.add(D_pri_fiberId);
                }
            }
        }

        // No shared-home configuration worked, so each route becomes access link, lightpath,
        // access link, with the two lightpaths starting at different homes of S and ending at
        // different homes of D.
        if (pri_seqIPLinks.isEmpty())
        {
        // Both stay -1 until a tier below picks a working lightpath and its backup; the working id
        // doubles as the success flag at the route-building step.
        long bestWorkingLightpathId = -1;
        long bestBackupLightpathId = -1;

        /* Obtain the number of lightpaths to/from each metro-core node */
        final double S_pri_home_availableTransponders = numTranspondersPerMetroCoreNode.get(S_pri_home);
        final double S_sec_home_availableTransponders = numTranspondersPerMetroCoreNode.get(S_sec_home);
        final double D_pri_home_availableTransponders = numTranspondersPerMetroCoreNode.get(D_pri_home);
        final double D_sec_home_availableTransponders = numTranspondersPerMetroCoreNode.get(D_sec_home);
        final double S_pri_home_outLightpaths = currentNetPlan.getNodeOutgoingDemands(wdmLayerId, S_pri_home).size();
        final double S_sec_home_outLightpaths = currentNetPlan.getNodeOutgoingDemands(wdmLayerId, S_sec_home).size();
        final double D_pri_home_inLightpaths = currentNetPlan.getNodeIncomingDemands(wdmLayerId, D_pri_home).size();
        final double D_sec_home_inLightpaths = currentNetPlan.getNodeIncomingDemands(wdmLayerId, D_sec_home).size();

        /* Attempt to find two ligthpaths can support the request, in with the pair of lightpaths node-disjoint at their end nodes */
        if (h_d_thisFlow < lightpathBinaryRateInGbps + PRECISION_FACTOR)
        {
        	// Best fit keeps the pair with the smallest summed spare capacity, leaving roomier
        	// lightpaths for later flows. Example: spares 3 and 5 (sum 8) beat 4 and 6 (sum 10).
        	double bestCombinedFitCapacity = Double.MAX_VALUE;

        	// Pairs are only formed as primary-to-primary with secondary-to-secondary, or
        	// primary-to-secondary with secondary-to-primary, so the working and backup lightpaths
        	// start at different homes of S and end at different homes of D.
        	final Set<Long> primaryToPrimaryLightpaths = currentNetPlan.getNodePairLinks(ipLayerId, S_pri_home, D_pri_home);
        	final Set<Long> primaryToSecondaryLightpaths = currentNetPlan.getNodePairLinks(ipLayerId, S_pri_home, D_sec_home);
        	final Set<Long> secondaryToPrimaryLightpaths = currentNetPlan.getNodePairLinks(ipLayerId, S_sec_home, D_pri_home);
        	final Set<Long> secondaryToSecondaryLightpaths = currentNetPlan.getNodePairLinks(ipLayerId, S_sec_home, D_sec_home);

        	/* Let's try every working path, and see what is the best-fitting available backup path which is IP-link and node-disjoint*/
        	for (long workingLightpathId : primaryToPrimaryLightpaths)
        	{
        		if (currentNetPlan.isLinkDown(ipLayerId, workingLightpathId)) continue;
        		final double spareCapacity_workingLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, workingLightpathId);
        		if (spareCapacity_workingLightpath + PRECISION_FACTOR < h_d_thisFlow) continue;

        		// The seqNodes attribute holds the lightpath's full node sequence, including
        		// transit nodes, and is used for the disjointness test.
        		final long[] seqNodes_workingPath = StringUtils.toLongArray(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, workingLightpathId, "seqNodes")));

        		/* Let's find the best backupt path */
        		for (long backupLightpathId : secondaryToSecondaryLightpaths)
        		{
        			if (currentNetPlan.isLinkDown(ipLayerId, backupLightpathId)) continue;
        			final double spareCapacity_backupLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, backupLightpathId);
        			if (spareCapacity_backupLightpath + PRECISION_FACTOR < h_d_thisFlow) continue;

        			final long[] seqNodes_backupPath = StringUtils.toLongArray(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, backupLightpathId, "seqNodes")));

        			// A pair is rejected if it shares any node, transit nodes included, not just
        			// the end homes.
        			if (LongUtils.containsAny(seqNodes_workingPath, seqNodes_backupPath)) continue;
                    // The comparison is strict, so on a tie the first pair found, in set iteration
                    // order, is kept.
                    if (spareCapacity_workingLightpath + spareCapacity_backupLightpath < bestCombinedFitCapacity)
                    {
                        bestWorkingLightpathId = workingLightpathId;
                        bestBackupLightpathId = backupLightpathId;
                        bestCombinedFitCapacity = spareCapacity_workingLightpath + spareCapacity_backupLightpath;
                    }
        		}
        	}
        	// Same best-fit search for the crossed combination; it keeps competing against the
        	// best pair from the loop above through bestCombinedFitCapacity.
        	for (long workingLightpathId : primaryToSecondaryLightpaths)
        	{
        		if (currentNetPlan.isLinkDown(ipLayerId, workingLightpathId)) continue;
        		final double spareCapacity_workingLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, workingLightpathId);
        		if (spareCapacity_workingLightpath + PRECISION_FACTOR < h_d_thisFlow) continue;

        		final long[] seqNodes_workingPath = StringUtils.toLongArray(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, workingLightpathId, "seqNodes")));

        		/* Let's find the best backupt path */
        		for (long backupLightpathId : secondaryToPrimaryLightpaths)
        		{
        			if (currentNetPlan.isLinkDown(ipLayerId, backupLightpathId)) continue;
        			final double spareCapacity_backupLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, backupLightpathId);
        			if (spareCapacity_backupLightpath + PRECISION_FACTOR < h_d_thisFlow) continue;

        			final long[] seqNodes_backupPath = StringUtils.toLongArray(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, backupLightpathId, "seqNodes")));

        			if (LongUtils.containsAny(seqNodes_workingPath, seqNodes_backupPath)) continue;
                    if (spareCapacity_workingLightpath + spareCapacity_backupLightpath < bestCombinedFitCapacity)
                    {
                        bestWorkingLightpathId = workingLightpathId;
                        bestBackupLightpathId = backupLightpathId;
                        bestCombinedFitCapacity = spareCapacity_workingLightpath + spareCapacity_backupLightpath;
                    }
        		}
        	}

        	/* If there are no 2 existing lightpaths that can fulfill the required condstraints, try an existing working lightpath plus a new backup lightpath */
        	if (bestWorkingLightpathId == -1)
        	{
				double bestLightpathCost = Double.MAX_VALUE;
				List<Long> bestSeqFibers = null;
				int bestWavelengthId = -1;

        		// Two filters interact here. A working candidate is examined only if its spare
        		// capacity is below bestFitCapacity, and it then replaces the best only if its new
        		// backup costs less than bestLightpathCost. Both values carry over across all four
        		// blocks below.
        		double bestFitCapacity = Double.MAX_VALUE;
        		long S_home = -1, D_home = -1;

	       		// The new backup would run from S's secondary home to D's secondary home, so both
	       		// need a free transponder; the working lightpath comes from
	       		// primaryToPrimaryLightpaths.
	       		if (S_sec_home_outLightpaths < S_sec_home_availableTransponders && D_sec_home_inLightpaths < D_sec_home_availableTransponders)
	       		{
	        		for (long workingLightpathId : primaryToPrimaryLightpaths)
	        		{
	        			if (currentNetPlan.isLinkDown(ipLayerId, workingLightpathId)) continue;
	        			final double spareCapacity_workingLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, workingLightpathId);

	        			/* If it doesn't have enough capacity, forget it. Or if it doesn't have better (less spare capacity) than the previous, forget it also */
	        			if (spareCapacity_workingLightpath + PRECISION_FACTOR < h_d_thisFlow || spareCapacity_workingLightpath >= bestFitCapacity) continue;

	        			final Set<Long> seqNodes_workingPath = new LinkedHashSet<Long>(StringUtils.toLongList(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, workingLightpathId, "seqNodes"))));

	        			/* Mask the nodes and fibers that must be omitted when searching for the new backup lightpath */
	        			final Set<Long> fibersToOmit = new LinkedHashSet<Long>();
	        			// Every WDM link touching any node of the working lightpath, end homes
	        			// included, is masked, so the new backup cannot pass through any of those
	        			// nodes.
	        			for (long nodeId : seqNodes_workingPath) fibersToOmit.addAll(currentNetPlan.getNodeAssociatedLinks(wdmLayerId, nodeId));

	        			/* For every wavelength, and every node in the path, let's try for an alternate path using such wavelength */
		        		for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
		        		{
		        			/* Mask the link occupied in the wavelength-continuity sense */
		    				final Set<Long> fibersToOmit_thisWavelength = new LinkedHashSet<Long>(fibersToOmit);
		    				// Fibers already carrying this wavelength are masked too, because the
		    				// backup must use one wavelength along its whole length.
		    				fibersToOmit_thisWavelength.addAll(wavelengthFiberOccupancy.get(wavelengthId));

		    				// Each wavelength gets its own weight function that wraps the base
		    				// weights with that wavelength's set of fibers to omit.
		    				Transformer<Long, Double> auxFiberWeightTransformer_thisWavelength =
		    						new WDMUtils.WavelengthOccupancyTransformer(aux_fiberWeightTransformer, fibersToOmit_thisWavelength);
		        			DijkstraShortestPath<Long,Long> dsp = new DijkstraShortestPath<Long, Long>(fiberGraph_currentState, auxFiberWeightTransformer_thisWavelength);
		        			// fastDijkstra yields an empty list when no path exists; that
		        			// wavelength is then skipped.
		        			List<Long> backupSeqFibers = fastDijkstra(dsp, S_sec_home, D_sec_home);
		        			if (!backupSeqFibers.isEmpty()){
		        				// The cost is taken with the masked weights, so different
		        				// wavelengths are compared on the same basis.
		        				double backupLightpathCost = GraphUtils.JUNGUtils.getPathWeight(backupSeqFibers, auxFiberWeightTransformer_thisWavelength);
		        				if (backupLightpathCost < bestLightpathCost)
		        				{
		        					bestSeqFibers = backupSeqFibers;
		        					bestWavelengthId = wavelengthId;
			        				bestFitCapacity = spareCapacity_workingLightpath;
			        				bestWorkingLightpathId = workingLightpathId; 
			        				bestLightpathCost = backupLightpathCost;
		        					// S_home and D_home record which pair of homes the winning
		        					// backup joins, because the four blocks use different pairs
		        					// and allocateLp needs the right ends.
		        					S_home = S_sec_home;
		        					D_home = D_sec_home;
		        				}
		        			}
		        		}
	        		}
	        	}
	       		// Crossed variant: an existing primary-to-secondary working lightpath with a new
	       		// backup from S's secondary home to D's primary home.
	       		if (S_sec_home_outLightpaths < S_sec_home_availableTransponders && D_pri_home_inLightpaths < D_pri_home_availableTransponders)
	       		{
	        		for (long workingLightpathId : primaryToSecondaryLightpaths)
	        		{
	        			if (currentNetPlan.isLinkDown(ipLayerId, workingLightpathId)) continue;
	        			final double spareCapacity_workingLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, workingLightpathId);

	        			/* If it doesn't have enough capacity, forget it. Or if it doesn't have better (less spare capacity) than the previous, forget it also */
	        			if (spareCapacity_workingLightpath + PRECISION_FACTOR < h_d_thisFlow || spareCapacity_workingLightpath >= bestFitCapacity) continue;

	        			final Set<Long> seqNodes_workingPath = new LinkedHashSet<Long>(StringUtils.toLongList(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, workingLightpathId, "seqNodes"))));

	        			/* Mask the nodes and fibers that must be omitted when searching for the new backup lightpath */
	        			final Set<Long> fibersToOmit = new LinkedHashSet<Long>();
	        			for (long nodeId : seqNodes_workingPath) fibersToOmit.addAll(currentNetPlan.getNodeAssociatedLinks(wdmLayerId, nodeId));

	        			/* For every wavelength, and every node in the path, let's try for an alternate path using such wavelength */
		        		for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
		        		{
		        			/* Mask the link occupied in the wavelength-continuity sense */
		    				final Set<Long> fibersToOmit_thisWavelength = new LinkedHashSet<Long>(fibersToOmit);
		    				fibersToOmit_thisWavelength.addAll(wavelengthFiberOccupancy.get(wavelengthId));

		    				Transformer<Long, Double> auxFiberWeightTransformer_thisWavelength =
		    						new WDMUtils.WavelengthOccupancyTransformer(aux_fiberWeightTransformer, fibersToOmit_thisWavelength);
		        			DijkstraShortestPath<Long,Long> dsp = new DijkstraShortestPath<Long, Long>(fiberGraph_currentState, auxFiberWeightTransformer_thisWavelength);
		        			List<Long> backupSeqFibers = fastDijkstra(dsp, S_sec_home, D_pri_home);
		        			if (!backupSeqFibers.isEmpty()){
		        				double backupLightpathCost = GraphUtils.JUNGUtils.getPathWeight(backupSeqFibers, auxFiberWeightTransformer_thisWavelength);
		        				if (backupLightpathCost < bestLightpathCost)
		        				{
		        					bestSeqFibers = backupSeqFibers;
		        					bestWavelengthId = wavelengthId;
			        				bestFitCapacity = spareCapacity_workingLightpath;
			        				bestWorkingLightpathId = workingLightpathId; 
			        				bestLightpathCost = backupLightpathCost;
		        					S_home = S_sec_home;
		        					D_home = D_pri_home;
		        				}
		        			}
		        		}
	        		}
	        	}
	       		// The working lightpath here is an existing secondary-to-primary one, and the new
	       		// backup runs from S's primary home to D's secondary home.
	       		if (S_pri_home_outLightpaths < S_pri_home_availableTransponders && D_sec_home_inLightpaths < D_sec_home_availableTransponders)
	       		{
	        		for (long workingLightpathId : secondaryToPrimaryLightpaths)
	        		{
	        			if (currentNetPlan.isLinkDown(ipLayerId, workingLightpathId)) continue;
	        			final double spareCapacity_workingLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, workingLightpathId);

	        			/* If it doesn't have enough capacity, forget it. Or if it doesn't have better (less spare capacity) than the previous, forget it also */
	        			if (spareCapacity_workingLightpath + PRECISION_FACTOR < h_d_thisFlow || spareCapacity_workingLightpath >= bestFitCapacity) continue;

	        			final Set<Long> seqNodes_workingPath = new LinkedHashSet<Long>(StringUtils.toLongList(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, workingLightpathId, "seqNodes"))));

	        			/* Mask the nodes and fibers that must be omitted when searching for the new backup lightpath */
	        			final Set<Long> fibersToOmit = new LinkedHashSet<Long>();
	        			for (long nodeId : seqNodes_workingPath) fibersToOmit.addAll(currentNetPlan.getNodeAssociatedLinks(wdmLayerId, nodeId));

	        			/* For every wavelength, and every node in the path, let's try for an alternate path using such wavelength */
		        		for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
		        		{
		        			/* Mask the link occupied in the wavelength-continuity sense */
		    				final Set<Long> fibersToOmit_thisWavelength = new LinkedHashSet<Long>(fibersToOmit);
		    				fibersToOmit_thisWavelength.addAll(wavelengthFiberOccupancy.get(wavelengthId));

		    				Transformer<Long, Double> auxFiberWeightTransformer_thisWavelength =
		    						new WDMUtils.WavelengthOccupancyTransformer(aux_fiberWeightTransformer, fibersToOmit_thisWavelength);
		        			DijkstraShortestPath<Long,Long> dsp = new DijkstraShortestPath<Long, Long>(fiberGraph_currentState, auxFiberWeightTransformer_thisWavelength);
		        			List<Long> backupSeqFibers = fastDijkstra(dsp, S_pri_home, D_sec_home);
		        			if (!backupSeqFibers.isEmpty()){
		        				double backupLightpathCost = GraphUtils.JUNGUtils.getPathWeight(backupSeqFibers, auxFiberWeightTransformer_thisWavelength);
		        				if (backupLightpathCost < bestLightpathCost)
		        				{
		        					bestSeqFibers = backupSeqFibers;
		        					bestWavelengthId = wavelengthId;
			        				bestFitCapacity = spareCapacity_workingLightpath;
			        				bestWorkingLightpathId = workingLightpathId; 
			        				bestLightpathCost = backupLightpathCost;
		        					S_home = S_pri_home;
		        					D_home = D_sec_home;
		        				}
		        			}
		        		}
	        		}
	        	}
	       		// The working lightpath here is an existing secondary-to-secondary one, and the
	       		// new backup runs primary-to-primary.
	       		if (S_pri_home_outLightpaths < S_pri_home_availableTransponders && D_pri_home_inLightpaths < D_pri_home_availableTransponders)
	       		{
	        		for (long workingLightpathId : secondaryToSecondaryLightpaths)
	        		{
	        			if (currentNetPlan.isLinkDown(ipLayerId, workingLightpathId)) continue;
	        			final double spareCapacity_workingLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, workingLightpathId);

	        			/* If it doesn't have enough capacity, forget it. Or if it doesn't have better (less spare capacity) than the previous, forget it also */
	        			if (spareCapacity_workingLightpath + PRECISION_FACTOR < h_d_thisFlow || spareCapacity_workingLightpath >= bestFitCapacity) continue;

	        			final Set<Long> seqNodes_workingPath = new LinkedHashSet<Long>(StringUtils.toLongList(StringUtils.split(currentNetPlan.getLinkAttribute(ipLayerId, workingLightpathId, "seqNodes"))));

	        			/* Mask the nodes and fibers that must be omitted when searching for the new backup lightpath */
	        			final Set<Long> fibersToOmit = new LinkedHashSet<Long>();
	        			for (long nodeId : seqNodes_workingPath) fibersToOmit.addAll(currentNetPlan.getNodeAssociatedLinks(wdmLayerId, nodeId));

	        			/* For every wavelength, and every node in the path, let's try for an alternate path using such wavelength */
		        		for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
		        		{
		        			/* Mask the link occupied in the wavelength-continuity sense */
		    				final Set<Long> fibersToOmit_thisWavelength = new LinkedHashSet<Long>(fibersToOmit);
		    				fibersToOmit_thisWavelength.addAll(wavelengthFiberOccupancy.get(wavelengthId));

		    				Transformer<Long, Double> auxFiberWeightTransformer_thisWavelength =
		    						new WDMUtils.WavelengthOccupancyTransformer(aux_fiberWeightTransformer, fibersToOmit_thisWavelength);
		        			DijkstraShortestPath<Long,Long> dsp = new DijkstraShortestPath<Long, Long>(fiberGraph_currentState, auxFiberWeightTransformer_thisWavelength);
		        			List<Long> backupSeqFibers = fastDijkstra(dsp, S_pri_home, D_pri_home);
		        			if (!backupSeqFibers.isEmpty()){
		        				double backupLightpathCost = GraphUtils.JUNGUtils.getPathWeight(backupSeqFibers, auxFiberWeightTransformer_thisWavelength);
		        				if (backupLightpathCost < bestLightpathCost)
		        				{
		        					bestSeqFibers = backupSeqFibers;
		        					bestWavelengthId = wavelengthId;
			        				bestFitCapacity = spareCapacity_workingLightpath;
			        				bestWorkingLightpathId = workingLightpathId; 
			        				bestLightpathCost = backupLightpathCost;
		        					S_home = S_pri_home;
		        					D_home = D_pri_home;
		        				}
		        			}
		        		}
	        		}
	        	}
	        	
        		// Only the single cheapest backup across all four blocks is created, after the
        		// search. bestWorkingLightpathId is set only together with bestSeqFibers, so a
        		// chosen working lightpath always comes with this allocation attempt.
        		if (bestSeqFibers != null) bestBackupLightpathId = allocateLp(currentNetPlan, S_home, D_home, bestSeqFibers, bestWavelengthId);
        	}
        }

        // Last tier: two new lightpaths. It needs a free transponder at all four homes because the
        // search below may end up using any of them. It also runs for flows too large for the
        // earlier tiers.
        if (bestWorkingLightpathId == -1 &&
        		S_pri_home_outLightpaths < S_pri_home_availableTransponders && S_sec_home_outLightpaths < S_sec_home_availableTransponders &&
        		D_pri_home_inLightpaths < D_pri_home_availableTransponders && D_sec_home_inLightpaths < D_sec_home_availableTransponders)
        {
        	/* Create temporal nodes and links between ingress-egress nodes and the home nodes */
        	fiberGraph_currentState.addVertex(ingressNodeId);
        	// Ingress and egress become temporary vertices, joined by temporary edges from ingress
        	// to both its homes and from both D homes to egress. A single ingress-to-egress search
        	// can then choose the homes, and each path's first and last edges name the homes it
        	// used.
        	fiberGraph_currentState.addVertex(egressNodeId);
        	fiberGraph_currentState.addEdge(auxFiberId_offset + S_pri_fiberId, ingressNodeId, S_pri_home);
        	fiberGraph_currentState.addEdge(auxFiberId_offset + S_sec_fiberId, ingressNodeId, S_sec_home);
        	fiberGraph_currentState.addEdge(auxFiberId_offset + D_pri_fiberId, D_pri_home, egressNodeId);
        	fiberGraph_currentState.addEdge(auxFiberId_offset + D_sec_fiberId, D_sec_home, egressNodeId);

        	// These hold the best pair found across wavelengths; the working wavelength staying -1
        	// means no pair was found.
        	double bestLightpathPairCost = Double.MAX_VALUE;
        	int bestWavelengthId_workingLightpath = -1;
        	int bestWavelengthId_backupLightpath = -1;
			LinkedList<Long> bestSeqFibers_workingLightpath = null;
			LinkedList<Long> bestSeqFibers_backupLightpath = null;

        	// First tries to put both lightpaths on the same wavelength as a node-disjoint pair.
        	for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
        	{
        		/* Filter to take into account the wavelength-continuity constraint */
        		final Graph<Long, Long> auxFiberGraph =
	        			GraphUtils.JUNGUtils.filterGraph(fiberGraph_currentState, null, null, null, wavelengthFiberOccupancy.get(wavelengthId));

        		// Fewer than two paths means no node-disjoint pair exists on this wavelength.
        		// Node-disjoint means the paths share only ingress and egress, so they pass
        		// through different homes at each end.
        		List<List<Long>> nodeDisjointSPs = GraphUtils.JUNGUtils.getTwoNodeDisjointPaths(auxFiberGraph, aux_fiberWeightTransformer, ingressNodeId, egressNodeId);
        		if (nodeDisjointSPs.size() == 2)
        		{
        			Iterator<List<Long>> it = nodeDisjointSPs.iterator();
        			final List<Long> workingLightpath = it.next();
        			final List<Long> backupLightpath = it.next();
        			// Pairs are ranked by summed weight, and the strict comparison keeps the
        			// lowest wavelength on ties.
        			double lightpathPairCost = GraphUtils.JUNGUtils.getPathWeight(workingLightpath, aux_fiberWeightTransformer) + GraphUtils.JUNGUtils.getPathWeight(backupLightpath, aux_fiberWeightTransformer);
        			if (lightpathPairCost < bestLightpathPairCost)
        			{
        				// Copies into LinkedList so the temporary end edges can be stripped later
        				// with removeFirst and removeLast.
        				bestSeqFibers_workingLightpath = new LinkedList<Long>(workingLightpath);
        				bestSeqFibers_backupLightpath = new LinkedList<Long>(backupLightpath);
        				bestWavelengthId_workingLightpath = wavelengthId;
        				bestWavelengthId_backupLightpath = wavelengthId;
        				bestLightpathPairCost = lightpathPairCost;
        			}
        		}
        	}
        	
        	// No same-wavelength disjoint pair exists, so the working lightpath takes one
        	// wavelength and the backup tries the others.
        	if (bestWavelengthId_workingLightpath == -1)
        	{
        		for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
    			{
        			Transformer<Long, Double> auxFiberWeightTransformer_thisWavelength =
    					new WDMUtils.WavelengthOccupancyTransformer(aux_fiberWeightTransformer, wavelengthFiberOccupancy.get(wavelengthId));
        			DijkstraShortestPath<Long,Long> dsp = new DijkstraShortestPath<Long, Long>(fiberGraph_currentState, auxFiberWeightTransformer_thisWavelength);
        			// The working path is a plain shortest path from ingress to egress on this
        			// wavelength; it already passes through one home at each end.
        			final List<Long> workingLightpath = fastDijkstra(dsp, ingressNodeId, egressNodeId);
    				if (workingLightpath.isEmpty()) continue;

    				double workingLightpathCost = GraphUtils.JUNGUtils.getPathWeight(workingLightpath, auxFiberWeightTransformer_thisWavelength);

    				/* Mask the nodes and fibers that must be omitted when searching for the new backup lightpath */
    				Set<Long> fibersToOmit = new LinkedHashSet<Long>();
    				// Masks every edge at each node the working path visits, except ingress and
    				// egress, so the backup can still start and end there but shares no other
    				// node. Example: for ingress-A-X-B-egress, all edges of A, X and B are masked.
    				for (long fiberId : workingLightpath)
    				{
        				long originNodeId = fiberGraph_currentState.getSource(fiberId);
        				long destinationNodeId = fiberGraph_currentState.getDest(fiberId);
        				if (originNodeId != ingressNodeId)
        				{
            				Collection<Long> inLinks = fiberGraph_currentState.getInEdges(originNodeId);
            				// The graph lookups may return null for a vertex they do not know, so
            				// null is replaced by an empty set before adding.
            				if (inLinks == null) inLinks = new LinkedHashSet<Long>();
        					fibersToOmit.addAll(inLinks);
            				Collection<Long> outLinks = fiberGraph_currentState.getOutEdges(originNodeId);
            				if (outLinks == null) outLinks = new LinkedHashSet<Long>();
        					fibersToOmit.addAll(outLinks);
        				}
        				if (destinationNodeId != egressNodeId)
        				{
            				Collection<Long> inLinks = fiberGraph_currentState.getInEdges(destinationNodeId);
            				if (inLinks == null) inLinks = new LinkedHashSet<Long>();
        					fibersToOmit.addAll(inLinks);
            				Collection<Long> outLinks = fiberGraph_currentState.getOutEdges(destinationNodeId);
            				if (outLinks == null) outLinks = new LinkedHashSet<Long>();
        					fibersToOmit.addAll(outLinks);
        				}
    				}
    				// The backup tries every other wavelength; the same wavelength is skipped,
    				// since same-wavelength pairs are handled by the disjoint-pair loop above.
    				for (int wavelengthId2 = 0; wavelengthId2 < numWavelengthsPerFiber; wavelengthId2++)
    				{
    					if (wavelengthId == wavelengthId2) continue;

    	    			/* Mask the link occupied in the wavelength-continuity sense */
        				Set<Long> fibersToOmit_thisWavelength = new LinkedHashSet<Long>(fibersToOmit);
        				// Combines the node mask from the working path with the fibers already
        				// busy on the backup's wavelength.
        				fibersToOmit_thisWavelength.addAll(wavelengthFiberOccupancy.get(wavelengthId2));

        				Transformer<Long, Double> auxFiberWeightTransformer_thisWavelength2 =
        					new WDMUtils.WavelengthOccupancyTransformer(aux_fiberWeightTransformer, fibersToOmit_thisWavelength);
            			DijkstraShortestPath<Long,Long> dsp2 = new DijkstraShortestPath<Long, Long>(fiberGraph_currentState, auxFiberWeightTransformer_thisWavelength2);
            			List<Long> backupLightpath = fastDijkstra(dsp2, ingressNodeId, egressNodeId);
            			if (backupLightpath.isEmpty()) continue;
        				double backupLightpathCost = GraphUtils.JUNGUtils.getPathWeight(backupLightpath, auxFiberWeightTransformer_thisWavelength2);
        				// Pair cost is the working cost on its wavelength plus the backup cost on
        				// the other, and the lowest total across all combinations wins.
        				double lightpathPairCost = workingLightpathCost + backupLightpathCost;
        				if (lightpathPairCost < bestLightpathPairCost)
        				{
        					bestSeqFibers_workingLightpath = new LinkedList<Long>(workingLightpath);
        					bestSeqFibers_backupLightpath = new LinkedList<Long>(backupLightpath);
        					bestWavelengthId_workingLightpath = wavelengthId;
        					bestWavelengthId_backupLightpath = wavelengthId2;
        					bestLightpathPairCost = lightpathPairCost;
        				}
        				// A wavelength unused on every fiber masks nothing beyond the working
        				// path's nodes, so no later wavelength can give a strictly cheaper backup;
        				// the search stops there.
        				if (wavelengthFiberOccupancy.get(wavelengthId2).isEmpty()) break;
    				}

    			}
        	}

        	/* Remove the temporal nodes and their links */
        	fiberGraph_currentState.removeVertex(ingressNodeId);
        	// Removing the two temporary vertices also removes their four temporary edges,
        	// returning the shared fiber graph to its state before this block; this happens
        	// whether or not a pair was found.
        	fiberGraph_currentState.removeVertex(egressNodeId);

			// The first and last edges of each chosen path are temporary access edges. Subtracting
			// the offset recovers the IP access link, whose destination (first edge) or origin
			// (last edge) is the home the lightpath must join. Example: first edge 47 with offset
			// 40 is access link 7 from ingress to its secondary home, so the lightpath starts
			// there.
			if (bestWavelengthId_workingLightpath != -1)
			{
				final long S_home_workingPath_linkId = bestSeqFibers_workingLightpath.getFirst();
				final long D_home_workingPath_linkId = bestSeqFibers_workingLightpath.getLast();
				final long S_home_workingPath = currentNetPlan.getLinkDestinationNode(ipLayerId, S_home_workingPath_linkId - auxFiberId_offset);
				final long D_home_workingPath = currentNetPlan.getLinkOriginNode(ipLayerId, D_home_workingPath_linkId - auxFiberId_offset);
				// Only the real fibers between the two homes are passed to allocateLp.
				bestSeqFibers_workingLightpath.removeFirst();
				bestSeqFibers_workingLightpath.removeLast();
				bestWorkingLightpathId = allocateLp(currentNetPlan, S_home_workingPath, D_home_workingPath, bestSeqFibers_workingLightpath, bestWavelengthId_workingLightpath);

				// The backup lightpath is handled the same way, with its own end homes and
				// wavelength.
				final long S_home_backupPath_linkId = bestSeqFibers_backupLightpath.getFirst();
				final long D_home_backupPath_linkId = bestSeqFibers_backupLightpath.getLast();
				final long S_home_backupPath = currentNetPlan.getLinkDestinationNode(ipLayerId, S_home_backupPath_linkId - auxFiberId_offset);
				final long D_home_backupPath = currentNetPlan.getLinkOriginNode(ipLayerId, D_home_backupPath_linkId - auxFiberId_offset);
				bestSeqFibers_backupLightpath.removeFirst();
				bestSeqFibers_backupLightpath.removeLast();
				bestBackupLightpathId = allocateLp(currentNetPlan, S_home_backupPath, D_home_backupPath, bestSeqFibers_backupLightpath, bestWavelengthId_backupLightpath);
			}
        }

        // Shared by every tier of the no-shared-home branch. The chosen lightpaths' end nodes
        // identify which homes each route uses, and the matching access links are looked up from
        // them.
        if (bestWorkingLightpathId != -1)
		{
			final long S_home_workingPath = currentNetPlan.getLinkOriginNode(ipLayerId, bestWorkingLightpathId);
			final long D_home_workingPath = currentNetPlan.getLinkDestinationNode(ipLayerId, bestWorkingLightpathId);

			final long S_home_workingPath_linkId = currentNetPlan.getNodePairLinks(ipLayerId, ingressNodeId, S_home_workingPath).iterator().next();
			final long D_home_workingPath_linkId = currentNetPlan.getNodePairLinks(ipLayerId, D_home_workingPath, egressNodeId).iterator().next();

			pri_seqIPLinks.add(S_home_workingPath_linkId);
			pri_seqIPLinks.add(bestWorkingLightpathId);
			pri_seqIPLinks.add(D_home_workingPath_linkId);

			// The backup route is built the same way from bestBackupLightpathId, which every tier
			// sets together with the working one.
			final long S_home_backupPath = currentNetPlan.getLinkOriginNode(ipLayerId, bestBackupLightpathId);
			final long D_home_backupPath = currentNetPlan.getLinkDestinationNode(ipLayerId, bestBackupLightpathId);

			final long S_home_backupPath_linkId = currentNetPlan.getNodePairLinks(ipLayerId, ingressNodeId, S_home_backupPath).iterator().next();
			final long D_home_backupPath_linkId = currentNetPlan.getNodePairLinks(ipLayerId, D_home_backupPath, egressNodeId).iterator().next();

			sec_seqIPLinks.add(S_home_backupPath_linkId);
			sec_seqIPLinks.add(bestBackupLightpathId);
			sec_seqIPLinks.add(D_home_backupPath_linkId);
		}
        }
		// Empty lists mean every tier failed; no route is added and the flow is refused.
		if (pri_seqIPLinks.isEmpty() || sec_seqIPLinks.isEmpty()) return false;

        /* If reached here, the two paths have been created. Make sure
         * that there are no MC shared between the two paths, everything is fine. 
         */
        if (pri_seqIPLinks.size() > 3) throw new RuntimeException("Bad - Only end-to-end multiplexing is allowed");
        // Checks the invariant that every route is either two access links or access link,
        // lightpath, access link.
        if (sec_seqIPLinks.size() > 3) throw new RuntimeException("Bad - Only end-to-end multiplexing is allowed");
        // A two-link route's only metro-core node is the end of its first link, and a three-link
        // route's nodes are the lightpath's full node sequence; the two routes must share none of
        // them.
        final long[] seqMCNodes_primaryPath = pri_seqIPLinks.size() == 2? new long[]{currentNetPlan.getLinkDestinationNode(ipLayerId, pri_seqIPLinks.get(0))} : getLightpathSeqNodes(currentNetPlan, pri_seqIPLinks.get(1));
        final long[] seqMCNodes_secondaryPath = sec_seqIPLinks.size() == 2? new long[]{currentNetPlan.getLinkDestinationNode(ipLayerId, sec_seqIPLinks.get(0))} : getLightpathSeqNodes(currentNetPlan, sec_seqIPLinks.get(1));
        if (LongUtils.intersect(new long[][] {seqMCNodes_primaryPath, seqMCNodes_secondaryPath}).length > 0)
        {
        	System.out.println("seqNodes_primaryPath " + Arrays.toString(seqMCNodes_primaryPath));
        	System.out.println("seqNodes_secondaryPath " + Arrays.toString(seqMCNodes_secondaryPath));
        	throw new RuntimeException("Bad - Non-disjoint paths");
        }
        // Both routes carry the full offered traffic, so each link on either route carries
        // h_d_thisFlow.
        long priRouteId = currentNetPlan.addRoute(ipLayerId, flowId, h_d_thisFlow, pri_seqIPLinks, null);
        long secRouteId = currentNetPlan.addRoute(ipLayerId, flowId, h_d_thisFlow, sec_seqIPLinks, null);
        // A newly added route that comes up down means the chosen links were unusable, which is
        // treated as an error.
        if (currentNetPlan.isRouteDown(ipLayerId, priRouteId) || currentNetPlan.isRouteDown(ipLayerId, secRouteId)) throw new RuntimeException("Bad");

        return true;
    }

    /**
     * Only DEMAND_REMOVED and ROUTE_REMOVED are accepted; any other action type throws. A demand
     * removal needs nothing here, and lightpaths are released as their routes are removed.
     */
    @Override
	protected void freeResources(NetPlan currentNetPlan, SimAction action)
	{
		switch (action.getActionType())
		{
			case DEMAND_REMOVED:
				break;
			case ROUTE_REMOVED:
				final List<Long> seqLinks = action.getRouteRemoved_sequenceOfLinks();
				// Only three-link routes ride a lightpath, at index 1; two-link routes hold none.
				if (seqLinks.size() == 3)
				{
					long lightpathId = seqLinks.get(1);
	                // The lightpath is released only when no route uses it any more, so lightpaths
	                // shared by several flows stay up.
	                if (currentNetPlan.getLinkAssociatedRoutes(ipLayerId, lightpathId).isEmpty())
	                	deallocateLp(currentNetPlan, lightpathId);
				}
				break;
			default:
				throw new RuntimeException("Bad " + action.getActionType());
		}
	}

	/**
	 * No description text is provided.
	 */
	@Override
    public String getDescription() 
    {
        return null;
    }

    /**
     * super.initialize must run first because it sets fiberWeightTransformer and wdmLayerId, which
     * both fields below use. The offset is fixed once, at the WDM layer's next free link id at
     * start-up.
     */
    @Override
    public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters)
    {
		super.initialize(initialNetPlan, currentNetPlan, algorithmParameters, simulationParameters, net2planParameters);
		aux_fiberWeightTransformer = new FakeTransformer(fiberWeightTransformer);
		auxFiberId_offset = currentNetPlan.getLinkNextId(wdmLayerId);
    }

	/**
	 * Lightpaths left with zero capacity are marked down without any new routing; each flow is
	 * expected to continue on its other route, and any blocked IP demand throws.
	 */
	@Override
	public void reroute(NetPlan currentNetPlan)
	{
		Set<Long> failedLightpaths = new LinkedHashSet<Long>(currentNetPlan.getLinksWithZeroCapacity(ipLayerId));
    	currentNetPlan.setLinksDown(ipLayerId, failedLightpaths);
    	if (!currentNetPlan.getDemandsBlocked(ipLayerId).isEmpty()) throw new RuntimeException("Bad");
	}

	/**
	 * Brings up WDM routes first, then IP links, then IP routes, so routes come up over links that
	 * are already up. It then throws if any IP route stays down or any IP link is oversubscribed.
	 */
	@Override
	protected void restoreToPrimary(NetPlan currentNetPlan)
	{
    	currentNetPlan.setAllRoutesUp(wdmLayerId);
    	currentNetPlan.setAllLinksUp(ipLayerId);
    	currentNetPlan.setAllRoutesUp(ipLayerId);
		if (!currentNetPlan.getRoutesDown(ipLayerId).isEmpty()) throw new RuntimeException("Bad restoration");
		if (!currentNetPlan.getLinksOversubscribed(ipLayerId).isEmpty()) throw new RuntimeException("Bad restoration");
	}

	/**
	 * Returns a lightpath from S_home to D_home whose nodes exclude sharedHome. It reuses the
	 * best-fitting existing one when the flow is below the lightpath rate, otherwise tries to
	 * create one, and returns -1 when neither works.
	 */
	private long allocateFlowOverSingleLightpath(NetPlan currentNetPlan, long S_home, long D_home, long sharedHome, double h_d)
	{
		long bestLightpathId = -1;

		// The comparison is strict and has no PRECISION_FACTOR slack, so a flow exactly at the
		// lightpath rate always gets a new lightpath.
		if (h_d < lightpathBinaryRateInGbps)
		{
			double bestFitCapacity = Double.MAX_VALUE;

			/* Let's try to the flow over a single lightpath */
			final Set<Long> lightpathIds = currentNetPlan.getNodePairLinks(ipLayerId, S_home, D_home);

			for (long lightpathId : lightpathIds)
			{
				/* Find the lightpath with less capacity */
				if (currentNetPlan.isLinkDown(ipLayerId, lightpathId)) continue;

				final double spareCapacity_workingLightpath = currentNetPlan.getLinkSpareCapacity(ipLayerId, lightpathId);

				// Best fit: enough spare capacity and less than the best so far. Example: a flow
				// of 2 with spares 10, 3 and 1.5 picks the lightpath with spare 3.
				if (spareCapacity_workingLightpath + PRECISION_FACTOR < h_d) continue;
				if (spareCapacity_workingLightpath >= bestFitCapacity) continue;

				/* If the lightpath does not contain the shared node, ok */
				final long[] seqNodes = getLightpathSeqNodes(currentNetPlan, lightpathId);

				// The check covers the whole node sequence, so a lightpath that merely passes
				// through the shared home is also rejected.
				if (LongUtils.contains(seqNodes, sharedHome)) continue;

				bestLightpathId = lightpathId;
				bestFitCapacity = spareCapacity_workingLightpath;
			}
		}
		if (bestLightpathId == -1)
		{
			/* Let's create a new lightpath */
			final double S_home_availableTransponders = numTranspondersPerMetroCoreNode.get(S_home);
			final double D_home_availableTransponders = numTranspondersPerMetroCoreNode.get(D_home);
			final double S_home_outLightpaths = currentNetPlan.getNodeOutgoingDemands(wdmLayerId, S_home).size();
			final double D_home_inLightpaths = currentNetPlan.getNodeIncomingDemands(wdmLayerId, D_home).size();

			// A new lightpath needs a free outgoing transponder at S_home and a free incoming one
			// at D_home.
			if (S_home_outLightpaths < S_home_availableTransponders && D_home_inLightpaths < D_home_availableTransponders)
			{
				List<Long> bestSeqFibers = null;
				int bestWavelengthId = -1;

				double bestLightpathCost = Double.MAX_VALUE;

				/* Mask the fibers attached to the shared home node */
				final Set<Long> fibersToOmit = new LinkedHashSet<Long>(currentNetPlan.getNodeAssociatedLinks(wdmLayerId, sharedHome));

				/* For every wavelength, let's try for an alternate path using such wavelength */
				for (int wavelengthId = 0; wavelengthId < numWavelengthsPerFiber; wavelengthId++)
				{
					/* Mask the link occupied in the wavelength-continuity sense */
					final Set<Long> fibersToOmit_thisWavelength = new LinkedHashSet<Long>(fibersToOmit);
					// Adds the fibers busy on this wavelength to the links of the shared home, so
					// the path both avoids that node and keeps one wavelength end to end.
					fibersToOmit_thisWavelength.addAll(wavelengthFiberOccupancy.get(wavelengthId));

					// Uses the unwrapped weights, since this method runs only where allocateFlow
					// has no temporary edges in the graph.
					Transformer<Long, Double> fiberWeightTransformer_thisWavelength =
							new WDMUtils.WavelengthOccupancyTransformer(fiberWeightTransformer, fibersToOmit_thisWavelength);
					DijkstraShortestPath<Long, Long> dsp = new DijkstraShortestPath<Long, Long>(fiberGraph_currentState, fiberWeightTransformer_thisWavelength);
					List<Long> backupLightpath = fastDijkstra(dsp, S_home, D_home);
					if (backupLightpath.isEmpty()) continue;
					double lightpathCost = GraphUtils.JUNGUtils.getPathWeight(backupLightpath, fiberWeightTransformer_thisWavelength);
					if (lightpathCost < bestLightpathCost)
					{
						// Copied so the kept path does not depend on the list the search returned.
						bestSeqFibers = new LinkedList<Long>(backupLightpath);
						bestWavelengthId = wavelengthId;
						bestLightpathCost = lightpathCost;
					}
				}
				// Only the cheapest path across wavelengths is turned into a lightpath; if none
				// was found, the result stays -1.
				if (bestSeqFibers != null) bestLightpathId = allocateLp(currentNetPlan, S_home, D_home, bestSeqFibers, bestWavelengthId);
			}
		}
		return bestLightpathId;
	}

	/* Falls back to a weight of 1.0 for fibers the wrapped transformer cannot weigh */
	private static class FakeTransformer implements Transformer<Long, Double>
	{
		/**
		 * The weight function being wrapped.
		 */
		private final Transformer<Long, Double> delegate;

		public FakeTransformer(Transformer<Long, Double> delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public Double transform(Long fiberId)
		{
			// Any Throwable from the delegate, errors included, produces a weight of 1.0, so the
			// search treats such a fiber as one hop.
			try { return delegate.transform(fiberId); }
			catch (Throwable e) { return 1.0; }
		}
	}
}
