package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.text.Normalizer;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Class to store meta-information for a query result set column.
 */
public class ColumnInfo implements IColumnInfo, Serializable {

    public static final String STRING_PROPERTY_NAME = "name";
    public static final String STRING_PROPERTY_DATATYPE = "dataType";
    public static final String STRING_PROPERTY_NULLSOK = "nullsOk";
    public static final String STRING_PROPERTY_HIDDEN = "hidden";
    public static final String STRING_PROPERTY_UNIQUE = "unique";
    public static final String STRING_PROPERTY_ISSORTED = "isSorted";

    private static final long serialVersionUID = 1L;

    protected String name;
    protected IDataType dataType;
    protected boolean nullsOk;
    protected boolean hidden;
    protected boolean unique;
    protected boolean isSorted;
    
    protected Normalizer.Form nf;
    
    private ColumnInfo[] attributes;

    public ColumnInfo() {
    }
    
    /**
     * Construct an instance with the specified column name and data type.
     * @param theName
     * @param theDataType
     */
    public ColumnInfo(String theName, IDataType theDataType) {
        this(theName, theDataType, false);
    }

    /**
     * Construct an instance with the specified column name and datatype.
     * @param theName
     * @param theDataType
     */
    public ColumnInfo(String theName, IDataType theDataType, boolean sorted) {
        name = theName;
        dataType = theDataType;
        isSorted = sorted;
        
        // By default assume this metadata info's column is nullable.
        // This metadata must metadata about nullability must then be
        // specified explicitly by the caller.
        nullsOk = true;
    }
    
    /**
     * Builds the column from a query item and recursively builds one nested ColumnInfo per entry
     * of the item's attribute list; nesting depth follows the item tree.
     */
    public ColumnInfo(SQLQueryItem qItem) {
    	this(qItem.getName(), qItem.getDataType());
    	
    	SQLQueryItemList qItemAttributes = qItem.getAttributeList();
    	// With no attribute list the attributes array stays null rather than empty, so
    	// getAttributes callers must handle null.
    	if (qItemAttributes != null) {
    		attributes = new ColumnInfo[qItemAttributes.size()];
	    	for (int i = 0; i < attributes.length; i++) {
	    		attributes[i] = new ColumnInfo(qItemAttributes.get(i));
	    	}
    	}
    }
    
    public ColumnInfo[] getAttributes() {
    	return attributes;
    }
    
    /**
     * Get the column name
     * @return columnName
     */
    @Override
	public String getName() {
        return name;
    }

    /**
     * Set the column name
     * @param theColumnName
     */
    public void setName(String theColumnName) {
        name = theColumnName;
    }

    /** 
     * Return the column label
     * @return columnLabel
     */
    @Override
	public String getLabel() {
        return getName();
    }
    
    /**
     * Indicate if null values are permitted or not for this column.
     * @return true if null values are permitted in this column.
     */
    @Override
	public boolean isNullable() {
        return nullsOk;
    }
    
    /**
     * Indicate if null values are legal for this column or not.
     * @param isNullable
     */
    @Override
	public void setNullable(boolean isNullable) {
        nullsOk = isNullable;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean isHidden) {
        hidden = isHidden;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean isUnique) {
        unique = isUnique;
    }

	@Override
	public boolean isDimension() {
		// Identity comparison: true only when the data type is the shared MemberType instance.
		return (dataType == MemberType.MEMBERTYPE);
	}

	@Override
	public boolean isMeasure() {
		return false;
	}

	@Override
	public boolean isString() {
		// Throws if no data type has been set, as after the default constructor.
		return dataType.getSubType() == DataSubType.TEXTTYPE;
	}

	@Override
	public boolean isNumeric() {
		return dataType.getSubType() == DataSubType.NUMERICTYPE;
	}

	@Override
	public boolean isSorted() {
		return isSorted;
	}

	@Override
	public void setDataType(IDataType aDataType) {
	    dataType = aDataType; 
	}
	
	@Override
	public IDataType getDataType() {
	    return dataType;
	}

    /**
     * Get a copy of this instance.
     * @return new ColumnInfo instance.
     */
    @Override
    public ColumnInfo copy() {
        // The copy carries over name, data type, flags, normalization form, attributes and the
        // dimension of a dimension column.
        ColumnInfo copy = this instanceof DimensionColumnInfo
                ? new DimensionColumnInfo(((DimensionColumnInfo) this).getDimension(), dataType)
                : new ColumnInfo(name, dataType);
        copy.name = name;
        copy.isSorted = isSorted;
        copy.nullsOk = nullsOk;
        copy.hidden = hidden;
        copy.unique = unique;
        copy.nf = nf;
        copy.attributes = attributes;
        return copy;
    }
    
