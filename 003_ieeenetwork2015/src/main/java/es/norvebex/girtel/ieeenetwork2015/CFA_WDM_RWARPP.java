/*
 * Reads and checks four parameters, sets every fiber's capacity to nW, and builds delay-bounded
 * candidate paths once for all demands. A single wavelength occupancy table, read from the plan,
 * is shared across demands. Each routed demand marks its primary and backup wavelengths in it, so
 * demands handled earlier in the iteration order of the demand ids constrain later ones.
 * firstFreeWavelength scores each candidate path against that table, and lightpathAttributes turns
 * a chosen path and wavelength into the route and segment attributes. The returned message counts
 * the demands routed.
 */
package es.norvebex.girtel.ieeenetwork2015;

import com.net2plan.interfaces.networkDesign.IAlgorithm;
import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.libraries.CandidatePathList;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.Pair;
import com.net2plan.utils.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * 1+1 routing, wavelength assignment and regenerator placement of the lightpath demands of the
 * default (WDM) layer. Each demand takes the shortest pair of link-disjoint candidate paths that
 * both have a wavelength free on all their fibers (first fit): the shorter one is its route, the
 * other a protection segment of that route. A demand with no such pair stays unrouted.
 */
public class CFA_WDM_RWARPP implements IAlgorithm
{
	@Override
	public String executeAlgorithm(NetPlan netPlan, Map<String, String> algorithmParameters, Map<String, String> net2planParameters)
	{
		final long wdmLayerId = netPlan.getLayerDefaultId();
		final int K = Integer.parseInt(algorithmParameters.get("K"));
		final int nW = Integer.parseInt(algorithmParameters.get("nW"));
		final double maxE2EDelayInMs = Double.parseDouble(algorithmParameters.get("maxE2EDelayInMs"));
		final double maxRegeneratorDistanceKm = Double.parseDouble(algorithmParameters.get("maxRegeneratorDistanceKm"));
		// The check runs after parsing, so text that cannot be parsed fails with a parse exception
		// before reaching it.
		if (K < 1 || nW < 1 || maxE2EDelayInMs <= 0 || maxRegeneratorDistanceKm <= 0) throw new Net2PlanException("K, nW, maxE2EDelayInMs and maxRegeneratorDistanceKm must be positive");

		/* Fiber capacity counts wavelengths */
		for (long fiberId : netPlan.getLinkIds(wdmLayerId)) netPlan.setLinkCapacity(wdmLayerId, fiberId, nW);
		/* At 200,000 km/s a signal covers 200 km per ms */
		final CandidatePathList cpl = new CandidatePathList(netPlan, new String[] { "K", Integer.toString(K), "maxLengthInKm", Double.toString(maxE2EDelayInMs * 200) });
		final Map<Long, Pair<Long, Long>> fiberMap = netPlan.getLinkMap(wdmLayerId);
		final Map<Long, Double> l_f = netPlan.getLinkLengthInKmMap(wdmLayerId);
		// Indexed by wavelength, each entry holds the fibers that already carry that wavelength,
		// as firstFreeWavelength reads it.
		final List<Set<Long>> wavelengthFiberOccupancy = WDMUtils.getWavelengthFiberOccupancy(netPlan);

		int numRouted = 0;
		final Set<Long> lpDemandIds = netPlan.getDemandIds(wdmLayerId);
		for (long lpDemandId : lpDemandIds)
		{
			/* Candidate paths, shortest first, that need no stretch longer than the regenerator distance */
			final List<List<Long>> paths = new ArrayList<List<Long>>();
			for (long pathId : cpl.getNodePairPaths(netPlan.getDemandIngressNode(wdmLayerId, lpDemandId), netPlan.getDemandEgressNode(wdmLayerId, lpDemandId)))
			{
				final List<Long> seqFibers = cpl.getPathSequenceOfLinks(pathId);
				// Regenerators sit only at nodes, so a path with a single fiber longer than the
				// regenerator distance is dropped even when the path is short.
				if (seqFibers.stream().allMatch(fiberId -> l_f.get(fiberId) <= maxRegeneratorDistanceKm)) paths.add(seqFibers);
			}

			final double[] lengthInKm = paths.stream().mapToDouble(seqFibers -> seqFibers.stream().mapToDouble(l_f::get).sum()).toArray();
			// Each path's wavelength is chosen independently against the current table; the
			// primary and backup may share a wavelength because their fibers are disjoint.
			final int[] wavelength = paths.stream().mapToInt(seqFibers -> firstFreeWavelength(seqFibers, wavelengthFiberOccupancy)).toArray();

			/* The pair (p, b), p before b and so no longer, of least total length */
			int bestP = -1, bestB = -1;
			// Paths are shortest first and p < b, so the primary is never longer than its backup;
			// with strict < a tie keeps the pair found first. For example, with lengths 2000, 3000
			// and 3500 km all disjoint, the pair (0, 1) wins with 5000 km.
			for (int p = 0; p < paths.size(); p++)
				for (int b = p + 1; b < paths.size(); b++)
					if (wavelength[p] != -1 && wavelength[b] != -1 && Collections.disjoint(paths.get(p), paths.get(b)) && (bestP == -1 || lengthInKm[p] + lengthInKm[b] < lengthInKm[bestP] + lengthInKm[bestB]))
					{
						bestP = p;
						bestB = b;
					}
			// A demand with no free disjoint pair gets no route and leaves the occupancy table
			// unchanged.
			if (bestP == -1) continue;
			final List<Long> bestPrimary = paths.get(bestP);
			final List<Long> bestBackup = paths.get(bestB);
			final int bestPrimaryWavelength = wavelength[bestP];
			final int bestBackupWavelength = wavelength[bestB];

			// The route carries the demand's offered traffic on one wavelength, with regenerator
			// positions computed for the primary fibers.
			final long lpRouteId = netPlan.addRoute(wdmLayerId, lpDemandId, netPlan.getDemandOfferedTraffic(wdmLayerId, lpDemandId), 1, bestPrimary,
					lightpathAttributes(bestPrimary, bestPrimaryWavelength, WDMUtils.computeRegeneratorPositions(fiberMap, bestPrimary, l_f, maxRegeneratorDistanceKm)));
			final long segmentId = netPlan.addProtectionSegment(wdmLayerId, bestBackup,
					lightpathAttributes(bestBackup, bestBackupWavelength, WDMUtils.computeRegeneratorPositions(fiberMap, bestBackup, l_f, maxRegeneratorDistanceKm)));
			// The segment is attached only after both the route and the segment exist.
			netPlan.attachProtectionSegmentToRoute(wdmLayerId, segmentId, lpRouteId);
			// Marking both wavelengths in the shared table keeps later demands from picking them
			// on these fibers.
			WDMUtils.allocateResources(bestPrimary, bestPrimaryWavelength, wavelengthFiberOccupancy);
			WDMUtils.allocateResources(bestBackup, bestBackupWavelength, wavelengthFiberOccupancy);
			numRouted++;
		}
		return "Ok: " + numRouted + " of " + lpDemandIds.size() + " lightpaths routed with 1+1 protection";
	}

