package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.core.util.collection.Filters;
import com.ibm.cognos.aurora.core.util.collection.IFilter;

/**
 * Utility class for creating filters on edges
 */
public final class EdgeFilters extends Filters {

	private EdgeFilters() { }
	
	/**
	 * Returns a filter that returns true if the edge under test
	 * has the given id
	 */
	public static IFilter<IEdge> hasEdgeId(final String aEdgeId) {
		
		// Throws NullPointerException if the edge id is null.
		return new IFilter<IEdge>() {
			@Override
			public boolean passes(IEdge aEdge) {
				return aEdge.getId().equals(aEdgeId);
			}};
	} 

	/**
	 * Returns a filter that returns true if the edge under test
	 * has the given label
	 */
	public static IFilter<IEdge> hasLabel(final String aLabel) {
		
		return new IFilter<IEdge>() {
			@Override
			public boolean passes(IEdge aEdge) {
				// A null label on the edge matches only a null aLabel; a null aLabel never matches
				// a labelled edge.
				if (null == aEdge.getLabel()) {
					return null == aLabel;
				}
				return aEdge.getLabel().equals(aLabel);
			}};
	} 
	
	/**
	 * Returns a filter that returns true if the edge under
	 * test is a whole-part edge
	 */
	public static IFilter<IEdge> isWholePart() {
		return new IFilter<IEdge>() {
			@Override
			public boolean passes(IEdge aEdge) {
				return aEdge.isWholePart();
			}
		};
	}
	
	/**
	 * Returns a filter that returns true if the edge under
	 * test starts at the given node
	 */
	public static IFilter<IEdge> hasStart(final INode aNode) {
		return new IFilter<IEdge>() {
			@Override
			public boolean passes(IEdge aEdge) {
				// Uses equals on the edge's start, so a null start throws NullPointerException.
				return aEdge.getStart().equals(aNode);
			}
		};
	}

	/**
	 * Returns a filter that returns true if the edge under
	 * test ends at the given node
	 */
	public static IFilter<IEdge> hasEnd(final INode aNode) {
		return new IFilter<IEdge>() {
			@Override
			public boolean passes(IEdge aEdge) {
				return aEdge.getEnd().equals(aNode);
			}
		};
	}

	/**
	 * Returns a filter that returns true if the edge under
	 * test has the given node as an endpoint
	 */
	public static IFilter<IEdge> isIncidentWith(final INode aNode) {
		return new IFilter<IEdge>() {
			@Override
			public boolean passes(IEdge aEdge) {
				// Passes for either endpoint, so a self-loop on aNode passes once.
				return aEdge.getStart().equals(aNode) || aEdge.getEnd().equals(aNode);
			}
		};
	}
}
