/*
 * Records which sources are joined as a symmetric adjacency matrix and splits the sources into
 * connected join graphs. Factor source numbers fill the matrix, then enumerateJoinGraphs walks it
 * depth first, sharing one visited mask so each source lands in exactly one graph.
 */
package com.norbevia.xqe.transformation.relational.optimization.util;

import com.norbevia.xqe.ast.sql.SQLFilter;

import java.util.ArrayList;
import java.util.List;

public class JoinMatrix {

    /**
     * Row i holds the sources joined to source i; set marks both rows, so the matrix stays
     * symmetric.
     */
    private BitMask[] mask;

    public JoinMatrix(int nSources) {
    	mask = new BitMask[nSources];
    	for (int i = 0; i < nSources; i++) {
    		mask[i] = new BitMask(nSources);
    	}
    }
    
    public JoinMatrix(int nSources, List<SQLFilter> factorList) {
        this(nSources);
        for (SQLFilter factor : factorList) {
        	set(factor.getLeftSourceNo(), factor.getRightSourceNo());
        }
    }

    public void set(int lSourceNo, int rSourceNo) {
    	mask[lSourceNo].set(rSourceNo);
    	mask[rSourceNo].set(lSourceNo);
    }

    public BitMask get(int sourceNo) {
    	return mask[sourceNo];
    }

    /**
     * Each unvisited source starts a new component, e.g. three sources with one factor joining 0
     * and 2 give graphs {0,2} and {1}.
     */
    public List<JoinGraph> enumerateJoinGraphs() {
    	BitMask sources = new BitMask();
    	int nSources = mask.length;
    	List<JoinGraph.Vertex> allNodes = new ArrayList<JoinGraph.Vertex>();
        for (int i = 0; i < nSources; i++) {
        	allNodes.add(new JoinGraph.Vertex(i));
        }
    	List<JoinGraph> joinGraphs = new ArrayList<JoinGraph>();
    	for (int i = 0; i < nSources; i++) {
    		if (!sources.get(i)) {
    			List<JoinGraph.Vertex> nodes = new ArrayList<JoinGraph.Vertex>();
    			List<JoinGraph.Edge> edges = new ArrayList<JoinGraph.Edge>();
    			getNodesAndEdges(sources, i, allNodes, nodes, edges);
    			JoinGraph jGraph = new JoinGraph(nodes, edges);
    			joinGraphs.add(jGraph);
    		}
    	}
    	return joinGraphs;
    }
    /**
     * Vertices come from allNodes, so every graph shares the same Vertex objects; an edge is added
     * toward every neighbour, visited or not.
     */
    private void getNodesAndEdges(BitMask sources, int sourceNo, List<JoinGraph.Vertex> allNodes, List<JoinGraph.Vertex> nodes, List<JoinGraph.Edge> edges) {
    	if (sources.get(sourceNo)) {
    		return;
    	}
		sources.set(sourceNo);
		nodes.add(allNodes.get(sourceNo));
        int j = -1;
        BitMask jMask = mask[sourceNo];
        // Walking cardinality set bits in ascending order visits each neighbour once.
        for (int i = 0; i < jMask.cardinality(); i++) {
        	j = jMask.nextSetBit(j + 1);
	        edges.add(new JoinGraph.Edge(allNodes.get(sourceNo), allNodes.get(j)));
	        getNodesAndEdges(sources, j, allNodes, nodes, edges);
        }
    }
}
