/*
 * Simulates dynamic single-wavelength lightpath setup in a WDM network where each node has a
 * limited number of add and drop transponder banks per wavelength. initialize reads the parameters
 * and builds the candidate paths, the per-wavelength fiber occupancy and, per node and wavelength,
 * the sets of free add and drop bank ids. processEvent asks the subclass's allocateLp for a path,
 * wavelength and bank pair on each demand arrival, checks and takes those resources, and frees
 * them again when the route is removed. Counters feed the blocking figures in finish, and
 * finishTransitory resets them; initialize must run before any event is processed.
 */
package es.norvebex.girtel.icton2014_fixedgridADCA;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.net2plan.interfaces.networkDesign.Net2PlanException;
import com.net2plan.interfaces.networkDesign.NetPlan;
import com.net2plan.interfaces.simulation.IEventProcessor;
import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimEvent;
import com.net2plan.libraries.CandidatePathList;
import com.net2plan.libraries.WDMUtils;
import com.net2plan.utils.IntUtils;
import com.net2plan.utils.Quadruple;
import com.net2plan.utils.Triple;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 * Dynamic Routing and Wavelength Assignment algorithm (simulator) for optical
 * WDM networks with ADD/DROP contention (lightpath establishment)
 * 
 * 
 */
public abstract class CACSim_AA_WDM_ADCA_template extends IEventProcessor
{
	/**
	 * Up to K candidate paths per node pair, each no longer than maxLightpathLengthInKm, built
	 * once from the initial plan.
	 */
	protected CandidatePathList cpl;
	/**
	 * Indexed by wavelength id; each set holds the fiber ids where that wavelength is in use. A
	 * path can use a wavelength only if its fibers are disjoint from that wavelength's set.
	 */
	protected List<Set<Long>> wavelengthFiberOccupancy;
	/**
	 * Largest wavelength count over all fibers; wavelength ids run from 0 to W-1.
	 */
	protected int W;
	
	/* Traffic handled by the network */
	protected double binaryRatePerChannel_Gbps;
	/**
	 * Sum of offered traffic of accepted demands not yet removed; finishTransitory does not reset
	 * it.
	 */
	private double currentCarriedTrafficInGbps;
	/* Demands whose traffic is counted in currentCarriedTrafficInGbps */
	private Set<Long> carriedDemandIds;
	
	/* Available transponder banks per node and wavelength */
	protected Table<Long,Integer,Set<Integer>> nodeWavelengthTransponderBankAvailabilityTable_add;
	/**
	 * Keyed by node id and wavelength id. A bank id leaves its set while a lightpath holds it and
	 * is added back on ROUTE_REMOVED.
	 */
	protected Table<Long,Integer,Set<Integer>> nodeWavelengthTransponderBankAvailabilityTable_drop;

	/* Statistics */
	private long offeredConnections;
	private long acceptedConnections;
	/**
	 * Incremented by subclasses when no candidate path had any free wavelength, whatever the state
	 * of the banks.
	 */
	protected long blockedConnections_noWavelengthPath;
	
	/* Whether the simulation ends at the first blocking event */
	private boolean incrementalModel;

	@Override
	public String finish(StringBuilder output , double simTime)
	{
		/* Compute blocking statistics */
		final double blockingProbability = offeredConnections == 0 ? 0 : (1 - ((double) acceptedConnections / offeredConnections));
		// Share of blocked requests not caused by a missing wavelength path. Example: 100 offered,
		// 90 accepted, 4 blocked for no path gives 1 - 4/10 = 0.6, shown as 60%. With no blocked
		// requests it is 0, which also avoids dividing by zero.
		final double blockingDueToInternalContention = offeredConnections == acceptedConnections ? 0 : (1 - ((double) blockedConnections_noWavelengthPath / (offeredConnections - acceptedConnections)));

		/* Define output format */
		output.append("<dl>");
		output.append(String.format("<dt>Current carried traffic (Gbps)</dt><dd>%f</dd>" , currentCarriedTrafficInGbps));
		output.append(String.format("<dt>Number of offered connections</dt><dd>%d</dd>" , offeredConnections));
		// In String.format, %% prints a literal percent sign.
		output.append(String.format("<dt>Blocking probability (%%)</dt><dd>%f</dd>" , 100 * blockingProbability));
		output.append(String.format("<dt>Percentage of blocking due to internal contention (%%)</dt><dd>%f</dd>" , 100 * blockingDueToInternalContention));
		output.append("</dl>");

		return "Add/drop contention aware RWA algorithm";
	}

