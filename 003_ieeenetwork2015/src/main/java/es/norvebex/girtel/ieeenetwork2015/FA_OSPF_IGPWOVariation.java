/*
 * Runs a local search over the OSPF weights. The weight map is changed in place, and every call to
 * cost rewrites the layer's ECMP forwarding rules as well as scoring them. That is why the routing
 * left after the search belongs to the last weight tried, and the best weights are applied once
 * more at the end. The search stops after the given number of passes, at the deadline, or after a
 * pass that changes no weight.
 */
package es.norvebex.girtel.ieeenetwork2015;

import com.net2plan.interfaces.networkDesign.IAlgorithm;
import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.libraries.IPUtils;
import com.net2plan.utils.Triple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * OSPF link weight optimization of the default (IP) layer. Starting from the weights held in the
 * links, it tries, link by link in random order, every weight from 1 to maxWeight, and keeps the one
 * that lowers the cost: the maximum link utilization under ECMP routing, plus penaltyE2EDelay for each
 * route whose propagation delay passes maxE2EDelayInMs. It leaves the best weights in the links and
 * the layer routed by ECMP on them.
 */
public class FA_OSPF_IGPWOVariation implements IAlgorithm
{
	@Override
	public String executeAlgorithm(NetPlan netPlan, Map<String, String> algorithmParameters, Map<String, String> net2planParameters)
	{
		final long ipLayerId = netPlan.getLayerDefaultId();
		if (!"attribute".equals(algorithmParameters.get("initialWeightSetting"))) throw new Net2PlanException("The initial weights can only be taken from the links' attribute");
		final int iterations = Integer.parseInt(algorithmParameters.get("iterations"));
		final double maxExecTimeSecs = Double.parseDouble(algorithmParameters.get("maxExecTimeSecs"));
		final int maxWeight = Integer.parseInt(algorithmParameters.get("maxWeight"));
		final double penaltyE2EDelay = Double.parseDouble(algorithmParameters.get("penaltyE2EDelay"));
		final double maxE2EDelayInMs = Double.parseDouble(algorithmParameters.get("maxE2EDelayInMs"));
		final long randomSeed = Long.parseLong(algorithmParameters.get("randomSeed"));
		if (maxWeight < 1) throw new Net2PlanException("The maximum weight must be at least one");
		// A seed of -1 takes one from the clock, so the link order and the result can differ from
		// run to run.
		final Random random = new Random(randomSeed == -1 ? System.nanoTime() : randomSeed);
		// Deadline in nanoseconds; the default 60 s adds 6e10.
		final long deadline = System.nanoTime() + (long) (maxExecTimeSecs * 1e9);

		final Map<Long, Double> linkWeightMap = IPUtils.getLinkWeightMap(netPlan, ipLayerId);
		// The cost of the starting weights is the bar every trial weight must beat.
		double bestCost = cost(netPlan, ipLayerId, linkWeightMap, penaltyE2EDelay, maxE2EDelayInMs);
		final List<Long> linkIds = new ArrayList<Long>(linkWeightMap.keySet());
		for (int iteration = 0; iteration < iterations && System.nanoTime() < deadline; iteration++)
		{
			boolean changed = false;
			// The same seed gives the same sequence of orders, so runs with a fixed seed can be
			// repeated.
			Collections.shuffle(linkIds, random);
			for (long linkId : linkIds)
			{
				// A pass can stop partway, leaving the remaining links with the weights they had.
				if (System.nanoTime() >= deadline) break;
				final double initialWeight = linkWeightMap.get(linkId);
				double bestWeight = initialWeight;
				for (int weight = 1; weight <= maxWeight; weight++)
				{
					// The current weight's cost is already covered by bestCost, so it is not
					// scored again.
					if (weight == initialWeight) continue;
					linkWeightMap.put(linkId, (double) weight);
					final double cost = cost(netPlan, ipLayerId, linkWeightMap, penaltyE2EDelay, maxE2EDelayInMs);
					// bestCost is the best over all links tried so far, so a weight is kept only
					// if it beats every earlier result; a tie keeps the earlier weight.
					if (cost < bestCost)
					{
						bestCost = cost;
						bestWeight = weight;
					}
				}
				// Undoes the last trial weight, which otherwise would stay in the map.
				linkWeightMap.put(linkId, bestWeight);
				changed |= bestWeight != initialWeight;
			}
			// A full pass with no change is a local optimum, so no later pass can change anything.
			if (!changed) break;
		}

		for (long linkId : linkIds) netPlan.setLinkAttribute(ipLayerId, linkId, IPUtils.LINK_WEIGHT_ATTRIBUTE, Double.toString(linkWeightMap.get(linkId)));
		// The last cost call routed the layer on the last trial weight, so the layer is routed
		// again on the best weights.
		IPUtils.setECMPForwardingRulesFromLinkWeights(netPlan, ipLayerId, linkWeightMap);
		return "Ok: cost " + bestCost;
	}

	/** Routes the layer by ECMP on the weights, and returns the maximum utilization plus the delay penalties. */
	private static double cost(NetPlan netPlan, long ipLayerId, Map<Long, Double> linkWeightMap, double penaltyE2EDelay, double maxE2EDelayInMs)
	{
		// The layer is rerouted on every call, so each score reflects the weights exactly as they
		// are in the map.
		IPUtils.setECMPForwardingRulesFromLinkWeights(netPlan, ipLayerId, linkWeightMap);
		double cost = netPlan.getLinkMaximumUtilization(ipLayerId);
		for (double delayInSeconds : netPlan.getRoutePropagationDelayInSecondsVector(ipLayerId))
			if (1000 * delayInSeconds > maxE2EDelayInMs) cost += penaltyE2EDelay;
		return cost;
	}

	@Override
	public String getDescription()
	{
		return "OSPF link weight optimization by local search, with a penalty for routes over the end-to-end delay limit";
	}

	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		final List<Triple<String, String, String>> parameters = new LinkedList<Triple<String, String, String>>();
		parameters.add(Triple.of("initialWeightSetting", "attribute", "Where the initial weights come from: attribute (the links' weights)"));
		parameters.add(Triple.of("iterations", "10", "Number of passes over the links"));
		parameters.add(Triple.of("maxExecTimeSecs", "60", "Maximum running time in seconds"));
		parameters.add(Triple.of("maxWeight", "20", "Maximum link weight"));
		parameters.add(Triple.of("penaltyE2EDelay", "5000", "Cost added for each route over the end-to-end delay limit"));
		parameters.add(Triple.of("maxE2EDelayInMs", "50", "Maximum end-to-end delay in milliseconds"));
		parameters.add(Triple.of("randomSeed", "1", "Seed of the order in which links are tried; -1 takes one from the clock"));
		return parameters;
	}
}
