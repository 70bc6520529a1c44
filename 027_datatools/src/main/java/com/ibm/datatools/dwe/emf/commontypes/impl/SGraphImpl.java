/*
 * Holds a graph of nodes and edges as two keyed EMF maps, nodes by node ID and edges by an ID
 * built as from ID, a comma, then to ID. createNode registers a new node in the nodes map, points
 * it back at this graph and links it under the root node; init creates that root as node "0".
 * createEdge reuses any existing edge for the same pair of IDs. Deletion works outward in: edges
 * are detached from both end nodes before they leave the edges map, and a node loses all its edges
 * and its root link before it leaves the nodes map.
 */
package com.ibm.datatools.dwe.emf.commontypes.impl;

import com.ibm.datatools.dwe.emf.commontypes.CommontypesFactory;
import com.ibm.datatools.dwe.emf.commontypes.CommontypesPackage;
import com.ibm.datatools.dwe.emf.commontypes.SEdge;
import com.ibm.datatools.dwe.emf.commontypes.SGraph;
import com.ibm.datatools.dwe.emf.commontypes.SGraphNode;
import com.ibm.datatools.dwe.emf.commontypes.SNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The maps and the root are built lazily or by init; until init runs, getRoot returns null and
 * createNode links new nodes under no parent.
 */
public class SGraphImpl extends SNodeImpl implements SGraph {
    /**
     * The cached value of the '{@link #getNodesMap() <em>Nodes Map</em>}' map.
     * @see #getNodesMap()
     */
    protected EMap nodesMap = null;

    /**
     * The cached value of the '{@link #getRoot() <em>Root</em>}' reference.
     * @see #getRoot()
     */
    protected SGraphNode root = null;

    /**
     * The cached value of the '{@link #getEdgesMap() <em>Edges Map</em>}' map.
     * @see #getEdgesMap()
     */
    protected EMap edgesMap = null;

    protected SGraphImpl() {
        super();
    }

    protected EClass eStaticClass() {
        return CommontypesPackage.Literals.SGRAPH;
    }

    /**
     * Created on first use, so eIsSet checks the field for null instead of calling this getter,
     * which would allocate the map.
     */
    public EMap getNodesMap() {
        if (nodesMap == null) {
            nodesMap = new EcoreEMap(CommontypesPackage.Literals.SNODE_MAP_ENTRY, SNodeMapEntryImpl.class, this, CommontypesPackage.SGRAPH__NODES_MAP);
        }
        return nodesMap;
    }

