/*
 * Represents a row-limiting clause over a single input: child 0 is the limited query and child 1
 * is the literal row count. Whatever the sub-type (TOP, FETCH_FIRST or LIMIT), the capability key
 * and the feature check use the TOP key. The clause goes to the data source only when the input is
 * supported, a TOP pattern exists, and the source's capabilities allow a DISTINCT under the limit,
 * a limit inside a set operation, and a zero limit where those apply. Vectorization follows the
 * input, and the sub-type is persisted by its enum constant name.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;

public class SQLTop extends SQLDataFlowNode {

    public static final String SYNTAX_POSITION_KEY = "clauses.Top.Position";
    public static final String SYNTAX_POSITION_STANDARD = "standard";
    public static final String SYNTAX_POSITION_TOP_DISTINCT = "top.distinct";
    public static final String SYNTAX_POSITION_DISTINCT_TOP = "distinct.top";

    public static final String PROP_ENUM_SUBTYPE = "subType";

    public static enum SubType {
        TOP("clauses.Top"), FETCH_FIRST("clauses.FetchFirst"), LIMIT("clauses.Limit");

        private String key;

        private SubType(String theKey) {
            this.key = theKey;
        }

        public String key() {
            return this.key;
        }
    }

    public static final String SUPPORTS_TOP_DISTINCT = "supports.top.distinct";
    public static final String SUPPORTS_TOP_SET = "supports.top.set";
    public static final String SUPPORTS_TOP_0 = "supports.top.0";

    public static Node jjtCreate(SQLParser p, int jjtid) {
        return create(p, jjtid, SQLNodeTypeEnum.SQLTOP);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCaps) {
        visitor.visit(this, dsCaps);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLTOP;
    }

    public SubType getSubType() {
        return (SubType) getPropertyValue(PROP_ENUM_SUBTYPE);
    }

    public void setSubType(SubType subType) {
        setPropertyValue(PROP_ENUM_SUBTYPE, subType);
    }

    @Override
    public int getNumberColumns() {
        return ((SQLQueryNode) getChild(0)).getNumberColumns();
    }

    public SQLLiteral getLiteralNode() {
        return (SQLLiteral) getChild(1);
    }

    /**
     * API to get filter node under this node
     * 
     * @return IXQEQueryNode
     */

    public IXQEQueryNode getFilterNode() {
        return ((SQLQueryNode) getChild(0)).getFilterNode();
    }

    @Override
    protected String getKey() {
        return SubType.TOP.key();
    }

    /**
     * Each check runs only if all earlier ones passed, so the first check that fails decides the
     * result.
     */
    protected boolean isSupportedImpl(IDataSource dataSource, List<String> ul) {
        boolean result = ((SQLQueryNode) getChild(0)).isSupported(dataSource, ul);
        if (result) {
            result = isFeatureSupported(dataSource);
        }

        // If the child (e.g. distinct) cannot be pulled above then we cannot use the capability
        boolean supportsTopDistinct = dataSource != null && dataSource.getCapabilities().isSupported(SUPPORTS_TOP_DISTINCT);
        if (result && !supportsTopDistinct) {
            IXQEQueryNode child = getChild(0);
            // Query blocks and sorts are skipped through their first child. Example: TOP over a
            // query block over a sort over a DISTINCT is rejected unless supports.top.distinct is
            // declared.
            while (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK || child.getType() == SQLNodeTypeEnum.SQLSORT) {
                child = child.getChild(0);
            }
            result = (child.getType() != SQLNodeTypeEnum.SQLDISTINCT);
        }

        // Verify that we're not in the context of a setOp
        boolean supportsTopSet = dataSource != null && dataSource.getCapabilities().isSupported(SUPPORTS_TOP_SET);

        if (result && !supportsTopSet) {
            // The nearest enclosing query block is taken as the limit's own block. If that block's
            // parent is a set operator, the limit is rejected unless supports.top.set is declared.
            SQLQueryBlock pQueryBlock = (SQLQueryBlock) this.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

            result = !(pQueryBlock.getParent().getType() == SQLNodeTypeEnum.SQLSETOPERATOR);
        }

        if (result) {
            // If no rows are required then that is possible only if TOP 0 is supported
            SQLLiteral top = (SQLLiteral) (getChild(1));
            // A count of zero needs supports.top.0; any other count passes this step.
            if (top.getValue().getInteger() == 0) {
                result = (dataSource != null && dataSource.getCapabilities().isSupported(SUPPORTS_TOP_0));
            }

        }
        return result;
    }

    /**
     * A missing or empty TOP pattern means the source cannot express the clause.
     */
    public boolean isFeatureSupported(IDataSource dataSource) {
        String pattern = dataSource.getCapabilities().getStringValue(SubType.TOP.key(), null);
        return pattern != null && !pattern.isEmpty();
    }

    /**
     * Vectorizable if the child is vectorizable.
     */
    @Override
    public boolean isVectorizable(List<String> unsupportedList) {
        return ((ISQLQueryNode) getChild(0)).isVectorizable(unsupportedList);
    }

    // Persist/Restore
    @Override
    protected boolean isSimpleType(XQEPersistContext ctx, Object value) {
        return super.isSimpleType(ctx, value) || value instanceof SubType;
    }

    @Override
    protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value) {
        // Writes the sub-type by constant name, for example FETCH_FIRST rather than its key. The
        // restore method below matches that same name.
        if (value instanceof SubType) {
            ctx.property(key, ((SubType) value).name(), "sub:");
        } else {
            super.persistAttributeProperty(ctx, key, value);
        }
    }

    @Override
    protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode) {
        // Attributes in the SubType types namespace are matched by constant name and stored under
        // the attribute's name. An unknown name leaves the property unset.
        Namespace ns = att.getNamespace();
        if (ns.getURI().equals("http://developer.norbevia.com/Types/SubType")) {
            for (SubType val : SubType.values())
                if (val.name().equals(att.getValue())) {
                    setPropertyValue(att.getName(), val);
                    return;

                }

        } else
            super.restoreAttributeProperty(ctx, att, inputNode);
    }
}
