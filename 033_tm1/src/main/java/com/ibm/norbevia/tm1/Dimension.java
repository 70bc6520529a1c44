/*
 * Represents one dimension on a server; the Java side keeps only the owning Server, and every
 * other method is a native call on the peer pointer passed to Peer. The methods cover element
 * editing, structural rowsets, lists and lookups of hierarchies, subsets and elements, element
 * attributes, security locking, and element ordering. Unlike Cube, no name is cached here, so
 * getName goes through native code on each call.
 */
package com.ibm.norbevia.tm1;

import java.util.EnumSet;

public class Dimension extends Peer
{
	private Server m_Server;
	
	/**
	 * Protected, so only package classes and subclasses create dimensions; the pointer goes to
	 * Peer.
	 */
	protected Dimension(long ptr, Server server)
	{
		super(ptr);
		m_Server = server;		
	}

	public Server getServer()
	{
		return m_Server;
	}

	public native String getName() throws TM1Exception;
	
	public native String getUniqueName() throws TM1Exception;
	public native String getCaption() throws TM1Exception;
    public native String getDefaultHierarchy() throws TM1Exception;
    public native long getCardinality() throws TM1Exception;
    public native long getOrdinal() throws TM1Exception;
    public native long getNumLevels() throws TM1Exception;
	
    /**
     * createElement and addElement come in short and long forms; the long forms add a type or
     * hierarchy name and an erroringCheckRequired flag, which moveElement also takes.
     */
    public native void createElement(String elementName) throws TM1Exception;
    public native void createElement(String elementName, 
									String elementType,
									boolean erroringCheckRequired) throws TM1Exception;
    public native void addElement(String strElementName,
    							String strConsolidation) throws TM1Exception;
    public native void addElement(String strElementName,
			  					  String strConsolidation,
			  					  String strHierName,
			  					  boolean erroringCheckRequired) throws TM1Exception;
    /**
     * removeElement takes the same element and consolidation pair as addElement, while
     * deleteElement takes only the element name.
     */
    public native void removeElement(String strElementName,
    								 String strConsolidation) throws TM1Exception;
    public native void deleteElement(String strElementName) throws TM1Exception;
	public native void moveElement(String elementName,
									 String sourceHierarchy,
									 String destHierarchy,
									 boolean erroringCheckRequired) throws TM1Exception;
	public native void setElementType(String strName, DimensionElementType nType) throws TM1Exception;
	
	/**
	 * Weights are set and read per element within a named consolidation.
	 */
	public native void setElementWeight(String strElementName, String strConsolidation, double dWeight) throws TM1Exception;
	public native double getElementWeight(String strElementName, String strConsolidation) throws TM1Exception;

    
	/**
	 * edit, save and saveAs share their names and signatures with Chore's, where edit prepares the
	 * object for editing and save commits changes to the server.
	 */
	public native void save() throws TM1Exception;
	public native void saveAs(String newName, boolean bOverwrite) throws TM1Exception;
	public native void edit() throws TM1Exception;
	public native boolean isRegistered() throws TM1Exception;

    /**
     * These rowset methods mirror Cube's same-named methods with the leading strName argument
     * removed.
     */
    public native Rowset getHierarchiesRowset(String strFilter) throws TM1Exception;
    public native Rowset getHierarchiesRowset(String strFilter, String [] arrFields) throws TM1Exception;
    public native Rowset getLevelsRowset(String strHier, String strFilter) throws TM1Exception;
    public native Rowset getLevelsRowset(String strHier, String strFilter, String [] arrFields) throws TM1Exception;
    public native Rowset getMembersRowset(String strHier,
                                          String strLevel,
                                          String strFilter) throws TM1Exception;
    public native Rowset getMembersRowset(String strHier,
			              String strLevel,
			              String strFilter,
			              TreeOperator nTreeOperator) throws TM1Exception;
    
