/*
 * Tests the add/drop contention lightpath processors by calling them directly, without the host
 * loop. Each test builds a small fiber plan, initializes a processor on it, feeds it demand-added
 * and removal events, and checks two things: the route, wavelength and transponder banks stored in
 * the route attributes, and the figures in the report the processor writes at finish. The helpers
 * share one live NetPlan per test. start must run before request or release, because it
 * initializes the processor and turns on action monitoring. One test runs the whole host
 * simulation with a scripted event generator instead.
 */
package es.norvebex.girtel.icton2014_fixedgridADCA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.HostLoop;
import com.net2plan.interfaces.simulation.IEventGenerator;
import com.net2plan.interfaces.simulation.IEventProcessor;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.Triple;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Drives the add/drop contention processors as the host does. */
public class CACSim_AA_WDM_ADCA_Test
{
	/** Nodes 0..3; fibers 0->1, 0->2, 2->1, each of 2 wavelengths and 100 km; one demand 0->1. */
	private static NetPlan triangle()
	{
		final NetPlan netPlan = new NetPlan();
		// Creates three nodes, ids 0, 1 and 2; every fiber and demand below uses only these ids.
		for (int n = 0; n < 3; n++) netPlan.addNode(n, 0, "n" + n, null);
		netPlan.addLink(0, 1, 2, 100, null);
		netPlan.addLink(0, 2, 2, 100, null);
		netPlan.addLink(2, 1, 2, 100, null);
		// This initial demand is given no route here, so it adds no carried traffic to the reports
		// checked below.
		netPlan.addDemand(0, 1, 10, null);
		return netPlan;
	}

	private static IEventProcessor start(IEventProcessor processor, NetPlan netPlan, String... overrides)
	{
		// Starts from the map the host builds from the processor's declared parameters; the
		// overrides are applied on top of it.
		final Map<String, String> parameters = HostLoop.parameters(processor.getParameters(), null);
		// Overrides come as name, value pairs; an odd count makes overrides[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < overrides.length; i += 2) parameters.put(overrides[i], overrides[i + 1]);
		// The processor receives a copy as the initial plan and the live plan as the current one,
		// so later changes to netPlan are what it sees.
		processor.initialize(netPlan.copy(), netPlan, parameters, null, HostLoop.net2planParameters());
		// Actions done on netPlan from here on are recorded, so getActionsPerformed can hand them
		// to the processor as an event.
		netPlan.activateActionMonitoring();
		return processor;
	}

	/** Adds a 10 Gbps demand, hands its DEMAND_ADDED to the processor and returns its route, or null. */
	private static Long request(IEventProcessor processor, NetPlan netPlan, long ingress, long egress)
	{
		final long demandId = netPlan.addDemand(ingress, egress, 10, null);
		// The event carries a single demand-added action on the default layer, sent to the event
		// processor at time 0.
		processor.processEvent(netPlan, new SimEvent(0, SimAction.Factory.demandAdded(netPlan.getLayerDefaultId(), demandId), SimEvent.DestinationModule.EVENT_PROCESSOR));
		// A demand the processor did not route has no route, so a blocked request returns null.
		return netPlan.getDemandRoutes(netPlan.getLayerDefaultId(), demandId).stream().findFirst().orElse(null);
	}

	private static void release(IEventProcessor processor, NetPlan netPlan, long routeId)
	{
		netPlan.activateActionMonitoring();
		// Removing the route's demand is the recorded action; the next line passes all recorded
		// actions to the processor so it can free the lightpath's wavelength and banks.
		netPlan.removeDemand(netPlan.getRouteDemand(netPlan.getLayerDefaultId(), routeId));
		processor.processEvent(netPlan, new SimEvent(0, netPlan.getActionsPerformed(), SimEvent.DestinationModule.EVENT_PROCESSOR));
	}

	private static String lightpath(NetPlan netPlan, long routeId)
	{
		final long layerId = netPlan.getLayerDefaultId();
		final Map<String, String> attributes = netPlan.getRouteAttributes(layerId, routeId);
		// Builds the form "[links] wN addX dropY" from the wavelength on the first fiber and the
		// two bank attributes; for example, a route on fiber 0 with wavelength 0 and banks 0 gives
		// "[0] w0 add0 drop0".
		return netPlan.getRouteSequenceOfLinks(routeId) + " w" + WDMUtils.parseSeqWavelengths(attributes)[0] + " add" + attributes.get("addTransponderBankId") + " drop" + attributes.get("dropTransponderBankId");
	}

