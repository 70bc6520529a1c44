package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The SQLQueryItem class represents the field of a SQL Query Table Column
 */
public class SQLQueryItem extends ColumnInfo
{
	private static final long serialVersionUID = 1L;

	public static final String STRING_PROPERTY_CATALOG_NAME            = "catalogName";
	public static final String STRING_PROPERTY_SCHEMA_NAME             = "schemaName";
	public static final String STRING_PROPERTY_TABLE_NAME              = "tableName";
	public static final String STRING_PROPERTY_BASE_TABLE_NAME         = "baseTableName";
	public static final String STRING_PROPERTY_BASE_COLUMN_NAME        = "baseColumnName";
	public static final String STRING_PROPERTY_SOURCE_NO               = "sourceNo";
	public static final String STRING_PROPERTY_COLUMN_NO               = "columnNo";
	public static final String STRING_PROPERTY_V_COLUMN_NO             = "vColumnNo";
	public static final String STRING_PROPERTY_COLLATION_NAME          = "collationName";
	public static final String STRING_PROPERTY_COLLATION_WEIGHT        = "collationWeight";
	public static final String STRING_PROPERTY_ICU_EQUIVALENT          = "icuEquivalent";
	public static final String STRING_PROPERTY_MODEL_REFERENCE         = "modelReference";
	public static final String STRING_PROPERTY_IS_CASE_SENSITIVE       = "isCaseSensitive";
	public static final String STRING_PROPERTY_IS_REFERENCED           = "isReferenced";
	public static final String STRING_PROPERTY_IS_PARAMETER            = "isParameter";
	public static final String STRING_PROPERTY_ATTRIBUTES              = "attributes";
	public static final String STRING_PROPERTY_ADJUST_DATA_TYPE_FROM_RESULT_SET = "adjustDataTypeFromResultSet";

	/**
	 * The catalog name
	 */
	private String catalogName;
	
	/**
	 * The schema name
	 */
	private String schemaName;
	
	/**
	 * The table name
	 */
	private String tableName;
	
	/**
	 * The base table name
	 */
	private String baseTableName;
	
	/**
	 * The base column name
	 */
	private String baseColumnName;
	
	/**
	 * The input source number 
	 */
	private int sourceNo;
	
	/**
	 * The input column number 
	 */
	private int columnNo;
	
	/**
	 * The column number in the virtual table
	 */
	private int vColumnNo = -1;
	
	/**
	 * The collation name
	 */
	private String collationName;
	
	/**
	 * The collation weight
	 */
	private int collationWeight;
	
	/**
	 * Collation equivalent Icu string rep.
	 */
	private String icuEquivalent;
	
	/**
	 * Case sensitivity.
	 */
	private boolean isCaseSensitive = false;
	
	/**
	* The model metadata for this column
	*/
	private IMetadata mModelReference;

	/**
	 * Is the item referenced in the query 
	 */
	private boolean isReferenced;
	
	/**
	 * Is the item a parameter in the query
	 */
	private boolean isParameter;
	
	/**
	 * The list of attributes of the SQLQueryItem
	 */
	private SQLQueryItemList attributes;

	/**
	 * Whether the data type should be adjusted from the result set
	 */
	private boolean mAdjustDataTypeFromResultSet = false;
		
	public IMetadata getModelReference()
	{
	    return mModelReference;
	}
	
	public void setModelReference(IMetadata val)
	{
		mModelReference = val;
	}
	
	/**
	 * Default constructor
	 */
	public SQLQueryItem()
	{
	}
	
	/**
	 * Constructor
	 * 
	 * @param theName    the item name
	 * @param theDataType    the data type
	 */
	public SQLQueryItem(String theName, IDataType theDataType)
	{
		name = theName;
		dataType = theDataType;
	}
	
	/**
	 * Constructor
	 * 
	 * @param theName    the item name
	 * @param theDataType    the data type
	 * @param theColumnNo    the column number
	 */
	public SQLQueryItem(String theName, IDataType theDataType, int theColumnNo)
	{
		name = theName;
		dataType = theDataType;
		columnNo = theColumnNo;
	}
	
	/**
	 * Constructor
	 * 
	 * @param theDataType    the data type
	 * @param theColumnNo    the column number
	 */
	public SQLQueryItem(IDataType theDataType, int theColumnNo)
	{
		dataType = theDataType;
		columnNo = theColumnNo;
	}
	
	/**
	 * Gets the catalog name
	 * 
	 * @return    the catalog name 
	 */
	public String getCatalogName()
	{
		return catalogName;
	}
	
	/**
	 * Sets the catalog name
	 * 
	 * @param theCatalogName    the catalog name 
	 */
	public void setCatalogName(String theCatalogName)
	{
		catalogName = theCatalogName;
	}
	
