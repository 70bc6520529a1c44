/*
 * Stores the shared state of evaluation contexts: a rowset, a data item index, an edge ordinal and
 * a context member. It copies that state between contexts and renders it as XML or as quoted,
 * backslash-separated text. Subclasses supply the XML type name and the member, value, summary,
 * calculation and null tests.
 */
package com.norbevia.xqe.resultsets;

import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.resultset.interfaces.IContext;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

public abstract class ContextBase implements IContext
{
    /**
     * The delimiter wraps each name. The separator is a single backslash, because the Java literal
     * is escaped.
     */
    public static final String NAME_DELIMITER = "'";
    public static final String NAME_SEPARATOR = "\\";

    public ContextBase()
    {
    	super();
    }
    
	/**
	 * @see IContext#setRowset(RSAPIRowset)
	 */
	public void setRowset(RSAPIRowset rowset)
	{
		this.mRowset = rowset;
	}

	public void setDataItemIndex(int index) 
	{
		mDataItemIndex = index;
	}
	
	public void setEdgeOrdinal(int edgeOrdinal) 
	{
		this.mEdgeOrdinal = edgeOrdinal;
	}

	public RSAPIRowset getRowset()
	{
		return mRowset;
	}

	public int getDataItemIndex() 
	{
		return mDataItemIndex;
	}
		
	public int getEdgeOrdinal() 
	{
		return mEdgeOrdinal;
	}

	public void setContextMember(ContextMember context) 
	{
		mContextMember = context;
	}

	public ContextMember getContextMember() 
	{
		return mContextMember;
	}
	
    /**
     * The context member is deep-copied so the two contexts do not share it, while the rowset
     * reference itself is shared; a null member stays null.
     */
    protected void copy(ContextBase contextBase)
    {
        // make a fresh copy instead of copying reference
        if (contextBase.getContextMember() != null)
            this.setContextMember((ContextMember)contextBase.getContextMember().copy());
        else
            this.setContextMember(null);
        this.setDataItemIndex(contextBase.getDataItemIndex());
        this.setEdgeOrdinal(contextBase.getEdgeOrdinal());
        this.setRowset(contextBase.getRowset());
    }
    
	public abstract boolean contextIsAMember();
	
	public abstract boolean contextIsAValue();
	
	public abstract boolean isSummary();
	
	public abstract boolean isQueryCalculation();
	
    protected abstract String getContextTypeName();
	
    protected void dumpAttributes(XMLWriter output)
    {
        // -1 is written when there is no rowset, so the attribute is always present.
        int rowsetId = -1;
        if (getRowset() != null)
        {
	        rowsetId = getRowset().getRowsetId();
	        
        }
        output.attribute("rowsetId", rowsetId);
        output.attribute("dataItemIndex", getDataItemIndex());
    }
    
    protected void dumpNestedObjects(XMLWriter output)
    {
        ContextMember context = this.getContextMember();
        if (context != null) 
            context.toXML(output);
    }
    
    public void toXML(XMLWriter output)
    {
        // Attributes are written right after beginElement and before any nested element, so they
        // land on the opening tag.
        output.beginElement(this.getContextTypeName(), -1);
        dumpAttributes(output);
        dumpNestedObjects(output);
        output.endElement();
    }
    
    public Object toJSON()
    {
        // Subclasses that support JSON must override this.
        throw new UnsupportedOperationException();
    }
    
	/**
	 * Is this RSAPIContext "null"?
	 * @return boolean true if this RSAPIContext is "null", false otherwise
	 */
	public abstract boolean isNull();
	
	/**
	 * Is this a null context?
	 * @return true if this is a null context or one that had its members removed, otherwise false.
	 */
	public boolean isNullContext()
	{
		// Only the rowset decides this: a context with a member or an index but no rowset still
		// counts as a null context.
		return this.mRowset == null;
	}
	
	public void assignContextFromMember(ContextMember contextMember)
	{
		// The argument must not be null, since its copy and its fields are read without a check.
		// The member is copied, while the index, edge ordinal and rowset are taken straight from
		// it.
		setContextMember((ContextMember) contextMember.copy());
        // Need to set ContextBase members with contextMember values
        setDataItemIndex(contextMember.getDataItemIndex());
        setEdgeOrdinal(contextMember.getEdgeOrdinal());
        setRowset(contextMember.getRowset());
	}
	
	public int fastHash()
	{
	    return hashCode();
	}
	
	public Object hashKey()
	{
		// Returning this makes hash lookups rely on this object's own equals and hashCode; the
		// collator overload ignores its argument.
		return this;
	}
	
	public Object hashKey(Collator coll)
	{
        return hashKey();
	}
	
	public int sizeOf()
	{
		return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DEFAULT);
	}
	
	public void nestedObjectsToString(StringBuilder objString)
    {
        ContextMember context = this.getContextMember();
        
        if (context != null)
        {
            // The separator is added only when the builder already holds text, so an empty builder
            // with member text M becomes 'M'.
            if (objString.length() > 0)
                objString.append(ContextBase.NAME_SEPARATOR);
            objString.append(ContextBase.NAME_DELIMITER);
            objString.append(context.toString());
            objString.append(ContextBase.NAME_DELIMITER);
        }
    }
    
    public String memberAndContextToString(StringBuilder objString)
    {
        this.nestedObjectsToString(objString);
        // For example, member text M and context text C give 'M'\'C'; with no member the result is
        // just 'C'.
        if (objString.length() > 0)
            objString.append(ContextBase.NAME_SEPARATOR);
        objString.append(ContextBase.NAME_DELIMITER);
        objString.append(this.toString());
        objString.append(ContextBase.NAME_DELIMITER);
        
        return objString.toString();
    }
    	
	private RSAPIRowset mRowset;
	private int mDataItemIndex;
	private int mEdgeOrdinal;
	private ContextMember mContextMember;
}
