package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.query.ISession;
import com.ibm.cognos.aurora.api.smd.kb.IConcept;
import com.ibm.cognos.aurora.api.smd.kb.IConceptInventory;
import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.MultiPartIdentifier;
import com.ibm.cognos.aurora.core.util.collection.IFilter;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Graph of nodes and edges over data items and concepts, with physical mappings, hierarchies and
 * query attributes layered on top.
 */
public interface IAssociativeModel extends IBinaryEncodable, IQualityOfService
{
	IQueryLogicalStorage getQLS();
	IConceptInventory getConceptInventory();
	Date getCreationTime();

	//////////////////////////////////////////////////
	// Physical mappings 
	//////////////////////////////////////////////////
	Collection<IPhysicalModel> getPhysicalModels();
	IPhysicalModel getPhysicalModel(String physicalUID);
	void addPhysicalModel(IPhysicalModel pm);
	
	//////////////////////////////////////////////////
	// Indexers
	//////////////////////////////////////////////////
	void rebuildIndexes();

	//////////////////////////////////////////////////
	// Data (items and containers)
	//////////////////////////////////////////////////

	IDataContainer getRootContainer();
	/**
	 * Looks up a data item by its full multi-part identifier rather than by its short name.
	 */
	IDataItem findDataItem(MultiPartIdentifier id);
	
	//////////////////////////////////////////////////
	// Concepts
	// IMPORTANT: these methods expose an immutable view over the set; 
	//            the set must be changed by using the appropriate add(), remove(), etc. methods, as required.
	//////////////////////////////////////////////////

	Set<IConcept> getAllConcepts();

	//////////////////////////////////////////////////
	// Nodes
	//////////////////////////////////////////////////
	
	int nodeCount();
	Iterable<INode> getNodes();
	INode findNode(String uid);
	Iterable<INode> findNodes(IFilter<INode> filter);
	/**
	 * The confidence level is stored on the new node along with its concept.
	 */
	INode createNode(ENodeType type, IConcept concept, IDataItem dataItem,  float conceptConfidenceLevel);
	void deleteNode(String uid);
	
	//////////////////////////////////////////////////
	// Edges
	//////////////////////////////////////////////////
	
	int edgeCount();
	Iterable<IEdge> getEdges();
	IEdge findEdge(String uid);
	Iterable<IEdge> findEdges(IFilter<IEdge> filter);
	/**
	 * The cardinality applies in the direction from source to sink, so swapping the two ends
	 * reverses OneMany and ManyOne.
	 */
	IEdge createEdge(INode source, INode sink, String type, ECardinality cardinality, boolean directional);
	void deleteEdge(String uid);

	//////////////////////////////////////////////////
	// Files
	//////////////////////////////////////////////////
	
	String getFilePath();	// returns filepath (if model originates from file) or null (created within system)
	
	// save the model to a zip folder
	void saveTo(String modelFolder) throws IOException;
	
	// load the model from a zip folder and populates the current model
	void loadFrom(String modelFolder) throws IOException;
	
	// Write the model to logs
	void dumpToXML(String location, ISession session);
	
	/**
	 * Returns the XML as a string instead of writing it to a location.
	 */
	String dumpToXML(ISession session);

	//////////////////////////////////////////////////
	// Hierarchies
	//////////////////////////////////////////////////

	List<IHierarchy> getHierarchies(ISession session);
	/**
	 * Hierarchy and attribute lookups take a session, so their results can depend on that session.
	 */
	IHierarchy getHierarchy(ISession session, String hierarchyUID);
	IHierarchy createHierarchy(ISession session, IAttribute[] levels, String label);

	//////////////////////////////////////////////////
	// Query attributes (measures and dimensions)
	//////////////////////////////////////////////////

	List<IAttribute> getQueryAttributes(ISession session);
	IAttribute getQueryAttribute(ISession session, String uniqueName);
}
