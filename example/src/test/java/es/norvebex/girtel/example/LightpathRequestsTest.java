/*
 * Runs two add/drop contention event processors through the host simulation loop, behind a flow
 * generator on a WDM mesh, and checks the report each one's finish step returns. A wrapper
 * delegates every call to the real processor and, after each event, tallies added demands and
 * those left without routes into a shared two-element array. The test rebuilds the expected report
 * fragment from that tally and from the routes left in the final design.
 */
package es.norvebex.girtel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.HostLoop;
import com.net2plan.interfaces.simulation.IEventProcessor;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.utils.Pair;

import es.norvebex.girtel.hpsr2015_dualHoming_DISCUS.CACSim_EG_flowGenerator;
import es.norvebex.girtel.icton2014_fixedgridADCA.CACSim_AA_WDM_ADCA_KSPFF;
import es.norvebex.girtel.icton2014_fixedgridADCA.CACSim_AA_WDM_ADCA_misAlignment;

import java.util.Map;

import org.junit.Test;

/** The add/drop contention processors under the flow generator, on a WDM mesh, as the host runs them. */
public class LightpathRequestsTest
{
	/** Counts the requests that reach a processor and those it blocks. */
	static IEventProcessor counting(IEventProcessor processor, int[] offeredAndBlocked)
	{
		return new IEventProcessor()
		{
			public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters)
			{
				processor.initialize(initialNetPlan, currentNetPlan, algorithmParameters, simulationParameters, net2planParameters);
			}

			public void processEvent(NetPlan currentNetPlan, SimEvent event)
			{
				// The wrapped processor must handle the event first, so any route it sets up
				// already exists when the demand is checked below.
				processor.processEvent(currentNetPlan, event);
				for (SimAction action : event.getEventActionList())
					if (action.getActionType() == SimAction.ActionType.DEMAND_ADDED)
					{
						offeredAndBlocked[0]++;
						// A demand still routeless once its own event is processed counts as
						// blocked.
						if (currentNetPlan.getDemandRoutes(currentNetPlan.getLayerDefaultId(), action.getDemandAdded_demandId()).isEmpty()) offeredAndBlocked[1]++;
					}
			}

			public String finish(StringBuilder output, double simTime) { return processor.finish(output, simTime); }

			public java.util.List<com.net2plan.utils.Triple<String, String, String>> getParameters() { return processor.getParameters(); }

			public String getDescription() { return null; }
		};
	}

	@Test
	public void finishReportComesFromTheSimulatedRequests()
	{
		for (IEventProcessor processor : new IEventProcessor[] { new CACSim_AA_WDM_ADCA_KSPFF(), new CACSim_AA_WDM_ADCA_misAlignment() })
		{
			final NetPlan initialNetPlan = Example.wdmMesh();
			// Index 0 counts offered demands and index 1 counts blocked ones; a fresh array per
			// processor keeps the two runs apart.
			final int[] offeredAndBlocked = new int[2];
			final Pair<String, NetPlan> run = HostLoop.runSimulation(initialNetPlan, new CACSim_EG_flowGenerator(), Map.of("flowSizeInGbps", "10", "meanFlowDurationInSeconds", "3600"),
				counting(processor, offeredAndBlocked), Map.of("incrementalModel", "false"), Long.MAX_VALUE, 10 * 3600);
			final NetPlan currentNetPlan = run.getSecond();
			// Requiring a blocked demand also guarantees offeredAndBlocked[0] is positive, so the
			// percentage below never divides by zero.
			assertTrue(offeredAndBlocked[1] > 0);
			// Each route carries one 10 Gbps flow, so for example 7 routes give 70.000000, and 3
			// blocked of 40 offered give 7.500000; %% prints a literal percent sign.
			assertTrue(run.getFirst(), run.getFirst().contains(String.format("<dt>Current carried traffic (Gbps)</dt><dd>%f</dd><dt>Number of offered connections</dt><dd>%d</dd><dt>Blocking probability (%%)</dt><dd>%f</dd>",
				10.0 * currentNetPlan.getRouteIds().size(), offeredAndBlocked[0], 100.0 * offeredAndBlocked[1] / offeredAndBlocked[0])));
			/* The initial demands only set the average traffic: they are not in the current design */
			for (long demandId : initialNetPlan.getDemandIds()) assertFalse(currentNetPlan.isDemandActive(currentNetPlan.getLayerDefaultId(), demandId));
			assertEquals(initialNetPlan.getNumberOfDemands(), 20);
		}
	}
}
