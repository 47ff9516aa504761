package es.norvebex.girtel.icton2014_fixedgridADCA;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.utils.CollectionUtils;
import com.net2plan.utils.Quadruple;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This variant scores every free path/wavelength pair with free add and drop banks, then picks the
 * lowest f_mt instead of the first fit.
 */
public class CACSim_AA_WDM_ADCA_misAlignment extends CACSim_AA_WDM_ADCA_KSPFF
{
	/**
	 * Maps each candidate path id to the fibers adjacent to its end nodes that are not on the
	 * path. It is computed once in initialize, so topology changes made later are not reflected.
	 */
	private Map<Long,Set<Long>> neighborLinks_p;

	@Override
	public void initialize(NetPlan initialNetPlan , NetPlan currentNetPlan , Map<String, String> algorithmParameters , Map<String, String> simulationParameters , Map<String, String> net2planParameters)
	{
		super.initialize(initialNetPlan , currentNetPlan, algorithmParameters, simulationParameters, net2planParameters);

		final Set<Long> pathIds = cpl.getPathIds();
		neighborLinks_p = new LinkedHashMap<Long,Set<Long>>();
		for (long pathId : pathIds)
		{
			final List<Long> seqFibers = cpl.getPathSequenceOfLinks(pathId);
			neighborLinks_p.put(pathId , computeNeighborLinks(currentNetPlan , seqFibers));
		}
	}

	/**
	 * Same demand checks as first fit, but every path and wavelength is scored before choosing.
	 */
	@Override
	public Quadruple<List<Long>,Integer,Integer,Integer> allocateLp(NetPlan currentNetPlan , SimAction action)
	{
		/* Retrieve demand parameters */
		final long demandId = action.getDemandAdded_demandId();
		final double trafficVolume = currentNetPlan.getDemandOfferedTraffic(demandId);

		/*
		 * We do not do any policy here, but this could be a reason to accept or
		 * block a lightpath request
		 */
		final int numLps = (int) Math.ceil(trafficVolume / binaryRatePerChannel_Gbps);
		if (numLps != 1) throw new RuntimeException ("Bad - This algorithm allocates only single lightpath requests");

		/* Retrieve demand end nodes */
		final long ingressNodeId = currentNetPlan.getDemandIngressNode(demandId);
		final long egressNodeId = currentNetPlan.getDemandEgressNode(demandId);

		/*
		 * Compute IC-RSA problem for this lightpath request choosing, among
		 * all candidate paths and wavelengths, the one with the lowest f_mt
		 */
		final Set<Long> pathIds = cpl.getNodePairPaths(ingressNodeId , egressNodeId);

		Quadruple<List<Long>,Integer,Integer,Integer> bestAllocation = null;
		// Scores can equal Double.MAX_VALUE, so the null check on bestAllocation, not this initial
		// value, makes sure the first feasible candidate is kept.
		double best_f_mt = Double.MAX_VALUE;
		boolean wavelengthPathFound = false;
		for (long pathId : pathIds)
		{
			final List<Long> seqFibers = cpl.getPathSequenceOfLinks(pathId);
			final List<Integer> occupiedWavelengths = new LinkedList<Integer>();
			/* Collect wavelengths occupied on some fiber of this path */
			for (int wavelengthId = 0; wavelengthId < W; wavelengthId++)
			{
				final Set<Long> occupiedFibers_thisWavelength = wavelengthFiberOccupancy.get(wavelengthId);
				final boolean isWavelengthFree = Collections.disjoint(seqFibers , occupiedFibers_thisWavelength);
				if (!isWavelengthFree) occupiedWavelengths.add(wavelengthId);
			}
			
			/* Residual path capacity */
			final int residualCapacity = W - occupiedWavelengths.size();
			
			/* Neighbor fibers of this candidate path */
			final Set<Long> neighborFibers = neighborLinks_p.get(pathId);
			final int numNeighborLinks = neighborFibers.size();
			
			for (int wavelengthId = 0; wavelengthId < W; wavelengthId++)
			{
				// A wavelength in the occupied list is in use on at least one fiber of the path,
				// so it cannot be used end to end.
				if (occupiedWavelengths.contains(wavelengthId)) continue;
				// Same meaning as in first fit: any continuous wavelength counts, even when the
				// banks below turn out to be busy.
				wavelengthPathFound = true;
				
				/* Check whether any add module is free at this node */
				final Set<Integer> availableAddTransponderBankIds_thisWavelength = nodeWavelengthTransponderBankAvailabilityTable_add.get(ingressNodeId , wavelengthId);
				if (!availableAddTransponderBankIds_thisWavelength.isEmpty())
				{
					final Set<Integer> availableDropTransponderBankIds_thisWavelength = nodeWavelengthTransponderBankAvailabilityTable_drop.get(egressNodeId , wavelengthId);

					/* Check whether any drop module is free at this node */
					if (!availableDropTransponderBankIds_thisWavelength.isEmpty())
					{
						/* Add module of this wavelength is available at origin node */
						final int addTransponderBankId = availableAddTransponderBankIds_thisWavelength.iterator().next();

						/*
						 * Drop module of this wavelength is available at
						 * destination node
						 */
						final int dropTransponderBankId = availableDropTransponderBankIds_thisWavelength.iterator().next();						

						/* Compute f_mt: misalignment factor plus traffic factor */
						final int f_m = compute_f_m(neighborFibers , wavelengthId , wavelengthFiberOccupancy);
						// Worked example: 4 neighbor fibers with 3 using this wavelength gives f_m
						// = -3 + 1 = -2 and a misalignment factor of -0.5. A path of 3 hops with 6
						// free wavelengths gives a traffic factor of 0.5, so f_mt = 0.0.
						final double f_mt = compute_f_mt(f_m , seqFibers , numNeighborLinks , residualCapacity);
						
						/* Keep the allocation with the lowest f_mt */
						if (bestAllocation == null || f_mt < best_f_mt)
						{
							// The comparison is strict, so on a tie the first candidate found
							// (earlier path, lower wavelength) stays.
							bestAllocation = Quadruple.of(seqFibers , wavelengthId , addTransponderBankId , dropTransponderBankId);
							best_f_mt = f_mt;
						}
					}
				}
			}
		}
		
		// A null result means no pair had both a free add bank and a free drop bank.
		if (bestAllocation == null)
		{
			/* Block this connection request */
			if (!wavelengthPathFound) blockedConnections_noWavelengthPath++;
			return null;
		}
		
		return bestAllocation;
	}
	
