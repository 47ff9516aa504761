/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.simulation;

import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.utils.Triple;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A generator made of several: initialize and getParameters go to every member, and the events that
 * a member schedules reach the simulation. Which member processes an event is the subclass's choice.
 */
public abstract class ICombinedEventGenerator extends IEventGenerator
{
	protected final IEventGenerator[] eventGenerators;

	public ICombinedEventGenerator(IEventGenerator[] eventGenerators)
	{
		this.eventGenerators = eventGenerators;
	}

	@Override
	public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters)
	{
		for (IEventGenerator eventGenerator : eventGenerators)
		{
			eventGenerator.scheduler = this::scheduleEvent;
			eventGenerator.initialize(initialNetPlan, currentNetPlan, algorithmParameters, simulationParameters, net2planParameters);
		}
	}

	/** The parameters of every member; a name that two members declare is listed once. */
	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		final List<Triple<String, String, String>> parameters = new ArrayList<Triple<String, String, String>>();
		final Set<String> names = new LinkedHashSet<String>();
		for (IEventGenerator eventGenerator : eventGenerators)
			for (Triple<String, String, String> parameter : eventGenerator.getParameters())
				if (names.add(parameter.getFirst())) parameters.add(parameter);
		return parameters;
	}

	@Override
	public String getDescription()
	{
		final StringBuilder description = new StringBuilder("Combination of:");
		for (IEventGenerator eventGenerator : eventGenerators) description.append(' ').append(eventGenerator.getDescription());
		return description.toString();
	}
}
