/*
 * Runs each job in turn and prints its results. It uses three plans: dualHomingNetwork for the
 * homing steps, the two dual-homing dimensionings and the flow-and-failure simulations; wdmMesh
 * for the lightpath admission simulations; and ipOverWdmMesh for the virtual topology design. The
 * homing and consolidation change netPlan in place. Dimensioning then runs on a copy, path
 * restoration on a copy of that result, and both simulations on the dimensioned plan after its
 * default layer is switched to IP. The steps must therefore keep this order.
 */
package es.norvebex.girtel.example;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.HostLoop;

import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.CACSim_EG_flowGenerator;
import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.ControlPlane_IPoverWDM_dualHoming_nodeDisjoint;
import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.ControlPlane_IPoverWDM_dualHoming_pathRestoration;
import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.KTHUtils;
import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.OnlineSim_FlowAndFailureGenerator;
import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint;
import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.TCFA_IPoverWDM_dualHomingDimensioning_pathRestoration;
import es.norvebex.girtel.icton2014_fixedgridADCA.CACSim_AA_WDM_ADCA_KSPFF;
import es.norvebex.girtel.icton2014_fixedgridADCA.CACSim_AA_WDM_ADCA_misAlignment;
import es.norvebex.girtel.ieeenetwork2015.TCFA_IPoverWDM_OSPFAndVTDE2eDelayLimit;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** Plays the user of the host program: builds small networks and runs every job through the host's running loop. */
public class Example
{
	public static void main(String[] args)
	{
		final NetPlan netPlan = dualHomingNetwork();
		// The second layer id is the IP layer added after the default WDM layer.
		final long ipLayerId = netPlan.getLayerIds().stream().skip(1).findFirst().get();

		System.out.println("== KTHUtils.dualHomingNearestNeighbor");
		KTHUtils.dualHomingNearestNeighbor(netPlan, KTHUtils.DistanceType.EUCLIDEAN_DISTANCE);
		// The first set holds the local exchanges; the second, used further down, holds the
		// metro-core nodes.
		final Set<Long> localExchanges = KTHUtils.computeLocalExchangesAndMetroCoreNodes(netPlan).getFirst();
		for (long le : localExchanges)
			System.out.println(name(netPlan, le) + " homes: " + name(netPlan, Long.parseLong(netPlan.getNodeAttribute(le, KTHUtils.PRIMARY_MCNODE_ATTRIBUTE_NAME)))
				+ ", " + name(netPlan, Long.parseLong(netPlan.getNodeAttribute(le, KTHUtils.SECONDARY_MCNODE_ATTRIBUTE_NAME))));
		System.out.println(netPlan.getNumberOfLinks(ipLayerId) + " IP access links");

		System.out.println("== KTHUtils.consolidateLocalExchanges");
		KTHUtils.consolidateLocalExchanges(netPlan, false);
		// Local exchanges are computed again because the consolidation ran in between.
		for (long le : KTHUtils.computeLocalExchangesAndMetroCoreNodes(netPlan).getFirst())
			System.out.println(name(netPlan, le) + " at " + netPlan.getNodeXYPosition(le) + ", population " + netPlan.getNodeAttribute(le, "population"));

		System.out.println("== TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint");
		// Dimensioning works on a copy, so netPlan keeps the consolidated plan as it was before
		// dimensioning.
		final NetPlan dimensioned = netPlan.copy();
		System.out.println(HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint(), dimensioned, null)
			+ ": " + dimensioned.getNumberOfDemands(ipLayerId) + " IP demands on " + dimensioned.getNumberOfDemands(dimensioned.getLayerIds().iterator().next()) + " lightpaths");
		for (long mc : KTHUtils.computeLocalExchangesAndMetroCoreNodes(dimensioned).getSecond())
			System.out.println(name(dimensioned, mc) + " numTransponders " + dimensioned.getNodeAttribute(mc, KTHUtils.MCNODE_NUM_TRANSPONDERS));

