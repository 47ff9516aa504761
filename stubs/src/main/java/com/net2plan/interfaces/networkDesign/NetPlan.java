/* Stand-in for the host program's API (see README): written from the plug-ins' calls, not from the host. */
package com.net2plan.interfaces.networkDesign;

import com.net2plan.interfaces.simulation.SimAction;
import com.net2plan.interfaces.simulation.SimAction.ActionType;
import com.net2plan.utils.Constants.RoutingType;
import com.net2plan.utils.Pair;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * A network design: layers, nodes shared by all layers, and per layer links, demands and routes.
 * Ids are handed out in increasing order per kind of element and never reused. Methods without a
 * layer id act on the default layer.
 */
public class NetPlan implements Serializable
{
	private static final long serialVersionUID = 1L;
	/** Tolerance of the comparisons against zero. */
	private static final double PRECISION = 1e-3;

	private static class Element implements Serializable
	{
		private static final long serialVersionUID = 1L;
		long id;
		long layer = -1;
		/** Of a node, link or route. */
		boolean down;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
	}

	private static class Layer extends Element
	{
		private static final long serialVersionUID = 1L;
		String name;
		RoutingType routingType = RoutingType.SOURCE_ROUTING;
	}

	private static class Node extends Element
	{
		private static final long serialVersionUID = 1L;
		double x, y;
		String name;
	}

	private static class Link extends Element
	{
		private static final long serialVersionUID = 1L;
		long origin, destination;
		double capacity, lengthInKm;
		Long coupledLowerLayerDemand;
		final Set<Long> routes = new TreeSet<Long>();
	}

	private static class Demand extends Element
	{
		private static final long serialVersionUID = 1L;
		long ingress, egress;
		double offeredTraffic;
		Long coupledUpperLayerLink;
		final Set<Long> routes = new TreeSet<Long>();
	}

	private static class Route extends Element
	{
		private static final long serialVersionUID = 1L;
		long demand;
		double carriedTraffic, occupiedCapacity;
		List<Long> seqLinks, originalSeqLinks;
		final List<Long> backupSegments = new ArrayList<Long>();
	}

	private static class ProtectionSegment extends Element
	{
		private static final long serialVersionUID = 1L;
		List<Long> seqLinks;
	}

	private static class SRG extends Element
	{
		private static final long serialVersionUID = 1L;
		Set<Long> nodes, links;
		double mttfInHours, mttrInHours;
	}

	private TreeMap<Long, Layer> layers = new TreeMap<Long, Layer>();
	private TreeMap<Long, Node> nodes = new TreeMap<Long, Node>();
	private TreeMap<Long, Link> links = new TreeMap<Long, Link>();
	private TreeMap<Long, Demand> demands = new TreeMap<Long, Demand>();
	private TreeMap<Long, Route> routes = new TreeMap<Long, Route>();
	private TreeMap<Long, SRG> srgs = new TreeMap<Long, SRG>();
	private TreeMap<Long, ProtectionSegment> segments = new TreeMap<Long, ProtectionSegment>();
	/** Next id of each kind of element, indexed as the maps above. */
	private long[] nextIds = new long[7];
	private long defaultLayerId;
	private transient List<SimAction> actionsPerformed;

	/** A new plan has one layer, which is the default. */
	public NetPlan()
	{
		defaultLayerId = addLayer("", null);
	}

	/* ---------- Generic helpers ---------- */

	private static <T extends Element> T get(Map<Long, T> map, long id, String kind)
	{
		final T element = map.get(id);
		if (element == null) throw new Net2PlanException("Unknown " + kind + " id " + id);
		return element;
	}

	private static <T extends Element> T get(Map<Long, T> map, long layerId, long id, String kind)
	{
		final T element = get(map, id, kind);
		if (element.layer != layerId) throw new Net2PlanException("The " + kind + " " + id + " is not in layer " + layerId);
		return element;
	}

	private static <T extends Element> Set<Long> ids(Map<Long, T> map, Predicate<T> filter)
	{
		final Set<Long> ids = new TreeSet<Long>();
		for (T element : map.values()) if (filter.test(element)) ids.add(element.id);
		return ids;
	}

	private <T extends Element> Set<Long> ids(Map<Long, T> map, long layerId)
	{
		get(layers, layerId, "layer");
		return ids(map, e -> e.layer == layerId);
	}

	private static <T extends Element> T add(Map<Long, T> map, long[] nextIds, int kind, T element, long layerId, Map<String, String> attributes)
	{
		element.id = nextIds[kind]++;
		element.layer = layerId;
		if (attributes != null) element.attributes.putAll(attributes);
		map.put(element.id, element);
		return element;
	}

	private void record(SimAction action)
	{
		if (actionsPerformed != null) actionsPerformed.add(action);
	}

	/* ---------- Layers ---------- */

	public long addLayer(String name, Map<String, String> attributes)
	{
		final Layer layer = add(layers, nextIds, 0, new Layer(), -1, attributes);
		layer.name = name;
		return layer.id;
	}

