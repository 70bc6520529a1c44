package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEProperty;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPIEdge;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/** This class implements the RSAPI edge metadata interface.
 */
public class RSAPIEdge implements IRSAPIEdge, IXQEProperty, IXQEPersist
{
		
	// Property name constants
	private static final String STRING_PROPERTY_ROWSETS = "rowsets";
	private static final String STRING_PROPERTY_ROWSET_ID = "rowsetId";	
	private static final String STRING_ROOT_ROWSET = "rootRowset";	
	private static final String STRING_ALL_ROWS = "allRows";	
	private static final String STRING_NEXT_ROWSET_ID = "nextRowsetId";
	private static final String STRING_MAX_ROWS_RETRIEVED = "maxRowsRetrieved";
	
	private static final int UNKNOWN_NUMBER_OF_COORDINATES = -1;
	
	public static final int NO_HYBRID_RESULT_EDGE = -1;
	
	/** Edge name. */
    private String mName;
    /** Edge ordinal. */
    private int mOrdinal;
    /** Root rowset. */
    RSAPIEdgeRowset mRootRowset;
    /** A map of rowset id numbers to RSAPIEdgeRowset objects. */
    Map<Integer,RSAPIEdgeRowset> mRowsets;
    /** Flag indicating if the edge has been optimized for all rows. */
    private boolean mAllRows;
    /** The next rowset id. */
    private int mNextRowsetId = 0;
	  /** The parent dataset. */
	private RSAPIDataset mDataset;
	/** The hybrid resultset edge position, -1 if not in hybrid result */
	private int mHybridResultSetEdgePosition;
	/** An array of RSAPIEdgeRowset objects. */
	RSAPIEdgeRowset[] mRowsetArray;
	/** Max rows edge could retrieve with mOrdinal = 0 and just one edge.
	 *  or with mOrdinal = 1 if more than one edge */
	private int mMaxRowsRetrieved = 0;
	
	// XML attribute and element name constants
	private static final String ATTRIBUTE_NUM_ROWSETS = "numRowsets";
	private static final String STRING_NAME = "name";
	public static final String STRING_EDGE = "edge";
	private static final String STRING_ORDINAL = "ordinal";
	private static final String STRING_HYBRIDRESULTSET_EDGE_POSITION = "hybridResultSetEdgePosition";
	private static final String STRING_TRUE = "true";
	public static final int REPORT_ROWSET = -1;
	private static final String STRING_EMPTY = "empty";
	
    /** Returns whether the edge has been optimized for all rows. */
    public boolean isAllRows() {
		return mAllRows;
	}

	public void setAllRows(boolean allRows) {
		mAllRows = allRows;
	}

	/** Constructor. */
    public RSAPIEdge()
    {
    	super();
        mRowsets = new TreeMap<Integer,RSAPIEdgeRowset>();
    }
    
    /** Constructor. */
    public RSAPIEdge(int nextrowsetid)
    {
    	super();
        mRowsets = new TreeMap<Integer,RSAPIEdgeRowset>();
        mNextRowsetId = nextrowsetid;
    }
    
    public void setName(String name)
    {
        if (name != null)
        {
            mName = name;
        }
        else
        {
            mName = null;
        }
    }
    
    public void setOrdinal(int ordinal)
    {
        mOrdinal = ordinal;
    }
    
    public void addRowset(RSAPIEdgeRowset rowset)
    {
        addRowsetToMap(rowset);
    }
    
    public void setRootRowset(RSAPIEdgeRowset rowset)
    {
        mRootRowset = rowset;
    }
    
    /**
     * This method retrieves the edge name.
     * 
     * @return The edge name. Can return null if the edge or dimension has no 
     * name.
     */
    public String getName()
    {
        return mName;
    }    

    /** Retrieves the edge ordinal. */
    public int getOrdinal()
    {
        return mOrdinal;
    }
    
    /** Retrieves the edge positional ordinal. */
    public int getPositionalOrdinal()
    {
        // Map the edge ordinal to a position in the dataset's array of RSAPIEdge objects.
        return getDataset().getEdgeOrdinal(this);
    }
    
