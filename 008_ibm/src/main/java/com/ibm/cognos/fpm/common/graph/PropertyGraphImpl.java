/*
 * Stores a directed graph as a map from each node key to a Node holding its properties, its
 * incoming and outgoing neighbour lists, and its per-edge values. node() creates entries on
 * demand, so adding a property or edge to an unknown key adds that key. Read methods use
 * mNodes.get and treat an unknown key as empty. findNodes scans nodes in insertion order and
 * applies the type, property and evaluate checks in that order.
 */
package com.ibm.cognos.fpm.common.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A property graph in hash maps, keeping nodes and edges in insertion order. Callers lock it
 * themselves when they share it.
 */
public class PropertyGraphImpl<K> implements IPropertyGraph<K>
{
    /**
     * A LinkedHashMap, so findNodes returns nodes in the order they were first added.
     */
    private final Map<K, Node<K>> mNodes;

    private static final class Node<K>
    {
        Map<String, Object> mProps;
        /**
         * Sources of incoming edges in insertion order. getIncomingNode reads only the first one.
         */
        final List<K> mIn = new ArrayList<K>(1);
        final List<K> mOut = new ArrayList<K>(2);
        /**
         * Edge values keyed by target node. An edge whose value is null still has its target in
         * mOut.
         */
        final Map<K, Object> mEdgeValues = new HashMap<K, Object>(2);
    }

    public PropertyGraphImpl(int initialCapacity)
    {
        mNodes = new LinkedHashMap<K, Node<K>>(Math.max(16, initialCapacity));
    }

    private Node<K> node(K key)
    {
        Node<K> n = mNodes.get(key);
        if (n == null)
        {
            n = new Node<K>();
            mNodes.put(key, n);
        }
        return n;
    }

    public void addNode(K node)
    {
        node(node);
    }

    public boolean containsNode(K node)
    {
        return mNodes.containsKey(node);
    }

    public void addNodeProperty(K node, String name, Object value)
    {
        Node<K> n = node(node);
        if (n.mProps == null)
        {
            n.mProps = new HashMap<String, Object>(4);
        }
        n.mProps.put(name, value);
    }

    public Object getNodeProperty(K node, String name)
    {
        Node<K> n = mNodes.get(node);
        return n == null || n.mProps == null ? null : n.mProps.get(name);
    }

    public void addEdge(K from, K to, Object edgeValue)
    {
        Node<K> f = node(from);
        Node<K> t = node(to);
        // Adding the same edge twice keeps one entry in each list, but the later edgeValue
        // replaces the earlier one.
        if (!f.mOut.contains(to))
        {
            f.mOut.add(to);
            t.mIn.add(from);
        }
        f.mEdgeValues.put(to, edgeValue);
    }

    public K getIncomingNode(K node)
    {
        Node<K> n = mNodes.get(node);
        return n == null || n.mIn.isEmpty() ? null : n.mIn.get(0);
    }

    /**
     * Breadth-first by levels, reporting each node once. Example: with edges A to B, B to C and C
     * to D, depth 2 from A gives B then C, and the loop stops before D. A depth of 0 or less gives
     * an empty set.
     */
    public Collection<K> getOutgoingNodes(K node, int depth)
    {
        Set<K> result = new LinkedHashSet<K>();
        List<K> level = new ArrayList<K>();
        level.add(node);
        for (int d = 0; d < depth && !level.isEmpty(); d++)
        {
            List<K> next = new ArrayList<K>();
            for (K k : level)
            {
                Node<K> n = mNodes.get(k);
                if (n != null)
                {
                    for (K child : n.mOut)
                    {
                        // Only nodes seen for the first time go into the next level, so a cycle
                        // cannot loop forever.
                        if (result.add(child))
                        {
                            next.add(child);
                        }
                    }
                }
            }
            level = next;
        }
        return result;
    }

    public Collection<K> findNodes(PropertyGraphNodeFilter<K> filter)
    {
        List<K> result = new ArrayList<K>();
        NodePropertyFilters propFilters = filter.getNodePropertyFilters();
        List<K> types = filter.getNodeTypeFilters();
        for (Map.Entry<K, Node<K>> e : mNodes.entrySet())
        {
            K key = e.getKey();
            // A null or empty type list lets every node through.
            if (types != null && !types.isEmpty() && !matchesType(key, types))
            {
                continue;
            }
            if (propFilters != null && !matchesProperties(e.getValue(), propFilters))
            {
                continue;
            }
            // evaluate is called only when callEvaluate is true, and only for nodes that passed
            // the type and property checks.
            if (filter.callEvaluate() && !filter.evaluate(key))
            {
                continue;
            }
            result.add(key);
        }
        return result;
    }

    private static <K> boolean matchesType(K key, List<K> types)
    {
        for (K t : types)
        {
            // Tests against the runtime class of each sample in the list, so a key passes if it is
            // an instance of that class or of a subclass.
            if (t.getClass().isInstance(key))
            {
                return true;
            }
        }
        return false;
    }

    private static <K> boolean matchesProperties(Node<K> n, NodePropertyFilters filters)
    {
        for (Map.Entry<String, Object> f : filters.getFilters().entrySet())
        {
            Object v = n.mProps == null ? null : n.mProps.get(f.getKey());
            // A missing property matches only a required value of null. Otherwise the values must
            // be equal by equals.
            if (v == null ? f.getValue() != null : !v.equals(f.getValue()))
            {
                return false;
            }
        }
        return true;
    }

    public void optimize()
    {
        for (Node<K> n : mNodes.values())
        {
            if (n.mOut instanceof ArrayList)
            {
                ((ArrayList<K>) n.mOut).trimToSize();
            }
        }
    }
}
