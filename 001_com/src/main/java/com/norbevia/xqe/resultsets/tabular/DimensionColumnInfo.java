/*
 * Describes a result column tied to a dimension. The column name is copied from the dimension's
 * name, and the data type is the member type unless a caller passes another one. It always reports
 * itself as a dimension. It adds the dimension to the persisted attributes after the base column
 * properties, and on restore it handles that attribute itself and hands every other attribute to
 * the base class.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IDimension;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class DimensionColumnInfo extends ColumnInfo {

    private static final long serialVersionUID = 1L;
    
    private static final String ATTRIBUTE_DIMENSION = "dimension";
    
    private IDimension dimension;
    
    public DimensionColumnInfo() {
    	// default constructor
    }
    
    /**
     * pDimension must be non-null because its name is read at once; nullsOk stays false here
     * because the base no-argument constructor runs, unlike the base name-and-type constructors,
     * which default it to true.
     */
    public DimensionColumnInfo(IDimension pDimension) {
        dimension = pDimension;
        name = dimension.getName();
        dataType = DataTypeFactory.getMemberType();
    }

    /**
     * ColumnInfo.copy uses this form, so a copy keeps the source column's data type instead of
     * resetting it to the member type.
     */
    public DimensionColumnInfo(IDimension pDimension, IDataType newDataType) {
        dimension = pDimension;
        name = dimension.getName();
        dataType = newDataType;
    }
    
    public IDimension getDimension() {
        return dimension;
    }

    /**
     * The base check compares the data type to the member type; this override makes a column count
     * as a dimension whatever data type it holds.
     */
    @Override
    public boolean isDimension() {
        return true;
    }

    @Override
    protected void persistAttributeProperties(XQEPersistContext ctx) {
    	super.persistAttributeProperties(ctx);
    	ctx.property(ATTRIBUTE_DIMENSION, dimension);
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element node) {
    	String attname = att.getName();
    	if (attname.equals(ATTRIBUTE_DIMENSION)) {
    		Object val = ctx.attributeValue(att);
    		dimension = (IDimension)val;
    	}
    	else {
    		super.restoreAttributeProperty(ctx, att, node);
    	}
    }
    
}