    /** Retrieves the number of rowsets in this edge. */
    public int getNumRowsets()
    {
        return mRowsets.size();
    }
    
    
    /**
     * Gets the number of coordinates on this edge. The number of coordinates
     * is not known here, so -1 is always returned.
     * 
     * @return The number of coordinates.
     * 
     * @param mustCalculate           true or false, indicates if 
     *                                RSAPI will be executed to get number
     *                                of members
     */
    public int getNumCoordinates(boolean mustCalculate)
    {
        return UNKNOWN_NUMBER_OF_COORDINATES;
    }
    
    /** Gets an array of interfaces to the rowsets contained in this edge. */
    public RSAPIEdgeRowset[] getRowsets()
    {
         // If no rowsets, then return an empty array.
         if (mRowsets.size() == 0)
         {
             return new RSAPIEdgeRowset[0];
         }
         
         // Use the previously allocated array if it exists.
         if ((mRowsetArray != null) && (mRowsetArray.length == mRowsets.size()))
         {
             return mRowsetArray;
         }
         
         // Create an array in the order that they exist in the map.
         mRowsetArray = new RSAPIEdgeRowset[mRowsets.size()];
         int i = 0;
         for (Map.Entry<Integer,RSAPIEdgeRowset> entry : mRowsets.entrySet())
         {
        	 mRowsetArray[i++] = entry.getValue();
         }
         return mRowsetArray;
    }

    
    /** Retrieves the rowset identified by rowsetId. */
    public RSAPIEdgeRowset getRowset(int rowsetId)
    {
        return mRowsets.get(XQEIntegerPool.getInteger(rowsetId));
    }

    /** Adds the specified rowset to the map. */
    private void addRowsetToMap(RSAPIEdgeRowset rowset)
    {
        mRowsets.put(XQEIntegerPool.getInteger(rowset.getRowsetId()), rowset);
        
        RSAPIEdgeRowset relatedrowset;
        
        // Add the header row set to the map if it has one.
        relatedrowset = rowset.getHeaderRowset();
        if (relatedrowset != null)
        {            
            addRowsetToMap(relatedrowset);
            // Headers, footers and siblings share the parent of the rowset they hang off, while a
            // nested rowset takes this rowset as its parent; identifyRootRowset and the validation
            // rely on these links.
            relatedrowset.setParentRowset(rowset.getParentRowset());
        }
        
        // Add the footer row set to the map if it has one.
        relatedrowset = rowset.getFooterRowset();
        if (relatedrowset != null)
        {
            addRowsetToMap(relatedrowset);
            relatedrowset.setParentRowset(rowset.getParentRowset());
        }

        // Add the nested row set to the map if it has one.
        relatedrowset = rowset.getNestedRowset();
        if (relatedrowset != null)
        {            
            addRowsetToMap(relatedrowset);
            relatedrowset.setParentRowset(rowset);
        }

        // Add the sibling row set to the map if it has one.
        relatedrowset = rowset.getSiblingRowset();
        if (relatedrowset != null)
        {            
            addRowsetToMap(relatedrowset);
            relatedrowset.setParentRowset(rowset.getParentRowset());
        }
    }
    
    /** Converts the edge and its underlying rowset map to an 
        XML representation.
        @param completeDump Flag indicating whether or not to produce a complete dump. When <code>false</code>,
                            only the edge attributes are output. When <code>true</code> the rowsets 
                            are output as well. */    
    public void toXMLString(XMLWriter writer, boolean completeDump, boolean internal)
    {
    	toXMLString(writer, completeDump, internal, 0);
    }
    
