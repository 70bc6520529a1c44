package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSimpleCase;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation converts SQLTertile aggregate into SQL CASE statement
 * In general, TERTILE is a special case of NTILE(3).
 * This transformation implements it as
 *   CASE NTILE(3)
 *       when 1 then 'H'
 *       when 2 then 'M'
 *       else 'L'
 *   end
 * Note:
 *   'H', 'M', 'L' for high, medium, and low
 *
 **/
public class ConvertSQLTertile extends RQETransformation
{
	/**
	 * NTILE(3) numbers its buckets 1 to 3; bucket 3 has no WHEN and falls to the ELSE value.
	 */
	private static final int NTILE_SECTIONS = 3;
	/**
	 * Bucket 1 maps to 'H' in apply despite the constant's name.
	 */
	private static final int LOW_SECTION = 1;
	/**
	 * Bucket 2 maps to 'M'.
	 */
	private static final int MED_SECTION = 2;
	
    public ConvertSQLTertile()
    {
        mName = "Convert TERTILE aggregate.";    
        // Runs late (pass 24), after data-source capabilities are known to the query block.
        mPassNumbers = new int[] { 24 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();

        // transformed from "TERTILE(x order by 1 desc, 2 asc)" into
        // "CASE NTILE(3 order by 1 desc, 2 asc) when 1 then 'H' when  2 then  'M' else 'L' END" 
        // 1. create an aggregate "NTILE(3 order by 1 desc, 2 asc)" 

        SQLAggregate aggr = (SQLAggregate)factory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);
        aggr.setSubType(SQLAggregate.SubType.NTILE);
        IXQEQueryNode[] children = node.getChildren();
        // The TERTILE's children move unchanged to NTILE, so any ordering carried there is kept.
        node.detachChildren();
        aggr.addChildren(children, 0);
    	// add buckets "3" into ntile
        aggr.addChild(produceIntLiteral(factory, NTILE_SECTIONS),0);
    	
        // 2. create CASE statement 
        SQLSimpleCase caseExp = (SQLSimpleCase)factory.createNode(SQLNodeTypeEnum.SQLSIMPLECASE);
        // the case statement will be put above the "NTILE(3 order by 1 desc, 2 asc)" 
        aggr.insertParent(caseExp);
        // case node has two children: Scalar node (which is NTILE(3...) ) and valueList (i.e. when ... then ...) 
        
        SQLValueList vList = (SQLValueList)factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        SQLWhen when;
        // first when clause: when 1 then 'H'
        when = (SQLWhen)factory.createNode(SQLNodeTypeEnum.SQLWHEN);
        vList.addChild(when);
        when.addChild(produceIntLiteral(factory, LOW_SECTION));
        when.addChild(produceCharLiteral(factory, "H"));
        // second when clause: when 2 then 'M'
        when = (SQLWhen)factory.createNode(SQLNodeTypeEnum.SQLWHEN);
        vList.addChild(when);
        when.addChild(produceIntLiteral(factory, MED_SECTION));
        when.addChild(produceCharLiteral(factory, "M"));
        // The WHEN list is added after the scalar child, matching simple CASE child order: scalar,
        // WHEN list, then ELSE.
        caseExp.addChild(vList);
        // add default 'L'
        caseExp.addChild(produceCharLiteral(factory, "L"));
        
        // 3. finally put the case statement in place of the TERTILE
        node.exchange(caseExp);
    }
    
    /**
     * The value is stored as smallint but the literal is typed integer; intVal must fit a
     * smallint.
     */
    private SQLLiteral produceIntLiteral(IXQENodeFactory factory, int intVal) {
    	Value sValue = DataValueFactory.createSmallintValue();
    	sValue.set(intVal);
    	SQLLiteral literal = (SQLLiteral)factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
    	literal.setValue(sValue);
    	literal.setDataType(DataTypeFactory.getIntegerType());
    	return literal;
    }
    
    /**
     * No data type is set here, unlike produceIntLiteral.
     */
    private SQLLiteral produceCharLiteral(IXQENodeFactory factory, String charVal) {
    	Value cValue = DataValueFactory.createCharValue();
    	cValue.set(charVal);
    	SQLLiteral literal = (SQLLiteral)factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
    	literal.setValue(cValue);
    	return literal;
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLAggregate sqlNode = (SQLAggregate)node;
        // Assumes the aggregate sits inside a query block; a null ancestor would fail on
        // isForeign.
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
 
        // Conditions to apply this transformation:
       // system is foreign
       // type is TERTILE
       // system NOT support TERTILE
       // system support NTILE
       // system supports Case statement
        boolean status = pQueryBlock.isForeign() &&
             sqlNode.getSubType() == SQLAggregate.SubType.TERTILE &&             
             !SQLAggregate.isOlapFeatureSupported(pQueryBlock.getDataSource().getCapabilities(),
            		 SQLAggregate.SubType.TERTILE, 0) &&            	 
             SQLAggregate.isOlapFeatureSupported(pQueryBlock.getDataSource().getCapabilities(), 
            		 SQLAggregate.SubType.NTILE, 1) &&
             SQLSimpleCase.isFeatureSupported(pQueryBlock.getDataSource().getCapabilities());             
                              
        if (status == true) {
            traceQueryCondition(status, "TERTILE aggregate needs to be converted.", trace);
        } else {
            traceQueryCondition(status, "TERTILE aggregate doesn't need to be converted.", trace);
        }
        
        return status;
    }
}