	/**
	 * Gets the schema name
	 * 
	 * @return    the schema name 
	 */
	public String getSchemaName()
	{
		return schemaName;
	}
	
	/**
	 * Sets the schema name
	 * 
	 * @param theSchemaName    the schema name 
	 */
	public void setSchemaName(String theSchemaName)
	{
		schemaName = theSchemaName;
	}

	/**
	 * Gets the table name
	 * 
	 * @return    the item table name 
	 */
	public String getTableName()
	{
		return tableName;
	}
	
	/**
	 * Sets the table name
	 * 
	 * @param theTableName    the item table name 
	 */
	public void setTableName(String theTableName)
	{
		tableName = theTableName;
	}

	public String getBaseTableName()
	{
		return baseTableName;
	}

	public void setBaseTableName(String theTableName)
	{
		baseTableName = theTableName;
	}

	public String getBaseColumnName()
	{
		return baseColumnName;
	}

	public void setBaseColumnName(String theBaseColumnName)
	{
		baseColumnName = theBaseColumnName;
	}


	/**
	 * Builds a dotted name from whichever of catalog, schema and table are set, then the item
	 * name. For example, schema "S", table "T" and name "C" give "S.T.C". A null part is skipped
	 * with its dot, but an empty string is still appended with a dot.
	 */
	public String getQualifiedName()
	{
		StringBuilder sBuilder = new StringBuilder();
		
		if (catalogName != null)
		{
			sBuilder.append(catalogName);
			sBuilder.append(".");
		}
		
		if (schemaName != null)
		{
			sBuilder.append(schemaName);
			sBuilder.append(".");
		}
		
		if (tableName != null)
		{
			sBuilder.append(tableName);
			sBuilder.append(".");
		}
		
		sBuilder.append(name);
		
		return sBuilder.toString();
	}
	
	public String getParameterName()
	{
		// The parameter name is the item name with the prefix "__P_". For name "X" this gives
		// "__P_X", and a null name gives "__P_null".
		return String.format("__P_%s", name);
	}
	
    /**
     * Gets the source number of the query item
     * 
     * @return    the source number 
     */
    
    public int getSourceNo()
    {
    	return sourceNo;
    }
    
    /**
     * Sets the source number of the query item
     * 
     * @param theSourceNo    the source number 
     */
    public void setSourceNo(int theSourceNo)
    {
    	sourceNo = theSourceNo;
    }
 
    /**
     * Gets the column number of the item
     * 
     * @return    the column number 
     */
    public int getColumnNo()
    {
    	return columnNo;
    }
    
    
    /**
     * Sets the column number of the item
     * 
     * @param theColumnNo    the column number 
     */
    public void setColumnNo(int theColumnNo)
    {
    	columnNo = theColumnNo;
    }
    
    /**
     * Gets the corresponding column number in the virtual table
     * 
     * @return    the column number in the virtual table
     */
    public int getVirtualColumnNo()
    {
    	return vColumnNo;
    }

    /**
     * Sets the corresponding column number in the virtual table
     * 
     * @param theVirtualColumnNo    the column number in the virtual table
     */
    public void setVirtualColumnNo(int theVirtualColumnNo)
    {
    	vColumnNo = theVirtualColumnNo;
    }

    /**
     * Converts to string
     * 
     */
    @Override
    public String toString()
    {
    	return getName();
    }
    
    /**
     * Gets the collation name 
     * 
     * @return the collation name
     */
    public String getCollationName()
    {
        return collationName;
    }


    /**
     * Sets the collation name 
     * 
     * @param aCollationName the collation name
     */
    public void setCollationName(String aCollationName)
    {
        collationName = aCollationName;
    }
    
    /**
     * Gets the collation weight
     * 
     * @return the collation weight
     */
    public int getCollationWeight()
    {
        return collationWeight;
    }
    
    
    /**
     * Sets the collation weight
     * 
     * @param aCollationWeight the collation weight
     */
    public void setCollationWeight(int aCollationWeight)
    {
        collationWeight = aCollationWeight;
    }
    
    /**
     * Gets the ICU equivalent of the collation.
     * @return Icu version of collation entry, or null.
     */
    public String getIcuEquivalent()
    {
    	return icuEquivalent;
    }
    
    /**
     * Sets the ICU equivalent of the collation.
     * @param icuEquiv the ICU entry corresponding to the column collation info
     */
    public void setIcuEquivalent(String icuEquiv)
    {
    	icuEquivalent = icuEquiv;
    }

