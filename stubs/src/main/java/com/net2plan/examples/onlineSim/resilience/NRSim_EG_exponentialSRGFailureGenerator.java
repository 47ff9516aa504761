/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.examples.onlineSim.resilience;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.IEventGenerator;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.utils.Triple;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * For each shared risk group, failures and repairs alternate after exponential times of mean MTTF
 * and MTTR (hours; simulation time runs in seconds). Each failure or repair is made on the design
 * with action monitoring on, and the recorded actions go to the processor.
 */
public class NRSim_EG_exponentialSRGFailureGenerator extends IEventGenerator
{
	private static final double SECONDS_PER_HOUR = 3600;
	private Random random;

	/** The failure of a shared risk group. */
	public static class SRGDown
	{
		public final long srgId;

		public SRGDown(long srgId) { this.srgId = srgId; }
	}

	/** The repair of a shared risk group. */
	public static class SRGUp
	{
		public final long srgId;

		public SRGUp(long srgId) { this.srgId = srgId; }
	}

	@Override
	public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters)
	{
		random = new Random(Long.parseLong(algorithmParameters.get("failureRandomSeed")));
		for (long srgId : currentNetPlan.getSRGIds())
			scheduleEvent(new SimEvent(exponential(currentNetPlan.getSRGMeanTimeToFailInHours(srgId)), new SRGDown(srgId), SimEvent.DestinationModule.EVENT_GENERATOR));
	}

	@Override
	public void processEvent(NetPlan currentNetPlan, SimEvent event)
	{
		final boolean failure = event.getEventObject() instanceof SRGDown;
		final long srgId = failure ? ((SRGDown) event.getEventObject()).srgId : ((SRGUp) event.getEventObject()).srgId;
		currentNetPlan.activateActionMonitoring();
		if (failure) currentNetPlan.setSRGDown(srgId);
		else currentNetPlan.setSRGUp(srgId);
		scheduleEvent(new SimEvent(event.getEventTime(), currentNetPlan.getActionsPerformed(), SimEvent.DestinationModule.EVENT_PROCESSOR));
		final double nextTime = event.getEventTime() + (failure ? exponential(currentNetPlan.getSRGMeanTimeToRepairInHours(srgId)) : exponential(currentNetPlan.getSRGMeanTimeToFailInHours(srgId)));
		scheduleEvent(new SimEvent(nextTime, failure ? new SRGUp(srgId) : new SRGDown(srgId), SimEvent.DestinationModule.EVENT_GENERATOR));
	}

	private double exponential(double meanInHours) { return -meanInHours * SECONDS_PER_HOUR * Math.log(1 - random.nextDouble()); }

	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		final List<Triple<String, String, String>> parameters = new LinkedList<Triple<String, String, String>>();
		parameters.add(Triple.of("failureRandomSeed", "1", "Seed of the random failure and repair times"));
		return parameters;
	}

	@Override
	public String getDescription() { return "Exponential failures and repairs of the shared risk groups"; }
}