    /**
     * Resolves a proxy root on demand and sends RESOLVE only when the resolved object differs.
     */
    public SGraphNode getRoot() {
        if (root != null && root.eIsProxy()) {
            InternalEObject oldRoot = (InternalEObject) root;
            root = (SGraphNode) eResolveProxy(oldRoot);
            if (root != oldRoot) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, CommontypesPackage.SGRAPH__ROOT, oldRoot, root));
            }
        }
        return root;
    }

    public SGraphNode basicGetRoot() {
        return root;
    }

    /**
     * A one-way reference with no inverse end, so only this graph's field and notification change.
     */
    public void setRoot(SGraphNode newRoot) {
        SGraphNode oldRoot = root;
        root = newRoot;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, CommontypesPackage.SGRAPH__ROOT, oldRoot, root));
    }

    /**
     * Lazily created like the nodes map; entries map an edge ID such as "1,2" to the SEdge.
     */
    public EMap getEdgesMap() {
        if (edgesMap == null) {
            edgesMap = new EcoreEMap(CommontypesPackage.Literals.SEDGE_MAP_ENTRY, SEdgeMapEntryImpl.class, this, CommontypesPackage.SGRAPH__EDGES_MAP);
        }
        return edgesMap;
    }

    /**
     * Called when an entry leaves this graph from elsewhere; basicRemove drops it from the map's
     * list without another inverse call.
     */
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        switch (featureID) {
        case CommontypesPackage.SGRAPH__NODES_MAP:
            return ((InternalEList) getNodesMap()).basicRemove(otherEnd, msgs);
        case CommontypesPackage.SGRAPH__EDGES_MAP:
            return ((InternalEList) getEdgesMap()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID) {
        case CommontypesPackage.SGRAPH__NODES_MAP:
            // coreType asks for the EMap itself, the EMF-typed list of entries; otherwise a
            // java.util.Map view of the same data is returned.
            if (coreType)
                return getNodesMap();
            else
                return getNodesMap().map();
        case CommontypesPackage.SGRAPH__ROOT:
            if (resolve) return getRoot();
            return basicGetRoot();
        case CommontypesPackage.SGRAPH__EDGES_MAP:
            if (coreType)
                return getEdgesMap();
            else
                return getEdgesMap().map();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        // Setting.set replaces the map's whole contents with newValue.
        case CommontypesPackage.SGRAPH__NODES_MAP:
            ((EStructuralFeature.Setting) getNodesMap()).set(newValue);
            return;
        case CommontypesPackage.SGRAPH__ROOT:
            setRoot((SGraphNode) newValue);
            return;
        case CommontypesPackage.SGRAPH__EDGES_MAP:
            ((EStructuralFeature.Setting) getEdgesMap()).set(newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    public void eUnset(int featureID) {
        switch (featureID) {
        case CommontypesPackage.SGRAPH__NODES_MAP:
            getNodesMap().clear();
            return;
        case CommontypesPackage.SGRAPH__ROOT:
            setRoot((SGraphNode) null);
            return;
        case CommontypesPackage.SGRAPH__EDGES_MAP:
            getEdgesMap().clear();
            return;
        }
        super.eUnset(featureID);
    }

    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case CommontypesPackage.SGRAPH__NODES_MAP:
            // An allocated but empty map counts as unset, the same as a map never allocated.
            return nodesMap != null && !nodesMap.isEmpty();
        case CommontypesPackage.SGRAPH__ROOT:
            return root != null;
        case CommontypesPackage.SGRAPH__EDGES_MAP:
            return edgesMap != null && !edgesMap.isEmpty();
        }
        return super.eIsSet(featureID);
    }

    /**
     * Returns null when no node has this ID.
     */
    public SGraphNode getGraphNode(String nodeID) {
        return (SGraphNode) getNodesMap().get(nodeID);
    }

    /**
     * Builds the same key createEdge stores, so the pair "1" and "2" looks up "1,2".
     */
    public SEdge getGraphEdge(String fromNodeID, String toNodeID) {
        return getGraphEdge(fromNodeID + "," + toNodeID);
    }

    public SEdge getGraphEdge(String edgeID) {
        return (SEdge) getEdgesMap().get(edgeID);
    }

    /**
     * The node is initialized before it is given its ID. It is then stored under getNodeID(), so
     * an existing entry with the same ID is replaced in the map.
     */
    public SGraphNode createNode(String nodeID) {

        SGraphNode node = CommontypesFactory.eINSTANCE.createSGraphNode();
        node.init();
        node.setNodeID(nodeID);
        getNodesMap().put(node.getNodeID(), node);
        node.setGraph(this);
        // Runs inside init before root is assigned, so node "0" is not added as its own child.
        SGraphNode graphRoot = getRoot();
        if (graphRoot != null) {
            graphRoot.addRefToChildNode(node);
        }
        return node;
    }

    /**
     * Returns the removed node, or null when the ID is unknown, in which case nothing changes.
     */
    public SGraphNode deleteNode(String nodeID) {

        SGraphNode node = (SGraphNode) getNodesMap().get(nodeID);
        if (node != null) {
            // remove the in and out edges
            deleteInEdges(node);
            deleteOutEdges(node);
            // now remove the ref from the root node
            SGraphNode graphRoot = getRoot();
            graphRoot.getChildNodesMap().removeKey(nodeID);
            // and remove the node from the nodesMap
            getNodesMap().removeKey(nodeID);
        }
        return node;
    }

    /**
     * Idempotent per pair: a second call for the same from and to IDs returns the first edge
     * unchanged. The from and to setters also register the edge at both nodes.
     */
    public SEdge createEdge(SNode from, SNode to) {

        String fromNodeID = from.getNodeID();
        String toNodeID = to.getNodeID();
        SEdge edge = getGraphEdge(fromNodeID, toNodeID);
        if (edge == null) {
            edge = CommontypesFactory.eINSTANCE.createSEdge();
            edge.setFrom(from);
            edge.setTo(to);
            String edgeID = fromNodeID + "," + toNodeID;
            edge.setEdgeID(edgeID);
            getEdgesMap().put(edgeID, edge);
        }
        return edge;
    }

    /**
     * Iterates over a copy, because deleteEdge clears the edge's ends through eInverseRemove on
     * the node, and the node's own list may change during the loop.
     */
    public void deleteInEdges(SNode forNode) {
        List inEdges = forNode.getInEdgeList();
        List in = new ArrayList();
        in.addAll(inEdges);
        Iterator iter = in.iterator();
        while (iter.hasNext()) {
            SEdge currEdge = (SEdge) iter.next();
            deleteEdge(currEdge.getEdgeID());
        }
    }

    /**
     * Same snapshot approach as deleteInEdges, for the edges leaving the node.
     */
    public void deleteOutEdges(SNode forNode) {
        List outEdges = forNode.getOutEdgeList();
        List out = new ArrayList();
        out.addAll(outEdges);
        Iterator iter = out.iterator();
        while (iter.hasNext()) {
            SEdge currEdge = (SEdge) iter.next();
            deleteEdge(currEdge.getEdgeID());
        }
    }

    public SEdge deleteEdge(String fromNodeID, String toNodeID) {
        return deleteEdge(fromNodeID + "," + toNodeID);
    }

    /**
     * Ends are cleared through the setters so both nodes drop the edge before it leaves the map;
     * the removed edge is returned, or null when it is absent.
     */
    public SEdge deleteEdge(String edgeID) {
        SEdge edge = getGraphEdge(edgeID);
        if (edge != null) {
            // detach the edge from both end nodes
            edge.setFrom(null);
            edge.setTo(null);
            // now remove the edge from the edgesMap
            getEdgesMap().removeKey(edgeID);
        }
        return edge;
    }

    /**
     * Writes the field directly, so no SET notification is sent for the new root.
     */
    public void init() {
        SGraphNode node = createNode("0");
        root = node;
    }
}
