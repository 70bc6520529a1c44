/*
 * Makes a CASE expression return one temporal type when its result branches mix DATE and
 * TIMESTAMP. passesNodeCondition gathers the data type of every WHEN result and of any ELSE
 * through getDataTypes. It fires only when both DATE and TIMESTAMP appear and the enclosing query
 * block is not foreign. apply then walks the same branches and casts each DATE-typed result to
 * TIMESTAMP, either by retargeting an existing cast or by wrapping the result in a new one. Simple
 * and searched cases differ only in which child holds the WHEN list.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import java.sql.Types;

import com.norbevia.xqe.ast.IValueExpression;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation promotes the date results of a case construct
 * to timestamp when its choices mix date and timestamp types.
 */
public class ConvertDateToTimestampInCaseConstruct extends RQETransformation
{
    /**
     * Constructor
     */
    public ConvertDateToTimestampInCaseConstruct()
    {
        mName = "Convert date to timestamp in a case construct.";
        // Runs in pass 1 and only on simple and searched case nodes; no traversal mode is set
        // here.
        mPassNumbers = new int[] { 1 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLSIMPLECASE, SQLNodeTypeEnum.SQLSEARCHEDCASE };
    }

    @Override
    public void apply(
            IXQEQueryNode     fNode, 
            IPlanningEnvironment aPlanningEnv)
    {
        // Only the two case types in mTypes reach apply, so anything other than a simple case is
        // handled as a searched case.
        if(SQLNodeTypeEnum.SQLSIMPLECASE == fNode.getType())
        {
            doUpCastInSimpleCase(fNode, aPlanningEnv);
        }
        else
        {
            doUpCastInSearchedCase(fNode, aPlanningEnv);
        }
    }

    private void doUpCastInSimpleCase(
            final IXQEQueryNode     fNode,
            final IPlanningEnvironment aPlanningEnv)
    {
        // In a simple case, child 1 is the list of WHEN nodes and an optional child 2 is the ELSE
        // result.
        final SQLValueList sqlValueList = (SQLValueList) fNode.getChild(1);
        
        for(IXQEQueryNode iChild : sqlValueList.getChildren())
        {
            final SQLWhen sqlWhen = (SQLWhen) iChild;
            // Child 1 of each WHEN is its result expression; only results are promoted, never the
            // WHEN conditions.
            final IDataType dType = ((IValueExpression) sqlWhen.getChild(1))
                    .getDataType();
            if(Types.DATE == dType.getJDBCType())
            {
                upcastToTimestamp(sqlWhen.getChild(1), aPlanningEnv);
            }
        }           
        // More than two children means an ELSE branch is present.
        if(fNode.getNumberChildren() > 2)
        {
            final IDataType dType = ((IValueExpression) fNode.getChild(2))
                    .getDataType();
            if(Types.DATE == dType.getJDBCType())
            {
                upcastToTimestamp(fNode.getChild(2), aPlanningEnv);
            }
        }
    }

    private void doUpCastInSearchedCase(
            final IXQEQueryNode     fNode,
            final IPlanningEnvironment aPlanningEnv)
    {
        // In a searched case, the WHEN list is child 0 and an optional child 1 is the ELSE result.
        final SQLValueList sqlValueList = (SQLValueList) fNode.getChild(0);
        
        for(IXQEQueryNode iChild : sqlValueList.getChildren())
        {
            final SQLWhen sqlWhen = (SQLWhen) iChild;
            final IDataType dType = ((IValueExpression) sqlWhen.getChild(1))
                    .getDataType();
            if(Types.DATE == dType.getJDBCType())
            {
                upcastToTimestamp(sqlWhen.getChild(1), aPlanningEnv);
            }
        }           
        if(fNode.getNumberChildren() > 1)
        {
            final IDataType dType = ((IValueExpression) fNode.getChild(1))
                    .getDataType();
            if(Types.DATE == dType.getJDBCType())
            {
                upcastToTimestamp(fNode.getChild(1), aPlanningEnv);
            }
        }
    }