    /**
     * The EnumSet overloads let several TreeOperator values be given in one call.
     */
    public native Rowset getMembersRowset(String strHier,
			                              String strLevel,
			                              String strFilter,
			                              EnumSet<TreeOperator> nTreeOperator) throws TM1Exception;

    public native Rowset getMembersRowset(String strHier,
			              String strLevel,
			              String strFilter,
			              TreeOperator nTreeOperator, String [] arrFields) throws TM1Exception;
    
    public native Rowset getMembersRowset(String strHier,
			                              String strLevel,
			                              String strFilter,
			                              EnumSet<TreeOperator> nTreeOperator, String [] arrFields) throws TM1Exception;

    public native Rowset getAccessibleRootsRowset(String strHier) throws TM1Exception;
    public native Rowset getAccessibleRootsRowset(String strHier, String[] arrFields) throws TM1Exception;
    public native Rowset getSubsetsRowset(String strHier) throws TM1Exception;
    public native Rowset getSubsetsRowset(String strHier, String [] arrFields) throws TM1Exception;

	
	/**
	 * find methods take one name and return one object while list methods return arrays;
	 * findElementsByCaption returns an array from a caption.
	 */
	public native Hierarchy [] listHierarchies() throws TM1Exception;
	public native Subset [] listSubsets() throws TM1Exception;
	public native DimensionElement[] listElements() throws TM1Exception;
	public native DimensionElement[] findElementsByCaption(String strCaption) throws TM1Exception;
	public native DimensionElement [] listRootElements() throws TM1Exception;
	public native Hierarchy findHierarchy(String strName) throws TM1Exception;
	public native Subset findSubset(String strName) throws TM1Exception;
	public native DimensionElement findElement(String strName) throws TM1Exception;
	/**
	 * createSubset and createSubsetAll each come with and without a name.
	 */
	public native Subset createSubset() throws TM1Exception;
	public native Subset createSubset(String strName) throws TM1Exception;
	public native Subset createSubsetAll(String strName) throws TM1Exception;
	public native Subset createSubsetAll() throws TM1Exception;
	public native void deleteSubset(String strName) throws TM1Exception;

	public native AttributeDefinition[] listElementAttributeDefinitions() throws TM1Exception;
	public native AttributeDefinition findElementAttributeDefinition(String strName) throws TM1Exception;
	public native void createElementAttribute(String strName, AttributeType nType) throws TM1Exception;
	/**
	 * The longer form also takes an existing attribute name and a reference flag.
	 */
	public native void createElementAttribute(String strName,
											  AttributeType nType,
											  String strExistingAttribute,
											  boolean bReference) throws TM1Exception;

	public native void deleteElementAttribute(String strName) throws TM1Exception;
	/**
	 * The attribute getters and setters split string and double values, as Cube's do.
	 */
	public native String getAttributeStringValue(String attrName) throws TM1Exception;
	public native double getAttributeDoubleValue(String attrName) throws TM1Exception;
	public native void setAttributeValue(String attrName, String strVal) throws TM1Exception;
	public native void setAttributeValue(String attrName, double dVal) throws TM1Exception;

	/**
	 * Security, lock, reserve and memory methods match Cube's, except that getMemoryUsage here
	 * declares TM1Exception.
	 */
	public native ObjectSecurityStatusType getSecurityStatus()  throws TM1Exception;
	public native void lock()  throws TM1Exception;
	public native void unlock() throws TM1Exception;
	public native void reserve() throws TM1Exception;
	public native void release()  throws TM1Exception;
	public native String getSecurityOwner()  throws TM1Exception;
	public native long getMemoryUsage() throws TM1Exception;
	/**
	 * Reading returns a DimensionElementOrderInfo, while setting takes a DimensionElementOrder
	 * plus a recursive flag.
	 */
	public native DimensionElementOrderInfo getDimensionElementOrder() throws TM1Exception;
	
	public native void setDimensionElementOrder(DimensionElementOrder order, boolean recursive) throws TM1Exception;
}
