/*
 * Models one rowset of an RSAPI edge: an optional reference data item, a list of group-body data
 * items, and links to the parent, nested, sibling, header and footer rowsets of the same edge.
 * Rowsets are built from an XML spec by capture, written out by toXMLString, and saved and
 * restored through a persist context. Restore takes two passes: element properties are read per
 * rowset, then restoreRelations resolves link ids against a map of rowsets that already exist.
 * getColumns flattens the reference item, each data item and their properties into a cached column
 * array whose size getNumColumns predicts. Replica value sets, erroneous ordinals and a
 * crosstab-space marker are extra state that callers set and read.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqe.xqejapi.IRSAPIEdgeRowset;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class RSAPIEdgeRowset extends RSAPIRowset implements IRSAPIEdgeRowset
{
    public static final String STRING_REF_DATA_ITEM_PROPERTIES = "refDataItemProperties";
    /**
     * Negative ordinals mark positions that are not plain data-item indexes; addReplicaOfThis
     * tests for REF_DATA_ITEM_ORDINAL, and addErroneousColumn drops every negative ordinal, so
     * none of these three is ever recorded there.
     */
    public static final int REF_DATA_ITEM_ORDINAL = -1;
    public static final int NO_DATA_ITEMS_ORDINAL = -2;
    public static final int PLACE_HOLDER_MEMBER_DATA_ITEMS_ORDINAL = -3;

    private static final String STRING_PARENT_ROWSET_ID = "parentRowsetId";
    private static final String STRING_NESTED_ROWSET_ID = "nestedRowsetId";
    private static final String STRING_CHILD_ROWSET_ID = "childRowsetId";
    private static final String STRING_FOOTER_ROWSET_ID = "footerRowsetId";
    private static final String STRING_HEADER_ROWSET_ID = "headerRowsetId";
    private static final String STRING_REF_DATA_ITEM = "refDataItem";
    public static final String STRING_EDGE_ROWSET = "edgeRowset";
    public static final String STRING_GROUP_BODY_PROPERTIES = "groupBodyProperties";

    /**
     * Edge that owns this rowset; getEdgeRowset looks up linked rowsets by id on it while
     * capturing.
     */
    private RSAPIEdge mEdge;

    private RSAPIEdgeRowset mHeaderRowset;
    private RSAPIEdgeRowset mFooterRowset;
    private RSAPIEdgeRowset mNestedRowset;
    private RSAPIEdgeRowset mSiblingRowset;
    private RSAPIEdgeRowset mParentRowset;
    /**
     * Rowset whose header or footer this is, set only by setHeaderRowset and setFooterRowset on
     * that owner.
     */
    private RSAPIEdgeRowset mGroupingRowset;
    /**
     * Property types shown as extra columns before the reference item's value column; in no-data
     * mode this is an empty array when set through the setter.
     */
    private DataType[] mRefDataItemProperties = null;
    /**
     * Property types repeated for every group-body data item; each item gets this many property
     * columns plus one value column.
     */
    private DataType[] mGroupBodyProperties = null;
    protected RSAPIDataItem mRefDataItem = null;
    /**
     * Cached result of getColumns, reused while its length still equals getNumColumns.
     */
    private RSAPIColumn[] mColumns = null;
    private boolean isHeader;
    private boolean isFooter;
    /**
     * When true, setRefDataItemProperties stores an empty array and setGroupBodyProperties keeps
     * the earlier value.
     */
    private boolean isNoDataMode = false;
    /**
     * Explicit empty flag; once set by setEmpty it is never cleared here, and isEmpty reports true
     * whatever the column count.
     */
    private boolean isEmpty = false;

    public enum CrosstabSpaceType { NOT, NOCELLVALUE, WITHCELLVALUE };

    private CrosstabSpaceType isCrosstabSpace = null;
    List<ValueSetReplicas> replicasOfThis = null;
    List<Integer> erroneousOrdinals = null;
    private String replacedWithDynamicProperty = null;
    private static final String STRING_NAME = "name";

    public RSAPIEdgeRowset()
    {
        // Every rowset starts as NOT, so isCrosstabSpace returns null only after a caller sets
        // null.
        setIsCrosstabSpace(CrosstabSpaceType.NOT);
    }

    public void setNestedRowset( RSAPIEdgeRowset rowset )
    {
        mNestedRowset = rowset;
    }

    /**
     * Besides storing the link, this marks the given rowset as a footer and points its grouping
     * rowset back to this one; passing null only clears this link, and flags already set on an
     * earlier footer stay set.
     */
    public void setFooterRowset( RSAPIEdgeRowset rowset )
    {
        mFooterRowset = rowset;
        if( rowset != null )
        {
            rowset.setIsFooterRowset();
            rowset.setGroupingRowset( this );
        }
    }

    /**
     * Same pattern as setFooterRowset: the given rowset is flagged as a header and gets this
     * rowset as its grouping rowset.
     */
    public void setHeaderRowset( RSAPIEdgeRowset rowset )
    {
        mHeaderRowset = rowset;
        if( rowset != null )
        {
            rowset.setIsHeaderRowset();
            rowset.setGroupingRowset( this );
        }
    }

    public void setSiblingRowset( RSAPIEdgeRowset rowset )
    {
        mSiblingRowset = rowset;
    }

    public void setParentRowset( RSAPIEdgeRowset rowset )
    {
        mParentRowset = rowset;
    }

    public void setRefDataItemProperties( DataType[] properties )
    {
        if( isNoDataMode() )
        {
            // In no-data mode the reference item keeps no property columns, so getNumColumns
            // counts it as a single value column.
            mRefDataItemProperties = new DataType[0];
        }
        else
        {
            mRefDataItemProperties = properties;
        }
    }
    
    public DataType[] getRefDataItemProperties()
    {
        return mRefDataItemProperties;
    }
    
    public DataType[] getGroupBodyProperties()
    {
        return mGroupBodyProperties;
    }

    @Override
    public void setDataItem( int ordinal, RSAPIDataItem dataItem )
    {
        // add at an index inserts and shifts later items right instead of overwriting; an ordinal
        // above the current size fails, so items must be set in order from 0.
        mDataItems.ensureCapacity( ordinal );
        mDataItems.add( ordinal, dataItem );
    }

    public void replaceDataItem( int ordinal, RSAPIDataItem dataItem )
    {
        // An ordinal at or past the end is ignored; otherwise the item is swapped in place and the
        // list size stays the same.
        if(ordinal < mDataItems.size())
        {
          mDataItems.remove(ordinal);
          mDataItems.add(ordinal, dataItem);
        }
    }

    public void setRefDataItem( RSAPIDataItem dataItem )
    {
        mRefDataItem = dataItem;
    }

    public RSAPIDataItem getRefDataItem()
    {
        return mRefDataItem;
    }

    public void setGroupBodyProperties( DataType[] properties )
    {
        if( !isNoDataMode() )
        {
            mGroupBodyProperties = properties;
        }
    }

    public RSAPIEdgeRowset getNestedRowset()
    {
        return mNestedRowset;
    }

    public RSAPIEdgeRowset getFooterRowset()
    {
        return mFooterRowset;
    }

    public RSAPIEdgeRowset getHeaderRowset()
    {
        return mHeaderRowset;
    }

    public RSAPIEdgeRowset getSiblingRowset()
    {
        return mSiblingRowset;
    }

    public RSAPIEdgeRowset getParentRowset()
    {
        return mParentRowset;
    }

    /**
     * Example: 2 data items with 2 group-body properties give 2 * 3 = 6 columns, and a reference
     * item with 1 property adds 2 more, for 8.
     */
    public int getNumColumns()
    {
    	int numColumns;
        if( mGroupBodyProperties == null )
        {
        	numColumns = mDataItems.size();
        }
        else
        {
        	numColumns = mDataItems.size() * ( mGroupBodyProperties.length + 1 );
        }
        // The reference data item adds one value column, plus one column per property when its
        // properties are set, matching what getColumns writes.
        if( getRefDataItem() != null )
        {
        	numColumns += ( mRefDataItemProperties != null ? mRefDataItemProperties.length + 1 : 1 );
        }
        return numColumns;
    }

    public boolean isTimeRowset()
    {
        return false;
    }

    @Override
    public void toXMLString( XMLWriter writer, boolean completeDump, boolean internal )
    {
        toXMLString( writer, completeDump, internal, 0 );
    }

    @Override
    public void toXMLString( XMLWriter writer, boolean completeDump, boolean internal, int datatypesToDisplay )
    {
        // Internal dumps use the edgeRowset element that persistence reads; external dumps use
        // rowsetInfo and list resolved columns instead of raw data items.
        if( internal )
        {
            writer.beginElement(STRING_EDGE_ROWSET, -1 );
        }
        else
        {
           writer.beginElement("rowsetInfo", -1 );
        }
        dumpAttributes(writer);
        if( completeDump )
        {
            if( internal )
            {
            	dumpDataItems( writer, completeDump, internal, mGroupBodyProperties );
            }
            else
            {
                dumpRSAPIColumns( writer, completeDump, internal, datatypesToDisplay);
            }
        }
        if( internal && mRefDataItem != null )
        {
        	// The reference item and its properties appear only in internal dumps; external output
        	// carries them through the columns written by dumpRSAPIColumns.
        	mRefDataItem.toXMLString( writer, completeDump, datatypesToDisplay, true );
        	if (mRefDataItemProperties != null)
        	{
        		propertiesToXML( writer, mRefDataItemProperties );
        	}
        }
        writer.endElement();
    }

    /**
     * Links are written as rowset ids, not nested elements; the sibling goes under the
     * childRowsetId name, the same name that capture, persistence and restoreRelations read it
     * back from.
     */
    protected void dumpAttributes( XMLWriter writer )
    {
        if( getParentRowset() != null )
            writer.attribute( STRING_PARENT_ROWSET_ID, getParentRowset().getRowsetId() );
        if( getNestedRowset() != null )
        	writer.attribute( STRING_NESTED_ROWSET_ID, getNestedRowset().getRowsetId() );
        if( getSiblingRowset() != null )
        	writer.attribute( STRING_CHILD_ROWSET_ID, getSiblingRowset().getRowsetId() );
        if( getFooterRowset() != null )
        	writer.attribute( STRING_FOOTER_ROWSET_ID, getFooterRowset().getRowsetId() );
        if( getHeaderRowset() != null )
        	writer.attribute( STRING_HEADER_ROWSET_ID, getHeaderRowset().getRowsetId() );
        super.dumpAttributes(writer);
    }

    @Override
    public void toXMLString( XMLWriter writer )
    {
        toXMLString( writer, true, true );
    }

    @Override
    public boolean isMeasureRowset()
    {
        // A rowset counts as a measure rowset only through its reference item; without one it is
        // never a measure rowset, whatever its data items hold.
        if( mRefDataItem != null )
        {
            return mRefDataItem.getUsage() == RSAPIUsage.FACT;
        }
        return false;
    }

    @Override
    public RSAPIColumn[] getColumns()
    {
        int nColumns = getNumColumns();
        // Returns null rather than an empty array when there is nothing to show.
        if( nColumns == 0 )
        {
           return null;
        }
        // The cache is checked only by length, so a data item replaced while the count stays the
        // same keeps its old column objects.
        if( mColumns != null && mColumns.length == nColumns )
        {
           return mColumns;
        }
        mColumns = new RSAPIColumn[nColumns];
        for( int j = 0; j < mColumns.length; j++ )
        {
            mColumns[j] = new RSAPIColumn( this );
        }
        int i = 0;
        // Column order: the reference item's property columns and value column come first, then
        // each data item's property columns followed by its value column, in list order.
        if( mRefDataItem != null )
        {
            i = transferDataItemToColumns( mRefDataItem, mRefDataItemProperties, mColumns, i );
        }
        Iterator<RSAPIDataItem> it = mDataItems.iterator();
        while( it.hasNext() )
        {
            RSAPIDataItem dataItem = it.next();
            i = transferDataItemToColumns(dataItem, mGroupBodyProperties, mColumns, i);
        }
        return mColumns;
    }

    /**
     * Fills properties.length columns with property types, then one value column typed by the
     * item's own property data type; returns the next free index, so callers chain the calls to
     * lay items out one after another.
     */
    private int transferDataItemToColumns( RSAPIDataItem refDataItem, IDataType[] properties, RSAPIColumn[] columns, int index )
    {
        if( properties != null )
        {
            for( int i = 0; i < properties.length; i++ )
            {
                columns[index++].setRefDataItem( refDataItem, properties[i] , false);
            }
        }
        columns[index++].setRefDataItem( refDataItem, refDataItem.getPropertyDataType(), true );
        return index;
    }

    @Override
    public boolean isDetailRowset()
    {
    	// Headers and footers are never detail rowsets; any other rowset is one only when nothing
    	// is nested under it.
    	if(!isHeaderRowset() && !isFooterRowset())
    	{
           return getNestedRowset() == null;
    	}
    	return false;
    }

    public boolean isHeaderRowset()
    {
    	return isHeader;
    }

    public boolean isFooterRowset()
    {
        return isFooter;
    }

    protected void setIsHeaderRowset()
    {
        isHeader = true;
    }

    protected void setIsFooterRowset()
    {
    	isFooter = true;
    }

    protected void capture( RSAPIEdge edge, PlanningEnvironment env, Element inputNode )
    {
        // Links and identity come from attributes first, then children are handled in document
        // order.
        assignAttributeValues( edge, inputNode );
        List<Element> childList = inputNode.elements();
		for( Element child : childList )
		{
            if( "dataItems".equals( child.getName() ) )
            {
            	captureDataItems( env, child );
            }
            else if( STRING_REF_DATA_ITEM.equals( child.getName() ) )
            {
            	captureRefDataItem( env, child );
            }
            else if( "properties".equals( child.getName() ) )
            {
            	// A properties element directly under the rowset sets the reference item's
            	// properties; this bypasses setRefDataItemProperties, so no-data mode is not
            	// applied here.
            	mRefDataItemProperties = super.captureProperties( env, child );
            }
        }
    }

    @Override
    protected void captureDataItems( PlanningEnvironment env, Element inputNode )
    {
    	// A properties element inside dataItems sets the group-body properties instead; the
    	// superclass reads the items themselves.
    	super.captureDataItems(env, inputNode);

		List<Element> childList = inputNode.elements();
		for( Element child : childList )
		{
            if( "properties".equals( child.getName() ) )
            {
                mGroupBodyProperties = super.captureProperties( env, child );
            }
        }
    }

    private RSAPIEdgeRowset getEdgeRowset( RSAPIEdge edge, Attribute attribute )
    {
        RSAPIEdgeRowset edgeRowset = null;
        if( attribute != null )
        {
            Integer rowsetId = new Integer( attribute.getStringValue() );
            // An id of -1 means no linked rowset.
            if( rowsetId == -1 )
            {
            	return null;
            }
            edgeRowset = edge.getRowset( rowsetId );
            // When the edge has no rowset with this id yet, a new one holding only the edge and
            // the id is returned, so links can point forward to rowsets captured later.
            if( edgeRowset == null )
            {
            	edgeRowset = new RSAPIEdgeRowset();
                edgeRowset.setEdge( edge );
                edgeRowset.setRowsetId( rowsetId );
            }
        }
        return edgeRowset;
    }

    private void assignAttributeValues( RSAPIEdge edge, Element inputNode )
    {
        Attribute attribute = inputNode.attribute( STRING_PARENT_ROWSET_ID );
        setParentRowset( getEdgeRowset( edge, attribute ) );

        attribute = inputNode.attribute( STRING_NESTED_ROWSET_ID );
        setNestedRowset( getEdgeRowset( edge, attribute ) );

        attribute = inputNode.attribute( STRING_CHILD_ROWSET_ID );
        setSiblingRowset( getEdgeRowset( edge, attribute ) );

        attribute = inputNode.attribute( STRING_FOOTER_ROWSET_ID );
        // Going through the setters marks the footer and header rowsets and sets their grouping
        // rowset during capture too.
        setFooterRowset( getEdgeRowset( edge, attribute ) );

        attribute = inputNode.attribute( STRING_HEADER_ROWSET_ID );
        setHeaderRowset( getEdgeRowset( edge, attribute ) );

        // name and rowsetId are required: attribute returns null when they are absent, and reading
        // its value would then throw.
        attribute = inputNode.attribute( STRING_NAME );
        setName( attribute.getStringValue() );

        attribute = inputNode.attribute( "rowsetId" );
        Integer rowsetId = new Integer( attribute.getStringValue() );
        setRowsetId( rowsetId );
    }

    private void captureRefDataItem( PlanningEnvironment env, Element inputNode )
    {
        RSAPIDataItem dataItem = new RSAPIDataItem();
        dataItem.capture( inputNode );
        setRefDataItem( dataItem );
    }

    protected void setGroupingRowset( RSAPIEdgeRowset rowset )
    {
        mGroupingRowset = rowset;
    }

    public RSAPIEdgeRowset getGroupingRowset()
    {
        return mGroupingRowset;
    }

    public void setEdge( RSAPIEdge edge )
    {
        mEdge = edge;
    }

    public RSAPIEdge getEdge()
    {
        return mEdge;
    }

    public boolean isEmpty()
    {
        // A rowset with no reference item and no data items also counts as empty, since
        // getNumColumns is then 0.
        if( isEmpty )
        {
        	return true;
        }
    	return getNumColumns() == 0;
    }

    public void setEmpty()
    {
    	isEmpty = true;
    }
    
    public boolean isEmptyNestedUnder( RSAPIEdgeRowset potentialParent )
    {
    	if( !isEmpty() )
    	{
    		return false;
    	}
    	if( getParentRowset() == null )
		{
			return false;
		}
		// Parents are matched by rowset id, not by identity, so a rowset created separately for
		// the same id still matches.
		if( getParentRowset().getRowsetId() == potentialParent.getRowsetId() )
    	{
    		return true;
    	}
    	return false;
    }
    
    public int getNumberOfGroupBodyMeasures()
    {
        int num = 0;
        // Only rowsets with a reference item report group-body measures; null items and items
        // marked not applicable for the group body are skipped.
        if ((mRefDataItem != null) && (mDataItems.size() > 0))
        {
            for (int i = 0; i < mDataItems.size(); i++)
            {
                RSAPIDataItem currentItem = mDataItems.get(i);
                if (currentItem != null && !currentItem.isNotApplicableGroupbody() &&
                    currentItem.getUsage() == RSAPIUsage.FACT )
                {
                    num++;
                }
            }
        }
        return num;
    }
    
    public boolean isMeasureRowSetForList()
    {
        boolean hasMeasure = false;
        for (RSAPIDataItem dataItem : mDataItems)
        {
            // Unlike getNumberOfGroupBodyMeasures, this needs no reference item but skips constant
            // fact items; the first match ends the scan.
            if (dataItem != null && dataItem.getUsage() == RSAPIUsage.FACT && !dataItem.isConstant())
            {
                hasMeasure = true;
                break;
            }
        }
        return hasMeasure;
    }

    public boolean isNoDataMode()
    {
        return isNoDataMode;
    }

    public void setNoDataMode( boolean bNoDataMode )
    {
        isNoDataMode = bNoDataMode;
    }

    public boolean isAncestorRowset( RSAPIEdgeRowset inRowset, boolean checkHeaderFooter )
    {
        boolean ret = false;
        // Walks up the parent chain starting from the direct parent, so a rowset is never its own
        // ancestor.
        for( RSAPIEdgeRowset parent = getParentRowset(); parent != null; parent = parent.getParentRowset() )
        {
            if( parent == inRowset )
            {
                ret = true;
                break;
            }
            if( checkHeaderFooter )
            {
                // With checkHeaderFooter, the header or footer of any ancestor also counts, which
                // compareQRDOrderTo relies on for footer subtrees.
                if( parent.getFooterRowset() == inRowset || parent.getHeaderRowset() == inRowset )
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public int compareQRDOrderTo( RSAPIEdgeRowset inRowset )
    {
        // Example: ids 5 and 3 give 2, so this rowset sorts after; if inRowset has this as its
        // header the sign flips to -2 and it sorts before.
        int ret = getRowsetId() - inRowset.getRowsetId();
        if( ret != 0 )
        {
            // Rowsets are in pre-order, so ancestors come before their descendents.
            // The exception occurs with headers and footers, which are processed
            // after the rowset. They have a higher rowset id but it is actually
            // the same number. If set 1 has footer set 2 then 1 comes before 2.
            // If set 1 has header set 2 then 2 comes before 1.
            // Also, if set 2 is a descendant of set 3's footer set 1 then
            // set 2 comes before set 3.
            if( inRowset.getHeaderRowset() == this || getHeaderRowset() == inRowset ||
                inRowset.isFooterRowset() && isAncestorRowset( inRowset, true ) ||
                isFooterRowset() && inRowset.isAncestorRowset( this, true ) )
            {
                ret = -ret;
            }
        }
        return ret;
    }

    public int getNumDerivedDataItems()
    {
    	int num = 0;
    	for( int i = 0; i < getNumDataItems(); ++i )
    	{
    		// A source rowset id other than -1 marks an item copied from another rowset.
    		if ( getDataItem( i ).getSourceRowsetId() != -1 )
    		{
    			++num;
    		}
    	}
    	if( mRefDataItem != null )
    	{
    		if( mRefDataItem.getSourceRowsetId() != -1 )
    		{
    			++num;
    		}
    	}
        return num;
    }
    
    public boolean isDerivedRowset()
    {
    	if( isEmpty() )
    	{
    		return true;
    	}
    	// Every data item is counted, but the reference item only when it is derived, so a
    	// non-derived reference item does not stop the rowset from counting as derived.
    	int num = mDataItems.size();
    	if( mRefDataItem != null )
    	{
    		if( mRefDataItem.getSourceRowsetId() != -1 )
    		{
    			++num;
    		}
    	}
    	// Example: 3 data items all with source ids and a reference item with -1 give num 3 and 3
    	// derived, so true; an empty rowset returns true earlier.
    	if( getNumDerivedDataItems() > 0 && getNumDerivedDataItems() == num )
    	{
    		return true;
    	}
    	return false;
    }

    public String toString()
    {
        // Example output: RSAPIEdgeRowset(rowsetId=4 refDataItem=Year).
        StringBuilder sb = new StringBuilder( getClass().getSimpleName() );
        sb.append( "(" );
        sb.append( "rowsetId" );
        sb.append( "=" );
        sb.append( getRowsetId() );
        if( getRefDataItem() != null )
        {
            sb.append( " " );
            sb.append( STRING_REF_DATA_ITEM );
            sb.append( "=" );
            sb.append( getRefDataItem().getName() );
        }
        sb.append( ")" );
        return sb.toString();
    }
    
    public CrosstabSpaceType isCrosstabSpace()
    {
    	return isCrosstabSpace;
    }
    
    public void setIsCrosstabSpace( CrosstabSpaceType value )
    {
    	isCrosstabSpace = value;
    }
    
    public List<ValueSetReplicas> getReplicasOfThis()
    {
    	return replicasOfThis;
    }

	/**
	 * Replicas are grouped into value sets keyed by the replica rowset's parent id, -1 when it has
	 * no parent, together with the source data-item ordinal; a null replica is ignored.
	 */
	public void addReplicaOfThis( RSAPIEdgeElementPosition aReplicaOfThis, int sourceDataItemOrdinal )
	{
		if( aReplicaOfThis == null )
		{
			return;
		}
		
		int parentValueSetRowsetId = -1;
		String parentValueSetName = null;
    	if( aReplicaOfThis.getEdgeRowset().getParentRowset() != null )
    	{
    		parentValueSetRowsetId = aReplicaOfThis.getEdgeRowset().getParentRowset().getRowsetId();
    		parentValueSetName = aReplicaOfThis.getEdgeRowset().getParentRowset().getName();
    	}
    	
    	// The first replica creates the list and its first value set directly, so the sorted
    	// insert in the other overload never runs on a null list.
    	if( replicasOfThis == null )
    	{
    		replicasOfThis = new ArrayList<ValueSetReplicas>();
    		ValueSetReplicas currValueSet = new ValueSetReplicas();
    		currValueSet.setParentRowsetId( parentValueSetRowsetId );
    		currValueSet.setParentName( parentValueSetName );
    		currValueSet.setSourceDataItemOrdinal( sourceDataItemOrdinal );
    		addRSAPIEPositionToVSReplicas( aReplicaOfThis, currValueSet );
    		replicasOfThis.add( currValueSet );
    	}
    	else
    	{
    		ValueSetReplicas currValueSet;
    		for( Iterator<ValueSetReplicas> vsr = replicasOfThis.iterator(); vsr.hasNext(); )
        	{
    			currValueSet = vsr.next();
        		// An existing value set with the same parent id and source ordinal takes the
        		// replica, and no new set is made.
        		if( ( currValueSet.getParentRowsetId() == parentValueSetRowsetId ) &&
        				( currValueSet.getSourceDataItemOrdinal() == sourceDataItemOrdinal ) )
        		{	
        			addRSAPIEPositionToVSReplicas( aReplicaOfThis, currValueSet );
        			return;
        		}
        	}
    		// If we are here, its the case of new value set
    		ValueSetReplicas newValueSet = new ValueSetReplicas();
    		newValueSet.setParentRowsetId( parentValueSetRowsetId );
    		newValueSet.setParentName( parentValueSetName );
    		newValueSet.setSourceDataItemOrdinal( sourceDataItemOrdinal );
    		// There should definitely be atleast one RSAPIEdgeElementPosition
    		addRSAPIEPositionToVSReplicas( aReplicaOfThis, newValueSet );
    		addReplicaOfThis( sourceDataItemOrdinal, newValueSet );
    	}
	}

	/**
	 * Keeps the list sorted by parent rowset id, then by source ordinal; example: with sets (2,0)
	 * and (5,1), a new (5,0) passes index 0 and goes in at index 1. Needs replicasOfThis to be
	 * non-null.
	 */
	public void addReplicaOfThis( int sourceDataItemOrdinal, ValueSetReplicas newValueSet )
	{
		for ( int i=0; i < replicasOfThis.size(); i++)
		{
			ValueSetReplicas currValueSet = replicasOfThis.get( i );
			if ( currValueSet.getParentRowsetId() > newValueSet.getParentRowsetId() )
			{
				// Its time to add this new value-set here,
				replicasOfThis.add( i, newValueSet);
				return;
			}
			else if( ( currValueSet.getParentRowsetId() == newValueSet.getParentRowsetId() ) &&
					( currValueSet.getSourceDataItemOrdinal() > sourceDataItemOrdinal ) )
			{
    			replicasOfThis.add( i, newValueSet );
    			return;
			}
		}
		replicasOfThis.add( newValueSet );
	}

	private void addRSAPIEPositionToVSReplicas( RSAPIEdgeElementPosition aReplicaOfThis, ValueSetReplicas currValueSet )
	{
		// Header and footer replicas are filed separately; every other position, including one at
		// REF_DATA_ITEM_ORDINAL, goes to the group-body list.
		if ( aReplicaOfThis.getEdgeRowset().isHeaderRowset() )
    	{
    		currValueSet.addGroupHeader( aReplicaOfThis );
    	}
    	else if ( aReplicaOfThis.getEdgeRowset().isFooterRowset() )
    	{
    		currValueSet.addGroupFooter( aReplicaOfThis );
    	}
    	else if( aReplicaOfThis.getDataItemOrdinal() != REF_DATA_ITEM_ORDINAL )
    	{
    		currValueSet.addGroupBodyDataItemRef( aReplicaOfThis );
    	}
    	else
    	{
    		// This is a case when source rowset itself is a derived rowset.
    		// In that case derived rowset Ref data item is actually a replica of the source rowset's Ref data item.
    		currValueSet.addGroupBodyDataItemRef( aReplicaOfThis );
    	}
	}
	
	public List<Integer> getErroneousOrdinals()
	{
		return erroneousOrdinals;
	}
	
	public void addErroneousColumn( int anOrdinal )
	{
		// Negative, special ordinals are dropped; duplicates are not checked, so one ordinal can
		// be listed twice.
		if( anOrdinal < 0 )
    	{
    		return;
    	}
    	if( erroneousOrdinals == null )
    	{
    		erroneousOrdinals = new ArrayList<Integer>();
    	}
    	erroneousOrdinals.add( XQEIntegerPool.getInteger( anOrdinal ) );
	}

    public String getReplacedWithDynamicPropertyName()
    {
        return replacedWithDynamicProperty;
    }
    
    public void setReplacedWithDynamicPropertyName( String dynamicName )
    {
        replacedWithDynamicProperty = dynamicName;
    }

    @Override
    protected void persistAttributeProperties( XQEPersistContext ctx )
    {
        // Only link ids are written here; restoreRelations reads them back once every rowset has
        // been restored.
        super.persistAttributeProperties( ctx );
        if( getParentRowset() != null )
        {
            ctx.property( STRING_PARENT_ROWSET_ID, getParentRowset().getRowsetId() );
        }
        if( getNestedRowset() != null )
        {
            ctx.property( STRING_NESTED_ROWSET_ID, getNestedRowset().getRowsetId() );
        }
        if( getSiblingRowset() != null )
        {
            ctx.property( STRING_CHILD_ROWSET_ID, getSiblingRowset().getRowsetId() );
        }
        if( getFooterRowset() != null )
        {
            ctx.property( STRING_FOOTER_ROWSET_ID, getFooterRowset().getRowsetId() );
        }
        if( getHeaderRowset() != null )
        {
            ctx.property( STRING_HEADER_ROWSET_ID, getHeaderRowset().getRowsetId() );
        }
    }

    @Override
    protected void persistElementProperties(XQEPersistContext ctx)
    {
        super.persistElementProperties(ctx);
        // Reference-item properties are saved only together with the reference item, matching how
        // they are used in getColumns.
        if( mGroupBodyProperties != null )
        {
            ctx.elementProperty( STRING_GROUP_BODY_PROPERTIES, mGroupBodyProperties );
        }
        if( mRefDataItem != null )
        {
            ctx.elementProperty( STRING_REF_DATA_ITEM, mRefDataItem );

            if( mRefDataItemProperties != null )
            {
                ctx.elementProperty( STRING_REF_DATA_ITEM_PROPERTIES, mRefDataItemProperties );
            }
        }
    }

    @Override
    protected void restoreElementProperty( XQERestoreContext ctx, Element node, Element inputNode )
    {
        String pname = node.attributeValue( "pname" );
    	// Nodes without a pname are skipped entirely and not passed to the superclass.
    	if( pname != null )
    	{
    		if ( pname.equals( STRING_GROUP_BODY_PROPERTIES ) )
    		{
    			Object value = ctx.elementValue( node );
    			mGroupBodyProperties = (DataType[])value;
    		}
    		else if( pname.equals( STRING_REF_DATA_ITEM ) )
    		{
    			Object value = ctx.elementValue( node );
    			mRefDataItem = (RSAPIDataItem)value;
    		}
    		else if( pname.equals( STRING_REF_DATA_ITEM_PROPERTIES ) )
    		{
    			Object value = ctx.elementValue( node );
    			mRefDataItemProperties = (DataType[])value;
    		}
    		else // Let super class try to restore it
    		{
    			super.restoreElementProperty( ctx, node, inputNode );
    		}
    	}
    }

    /**
     * Each id is looked up in the map of restored rowsets; an id missing from the map sets the
     * link to null, and header and footer links are again flagged through their setters.
     */
    public void restoreRelations( Element node, Map<Integer, RSAPIEdgeRowset> rowsets )
    {
        String id = node.attributeValue( STRING_PARENT_ROWSET_ID );
        if( id != null )
        {
            Integer rowsetId = Integer.valueOf( id );
            setParentRowset( rowsets.get( rowsetId ) );
        }

        id = node.attributeValue( STRING_NESTED_ROWSET_ID );
        if( id != null )
        {
            Integer rowsetId = Integer.valueOf( id );
            setNestedRowset( rowsets.get( rowsetId ) );
        }

        id = node.attributeValue( STRING_CHILD_ROWSET_ID );
        if( id != null )
        {
            Integer rowsetId = Integer.valueOf( id );
            setSiblingRowset( rowsets.get( rowsetId ) );
        }

        id = node.attributeValue( STRING_FOOTER_ROWSET_ID );
        if( id != null )
        {
            Integer rowsetId = Integer.valueOf( id );
            setFooterRowset( rowsets.get( rowsetId ) );
        }

        id = node.attributeValue( STRING_HEADER_ROWSET_ID );
        if( id != null )
        {
            Integer rowsetId = Integer.valueOf( id );
            setHeaderRowset( rowsets.get( rowsetId ) );
        }
    }

    /**
     * Looks up, in the enclosing dataset, the edge rowset named by the single child of the given node.
     * @return rowset found or null
     */
    public static RSAPIEdgeRowset getRowset( Element node, IXQEQueryNode queryNode )
    {
        RSAPIEdgeRowset result = null;
        List<Element> nodes = node.elements();
        // Any other number of child elements, including none, gives null.
        if( nodes.size() == 1 )
        {
            Element inputNode = nodes.get( 0 );
            // 401005 is the node type of the RSAPI dataset
            RSAPIDataset ds = (RSAPIDataset)queryNode.getAncestorOfType( RSAPINodeTypeEnum.DATASET );
            // Without an enclosing dataset the lookup cannot run, and null is returned.
            if( ds != null )
            {
                result = ds.getEdgeRowsetByName( inputNode.attributeValue( STRING_NAME ) );
            }
        }
        return result;
    }
}
