/*
 * Drives the control planes through whole simulations with the flow-and-failure generator over a
 * dimensioned design, and through hand-made sequences of flow arrivals, SRG failures and repairs
 * and flow removals on an empty homed plan. start sets transponders and initializes, addFlow hands
 * over a DEMAND_ADDED, and change turns one plan change into one event. Subclasses assert the
 * invariants of each mode after every event: two routes per flow for node-disjoint, and for path
 * restoration at most one route per flow and none down after a failure.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import static es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.DualHomingTest.homed;
import static es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.DualHomingTest.layer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.HostLoop;
import com.net2plan.interfaces.simulation.IEventProcessor;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.libraries.WDMUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class OnlineSimulationTest
{
	/**
	 * Rows are from and to exchange indexes and Gbps; exchange i is node 4 + i.
	 */
	static final double[][] FLOWS = { { 0, 3, 6 }, { 1, 2, 5 }, { 2, 3, 8 }, { 3, 4, 4 }, { 4, 1, 6 } };
	/**
	 * Flows of 1 Gbps lasting an hour on average.
	 */
	static final Map<String, String> ONE_GBPS_FLOWS_OF_AN_HOUR = Map.of("flowSizeInGbps", "1", "meanFlowDurationInSeconds", "3600");

	/** The homed network dimensioned for FLOWS, with the IP layer as default, where flows arrive. */
	static NetPlan dimensioned()
	{
		final NetPlan netPlan = homed(FLOWS);
		HostLoop.runAlgorithm(new TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint(), netPlan, null);
		// Flows are generated on the default layer, so it must be IP rather than the fibers.
		netPlan.setLayerDefaultId(layer(netPlan, 1));
		return netPlan;
	}

	/** Starts a control plane on the design with enough transponders everywhere, as the simulation does. */
	static IControlPlane_IPoverWDM_dualHoming start(IControlPlane_IPoverWDM_dualHoming controlPlane, NetPlan netPlan, Map<String, String> parameters)
	{
		// Overwrites the counts dimensioning wrote, so transponders do not limit these tests.
		for (long mc = 0; mc < 4; mc++) netPlan.setNodeAttribute(mc, KTHUtils.MCNODE_NUM_TRANSPONDERS, "100");
		// After the attribute, since initialize reads it once.
		controlPlane.initialize(null, netPlan, HostLoop.parameters(controlPlane.getParameters(), parameters), null, HostLoop.net2planParameters());
		return controlPlane;
	}

	static long addFlow(IEventProcessor controlPlane, NetPlan netPlan, long ingress, long egress, double gbps)
	{
		final long ipLayerId = layer(netPlan, 1);
		// The demand exists before the event, as with the flow generator; if blocked, the base
		// class removes it and the returned id is no longer active.
		final long flowId = netPlan.addDemand(ipLayerId, ingress, egress, gbps, null);
		controlPlane.processEvent(netPlan, new SimEvent(0, SimAction.Factory.demandAdded(ipLayerId, flowId), SimEvent.DestinationModule.EVENT_PROCESSOR));
		return flowId;
	}

	/** Fails (down) or repairs an SRG, or removes a flow, with action monitoring on, and hands the actions to the control plane. */
	static void change(IEventProcessor controlPlane, NetPlan netPlan, Runnable change)
	{
		// Started here so the event carries only this change's actions, as a flow release does in
		// the generator.
		netPlan.activateActionMonitoring();
		change.run();
		controlPlane.processEvent(netPlan, new SimEvent(0, netPlan.getActionsPerformed(), SimEvent.DestinationModule.EVENT_PROCESSOR));
	}

	/** A control plane that checks, after each event, that the design is consistent and counts the failures. */
	static class Checked extends ControlPlane_IPoverWDM_dualHoming_pathRestoration
	{
		/**
		 * Events whose first action is a node or link going down.
		 */
		int failures;

		@Override
		public void processEvent(NetPlan netPlan, SimEvent event)
		{
			super.processEvent(netPlan, event);
			final List<SimAction> actions = event.getEventActionList();
			if (actions.get(0).getActionType() == SimAction.ActionType.NODE_DOWN || actions.get(0).getActionType() == SimAction.ActionType.LINK_DOWN)
			{
				failures++;
				// After a failure no route may remain down in either layer.
				assertTrue(netPlan.getRoutesDown(wdmLayerId).isEmpty());
				assertTrue(netPlan.getRoutesDown(ipLayerId).isEmpty());
			}
			WDMUtils.checkConsistency(netPlan, wdmLayerId);
			// Path restoration carries each flow on at most one route.
			for (long flowId : netPlan.getDemandIds(ipLayerId)) assertTrue(netPlan.getDemandRoutes(ipLayerId, flowId).size() <= 1);
		}
	}

	@Test
	public void nodeDisjointCarriesEveryFlowOnePlusOneUnderFlowsAndFailures()
	{
		// A one-element array lets the anonymous class count, since a captured local must be
		// effectively final.
		final int[] failures = new int[1];
		final ControlPlane_IPoverWDM_dualHoming_nodeDisjoint controlPlane = new ControlPlane_IPoverWDM_dualHoming_nodeDisjoint()
		{
			@Override
			public void processEvent(NetPlan netPlan, SimEvent event)
			{
				super.processEvent(netPlan, event);
				// Any first action of a *_DOWN type counts, node or link.
				if (event.getEventActionList().get(0).getActionType().name().endsWith("_DOWN")) failures[0]++;
				// Both node-disjoint routes of every flow persist through failures and repairs.
				for (long flowId : netPlan.getDemandIds(ipLayerId)) assertEquals(2, netPlan.getDemandRoutes(ipLayerId, flowId).size());
				// An IP link coupled to a WDM demand is a lightpath and must carry at least one IP
				// route: no idle lightpaths.
				for (long lightpathId : netPlan.getLinkIds(ipLayerId))
					if (netPlan.getLinkCoupledLowerLayerDemand(ipLayerId, lightpathId) != null) assertFalse(netPlan.getLinkAssociatedRoutes(ipLayerId, lightpathId).isEmpty());
			}
		};
		final String report = HostLoop.runSimulation(dimensioned(), new OnlineSim_FlowAndFailureGenerator(), ONE_GBPS_FLOWS_OF_AN_HOUR, controlPlane, null, Long.MAX_VALUE, 15 * 3600).getFirst();
		assertTrue(failures[0] > 1);
		// The report must hold the statistics finish writes.
		assertTrue(report, report.contains("<dt>Number of offered flows</dt><dd>"));
	}

	@Test
	public void pathRestorationPlacesAgainTheFlowsOfAFailureInEveryMode()
	{
		// All four combinations of the two modes run the same simulation and must see more than
		// one failure.
		for (String opticalRestoration : new String[] { "false", "true" })
			for (String usePrimaryMCAssignment : new String[] { "false", "true" })
			{
				final Checked controlPlane = new Checked();
				final Map<String, String> parameters = Map.of("opticalRestoration", opticalRestoration, "usePrimaryMCAssignment", usePrimaryMCAssignment);
				HostLoop.runSimulation(dimensioned(), new OnlineSim_FlowAndFailureGenerator(), ONE_GBPS_FLOWS_OF_AN_HOUR, controlPlane, parameters, Long.MAX_VALUE, 15 * 3600);
				assertTrue(controlPlane.failures > 1);
			}
	}

	@Test
	public void nodeDisjointFailureLeavesNoFlowBlockedAndRepairNoRouteDown()
	{
		// No demands: flows arrive one at a time on an empty design.
		final NetPlan netPlan = homed(new double[0][]);
		final IEventProcessor controlPlane = start(new ControlPlane_IPoverWDM_dualHoming_nodeDisjoint(), netPlan, null);
		final long ipLayerId = layer(netPlan, 1);
		for (double[] flow : FLOWS) addFlow(controlPlane, netPlan, 4 + (long) flow[0], 4 + (long) flow[1], 1);
		// SRG 0 is M0 going down.
		change(controlPlane, netPlan, () -> netPlan.setSRGDown(0));
		assertTrue(netPlan.getDemandsBlocked(ipLayerId).isEmpty());
		/* The lightpaths through M0 lost their capacity and are down */
		assertFalse(netPlan.getLinksWithZeroCapacity(ipLayerId).isEmpty());
		for (long lightpathId : netPlan.getLinksWithZeroCapacity(ipLayerId)) assertTrue(netPlan.isLinkDown(ipLayerId, lightpathId));
		change(controlPlane, netPlan, () -> netPlan.setSRGUp(0));
		// After the repair no route is left down in either layer.
		assertTrue(netPlan.getRoutesDown(ipLayerId).isEmpty());
		assertTrue(netPlan.getRoutesDown(layer(netPlan, 0)).isEmpty());
	}

	@Test
	public void pathRestorationCarriesAgainAFlowWhoseLightpathFailed_opticallyBackOnItsFibersAfterRepair()
	{
		for (String opticalRestoration : new String[] { "false", "true" })
		{
			final NetPlan netPlan = homed(new double[0][]);
			final IEventProcessor controlPlane = start(new ControlPlane_IPoverWDM_dualHoming_pathRestoration(), netPlan, Map.of("opticalRestoration", opticalRestoration));
			final long wdmLayerId = layer(netPlan, 0);
			final long ipLayerId = layer(netPlan, 1);
			/* L0 -> L2: primary homes M0 -> M3, over the fiber M0->M3 of the pair that SRG 6 fails */
			final long flowId = addFlow(controlPlane, netPlan, 4, 6, 5);
			// The plan held no lightpath before, so the first WDM route is this flow's.
			final long lpRouteId = netPlan.getRouteIds(wdmLayerId).iterator().next();
			final List<Long> fibers = netPlan.getRouteSequenceOfLinks(wdmLayerId, lpRouteId);
			assertEquals(List.of(0L, 3L), List.of(netPlan.getLinkOriginNode(wdmLayerId, fibers.get(0)), netPlan.getLinkDestinationNode(wdmLayerId, fibers.get(0))));
			// SRG 6 fails the fiber pair M0-M3.
			change(controlPlane, netPlan, () -> netPlan.setSRGDown(6));
			assertEquals(0, netPlan.getDemandBlockedTraffic(ipLayerId, flowId), 0);
			// With optical restoration the lightpath's route survives the failure; without it the
			// route is removed, and either way the flow is still carried.
			assertEquals(opticalRestoration.equals("true"), netPlan.getRouteIds(wdmLayerId).contains(lpRouteId));
			change(controlPlane, netPlan, () -> netPlan.setSRGUp(6));
			// Optically restored lightpaths go back to their original fibers after the repair.
			if (opticalRestoration.equals("true")) assertEquals(fibers, netPlan.getRouteSequenceOfLinks(wdmLayerId, lpRouteId));
			assertEquals(0, netPlan.getDemandBlockedTraffic(ipLayerId, flowId), 0);
		}
	}

	@Test
	public void pathRestorationFreesTheLightpathOfAFlowWhoseEndNodeFailed()
	{
		final NetPlan netPlan = homed(new double[0][]);
		// SRG 10, after the ten that network made, holds only L2, node 6.
		final long endNodeSRG = netPlan.addSRG(Set.of(6L), Collections.emptySet(), 30, 0.1, null);
		final IEventProcessor controlPlane = start(new ControlPlane_IPoverWDM_dualHoming_pathRestoration(), netPlan, null);
		final long wdmLayerId = layer(netPlan, 0);
		/* L0 -> L2 over a lightpath M0 -> M3, which stays up when L2 fails */
		addFlow(controlPlane, netPlan, 4, 6, 5);
		assertEquals(1, netPlan.getNumberOfDemands(wdmLayerId));
		// The lightpath crosses only metro-core nodes and stays up, yet must be removed once its
		// flow's end node fails.
		change(controlPlane, netPlan, () -> netPlan.setSRGDown(endNodeSRG));
		assertEquals(0, netPlan.getNumberOfDemands(wdmLayerId));
	}

	@Test
	public void flowReleaseFreesASharedLightpathOnlyWithItsLastFlow()
	{
		final NetPlan netPlan = homed(new double[0][]);
		final IEventProcessor controlPlane = start(new ControlPlane_IPoverWDM_dualHoming_nodeDisjoint(), netPlan, null);
		final long wdmLayerId = layer(netPlan, 0);
		final long ipLayerId = layer(netPlan, 1);
		/* L0 (M0, M1) -> L2 (M3, M0): one route through M0, the other over a lightpath M1 -> M3 */
		final long first = addFlow(controlPlane, netPlan, 4, 6, 5);
		// The second flow fits on the same lightpath, 5 + 5 Gbps within the default 10, so there
		// is still one lightpath.
		final long second = addFlow(controlPlane, netPlan, 4, 6, 5);
		assertEquals(1, netPlan.getNumberOfDemands(wdmLayerId));
		// The lightpath survives while the second flow still uses it.
		change(controlPlane, netPlan, () -> netPlan.removeDemand(ipLayerId, first));
		assertEquals(1, netPlan.getNumberOfDemands(wdmLayerId));
		// Only the last flow's removal frees it.
		change(controlPlane, netPlan, () -> netPlan.removeDemand(ipLayerId, second));
		assertEquals(0, netPlan.getNumberOfDemands(wdmLayerId));
	}
}
