/*
 * Parse-tree node for the NULLIF function, whose first two children are its operands. It reports
 * whether a data source takes NULLIF natively through the "expressions.NullIf" capability, and
 * whether it counts as convertible when searched CASE and IS NULL are supported. It also reports
 * whether the vectorized engine can run it. If so, getVectorClass builds a class name from the
 * operands' type names and looks it up in a fixed table.
 */
package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.character.XVectorStringColumnNullIfStringScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorDecimalColumnNullIfDecimalScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorDoubleColumnNullIfDoubleScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorDoubleColumnNullIfLongScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorIntervalColumnNullIfIntervalScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorLongColumnNullIfDoubleScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorLongColumnNullIfLongScalar;
import com.norbevia.xqe.runtree.relational.vectorization.expressions.generated.XVectorTimestampColumnNullIfTimestampScalar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLNullIf extends SQLAbstractFunction {

    private static final String FUNCTION_NAME = "NullIf";
    private static final String CAPABILITY_KEY = "expressions." + FUNCTION_NAME;

    public static Node jjtCreate(SQLParser p, int i) {
        return create(p, i, SQLNodeTypeEnum.SQLNULLIF);
    }

    public void accept(SQLQueryNodeVisitor visitor,
            IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    public int getType() {
        return SQLNodeTypeEnum.SQLNULLIF;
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
     * True only when the source's string under CAPABILITY_KEY is present and non-empty. Its
     * content is not otherwise examined, so any non-empty value counts as support. Being static,
     * this can be asked without a node.
     */
    public static boolean isFeatureSupported(IDataSourceCapabilities capabilities) {
        String exp = capabilities.getStringValue(CAPABILITY_KEY, null);

        if (null == exp || 0 >= exp.length())
            return false;
        
        return true;
    }
    
    @Override
    public boolean isProjectable()
    {
        return true;
    }

    /**
     * Does not read the NULLIF capability at all. It needs both searched CASE and IS NULL support,
     * and the IS NULL check is skipped when CASE is unsupported.
     */
    @Override
    public boolean isConvertible(IDataSourceCapabilities capabilities) {
        return SQLSearchedCase.isFeatureSupported(capabilities)
                && SQLIsNull.isFeatureSupported(capabilities);
    }

    @Override
    public boolean isNullable() {
        return true;
    }
    
    /**
     * Casts both children to SQLQueryNode, so another child type throws ClassCastException. Only
     * NULLIF(non-literal, literal) passes: NULLIF(col, 0) passes when col vectorizes, while
     * NULLIF(0, col) or NULLIF(col, col2) fails. The first operand's own check runs first and may
     * add its own reasons to ul.
     */
    @Override
    public boolean isVectorizable(List<String> ul) {
        SQLQueryNode s0 = (SQLQueryNode) getChild(0);
        SQLQueryNode s1 = (SQLQueryNode) getChild(1);
        final boolean rV = s0.isVectorizable(ul)
                && s0.getType() != SQLNodeTypeEnum.SQLLITERAL
                && s1.getType() == SQLNodeTypeEnum.SQLLITERAL;
        // The NULLIF reason is added on any failure, even after the first operand has already
        // recorded its own.
        if (!rV) {
            addUnsupportedReasonForVQE(ul, "Unsupported NULLIF function, only NULLIF(non-literal, literal)" +
                    "is supported");
        }
        return rV;
    }

    /**
     * Eight column/scalar pairings. Keys must match exactly the name built in getVectorClass,
     * because this map is the only link from that name to a class.
     */
    private static final Map<String, Class<?>> VECTOR_CLASS_MAP = new HashMap<>();

    static {
        VECTOR_CLASS_MAP.put("XVectorLongColumnNullIfLongScalar", XVectorLongColumnNullIfLongScalar.class);
        VECTOR_CLASS_MAP.put("XVectorLongColumnNullIfDoubleScalar", XVectorLongColumnNullIfDoubleScalar.class);
        VECTOR_CLASS_MAP.put("XVectorDecimalColumnNullIfDecimalScalar", XVectorDecimalColumnNullIfDecimalScalar.class);
        VECTOR_CLASS_MAP.put("XVectorDoubleColumnNullIfDoubleScalar", XVectorDoubleColumnNullIfDoubleScalar.class);
        VECTOR_CLASS_MAP.put("XVectorDoubleColumnNullIfLongScalar", XVectorDoubleColumnNullIfLongScalar.class);
        VECTOR_CLASS_MAP.put("XVectorStringColumnNullIfStringScalar", XVectorStringColumnNullIfStringScalar.class);
        VECTOR_CLASS_MAP.put("XVectorTimestampColumnNullIfTimestampScalar", XVectorTimestampColumnNullIfTimestampScalar.class);
        VECTOR_CLASS_MAP.put("XVectorIntervalColumnNullIfIntervalScalar", XVectorIntervalColumnNullIfIntervalScalar.class);
    }
    @Override
    public Class<?> getVectorClass() {
        IValueExpression left = (IValueExpression) getChild(0);
        IValueExpression right = (IValueExpression) getChild(1);
        // If getTypeName gave "Long" for the left child and "Double" for the right, the name is
        // "XVectorLongColumnNullIfDoubleScalar" and that class is returned. A pairing with no
        // entry, such as Decimal with Long, returns null.
        String name = String.format("XVector%sColumnNullIf%sScalar",
                getTypeName(left), getTypeName(right));

        return VECTOR_CLASS_MAP.get(name);
    }

}
