/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.libraries;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections15.Transformer;

/**
 * Wavelength bookkeeping of a WDM layer. A fiber's capacity counts its wavelengths; a lightpath is a
 * route whose attribute seqWavelengths holds one wavelength per fiber.
 */
public class WDMUtils
{
	public static final String SEQ_WAVELENGTHS_ATTRIBUTE = "seqWavelengths";
	/** One 0/1 per fiber: 1 means a regenerator at the fiber's origin node. */
	public static final String SEQ_REGENERATORS_ATTRIBUTE = "seqRegenerators";

	/** The capacity (number of wavelengths) of each fiber of the default layer, in increasing id order. */
	public static int[] getFiberNumWavelengthsVector(NetPlan netPlan) { return getFiberNumWavelengthsVector(netPlan, netPlan.getLayerDefaultId()); }

	public static int[] getFiberNumWavelengthsVector(NetPlan netPlan, long layerId)
	{
		return netPlan.getLinkIds(layerId).stream().mapToInt(fiberId -> (int) Math.round(netPlan.getLinkCapacity(layerId, fiberId))).toArray();
	}

	/** For each wavelength, the fibers where a lightpath route of the default layer uses it. */
	public static List<Set<Long>> getWavelengthFiberOccupancy(NetPlan netPlan) { return getWavelengthFiberOccupancy(netPlan, netPlan.getLayerDefaultId()); }

	public static List<Set<Long>> getWavelengthFiberOccupancy(NetPlan netPlan, long layerId)
	{
		final int[] w_f = getFiberNumWavelengthsVector(netPlan, layerId);
		final List<Set<Long>> occupancy = new ArrayList<Set<Long>>();
		for (int wavelengthId = 0; wavelengthId < Arrays.stream(w_f).max().orElse(0); wavelengthId++) occupancy.add(new TreeSet<Long>());
		for (long routeId : netPlan.getRouteIds(layerId))
		{
			final List<Long> seqFibers = netPlan.getRouteSequenceOfLinks(layerId, routeId);
			final int[] seqWavelengths = getLightpathSeqWavelengths(netPlan, layerId, routeId);
			for (int index = 0; index < seqFibers.size(); index++)
			{
				while (occupancy.size() <= seqWavelengths[index]) occupancy.add(new TreeSet<Long>());
				occupancy.get(seqWavelengths[index]).add(seqFibers.get(index));
			}
		}
		return occupancy;
	}

	/** Marks the wavelength as used on the fibers; a fiber already marked is no error. */
	public static void allocateResources(Collection<Long> seqFibers, int wavelengthId, List<Set<Long>> wavelengthFiberOccupancy)
	{
		wavelengthFiberOccupancy.get(wavelengthId).addAll(seqFibers);
	}

	/** Marks the wavelength as free on the fibers. */
	public static void releaseResources(Collection<Long> seqFibers, int wavelengthId, List<Set<Long>> wavelengthFiberOccupancy)
	{
		wavelengthFiberOccupancy.get(wavelengthId).removeAll(seqFibers);
	}

	/** Sets the route of the default layer to use the wavelength on all its fibers. */
	public static void setLightpathSeqWavelengths(NetPlan netPlan, long lpRouteId, int wavelengthId)
	{
		setLightpathSeqWavelengths(netPlan, netPlan.getLayerDefaultId(), lpRouteId, wavelengthId);
	}

	public static void setLightpathSeqWavelengths(NetPlan netPlan, long layerId, long lpRouteId, int wavelengthId)
	{
		final int[] seqWavelengths = new int[netPlan.getRouteSequenceOfLinks(layerId, lpRouteId).size()];
		Arrays.fill(seqWavelengths, wavelengthId);
		netPlan.setRouteAttribute(layerId, lpRouteId, SEQ_WAVELENGTHS_ATTRIBUTE, toString(seqWavelengths));
	}

	public static int[] getLightpathSeqWavelengths(NetPlan netPlan, long layerId, long lpRouteId)
	{
		return parseSeqWavelengths(netPlan.getRouteAttributes(layerId, lpRouteId));
	}

	public static int[] getLightpathSeqRegenerators(NetPlan netPlan, long layerId, long lpRouteId)
	{
		return parse(netPlan.getRouteAttribute(layerId, lpRouteId, SEQ_REGENERATORS_ATTRIBUTE), SEQ_REGENERATORS_ATTRIBUTE);
	}

	public static int[] getProtectionLightpathSeqWavelengths(NetPlan netPlan, long layerId, long segmentId)
	{
		return parseSeqWavelengths(netPlan.getProtectionSegmentAttributes(layerId, segmentId));
	}

