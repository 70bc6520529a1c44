/*
 * Builds single-node predicates as anonymous IFilter<INode> objects, each keeping its factory
 * argument in a final parameter and testing one node per passes call. The tests cover node
 * identity (id, label, type), role flags, edge adjacency, node properties, concept identity, name
 * and class, scope, and data items, including the default data item looked up through
 * MetadataHelper. None of the filters hold state between calls.
 */
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.ENodeType;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IEdge;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.core.util.collection.Filters;
import com.ibm.cognos.aurora.core.util.collection.IFilter;

/**
 * This class returns useful INode filters
 *
 */
public final class NodeFilters extends Filters
{
	/**
	 * Private constructor: the class is only a holder for static filter factories.
	 */
	private NodeFilters() {}

	public static IFilter<INode> hasNodeId(final String id) {
		return new IFilter<INode>() {
			public boolean passes(INode n) { return n.getId().equals(id); }
		};
	}
	public static IFilter<INode> hasNodeLabel(final String label) {
		return new IFilter<INode>() {
			public boolean passes(INode n) { 
				// A node without a label passes only when the wanted label is null; a null
				// argument never matches a labelled node.
				if (null == n.getLabel()){
					return (null == label);
				}else{
					return (n.getLabel().equals(label)); 
				}
			}
		};
	}
	public static IFilter<INode> hasNodeType(final ENodeType type) {
		return new IFilter<INode>() {
			// Enum values are compared by reference, which is exact for an enum type.
			public boolean passes(INode n) { return (n.getType()==type); }
		};
	}
	public static IFilter<INode> isCategory() {
		return new IFilter<INode>() {
			public boolean passes(INode n) { return n.isCategory(); }
		};
	}
	public static IFilter<INode> isAttribute() {
		return new IFilter<INode>() {
			public boolean passes(INode n) { return n.isAttribute(); }
		};
	}
	public static IFilter<INode> isMetric() {
		return new IFilter<INode>() {
			public boolean passes(INode n) { return n.isMetric(); }
		};
	}
	public static IFilter<INode> isIncidentWith(final IEdge edge) {
		return new IFilter<INode>() {
			// Edge direction is ignored: the node passes as either the start or the end of the
			// edge.
			public boolean passes(INode n) { return edge.getStart().equals(n) || edge.getEnd().equals(n); }
		};
	}
	public static IFilter<INode> isAdjacentWith(final INode other) {
		return new IFilter<INode>() {
			public boolean passes(INode n)
			{ 
				// Out-edge ends are checked first, then in-edge starts, returning at the first
				// match, so direction does not matter; a node with no edges fails.
				for (IEdge oe : n.getOutEdges())
				{
					if (oe.getEnd().equals(other))
						return true;
				}
				for (IEdge ie : n.getInEdges())
				{
					if (ie.getStart().equals(other))
						return true;
				}
				return false;
			}
		};

	}
	/**
	 * propValue can be null...
	 */
	public static IFilter<INode> hasPropertyValue(final String propName, final Object propValue) {
		return new IFilter<INode>() {
			public boolean passes( INode n )
			{
				Object v = n.getProperty( propName );
				// A missing or null property passes only when propValue is null; for example,
				// hasPropertyValue("x", null) keeps nodes that lack "x".
				if (null == v)
					return (null == propValue);
				return v.equals( propValue );
			}
		};
	}
	public static IFilter<INode> hasConcept(final IConcept concept) {
		return new IFilter<INode>() {
			public boolean passes( INode n )
			{ 
				// Concepts are compared by reference, so a different concept object with the same
				// name fails; hasConceptName compares names instead.
				return n.getConcept() == concept; 
			}
		};
	}
	public static IFilter<INode> hasConceptName(final String conceptName) {
		return new IFilter<INode>() {
			public boolean passes( INode n )
			{ 
				return n.getConcept().getName().equals(conceptName); 
			}
		};
	}
	public static IFilter<INode> hasConceptClass(final IConcept.EConceptClass cc) {
		return new IFilter<INode>() {
			public boolean passes( INode n )
			{ 
				// Uses instanceOf, while hasConceptClassification uses supportsClassification, the
				// same test NavigationHelper applies when collecting category and metric nodes.
				return n.getConcept().instanceOf(cc); 
			}
		};
	}
	public static IFilter<INode> hasConceptClassification(final IConcept.EConceptClass cc) {
		return new IFilter<INode>() {
			public boolean passes( INode n )
			{ 
				return n.getConcept().supportsClassification(cc); 
			}
		};
	}
	public static IFilter<INode> isInScopeWith(final INode other) {
		return new IFilter<INode>() {
			public boolean passes( INode n )
			{ 
				return n.isInScopeWith(other); 
			}
		};
	}
	public static IFilter<INode> hasDataItem(final IDataItem di) {
		return new IFilter<INode>() {
			public boolean passes(INode n)
			{
				// A node without a data item passes only when the wanted item is null.
				if(null==n.getDataItem())
				{
					return null==di;
				}
				return n.getDataItem().equals(di);
			}
		};
	}
	public static IFilter<INode> hasDataItemName(final String diName) {
		return new IFilter<INode>() {
			public boolean passes(INode n)
			{
				if(null==n.getDataItem())
				{
					// Unlike hasDataItem, a node without a data item never passes here, whatever
					// name is given.
					return false;
				}
				return n.getDataItem().getName().equals(diName);
			}
		};
	}
	public static IFilter<INode> hasDefaultDataItem(final IDataItem di) {
		return new IFilter<INode>() {
			public boolean passes(INode n)
			{
				// The default data item is looked up again on every passes call.
				IDataItem defaultDI = MetadataHelper.getDefaultDataItem(n);
				if(null==defaultDI)
				{
					return null==di;
				}
				return defaultDI.equals(di);
			}
		};
	}
	public static IFilter<INode> hasDefaultDataItemName(final String diName) {
		return new IFilter<INode>() {
			public boolean passes(INode n)
			{
				IDataItem defaultDI = MetadataHelper.getDefaultDataItem(n);
				if(null==defaultDI)
				{
					// Same rule as hasDataItemName: no default data item means the node fails.
					return false;
				}
				return defaultDI.getName().equals(diName);
			}
		};
	}
}
