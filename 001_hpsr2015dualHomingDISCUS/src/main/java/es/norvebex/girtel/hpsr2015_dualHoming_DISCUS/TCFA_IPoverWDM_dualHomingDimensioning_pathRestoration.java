/*
 * Checks and records, for every shared risk group, how a path-restoration control plane rebuilds
 * lightpaths when that group fails. The input plan is copied for each group, and a fresh control
 * plane is initialized on that copy while keeping its existing virtual topology. The group is then
 * set down with action monitoring on, and the recorded actions are passed to the control plane as
 * one event. Any blocked IP demand, or any lightpath left at a failed metro-core node, aborts the
 * run. Per-node transponder counts and the lightpath total are stored as attributes of the group
 * in the input plan, which is otherwise left unchanged.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.interfaces.networkDesign.IAlgorithm;
import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.IEventProcessor;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.Pair;
import com.net2plan.utils.StringUtils;
import com.net2plan.utils.Triple;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Assumes that the pre-processed local exchanges and metro-core nodes has been done 
 * For local exchanges, the attributes representing the two metro core node they are connected to must exist
 * */
public class TCFA_IPoverWDM_dualHomingDimensioning_pathRestoration implements IAlgorithm
{

	@Override
	public String executeAlgorithm(NetPlan netPlan, Map<String, String> algorithmParameters, Map<String, String> net2planParameters)
	{
		final Iterator<Long> layerIt = netPlan.getLayerIds().iterator();
		final long wdmLayerId = layerIt.next();
		final long ipLayerId = layerIt.next();
				
		/* Stablish in every MC node in the input design maximum number of transponders */
		final Pair<Set<Long> , Set<Long>> aux = KTHUtils.computeLocalExchangesAndMetroCoreNodes(netPlan);
    	final Set<Long> metroCoreNodeIds = aux.getSecond();
		// Set on the input plan before copying, so every failure copy starts with unlimited
		// transponders.
		for (long metroCoreNodeId : metroCoreNodeIds)  netPlan.setNodeAttribute(metroCoreNodeId, KTHUtils.MCNODE_NUM_TRANSPONDERS, Integer.toString(Integer.MAX_VALUE));

		
		/* Demands and shared risk groups of the input design */
		final Set<Long> demandIds = netPlan.getDemandIds(ipLayerId);
    	final Set<Long> srgIds = netPlan.getSRGIds();

    	/* Start processing each failure state */
    	for (long srgId : srgIds)
    	{
    		// Each failure is evaluated on its own copy, so failures never accumulate across
    		// groups.
    		final NetPlan netPlan_thisFailure = netPlan.copy();
			final IEventProcessor allocationAlgorithm = new ControlPlane_IPoverWDM_dualHoming_pathRestoration();
			// False keeps the lightpaths already in the plan, so restoration starts from the
			// working design.
			algorithmParameters.put("removeInitialVirtualTopology" , "false");
			allocationAlgorithm.initialize(null , netPlan_thisFailure, algorithmParameters, null, net2planParameters);
    		// Monitoring must be on before setSRGDown, or the failure actions would not be
    		// recorded for the event.
    		netPlan_thisFailure.activateActionMonitoring();
    		netPlan_thisFailure.setSRGDown(srgId);
        	final List<SimAction> actions = netPlan_thisFailure.getActionsPerformed();
			final SimEvent simEvent = new SimEvent(0, actions , SimEvent.DestinationModule.EVENT_PROCESSOR);
    		allocationAlgorithm.processEvent(netPlan_thisFailure, simEvent);
    		
    		for (long demandId : demandIds)
    			if (netPlan_thisFailure.getDemandBlockedTraffic(ipLayerId, demandId) > 0)
    				throw new Net2PlanException ("Bad - A backup route could not be found");

    		WDMUtils.checkConsistency(netPlan_thisFailure, wdmLayerId);

    		final Map<Long,Integer> numTranspondersPerMetroCoreNode_thisFailureState = new LinkedHashMap<> ();
    		for (long metroCoreNodeId : metroCoreNodeIds) 
    		{
    			numTranspondersPerMetroCoreNode_thisFailureState.put(metroCoreNodeId, 
    					Math.max(netPlan_thisFailure.getNodeOutgoingDemands(wdmLayerId, metroCoreNodeId).size() , 
    							netPlan_thisFailure.getNodeIncomingDemands(wdmLayerId, metroCoreNodeId).size()));
    			// A metro-core node that is down but still terminates lightpaths means the
    			// restoration used a failed node.
    			if ((numTranspondersPerMetroCoreNode_thisFailureState.get(metroCoreNodeId) > 0) && netPlan_thisFailure.isNodeDown(metroCoreNodeId)) 
    				throw new RuntimeException ("Bad");
    		}
    				
    		// Stored as id=count pairs, for example "5=3,7=0".
    		netPlan.setSRGAttribute(srgId, KTHUtils.MCNODE_NUM_TRANSPONDERS, StringUtils.mapToString(numTranspondersPerMetroCoreNode_thisFailureState , "=" , ","));
    		// The total lightpath count in this failure state is also kept on the group.
    		netPlan.setSRGAttribute(srgId, "numLightpaths", Integer.toString(netPlan_thisFailure.getNumberOfDemands(wdmLayerId)));

    	}
				
		return "Ok";
	}

	@Override
	public String getDescription() 
	{
		return null;
	}

	@Override
	public List<Triple<String, String, String>> getParameters() 
	{
		final IEventProcessor allocationAlgorithm = new ControlPlane_IPoverWDM_dualHoming_pathRestoration();
		final List<Triple<String, String, String>> parameters = allocationAlgorithm.getParameters();
		Iterator<Triple<String, String, String>> it = parameters.iterator();
		while (it.hasNext())
		{
			final String parameterName = it.next().getFirst();
			// Only removeInitialVirtualTopology is hidden, because executeAlgorithm always sets it
			// to false.
			if (parameterName.equals("removeInitialVirtualTopology")) it.remove();
		}
		return parameters;
	}

}