	public static int[] getProtectionLightpathSeqRegenerators(NetPlan netPlan, long layerId, long segmentId)
	{
		return parse(netPlan.getProtectionSegmentAttributes(layerId, segmentId).get(SEQ_REGENERATORS_ATTRIBUTE), SEQ_REGENERATORS_ATTRIBUTE);
	}

	/**
	 * The fewest regenerators along the fibers so that no stretch between two of them (or an end) is
	 * longer than the maximum: one 0/1 per fiber, 1 meaning a regenerator at its origin node. Throws
	 * when a single fiber is longer than the maximum.
	 */
	public static int[] computeRegeneratorPositions(Map<Long, Pair<Long, Long>> fiberMap, List<Long> seqFibers, Map<Long, Double> lengthMap, double maxRegeneratorDistanceKm)
	{
		final int[] seqRegenerators = new int[seqFibers.size()];
		double stretchInKm = 0;
		for (int index = 0; index < seqFibers.size(); index++)
		{
			final long fiberId = seqFibers.get(index);
			if (!fiberMap.containsKey(fiberId)) throw new Net2PlanException("Unknown fiber " + fiberId);
			final double lengthInKm = lengthMap.get(fiberId);
			if (lengthInKm > maxRegeneratorDistanceKm) throw new Net2PlanException("Fiber " + fiberId + " is longer than the maximum regenerator distance");
			if (stretchInKm + lengthInKm > maxRegeneratorDistanceKm)
			{
				seqRegenerators[index] = 1;
				stretchInKm = 0;
			}
			stretchInKm += lengthInKm;
		}
		return seqRegenerators;
	}

	/** The seqWavelengths attribute of a lightpath route; throws when it is missing. */
	public static int[] parseSeqWavelengths(Map<String, String> lpRouteAttributes)
	{
		return parse(lpRouteAttributes.get(SEQ_WAVELENGTHS_ATTRIBUTE), SEQ_WAVELENGTHS_ATTRIBUTE);
	}

	/**
	 * Throws unless every lightpath route of the layer has one wavelength per fiber within the
	 * fiber's capacity, and no two routes that are up use one wavelength on one fiber.
	 */
	public static void checkConsistency(NetPlan netPlan, long layerId)
	{
		final Set<String> usedFiberWavelengths = new TreeSet<String>();
		for (long routeId : netPlan.getRouteIds(layerId))
		{
			final List<Long> seqFibers = netPlan.getRouteSequenceOfLinks(layerId, routeId);
			final int[] seqWavelengths = getLightpathSeqWavelengths(netPlan, layerId, routeId);
			if (seqWavelengths.length != seqFibers.size()) throw new Net2PlanException("Lightpath " + routeId + " has not one wavelength per fiber");
			for (int index = 0; index < seqFibers.size(); index++)
			{
				final long fiberId = seqFibers.get(index);
				if (seqWavelengths[index] < 0 || seqWavelengths[index] >= netPlan.getLinkCapacity(layerId, fiberId)) throw new Net2PlanException("Lightpath " + routeId + " uses wavelength " + seqWavelengths[index] + " outside the capacity of fiber " + fiberId);
				if (!netPlan.isRouteDown(layerId, routeId) && !usedFiberWavelengths.add(fiberId + "/" + seqWavelengths[index])) throw new Net2PlanException("Wavelength " + seqWavelengths[index] + " is used twice in fiber " + fiberId);
			}
		}
	}

	public static void checkConsistency(NetPlan netPlan) { checkConsistency(netPlan, netPlan.getLayerDefaultId()); }

	static String toString(int[] values)
	{
		final StringBuilder text = new StringBuilder();
		for (int value : values) text.append(text.length() == 0 ? "" : " ").append(value);
		return text.toString();
	}

	static int[] parse(String text, String attributeName)
	{
		if (text == null) throw new Net2PlanException("Missing attribute " + attributeName);
		return text.isBlank() ? new int[0] : Arrays.stream(text.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
	}

	/** A fiber weight: Double.MAX_VALUE on the fibers to avoid, the base weight elsewhere. */
	public static class WavelengthOccupancyTransformer implements Transformer<Long, Double>
	{
		private final Transformer<Long, Double> baseWeights;
		private final Set<Long> fibersToAvoid;

		public WavelengthOccupancyTransformer(Transformer<Long, Double> baseWeights, Set<Long> fibersToAvoid)
		{
			this.baseWeights = baseWeights;
			this.fibersToAvoid = fibersToAvoid;
		}

		@Override
		public Double transform(Long fiberId) { return fibersToAvoid.contains(fiberId) ? Double.MAX_VALUE : baseWeights.transform(fiberId); }
	}
}
