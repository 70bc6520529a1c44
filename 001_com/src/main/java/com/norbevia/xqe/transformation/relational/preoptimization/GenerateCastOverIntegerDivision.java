/*
 * Rewrites query trees so that a data source that does integer division returns fractional results
 * for divisions and averages. passesNodeCondition selects a node only when three things hold: it
 * sits in a foreign query block, that block's data source declares "supports.integerDivision" as
 * "true", and the node is either a divide with two whole-number operands or an AVG over a
 * whole-number argument. apply then wraps child 0 of the selected node in a cast to DOUBLE or
 * FLOAT. The constructor limits the rule to pass 12 and to value-expression and aggregate nodes.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * GenerateCastOverIntegerDivision is a transformation class that casts the dividend of a division
 * or average to a floating point type when the data source would otherwise do integer arithmetic.
 * 
 */
public final class GenerateCastOverIntegerDivision extends Transformation {
    /**
     * Capability values are compared as strings. FALSE is the default for a missing key, so a data
     * source that does not declare the capability is never rewritten.
     */
    public static final String FALSE = "false";
    public static final String TRUE = "true";
    
    /**
     * GenerateCastOverIntegerDivision transformation constructor. Initializes the node types handled by this transformation.
     */
    
    @SuppressWarnings("synthetic-access")
    public GenerateCastOverIntegerDivision() {
        mName = "Generate Cast Node Over Integer Division.";
        mPassNumbers = new int[] { 12 };
        // These types are only a first filter. The narrowing to divide and AVG subtypes happens in
        // passesNodeCondition.
        mTypes = new int[] { SQLNodeTypeEnum.SQLVALUEEXPRESSION, SQLNodeTypeEnum.SQLAGGREGATE };
    }

    /**
     * Inserts a cast to a floating point type over the dividend.
     * @param node - the division or average node
     * @param environment - the planning environment        
     */    
    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {
        IXQENodeFactory factory = environment.getNodeFactory();
        SQLCast castNode = (SQLCast)factory.createNode(SQLNodeTypeEnum.SQLCAST);
        // Only child 0 is cast: the dividend of a divide, or the argument of an AVG. The divisor
        // keeps its original type.
        SQLQueryNode dividend =  (SQLQueryNode)node.getChild(0);
        SQLDataType dType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        IDataType dividendDataType = dividend.getDataType();
        // A LONG dividend, or an exact numeric that is not an integer type, gets DOUBLE. Anything
        // else, such as a plain integer, gets FLOAT.
        if (dividendDataType.equals(LongType.LONGTYPE) || 
                (dividendDataType.isExactNumeric() && !dividendDataType.isInteger())) {
            dType.setDataType(DoubleType.DOUBLETYPE);
        } else {
            dType.setDataType(FloatType.FLOATTYPE);
        }
        // insertParent puts the cast between the node and its dividend. The data type node is
        // added only after that, so it follows the dividend under the cast.
        dividend.insertParent(castNode);
        castNode.addChild(dType);
    }
    
    
    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        SQLQueryNode qNode = (SQLQueryNode)node;
        boolean status = false;
        SQLQueryBlock qBlock = (SQLQueryBlock)qNode.getAncestorOfType(
                SQLNodeTypeEnum.SQLQUERYBLOCK);
        // If there is no enclosing query block, or the block is not foreign, the method returns
        // false without writing a trace.
        if (qBlock != null && qBlock.isForeign()) {
            IDataSource dataSource = qBlock.getDataSource();
            if (dataSource != null) {
                IDataSourceCapabilities capabilities = dataSource.getCapabilities();                
                if (capabilities.getStringValue("supports.integerDivision", FALSE).equals(TRUE)) {
                    if (qNode.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION && ((SQLValueExpression)qNode).
                            getSubType() == SQLValueExpression.SubType.DIVIDE) {
                        IDataType dividendDataType = ((SQLQueryNode)qNode.getChild(0)).getDataType();
                        IDataType divisorDataType = ((SQLQueryNode)qNode.getChild(1)).getDataType();
                        // An operand counts as whole-number when its type is integer, or when it
                        // is exact numeric with no scale. A scaled decimal on either side keeps
                        // status false, because such a division already yields fractions.
                        boolean dividentMatters = dividendDataType.isInteger() || (dividendDataType.isExactNumeric() &&
                                !dividendDataType.hasScale());
                        boolean divisorMatters = divisorDataType.isInteger() || (divisorDataType.isExactNumeric() &&
                                !divisorDataType.hasScale());
                       status = dividentMatters && divisorMatters;
                       
                    } else if (qNode.getType() == SQLNodeTypeEnum.SQLAGGREGATE && ((SQLAggregate)qNode).
                            getSubType() == SQLAggregate.SubType.AVG) {
                        // An AVG has no divisor child, so only its argument decides.
                        IDataType dividendDataType = ((SQLQueryNode)qNode.getChild(0)).getDataType();
                        status = dividendDataType.isInteger() || (dividendDataType.isExactNumeric() &&
                                !dividendDataType.hasScale());
                    }
                }
                
                // Once a data source is found, a trace entry is written for every checked node.
                // This includes nodes that are neither divides nor AVGs, which get the negative
                // message.
                if (status) {
                    traceQueryCondition(status, "Dividend and divisor are causing integer arithmetic.", trace);
                }
                else {
                    traceQueryCondition(status, "Dividend and divisor are not causing integer arithmetic.", trace);
                }                
            }
        }               
        return status;
    }
}