	private static String report(IEventProcessor processor)
	{
		final StringBuilder output = new StringBuilder();
		processor.finish(output, 0);
		return output.toString();
	}

	private static String figures(int offered, double blockingPercent, double contentionPercent)
	{
		// %f prints six decimals, so the values must match the processor's own formatting exactly;
		// figures(3, 100.0 / 3, 0) gives 33.333333 for blocking and 0.000000 for contention.
		return String.format("<dt>Number of offered connections</dt><dd>%d</dd><dt>Blocking probability (%%)</dt><dd>%f</dd><dt>Percentage of blocking due to internal contention (%%)</dt><dd>%f</dd>", offered, blockingPercent, contentionPercent);
	}

	@Test
	public void firstFitTakesFirstPathLowestWavelengthAndBanks_releaseGivesThemBack()
	{
		final NetPlan netPlan = triangle();
		final IEventProcessor processor = start(new CACSim_AA_WDM_ADCA_KSPFF(), netPlan);
		// With two wavelengths on the direct fiber, two requests take w0 and then w1; releasing
		// the first frees w0 for the third request.
		final long first = request(processor, netPlan, 0, 1);
		assertEquals("[0] w0 add0 drop0", lightpath(netPlan, first));
		assertEquals("[0] w1 add0 drop0", lightpath(netPlan, request(processor, netPlan, 0, 1)));
		release(processor, netPlan, first);
		assertEquals("[0] w0 add0 drop0", lightpath(netPlan, request(processor, netPlan, 0, 1)));
		// Two live 10 Gbps lightpaths remain after the release, so the carried traffic is 20.
		assertTrue(report(processor).startsWith("<dl><dt>Current carried traffic (Gbps)</dt><dd>" + String.format("%f", 20.0)));
	}

	@Test
	public void usedUpBanksMoveToNextWavelengthOrBlockByContention()
	{
		final NetPlan netPlan = triangle();
		// contentionFactor 1 leaves node 0 a single add bank per wavelength, as the following
		// requests show.
		final IEventProcessor processor = start(new CACSim_AA_WDM_ADCA_KSPFF(), netPlan, "contentionFactor", "1");
		assertEquals("[0] w0 add0 drop0", lightpath(netPlan, request(processor, netPlan, 0, 1)));
		/* Wavelength 0 is free on fiber 0->2, but node 0 has no add bank left for it */
		assertEquals("[1] w1 add0 drop0", lightpath(netPlan, request(processor, netPlan, 0, 2)));
		/* Path 0->2->1 has wavelength 0 free, but neither wavelength has an add bank at node 0 */
		assertNull(request(processor, netPlan, 0, 1));
		// Of 3 offered requests one is blocked (33.333333%), and that block is counted as internal
		// contention (100%).
		assertTrue(report(processor).contains(figures(3, 100.0 / 3, 100)));
	}

	@Test
	public void blockWithoutWavelengthPath_removingTheBlockedDemandKeepsCarriedTraffic()
	{
		final NetPlan netPlan = triangle();
		// K 1 leaves only the direct fiber, and incrementalModel false keeps the processor running
		// after the first block.
		final IEventProcessor processor = start(new CACSim_AA_WDM_ADCA_KSPFF(), netPlan, "K", "1", "incrementalModel", "false");
		request(processor, netPlan, 0, 1);
		request(processor, netPlan, 0, 1);
		// Both wavelengths of the only path are taken, so this block is for lack of a wavelength
		// and counts 0% toward contention.
		assertNull(request(processor, netPlan, 0, 1));
		assertTrue(report(processor).contains(figures(3, 100.0 / 3, 0)));
		netPlan.activateActionMonitoring();
		// Picks the demand with the highest id, which this test takes to be the blocked one added
		// last.
		netPlan.removeDemand(Collections.max(netPlan.getDemandIds()));
		processor.processEvent(netPlan, new SimEvent(0, netPlan.getActionsPerformed(), SimEvent.DestinationModule.EVENT_PROCESSOR));
		// The blocked demand carried nothing, so removing it must leave the carried traffic at the
		// 20 Gbps of the two routed lightpaths.
		assertTrue(report(processor).startsWith("<dl><dt>Current carried traffic (Gbps)</dt><dd>" + String.format("%f", 20.0)));
	}