    /** Converts the edge and its underlying rowset map to an 
        XML representation.
        @param completeDump Flag indicating whether or not to produce a complete dump. When <code>false</code>,
                            only the edge attributes are output. When <code>true</code> the rowsets 
                            are output as well. */    
    public void toXMLString(XMLWriter writer, boolean completeDump, boolean internal, int datatypesToDisplay)
    {    	
    	if (internal)
    	{
    		writer.beginElement(STRING_EDGE, -1);
    	}
    	else
    	{
    		writer.beginElement("edgeInfo", -1);
    	}
    	
    	writer.attribute(STRING_NAME, mName);
    	 
    	if (internal)
    	{
    		// The internal form writes the positional ordinal taken from the dataset, while the
    		// external form writes the stored ordinal.
    		writer.attribute(STRING_ORDINAL, getDataset().getEdgeOrdinal(this));
    		
    		
    		// Only a position of -1 writes empty="true", matching what assignAttributeValues reads
    		// back.
    		if (getHybridResultSetEdgePosition() == -1)
    		{
    			writer.attribute(STRING_EMPTY, STRING_TRUE);
    		}
        	
    	}
    	else
    	{
    		writer.attribute(STRING_ORDINAL, mOrdinal);
    	}
    	
    	if (internal)
    	{
        	writer.attribute(STRING_HYBRIDRESULTSET_EDGE_POSITION, mHybridResultSetEdgePosition);
    	}
    	
    	if (!internal)
    	{
    		if (mRowsets == null)
    		{
    			writer.attribute(ATTRIBUTE_NUM_ROWSETS, 0);
    		}
    		else
    		{
    			writer.attribute(ATTRIBUTE_NUM_ROWSETS, mRowsets.size());
    		}
    	}
    	
    	// Output each of the rowsets
    	if (completeDump && mRowsets != null)
    	{        	
        	for (Map.Entry<Integer,RSAPIEdgeRowset> entry : mRowsets.entrySet())
            {
            	entry.getValue().toXMLString(writer, completeDump, internal, datatypesToDisplay);
            }

    	}
    	
		writer.endElement();    	
    }


	/** Converts the edge and its underlying rowset map to an 
	 * XML representation.
	 *  */    
	public void toXMLString(XMLWriter writer)
	{
		toXMLString(writer, true, true);
	}

	/** Gets the root row set. */
	public RSAPIEdgeRowset getRootRowset()
	{
		return mRootRowset;
	}
	
	/** Gets the next rowset id value and advances it. */
	public int getNextRowsetId()
	{
		// Post-increment: returns the current id and then advances it, so a counter starting at 0
		// hands out 0, 1, 2 and so on.
		return mNextRowsetId++;
	}
	
	/** Gets the next rowset id value. */
	public int getLastRowsetId()
	{
		return mNextRowsetId;
	}
	
    /** Capture the RSAPI Dom4j object into the IRSAPIEdge tree structure.
	 *  This function will navigate through the dom object, mapping each RSAPI
	 *  object to the corresponding IRSAPIxxx interface. 
	 * 
	 * @param inputNode  dom4j Element where the RSAPI edge is rooted 
	 * 
	 */
	protected void capture(PlanningEnvironment env, Element inputNode)
	{
		// Assign the RSAPIEdge values..
		assignAttributeValues(inputNode);

		// Parse the rowsets elements  
		List<Element> childList = inputNode.elements();
		
		for (Element child : childList)
		{
			// Get rowsetId from dom4j Element
			Attribute attribute = child.attribute(STRING_PROPERTY_ROWSET_ID);
			// A child element without a rowsetId attribute fails here with a NullPointerException,
			// and a non-numeric value fails with a NumberFormatException.
			Integer rowsetId = new Integer(attribute.getStringValue());

			// Find object that represents this rowset
			RSAPIEdgeRowset edgeRowset = getRowset(rowsetId);
			
			// Create the object if it doesn't exist in the parent yet
			if (edgeRowset == null)
			{
				edgeRowset = new RSAPIEdgeRowset();
				edgeRowset.setEdge(this);
			}
			edgeRowset.capture(this, env, child);
			addRowset(edgeRowset);
		}	
		
		// Run only after all children are captured, because parent links are set while rowsets are
		// added to the map.
		identifyRootRowset();
	}	
	
	/** Identify the root rowset. The root rowset is not a header or footer rowset, 
	    and has no parent rowset. */
	private void identifyRootRowset()
	{
		// Find the first parentless rowset that is neither a header nor a footer
		for (RSAPIEdgeRowset rowset : getRowsets())
		{
			if (rowset.getParentRowset() == null &&
				rowset.isFooterRowset() == false &&
				rowset.isHeaderRowset() == false)
			{
				setRootRowset(rowset);	
				break;				
			}			
		}
	}
	