	@Override
	public void finishTransitory(double simTime)
	{
		/* Statistics */
		offeredConnections = 0;
		// Only counters are reset; lightpaths set up before this point keep their wavelengths and
		// banks.
		acceptedConnections = 0;
		blockedConnections_noWavelengthPath = 0;
	}

	@Override
	public List<Triple<String, String, String>> getParameters()
	{
		final List<Triple<String,String,String>> parameters = new LinkedList<Triple<String,String,String>> ();
		
		parameters.add(Triple.of("binaryRatePerChannel_Gbps" , "10" , "Binary rate of all the lightpaths"));
		// Upper bound on banks per node in each direction; the real count also depends on node
		// degree.
		parameters.add(Triple.of("contentionFactor" , "2" , "Contention factor (number of transponder banks per node)"));
		parameters.add(Triple.of("K" , "5" , "Number of candidate paths per demand"));
		parameters.add(Triple.of("incrementalModel" , "#boolean# true" , "Indicates whether simulation should end after the first blocking event"));
		parameters.add(Triple.of("maxLightpathLengthInKm" , "10000" , "Maximum allowed lightpath length in km"));
		
		return parameters;
	}

	@Override
	public void initialize(NetPlan initialNetPlan , NetPlan currentNetPlan , Map<String, String> algorithmParameters , Map<String, String> simulationParameters , Map<String, String> net2planParameters)
	{
		// Each of N, E and D must be nonzero or the check below throws.
		final int N = initialNetPlan.getNumberOfNodes();
		final int E = initialNetPlan.getNumberOfLinks();
		final int D = initialNetPlan.getNumberOfDemands();
		
		if (N == 0 || E == 0 || D == 0) throw new Net2PlanException("A physical topology (nodes and links) and a demand set are required");
		WDMUtils.checkConsistency(currentNetPlan);
		
		/* Algorithm parameters */
		this.binaryRatePerChannel_Gbps = Double.parseDouble(algorithmParameters.get("binaryRatePerChannel_Gbps"));
		if (binaryRatePerChannel_Gbps <= 0) throw new Net2PlanException("Binary rate per channel must be greater than zero");

		final int C = Integer.parseInt(algorithmParameters.get("contentionFactor"));
		if (C < 1) throw new Net2PlanException("Contention factor must be greater or equal than one");
		final int K = Integer.parseInt(algorithmParameters.get("K"));
		if (K < 1) throw new Net2PlanException("Number of candidate paths per demand must be greater or equal than one");
		this.incrementalModel = Boolean.parseBoolean(algorithmParameters.get("incrementalModel"));
		final double maxLightpathLengthInKm = Double.parseDouble(algorithmParameters.get("maxLightpathLengthInKm"));
		if (maxLightpathLengthInKm <= 0) throw new Net2PlanException("Maximum allowed lightpath length must be greater than zero");

		/* Initialize structures */
		final int[] w_f = WDMUtils.getFiberNumWavelengthsVector(currentNetPlan);
		// Using the largest count means every node gets table entries for wavelength ids up to
		// W-1, even where its fibers carry fewer wavelengths.
		W = IntUtils.maxValue(w_f);
		// Path options are passed as alternating key and value strings.
		cpl = new CandidatePathList(initialNetPlan, new String[] { "K", Integer.toString(K), "maxLengthInKm", Double.toString(maxLightpathLengthInKm) });
		wavelengthFiberOccupancy = WDMUtils.getWavelengthFiberOccupancy(currentNetPlan);

		/* Initialize module availability table */
		nodeWavelengthTransponderBankAvailabilityTable_add = HashBasedTable.create();
		nodeWavelengthTransponderBankAvailabilityTable_drop = HashBasedTable.create();
		
		final Set<Long> nodeIds = currentNetPlan.getNodeIds();
		for (long nodeId : nodeIds)
		{
			/* Remove add/drop modules exceeding the limit given by the contention factor */
			
			/* Add */
			final int numAddModules = Math.min(C, currentNetPlan.getNodeOutgoingLinks(nodeId).size());
			final Set<Integer> addModuleIds = new LinkedHashSet<Integer>();
			for (int i = 0; i < numAddModules; i++)
				addModuleIds.add(i);
			
			/* Drop */
			final int numDropModules = Math.min(C, currentNetPlan.getNodeIncomingLinks(nodeId).size());
			final Set<Integer> dropModuleIds = new LinkedHashSet<Integer>();
			for (int i = 0; i < numDropModules; i++)
				dropModuleIds.add(i);
			
			for (int wavelengthId = 0; wavelengthId < W; wavelengthId++)
			{
				// Each cell gets its own TreeSet, so taking a bank on one wavelength leaves the
				// others untouched. Ascending order means iterator().next() in subclasses returns
				// the lowest free bank id.
				nodeWavelengthTransponderBankAvailabilityTable_add.put(nodeId,wavelengthId, new TreeSet<Integer>(addModuleIds));
				nodeWavelengthTransponderBankAvailabilityTable_drop.put(nodeId,wavelengthId, new TreeSet<Integer>(dropModuleIds));
			}
		}

		this.currentCarriedTrafficInGbps = 0;
		// Lets DEMAND_REMOVED subtract traffic only for demands that were counted as carried.
		this.carriedDemandIds = new TreeSet<Long>();

		/* Reset internal counters */
		finishTransitory(0.0);
	}

