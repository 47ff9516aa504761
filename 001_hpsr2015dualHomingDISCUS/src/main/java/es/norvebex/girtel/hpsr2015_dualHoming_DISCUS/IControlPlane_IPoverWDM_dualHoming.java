package es.norvebex.girtel.hpsr2015_dualHoming_DISCUS;

import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.IEventProcessor;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.libraries.GraphUtils;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.Pair;
import com.net2plan.utils.StringUtils;
import com.net2plan.utils.Triple;

import edu.uci.ics.jung.algorithms.shortestpath.DijkstraShortestPath;
import edu.uci.ics.jung.graph.Graph;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections15.Transformer;

/**
 * Common part of the dual-homing control planes. The first layer is WDM and the second IP. A
 * lightpath is a WDM demand with one route on one wavelength, coupled to an IP link between the same
 * metro-core nodes; flows are IP demands. Subclasses decide how flows are placed, freed, rerouted
 * after a failure and restored after a repair.
 */
public abstract class IControlPlane_IPoverWDM_dualHoming extends IEventProcessor
{
	protected long wdmLayerId;
	protected long ipLayerId;
	protected double lightpathBinaryRateInGbps;
	protected double PRECISION_FACTOR;
	/** "km" or "hops": the weight of a fiber in shortest path searches. */
	protected String shortestPathType;
	protected Map<Long,Integer> numTranspondersPerMetroCoreNode;
	protected int numWavelengthsPerFiber;
	/** Indexed by wavelength: the fibers where it is in use. */
	protected List<Set<Long>> wavelengthFiberOccupancy;
	/** The WDM fibers that are up between nodes that are up; its vertices are only their end nodes. */
	protected Graph<Long,Long> fiberGraph_currentState;
	/** Weight of a fiber; throws for an id that is not a fiber. */
	protected Transformer<Long,Double> fiberWeightTransformer;

	private NetPlan currentNetPlan;
	private long offeredFlows;
	private long blockedFlows;

	/** Places a new flow; returns false when it is blocked. */
	protected abstract boolean allocateFlow(NetPlan currentNetPlan, SimAction action);

	/** Reacts to a DEMAND_REMOVED or ROUTE_REMOVED action. */
	protected abstract void freeResources(NetPlan currentNetPlan, SimAction action);

	/** Reacts to a failure, once the fiber graph shows it. */
	protected abstract void reroute(NetPlan currentNetPlan);

	/** Reacts to a repair, once the fiber graph shows it. */
	protected abstract void restoreToPrimary(NetPlan currentNetPlan);