	/**
	 * Assign all the RSAPIEdge class instance variables to attributes
	 * in the RSAPI Dom4j rooted at inputNode.
	 * 
	 * @param inputNode the place to get the attributes from.
	 */
	private void assignAttributeValues(Element inputNode)
	{				
		// Assign Name
		setName(inputNode.attribute(STRING_NAME).getStringValue());
		
		// Assign Ordinal
		Integer ordinal = new Integer(inputNode.attribute(STRING_ORDINAL).getStringValue());
		setOrdinal(ordinal);

		// Handle the 'empty' attribute
		Attribute attribute = inputNode.attribute(STRING_EMPTY);
		if (attribute != null && attribute.getStringValue().equalsIgnoreCase(STRING_TRUE))
		{
			setHybridResultSetEdgePosition(-1);
		}

		// Handle the hybridResultSetEdgePosition attribute 
		attribute = inputNode.attribute(STRING_HYBRIDRESULTSET_EDGE_POSITION);
        if (attribute != null)
        {
     		Integer hybridResultSetEdgePosition = new Integer(attribute.getStringValue());
    		setHybridResultSetEdgePosition(hybridResultSetEdgePosition);
        }
	}

	/** Set the parent dataset of the edge. 
	 * 
	 * @param dataset
	 */
	public void setDataset(RSAPIDataset dataset)
	{
		mDataset = dataset;
	}

	/** Get the parent dataset of the edge. */
	public RSAPIDataset getDataset()
	{
		return mDataset;
	}

	/**
	 * @return The 0 based edge position in the hybrid resultset, -1 if not in the results
	 */
	public int getHybridResultSetEdgePosition() 
	{
		return mHybridResultSetEdgePosition;
	}

	/**
	 * @param hybridResultSetEdgePosition The 0 based edge position of 
	 * this edge as found in the hybrid resultset.  -1 if not in the results
	 */
	protected void setHybridResultSetEdgePosition(int hybridResultSetEdgePosition) 
	{
		mHybridResultSetEdgePosition = hybridResultSetEdgePosition;
	}

	/**
	 * @return True if there are no rows on this edge.
	 */
	public boolean isEmpty() 
	{
		return (mHybridResultSetEdgePosition == NO_HYBRID_RESULT_EDGE);
	}
	
