/*
 * Dimensions an IP-over-WDM network in which every IP demand must get a node-disjoint 1+1
 * allocation. Demands are first split to lightpath size, and transponders at metro-core nodes are
 * made unlimited. Each demand is then fed, largest first, to the dual-homing control-plane event
 * processor as a demand-added event, and any demand left inactive or blocked aborts the run.
 * Finally, each metro-core node's transponder count is set to the larger of its outgoing and
 * incoming lightpath counts, and WDM consistency is checked.
 */
package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.interfaces.networkDesign.IAlgorithm;
import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.IEventProcessor;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.Constants;
import com.net2plan.utils.DoubleUtils;
import com.net2plan.utils.Pair;
import com.net2plan.utils.Triple;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/* Assumes that the pre-processed local exchanges and metro-core nodes has been done 
 * For local exchanges, the attributes representing the two metro core node they are connected to must exist
 * */
public class TCFA_IPoverWDM_dualHomingDimensioning_nodeDisjoint implements IAlgorithm
{

	@Override
	public String executeAlgorithm(NetPlan netPlan, Map<String, String> algorithmParameters, Map<String, String> net2planParameters)
	{
		// The first layer is taken as WDM and the second as IP.
		final Iterator<Long> layerIt = netPlan.getLayerIds().iterator();
		final long wdmLayerId = layerIt.next();
		final long ipLayerId = layerIt.next();
		final double lightpathBinaryRateInGbps = Double.parseDouble(algorithmParameters.get("lightpathBinaryRateInGbps"));

		// Splitting happens before the demand vectors are read, so the allocation sees only
		// lightpath-sized demands.
		KTHUtils.preprocessDemands(netPlan, ipLayerId, lightpathBinaryRateInGbps);
		
		/* Stablish in every MC node in the input design maximum number of transponders */
		final Pair<Set<Long> , Set<Long>> aux = KTHUtils.computeLocalExchangesAndMetroCoreNodes(netPlan);
    	final Set<Long> metroCoreNodeIds = aux.getSecond();
		// The limit is lifted so allocation is never refused for lack of transponders; the real
		// count is written at the end.
		for (long metroCoreNodeId : metroCoreNodeIds)  netPlan.setNodeAttribute(metroCoreNodeId, KTHUtils.MCNODE_NUM_TRANSPONDERS, Integer.toString(Integer.MAX_VALUE));

		/* Reserve larger capacity demands first */
		final long[] demandIdsVector = netPlan.getDemandIdsVector(ipLayerId);
		final double[] h_d = netPlan.getDemandOfferedTrafficVector (ipLayerId);
		// d indexes both demandIdsVector and h_d, which are read together after the split.
		final int[] d_descendingOrder =  DoubleUtils.sortIndexes(h_d, Constants.OrderingType.DESCENDING);

		/* Create the simulation allocation algorithm */
		final IEventProcessor allocationAlgorithm = new ControlPlane_IPoverWDM_dualHoming_nodeDisjoint();
		// Forced to true, so any existing virtual topology is removed when the processor
		// initializes.
		algorithmParameters.put("removeInitialVirtualTopology" , "true");
		allocationAlgorithm.initialize(null , netPlan, algorithmParameters, null, net2planParameters);

		/* Call to the allocation algorithm for all demands */
		for (int d : d_descendingOrder)
    	{
			final long demandId = demandIdsVector [d];
    		final SimEvent simEvent = new SimEvent(0, 
    				SimAction.Factory.demandAdded(ipLayerId, demandId) , SimEvent.DestinationModule.EVENT_PROCESSOR);
    		allocationAlgorithm.processEvent(netPlan, simEvent);
    		
    		// One unrouted demand fails the whole dimensioning.
    		if (!netPlan.isDemandActive(ipLayerId, demandId) || (netPlan.getDemandBlockedTraffic(ipLayerId, demandId) > 0))
    			throw new Net2PlanException ("Bad - A node-disjoint 1+1 route could not be found");
    	}
		
		// Lightpaths are WDM-layer demands, so a node with 3 outgoing and 5 incoming lightpaths
		// gets 5 transponders.
		for (long metroCoreNodeId : metroCoreNodeIds) netPlan.setNodeAttribute(metroCoreNodeId, KTHUtils.MCNODE_NUM_TRANSPONDERS, 
				Integer.toString(Math.max(netPlan.getNodeOutgoingDemands(wdmLayerId, metroCoreNodeId).size() , netPlan.getNodeIncomingDemands(wdmLayerId, metroCoreNodeId).size())));
		
		WDMUtils.checkConsistency(netPlan, wdmLayerId);
				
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
		// Exposes the allocation processor's parameters, minus the two handled here.
		final IEventProcessor allocationAlgorithm = new ControlPlane_IPoverWDM_dualHoming_nodeDisjoint();
		final List<Triple<String, String, String>> parameters = allocationAlgorithm.getParameters();
		Iterator<Triple<String, String, String>> it = parameters.iterator();
		while (it.hasNext())
		{
			final String parameterName = it.next().getFirst();
			// Iterator.remove drops entries during iteration without a concurrent modification
			// error.
			if (parameterName.equals("removeInitialVirtualTopology") || parameterName.equals("allocateInUnavailableResources")) 
				it.remove();
		}
		return parameters;
	}

}