	@Override
	public void initialize(NetPlan initialNetPlan, NetPlan currentNetPlan, Map<String, String> algorithmParameters, Map<String, String> simulationParameters, Map<String, String> net2planParameters)
	{
		this.currentNetPlan = currentNetPlan;
		// Layer order is fixed: the first layer is WDM and the second IP. A plan with fewer than
		// two layers makes next() throw.
		final Iterator<Long> layerIt = currentNetPlan.getLayerIds().iterator();
		wdmLayerId = layerIt.next();
		ipLayerId = layerIt.next();
		lightpathBinaryRateInGbps = Double.parseDouble(algorithmParameters.get("lightpathBinaryRateInGbps"));
		if (lightpathBinaryRateInGbps <= 0) throw new Net2PlanException("Lightpath binary rate must be greater than zero");
		final boolean removeInitialVirtualTopology = Boolean.parseBoolean(algorithmParameters.get("removeInitialVirtualTopology"));
		shortestPathType = algorithmParameters.get("shortestPathType");
		if (!"km".equals(shortestPathType) && !"hops".equals(shortestPathType)) throw new Net2PlanException("Shortest path type must be km or hops");
		PRECISION_FACTOR = Double.parseDouble(net2planParameters.get("precisionFactor"));

		numTranspondersPerMetroCoreNode = new LinkedHashMap<Long,Integer>();
		// Only metro-core nodes get a count. Each must carry an integer attribute, or parsing
		// throws.
		for (long metroCoreNodeId : KTHUtils.computeLocalExchangesAndMetroCoreNodes(currentNetPlan).getSecond())
			numTranspondersPerMetroCoreNode.put(metroCoreNodeId, Integer.parseInt(currentNetPlan.getNodeAttribute(metroCoreNodeId, KTHUtils.MCNODE_NUM_TRANSPONDERS)));

		final Map<Long,Double> fiberWeights = new LinkedHashMap<Long,Double>();
		numWavelengthsPerFiber = 0;
		for (long fiberId : currentNetPlan.getLinkIds(wdmLayerId))
		{
			// Weights are fixed here: 1 per fiber in hops mode, the length in km mode.
			fiberWeights.put(fiberId, shortestPathType.equals("hops") ? 1.0 : currentNetPlan.getLinkLengthInKm(wdmLayerId, fiberId));
			// This is the largest rounded capacity over all fibers. Capacities 4 and 3.6 give 4,
			// and a layer without fibers gives 0.
			numWavelengthsPerFiber = Math.max(numWavelengthsPerFiber, (int) Math.round(currentNetPlan.getLinkCapacity(wdmLayerId, fiberId)));
		}
		// An id outside the map fails loudly instead of yielding a null weight to the search.
		fiberWeightTransformer = fiberId ->
		{
			final Double weight = fiberWeights.get(fiberId);
			if (weight == null) throw new Net2PlanException("Link " + fiberId + " is not a fiber");
			return weight;
		};

		if (removeInitialVirtualTopology)
			for (long lpDemandId : currentNetPlan.getDemandIds(wdmLayerId)) currentNetPlan.removeDemand(wdmLayerId, lpDemandId);
		// Occupancy is read after the optional removal, so it reflects only the lightpaths kept.
		wavelengthFiberOccupancy = WDMUtils.getWavelengthFiberOccupancy(currentNetPlan, wdmLayerId);
		fiberGraph_currentState = computeFiberGraph(currentNetPlan);
		offeredFlows = 0;
		blockedFlows = 0;
	}

	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		final List<Triple<String, String, String>> parameters = new LinkedList<Triple<String, String, String>>();
		parameters.add(Triple.of("lightpathBinaryRateInGbps", "10", "Binary rate of every lightpath (Gbps)"));
		parameters.add(Triple.of("removeInitialVirtualTopology", "#boolean# true", "Indicates whether the lightpaths of the initial design are removed"));
		parameters.add(Triple.of("shortestPathType", "km", "Weight of a fiber in shortest path searches: km or hops"));
		return parameters;
	}

	@Override
	public void processEvent(NetPlan currentNetPlan, SimEvent event)
	{
		// Failures and repairs are gathered over the whole event. The graph is then rebuilt at
		// most once for each, and only after the flows of the event are handled; reroute runs
		// before restoreToPrimary.
		boolean failure = false;
		boolean repair = false;
		for (SimAction action : event.getEventActionList())
		{
			switch (action.getActionType())
			{
			case DEMAND_ADDED:
				offeredFlows++;
				if (!allocateFlow(currentNetPlan, action))
				{
					blockedFlows++;
					// A blocked flow still counts as offered, but its demand leaves the IP layer.
					currentNetPlan.removeDemand(ipLayerId, action.getDemandAdded_demandId());
				}
				break;
			case DEMAND_REMOVED:
			case ROUTE_REMOVED:
				freeResources(currentNetPlan, action);
				break;
			case NODE_DOWN:
			case LINK_DOWN:
				failure = true;
				break;
			case NODE_UP:
			case LINK_UP:
				repair = true;
				break;
			default:
				break;
			}
		}
		if (failure)
		{
			fiberGraph_currentState = computeFiberGraph(currentNetPlan);
			reroute(currentNetPlan);
		}
		if (repair)
		{
			fiberGraph_currentState = computeFiberGraph(currentNetPlan);
			restoreToPrimary(currentNetPlan);
		}
	}

	@Override
	public String finish(StringBuilder output, double simTime)
	{
		// 0 when nothing was offered avoids 0/0. 3 blocked out of 200 prints 1.5.
		final double blockingProbability = offeredFlows == 0 ? 0 : (double) blockedFlows / offeredFlows;
		output.append("<dl>");
		output.append(String.format("<dt>Number of offered flows</dt><dd>%d</dd>", offeredFlows));
		output.append(String.format("<dt>Number of blocked flows</dt><dd>%d</dd>", blockedFlows));
		output.append(String.format("<dt>Blocking probability (%%)</dt><dd>%f</dd>", 100 * blockingProbability));
		output.append(String.format("<dt>Number of lightpaths</dt><dd>%d</dd>", currentNetPlan.getNumberOfDemands(wdmLayerId)));
		output.append("</dl>");
		return "Dual-homing IP over WDM control plane";
	}

	/** The path's fibers, or an empty list when an end node is not in the graph, there is no path, or it crosses a masked fiber. */
	protected List<Long> fastDijkstra(DijkstraShortestPath<Long,Long> dsp, long originNodeId, long destinationNodeId)
	{
		// A node that is down, or whose fibers are all down, is not a vertex, so the search is
		// only asked about vertices the graph holds.
		if (!fiberGraph_currentState.containsVertex(originNodeId) || !fiberGraph_currentState.containsVertex(destinationNodeId)) return new LinkedList<Long>();
		final List<Long> seqFibers = dsp.getPath(originNodeId, destinationNodeId);
		// An infinite distance means unreachable. Equal origin and destination also give an empty
		// list, the same as no path.
		if (seqFibers.isEmpty() || dsp.getDistance(originNodeId, destinationNodeId).doubleValue() >= Double.MAX_VALUE) return new LinkedList<Long>();
		// This is a new list, so changes the caller makes do not reach the list the search
		// returned.
		return new LinkedList<Long>(seqFibers);
	}

	/** Sets up a lightpath S->D over the fibers on one wavelength; returns its IP link. */
	protected long allocateLp(NetPlan netPlan, long S, long D, List<Long> seqFibers, int wavelengthId)
	{
		// The lightpath demand and its single route carry the full binary rate.
		final long lpDemandId = netPlan.addDemand(wdmLayerId, S, D, lightpathBinaryRateInGbps, null);
		final long lpRouteId = netPlan.addRoute(wdmLayerId, lpDemandId, lightpathBinaryRateInGbps, 1, seqFibers, null);
		WDMUtils.setLightpathSeqWavelengths(netPlan, wdmLayerId, lpRouteId, wavelengthId);
		// The wavelength is marked on every fiber of the path; the caller picks one that is free
		// on all of them.
		WDMUtils.allocateResources(seqFibers, wavelengthId, wavelengthFiberOccupancy);

		double lengthInKm = 0;
		// The string starts at S and adds each fiber's destination. Fibers 0->1 and 1->3 give "0 1
		// 3", which getLightpathSeqNodes parses back.
		final StringBuilder seqNodes = new StringBuilder(Long.toString(S));
		for (long fiberId : seqFibers)
		{
			lengthInKm += netPlan.getLinkLengthInKm(wdmLayerId, fiberId);
			seqNodes.append(' ').append(netPlan.getLinkDestinationNode(wdmLayerId, fiberId));
		}
		// The IP link is created with capacity 0; its capacity comes from the lightpath demand it
		// is coupled to next.
		final long ipLinkId = netPlan.addLink(ipLayerId, S, D, 0, lengthInKm, Collections.singletonMap("seqNodes", seqNodes.toString()));
		netPlan.coupleLinkToDemand(ipLayerId, ipLinkId, wdmLayerId, lpDemandId);
		return ipLinkId;
	}

	/** Frees the wavelengths of the lightpath and removes it, with the IP routes over it. */
	protected void deallocateLp(NetPlan netPlan, long ipLinkId)
	{
		final long lpDemandId = netPlan.getLinkCoupledLowerLayerDemand(ipLayerId, ipLinkId).getSecond();
		// Wavelengths are freed while the routes still exist, because they cannot be read once the
		// demand is removed.
		for (long lpRouteId : netPlan.getDemandRoutes(wdmLayerId, lpDemandId)) freeWavelengthResourcesLp(netPlan, lpRouteId);
		netPlan.removeDemand(wdmLayerId, lpDemandId);
	}

	/** The nodes the lightpath of this IP link crosses, from origin to destination. */
	protected long[] getLightpathSeqNodes(NetPlan netPlan, long ipLinkId)
	{
		return StringUtils.toLongArray(StringUtils.split(netPlan.getLinkAttribute(ipLayerId, ipLinkId, "seqNodes")));
	}

	/**
	 * Releases the route's wavelengths on its current fibers. The route then holds none, so freeing
	 * it again releases nothing that another lightpath may have taken meanwhile.
	 */
	protected void freeWavelengthResourcesLp(NetPlan netPlan, long wdmRouteId)
	{
		final List<Long> seqFibers = netPlan.getRouteSequenceOfLinks(wdmLayerId, wdmRouteId);
		final int[] seqWavelengths = WDMUtils.getLightpathSeqWavelengths(netPlan, wdmLayerId, wdmRouteId);
		// Wavelength i belongs to fiber i of the current sequence.
		for (int index = 0; index < seqWavelengths.length; index++)
			WDMUtils.releaseResources(Collections.singletonList(seqFibers.get(index)), seqWavelengths[index], wavelengthFiberOccupancy);
		netPlan.setRouteAttribute(wdmLayerId, wdmRouteId, WDMUtils.SEQ_WAVELENGTHS_ATTRIBUTE, "");
	}

	/** Puts the route on these fibers with this wavelength, and marks them. */
	protected void assignWavelengthResourcesLp(NetPlan netPlan, long wdmRouteId, List<Long> seqFibers, int wavelengthId)
	{
		// The fibers are set before the wavelengths, so the per-fiber wavelengths match the new
		// path.
		netPlan.setRouteSequenceOfLinks(wdmLayerId, wdmRouteId, seqFibers);
		WDMUtils.setLightpathSeqWavelengths(netPlan, wdmLayerId, wdmRouteId, wavelengthId);
		WDMUtils.allocateResources(seqFibers, wavelengthId, wavelengthFiberOccupancy);
	}

	private Graph<Long,Long> computeFiberGraph(NetPlan netPlan)
	{
		final Map<Long,Pair<Long,Long>> fiberMap = new LinkedHashMap<Long,Pair<Long,Long>>();
		// A fiber enters the graph only if it and both of its end nodes are up.
		for (Map.Entry<Long,Pair<Long,Long>> fiber : netPlan.getLinkMap(wdmLayerId).entrySet())
			if (!netPlan.isLinkDown(wdmLayerId, fiber.getKey()) && !netPlan.isNodeDown(fiber.getValue().getFirst()) && !netPlan.isNodeDown(fiber.getValue().getSecond()))
				fiberMap.put(fiber.getKey(), fiber.getValue());
		return GraphUtils.JUNGUtils.getGraphFromLinkMap(fiberMap);
	}
}
