package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.IEventGenerator;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.utils.Triple;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Flows between the node pairs of the demands of the default layer. The initial demands give each
 * pair's average offered traffic and leave the current design: flows of a pair arrive as a Poisson
 * process and last an exponential time, each a new demand of flowSizeInGbps.
 */
public class CACSim_EG_flowGenerator extends IEventGenerator
{
	private double flowSizeInGbps;
	private double meanFlowDurationInSeconds;
	private long layerId;
	private Random random;

	/** The arrival of a flow between two nodes; the pair's flows arrive at arrivalRate per second. */
	public static class FlowRequest
	{
		public final long ingressNodeId;
		public final long egressNodeId;
		public final double arrivalRate;

		public FlowRequest(long ingressNodeId, long egressNodeId, double arrivalRate)
		{
			this.ingressNodeId = ingressNodeId;
			this.egressNodeId = egressNodeId;
			this.arrivalRate = arrivalRate;
		}
	}

	/** The departure of the flow carried by a demand. */
	public static class FlowRelease
	{
		public final long demandId;

		public FlowRelease(long demandId) { this.demandId = demandId; }
	}

	@Override
	public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters)
	{
		flowSizeInGbps = Double.parseDouble(algorithmParameters.get("flowSizeInGbps"));
		meanFlowDurationInSeconds = Double.parseDouble(algorithmParameters.get("meanFlowDurationInSeconds"));
		if (flowSizeInGbps <= 0 || meanFlowDurationInSeconds <= 0) throw new Net2PlanException("Flow size and mean duration must be greater than zero");
		// The seed comes from the parameters, so the same seed gives the same arrival and duration
		// times on every run.
		random = new Random(Long.parseLong(algorithmParameters.get("randomSeed")));
		layerId = currentNetPlan.getLayerDefaultId();

		for (long demandId : currentNetPlan.getDemandIds(layerId))
		{
			/* Average offered traffic = arrival rate x mean duration x flow size */
			final double arrivalRate = currentNetPlan.getDemandOfferedTraffic(layerId, demandId) / (flowSizeInGbps * meanFlowDurationInSeconds);
			// With 12 Gbps offered, 1 Gbps flows and a 3600 s mean duration, the rate is 12 / 3600
			// = 1/300 flows per second, one arrival every 300 s on average.
			final FlowRequest request = new FlowRequest(currentNetPlan.getDemandIngressNode(layerId, demandId), currentNetPlan.getDemandEgressNode(layerId, demandId), arrivalRate);
			// The end nodes are read before the demand is removed. From here on, the pair's
			// traffic exists only as the flow demands added later.
			currentNetPlan.removeDemand(layerId, demandId);
			// A pair with no positive offered traffic gets no arrivals at all, so 1 / arrivalRate
			// is never taken for it.
			if (arrivalRate > 0) scheduleEvent(new SimEvent(exponential(1 / arrivalRate), request, SimEvent.DestinationModule.EVENT_GENERATOR));
		}
	}

	@Override
	public void processEvent(NetPlan currentNetPlan, SimEvent event)
	{
		final double time = event.getEventTime();
		if (event.getEventObject() instanceof FlowRequest)
		{
			final FlowRequest request = (FlowRequest) event.getEventObject();
			final long flowId = currentNetPlan.addDemand(layerId, request.ingressNodeId, request.egressNodeId, flowSizeInGbps, null);
			// The processor learns of the flow at the same simulated time it is added.
			scheduleEvent(new SimEvent(time, SimAction.Factory.demandAdded(layerId, flowId), SimEvent.DestinationModule.EVENT_PROCESSOR));
			scheduleEvent(new SimEvent(time + exponential(meanFlowDurationInSeconds), new FlowRelease(flowId), SimEvent.DestinationModule.EVENT_GENERATOR));
			// Each arrival schedules the next one for its own pair, so every pair has exactly one
			// pending arrival.
			scheduleEvent(new SimEvent(time + exponential(1 / request.arrivalRate), request, SimEvent.DestinationModule.EVENT_GENERATOR));
		}
		else
		{
			final long flowId = ((FlowRelease) event.getEventObject()).demandId;
			// A flow the control plane blocked has already been removed, so its release does
			// nothing.
			if (!currentNetPlan.isDemandActive(layerId, flowId)) return;
			/* A flow that holds no route was blocked: nothing was allocated for it */
			final boolean holdsRoutes = !currentNetPlan.getDemandRoutes(layerId, flowId).isEmpty();
			// Monitoring starts just before the removal, so the actions handed on are those of
			// this release.
			currentNetPlan.activateActionMonitoring();
			currentNetPlan.removeDemand(layerId, flowId);
			if (holdsRoutes) scheduleEvent(new SimEvent(time, currentNetPlan.getActionsPerformed(), SimEvent.DestinationModule.EVENT_PROCESSOR));
		}
	}

	/**
	 * 1 - nextDouble() lies in (0, 1], so the log is never taken of 0. With mean 3600 and a draw
	 * of 0.5 the time is 3600 · ln 2 ≈ 2495 s.
	 */
	private double exponential(double mean) { return -mean * Math.log(1 - random.nextDouble()); }

	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		final List<Triple<String, String, String>> parameters = new LinkedList<Triple<String, String, String>>();
		parameters.add(Triple.of("flowSizeInGbps", "1", "Traffic of each flow (Gbps)"));
		parameters.add(Triple.of("meanFlowDurationInSeconds", "3600", "Mean duration of a flow (seconds)"));
		parameters.add(Triple.of("randomSeed", "1", "Seed of the random arrival and duration times"));
		return parameters;
	}

	@Override
	public String getDescription() { return "Poisson arrivals and exponential durations of flows between the node pairs of the initial demands"; }
}
