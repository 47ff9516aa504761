package es.norvebex.girtel.icton2014_fixedgridADCA;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.utils.Quadruple;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * 
 * K-Shortest Path First Fit algorithm
 * 
 * 
 */
public class CACSim_AA_WDM_ADCA_KSPFF extends CACSim_AA_WDM_ADCA_template
{

	@Override
	public String getDescription()
	{
		return null;
	}

	/**
	 * First fit: candidate paths are tried in the order the candidate path list returns them, and
	 * wavelengths from index 0 upwards. The first path and wavelength with a free add bank at the
	 * ingress node and a free drop bank at the egress node are returned. Returns null when the
	 * request is blocked.
	 */
	@Override
	protected Quadruple<List<Long>,Integer,Integer,Integer> allocateLp(NetPlan currentNetPlan , SimAction action)
	{
		/* Retrieve demand parameters */
		final long demandId = action.getDemandAdded_demandId();
		final double trafficVolume = currentNetPlan.getDemandOfferedTraffic(demandId);

		/*
		 * We do not do any policy here, but this could be a reason to accept or
		 * block a lightpath request
		 */
		final int numLps = (int) Math.ceil(trafficVolume / binaryRatePerChannel_Gbps);
		// Only demands that fit exactly one channel are allowed. For example, at 10 Gbps per
		// channel, 15 Gbps gives ceil(1.5) = 2 and 0 Gbps gives 0, and both throw.
		if (numLps != 1) throw new RuntimeException ("Bad - This algorithm allocates only single lightpath requests");

		/* Retrieve demand end nodes */
		final long ingressNodeId = currentNetPlan.getDemandIngressNode(demandId);
		final long egressNodeId = currentNetPlan.getDemandEgressNode(demandId);

		/*
		 * Compute IC-RSA problem for this lightpath request using shortest path
		 * + first fit
		 */

		boolean wavelengthPathFound = false;
		// The candidate paths come from the list built once at initialization. They are not
		// recomputed against the current occupancy.
		final Set<Long> pathIds = cpl.getNodePairPaths(ingressNodeId, egressNodeId);
		for (long pathId : pathIds)
		{
			final List<Long> seqFibers = cpl.getPathSequenceOfLinks(pathId);
			/* Try to find a free wavelength along fibers in this path */
			for (int wavelengthId = 0; wavelengthId < W; wavelengthId++)
			{
				final Set<Long> occupiedFibers_thisWavelength = wavelengthFiberOccupancy.get(wavelengthId);
				final boolean isWavelengthFree = Collections.disjoint(seqFibers , occupiedFibers_thisWavelength);

				if (isWavelengthFree)
				{
					// The flag is set as soon as any wavelength is continuous along a path, even
					// if no transponder bank is free afterwards. A block then counts as
					// no-wavelength-path only when no path had a free wavelength at all.
					wavelengthPathFound = true;

					/* Check whether any add module is free at this node */
					final Set<Integer> availableAddTransponderBankIds_thisWavelength = nodeWavelengthTransponderBankAvailabilityTable_add.get(ingressNodeId , wavelengthId);
					// Without a free add bank the search moves on to the next wavelength rather
					// than the next path.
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

							/* Connection accepted */
							return Quadruple.of(seqFibers , wavelengthId , addTransponderBankId , dropTransponderBankId);
						}
					}
				}
			}
		}

		/* Block this connection request */
		if (!wavelengthPathFound) blockedConnections_noWavelengthPath++;
		// Blocks caused only by add/drop contention return null here without touching the
		// no-wavelength-path counter.
		return null;
	}
}
