/*
 * Represents a table value constructor whose children are its rows, each a query node with its own
 * query items. When no query item list has been stored, the column types are derived by combining
 * each later row's items with the first row's, position by position. The column count comes from
 * the first row, and the row estimate equals the number of rows. Vectorization needs every row to
 * be vectorizable.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.List;

public class SQLTableValueConstructor extends SQLDataFlowNode {
    public static final String PROP_OBJECT_QUERYITEMS = "queryItems";
    public static final String PROP_CREATED_FOR_FJO = "createdForFilterJoinOptimization";

    public static Node jjtCreate(SQLParser p, int jjtid) {
        return create(p, jjtid, SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCaps) {
        visitor.visit(this, dsCaps);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR;
    }

    @Override
    public SQLQueryItemList getQueryItemList() {
        SQLQueryItemList qItems = (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERYITEMS);
        // The derived list is not stored, so this runs on every call until setQueryItemList is
        // used. Every row must have at least as many items as the first row, and at least one row
        // must exist.
        if (qItems == null) {
            // Return a query item list with the common types casted to appropriate datatype
            qItems = ((SQLQueryNode) getChild(0)).getQueryItemList();
            for (int i = 1; i < getNumberChildren(); i++) {
                SQLQueryItemList qItems2 = ((SQLQueryNode) getChild(i)).getQueryItemList();
                int j = 0;
                for (SQLQueryItem qItem : qItems) {
                    // Example: if row one has a non-nullable column and row two has a nullable
                    // column of another type, the column becomes nullable and takes the type that
                    // DataTypeComparator finds compatible with both.
                    SQLQueryItem qItem2 = qItems2.get(j++);
                    // The compatible data type of the rows becomes the column's data type.
                    IDataType dataType1 = qItem.getDataType();
                    IDataType dataType2 = qItem2.getDataType();
                    IDataType dataType = DataTypeComparator.getCompatibleType(dataType1, dataType2);
                    qItem.setDataType(dataType);
                    // If any of the column of the row is nullable, mark the whole column as
                    // nullable
                    qItem.setNullable(qItem.isNullable() || qItem2.isNullable());
                }
            }
        }
        return qItems;
    }

    @Override
    public void setQueryItemList(SQLQueryItemList qItemList) {
        setPropertyValue(PROP_OBJECT_QUERYITEMS, qItemList);
    }

    @Override
    public int getNumberColumns() {
        return ((SQLQueryNode) getChild(0)).getNumberColumns();
    }

    @Override
    protected String getKey() {
        return "constructors.table";
    }

    @Override
    public double getCardinality() {
        // The estimate is the row count; for example, three rows give 3.
        return this.getNumberChildren();
    }

    /**
     * If all children are vectorizable, result is vectorizable.
     */
    @Override
    public boolean isVectorizable(List<String> ul) {
        boolean vectorizable = true;

        // Stops at the first row that is not vectorizable, so later rows add no reasons to ul.
        for (int i = 0; i < getNumberChildren() && vectorizable; i++) {
            vectorizable = ((ISQLQueryNode) getChild(i)).isVectorizable(ul);
        }
        return vectorizable;
    }
}
