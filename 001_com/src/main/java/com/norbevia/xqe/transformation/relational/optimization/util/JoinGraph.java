package com.norbevia.xqe.transformation.relational.optimization.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * One connected set of sources of a product and the equijoins between them (see
 * {@link JoinMatrix#enumerateJoinGraphs()}). Every join counts as one step; after
 * {@link #applyDijkstraAlgorithm(Vertex)} the shortest path from the root to each source tells
 * the order in which the sources are joined.
 */
public class JoinGraph {

    /** A source of the product, by its position among the product's children. */
    public static class Vertex {
        /**
         * Vertex does not override equals or hashCode, so the maps key vertices by identity: two
         * Vertex objects with the same source number are different vertices.
         */
        private final int sourceNo;

        public Vertex(int sourceNo) {
            this.sourceNo = sourceNo;
        }

        public int getSourceNo() {
            return sourceNo;
        }

        @Override
        public String toString() {
            return "V" + sourceNo; //$NON-NLS-1$
        }
    }

    /** An equijoin between two sources; the graph is undirected. */
    public static class Edge {
        private final Vertex source;
        private final Vertex target;
        private final int weight;

        public Edge(Vertex source, Vertex target) {
            this(source, target, 1);
        }

        public Edge(Vertex source, Vertex target, int weight) {
            this.source = source;
            this.target = target;
            this.weight = weight;
        }

        public Vertex getSource() {
            return source;
        }

        public Vertex getTarget() {
            return target;
        }

        public int getWeight() {
            return weight;
        }
    }

    private final List<Vertex> nodes;
    private final List<Edge> edges;
    private final Map<Vertex, Integer> distance = new HashMap<Vertex, Integer>();
    private final Map<Vertex, Vertex> predecessor = new HashMap<Vertex, Vertex>();
    private Vertex root;

    public JoinGraph(List<Vertex> nodes, List<Edge> edges) {
        // The lists are copied, so later changes to the caller's lists don't change the graph.
        this.nodes = new ArrayList<Vertex>(nodes);
        this.edges = new ArrayList<Edge>(edges);
    }

    public List<Vertex> getNodes() {
        return nodes;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    /**
     * Computes the shortest distance from the root to every vertex; ties keep the vertex reached
     * first, so the order of the edges decides between paths of equal length.
     */
    public void applyDijkstraAlgorithm(final Vertex theRoot) {
        root = theRoot;
        distance.clear();
        predecessor.clear();
        Map<Vertex, List<Edge>> adjacent = new HashMap<Vertex, List<Edge>>();
        for (Edge e : edges) {
            // Each edge is listed under both of its ends, which is what makes the graph
            // undirected.
            adjacent.computeIfAbsent(e.getSource(), k -> new ArrayList<Edge>()).add(e);
            adjacent.computeIfAbsent(e.getTarget(), k -> new ArrayList<Edge>()).add(e);
        }
        Set<Vertex> settled = new HashSet<Vertex>();
        // Entries are {vertex, distance when queued}. An improved distance queues the vertex again
        // instead of updating the old entry.
        PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>((a, b) -> Integer.compare((Integer) a[1], (Integer) b[1]));
        distance.put(theRoot, 0);
        queue.add(new Object[] { theRoot, 0 });
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            Vertex u = (Vertex) head[0];
            // Only the first poll of a vertex, the one with the smallest distance, counts; later
            // stale entries are dropped here.
            if (!settled.add(u)) {
                continue;
            }
            List<Edge> out = adjacent.get(u);
            if (out == null) {
                continue;
            }
            for (Edge e : out) {
                // This is the other end of the edge. A self loop yields u, which is already
                // settled and skipped.
                Vertex v = e.getSource() == u ? e.getTarget() : e.getSource();
                if (settled.contains(v)) {
                    continue;
                }
                // With the default weight of 1, the distance is the number of joins. Root V0 with
                // edges V0-V1, V1-V2 and V0-V2 gives V1 = 1 and V2 = 1 through the direct edge.
                // Weights must not be negative for settled distances to be final.
                int d = distance.get(u) + e.getWeight();
                Integer known = distance.get(v);
                // Strict less-than keeps the first predecessor found when two paths tie.
                if (known == null || d < known) {
                    distance.put(v, d);
                    predecessor.put(v, u);
                    queue.add(new Object[] { v, d });
                }
            }
        }
    }

    /**
     * The vertices from the root to the target, both included; empty when the target can't be
     * reached, null before {@link #applyDijkstraAlgorithm(Vertex)}.
     */
    public List<Vertex> getShortestPath(Vertex target) {
        if (root == null) {
            return null;
        }
        if (!distance.containsKey(target)) {
            return Collections.emptyList();
        }
        LinkedList<Vertex> path = new LinkedList<Vertex>();
        // The root has no predecessor, so the walk stops after adding it.
        for (Vertex step = target; step != null; step = predecessor.get(step)) {
            path.addFirst(step);
        }
        return path;
    }
}
