/*
 * Inserts an optional CAST to DOUBLE above the dividend of a division, or above the argument of
 * AVG, when the operands are exact numeric and the enclosing query block reads a relational data
 * source. The ExactNumericDivision governor decides the outcome. CAST_TO_DOUBLE always casts,
 * CAST_TO_DOUBLE_CONDITIONAL skips a dividend that is already a cast, and DO_NOT_ADJUST never
 * casts. optionalCastIsNeeded and doTransformation are public statics, and doTransformation
 * expects a node that optionalCastIsNeeded has accepted. Runs bottom-up in pass 0 on value
 * expressions and aggregates.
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
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class GenerateCastOverExactNumericDivision 
extends RQETransformation 
{
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public GenerateCastOverExactNumericDivision()
    {
        mName  = "Generate a cast to double over Exact Numeric Division.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLVALUEEXPRESSION, SQLNodeTypeEnum.SQLAGGREGATE };
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;        
    }
      
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        doTransformation( node, environment);
    }
    
    public static void doTransformation(IXQEQueryNode node, IPlanningEnvironment environment){
        IXQENodeFactory factory = environment.getNodeFactory();
        // Child 0 is the dividend of a division or the argument of AVG; both cases are rewritten
        // the same way.
        SQLQueryNode dividend = (SQLQueryNode)node.getChild(0);
        SQLCast castNode = (SQLCast) factory.createNode(SQLNodeTypeEnum.SQLCAST);
        SQLDataType dType = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
        dType.setDataType(DoubleType.DOUBLETYPE);
        // insertParent runs first and addChild runs after it, so inside the cast the DOUBLE type
        // node follows the dividend.
        dividend.insertParent(castNode);
        castNode.addChild(dType);
        ((SQLQueryNode)node).invalidateSupportCache();
        castNode.setOptional(true);
    }
        

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                        IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();        
        boolean status = false;
        SQLQueryBlock qBlock = null;
        IDataSource dataSource = null;
        // Uses the nearest enclosing query block; if there is none, or its source is missing or
        // not relational, status stays false and nothing is rewritten.
        qBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        if (qBlock != null) {
            dataSource = qBlock.getDataSource();
        }
        if (dataSource != null && dataSource.isRelational())
        {
            status = optionalCastIsNeeded(node);
            
            if (status)
            {
                // The switch can only turn a true status into false; it never turns false into
                // true.
                Governors.ExactNumericDivision exactNumericDivision = node.getGovernors().getExactNumericDivision();
                switch (exactNumericDivision)
                {
                case CAST_TO_DOUBLE:
                    status = true;
                    break;
                case CAST_TO_DOUBLE_CONDITIONAL:
                    // do not modify if the dividend is already a cast.
                    if ( node.getChild(0).getType() == SQLNodeTypeEnum.SQLCAST){
	                        status = false;
                    }
                    break;
                case DO_NOT_ADJUST:
                     status = false;
                     break;
                // Any other governor value keeps status true, so the cast is generated.
                default:
                	break;
                }                
            }            
        }
        if (status)
        {
            traceQueryCondition(status, "Need to compensate for exact numeric division.", trace);
        }
        else
        {
            traceQueryCondition(status, "Don't need to compensate for exact numeric division.", trace);
        }
        return status; 
    }

    public static boolean optionalCastIsNeeded(IXQEQueryNode node){
        IDataType dividendDataType;
        IDataType divisorDataType;
        boolean status = false;
        
        // DIVIDE and SAFE_DIVIDE need both operands exact numeric. For example, INTEGER divided by
        // DECIMAL gives true, while INTEGER divided by DOUBLE gives false.
        if ( node.getType() == SQLNodeTypeEnum.SQLVALUEEXPRESSION &&
             ( ((SQLValueExpression)node).getSubType() == SQLValueExpression.SubType.DIVIDE 
             || ((SQLValueExpression)node).getSubType() == SQLValueExpression.SubType.SAFE_DIVIDE))
        {
            dividendDataType = ((SQLQueryNode)node.getChild(0)).getDataType();
            divisorDataType = ((SQLQueryNode)node.getChild(1)).getDataType();
            boolean dividendMatters = dividendDataType.isExactNumeric();
            boolean divisorMatters = divisorDataType.isExactNumeric();            
            status = dividendMatters && divisorMatters;
        }
        else if ( node.getType() == SQLNodeTypeEnum.SQLAGGREGATE && ((SQLAggregate)node).getSubType() == SQLAggregate.SubType.AVG ) // aggregate avg()
        {
            IDataType childDataType;
            childDataType = ((SQLQueryNode)node.getChild(0)).getDataType();
            status =  childDataType.isExactNumeric();
        }
        return status;
    }
    
}
