/*
 * Tests the virtual topology design, the 1+1 routing with regenerators, and the OSPF weight search
 * on small hand-built plans. Each test builds a NetPlan, runs the algorithm through
 * HostLoop.runAlgorithm with null or a few overriding parameters, and then checks the routes,
 * capacities, utilization, delays or the returned message.
 */
package es.norvebex.girtel.ieeenetwork2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.HostLoop;
import com.net2plan.libraries.IPUtils;
import com.net2plan.libraries.WDMUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class VirtualTopologyDesignTest
{
	/** Nodes on a circle of 500 km; fibers both ways on a ring and the chords; IP demands (Gbps) from each node to the next ones. */
	private static NetPlan mesh(int numNodes, double[] trafficToNextNodes)
	{
		final NetPlan netPlan = new NetPlan();
		final long ipLayerId = netPlan.addLayer("IP", null);
		// Nodes are evenly spaced on a circle of radius 500; with 6 nodes, neighbors are 500 km
		// apart and opposite nodes 1000 km apart.
		for (int i = 0; i < numNodes; i++) netPlan.addNode(500 * Math.cos(i * 2 * Math.PI / numNodes), 500 * Math.sin(i * 2 * Math.PI / numNodes), "N" + i, null);
		for (long i = 0; i < numNodes; i++)
		{
			netPlan.addLinkBidirectional(netPlan.getLayerDefaultId(), i, (i + 1) % numNodes, 80, netPlan.getNodePairEuclideanDistance(i, (i + 1) % numNodes), null);
			// Chords join each node in the first half to the node opposite it, so 6 nodes get 3
			// chords.
			if (i < numNodes / 2) netPlan.addLinkBidirectional(netPlan.getLayerDefaultId(), i, i + numNodes / 2, 80, netPlan.getNodePairEuclideanDistance(i, i + numNodes / 2), null);
			// Node i sends trafficToNextNodes[k - 1] to the node k steps ahead; with 6 nodes and
			// three values this makes 18 demands.
			for (int next = 1; next <= trafficToNextNodes.length; next++) netPlan.addDemand(ipLayerId, i, (i + next) % numNodes, trafficToNextNodes[next - 1], null);
		}
		return netPlan;
	}

	@Test
	public void designCarriesEveryDemandWithinLimitsOnFewerLightpaths()
	{
		final NetPlan netPlan = mesh(6, new double[] { 25, 4, 4 });
		// Takes the second layer id, the IP layer that mesh adds after the default one.
		final long ipLayerId = netPlan.getLayerIds().stream().skip(1).findFirst().get();
		final String message = HostLoop.runAlgorithm(new TCFA_IPoverWDM_OSPFAndVTDE2eDelayLimit(), netPlan, null);
		assertTrue(message, message.startsWith("Ok! "));
		/* 25 Gbps needs two lightpaths at 40 Gbps and 0.5 utilization: 6 x (2 + 1 + 1) at the start */
		assertTrue(netPlan.getNumberOfLinks(ipLayerId) < 24);
		assertTrue(netPlan.getDemandsBlocked(ipLayerId).isEmpty());
		// The 1e-3 slack absorbs rounding in the utilization; the same slack applies to the 50 ms
		// delay check below.
		assertTrue(netPlan.getLinkMaximumUtilization(ipLayerId) <= 0.5 + 1e-3);
		for (double delayInSeconds : netPlan.getRoutePropagationDelayInSecondsVector(ipLayerId)) assertTrue(1000 * delayInSeconds <= 50 + 1e-3);
	}

	@Test
	public void planWithoutTwoLayersThrows()
	{
		final NetPlan netPlan = new NetPlan();
		netPlan.addLinkBidirectional(netPlan.getLayerDefaultId(), netPlan.addNode(0, 0, "a", null), netPlan.addNode(1, 0, "b", null), 80, 100, null);
		netPlan.addDemand(0, 1, 10, null);
		// The plan has only the default layer, so the algorithm must reject it.
		assertThrows(Net2PlanException.class, () -> HostLoop.runAlgorithm(new TCFA_IPoverWDM_OSPFAndVTDE2eDelayLimit(), netPlan, null));
	}

	@Test
	public void rwaGivesEachLightpathALinkDisjointBackupWithRegenerators_orLeavesItUnrouted()
	{
		/* A-B-D 2000 km and A-C-D 3000 km; E hangs from A by a single fiber pair */
		final NetPlan netPlan = new NetPlan();
		final long wdmLayerId = netPlan.getLayerDefaultId();
		for (String name : new String[] { "A", "B", "C", "D", "E" }) netPlan.addNode(0, 0, name, null);
		// getFirst is the forward fiber of each pair; each fiber is created with capacity 1, which
		// the algorithm overwrites with nW.
		final long ab = netPlan.addLinkBidirectional(wdmLayerId, 0, 1, 1, 1000, null).getFirst();
		final long bd = netPlan.addLinkBidirectional(wdmLayerId, 1, 3, 1, 1000, null).getFirst();
		final long ac = netPlan.addLinkBidirectional(wdmLayerId, 0, 2, 1, 1500, null).getFirst();
		final long cd = netPlan.addLinkBidirectional(wdmLayerId, 2, 3, 1, 1500, null).getFirst();
		netPlan.addLinkBidirectional(wdmLayerId, 0, 4, 1, 100, null);
		final long toD = netPlan.addDemand(0, 3, 40, null);
		final long toE = netPlan.addDemand(0, 4, 40, null);
		// Every fiber is at most 1500 km and passes the per-fiber filter, but both paths exceed
		// 1800 km in total and need a regenerator. E is reached by only one fiber pair, so its
		// demand has no disjoint pair of paths.
		final String message = HostLoop.runAlgorithm(new CFA_WDM_RWARPP(), netPlan, Map.of("maxRegeneratorDistanceKm", "1800", "nW", "2"));
		assertEquals("Ok: 1 of 2 lightpaths routed with 1+1 protection", message);
		final long routeId = netPlan.getDemandRoutes(wdmLayerId, toD).iterator().next();
		final long segmentId = netPlan.getRouteBackupSegmentList(wdmLayerId, routeId).get(0);
		// The 2000 km path through B is the primary and the 3000 km path through C is its backup.
		assertEquals(List.of(ab, bd), netPlan.getRouteSequenceOfLinks(routeId));
		assertEquals(List.of(ac, cd), netPlan.getProtectionSegmentSequenceOfLinks(wdmLayerId, segmentId));
		/* 2000 and 3000 km with at most 1800 km between regenerators: one at B and one at C */
		assertEquals("[0, 1]", java.util.Arrays.toString(WDMUtils.getLightpathSeqRegenerators(netPlan, wdmLayerId, routeId)));
		assertEquals("[0, 1]", java.util.Arrays.toString(WDMUtils.getProtectionLightpathSeqRegenerators(netPlan, wdmLayerId, segmentId)));
		assertEquals(Collections.emptySet(), netPlan.getDemandRoutes(wdmLayerId, toE));
		// The fiber capacity now equals nW, 2, instead of the 1 it was created with.
		assertEquals(2, netPlan.getLinkCapacity(wdmLayerId, ab), 0);
	}

	@Test
	public void ospfWeightOptimizationLowersTheUtilizationThatUnitWeightsOverload()
	{
		/* 8 Gbps from 0 to 1: with unit weights all on the direct link, 0->2->1 stays empty */
		final NetPlan netPlan = new NetPlan();
		final long layerId = netPlan.getLayerDefaultId();
		for (int i = 0; i < 3; i++) netPlan.addNode(0, 0, "N" + i, null);
		netPlan.addLink(0, 1, 10, 100, null);
		netPlan.addLink(0, 2, 10, 100, null);
		netPlan.addLink(2, 1, 10, 100, null);
		netPlan.addDemand(0, 1, 8, null);
		IPUtils.setLinkWeights(netPlan, layerId, 1);
		IPUtils.setECMPForwardingRulesFromLinkWeights(netPlan, layerId, IPUtils.getLinkWeightMap(netPlan, layerId));
		// 8 Gbps on the 10 Gbps direct link gives 0.8.
		assertEquals(0.8, netPlan.getLinkMaximumUtilization(), 1e-9);
		// maxWeight 5 limits the search to weights 1 to 5 on each link.
		HostLoop.runAlgorithm(new FA_OSPF_IGPWOVariation(), netPlan, Map.of("maxWeight", "5"));
		// A weight of 2 on the direct link ties it with 0->2->1, so ECMP splits the 8 Gbps into 4
		// per path, giving 0.4.
		assertEquals(0.4, netPlan.getLinkMaximumUtilization(), 1e-9);
		// The demand is now carried over both paths, one route each.
		assertEquals(2, netPlan.getRouteIds().size());
	}
}
