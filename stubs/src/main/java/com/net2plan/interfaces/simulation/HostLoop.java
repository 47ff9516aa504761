/* Stand-in for the host program's running loop (see README): runs the plug-ins as a user of the host does. */
package com.net2plan.interfaces.simulation;

import com.net2plan.interfaces.networkDesign.IAlgorithm;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Pair;
import com.net2plan.utils.Triple;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Runs an algorithm on a design, or an online simulation of an event generator and an event
 * processor. Parameters are the defaults that the plug-in declares, overridden by the caller's.
 */
public class HostLoop
{
	/** The net2planParameters that the host hands to every plug-in. */
	public static Map<String, String> net2planParameters()
	{
		final Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("precisionFactor", "1e-3");
		return parameters;
	}

	/** Defaults of getParameters (without the "#boolean# " type prefix), overridden by the given values. */
	public static Map<String, String> parameters(List<Triple<String, String, String>> declared, Map<String, String> overrides)
	{
		final Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (Triple<String, String, String> parameter : declared) parameters.put(parameter.getFirst(), parameter.getSecond().replaceFirst("^#\\w+#\\s*", ""));
		if (overrides != null) parameters.putAll(overrides);
		return parameters;
	}

	/** Runs the algorithm on the design, which it changes, and returns its message. */
	public static String runAlgorithm(IAlgorithm algorithm, NetPlan netPlan, Map<String, String> algorithmParameters)
	{
		return algorithm.executeAlgorithm(netPlan, parameters(algorithm.getParameters(), algorithmParameters), net2planParameters());
	}

	/**
	 * Runs an online simulation on a copy of the initial design: initializes the generator, then the
	 * processor, and delivers the events in time order until maxEvents events were delivered, the
	 * next event comes after maxTime, no event is left or the processor asks to end. Returns the
	 * processor's report (its title, a line break and its output) and the design as it ended.
	 */
	public static Pair<String, NetPlan> runSimulation(NetPlan initialNetPlan, IEventGenerator generator, Map<String, String> generatorParameters,
			IEventProcessor processor, Map<String, String> processorParameters, long maxEvents, double maxTime)
	{
		final NetPlan currentNetPlan = initialNetPlan.copy();
		final PriorityQueue<Pair<SimEvent, Long>> queue = new PriorityQueue<Pair<SimEvent, Long>>((a, b) ->
			a.getFirst().getEventTime() != b.getFirst().getEventTime() ? Double.compare(a.getFirst().getEventTime(), b.getFirst().getEventTime()) : Long.compare(a.getSecond(), b.getSecond()));
		final long[] numScheduled = new long[1];
		final double[] simTime = new double[1];
		generator.scheduler = event ->
		{
			if (event.getEventTime() < simTime[0]) throw new IllegalArgumentException("An event cannot be scheduled in the past");
			queue.add(Pair.of(event, numScheduled[0]++));
		};
		processor.endRequested = false;
		final Map<String, String> simulationParameters = new LinkedHashMap<String, String>();
		generator.initialize(initialNetPlan, currentNetPlan, parameters(generator.getParameters(), generatorParameters), simulationParameters, net2planParameters());
		processor.initialize(initialNetPlan, currentNetPlan, parameters(processor.getParameters(), processorParameters), simulationParameters, net2planParameters());
		long numEvents = 0;
		while (!queue.isEmpty() && numEvents < maxEvents && !processor.endRequested && queue.peek().getFirst().getEventTime() <= maxTime)
		{
			final SimEvent event = queue.poll().getFirst();
			simTime[0] = event.getEventTime();
			numEvents++;
			if (event.getEventDestinationModule() == SimEvent.DestinationModule.EVENT_GENERATOR) generator.processEvent(currentNetPlan, event);
			else processor.processEvent(currentNetPlan, event);
		}
		generator.scheduler = null;
		final StringBuilder output = new StringBuilder();
		final String title = processor.finish(output, simTime[0]);
		return Pair.of(title + System.lineSeparator() + output, currentNetPlan);
	}
}
