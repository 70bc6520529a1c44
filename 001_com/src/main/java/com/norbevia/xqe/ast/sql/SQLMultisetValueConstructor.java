package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

/**
 * Multiset constructor node; its query item list and type come from its first child.
 */
public class SQLMultisetValueConstructor extends SQLDataFlowNode {
	private static final String CAPABILITIES_KEY = "constructors.Multiset";

	/**
	 * Create a node using the JavaCC parser.
	 * This method is never used explicitly anywhere.
	 * It's used by a generated file by JavaCC. 
	 * It is listed here to remind developers to never remove the method from the
	 * AST nodes.
	 */
	public static Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLMULTISETVALUECONSTRUCTOR);
	}
	
	@Override
	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
		visitor.visit(this, capabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLMULTISETVALUECONSTRUCTOR;
	}

	@Override
	public SQLQueryItemList getQueryItemList() {
		return ((SQLQueryNode)getChild(0)).getQueryItemList();
	}

	@Override
	protected String getKey() {
		return CAPABILITIES_KEY;
	}
	
	public static boolean isFeatureSupported(IDataSourceCapabilities capabilities) {
		String pattern = capabilities.getStringValue(CAPABILITIES_KEY, null);
		// The feature counts as supported only when the capability holds a non-empty pattern
		// string.
		if (pattern == null || pattern.length() == 0) {
			pattern = null;
		}
		
		return (pattern != null);
	}
	
	@Override
	public IDataType getDataType() {
	    // Without a query item list, a multiset type with no element type is returned.
	    SQLQueryItemList qItemList = getQueryItemList();
	    if (qItemList == null) {
	    	return (IDataType)DataTypeFactory.getMultisetType();
	    }
	    return (IDataType)DataTypeFactory.getMultisetType(qItemList.getDataType());
	}
}