    /**
     * Serialize this instance.
     * 
     * @param oStream - Output stream to write serialized data to.
     * @exception IOException if a data stream error occurs.
     */
    @Override
    public void encode(XDataContext context, DataOutput oStream)
            throws IOException {
        // The wire form is just the name followed by one type code byte; flags, attributes and
        // normalization form are not encoded, so decode must read exactly these two values in this
        // order.
        oStream.writeUTF(name);
  
        byte cclDType = dataType.getCCLTypeCode();
        oStream.writeByte(cclDType);
    }

    /**
     * De-serialize this instance.
     * 
     * @param iStream - Input stream to read serialized data from.
     * @exception IOException if a data stream error occurs.
     */
    @Override
    public void decode(XDataContext context, DataInput iStream)
            throws IOException {
        name = iStream.readUTF();

        byte cclDType = iStream.readByte();
        // The type is rebuilt from its code, so only types reachable through that code survive a
        // round trip.
        dataType = DataTypeFactory.getDataType(cclDType); 
    }

    @Override
    public int sizeOf() {
    	// TODO - how is size used?
    	return 0;
    }
	
    @Override
	public void persist(XQEPersistContext ctx, String optionalName) {
    	// Properties are written only when the context agrees to open an element for this object;
    	// the element must then be closed.
    	if (ctx.beginElement(this, optionalName, -1)) {
    		persistAttributeProperties(ctx);
    		persistElementProperties(ctx);
    		ctx.endElement();
    	}
    }
    
    protected void persistAttributeProperties(XQEPersistContext ctx) {
    	// Null name and data type are left out, so restore leaves those fields untouched for such
    	// columns.
    	if (name != null)
    		ctx.property(STRING_PROPERTY_NAME, name);
    	if (dataType != null)
    		ctx.property(STRING_PROPERTY_DATATYPE, dataType);
    	ctx.property(STRING_PROPERTY_NULLSOK, Boolean.valueOf(nullsOk));
    	ctx.property(STRING_PROPERTY_HIDDEN, Boolean.valueOf(hidden));
    	ctx.property(STRING_PROPERTY_UNIQUE, Boolean.valueOf(unique));
    	ctx.property(STRING_PROPERTY_ISSORTED, Boolean.valueOf(isSorted));
    }
    
    protected void persistElementProperties(XQEPersistContext ctx) {
    }

    @Override
	public void restore(XQERestoreContext ctx, Element node) {
    	restoreAttributes(ctx, node);
    	restoreChildren(ctx, node);
    }
    
    public void restoreAttributes(XQERestoreContext ctx, Element node) {
        int size = node.attributeCount();
        for (int i = 0; i < size; ++i) {
        	Attribute att = node.attribute(i);
        	restoreAttributeProperty(ctx, att, node);
        }
    }
    
    protected void restoreChildren(XQERestoreContext ctx, Element node) {
    	List<Element> childList = node.elements();
    	int nChildren = childList.size();
    	for (int i = 0; i < nChildren; ++i) {
    		Element child = childList.get(i);
    		// Only children with a non-empty namespace URI are handed on; elements in no namespace
    		// are skipped.
    		if (!child.getNamespace().getURI().isEmpty()) {
    			restoreElementProperty(ctx, child, node);
    		}
    	}
    }

    protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode) {
    	// do nothing here -- subclasses should override 
    }

    /**
     * Attribute names not matched here are ignored; subclasses add their own names and fall back
     * to this method.
     */
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
    	String attName = att.getName();
    	if (attName.equals(STRING_PROPERTY_NAME)) {
    		Object val = ctx.attributeValue(att);
    		name = (String)val;
    	}
    	else if (attName.equals(STRING_PROPERTY_DATATYPE)) {
    		Object val = ctx.attributeValue(att);
    		dataType = (IDataType)val;
    	}
    	else if (attName.equals(STRING_PROPERTY_NULLSOK)) {
    		Object val = ctx.attributeValue(att);
    		// Unboxing assumes the context yields a Boolean for this attribute; a null value would
    		// throw.
    		nullsOk = (Boolean)val;
    	}
    	else if (attName.equals(STRING_PROPERTY_HIDDEN)) {
    		Object val = ctx.attributeValue(att);
    		hidden = (Boolean)val;
    	}
    	else if (attName.equals(STRING_PROPERTY_UNIQUE)) {
    		Object val = ctx.attributeValue(att);
    		unique = (Boolean)val;
    	}
    	else if (attName.equals(STRING_PROPERTY_ISSORTED)) {
    		Object val = ctx.attributeValue(att);
    		isSorted = (Boolean)val;
    	}
    }

    
    @Override
	public boolean isNormalized() {
    	// A column counts as normalized exactly when a normalization form has been set.
    	return (nf != null);
    }
    
    @Override
	public void setNormalizationForm(Normalizer.Form form) {
    	nf = form;
    }
    
    @Override
	public Normalizer.Form getNormalizationForm() {
    	return nf;
    }
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