	@Test
	public void incrementalModelEndsSimulationAtFirstBlock()
	{
		final IEventGenerator requests = new IEventGenerator()
		{
			@Override
			public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters)
			{
				// Schedules four 10 Gbps requests from node 0 to node 1 at times 1 to 4; the
				// generator does nothing when events come back.
				for (int time = 1; time <= 4; time++)
					scheduleEvent(new SimEvent(time, SimAction.Factory.demandAdded(0, currentNetPlan.addDemand(0, 1, 10, null)), SimEvent.DestinationModule.EVENT_PROCESSOR));
			}

			@Override
			public void processEvent(NetPlan currentNetPlan, SimEvent event) { }

			@Override
			public List<Triple<String, String, String>> getParameters() { return Collections.emptyList(); }

			@Override
			public String getDescription() { return null; }
		};
		final Map<String, String> k1 = Collections.singletonMap("K", "1");
		final String incremental = HostLoop.runSimulation(triangle(), requests, null, new CACSim_AA_WDM_ADCA_KSPFF(), k1, 100, 100).getFirst();
		// With K 1 only two wavelengths exist, so the incremental model stops at the third
		// request: 3 offered and 1 blocked.
		assertTrue(incremental.contains(figures(3, 100.0 / 3, 0)));
		final Map<String, String> notIncremental = Map.of("K", "1", "incrementalModel", "false");
		// Without the incremental model all four requests are offered and the last two block,
		// giving 50%.
		assertTrue(HostLoop.runSimulation(triangle(), requests, null, new CACSim_AA_WDM_ADCA_KSPFF(), notIncremental, 100, 100).getFirst().contains(figures(4, 50, 0)));
	}

	@Test
	public void misAlignmentChoosesLowestFmtWhereFirstFitChoosesLowestWavelength()
	{
		/* Fibers 0->1, 2->0, 1->3; a lightpath on wavelength 1 of fiber 2->0 */
		final NetPlan netPlan = new NetPlan();
		for (int n = 0; n < 4; n++) netPlan.addNode(n, 0, "n" + n, null);
		final long f01 = netPlan.addLink(0, 1, 2, 100, null);
		final long f20 = netPlan.addLink(2, 0, 2, 100, null);
		netPlan.addLink(1, 3, 2, 100, null);
		final long routeId = netPlan.addRoute(netPlan.addDemand(2, 0, 10, null), 10.0, 1.0, Arrays.asList(f20), null);
		WDMUtils.setLightpathSeqWavelengths(netPlan, routeId, 1);

		/* Wavelength 1 is aligned with the neighbor 2->0: f_m = 0 against 2 for wavelength 0 */
		final NetPlan misAlignmentPlan = netPlan.copy();
		final IEventProcessor misAlignment = start(new CACSim_AA_WDM_ADCA_misAlignment(), misAlignmentPlan);
		// The misalignment processor takes wavelength 1, the one used by the lightpath on the
		// neighboring fiber into node 0.
		assertEquals("[" + f01 + "] w1 add0 drop0", lightpath(misAlignmentPlan, request(misAlignment, misAlignmentPlan, 0, 1)));
		final IEventProcessor firstFit = start(new CACSim_AA_WDM_ADCA_KSPFF(), netPlan);
		// First fit ignores the neighbor and takes the lowest free wavelength, 0.
		assertEquals("[" + f01 + "] w0 add0 drop0", lightpath(netPlan, request(firstFit, netPlan, 0, 1)));
	}

	@Test
	public void wrongParametersOrEmptyTopologyThrow()
	{
		// Each assertThrows builds its own plan, so a failed initialize leaves no state for the
		// next check.
		assertThrows(Net2PlanException.class, () -> start(new CACSim_AA_WDM_ADCA_KSPFF(), triangle(), "contentionFactor", "0"));
		assertThrows(Net2PlanException.class, () -> start(new CACSim_AA_WDM_ADCA_KSPFF(), triangle(), "K", "0"));
		final NetPlan empty = new NetPlan();
		empty.addNode(0, 0, "n0", null);
		// A single node with no fibers or demands must also be rejected at initialize.
		assertThrows(Net2PlanException.class, () -> start(new CACSim_AA_WDM_ADCA_KSPFF(), empty));
	}
}