	public Set<Long> getLayerIds() { return new TreeSet<Long>(layers.keySet()); }

	public int getNumberOfLayers() { return layers.size(); }

	public long getLayerDefaultId() { return defaultLayerId; }

	public void setLayerDefaultId(long layerId) { defaultLayerId = get(layers, layerId, "layer").id; }

	public void setLayerName(long layerId, String name) { get(layers, layerId, "layer").name = name; }

	/** Records how the layer is routed; the routes of the layer stand for its forwarding either way. */
	public void setRoutingType(long layerId, RoutingType routingType) { get(layers, layerId, "layer").routingType = routingType; }

	/* ---------- Nodes ---------- */

	public long addNode(double x, double y, String name, Map<String, String> attributes)
	{
		final Node node = add(nodes, nextIds, 1, new Node(), -1, attributes);
		node.x = x;
		node.y = y;
		node.name = name;
		return node.id;
	}

	public Set<Long> getNodeIds() { return new TreeSet<Long>(nodes.keySet()); }

	public int getNumberOfNodes() { return nodes.size(); }

	public String getNodeName(long nodeId) { return get(nodes, nodeId, "node").name; }

	public String getNodeAttribute(long nodeId, String key) { return get(nodes, nodeId, "node").attributes.get(key); }

	public void setNodeAttribute(long nodeId, String key, String value) { get(nodes, nodeId, "node").attributes.put(key, value); }

	public boolean isNodeDown(long nodeId) { return get(nodes, nodeId, "node").down; }

	public Point2D getNodeXYPosition(long nodeId)
	{
		final Node node = get(nodes, nodeId, "node");
		return new Point2D.Double(node.x, node.y);
	}

	public void setNodeXYPosition(long nodeId, double x, double y)
	{
		final Node node = get(nodes, nodeId, "node");
		node.x = x;
		node.y = y;
	}

	public double getNodePairEuclideanDistance(long nodeId1, long nodeId2) { return getNodeXYPosition(nodeId1).distance(getNodeXYPosition(nodeId2)); }

