/*
 * Checks homing, consolidation, demand splitting and the two dimensioning algorithms on small
 * plans built in code, plus one control-plane event. network and homed build the plans, layer and
 * home read them back, and metroCoreNodes lists the metro-core nodes an IP route crosses. The
 * assertions take node and SRG ids in creation order: M0..M3 are nodes 0..3 and L0..L4 are nodes
 * 4..8.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.HostLoop;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.utils.LongUtils;

import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class DualHomingTest
{
	/** Metro-core nodes M0..M3 at the corners of a 100 km square, with fibers of 4 wavelengths. */
	static final double[][] SQUARE = { { 0, 0 }, { 100, 0 }, { 100, 100 }, { 0, 100 } };
	/**
	 * With SQUARE, network gives these pairs SRG ids 4 to 9 in this order, after SRGs 0..3 of the
	 * nodes; the pair M0-M3 is SRG 6.
	 */
	static final int[][] FULL_MESH = { { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 2 }, { 1, 3 }, { 2, 3 } };

	/**
	 * A two-layer plan: metro-core nodes (level 2) with the fiber pairs given (an SRG each, and one
	 * per node), local exchanges (level 1; x, y, population) and IP demands (from, to, Gbps) between them.
	 */
	static NetPlan network(double[][] metroCore, int[][] fiberPairs, double[][] localExchanges, double[][] demands)
	{
		final NetPlan netPlan = new NetPlan();
		// Fibers are added below with no layer id and land in the initial layer, index 0 for
		// layer(); this IP layer is index 1.
		final long ipLayerId = netPlan.addLayer("IP", null);
		final long[] mc = new long[metroCore.length];
		for (int i = 0; i < mc.length; i++)
		{
			mc[i] = netPlan.addNode(metroCore[i][0], metroCore[i][1], "M" + i, Map.of("level", "2"));
			// One SRG per node, added right after the node, so the SRG of Mi has id i.
			netPlan.addSRG(Set.of(mc[i]), Collections.emptySet(), 30, 0.1, null);
		}
		for (int[] pair : fiberPairs)
		{
			final double km = netPlan.getNodePairEuclideanDistance(mc[pair[0]], mc[pair[1]]);
			// Capacity 4 is the fiber's wavelength count; on SQUARE a side is 100 km and a
			// diagonal about 141.4 km.
			final long forward = netPlan.addLink(mc[pair[0]], mc[pair[1]], 4, km, null);
			// Both directions of the pair share one SRG, so failing it cuts the pair both ways.
			netPlan.addSRG(Collections.emptySet(), Set.of(forward, netPlan.addLink(mc[pair[1]], mc[pair[0]], 4, km, null)), 30, 0.1, null);
		}
		final long[] le = new long[localExchanges.length];
		// Population is truncated to an integer string: 300.7 would be stored as 300.
		for (int i = 0; i < le.length; i++) le[i] = netPlan.addNode(localExchanges[i][0], localExchanges[i][1], "L" + i, Map.of("level", "1", "population", Integer.toString((int) localExchanges[i][2])));
		for (double[] demand : demands) netPlan.addDemand(ipLayerId, le[(int) demand[0]], le[(int) demand[1]], demand[2], null);
		return netPlan;
	}

	/** Local exchanges homed to (M0,M1), (M1,M2), (M3,M0), (M2,M3) and again (M0,M1). */
	static NetPlan homed(double[][] demands)
	{
		// By Euclidean distance L0 is 14.1 from M0 and 90.6 from M1, L1 is 41.2 from M1 and 60.8
		// from M2, L2 is 14.1 from M3 and 90.6 from M0, and L3 is 14.1 from M2 and 90.6 from M3.
		final NetPlan netPlan = network(SQUARE, FULL_MESH, new double[][] { { 10, -10, 300 }, { 110, 40, 500 }, { -10, 90, 400 }, { 90, 110, 600 }, { 20, -5, 200 } }, demands);
		KTHUtils.dualHomingNearestNeighbor(netPlan, KTHUtils.DistanceType.EUCLIDEAN_DISTANCE);
		return netPlan;
	}

	static long layer(NetPlan netPlan, int index) { return netPlan.getLayerIds().stream().skip(index).findFirst().get(); }

	static long home(NetPlan netPlan, long localExchangeId, String attribute) { return Long.parseLong(netPlan.getNodeAttribute(localExchangeId, attribute)); }

	/** The metro-core nodes that an IP route crosses. */
	static long[] metroCoreNodes(NetPlan netPlan, long routeId)
	{
		final long ipLayerId = layer(netPlan, 1);
		final List<Long> seqLinks = netPlan.getRouteSequenceOfLinks(ipLayerId, routeId);
		// Two links mean exchange, shared home, exchange; the one metro-core node is the end of
		// the first link.
		if (seqLinks.size() == 2) return new long[] { netPlan.getLinkDestinationNode(ipLayerId, seqLinks.get(0)) };
		// Otherwise the second link is the lightpath's IP link, whose seqNodes attribute lists the
		// nodes it crosses.
		return Arrays.stream(netPlan.getLinkAttribute(ipLayerId, seqLinks.get(1), "seqNodes").split(" ")).mapToLong(Long::parseLong).toArray();
	}

	@Test
	public void dualHomingNearestNeighborLinksEachLocalExchangeToItsTwoNearestMetroCoreNodes()
	{
		final NetPlan netPlan = homed(new double[0][]);
		final long ipLayerId = layer(netPlan, 1);
		final long le = 4 + 4; // L4 at (20, -5): M0 at 20.6, M1 at 80.2
		assertEquals(0, home(netPlan, le, KTHUtils.PRIMARY_MCNODE_ATTRIBUTE_NAME));
		assertEquals(1, home(netPlan, le, KTHUtils.SECONDARY_MCNODE_ATTRIBUTE_NAME));
		assertEquals(1, netPlan.getNodePairLinks(ipLayerId, le, 1).size());
		assertEquals(1, netPlan.getNodePairLinks(ipLayerId, 1, le).size());
		assertEquals(netPlan.getNodePairEuclideanDistance(le, 0), netPlan.getLinkLengthInKm(ipLayerId, netPlan.getNodePairLinks(ipLayerId, le, 0).iterator().next()), 1e-9);
		// Five exchanges, two homes each, one link each way: 5 x 2 x 2 = 20.
		assertEquals(5 * 4, netPlan.getNumberOfLinks(ipLayerId));
	}

	@Test
	public void haversineDistanceTakesLongitudeAndLatitude()
	{
		/* At latitude 80, 20 degrees of longitude are shorter than 10 of latitude */
		final NetPlan netPlan = network(new double[][] { { 20, 80 }, { 0, 70 }, { 0, 95 } }, new int[0][], new double[][] { { 0, 80, 1 }, { 1, 80, 1 } }, new double[0][]);
		// Copied before homing so the Euclidean run starts unhomed; x is longitude and y latitude,
		// so node 3 sits at (0, 80).
		final NetPlan euclidean = netPlan.copy();
		KTHUtils.dualHomingNearestNeighbor(netPlan, KTHUtils.DistanceType.HAVERSINE_DISTANCE_IN_KM);
		// By haversine M0 is under 400 km away along latitude 80, M1 about 1100 km and M2 about
		// 1700 km.
		assertEquals(List.of(0L, 1L), List.of(home(netPlan, 3, KTHUtils.PRIMARY_MCNODE_ATTRIBUTE_NAME), home(netPlan, 3, KTHUtils.SECONDARY_MCNODE_ATTRIBUTE_NAME)));
		KTHUtils.dualHomingNearestNeighbor(euclidean, KTHUtils.DistanceType.EUCLIDEAN_DISTANCE);
		// On raw degrees M1 is 10 away, M2 15 and M0 20.
		assertEquals(List.of(1L, 2L), List.of(home(euclidean, 3, KTHUtils.PRIMARY_MCNODE_ATTRIBUTE_NAME), home(euclidean, 3, KTHUtils.SECONDARY_MCNODE_ATTRIBUTE_NAME)));
	}

	@Test
	public void consolidateLocalExchangesMergesThoseWithTheSameHomes()
	{
		final NetPlan netPlan = homed(new double[0][]);
		KTHUtils.consolidateLocalExchanges(netPlan, false);
		// L0 and L4 both home to (M0, M1) and merge, leaving four exchanges.
		assertEquals(4, KTHUtils.computeLocalExchangesAndMetroCoreNodes(netPlan).getFirst().size());
		// The merged node keeps L0's id 4 and sits at the plain mean of (10,-10) and (20,-5);
		// weighting by population would give (14,-8).
		assertEquals(new Point2D.Double(15, -7.5), netPlan.getNodeXYPosition(4));
		// Populations add: 300 + 200.
		assertEquals("500", netPlan.getNodeAttribute(4, "population"));
	}

	@Test
	public void fewerThanTwoLocalExchangesOrMetroCoreNodesThrow()
	{
		final NetPlan oneLocalExchange = network(SQUARE, FULL_MESH, new double[][] { { 10, -10, 1 } }, new double[0][]);
		assertThrows(Net2PlanException.class, () -> KTHUtils.dualHomingNearestNeighbor(oneLocalExchange, KTHUtils.DistanceType.EUCLIDEAN_DISTANCE));
		final NetPlan oneMetroCore = network(new double[][] { { 0, 0 } }, new int[0][], new double[][] { { 10, -10, 1 }, { 5, 5, 1 } }, new double[0][]);
		// A single metro-core node cannot give any exchange two homes.
		assertThrows(Net2PlanException.class, () -> KTHUtils.consolidateLocalExchanges(oneMetroCore, false));
	}

	@Test
	public void preprocessDemandsSplitsToTheLightpathRate()
	{
		final NetPlan netPlan = homed(new double[][] { { 0, 1, 25 }, { 1, 2, 10 } });
		final long ipLayerId = layer(netPlan, 1);
		KTHUtils.preprocessDemands(netPlan, ipLayerId, 10);
		// 25 Gbps becomes 10, 10 and 5, and the 10 Gbps demand stays whole.
		assertArrayEquals(new double[] { 10, 10, 10, 5 }, netPlan.getDemandOfferedTrafficVector(ipLayerId), 1e-9);
	}

	@Test
	public void nodeDisjointDimensioningPlacesEveryFlowOnTwoRoutesWithoutCommonMetroCoreNode()
	{
		final NetPlan netPlan = homed(new double[][] { { 0, 3, 25 }, { 1, 2, 5 }, { 2, 3, 8 } });
		assertEquals("Ok", HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint(), netPlan, null));
		final long wdmLayerId = layer(netPlan, 0);
		final long ipLayerId = layer(netPlan, 1);
		// The 25 Gbps flow yields three demands and the others one each: 3 + 1 + 1.
		assertEquals(5, netPlan.getNumberOfDemands(ipLayerId));
		for (long flowId : netPlan.getDemandIds(ipLayerId))
		{
			final Long[] routes = netPlan.getDemandRoutes(ipLayerId, flowId).toArray(new Long[0]);
			assertEquals(2, routes.length);
			// The two routes share no metro-core node, so losing any one still leaves the flow a
			// route.
			assertFalse(LongUtils.containsAny(metroCoreNodes(netPlan, routes[0]), metroCoreNodes(netPlan, routes[1])));
		}
		for (long mc = 0; mc < 4; mc++)
			assertEquals(Math.max(netPlan.getNodeOutgoingDemands(wdmLayerId, mc).size(), netPlan.getNodeIncomingDemands(wdmLayerId, mc).size()), Integer.parseInt(netPlan.getNodeAttribute(mc, KTHUtils.MCNODE_NUM_TRANSPONDERS)));
		assertTrue(netPlan.getNumberOfDemands(wdmLayerId) > 0);
	}

	@Test
	public void flowBetweenLocalExchangesWithTheSameHomesTakesTheTwoLinkRoutes()
	{
		final NetPlan netPlan = homed(new double[][] { { 0, 4, 5 } });
		HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint(), netPlan, null);
		final long ipLayerId = layer(netPlan, 1);
		// L0 and L4 share the homes (M0, M1), so each route is exchange, home, exchange and no
		// lightpath is needed.
		for (long routeId : netPlan.getRouteIds(ipLayerId)) assertEquals(2, netPlan.getRouteSequenceOfLinks(ipLayerId, routeId).size());
		assertEquals(0, netPlan.getNumberOfDemands(layer(netPlan, 0)));
	}

	@Test
	public void noNodeDisjointPairMakesNodeDisjointDimensioningThrow()
	{
		/* A chain M0-M1-M2-M3, with homes (M0,M1) and (M3,M2) */
		final NetPlan netPlan = network(new double[][] { { 0, 0 }, { 100, 0 }, { 200, 0 }, { 300, 0 } }, new int[][] { { 0, 1 }, { 1, 2 }, { 2, 3 } },
			new double[][] { { 40, 10, 1 }, { 260, 10, 1 } }, new double[][] { { 0, 1, 5 } });
		// L0 homes to (M0, M1) and L1 to (M3, M2); every path between the pairs crosses M1 and M2,
		// so no two routes avoid a shared metro-core node and dimensioning throws.
		KTHUtils.dualHomingNearestNeighbor(netPlan, KTHUtils.DistanceType.EUCLIDEAN_DISTANCE);
		assertThrows(Net2PlanException.class, () -> HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint(), netPlan, null));
	}

	@Test
	public void fullTransponderCountAtAHomeBlocksANewLightpath()
	{
		// L0 -> L3 shares no home, so it needs a lightpath and a transponder at each end.
		for (String numTransponders : new String[] { "0", "1" })
		{
			final NetPlan netPlan = homed(new double[][] { { 0, 3, 5 } });
			// Set before initialize, which reads the counts once.
			for (long mc = 0; mc < 4; mc++) netPlan.setNodeAttribute(mc, KTHUtils.MCNODE_NUM_TRANSPONDERS, numTransponders);
			final ControlPlane_IPoverWDM_dualHoming_nodeDisjoint controlPlane = new ControlPlane_IPoverWDM_dualHoming_nodeDisjoint();
			controlPlane.initialize(null, netPlan, HostLoop.parameters(controlPlane.getParameters(), null), null, HostLoop.net2planParameters());
			final long ipLayerId = layer(netPlan, 1);
			final long flowId = netPlan.getDemandIds(ipLayerId).iterator().next();
			controlPlane.processEvent(netPlan, new SimEvent(0, SimAction.Factory.demandAdded(ipLayerId, flowId), SimEvent.DestinationModule.EVENT_PROCESSOR));
			// A blocked flow is removed by the base processEvent, so it stays active only with one
			// transponder free.
			assertEquals(numTransponders.equals("1"), netPlan.isDemandActive(ipLayerId, flowId));
		}
	}

	@Test
	public void pathRestorationDimensioningWritesTranspondersAndLightpathsOfEachFailure()
	{
		final NetPlan netPlan = homed(new double[][] { { 0, 3, 5 }, { 1, 2, 5 } });
		HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint(), netPlan, null);
		final long wdmLayerId = layer(netPlan, 0);
		assertEquals("Ok", HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_pathRestoration(), netPlan, null));
		/* SRG 0 is the failure of M0: its lightpaths go, and M0 needs no transponder */
		final long lightpathsWithoutM0 = netPlan.getDemandIds(wdmLayerId).stream().filter(d -> netPlan.getDemandIngressNode(wdmLayerId, d) != 0 && netPlan.getDemandEgressNode(wdmLayerId, d) != 0).count();
		// Counted on the plan as the run left it: lightpaths that neither start nor end at M0.
		assertEquals(Long.toString(lightpathsWithoutM0), netPlan.getSRGAttribute(0, "numLightpaths"));
		// The attribute lists node=count pairs, starting with node 0.
		assertTrue(netPlan.getSRGAttribute(0, KTHUtils.MCNODE_NUM_TRANSPONDERS).startsWith("0=0,1="));
		for (long srgId : netPlan.getSRGIds()) assertTrue(netPlan.getSRGAttribute(srgId, "numLightpaths") != null);
	}
}
