/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.simulation;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Triple;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The generator of an online simulation: schedules events for itself and for the processor. */
public abstract class IEventGenerator
{
	Consumer<SimEvent> scheduler;

	public abstract void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters);

	public abstract void processEvent(NetPlan currentNetPlan, SimEvent event);

	public abstract List<Triple<String, String, String>> getParameters();

	public abstract String getDescription();

	/** Puts an event in the running simulation. */
	protected final void scheduleEvent(SimEvent event)
	{
		if (scheduler == null) throw new IllegalStateException("No simulation is running");
		scheduler.accept(event);
	}
}