		System.out.println("== TCFA_IPoverWDM_dualHomingDimensioning_pathRestoration");
		// Path restoration starts from the node-disjoint dimensioning result instead of the
		// undimensioned plan.
		final NetPlan restored = dimensioned.copy();
		System.out.println(HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_pathRestoration(), restored, null));
		for (long srg : restored.getSRGIds())
			System.out.println("SRG " + restored.getSRGAttribute(srg, "name") + ": numTransponders " + restored.getSRGAttribute(srg, KTHUtils.MCNODE_NUM_TRANSPONDERS) + ", numLightpaths " + restored.getSRGAttribute(srg, "numLightpaths"));

		/* Online simulations of flows and failures: flows are IP demands, so the IP layer is the default one */
		dimensioned.setLayerDefaultId(ipLayerId);
		// Both simulations use 1 Gbps flows with a mean duration of 3600 s.
		final Map<String, String> flowsAndFailures = Map.of("flowSizeInGbps", "1", "meanFlowDurationInSeconds", "3600");
		System.out.println("== OnlineSim_FlowAndFailureGenerator + ControlPlane_IPoverWDM_dualHoming_nodeDisjoint");
		System.out.println(HostLoop.runSimulation(dimensioned, new OnlineSim_FlowAndFailureGenerator(), flowsAndFailures, new ControlPlane_IPoverWDM_dualHoming_nodeDisjoint(), null, 3000, Double.MAX_VALUE).getFirst());
		System.out.println("== OnlineSim_FlowAndFailureGenerator + ControlPlane_IPoverWDM_dualHoming_pathRestoration (optical restoration)");
		System.out.println(HostLoop.runSimulation(dimensioned, new OnlineSim_FlowAndFailureGenerator(), flowsAndFailures, new ControlPlane_IPoverWDM_dualHoming_pathRestoration(), Map.of("opticalRestoration", "true"), 3000, Double.MAX_VALUE).getFirst());

		/* Lightpath requests on a WDM mesh, with add/drop contention */
		final Map<String, String> lightpathRequests = Map.of("flowSizeInGbps", "10", "meanFlowDurationInSeconds", "3600");
		System.out.println("== CACSim_EG_flowGenerator + CACSim_AA_WDM_ADCA_KSPFF");
		// Each run builds a fresh wdmMesh so both processors start from the same plan.
		// incrementalModel false keeps a simulation running after the first block.
		System.out.println(HostLoop.runSimulation(wdmMesh(), new CACSim_EG_flowGenerator(), lightpathRequests, new CACSim_AA_WDM_ADCA_KSPFF(), Map.of("incrementalModel", "false"), 3000, Double.MAX_VALUE).getFirst());
		System.out.println("== CACSim_EG_flowGenerator + CACSim_AA_WDM_ADCA_misAlignment");
		System.out.println(HostLoop.runSimulation(wdmMesh(), new CACSim_EG_flowGenerator(), lightpathRequests, new CACSim_AA_WDM_ADCA_misAlignment(), Map.of("incrementalModel", "false"), 3000, Double.MAX_VALUE).getFirst());

		System.out.println("== TCFA_IPoverWDM_OSPFAndVTDE2eDelayLimit");
		final NetPlan virtualTopology = ipOverWdmMesh();
		System.out.println(HostLoop.runAlgorithm(new TCFA_IPoverWDM_OSPFAndVTDE2eDelayLimit(), virtualTopology, null));
		// Counts the IP links, that is the lightpaths left after the design.
		System.out.println("Lightpaths left: " + virtualTopology.getNumberOfLinks(virtualTopology.getLayerIds().stream().skip(1).findFirst().get()));
	}

	/**
	 * Six nodes about 500 km apart, with fibers both ways (lengths in km) on a ring and three chords,
	 * and an IP layer with 4 Gbps between most node pairs and 25 Gbps (two lightpaths at the start) between some.
	 */
	static NetPlan ipOverWdmMesh()
	{
		final NetPlan netPlan = new NetPlan();
		final long ipLayerId = netPlan.addLayer("IP", null);
		// Nodes are 60 degrees apart on a circle of radius 500, so ring neighbors are 500 km apart
		// and the chords 0-3, 1-4 and 2-5 are 1000 km long.
		for (int i = 0; i < 6; i++) netPlan.addNode(500 * Math.cos(i * Math.PI / 3), 500 * Math.sin(i * Math.PI / 3), "N" + i, null);
		for (int[] pair : new int[][] { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 5 }, { 5, 0 }, { 0, 3 }, { 1, 4 }, { 2, 5 } })
			netPlan.addLinkBidirectional(netPlan.getLayerDefaultId(), pair[0], pair[1], 80, netPlan.getNodePairEuclideanDistance(pair[0], pair[1]), null);
		for (long i = 0; i < 6; i++)
			for (long j = 0; j < 6; j++)
				if (i != j && (i + j) % 5 != 0) netPlan.addDemand(ipLayerId, i, j, (i + 2 * j) % 7 == 0 ? 25 : 4, null);
		return netPlan;
	}

	/** A ring of five nodes with two chords, fibers both ways of 4 wavelengths, and 30 Gbps between every node pair. */
	static NetPlan wdmMesh()
	{
		final NetPlan netPlan = new NetPlan();
		// Five nodes on a circle of radius 100.
		for (int i = 0; i < 5; i++) netPlan.addNode(100 * Math.cos(i * 2 * Math.PI / 5), 100 * Math.sin(i * 2 * Math.PI / 5), "N" + i, null);
		for (int[] pair : new int[][] { { 0, 1 }, { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 0 }, { 0, 2 }, { 0, 3 } })
			netPlan.addLinkBidirectional(netPlan.getLayerDefaultId(), pair[0], pair[1], 4, netPlan.getNodePairEuclideanDistance(pair[0], pair[1]), null);
		for (long i = 0; i < 5; i++)
			for (long j = 0; j < 5; j++)
				if (i != j) netPlan.addDemand(i, j, 30, null);
		return netPlan;
	}

	/**
	 * Four metro-core nodes M0..M3 in a full mesh of fibers of 4 wavelengths; five local exchanges,
	 * two of them (L0, L1) next to the same pair of homes; IP demands between local exchanges.
	 * An SRG for each metro-core node and each fiber pair.
	 */
	static NetPlan dualHomingNetwork()
	{
		final NetPlan netPlan = new NetPlan();
		final long wdmLayerId = netPlan.getLayerDefaultId();
		netPlan.setLayerName(wdmLayerId, "WDM");
		final long ipLayerId = netPlan.addLayer("IP", null);
		// The metro-core nodes sit on the corners of a 100 km square, so the diagonal fibers are
		// about 141.4 km long.
		final double[][] metroCore = { { 0, 0 }, { 100, 0 }, { 100, 100 }, { 0, 100 } };
		final long[] mc = new long[metroCore.length];
		for (int i = 0; i < mc.length; i++)
		{
			// Metro-core nodes carry level 2; local exchanges below carry level 1 and a
			// population.
			mc[i] = netPlan.addNode(metroCore[i][0], metroCore[i][1], "M" + i, Map.of("level", "2"));
			netPlan.addSRG(Set.of(mc[i]), Collections.emptySet(), 30, 0.1, Map.of("name", "M" + i));
		}
		for (int i = 0; i < mc.length; i++)
			for (int j = i + 1; j < mc.length; j++)
			{
				final double km = netPlan.getNodePairEuclideanDistance(mc[i], mc[j]);
				final long forward = netPlan.addLink(wdmLayerId, mc[i], mc[j], 4, km, null);
				final long backward = netPlan.addLink(wdmLayerId, mc[j], mc[i], 4, km, null);
				// One SRG covers both directions of each fiber pair, so a failure takes out the
				// pair together.
				netPlan.addSRG(Collections.emptySet(), Set.of(forward, backward), 30, 0.1, Map.of("name", "M" + i + "-M" + j));
			}
		// Each row is x, y and population; L0 and L1 lie near M0 and M1.
		final double[][] localExchange = { { 10, -10, 300 }, { 20, -5, 200 }, { 110, 40, 500 }, { -10, 90, 400 }, { 90, 110, 600 } };
		final long[] le = new long[localExchange.length];
		for (int i = 0; i < le.length; i++)
			le[i] = netPlan.addNode(localExchange[i][0], localExchange[i][1], "L" + i, Map.of("level", "1", "population", Integer.toString((int) localExchange[i][2])));
		final double[][] demands = { { 0, 2, 25 }, { 2, 3, 5 }, { 3, 4, 12 }, { 4, 0, 6 }, { 0, 3, 8 }, { 1, 4, 4 } };
		// Each row is source local exchange, destination local exchange and Gbps; {0, 2, 25} asks
		// 25 Gbps from L0 to L2.
		for (double[] demand : demands) netPlan.addDemand(ipLayerId, le[(int) demand[0]], le[(int) demand[1]], demand[2], null);
		return netPlan;
	}

	private static String name(NetPlan netPlan, long nodeId) { return netPlan.getNodeName(nodeId); }
}