	/**
	 * The copy shares the data type, model reference and attribute list with this item, because
	 * only the references are copied.
	 */
	@Override
	public SQLQueryItem copy()
	{
		SQLQueryItem qItem = new SQLQueryItem();
		
		qItem.setSourceNo(getSourceNo());
		qItem.setColumnNo(getColumnNo());
		qItem.setVirtualColumnNo(getVirtualColumnNo());
		qItem.setCatalogName(getCatalogName());
		qItem.setSchemaName(getSchemaName());
		qItem.setTableName(getTableName());
		qItem.setBaseTableName(getBaseTableName());
		qItem.setBaseColumnName(getBaseColumnName());
		qItem.setName(getName());
		qItem.setDataType(getDataType());
		qItem.setAdjustDataTypeFromResultSet(getAdjustDataTypeFromResultSet());
		qItem.setNullable(isNullable());
		qItem.setCollationName(getCollationName());
		qItem.setCollationWeight(getCollationWeight());
		qItem.setIcuEquivalent(getIcuEquivalent());
		qItem.setCaseSensitivity(isCaseSensitive());
		qItem.setModelReference(getModelReference());
		// Because setIsParameter only ORs its argument in, a fresh copy ends up with exactly this
		// item's flag.
		qItem.setReferenced(isReferenced());
		qItem.setIsParameter(isParameter());
		qItem.setAttributeList(getAttributeList());
		
		return qItem;
	}
	
	/**
	 * SetCase sensitivity flag.
	 * @param isCaseSensitiveInput true for case sensitive false otherwise.
	 * 
	 */
	public void setCaseSensitivity(boolean isCaseSensitiveInput)
	{
		isCaseSensitive = isCaseSensitiveInput;
	}
	
	/**
	 * checks the case sensitivity flag of this row/column/field
	 * @return true case sensitive false otherwise.
	 */
	public boolean isCaseSensitive()
	{
		return isCaseSensitive;		
	}

	public boolean isReferenced()
	{
		return isReferenced;		
	}

	public void setReferenced(boolean referenced)
	{
		this.isReferenced = referenced;
	}

	public boolean isParameter()
	{
		return isParameter;		
	}

	/**
	 * The parameter flag can only be raised, never cleared, through this setter: passing false
	 * leaves a true flag set. Only restore can set the field directly to false.
	 */
	public void setIsParameter(boolean parameter)
	{
		this.isParameter |= parameter;
	}

	public SQLQueryItemList getAttributeList()
	{
		return attributes;
	}

	public void setAttributeList(SQLQueryItemList qItems)
	{
		this.attributes = qItems;
	}
	
	public boolean getAdjustDataTypeFromResultSet()
	{
	    return mAdjustDataTypeFromResultSet;
	}

	public void  setAdjustDataTypeFromResultSet(boolean val)
	{
	    mAdjustDataTypeFromResultSet = val;
	}
	
	/**
	 * Null strings are left out, so on restore those fields keep their defaults. The numbers and
	 * booleans are always written.
	 */
	@Override
	protected void persistAttributeProperties(XQEPersistContext ctx)
	{
	    super.persistAttributeProperties(ctx);	
		
		if (catalogName != null)
		{
			ctx.property(STRING_PROPERTY_CATALOG_NAME,catalogName); 
		}
		
		if (schemaName != null)
		{
			ctx.property(STRING_PROPERTY_SCHEMA_NAME,schemaName); 
		}
		
		if (tableName != null)
		{
			ctx.property(STRING_PROPERTY_TABLE_NAME,tableName);
		}
		
		if (baseTableName != null)
		{
			ctx.property(STRING_PROPERTY_BASE_TABLE_NAME,baseTableName);
		}

		if (baseColumnName != null)
		{
			ctx.property(STRING_PROPERTY_BASE_COLUMN_NAME,baseColumnName);
		}

		ctx.property(STRING_PROPERTY_SOURCE_NO,sourceNo);
		ctx.property(STRING_PROPERTY_COLUMN_NO,columnNo);
		// The virtual column number is written even when it is still -1, which means it was never
		// set, so restore brings back -1 rather than 0.
		ctx.property(STRING_PROPERTY_V_COLUMN_NO,vColumnNo);
		
		if (collationName != null)
		{
			ctx.property(STRING_PROPERTY_COLLATION_NAME,collationName);
		}
		
		ctx.property(STRING_PROPERTY_COLLATION_WEIGHT,collationWeight);
		
		if (icuEquivalent != null)
		{
			ctx.property(STRING_PROPERTY_ICU_EQUIVALENT, icuEquivalent);
		}
	
		ctx.property(STRING_PROPERTY_IS_CASE_SENSITIVE, isCaseSensitive);
		
		ctx.property(STRING_PROPERTY_MODEL_REFERENCE, mModelReference);
		
		ctx.property(STRING_PROPERTY_IS_REFERENCED, isReferenced);
		ctx.property(STRING_PROPERTY_IS_PARAMETER, isParameter);
		
		ctx.property(STRING_PROPERTY_ADJUST_DATA_TYPE_FROM_RESULT_SET, mAdjustDataTypeFromResultSet);
	}
	
