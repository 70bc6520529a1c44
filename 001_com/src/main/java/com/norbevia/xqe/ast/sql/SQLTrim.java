/*
 * Represents a TRIM call whose trim specification (TRAILING, LEADING or BOTH) is stored as a node
 * property. The specification selects the capability prefix used to find the data source pattern
 * and takes part in expression equality. It does not change the function name, which is always
 * Trim. Vectorized execution uses XVectorTrim when every child is vectorizable.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorTrim;

import java.util.List;

public class SQLTrim extends SQLAbstractFunction {
    public static final String DEFAULT_TRIM_CHAR = " ";

    private static final String FUNCTION_NAME = "Trim";

    public static final String PROP_OBJECT_TRIM_SPEC = "trimSpec";

    /**
     * Each spec has a fixed integer code (1, 2 or 3) exposed through value(), and a key used in
     * the capability prefix.
     */
    public static enum TrimSpec {
        TRAILING("TRAILING", 1), LEADING("LEADING", 2), BOTH("BOTH", 3);

        private String key;
        private int value;

        private TrimSpec(String theKey, int theValue) {
            this.key = theKey;
            this.value = theValue;
        }

        String key() {
            return this.key;
        }

        public int value() {
            return this.value;
        }
    }

    public static Node jjtCreate(SQLParser p, int jjtid) {
        return create(p, jjtid, SQLNodeTypeEnum.SQLTRIM);
    }

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities dsCaps) {
        visitor.visit(this, dsCaps);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLTRIM;
    }

    @Override
    public String getFunctionName() {
        return FUNCTION_NAME;
    }

    public void setTrimSpec(TrimSpec trimSpec) {
        setPropertyValue(PROP_OBJECT_TRIM_SPEC, trimSpec);
    }

    public TrimSpec getTrimSpec() {
        return (TrimSpec) getPropertyValue(PROP_OBJECT_TRIM_SPEC);
    }

    public boolean isProjectable() {
        return true;
    }

    /**
     * Example: LEADING gives expressions.Trim.LEADING. A trim spec must be set before a pattern is
     * looked up.
     */
    @Override
    protected String getCapabilityPrefix() {
        return "expressions.Trim." + getTrimSpec().key();
    }

    @Override
    public String getPattern(IDataSourceCapabilities dsCaps) {
        return super.getOverloadedPattern(dsCaps);
    }

    /**
     * Override to add comparing Trim Spec
     */
    public boolean isSameExpression(IXQEQueryNode node, boolean compareCalcDefiniton) {
        boolean result = super.isSameExpression(node, compareCalcDefiniton);
        if (result) {
            result = this.getTrimSpec() == ((SQLTrim) node).getTrimSpec();
        }
        return result;
    }

    /**
     * Check sub trees for vectorizable nodes.
     */
    @Override
    public boolean isVectorizable(List<String> ul) {
        boolean vectorizable = true;
        for (int i = 0; i < this.getNumberChildren() && vectorizable; i++) {
            vectorizable = ((ISQLQueryNode) getChild(i)).isVectorizable(ul);
        }

        return vectorizable;
    }

    @Override
    public Class<?> getVectorClass() {
        return XVectorTrim.class;
    }
}
