/*
 * Represents a column reference whose data type, pseudo-column flag and original table name are
 * held in the node's property map. Renaming cuts the identifier chain down to the single new name.
 * Two columns count as the same expression when their names and table names match.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

/**
 * AST node representing a column.
 */
public class SQLColumn extends SQLIdentifier {
    public static final String PROP_OBJECT_DATATYPE = "dataType";
    public static final String PROP_ORIGINAL_TABLE_NAME = "orginalTableName";
    public static final String PROP_BOOLEAN_ISPSEUDOCOLUMN = "isPseudoColumn";

    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLCOLUMN);
    }

    public void accept(SQLQueryNodeVisitor visitor,
            IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLCOLUMN;
    }

    public IDataType getDataType() {
        return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
    }

    public void setDataType(IDataType dataType) {
        setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
    }

    /**
     * Replaces the whole identifier chain with a one-element array, so any qualifying parts set
     * earlier are dropped.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        // Keep the identifier chain in step with the column name
        super.setIdentifierChain(new String[]{name});
    }

    public boolean isPseudoColumn() {
        // The reference comparison works because setIsPseudoColumn autoboxes through
        // Boolean.valueOf, which returns the shared Boolean.TRUE. An unset property gives null and
        // so false.
        return ((Boolean)getPropertyValue(PROP_BOOLEAN_ISPSEUDOCOLUMN)) == Boolean.TRUE;
    }

    public void setIsPseudoColumn(boolean isPseudoColumn) {
        setPropertyValue(PROP_BOOLEAN_ISPSEUDOCOLUMN, isPseudoColumn);
    }

    /**
     * Returns -1 whatever the column's state.
     */
    @Override
    public int isValidPlannedQuery() {
        return -1;
    }

    /**
     * compareCalcDefiniton is not used. Names must match exactly, and the table names must be both
     * null or equal; for example, column a of table T compared with an unqualified a gives false.
     */
    @Override
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        if (this == node) {
            return true;
        }

        if (node instanceof SQLColumn) {
            SQLColumn column = (SQLColumn) node;
            if (this.getName().equals(column.getName())) {
                String thisTableName = this.getTableName();
                String columnTableName = column.getTableName();
                if (thisTableName == null && columnTableName == null) {
                    return true;
                }
                if (thisTableName != null && columnTableName != null &&
                    thisTableName.equals(columnTableName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Falls back to the current table name when no original name was stored.
     */
    public String getOriginalTableName() {
        String origName = (String) getPropertyValue(PROP_ORIGINAL_TABLE_NAME);
        if (origName != null) {
            return origName;
        }
        return getTableName();
    }
}
