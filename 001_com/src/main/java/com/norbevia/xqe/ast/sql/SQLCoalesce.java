/*
 * Models a COALESCE call whose single child is an SQLValueList holding the argument expressions.
 * The parameter count and types are read from that list rather than from the node's own children.
 * Nullability and vectorization are derived from the arguments, and convertibility from the data
 * source's capabilities.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.XVectorCoalesce;

import java.util.List;

/**
 * Represents a Coalesce call expression.
 * <p>
 * Child(0) - SQLValueList List of expressions for Coalesce
 * </p>
 */
public class SQLCoalesce extends SQLAbstractFunction {
    private static final String FUNCTION_NAME = "Coalesce"; //$NON-NLS-1$
    private static final String CAPABILITY_KEY = "expressions.Coalesce"; //$NON-NLS-1$

    public static Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLCOALESCE);
    }

    public void accept(SQLQueryNodeVisitor visitor,
            IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLCOALESCE;
    }

    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    @Override
    protected String getKey() {
        return CAPABILITY_KEY;
    }

    /**
     * Counts the value list's children; for example, COALESCE(a, b, c) gives 3.
     */
    public int getNumberParameters() {
        return getChild(0).getNumberChildren();
    }

    public IDataType[] getParameterTypes() {
        return ((SQLValueList) getChild(0)).getParameterTypes();
    }

    /**
     * Supported only when the data source gives a non-empty string for expressions.Coalesce. A
     * missing key yields the null default and so false.
     */
    public static boolean isFeatureSupported(
            IDataSourceCapabilities capabilities) {
        String pattern = capabilities.getStringValue(CAPABILITY_KEY, null);
        return pattern != null && pattern.length() > 0;
    }

    public boolean isProjectable() {
        return true;
    }
    
    /**
     * Convertible only when the data source supports both searched CASE and IS NULL.
     */
    @Override
    public boolean isConvertible(IDataSourceCapabilities capabilities) {
        return SQLSearchedCase.isFeatureSupported(capabilities)
                && SQLIsNull.isFeatureSupported(capabilities);
    }

    /**
     * One non-nullable argument makes the whole result non-null, so this returns false at the
     * first such argument. An empty list returns true.
     */
    @Override
    public boolean isNullable() {
        for (IXQEQueryNode node : getChild(0).getChildren()) {
            SQLQueryNode expr = (SQLQueryNode) node;
            if (!expr.isNullable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Arguments are checked in order, and the first literal or non-vectorizable one ends the
     * check. A literal gets its reason added here, while other failures leave the reasons to the
     * argument itself.
     */
    @Override
    public boolean isVectorizable(final List<String> reasons) {
        for (IXQEQueryNode node : getChild(0).getChildren()) {
            if (node.getType() == SQLNodeTypeEnum.SQLLITERAL) {
                addUnsupportedReasonForVQE(reasons, "Unsupported COALESCE: contains literal expression");
                return false;
            } else if (!((ISQLQueryNode)node).isVectorizable(reasons)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Class<?> getVectorClass() {
        return XVectorCoalesce.class;
    }
}
