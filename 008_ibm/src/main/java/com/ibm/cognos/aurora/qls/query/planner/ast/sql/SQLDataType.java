/*
 * Wraps a data type so it can sit in the SQL tree as an expression and be visited by the emitter.
 * The type is kept as a node property under a private key.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.qls.query.execution.relational.SQLEmitter;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SQLDataType extends SQLExpression {

	private static final String PROP_OBJECT_DATATYPE = "dataType";
	
	@Override
	public int getType() {
		return QueryNodeTypeEnum.SQLDATATYPE;
	}

	@Override
	public void accept(SQLEmitter visitor) {
		visitor.visit(this);
	}
	
	public void setDataType(IDataType dataType) {
		setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
	}
	
	public IDataType getDataType() {
		return (IDataType)getPropertyValue(PROP_OBJECT_DATATYPE);
	}

}
