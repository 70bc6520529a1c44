/*
 * Represents a row value such as (a, b) whose children are the column expressions. Column count,
 * query items and the row data type are all built from the children, in order, on each call.
 * Support needs the general row-constructor capability, then a capability for the parent operator
 * (comparison, BETWEEN, IN, simple CASE or IS DISTINCT FROM), and then the inherited check.
 * Vectorization accepts only a table value constructor or IN parent, with every child
 * vectorizable.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

public class SQLRowValueConstructor extends SQLExpression {

	public static Node jjtCreate(SQLParser p, int id) {
		return create(p, id, SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
	}

	@Override
	public void accept(SQLQueryNodeVisitor visitor,
			IDataSourceCapabilities dsCapabilities) {
		visitor.visit(this, dsCapabilities);
	}

	@Override
	public int getType() {
		return SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR;
	}

	@Override
	public SQLQueryItemList getQueryItemList() {
		// one query item per child expression of the row
		int nChildren = getNumberChildren();

		// A new list is built on every call; item i takes child i's data type and nullability and
		// virtual column number i, so (x, y) yields items at positions 0 and 1.
		SQLQueryItemList qItems = new SQLQueryItemList(nChildren);
		for (int i = 0; i < nChildren; i++) {
			SQLQueryNode child = (SQLQueryNode) getChild(i);

			IDataType dataType = child.getDataType();

			SQLQueryItem qItem = new SQLQueryItem(dataType, i);
			qItem.setNullable(child.isNullable());
			qItem.setVirtualColumnNo(i);

			qItems.add(qItem);

		}

		return qItems;
	}

	@Override
	public IDataType getDataType() {
		// Each child must be an IValueExpression, and the row type lists the child types in child
		// order.
		IXQEQueryNode[] children = this.getChildren();
		IDataType[] columnTypes = new IDataType[children.length];
		for (int i = 0; i < children.length; i++) {
			columnTypes[i] = ((IValueExpression) children[i]).getDataType();

		}
		return DataTypeFactory.getRowType(columnTypes);
	}

	@Override
	public int getNumberColumns() {
		return getNumberChildren();
	}

	@Override
	protected boolean isSupportedImpl(IDataSource dataSource,
			List<String> unsupportedReasons) {
		IDataSourceCapabilities context = dataSource.getCapabilities();
		// When the general capability is false, the parent-specific checks are skipped.
		boolean isSupported = context.getBooleanValue(getKey());
		if (!isSupported) {
			addUnsupportedReason(unsupportedReasons, "Unsupported " + getKey(),
					this);
			return isSupported;
		}
		// support also depends on the operator the row appears in
		switch (getParent().getType()) {
		case SQLNodeTypeEnum.SQLCOMPARISON:
			isSupported = context
					.getBooleanValue("constructors.row.comparison");
			break;
		case SQLNodeTypeEnum.SQLBETWEEN:
			isSupported = context
					.getBooleanValue("constructors.row.between");
			break;
		case SQLNodeTypeEnum.SQLIN:
			isSupported = context
					.getBooleanValue("constructors.row.in");
			break;
		case SQLNodeTypeEnum.SQLSIMPLECASE:
			isSupported = context
					.getBooleanValue("constructors.row.simpleCase");
			break;
		case SQLNodeTypeEnum.SQLISDISTINCTFROM:
			isSupported = context
					.getBooleanValue("constructors.row.isDistinctFrom");
			break;
		default:
			break;
		}
		return isSupported && super.isSupportedImpl(dataSource, unsupportedReasons);
	}

	@Override
	protected String getKey() {
		return "constructors.row";
	}

	@Override
    public boolean isVectorizable(List<String> reasons) {
        // The parent check runs first; a rejected parent records a reason, and the child loop then
        // does not run because vectorizable is already false.
        boolean vectorizable = (getParent().getType() == SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR) ||
                (getParent().getType() == SQLNodeTypeEnum.SQLIN);
        if (!vectorizable) {
        	addUnsupportedReasonForVQE(reasons, "Unsupported parent of Row Value Constructor: " + getParent().getNodeTypeName());
        }
        // Stops at the first child that is not vectorizable, so later children add no reasons.
        for (int i = 0; i < getNumberChildren() && vectorizable; i++) {
            ISQLQueryNode child = (ISQLQueryNode) this.getChild(i);
            vectorizable = child.isVectorizable(reasons);
        }
        return vectorizable;
    }
}
