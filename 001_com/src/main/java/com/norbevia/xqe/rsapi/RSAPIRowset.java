/*
 * Base for a result rowset: it keeps an ordered list of data items and writes them out in three
 * forms. An XML dump goes through toXMLString, dumpAttributes, dumpDataItems and propertiesToXML.
 * An XML capture goes through captureDataItems and captureProperties, which rebuild items and
 * canonical property types from elements. Persistence goes through persist, which writes the name,
 * rowset id and data item list, and restore, which reads them back by the same names. Subclasses
 * supply columns and the concrete toXMLString; the defaults here report no rows, no edge, and
 * neither a measure nor a detail rowset.
 */
package com.norbevia.xqe.rsapi;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEProperty;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.types.BusinessKeyType;
import com.norbevia.xqe.data.types.CurrencyCodeType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DimensionUniqueNameType;
import com.norbevia.xqe.data.types.HierarchyUniqueNameType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LevelLabelType;
import com.norbevia.xqe.data.types.LevelNumberType;
import com.norbevia.xqe.data.types.LevelUniqueNameType;
import com.norbevia.xqe.data.types.MemberCaptionType;
import com.norbevia.xqe.data.types.MemberDescriptionType;
import com.norbevia.xqe.data.types.MemberRollupType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.ParentUniqueNameType;
import com.norbevia.xqe.data.types.QueryItemModelIDType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class RSAPIRowset implements IXQEProperty, IXQEPersist {
	protected String mName;
    /**
     * Stays -1 until setRowsetId or restoreAttributes assigns an id.
     */
    protected int mRowsetId = -1;
    
	/**
	 * A data item's position in this list is its ordinal; skipped positions hold null after
	 * setDataItem pads the list.
	 */
	protected ArrayList<RSAPIDataItem> mDataItems = new ArrayList<RSAPIDataItem>();
	
    private boolean mContainsHeaderReturningFirstValue = false;
    
    
    private static final String STRING_DATAITEMS = "dataItems";
    // IXQEProperty interface string & data members
    protected static final String STRING_NAME = "name";
    protected static final String ROWSET_ID = "rowsetId";
    protected static final String STRING_PROPERTIES = "properties";


    /**
     * Sets the name of this RSAPIRowset.
     * 
     * @param name
     *            This is the name of the row set.
     */
    public void setName(String name) {
        if (name != null) {
            mName = name;
        } else {
            mName = null;
        }
    }

    public void setRowsetId(int id) {
        mRowsetId = id;
    }

    public void setDataItem(int ordinal, RSAPIDataItem dataItem) {
        // ensureCapacity does not grow size, so the list is padded with nulls up to ordinal and
        // the item at ordinal is then replaced.
        mDataItems.ensureCapacity(ordinal + 1);
        while (mDataItems.size() <= ordinal) {
            mDataItems.add(null);
        }
        mDataItems.set(ordinal, dataItem);
    }

    /**
     * Ordinals past the end give null instead of an exception, as do padded null slots.
     */
    public RSAPIDataItem getDataItem(int ordinal) {
        if (ordinal >= mDataItems.size()) {
            return null;
        }
    	return mDataItems.get(ordinal);
    }
    
    /**
     * Compares by reference, not equals, and returns the first match or -1 when the item is not in
     * the list.
     */
    public int getDataItemOrdinal(RSAPIDataItem dataItemRef) {
        for (int idx = 0; idx < mDataItems.size(); ++idx) {
            RSAPIDataItem dataItem = mDataItems.get(idx);
            if (dataItem == dataItemRef) {
                return idx;
            }
        }
        
        return -1;
    }
    
    /**
     * Exact, case-sensitive match on the name; the first match wins, -1 if none.
     */
    public int getDataItemOrdinalByName(String dataItemName) {
        for (int idx = 0; idx < mDataItems.size(); ++idx) {
            RSAPIDataItem dataItem = mDataItems.get(idx);
            if (dataItem.getName().compareTo(dataItemName) == 0) {
                return idx;
            }
        }
        
        return -1;
    }
    
    /**
     * Returns a new array on each call, null padding slots included, so callers can iterate
     * without touching the list.
     */
    public RSAPIDataItem[] getDataItems() {
    	return mDataItems.toArray(new RSAPIDataItem[0]);
    }

    /**
     * @return the number of rows in the rowset.
     */
    public int getNumRows() {
        return 0;
    }

    /**
     * @return the name of this row set.
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the number of columns in the row set.
     */
    public abstract int getNumColumns();

    /**
     * @return the array of RSAPIColumns which make up the row set.
     */
    public abstract RSAPIColumn[] getColumns();

    public int getRowsetId() {
        return mRowsetId;
    }

    /**
     * Is this row set a measure set?
     * @return <code>true</code> if this row set is a measure set,
     * <code>false</code> otherwise.
     */
    public boolean isMeasureRowset() {
        return false;
    }

    public void toXMLString(XMLWriter writer, boolean completeDump, boolean includeQueryContextNodes) {
        // Passes 0 for datatypesToDisplay.
        toXMLString(writer, completeDump, includeQueryContextNodes, 0);
    }

    public abstract void toXMLString(XMLWriter writer, boolean completeDump, boolean includeQueryContextNodes, int datatypesToDisplay);

    protected void dumpRSAPIColumns(XMLWriter writer, boolean completeDump, boolean includeQueryContextNodes, int datatypesToDisplay) {
        if( getNumColumns() > 0) {
            RSAPIColumn[] columns = getColumns();
            for (RSAPIColumn column : columns) {
                column.toXMLString(writer, completeDump, includeQueryContextNodes, datatypesToDisplay);
            }
        }
    }
    
    /**
     * The dataItems element, and the properties nested inside it, are written only when at least
     * one data item exists; with an empty list nothing is written even if properties are given.
     */
    protected void dumpDataItems(XMLWriter writer, boolean completeDump, boolean internal, DataType[] properties) {
        
        RSAPIDataItem[] dataItems = getDataItems();
        
        if (dataItems.length > 0) {
            writer.beginElement(STRING_DATAITEMS, -1);
            for (RSAPIDataItem dataItem : dataItems) {
                dataItem.toXMLString(writer, completeDump, internal);
            }
            // Write out properties
            if (properties != null) 
                propertiesToXML(writer, properties);
            writer.endElement();
            
        }
    }

    protected void dumpAttributes(XMLWriter writer) {
        writer.attribute("name", getName());
        writer.attribute(ROWSET_ID, getRowsetId());

    }
    
    /**
     * Matches each type by identity against the shared default instances, so an equal but separate
     * instance falls through. MemberType is written as memberCaption like the caption type. A type
     * matching no branch still yields a canonicalProperty element, just without a name attribute.
     */
    protected static void propertiesToXML(XMLWriter writer, DataType[] properties) {
        writer.beginElement(STRING_PROPERTIES, -1);
        for (DataType dType : properties ) {
            writer.beginElement("canonicalProperty", -1);
            if( dType == MemberCaptionType.DEFAULTMEMBERCAPTIONTYPE || dType == MemberType.MEMBERTYPE ) {
                writer.attribute(STRING_NAME,  "memberCaption");
            } else if ( dType == CurrencyCodeType.DEFAULTCURRENCYCODETYPE ) {
                writer.attribute( STRING_NAME, "currencyCode" );
            } else if ( dType == DimensionUniqueNameType.DEFAULTDIMENSIONUNIQUENAMETYPE ) {
                writer.attribute( STRING_NAME, "dimensionUniqueName" );
            } else if ( dType == HierarchyUniqueNameType.DEFAULTHIERARCHYUNIQUENAMETYPE ) {
                writer.attribute( STRING_NAME, "hierarchyUniqueName" );
            } else if ( dType == LevelUniqueNameType.DEFAULTLEVELUNIQUENAMETYPE ) {
                writer.attribute( STRING_NAME, "levelUniqueName" );
            } else if ( dType == MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE ) {
                writer.attribute( STRING_NAME, "memberUniqueName" );
            } else if ( dType == LevelLabelType.DEFAULTLEVELLABELTYPE ) {
                writer.attribute( STRING_NAME, "levelLabel" );
            } else if ( dType == LevelNumberType.LEVELNUMBERTYPE ) {
                writer.attribute( STRING_NAME, "levelNumber" );
            } else if ( dType == MemberDescriptionType.DEFAULTMEMBERDESCRIPTIONTYPE ) {
                writer.attribute( STRING_NAME, "memberDescription" );
            } else if ( dType == ParentUniqueNameType.DEFAULTPARENTUNIQUENAMETYPE ) {
                writer.attribute( STRING_NAME, "parentUniqueName" );
            } else if ( dType == QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE ) {
                writer.attribute( STRING_NAME, "queryItemModelID" );
            } else if ( dType == MemberRollupType.DEFAULTMEMBERROLLUPTYPE ) {
                writer.attribute( STRING_NAME, "rollupType" );
            } else if ( dType == BusinessKeyType.DEFAULTBUSINESSKEYTYPE ) {
                writer.attribute( STRING_NAME, "businessKey" );
            } else if ( dType == QueryItemModelIDType.DEFAULTQUERYITEMMODELIDTYPE ) {
                writer.attribute( STRING_NAME, "queryItemModelID" );
            }
            writer.endElement();
            
        }
        writer.endElement();
    }
    
    @Override
    public void toXMLString(XMLWriter writer) {
        // Writes a complete dump including query context nodes.
        this.toXMLString(writer, true, true);
    }

    /**
     * The ordinal used is the child's index among all children, so with children [other, dataItem]
     * the item lands at ordinal 1 and ordinal 0 stays null.
     */
    protected void captureDataItems(PlanningEnvironment env, Element inputNode) {
        List<Element> childList = inputNode.elements();
        int nChildren = childList.size();
        RSAPIDataItem dataItem = null;
        for (int i = 0; i < nChildren; ++i) {
            Element child = (childList.get( i ));
            if ("dataItem".equals(child.getName())) {
                dataItem = new RSAPIDataItem();
                dataItem.capture(child);
                setDataItem(i, dataItem);
            }
        }
    }
    
    /**
     * Transforms properties list from XML string to canonical properties.
     * 
     * @param env
     * @param inputNode
     * @return DataType[] - array of canonical properties, memberCaption, CurrencyCode, etc.
     */
    protected DataType[] captureProperties( PlanningEnvironment env, Element inputNode )
    {
        List<Element> childList = inputNode.elements();
        
        ArrayList<IDataType> propertyList = new ArrayList<IDataType>();
        
        
        for (Element child : childList ) {
            Attribute attribute = child.attribute(STRING_NAME);
            propertyList.add( (DataTypeFactory.getType( attribute.getStringValue() )) );
        }
        
        DataType[] dataTypes = new DataType[propertyList.size()];
        for (int i = 0; i < propertyList.size(); i++ ) {
            // The factory returns IDataType, and the cast assumes every result is a DataType.
            dataTypes[i] = (DataType) propertyList.get(i);
        }
        return dataTypes;
        
    }
    
    /**
     * Counts padded null slots too, so it can exceed the number of real items.
     */
    public int getNumDataItems() {
        return mDataItems.size();
    }
    
    /**
     * @return RSAPIEdge object if one is associated with this rowset.
     */
    public RSAPIEdge getEdge() {
        return null;
    }
    
    public void setContainsHeaderReturningFirstValue( boolean b ) {
        mContainsHeaderReturningFirstValue = b;
    }
    
    public boolean getContainsHeaderReturningFirstValue() {
        return mContainsHeaderReturningFirstValue;
    }
    
    public boolean isDetailRowset() {
        return false;
    }

    // IXQEPersist interface methods
    @Override
    public void persist(XQEPersistContext ctx, String optionalName)
    {
        // When beginElement returns false, nothing is written and endElement is not called, so
        // begin and end stay paired.
        if (ctx.beginElement( this, optionalName, -1 ))
        {
            persistAttributeProperties( ctx );
            persistElementProperties( ctx );
            ctx.endElement();
        }
    }
    /**
     * These property names are the same constants restoreAttributes checks, so the two must change
     * together.
     */
    protected void persistAttributeProperties( XQEPersistContext ctx ) {
        ctx.property( STRING_NAME, getName() );
        ctx.property( ROWSET_ID, getRowsetId() );
    }
    
    protected void persistElementProperties( XQEPersistContext ctx ) {
        if (mDataItems != null) {
            ctx.elementProperty( STRING_DATAITEMS, mDataItems );
        }
    }
    
    // Restore interface methods
    @Override
    @SuppressWarnings("unchecked")
    public void restore( XQERestoreContext ctx, Element node )
    {
        // Attributes are read before children, so the name and id are set before data items are
        // restored.
        restoreAttributes( ctx, node );
        restoreChildren( ctx, node );
    }

    public void restoreAttributes( XQERestoreContext ctx, Element node )
    {
        // Attributes other than name and rowsetId are ignored. The id value is unboxed from
        // Integer, so the context must have decoded it as one.
        int size = node.attributeCount();
        for(int i = 0; i < size; i++) {
            Attribute att = node.attribute( i );
            String attname  = att.getName();
            if (attname.equals(STRING_NAME)) {
                Object value = ctx.attributeValue( att );
                this.mName = (String) value;
            } else if (attname.equals(ROWSET_ID)) {
                Object value = ctx.attributeValue( att );
                this.mRowsetId = (java.lang.Integer) value;
            }
        }
        
    }

    @SuppressWarnings("unchecked")
    protected void restoreChildren( XQERestoreContext ctx, Element node )
    {
        // Sets this rowset as owner while the children are restored and clears it afterwards;
        // resetOwner must follow every setOwner.
        ctx.setOwner(this);
        
        List<Element> childList = node.elements();
        int nChildren = childList.size();
        for (int i = 0; i < nChildren; ++i) {
            Element child = (childList.get( i ));
            String pname = child.attributeValue( "pname" );
            // Only children carrying a pname attribute are persisted properties; the others are
            // skipped.
            if (null != pname) {
                restoreElementProperty( ctx, child, node );
            } 
        }
        ctx.resetOwner();
    }

    @SuppressWarnings("unchecked")
    protected void restoreElementProperty (XQERestoreContext ctx,
                                                             Element node, Element inputNode) 
    {
        String pname = node.attributeValue( "pname" );
        // Replaces the whole list with the restored value rather than merging it, so any items
        // already set are dropped.
        if (pname != null && pname.equals(STRING_DATAITEMS)) {
            Object value = ctx.elementValue( node );
            this.mDataItems = (java.util.ArrayList) value;
        }
    }
}
