/*
 * Holds the sort keys of an ORDER BY as children, in the order they were added. The addSortKey
 * overloads build each key from a column number or from an existing field reference. The support
 * check needs at least one ORDER BY syntax. When the source does not allow expressions in ORDER
 * BY, it also needs every key's null ordering to be expressible through both the plain and the
 * window-specification checks.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

import java.util.List;

public class SQLSortKeyList extends SQLExpression {

	public static Node jjtCreate(SQLParser p, int theId) {
		return create(p, theId, SQLNodeTypeEnum.SQLSORTKEYLIST);
	}

	public void accept(SQLQueryNodeVisitor theVisitor, IDataSourceCapabilities theCapabilities) {
		theVisitor.visit(this, theCapabilities);
	}

	public int getType() {
		return SQLNodeTypeEnum.SQLSORTKEYLIST;
	}
	
	/**
	 * Builds a field reference to virtual column columnNo in context 0 and source 0 with the given
	 * type, then wraps it through the other overload.
	 */
	public void addSortKey(XQENodeFactory nodeFactory, int columnNo, IDataType dataType, boolean isAscending, SQLSortKey.NullOrdering nullOrder){
		SQLFid fid = (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
		fid.setContextNo(0);
		fid.setSourceNo(0);
		fid.setVirtualColumnNo(columnNo);
		fid.setDataType(dataType);
        
		addSortKey(nodeFactory, fid, isAscending, nullOrder);
	}
    
    /**
     * Creates the key, sets its direction and null ordering, attaches the field as its only child,
     * and appends the key at the end of the list.
     */
    public void addSortKey(XQENodeFactory nodeFactory,SQLFid fid, boolean isAscending, SQLSortKey.NullOrdering nullOrder){
        SQLSortKey sortKey = (SQLSortKey)nodeFactory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
        sortKey.setAscending(isAscending);
        sortKey.setNullOrder(nullOrder);
        sortKey.addChild(fid);
        this.addChild(sortKey);
    }

	@Override
	public IDataType getDataType() {
		// Reports the first key's type, so the list must already hold at least one key.
		SQLQueryNode child = (SQLQueryNode)this.getChild(0);
		return child.getDataType();
	}
	
	@Override
    protected boolean isSupportedImpl(IDataSource theDataSource, List<String> theUnsupportedReasons) {
        boolean result = super.isSupportedImpl(theDataSource, theUnsupportedReasons);
        IDataSourceCapabilities capabilities = theDataSource.getCapabilities();
        
        if (result) {
            //  Check for support of Order By Name, Order By Alias or Order By Ordinal.
            result = capabilities.getBooleanValue("supports.orderByName") || capabilities.getBooleanValue("supports.orderByAlias") || capabilities.getBooleanValue("supports.orderByOrdinal");
            if (!result) {
                addUnsupportedReason(theUnsupportedReasons, "No order by syntax available", this);
            }
        }
        // Without expression support in ORDER BY, the request fails if any key fails either the
        // plain or the window-specification null-ordering check. This test is reached only when
        // the syntax check passed.
        if (result && !capabilities.getBooleanValue("supports.expressionsInOrderBy") && (containNotSupportedNullOrdering(theDataSource) || containNotSupportedNullOrderingInWindowSpecification(theDataSource))) {
            result = false;
            addUnsupportedReason(theUnsupportedReasons, "Nulls ordering can not be converted to case expression", this);
        }
        return result;
    }

	public boolean containNotSupportedNullOrdering(IDataSource theDataSource) {
		// Returns true at the first key whose null ordering is unsupported; an empty list returns
		// false.
		for (int i = 0; i < this.getNumberChildren(); i++) {
			SQLSortKey sortNode = (SQLSortKey)this.getChild(i);
			if(!sortNode.isNullOrderingSupported(theDataSource)){
				return true;
			}
		}
		return false;
	}
    
    public boolean containNotSupportedNullOrderingInWindowSpecification(IDataSource theDataSource) {
        // The same scan as above, using the window-specification check on each key.
        for (int i = 0; i < this.getNumberChildren(); i++) {
            SQLSortKey sortNode = (SQLSortKey)this.getChild(i);
            if(!sortNode.isNullOrderingSupportedInWindowSpecification(theDataSource)){
                return true;
            }
        }
        return false;
    }
}