	/** Great-circle distance, with x as longitude and y as latitude in degrees. */
	public double getNodePairHaversineDistanceInKm(long nodeId1, long nodeId2)
	{
		final Point2D a = getNodeXYPosition(nodeId1);
		final Point2D b = getNodeXYPosition(nodeId2);
		final double dLat = Math.toRadians(b.getY() - a.getY());
		final double dLon = Math.toRadians(b.getX() - a.getX());
		final double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getY())) * Math.cos(Math.toRadians(b.getY())) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** Removes the node with its links, demands and routes in every layer. */
	public void removeNode(long nodeId)
	{
		get(nodes, nodeId, "node");
		for (long demandId : ids(demands, d -> d.ingress == nodeId || d.egress == nodeId)) if (demands.containsKey(demandId)) removeDemand(demands.get(demandId).layer, demandId);
		for (long linkId : ids(links, l -> l.origin == nodeId || l.destination == nodeId)) if (links.containsKey(linkId)) removeLink(links.get(linkId).layer, linkId);
		for (SRG srg : srgs.values()) srg.nodes.remove(nodeId);
		nodes.remove(nodeId);
	}

	public Set<Long> getNodeOutgoingDemands(long layerId, long nodeId)
	{
		get(nodes, nodeId, "node");
		return ids(demands, d -> d.layer == layerId && d.ingress == nodeId);
	}

	public Set<Long> getNodeIncomingDemands(long layerId, long nodeId)
	{
		get(nodes, nodeId, "node");
		return ids(demands, d -> d.layer == layerId && d.egress == nodeId);
	}

	/** The links of the layer that start or end at the node. */
	public Set<Long> getNodeAssociatedLinks(long layerId, long nodeId)
	{
		get(nodes, nodeId, "node");
		return ids(links, l -> l.layer == layerId && (l.origin == nodeId || l.destination == nodeId));
	}

	/** The links of the layer from one node to the other. */
	public Set<Long> getNodePairLinks(long layerId, long originNodeId, long destinationNodeId)
	{
		get(nodes, originNodeId, "node");
		get(nodes, destinationNodeId, "node");
		return ids(links, l -> l.layer == layerId && l.origin == originNodeId && l.destination == destinationNodeId);
	}

	/** Links of the default layer that end at the node. */
	public Set<Long> getNodeIncomingLinks(long nodeId)
	{
		get(nodes, nodeId, "node");
		return ids(links, l -> l.layer == defaultLayerId && l.destination == nodeId);
	}

	/** Links of the default layer that start at the node. */
	public Set<Long> getNodeOutgoingLinks(long nodeId)
	{
		get(nodes, nodeId, "node");
		return ids(links, l -> l.layer == defaultLayerId && l.origin == nodeId);
	}

	/* ---------- Links ---------- */

	public long addLink(long layerId, long originNodeId, long destinationNodeId, double capacity, double lengthInKm, Map<String, String> attributes)
	{
		get(layers, layerId, "layer");
		get(nodes, originNodeId, "node");
		get(nodes, destinationNodeId, "node");
		if (originNodeId == destinationNodeId) throw new Net2PlanException("A link cannot start and end at the same node");
		if (capacity < 0 || lengthInKm < 0) throw new Net2PlanException("Link capacity and length cannot be negative");
		final Link link = add(links, nextIds, 2, new Link(), layerId, attributes);
		link.origin = originNodeId;
		link.destination = destinationNodeId;
		link.capacity = capacity;
		link.lengthInKm = lengthInKm;
		return link.id;
	}

	public long addLink(long originNodeId, long destinationNodeId, double capacity, double lengthInKm, Map<String, String> attributes) { return addLink(defaultLayerId, originNodeId, destinationNodeId, capacity, lengthInKm, attributes); }

	/** Two links, one each way; returns their ids. */
	public Pair<Long, Long> addLinkBidirectional(long layerId, long nodeId1, long nodeId2, double capacity, double lengthInKm, Map<String, String> attributes)
	{
		return Pair.of(addLink(layerId, nodeId1, nodeId2, capacity, lengthInKm, attributes), addLink(layerId, nodeId2, nodeId1, capacity, lengthInKm, attributes));
	}

	/** The id that the next link will get. */
	public long getLinkNextId(long layerId)
	{
		get(layers, layerId, "layer");
		return nextIds[2];
	}

	public Set<Long> getLinkIds(long layerId) { return ids(links, layerId); }

	public Set<Long> getLinkIds() { return getLinkIds(defaultLayerId); }

	public int getNumberOfLinks(long layerId) { return getLinkIds(layerId).size(); }

	public int getNumberOfLinks() { return getNumberOfLinks(defaultLayerId); }

	public long getLinkOriginNode(long layerId, long linkId) { return get(links, layerId, linkId, "link").origin; }

	public long getLinkOriginNode(long linkId) { return getLinkOriginNode(defaultLayerId, linkId); }

	public long getLinkDestinationNode(long layerId, long linkId) { return get(links, layerId, linkId, "link").destination; }

	public long getLinkDestinationNode(long linkId) { return getLinkDestinationNode(defaultLayerId, linkId); }

	public Pair<Long, Long> getLinkOriginDestinationNodePair(long layerId, long linkId)
	{
		final Link link = get(links, layerId, linkId, "link");
		return Pair.of(link.origin, link.destination);
	}

	/** Every link of the layer, whatever its state, as id -> (origin, destination). */
	public Map<Long, Pair<Long, Long>> getLinkMap(long layerId)
	{
		final Map<Long, Pair<Long, Long>> linkMap = new LinkedHashMap<Long, Pair<Long, Long>>();
		for (long linkId : getLinkIds(layerId)) linkMap.put(linkId, getLinkOriginDestinationNodePair(layerId, linkId));
		return linkMap;
	}

	public double getLinkLengthInKm(long layerId, long linkId) { return get(links, layerId, linkId, "link").lengthInKm; }

	public String getLinkAttribute(long layerId, long linkId, String key) { return get(links, layerId, linkId, "link").attributes.get(key); }

	public void setLinkAttribute(long layerId, long linkId, String key, String value) { get(links, layerId, linkId, "link").attributes.put(key, value); }

	public void setLinkLengthInKm(long layerId, long linkId, double lengthInKm)
	{
		if (lengthInKm < 0) throw new Net2PlanException("Link length cannot be negative");
		get(links, layerId, linkId, "link").lengthInKm = lengthInKm;
	}

	public Map<Long, Double> getLinkLengthInKmMap(long layerId)
	{
		final Map<Long, Double> lengthMap = new LinkedHashMap<Long, Double>();
		for (long linkId : getLinkIds(layerId)) lengthMap.put(linkId, links.get(linkId).lengthInKm);
		return lengthMap;
	}

	/** The capacity of a link not coupled to a lower-layer demand. */
	public void setLinkCapacity(long layerId, long linkId, double capacity)
	{
		final Link link = get(links, layerId, linkId, "link");
		if (capacity < 0 || link.coupledLowerLayerDemand != null) throw new Net2PlanException("Link " + linkId + " cannot take capacity " + capacity);
		link.capacity = capacity;
	}

	/** The largest occupied capacity / capacity among the links of the layer. */
	public double getLinkMaximumUtilization(long layerId)
	{
		double maximum = 0;
		for (long linkId : getLinkIds(layerId))
		{
			final double capacity = capacity(links.get(linkId));
			final double occupied = getLinkOccupiedCapacity(layerId, linkId);
			maximum = Math.max(maximum, capacity < PRECISION ? (occupied < PRECISION ? 0 : Double.POSITIVE_INFINITY) : occupied / capacity);
		}
		return maximum;
	}

	public double getLinkMaximumUtilization() { return getLinkMaximumUtilization(defaultLayerId); }

	public boolean isLinkDown(long layerId, long linkId) { return get(links, layerId, linkId, "link").down; }

	/** Sets the links down; every route over them goes down. */
	public void setLinksDown(long layerId, Set<Long> linkIds)
	{
		for (long linkId : linkIds) setState(get(links, layerId, linkId, "link"), true);
	}

	/** Sets every link of the layer up; routes stay down until they are set up. */
	public void setAllLinksUp(long layerId)
	{
		for (long linkId : getLinkIds(layerId)) setState(links.get(linkId), false);
	}

	public double getLinkSpareCapacity(long layerId, long linkId) { return getLinkCapacity(layerId, linkId) - getLinkOccupiedCapacity(layerId, linkId); }

	public Set<Long> getLinksWithZeroCapacity(long layerId)
	{
		get(layers, layerId, "layer");
		return ids(links, l -> l.layer == layerId && capacity(l) < PRECISION);
	}

	/** The links whose occupied capacity exceeds their capacity. */
	public Set<Long> getLinksOversubscribed(long layerId)
	{
		get(layers, layerId, "layer");
		return ids(links, l -> l.layer == layerId && getLinkOccupiedCapacity(layerId, l.id) > capacity(l) + PRECISION);
	}

	public Set<Long> getLinkAssociatedRoutes(long layerId, long linkId) { return new TreeSet<Long>(get(links, layerId, linkId, "link").routes); }

	/** The lower-layer demand that carries the link, as (layer, demand), or null. */
	public Pair<Long, Long> getLinkCoupledLowerLayerDemand(long layerId, long linkId)
	{
		final Long demandId = get(links, layerId, linkId, "link").coupledLowerLayerDemand;
		return demandId == null ? null : Pair.of(demands.get(demandId).layer, demandId);
	}

	/** The link's capacity: the carried traffic of the lower-layer demand coupled to it, if any. */
	public double getLinkCapacity(long layerId, long linkId) { return capacity(get(links, layerId, linkId, "link")); }

	/** Sum over the routes that cross the link and are up. */
	public double getLinkOccupiedCapacity(long layerId, long linkId)
	{
		double occupied = 0;
		for (long routeId : get(links, layerId, linkId, "link").routes)
		{
			final Route route = routes.get(routeId);
			if (!route.down) occupied += route.occupiedCapacity * occurrences(route.seqLinks, linkId);
		}
		return occupied;
	}

	private double capacity(Link link)
	{
		return link.coupledLowerLayerDemand == null ? link.capacity : getDemandCarriedTraffic(demands.get(link.coupledLowerLayerDemand));
	}

	private static int occurrences(List<Long> seqLinks, long linkId)
	{
		int count = 0;
		for (long id : seqLinks) if (id == linkId) count++;
		return count;
	}

	/** Removes the link with the routes over it. */
	public void removeLink(long layerId, long linkId)
	{
		final Link link = get(links, layerId, linkId, "link");
		for (long routeId : new ArrayList<Long>(link.routes)) removeRoute(layerId, routeId);
		if (link.coupledLowerLayerDemand != null) demands.get(link.coupledLowerLayerDemand).coupledUpperLayerLink = null;
		for (SRG srg : srgs.values()) srg.links.remove(linkId);
		for (ProtectionSegment segment : new ArrayList<ProtectionSegment>(segments.values())) if (segment.seqLinks.contains(linkId)) removeProtectionSegment(segment.layer, segment.id);
		links.remove(linkId);
	}

	/** Removes every link of the layer, with the routes over them. */
	public void removeAllLinks(long layerId)
	{
		for (long linkId : getLinkIds(layerId)) if (links.containsKey(linkId)) removeLink(layerId, linkId);
	}

	/* ---------- Demands ---------- */

	public long addDemand(long layerId, long ingressNodeId, long egressNodeId, double offeredTraffic, Map<String, String> attributes)
	{
		get(layers, layerId, "layer");
		get(nodes, ingressNodeId, "node");
		get(nodes, egressNodeId, "node");
		if (ingressNodeId == egressNodeId) throw new Net2PlanException("A demand cannot start and end at the same node");
		if (offeredTraffic < 0) throw new Net2PlanException("Offered traffic cannot be negative");
		final Demand demand = add(demands, nextIds, 3, new Demand(), layerId, attributes);
		demand.ingress = ingressNodeId;
		demand.egress = egressNodeId;
		demand.offeredTraffic = offeredTraffic;
		record(SimAction.Factory.demandAdded(layerId, demand.id));
		return demand.id;
	}

	public long addDemand(long ingressNodeId, long egressNodeId, double offeredTraffic, Map<String, String> attributes) { return addDemand(defaultLayerId, ingressNodeId, egressNodeId, offeredTraffic, attributes); }

	/** Removes the demand, its routes, and the upper-layer link coupled to it with that link's routes. */
	public void removeDemand(long layerId, long demandId)
	{
		final Demand demand = get(demands, layerId, demandId, "demand");
		for (long routeId : new ArrayList<Long>(demand.routes)) removeRoute(layerId, routeId);
		if (demand.coupledUpperLayerLink != null)
		{
			final Link upperLink = links.get(demand.coupledUpperLayerLink);
			upperLink.coupledLowerLayerDemand = null;
			removeLink(upperLink.layer, upperLink.id);
		}
		demands.remove(demandId);
		record(SimAction.Factory.demandRemoved(demandId, demand.offeredTraffic));
	}

	public void removeDemand(long demandId) { removeDemand(defaultLayerId, demandId); }

	public void removeAllDemands(long layerId)
	{
		for (long demandId : getDemandIds(layerId)) if (demands.containsKey(demandId)) removeDemand(layerId, demandId);
	}

	/**
	 * Couples a link to a demand of another layer between the same nodes: the link's capacity is then
	 * the demand's carried traffic, and removing the demand removes the link.
	 */
	public void coupleLinkToDemand(long upperLayerId, long linkId, long lowerLayerId, long demandId)
	{
		final Link link = get(links, upperLayerId, linkId, "link");
		final Demand demand = get(demands, lowerLayerId, demandId, "demand");
		if (upperLayerId == lowerLayerId) throw new Net2PlanException("A link and a demand of the same layer cannot be coupled");
		if (link.coupledLowerLayerDemand != null || demand.coupledUpperLayerLink != null) throw new Net2PlanException("Link " + linkId + " or demand " + demandId + " is already coupled");
		if (link.origin != demand.ingress || link.destination != demand.egress) throw new Net2PlanException("Link " + linkId + " and demand " + demandId + " have different end nodes");
		link.coupledLowerLayerDemand = demandId;
		demand.coupledUpperLayerLink = linkId;
	}

	/**
	 * For every link of the upper layer, a demand of the lower layer between the same nodes, with the
	 * link's capacity as offered traffic, coupled to it.
	 */
	public void createLowerLayerDemandsFromLinks(long upperLayerId, long lowerLayerId)
	{
		for (long linkId : getLinkIds(upperLayerId))
		{
			final Link link = links.get(linkId);
			coupleLinkToDemand(upperLayerId, linkId, lowerLayerId, addDemand(lowerLayerId, link.origin, link.destination, link.capacity, null));
		}
	}

	/** The upper-layer link that the demand carries, as (layer, link), or null. */
	public Pair<Long, Long> getDemandCoupledUpperLayerLink(long layerId, long demandId)
	{
		final Long linkId = get(demands, layerId, demandId, "demand").coupledUpperLayerLink;
		return linkId == null ? null : Pair.of(links.get(linkId).layer, linkId);
	}

	public Set<Long> getDemandIds(long layerId) { return ids(demands, layerId); }

	public long[] getDemandIdsVector(long layerId) { return getDemandIds(layerId).stream().mapToLong(Long::longValue).toArray(); }

	public double[] getDemandOfferedTrafficVector(long layerId) { return getDemandIds(layerId).stream().mapToDouble(d -> demands.get(d).offeredTraffic).toArray(); }

	/** Whether the layer still holds the demand. */
	public boolean isDemandActive(long layerId, long demandId)
	{
		final Demand demand = demands.get(demandId);
		return demand != null && demand.layer == layerId;
	}

	public String getDemandAttribute(long layerId, long demandId, String key) { return get(demands, layerId, demandId, "demand").attributes.get(key); }

	public void setDemandAttribute(long layerId, long demandId, String key, String value) { get(demands, layerId, demandId, "demand").attributes.put(key, value); }

	/** Offered less carried traffic, never below zero. */
	public double getDemandBlockedTraffic(long layerId, long demandId)
	{
		final Demand demand = get(demands, layerId, demandId, "demand");
		return Math.max(0, demand.offeredTraffic - getDemandCarriedTraffic(demand));
	}

	/** The demands with blocked traffic. */
	public Set<Long> getDemandsBlocked(long layerId)
	{
		get(layers, layerId, "layer");
		return ids(demands, d -> d.layer == layerId && d.offeredTraffic - getDemandCarriedTraffic(d) > PRECISION);
	}

	public Set<Long> getDemandIds() { return getDemandIds(defaultLayerId); }

	public int getNumberOfDemands(long layerId) { return getDemandIds(layerId).size(); }

	public int getNumberOfDemands() { return getNumberOfDemands(defaultLayerId); }

	public double getDemandOfferedTraffic(long layerId, long demandId) { return get(demands, layerId, demandId, "demand").offeredTraffic; }

	public double getDemandOfferedTraffic(long demandId) { return getDemandOfferedTraffic(defaultLayerId, demandId); }

	public long getDemandIngressNode(long layerId, long demandId) { return get(demands, layerId, demandId, "demand").ingress; }

	public long getDemandIngressNode(long demandId) { return getDemandIngressNode(defaultLayerId, demandId); }

	public long getDemandEgressNode(long layerId, long demandId) { return get(demands, layerId, demandId, "demand").egress; }

	public long getDemandEgressNode(long demandId) { return getDemandEgressNode(defaultLayerId, demandId); }

	public Set<Long> getDemandRoutes(long layerId, long demandId) { return new TreeSet<Long>(get(demands, layerId, demandId, "demand").routes); }

	/** Sum of the carried traffic of the demand's routes that are up. */
	private double getDemandCarriedTraffic(Demand demand)
	{
		double carried = 0;
		for (long routeId : demand.routes)
		{
			final Route route = routes.get(routeId);
			if (!route.down) carried += route.carriedTraffic;
		}
		return carried;
	}

	/* ---------- Routes ---------- */

	/** A route that carries and occupies trafficVolume. */
	public long addRoute(long layerId, long demandId, double trafficVolume, List<Long> seqLinks, Map<String, String> attributes) { return addRoute(layerId, demandId, trafficVolume, trafficVolume, seqLinks, attributes); }

	public long addRoute(long demandId, double carriedTraffic, double occupiedCapacity, List<Long> seqLinks, Map<String, String> attributes) { return addRoute(defaultLayerId, demandId, carriedTraffic, occupiedCapacity, seqLinks, attributes); }

	public long addRoute(long layerId, long demandId, double carriedTraffic, double occupiedCapacity, List<Long> seqLinks, Map<String, String> attributes)
	{
		final Demand demand = get(demands, layerId, demandId, "demand");
		checkPath(layerId, demand.ingress, demand.egress, seqLinks);
		if (carriedTraffic < 0 || occupiedCapacity < 0) throw new Net2PlanException("Carried traffic and occupied capacity cannot be negative");
		final Route route = add(routes, nextIds, 4, new Route(), layerId, attributes);
		route.demand = demandId;
		route.carriedTraffic = carriedTraffic;
		route.occupiedCapacity = occupiedCapacity;
		route.originalSeqLinks = new ArrayList<Long>(seqLinks);
		setRouteLinks(route, seqLinks);
		route.down = !isTraversable(seqLinks);
		demand.routes.add(route.id);
		return route.id;
	}

	/** Throws unless the links of the layer chain from origin to destination. */
	private void checkPath(long layerId, long originNodeId, long destinationNodeId, List<Long> seqLinks)
	{
		if (seqLinks.isEmpty()) throw new Net2PlanException("Empty sequence of links");
		long node = originNodeId;
		for (long linkId : seqLinks)
		{
			final Link link = get(links, layerId, linkId, "link");
			if (link.origin != node) throw new Net2PlanException("The sequence of links " + seqLinks + " is not continuous");
			node = link.destination;
		}
		if (node != destinationNodeId) throw new Net2PlanException("The sequence of links " + seqLinks + " does not end at node " + destinationNodeId);
	}

	private void setRouteLinks(Route route, List<Long> seqLinks)
	{
		if (route.seqLinks != null) for (long linkId : route.seqLinks) links.get(linkId).routes.remove(route.id);
		route.seqLinks = new ArrayList<Long>(seqLinks);
		for (long linkId : seqLinks) links.get(linkId).routes.add(route.id);
	}

	/** Whether every link of the sequence and every node it crosses is up. */
	private boolean isTraversable(List<Long> seqLinks)
	{
		for (long linkId : seqLinks)
		{
			final Link link = links.get(linkId);
			if (link.down || nodes.get(link.origin).down || nodes.get(link.destination).down) return false;
		}
		return true;
	}

	public void removeRoute(long layerId, long routeId)
	{
		final Route route = get(routes, layerId, routeId, "route");
		final Demand demand = demands.get(route.demand);
		for (long linkId : route.seqLinks) links.get(linkId).routes.remove(routeId);
		demand.routes.remove(routeId);
		routes.remove(routeId);
		record(SimAction.Factory.routeRemoved(routeId, demand.ingress, demand.egress, route.seqLinks, route.attributes));
	}

	public boolean isRouteDown(long layerId, long routeId) { return get(routes, layerId, routeId, "route").down; }

	public Set<Long> getRoutesDown(long layerId)
	{
		get(layers, layerId, "layer");
		return ids(routes, r -> r.layer == layerId && r.down);
	}

	/** Brings the route up; throws when a link or node it crosses is down. */
	public void setRouteUp(long layerId, long routeId)
	{
		final Route route = get(routes, layerId, routeId, "route");
		if (!isTraversable(route.seqLinks)) throw new Net2PlanException("Route " + routeId + " crosses a link or node that is down");
		route.down = false;
	}

	/** Brings up the routes of the layer whose links and nodes are all up. */
	public void setAllRoutesUp(long layerId)
	{
		for (long routeId : getRouteIds(layerId)) if (isTraversable(routes.get(routeId).seqLinks)) routes.get(routeId).down = false;
	}

	public Set<Long> getRouteIds(long layerId) { return ids(routes, layerId); }

	public int getNumberOfRoutes(long layerId) { return getRouteIds(layerId).size(); }

	/** Length / 200000 km/s of each route of the layer, in increasing id order. */
	public double[] getRoutePropagationDelayInSecondsVector(long layerId) { return getRouteIds(layerId).stream().mapToDouble(r -> length(routes.get(r).seqLinks) / 200000).toArray(); }

	/** The protection segments attached to the route. */
	public List<Long> getRouteBackupSegmentList(long layerId, long routeId) { return new ArrayList<Long>(get(routes, layerId, routeId, "route").backupSegments); }

	/* ---------- Protection segments ---------- */

	/** A protection segment: a sequence of links of the layer, reserved to back up routes. */
	public long addProtectionSegment(long layerId, List<Long> seqLinks, Map<String, String> attributes)
	{
		checkPath(layerId, get(links, layerId, seqLinks.get(0), "link").origin, get(links, layerId, seqLinks.get(seqLinks.size() - 1), "link").destination, seqLinks);
		final ProtectionSegment segment = add(segments, nextIds, 6, new ProtectionSegment(), layerId, attributes);
		segment.seqLinks = new ArrayList<Long>(seqLinks);
		return segment.id;
	}

	/** Adds the segment to the route's backup list. */
	public void attachProtectionSegmentToRoute(long layerId, long segmentId, long routeId)
	{
		get(segments, layerId, segmentId, "protection segment");
		get(routes, layerId, routeId, "route").backupSegments.add(segmentId);
	}

	public List<Long> getProtectionSegmentSequenceOfLinks(long layerId, long segmentId) { return new ArrayList<Long>(get(segments, layerId, segmentId, "protection segment").seqLinks); }

	public double getProtectionSegmentLengthInKm(long layerId, long segmentId) { return length(get(segments, layerId, segmentId, "protection segment").seqLinks); }

	public Map<String, String> getProtectionSegmentAttributes(long layerId, long segmentId) { return new LinkedHashMap<String, String>(get(segments, layerId, segmentId, "protection segment").attributes); }

	public int getNumberOfProtectionSegments(long layerId) { return ids(segments, layerId).size(); }

	/** Removes the segment, and takes it out of the backup lists of the routes. */
	public void removeProtectionSegment(long layerId, long segmentId)
	{
		get(segments, layerId, segmentId, "protection segment");
		for (Route route : routes.values()) route.backupSegments.remove(segmentId);
		segments.remove(segmentId);
	}

	public void removeAllProtectionSegments(long layerId)
	{
		for (long segmentId : ids(segments, layerId)) removeProtectionSegment(layerId, segmentId);
	}

	public Set<Long> getRouteIds() { return getRouteIds(defaultLayerId); }

	public long getRouteDemand(long layerId, long routeId) { return get(routes, layerId, routeId, "route").demand; }

	public List<Long> getRouteSequenceOfLinks(long layerId, long routeId) { return new ArrayList<Long>(get(routes, layerId, routeId, "route").seqLinks); }

	public List<Long> getRouteSequenceOfLinks(long routeId) { return getRouteSequenceOfLinks(defaultLayerId, routeId); }

	/** The links the route was created with. */
	public List<Long> getRouteOriginalSequenceOfLinks(long layerId, long routeId) { return new ArrayList<Long>(get(routes, layerId, routeId, "route").originalSeqLinks); }

	/** Moves the route onto other links between the same end nodes; its state does not change. */
	public void setRouteSequenceOfLinks(long layerId, long routeId, List<Long> seqLinks)
	{
		final Route route = get(routes, layerId, routeId, "route");
		final Demand demand = demands.get(route.demand);
		checkPath(layerId, demand.ingress, demand.egress, seqLinks);
		setRouteLinks(route, seqLinks);
	}

	public Pair<Long, Long> getRouteIngressEgressNodePair(long layerId, long routeId)
	{
		final Demand demand = demands.get(get(routes, layerId, routeId, "route").demand);
		return Pair.of(demand.ingress, demand.egress);
	}

	public double getRouteLengthInKm(long layerId, long routeId) { return length(get(routes, layerId, routeId, "route").seqLinks); }

	private double length(List<Long> seqLinks)
	{
		double lengthInKm = 0;
		for (long linkId : seqLinks) lengthInKm += links.get(linkId).lengthInKm;
		return lengthInKm;
	}

	public String getRouteAttribute(long layerId, long routeId, String key) { return get(routes, layerId, routeId, "route").attributes.get(key); }

	public Map<String, String> getRouteAttributes(long layerId, long routeId) { return new LinkedHashMap<String, String>(get(routes, layerId, routeId, "route").attributes); }

	public void setRouteAttribute(long layerId, long routeId, String key, String value) { get(routes, layerId, routeId, "route").attributes.put(key, value); }

	public void setRouteAttribute(long routeId, String key, String value) { setRouteAttribute(defaultLayerId, routeId, key, value); }

	/* ---------- Shared risk groups and states ---------- */

	/** A shared risk group of nodes and links (of any layer), with its mean time to fail and to repair. */
	public long addSRG(Set<Long> nodeIds, Set<Long> linkIds, double mttfInHours, double mttrInHours, Map<String, String> attributes)
	{
		for (long nodeId : nodeIds) get(nodes, nodeId, "node");
		for (long linkId : linkIds) get(links, linkId, "link");
		if (mttfInHours <= 0 || mttrInHours <= 0) throw new Net2PlanException("MTTF and MTTR must be positive");
		final SRG srg = add(srgs, nextIds, 5, new SRG(), -1, attributes);
		srg.nodes = new TreeSet<Long>(nodeIds);
		srg.links = new TreeSet<Long>(linkIds);
		srg.mttfInHours = mttfInHours;
		srg.mttrInHours = mttrInHours;
		return srg.id;
	}

	public Set<Long> getSRGIds() { return new TreeSet<Long>(srgs.keySet()); }

	public String getSRGAttribute(long srgId, String key) { return get(srgs, srgId, "SRG").attributes.get(key); }

	public void setSRGAttribute(long srgId, String key, String value) { get(srgs, srgId, "SRG").attributes.put(key, value); }

	/** Sets the SRG's nodes and links down; every route crossing them goes down. */
	public void setSRGDown(long srgId)
	{
		final SRG srg = get(srgs, srgId, "SRG");
		for (long nodeId : srg.nodes) setState(nodes.get(nodeId), true);
		for (long linkId : srg.links) setState(links.get(linkId), true);
	}

	/** Sets the SRG's nodes and links up; routes stay down until they are set up. */
	public void setSRGUp(long srgId)
	{
		final SRG srg = get(srgs, srgId, "SRG");
		for (long nodeId : srg.nodes) setState(nodes.get(nodeId), false);
		for (long linkId : srg.links) setState(links.get(linkId), false);
	}

	public double getSRGMeanTimeToFailInHours(long srgId) { return get(srgs, srgId, "SRG").mttfInHours; }

	public double getSRGMeanTimeToRepairInHours(long srgId) { return get(srgs, srgId, "SRG").mttrInHours; }

	/** Changes the state of a node or link, records it, and sets down the routes it stops. */
	private void setState(Element element, boolean down)
	{
		if (element.down == down) return;
		element.down = down;
		final boolean isNode = element instanceof Node;
		record(SimAction.Factory.stateChange(isNode ? (down ? ActionType.NODE_DOWN : ActionType.NODE_UP) : (down ? ActionType.LINK_DOWN : ActionType.LINK_UP), element.id));
		if (down) for (Route route : routes.values()) if (!route.down && !isTraversable(route.seqLinks)) route.down = true;
	}

	/* ---------- Whole plan ---------- */

	/** A deep copy: same ids, states, attributes and couplings. Action monitoring is not copied. */
	public NetPlan copy()
	{
		try
		{
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(this); }
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) { return (NetPlan) in.readObject(); }
		}
		catch (IOException | ClassNotFoundException e) { throw new IllegalStateException(e); }
	}

	/** This plan becomes a deep copy of the other. */
	public void assignFrom(NetPlan other)
	{
		final NetPlan copy = other.copy();
		layers = copy.layers;
		nodes = copy.nodes;
		links = copy.links;
		demands = copy.demands;
		routes = copy.routes;
		srgs = copy.srgs;
		segments = copy.segments;
		nextIds = copy.nextIds;
		defaultLayerId = copy.defaultLayerId;
	}

	/** A readable summary: per layer, its links with their utilization, demands and routes. */
	@Override
	public String toString()
	{
		final StringBuilder text = new StringBuilder("Network design: " + nodes.size() + " nodes, " + srgs.size() + " SRGs");
		for (Layer layer : layers.values())
		{
			text.append(String.format("%nLayer %d (%s, %s): %d links, %d demands, %d routes, %d protection segments", layer.id, layer.name, layer.routingType, getNumberOfLinks(layer.id), getNumberOfDemands(layer.id), getNumberOfRoutes(layer.id), getNumberOfProtectionSegments(layer.id)));
			for (Link link : links.values())
				if (link.layer == layer.id) text.append(String.format("%n  link %d: %d -> %d, %.1f km, occupied %.2f of %.2f%s", link.id, link.origin, link.destination, link.lengthInKm, getLinkOccupiedCapacity(layer.id, link.id), capacity(link), link.down ? " (down)" : ""));
			for (Route route : routes.values())
				if (route.layer == layer.id) text.append(String.format("%n  route %d of demand %d: links %s, carried %.2f%s", route.id, route.demand, route.seqLinks, route.carriedTraffic, route.down ? " (down)" : ""));
		}
		return text.toString();
	}

	/* ---------- Action monitoring ---------- */

	/** Starts recording the actions performed, or restarts with an empty list. */
	public void activateActionMonitoring() { actionsPerformed = new ArrayList<SimAction>(); }

	/** A copy of what was recorded since monitoring was last activated. */
	public List<SimAction> getActionsPerformed()
	{
		if (actionsPerformed == null) throw new Net2PlanException("Action monitoring is not active");
		return new ArrayList<SimAction>(actionsPerformed);
	}
}
