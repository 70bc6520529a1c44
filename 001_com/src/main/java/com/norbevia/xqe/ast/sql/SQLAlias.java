package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Represents a named expression used in a selectList. Either through
 * expression AS alias or through rewrite, as in X = (select x as Date),
 * X.date would get converted to Select(date = x)
 */
public class SQLAlias extends SQLExpression {
    public static final String PROP_STRING_NAME = "name";
    public static final String PROP_STRING_ROWSETNAME = "rowsetName";
    public static final String PROP_STRING_COLUMNNAME = "columnName";
    public static final String PROP_STRING_ORIGCOLUMNNAME = "origColumnName";

    public static Node jjtCreate(SQLParser p, int id) {
        // 301028 is the same node type that getType returns; keep the two identical.
        return create(p, id, SQLNodeTypeEnum.SQLALIAS);
    }

    public SQLAlias() {
    }

    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    public void setName(String name) {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    public String getName() {
        return (String) getPropertyValue(PROP_STRING_NAME);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLALIAS;
    }

    /** {@inheritDoc} */
    @Override
    public IDataType getDataType() {
        // The alias has the type of its single aliased expression, child 0.
        return ((IValueExpression) getChild(0)).getDataType();
    }
    
    /**
     * @return the rowsetName for the column.
     */
    public String getRowsetName() {
        return (String) getPropertyValue(PROP_STRING_ROWSETNAME);
    }

    /**
     * @param rowsetName
     *            Sets the rowsetName for this SQLNode
     */
    public void setRowsetName(String rowsetName) {
        setPropertyValue(PROP_STRING_ROWSETNAME, rowsetName);
    }

    /**
     * @return the columnName of the corresponding column.
     */
    public String getColumnName() {
        return (String) getPropertyValue(PROP_STRING_COLUMNNAME);
    }

    /**
     * @param columnName
     *            Sets the columnName for this SQLNode
     */
    public void setColumnName(String columnName) {
        setPropertyValue(PROP_STRING_COLUMNNAME, columnName);
    }

    /**
     * Column name may get replaced by something with special symbols when it
     * is converted to aggregate of whatever datasource construct. Save the original
     * so that querying the column by name works.
     *
     * @return the columnName of the original column.
     */
    public String getOrigColumnName() {
        return (String) getPropertyValue(PROP_STRING_ORIGCOLUMNNAME);
    }

    /**
     * @param origColumnName
     *            Sets the original columnName for this SQLNode
     */
    public void setOrigColumnName(String origColumnName) {
        setPropertyValue(PROP_STRING_ORIGCOLUMNNAME, origColumnName);
    }
    
    @Override
    public String toString() {
        // May return null when no name is set.
        return getName();
    }

    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        if (this == node) {
            return true;
        }

        // The type check makes the cast safe; any other node type is never equal.
        if (node.getType() == getType()) {
            SQLAlias alias = (SQLAlias) node;
            // Throws NullPointerException if this alias has no name set.
            if (getName().equals(alias.getName())) {
                // Only the name and the aliased expression are compared; rowset and column names
                // are ignored.
                return getChild(0).isSameExpression(node.getChild(0), compareCalcDefiniton);
            }
        }
        return false;
    }
}