    private void upcastToTimestamp(
            final IXQEQueryNode     fNodeToBePromoted,
            final IPlanningEnvironment aPlanningEnv)
    {    
        final IXQENodeFactory factory = aPlanningEnv.getNodeFactory();
        final IXQEQueryNode parent = fNodeToBePromoted.getParent();
        // A result that is already a cast keeps its node; only its target type (child 1) is
        // changed to TIMESTAMP, so no cast is stacked on a cast.
        if(SQLNodeTypeEnum.SQLCAST == fNodeToBePromoted.getType())
        {
            final SQLDataType aDataNode = (SQLDataType) fNodeToBePromoted.getChild(1);
            aDataNode.setDataType(DataTypeFactory.getTimestampType());
        }
        else
        {
            final SQLCast castNode = (SQLCast) factory.createNode(SQLNodeTypeEnum.SQLCAST);
            final SQLDataType castType = (SQLDataType)factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
            castType.setDataType(DataTypeFactory.getTimestampType());
            // The new cast first takes the expression's place under the parent. The expression
            // then becomes the cast's operand (child 0) with the type node as child 1, the same
            // layout the branch above reads.
            parent.exchangeChildNode(fNodeToBePromoted, castNode, false);
            castNode.addChild( fNodeToBePromoted);
            castNode.addChild(castType);
        }
    }

    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode     fNode, 
            IPlanningEnvironment aPlanningEnv)
    { 
        XQETrace           pTrace = aPlanningEnv.getTrace();
        boolean            status = false;
        
        final SQLQueryBlock qBlock =
                (SQLQueryBlock)fNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        
        // No query block, or a foreign one, leaves status false, so the case is left alone.
        if(null != qBlock && !qBlock.isForeign())
        {
            final IDataType[] foundTypes = getDataTypes(fNode);
            // check to see if a timestamp is one of the defined types
            // and if date is one of the types
            boolean bDateFound = false;
            boolean bTimestampFound = false;
            for (int i=0; i<foundTypes.length; i++)
            {
                // Each flag is set at most once, and the scan stops as soon as both types have
                // been seen.
                if(false == bDateFound 
                        && Types.DATE == foundTypes[i].getJDBCType())
                {
                    bDateFound = true;
                }
                if(false == bTimestampFound 
                        && Types.TIMESTAMP == foundTypes[i].getJDBCType())
                {
                    bTimestampFound = true;
                }
                if(true == bDateFound && true == bTimestampFound)
                {
                    break;
                }
            }
            // Example: results typed DATE and TIMESTAMP with a DATE ELSE give true; results that
            // are all DATE, or all TIMESTAMP, give false.
            status = (true == bDateFound && true == bTimestampFound);
        }
  
        if (status) {
            traceQueryCondition(status, "Up cast is needed for the case construct.", pTrace);
        } else {
            traceQueryCondition(status, "Up cast is not needed for the case construct.", pTrace);
        }
        return status;
    }
    
    /**
     * Returns the result types of a case in branch order, with the ELSE type last when an ELSE
     * exists.
     */
    private IDataType[] getDataTypes(IXQEQueryNode fNode)
    {
        IDataType[] pTypes = null;
        if(SQLNodeTypeEnum.SQLSIMPLECASE == fNode.getType())
        {
            final SQLValueList vList = (SQLValueList) fNode.getChild(1);
            if(fNode.getNumberChildren() > 2)
            {
                // The array holds one slot per WHEN plus one for the ELSE, so every slot is filled
                // by the loop and the ELSE step below.
                pTypes = new IDataType[vList.getNumberChildren() + 1];
            }
            else
            {
                pTypes = new IDataType[vList.getNumberChildren()];
            }
            int iCount = 0;
            for(IXQEQueryNode child : vList.getChildren())
            {
                pTypes[iCount++] = 
                    ((IValueExpression) ((SQLWhen) child).getChild(1))
                        .getDataType();
            }
            if(fNode.getNumberChildren() > 2)
            {
                pTypes[iCount] = ((IValueExpression) fNode.getChild(2))
                        .getDataType();
            }
        }
        else
        {
            final SQLValueList vList = (SQLValueList) fNode.getChild(0);
            if(fNode.getNumberChildren() > 1)
            {
                pTypes = new IDataType[vList.getNumberChildren() + 1];
            }
            else
            {
                pTypes = new IDataType[vList.getNumberChildren()];
            }
            int iCount = 0;
            for(IXQEQueryNode child : vList.getChildren())
            {
                pTypes[iCount++] = 
                    ((IValueExpression) ((SQLWhen) child).getChild(1))
                        .getDataType();
            }
            if(fNode.getNumberChildren() > 1)
            {
                pTypes[iCount] = ((IValueExpression) fNode.getChild(1))
                        .getDataType();
            }
        }
        return pTypes;
    }
}
