/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.simulation;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Triple;

import java.util.List;
import java.util.Map;

/** The processor of an online simulation: reacts to the events that reach it. */
public abstract class IEventProcessor
{
	boolean endRequested;

	public abstract void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters);

	public abstract void processEvent(NetPlan currentNetPlan, SimEvent event);

	/** Appends the report to output and returns its title. */
	public abstract String finish(StringBuilder output, double simTime);

	/** Called at the end of the transitory period; nothing by default. */
	public void finishTransitory(double simTime) { }

	public abstract List<Triple<String, String, String>> getParameters();

	public abstract String getDescription();

	/** Asks the running simulation to stop after the current event. */
	protected final void endSimulation() { endRequested = true; }
}