	/**
	 * For each fiber a->b, collects links entering a and links leaving b. Links on the path and
	 * the direct reverse of a fiber (b->a) are excluded.
	 */
	private static Set<Long> computeNeighborLinks(NetPlan netPlan , List<Long> seqFibers)
	{
		// The TreeSet removes duplicates when consecutive hops share a node and would otherwise
		// add the same link twice.
		final Set<Long> neighborLinks = new TreeSet<Long>();
		for (long fiberId : seqFibers)
		{
			final long originNodeId = netPlan.getLinkOriginNode(fiberId);
			final long destinationNodeId = netPlan.getLinkDestinationNode(fiberId);
			
			/* Incoming links at origin node */
			final Set<Long> incomingLinkIds = netPlan.getNodeIncomingLinks(originNodeId);
			for (long linkId : incomingLinkIds)
			{
				if (CollectionUtils.contains(seqFibers,linkId)) continue;
				// This skips the opposite-direction link of the current fiber.
				if (netPlan.getLinkOriginNode(linkId) == destinationNodeId) continue;
				neighborLinks.add(linkId);					
			}
			
			/* Outgoing links at destination node */
			final Set<Long> outgoingLinkIds = netPlan.getNodeOutgoingLinks(destinationNodeId);
			for (long linkId : outgoingLinkIds)
			{
				if (CollectionUtils.contains(seqFibers,linkId)) continue;
				if (netPlan.getLinkDestinationNode(linkId) == originNodeId) continue;
				neighborLinks.add(linkId);					
			}
		}
		
		return neighborLinks;
	}
	
	private static double compute_f_mt(int f_m , List<Long> seqFibers , int numNeighborLinks , int residualCapacity)
	{
		/* Path already saturated */
		if (residualCapacity == 0) return Double.MAX_VALUE;
		
		/* Path has no neighbor links */
		if (numNeighborLinks == 0) return Double.MAX_VALUE;
		
		// Neither guard above lets a zero reach the divisions below.
		final int numHops = seqFibers.size();
		final double misalignmentFactor = (double) f_m / numNeighborLinks;
		final double trafficFactor = (double) numHops / residualCapacity;
		final double f_cmt = misalignmentFactor + trafficFactor;
		
		return f_cmt;
	}
	
	/**
	 * Each neighbor fiber already using this wavelength subtracts 1 and each free one adds 1.
	 * Lower values mean the wavelength is more aligned with its neighbors. The result ranges from
	 * -n to +n for n neighbors.
	 */
	private static int compute_f_m(Set<Long> neighborFibers , int wavelengthId , List<Set<Long>> wavelengthFiberOccupancy)
	{
		int f_m = 0;
		final Set<Long> occupiedFibers_thisWavelength = wavelengthFiberOccupancy.get(wavelengthId);
		for (long fiberId : neighborFibers)
		{
			if (occupiedFibers_thisWavelength.contains(fiberId)) 
				f_m--;
			else
				f_m++;
		}

		return f_m;
	}
}