	/** The lowest wavelength free on all the fibers, or -1. */
	private static int firstFreeWavelength(List<Long> seqFibers, List<Set<Long>> wavelengthFiberOccupancy)
	{
		for (int wavelengthId = 0; wavelengthId < wavelengthFiberOccupancy.size(); wavelengthId++)
			if (Collections.disjoint(seqFibers, wavelengthFiberOccupancy.get(wavelengthId))) return wavelengthId;
		return -1;
	}

	/** The seqWavelengths (one wavelength on every fiber) and seqRegenerators attributes of a lightpath. */
	private static Map<String, String> lightpathAttributes(List<Long> seqFibers, int wavelengthId, int[] seqRegenerators)
	{
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		// Repeats the wavelength once per fiber; two fibers on wavelength 3 give "3 3".
		attributes.put(WDMUtils.SEQ_WAVELENGTHS_ATTRIBUTE, Collections.nCopies(seqFibers.size(), Integer.toString(wavelengthId)).stream().collect(Collectors.joining(" ")));
		// Regenerator flags are joined by spaces, so [0, 1] becomes "0 1".
		attributes.put(WDMUtils.SEQ_REGENERATORS_ATTRIBUTE, IntStream.of(seqRegenerators).mapToObj(Integer::toString).collect(Collectors.joining(" ")));
		return attributes;
	}

	@Override
	public String getDescription()
	{
		return "1+1 routing, wavelength assignment and regenerator placement of lightpaths";
	}

	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		final List<Triple<String, String, String>> parameters = new LinkedList<Triple<String, String, String>>();
		parameters.add(Triple.of("K", "100", "Maximum number of candidate paths per demand"));
		parameters.add(Triple.of("maxE2EDelayInMs", "50", "Maximum end-to-end delay in milliseconds: it bounds the length of a candidate path"));
		parameters.add(Triple.of("maxRegeneratorDistanceKm", "2800", "Maximum distance of the optical signal without going through regeneration"));
		parameters.add(Triple.of("nW", "80", "Number of wavelengths per fiber"));
		return parameters;
	}
}