	@Override
	public void processEvent(NetPlan currentNetPlan , SimEvent event)
	{
		final List<SimAction> actionList = event.getEventActionList();
		for (SimAction action : actionList)
		{
			switch (action.getActionType())
			{
			case DEMAND_ADDED:
			{
				/* Retrieve demand parameters */
				final long demandId = action.getDemandAdded_demandId();
				// Counted before allocation, so blocked requests enter the blocking probability
				// too.
				offeredConnections++;
				
				final Quadruple<List<Long>,Integer,Integer,Integer> allocation = allocateLp(currentNetPlan, action);
				// Null means blocked. In the incremental model the simulation ends; in either case
				// continue moves to the next action of this event.
				if (allocation == null)
				{
					/* Block this connection request */
					if (incrementalModel) endSimulation();
					continue;
				}
				
				/* Connection accepted */
				acceptedConnections++;
				carriedDemandIds.add(demandId);
				final double bandwidthInGbps = currentNetPlan.getDemandOfferedTraffic(demandId);
				// Adds the demand's offered traffic, not the lightpath rate
				// binaryRatePerChannel_Gbps.
				currentCarriedTrafficInGbps += bandwidthInGbps;

				final List<Long> seqFibers = allocation.getFirst();
				final int wavelengthId = allocation.getSecond();
				final int addTransponderBankId = allocation.getThird();
				final int dropTransponderBankId = allocation.getFourth();
				
				/* Retrieve demand end nodes */
				final long ingressNodeId = currentNetPlan.getDemandIngressNode(demandId);
				final long egressNodeId = currentNetPlan.getDemandEgressNode(demandId);
				
				/* Add module of this wavelength is available at origin node. Now it is taken (occupied) */
				final boolean wasFree_addModule = nodeWavelengthTransponderBankAvailabilityTable_add.get(ingressNodeId , wavelengthId).remove(addTransponderBankId);
				// remove returns false when the bank id was not in the free set, meaning
				// allocateLp picked a bank in use; processing stops with an exception instead of
				// double-booking it.
				if (!wasFree_addModule)
				{
					throw new RuntimeException("Bad - Add module " + addTransponderBankId + " was already occupied at node " + ingressNodeId + " in wavelength " + wavelengthId);
				}
				
				/* Drop module of this wavelength is available at destination node. Now it is taken (occupied) */
				final boolean wasFree_dropModule = nodeWavelengthTransponderBankAvailabilityTable_drop.get(egressNodeId , wavelengthId).remove(dropTransponderBankId);
				if (!wasFree_dropModule)
				{
					throw new RuntimeException("Bad - Drop module " + dropTransponderBankId + " was already occupied at node " + egressNodeId + " in wavelength " + wavelengthId);
				}

				// wavelengthId must be free on every traversed fiber. It is occupied below, by
				// WDMUtils.allocateResources
				for (long fiberId : seqFibers)
				{
					// Checked before allocateResources marks the wavelength on these fibers, so a
					// clash is caught while occupancy is still unchanged.
					if (wavelengthFiberOccupancy.get(wavelengthId).contains(fiberId))
					{
						throw new RuntimeException(String.format("Bad - Wavelength %d is already occupied in fiber %d" , wavelengthId , fiberId));
					}
				}
				
				final Map<String, String> lpAttributes = new LinkedHashMap<String, String>();
				// Bank ids are stored as route attributes because ROUTE_REMOVED gets only the
				// removed route's attributes and must read them back to free the banks.
				lpAttributes.put("addTransponderBankId" , Integer.toString(addTransponderBankId));
				lpAttributes.put("dropTransponderBankId" , Integer.toString(dropTransponderBankId));
				final long lpRouteId = currentNetPlan.addRoute(demandId , binaryRatePerChannel_Gbps , 1.0 , seqFibers , lpAttributes);

				/* Set wavelength sequence as an attribute of the lightpath */
				WDMUtils.allocateResources(seqFibers , wavelengthId , wavelengthFiberOccupancy);
				// Records the wavelength in the route attributes; ROUTE_REMOVED recovers it with
				// parseSeqWavelengths.
				WDMUtils.setLightpathSeqWavelengths(currentNetPlan, lpRouteId , wavelengthId);
				break;
			}

			case DEMAND_REMOVED:
				// Only carried traffic changes here, and only for a demand that was carried.
				// Resources are released when the route itself is removed.
				if (carriedDemandIds.remove(action.getDemandRemoved_demandId())) currentCarriedTrafficInGbps -= action.getDemandRemoved_offeredTraffic();
				break;

			// Undoes DEMAND_ADDED: frees the wavelength on the route's fibers and returns both
			// bank ids to their free sets.
			case ROUTE_REMOVED:
			{
				/*
				 * 0. Retrieve initial information: fibers and wavelengths of
				 * this lightpath
				 */
				final long ingressNodeId = action.getRouteRemoved_ingressNodeId();
				final long egressNodeId = action.getRouteRemoved_egressNodeId();
				final List<Long> seqFibers = action.getRouteRemoved_sequenceOfLinks();
				final Map<String, String> lpRouteAttributes = action.getRouteRemoved_attributes();

				/* Release wavelength on every traversed fiber */
				final int seqWavelengths[] = WDMUtils.parseSeqWavelengths(lpRouteAttributes);
				// Only the first entry is read because every lightpath set up here uses one
				// wavelength on all its fibers.
				final int wavelengthId = seqWavelengths[0];   // it is monolambda, we know beforehand there is a single wavelength
				WDMUtils.releaseResources(seqFibers , wavelengthId , wavelengthFiberOccupancy);

				/* Release add/drop transponder banks */
				final int addTransponderBankId = Integer.parseInt(lpRouteAttributes.get("addTransponderBankId"));
				final int dropTransponderBankId = Integer.parseInt(lpRouteAttributes.get("dropTransponderBankId"));

				/* Add module of this wavelength is available again at origin node */
				nodeWavelengthTransponderBankAvailabilityTable_add.get(ingressNodeId , wavelengthId).add(addTransponderBankId);
				
				/* Drop module of this wavelength is available again at destination node */
				nodeWavelengthTransponderBankAvailabilityTable_drop.get(egressNodeId , wavelengthId).add(dropTransponderBankId);
				break;
			}
				
			default:
				break;
			}
		}
	}
		
	/**
	 * Return null to block the request; otherwise return the fiber sequence, the wavelength id,
	 * the add bank id at the ingress node and the drop bank id at the egress node. All of these
	 * must be free, or processEvent throws.
	 */
	protected abstract Quadruple<List<Long>,Integer,Integer,Integer> allocateLp(NetPlan currentNetPlan , SimAction action);
}