	@Override
	protected void persistElementProperties(XQEPersistContext ctx)
	{
	    super.persistElementProperties(ctx);
		ctx.elementProperty(STRING_PROPERTY_ATTRIBUTES, attributes);
	}
	
	/**
	 * Each known attribute name is matched to its field, and any other name is handed to the
	 * superclass. The casts assume the context returns an Integer for the numbers and a Boolean
	 * for the flags, otherwise a ClassCastException is thrown. The model reference is written on
	 * persist but is not matched here, so it falls through to the superclass.
	 */
	@Override
	protected void restoreAttributeProperty(XQERestoreContext ctx,Attribute att,Element node)
	{
		String name = att.getName();
		
		if ( name.equals(STRING_PROPERTY_CATALOG_NAME) )
		{
			Object val = ctx.attributeValue(att);
			catalogName = (String)val;
		}
		else if ( name.equals(STRING_PROPERTY_SCHEMA_NAME) )
		{
			Object val = ctx.attributeValue(att);
			schemaName = (String)val;
		}
		else if ( name.equals(STRING_PROPERTY_TABLE_NAME) )
		{
			Object val = ctx.attributeValue(att);
			tableName = (String)val;
		}
		else if ( name.equals(STRING_PROPERTY_BASE_TABLE_NAME) )
		{
			Object val = ctx.attributeValue(att);
			baseTableName = (String)val;
		}
		else if ( name.equals(STRING_PROPERTY_BASE_COLUMN_NAME) )
		{
			Object val = ctx.attributeValue(att);
			baseColumnName = (String)val;
		}
		else if ( name.equals(STRING_PROPERTY_SOURCE_NO) )
		{
			Object val = ctx.attributeValue(att);
			sourceNo = ((Integer)val).intValue();
		}
		else if ( name.equals(STRING_PROPERTY_COLUMN_NO) )
		{
			Object val = ctx.attributeValue(att);
			columnNo = ((Integer)val).intValue();
		}
		else if ( name.equals(STRING_PROPERTY_V_COLUMN_NO) )
		{
			Object val = ctx.attributeValue(att);
			vColumnNo = ((Integer)val).intValue();
		}
		else if ( name.equals(STRING_PROPERTY_COLLATION_NAME) )
		{
			Object val = ctx.attributeValue(att);
			collationName = (String)val;
		}
		else if ( name.equals(STRING_PROPERTY_COLLATION_WEIGHT) )
		{
			Object val = ctx.attributeValue(att);
			collationWeight = ((Integer)val).intValue();
		}
		else if ( name.equals(STRING_PROPERTY_ICU_EQUIVALENT) )
		{
			Object val = ctx.attributeValue(att);
			icuEquivalent = (String)val;
		}
		else if ( name.equals(STRING_PROPERTY_IS_CASE_SENSITIVE) )
		{
			Object val = ctx.attributeValue(att);
			isCaseSensitive = ((Boolean)val).booleanValue();
		}
		else if ( name.equals(STRING_PROPERTY_IS_REFERENCED) )
		{
			Object val = ctx.attributeValue(att);
			isReferenced = ((Boolean)val).booleanValue();
		}
		else if ( name.equals(STRING_PROPERTY_IS_PARAMETER) )
		{
			Object val = ctx.attributeValue(att);
			// This assigns the field directly, unlike setIsParameter, so a restored false value
			// really clears the flag.
			isParameter = ((Boolean)val).booleanValue();
		}
		else if ( name.equals(STRING_PROPERTY_ADJUST_DATA_TYPE_FROM_RESULT_SET) )
		{
			Object val = ctx.attributeValue(att);
			mAdjustDataTypeFromResultSet = ((Boolean)val).booleanValue();
		}
		else	
		{
			super.restoreAttributeProperty(ctx,att,node);
		}
	}
	
	
	@Override
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
		// The element is expected to carry a "pname" attribute, and a missing one causes a
		// NullPointerException.
		String pname = node.attributeValue("pname");
		
		if ( pname.equals(STRING_PROPERTY_ATTRIBUTES) )
		{
			Object val = ctx.elementValue(node);
			attributes = (SQLQueryItemList)val;
		}
		else	
		{
			super.restoreElementProperty(ctx,node,inputNode);
		}
	}
}