	/**
	 * Walks this rowset and its chain of siblings recursively, throwing RSAPIReportLayoutException
	 * at the first inconsistent parent link. A null rowset ends the walk.
	 */
	protected void validateInterRowsetRelationships(RSAPIEdgeRowset rowset)
	{	
		if (rowset == null)
		{
			return;
		}		
		
		// Validate that header relationship is consistent		
		if (rowset.getHeaderRowset() != null)
		{								
			validateSummaryRowsetRelationships(rowset.getParentRowset(), rowset.getHeaderRowset());
		}
		
		// Validate that footer relationship is consistent		
		if (rowset.getFooterRowset() != null)
		{								
			validateSummaryRowsetRelationships(rowset.getParentRowset(), rowset.getFooterRowset());
		}

		// Validate parent's sibling is consistent with parent relationships		
		if (rowset.getSiblingRowset() != null)
		{							
			// A sibling must have the same parent as this rowset; links are compared by identity.
			if (rowset.getSiblingRowset().getParentRowset() != rowset.getParentRowset())
			{
				Integer childrowsetId = XQEIntegerPool.getInteger(rowset.getSiblingRowset().getRowsetId());
				Integer parentrowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
				throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_RowsetHasInvalidParentRowset, rowset.getSiblingRowset().getName(), 
						childrowsetId.toString(), rowset.getName(), parentrowsetId.toString());
			}
			
			// Validate all siblings of the parent.	
			validateInterRowsetRelationships(rowset.getSiblingRowset());
		}
	}	
	
	/**
	 * A header or footer rowset must share the given parent and must have no nested, sibling,
	 * header or footer rowset of its own. If the parent is null and the links differ,
	 * parent.getRowsetId() throws a NullPointerException.
	 */
	private void validateSummaryRowsetRelationships(RSAPIEdgeRowset parent, RSAPIEdgeRowset rowset)
	{
		// Validate summary rowset parent same as nested rowset
		if (rowset.getParentRowset() != parent)
		{			
			Integer childrowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
			Integer parentrowsetId = XQEIntegerPool.getInteger(parent.getRowsetId());
			throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_RowsetHasInvalidParentRowset, rowset.getName(), 
					childrowsetId.toString(), parent.getName(), parentrowsetId.toString());
		}
		
		// Validate summary rowset cannot have nested rowset.
		if (rowset.getNestedRowset() != null)
		{
			Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
			throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_SummaryRowsetWithNestedRowset, rowset.getName(), rowsetId.toString());
		}

		// Validate summary rowset cannot have sibling rowset.
		if (rowset.getSiblingRowset() != null)
		{
			Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
			throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_SummaryRowsetWithSiblingRowset, rowset.getName(), rowsetId.toString());
		}

		// Validate summary rowset cannot have header rowset.
		if (rowset.getHeaderRowset() != null)
		{
			Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
			throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_SummaryRowsetWithHeaderRowset, rowset.getName(), rowsetId.toString());
		}
		
		// Validate summary rowset cannot have footer rowset.
		if (rowset.getFooterRowset() != null)
		{
			Integer rowsetId = XQEIntegerPool.getInteger(rowset.getRowsetId());
			throw new RSAPIReportLayoutException(XQEMessageKeys.RSA_SummaryRowsetWithFooterRowset, rowset.getName(), rowsetId.toString());
		}
		
	}	
	
	/**
	 * Only the report edge takes the governor limit: ordinal 0 when the dataset has one edge,
	 * ordinal 1 when it has more. Otherwise, or when the governor limit is not positive, the value
	 * stays 0.
	 */
	public void setMaxRowsRetrieved()
	{		
		int numEdges = mDataset.getEdges().length; 
		// Only handling the report edge
		if ((numEdges == 1 && mOrdinal == 0) ||
			(numEdges > 1 && mOrdinal == 1) )
		{
			Governors governors = mDataset.getGovernors();																	
			if (governors != null && governors.getMaxRowsRetrieved() > 0)
			{
				int maxRowsRetrieved = governors.getMaxRowsRetrieved();
				mMaxRowsRetrieved = maxRowsRetrieved;
			}
		}		
	}
	
	public int getMaxRowsRetrieved()
	{
		return mMaxRowsRetrieved;
	}

	// IXQEPersist interface
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEPersist#persist(com.norbevia.xqe.ast.XQEPersistContext, java.lang.String)
	 */
	@Override
	public void persist(XQEPersistContext ctx, String optionalName) 
	{
		if (ctx.beginElement(this, optionalName,-1))
		{
			ctx.property(STRING_NAME, mName);
			ctx.property(STRING_ORDINAL, Integer.valueOf(mOrdinal));
			if (mRootRowset != null)
			{
				ctx.property(STRING_ROOT_ROWSET, Integer.valueOf(mRootRowset.getRowsetId()));
			}
			ctx.property(STRING_ALL_ROWS, Boolean.valueOf(mAllRows));
			ctx.property(STRING_NEXT_ROWSET_ID, Integer.valueOf(mNextRowsetId));
			ctx.property(STRING_MAX_ROWS_RETRIEVED, Integer.valueOf(mMaxRowsRetrieved));
			ctx.property(STRING_HYBRIDRESULTSET_EDGE_POSITION, Integer.valueOf(mHybridResultSetEdgePosition));
			
			// Rowsets are written as a nested element property. The root rowset is stored only by
			// its id and is relinked in restoreRowsets.
			if (mRowsets != null)
			{
				ctx.elementProperty(STRING_PROPERTY_ROWSETS, mRowsets);
			}
			ctx.endElement();
		}
	}

	// IXQEPersist interface
	
	@Override
	public void restore(XQERestoreContext ctx, Element node) 
	{
		restoreAttributes(ctx, node);
		restoreChildren(ctx, node);
	}
	/**
	 * Restores the RSAPIEdge attributes and sets them as instance variables
	 */
	public void restoreAttributes(XQERestoreContext ctx, Element node)
	{
		int size = node.attributeCount();
		
		for (int i = 0; i < size; i++)
		{
			Attribute att = node.attribute(i);
			String attname = att.getName();
			Object value;
			
			// Unknown attributes are ignored. The casts assume the restore context returns a
			// String, an Integer or a Boolean for each name.
			if (attname.equals(STRING_NAME))
			{
				value = ctx.attributeValue(att);
				mName = (String) value;
			}
			else if (attname.equals(STRING_ORDINAL))
			{
				value = ctx.attributeValue(att);
				mOrdinal = ((Integer) value).intValue();
			}
			else if (attname.equals(STRING_ALL_ROWS))
			{
				value = ctx.attributeValue(att);
				mAllRows = ((Boolean) value).booleanValue();
			}
			else if (attname.equals(STRING_NEXT_ROWSET_ID))
			{
				value = ctx.attributeValue(att);
				mNextRowsetId = ((Integer) value).intValue();
			}
			else if (attname.equals(STRING_MAX_ROWS_RETRIEVED))
			{
				value = ctx.attributeValue(att);
				mMaxRowsRetrieved = ((Integer) value).intValue();
			}
			else if (attname.equals(STRING_HYBRIDRESULTSET_EDGE_POSITION))
			{
				value = ctx.attributeValue(att);
				mHybridResultSetEdgePosition = ((Integer) value).intValue();
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void restoreChildren(XQERestoreContext ctx, Element node)
	{
		Object value;
		ctx.setOwner(this);
		String pname;
		List<Element> childList = node.elements();
		int nChildren = childList.size();
		Element child;
		
		for (int i = 0; i < nChildren; i++)
		{
			child = childList.get(i);
			pname = child.attributeValue("pname");
			if (pname != null) 
			{
				if (pname.equals(STRING_PROPERTY_ROWSETS))
				{
					// Restore the rowset map first, then the links between the rowsets
					// once all of them are present in the map.
					value = ctx.elementValue(child);
					mRowsets = (Map<Integer, RSAPIEdgeRowset>) value;
					
					// Parent, header and other links can be resolved only after the whole map has
					// been rebuilt.
					restoreRowsets(child,node);
				}
			}
		}
		
		ctx.resetOwner();
	}

	/**
	 * Restores the rowsets after they have been previously cached.
	 */
	private void restoreRowsets(Element node, Element edgeNode)
	{
		int rootRowsetId = -1;
		RSAPIEdgeRowset rowset;
		
		String rootRowsetIdAttr = edgeNode.attributeValue(STRING_ROOT_ROWSET);
		if (rootRowsetIdAttr != null)
		{
			rootRowsetId = Integer.parseInt(rootRowsetIdAttr);
		}
		List<Element> childList = node.elements();
		int nChildren = childList.size();
		Element entry;
		Element child;
		for (int i = 0; i < nChildren; i++)
		{
			entry = childList.get(i);
			List<Element> entryList = entry.elements();
			// Only map entries with exactly two child elements are used; the second child is taken
			// as the rowset value.
			if (entryList.size() == 2)
			{
				child = entryList.get(1);
				String id = child.attributeValue(STRING_PROPERTY_ROWSET_ID);
				if (id != null)
				{
					int rowsetId = Integer.valueOf(id).intValue();
					// The int key is autoboxed, and the lookup works because Integer equality is
					// by value.
					rowset = mRowsets.get(rowsetId);
					
					if (rowset != null)
					{
						rowset.setEdge(this);
						rowset.restoreRelations(child, mRowsets);
					}
					
					// When the root id matches an id that is missing from the map, the root rowset
					// is set to null.
					if (rootRowsetId == rowsetId)
					{
						mRootRowset = rowset;
					}					
				}
			}
		}
	}
	
	public boolean hasNonDetailGroupBody()
	{
		for (RSAPIEdgeRowset rowset : this.getRowsets())
		{
			// True when some rowset has a reference data item and at least one data item.
			if (rowset.getRefDataItem() != null &&
				rowset.getNumDataItems() > 0)
			{
				return true;
			}
		}
		return false;
	}
}
