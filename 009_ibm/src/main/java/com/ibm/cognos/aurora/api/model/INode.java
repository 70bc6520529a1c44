package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.smd.kb.IConcept;

public interface INode 
{
	/**
	 * Reserved property keys use a double-underscore prefix so they cannot clash with ordinary
	 * property names.
	 */
	static final public String PROP_STABLE_ID = "__stableId";
	static final public String PROP_LABEL     = "__label";
	static final public String PROP_TYPE      = "__type";
	static final public String PROP_CONCEPT_NAME = "__conceptName";
    /**
     * Holds the id of the linked data item, which lets map key filters select nodes by item.
     */
    static final public String PROP_DATA_ITEM_ID = "__dataItemId";  // can be used in map key filters
	static final public String PROP_CONFIDENCE_LEVEL = "__confidenceLevel";
	static final public String PROP_IS_DATE_HIERARCHY = "__isDateHierarchy";
	static final public String PROP_CALENDAR_TABLE = "__calendarTable";
	static final public String PROP_CALENDAR_DATE_COLUMN = "__calendarDateColumn";

	//** IAssociativeModel **//
	IAssociativeModel getModel();

	//** Node ID and Label **//
	String getId();
	String getLabel();
	ENodeType getType();

	//** Property management **//
	Object getProperty(String key);
	void setProperty(String key, Object value);

	//** Node type **//
	boolean isCategory(); // true if a categorical dimension 
	boolean isMetric();   // true if a numeric value
	boolean isAttribute(); // true if an attribute 
	boolean isValue();    // true if this node represents an attribute's value

	//** Concept and confidence level **//
	IConcept getConcept();
	void setConcept(IConcept c);
	void setConfidenceLevel(float conceptConfidence);
	float getConfidenceLevel();
	
	//** Data column **//
	IDataItem getDataItem();
	void setDataItem(IDataItem di);

	//*** Edge traversal ***//
	Iterable<IEdge> getEdges(String ... types);
	/**
	 * With no types given, these presumably return edges of every type.
	 */
	Iterable<IEdge> getOutEdges(String ... types);
	Iterable<IEdge> getInEdges(String ... types);
	
	//*** Scoping ***//
	boolean connectsWith(INode node); // true if directly related
	/**
	 * Scope is wider than a direct connection; connectsWith tests only a direct edge.
	 */
	Iterable<INode> getMetricNodesInScope(); // get all metric nodes in scope
	boolean isInScopeWith(INode node); // tests scope intersection
}
