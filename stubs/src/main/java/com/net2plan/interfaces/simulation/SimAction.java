/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.simulation;

import com.net2plan.interfaces.networkDesign.Net2PlanException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One change of the network design, as the design records it while action monitoring is on. Each
 * action keeps the values it had when it was recorded.
 */
public class SimAction
{
	public enum ActionType { DEMAND_ADDED, DEMAND_REMOVED, ROUTE_REMOVED, NODE_DOWN, NODE_UP, LINK_DOWN, LINK_UP }

	private final ActionType actionType;
	private final long id;
	private double demandOfferedTraffic;
	private long routeIngressNodeId;
	private long routeEgressNodeId;
	private List<Long> routeSequenceOfLinks;
	private Map<String, String> routeAttributes;

	private SimAction(ActionType actionType, long id)
	{
		this.actionType = actionType;
		this.id = id;
	}

	public ActionType getActionType() { return actionType; }

	public long getDemandAdded_demandId() { return idOf(ActionType.DEMAND_ADDED); }

	public long getDemandRemoved_demandId() { return idOf(ActionType.DEMAND_REMOVED); }

	public double getDemandRemoved_offeredTraffic() { idOf(ActionType.DEMAND_REMOVED); return demandOfferedTraffic; }

	public long getRouteRemoved_ingressNodeId() { idOf(ActionType.ROUTE_REMOVED); return routeIngressNodeId; }

	public long getRouteRemoved_egressNodeId() { idOf(ActionType.ROUTE_REMOVED); return routeEgressNodeId; }

	public List<Long> getRouteRemoved_sequenceOfLinks() { idOf(ActionType.ROUTE_REMOVED); return new ArrayList<Long>(routeSequenceOfLinks); }

	public Map<String, String> getRouteRemoved_attributes() { idOf(ActionType.ROUTE_REMOVED); return new LinkedHashMap<String, String>(routeAttributes); }

	private long idOf(ActionType expected)
	{
		if (actionType != expected) throw new Net2PlanException("Action " + actionType + " is not " + expected);
		return id;
	}

	@Override
	public String toString() { return actionType + " " + id; }

	public static class Factory
	{
		public static SimAction demandAdded(long layerId, long demandId) { return new SimAction(ActionType.DEMAND_ADDED, demandId); }

		public static SimAction demandRemoved(long demandId, double offeredTraffic)
		{
			final SimAction action = new SimAction(ActionType.DEMAND_REMOVED, demandId);
			action.demandOfferedTraffic = offeredTraffic;
			return action;
		}

		public static SimAction routeRemoved(long routeId, long ingressNodeId, long egressNodeId, List<Long> seqLinks, Map<String, String> attributes)
		{
			final SimAction action = new SimAction(ActionType.ROUTE_REMOVED, routeId);
			action.routeIngressNodeId = ingressNodeId;
			action.routeEgressNodeId = egressNodeId;
			action.routeSequenceOfLinks = new ArrayList<Long>(seqLinks);
			action.routeAttributes = new LinkedHashMap<String, String>(attributes);
			return action;
		}

		/** NODE_DOWN, NODE_UP, LINK_DOWN or LINK_UP of a node or link. */
		public static SimAction stateChange(ActionType actionType, long elementId) { return new SimAction(actionType, elementId); }
	}
}
