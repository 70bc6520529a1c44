package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

/**
 * Node holding raw native SQL text; its data type is always variant, and it is always supported
 * but never executed locally.
 */
public class SQLNativeSQLValueExpression extends SQLAbstractFunction {

	public static final String PROP_STRING_NATIVESQL = "nativesql";

	/**
	 * Create a node using the JavaCC parser.
	 * This method is never used explicitly anywhere.
	 * It's used by a generated file by JavaCC. 
	 * It is listed here to remind developers to never remove the method from the
	 * AST nodes.
	 */
	public static Node jjtCreate(SQLParser p, int id) {
		
		return create(p, id, SQLNodeTypeEnum.SQLNATIVESQLVALUEEXPRESSION);
	}
	
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	@Override
	public IDataType getDataType() {
		return DataTypeFactory.getVariantType();
	}

	@Override
	public boolean isSupportedImpl(IDataSource dataSource, List<String> reasons) {
		return true;
	}
	
	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLNATIVESQLVALUEEXPRESSION;
	}

	public String getSqlString() {
		return (String) getPropertyValue(PROP_STRING_NATIVESQL);
	}

	public void setSqlString(String aSqlString) {
		setPropertyValue(PROP_STRING_NATIVESQL, aSqlString);
	}

	@Override
	public boolean isProjectable() {
		return true;
	}
	
	@Override
	public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
		boolean same = false;
		// compare the native SQL text, ignoring case
		if (this == node) {
			same = true;
		} else if (getType() == node.getType()) {
			String nativeSql = ((SQLNativeSQLValueExpression)node).getSqlString();
			int result = nativeSql.compareToIgnoreCase(this.getSqlString());
			if (result != 0) {
				return false;
			}
			same = true;
		}
		return same;
	}
	
	@Override
	public boolean isExecutable(boolean localProcessing) {
		return false;
	}
	

}
