/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimEvent
{
	public enum DestinationModule { EVENT_GENERATOR, EVENT_PROCESSOR }

	private final double eventTime;
	private final Object eventObject;
	private final DestinationModule destinationModule;

	public SimEvent(double eventTime, Object eventObject, DestinationModule destinationModule)
	{
		this.eventTime = eventTime;
		this.eventObject = eventObject;
		this.destinationModule = destinationModule;
	}

	public double getEventTime() { return eventTime; }

	public Object getEventObject() { return eventObject; }

	public DestinationModule getEventDestinationModule() { return destinationModule; }

	/** The event object as a list of actions: a single action becomes a list of one. */
	@SuppressWarnings("unchecked")
	public List<SimAction> getEventActionList()
	{
		if (eventObject instanceof SimAction) return Collections.singletonList((SimAction) eventObject);
		return new ArrayList<SimAction>((List<SimAction>) eventObject);
	}
}
