package com.norbevia.xqe.ast.v5Exp;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/**
 * The V5 bound item reference item represents a reference to a item which is defined in a dimensional query item/relational query item.
 */
public class V5BoundSQLQueryItemReference extends V5BoundMultiPartIdentifier {

	//Node name, DD name in the tree xml
	public static final String NODE_TYPE_NAME ="V5BoundSQLQueryItemReference";
	public static final String PROP_FDS_DATATYPE = "fdsDataType";
	public static final String PROP_OBJECT_DATATYPE = "dataType";
	
	@Override
	public boolean isOfCategory(int cat) {
		if (cat == V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE)
			return true;
		return super.isOfCategory(cat);
	}
	
	@Override
	public int getType() {
		return V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE;
	}	
	
	@Override
	public String getNodeTypeName() {
		return NODE_TYPE_NAME;
	}
		
	@Override
	public String getNativeName() {
		return getIdentifier();
	}
	
	public String getSQLQueryName() {
		// The name parts are expected to be [query name, column name]; fewer than two parts throws
		// ArrayIndexOutOfBoundsException in getColumnName.
		return this.getNameParts()[0];
	}
	
	@Override
	public String getColumnName() {
		return this.getNameParts()[1];
	}
	
	public FDSDataTypeEnum getFDSDataType() {
		FDSDataTypeEnum dataType = (FDSDataTypeEnum)getPropertyValue(PROP_FDS_DATATYPE);
		return dataType;
	}
	
	@Override
	public IDataType getDataType() {
		// The data type is read from the dataType property set by setDataType; the FDS type is
		// kept separately under fdsDataType.
		return (IDataType)getPropertyValue(PROP_OBJECT_DATATYPE);
	}	
	
	
	public void setDataType(IDataType datatype) {
		setPropertyValue(PROP_OBJECT_DATATYPE, datatype);
	}	

}
