package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Need to add a derived column list to any union nodes that are the
 * source of a derived table, so that the output columns of the union
 * have names that can be referenced.
 */

public class NormalizeUnionColumnNames extends RQETransformation
{

    /**
     * Default constructor.
     */
    public NormalizeUnionColumnNames()
    {
        mName = "Normalize Union Column names";
        mPassNumbers = new int[] {1};
        mTypes = new int[] {SQLNodeTypeEnum.SQLRANGEVAR};
        // INDEXED mode with only range variables listed in mTypes.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }
    
    /**
     * Execute the transformation: Add a default derived column list for
     * the table node.
     *
     * @param node Node to be transformed
     * @param environment Planning environment
     */
    public void apply(IXQEQueryNode node, 
                      IPlanningEnvironment environment)
    {
        SQLRangeVar qBlock = (SQLRangeVar)node;
        // passesNodeCondition ensures child 0 is a set operator before this cast.
        SQLSetOperator setOperator = (SQLSetOperator)qBlock.getChild(0); 
        SQLQueryItemList qItemList = setOperator.getQueryItemList();
        List<String> derivedColumnList = new LinkedList<String>(); 
        Iterator<SQLQueryItem> iterator = qItemList.iterator();
        while(iterator.hasNext())
        {
            SQLQueryItem queryItem = iterator.next();
            // The column names follow the set operator's query item order, so position i in the
            // list names output column i of the union.
            derivedColumnList.add(queryItem.getName());
        }
        qBlock.setDerivedColumnList(derivedColumnList);
    }
    
    
    /**
     * Passes if derived column list is not set, we have an union
     * node that is a derived table and the foreign data source
     * supports derived column lists
     * 
     * @param node Node to be checked
     * @param environment Planning environment
     * @return True if the node passes all conditions
     */
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLRangeVar rangeVar = (SQLRangeVar)node;

        boolean status = rangeVar.getChild(0).getType() == SQLNodeTypeEnum.SQLSETOPERATOR;
        
        if(status)
            status = rangeVar.getDerivedColumnList() == null;
        
        if(status)
        {
            SQLQueryBlock qBlock = rangeVar.getParentQueryBlock();

            // Derived column lists are added only for foreign blocks whose data source reports
            // supporting them; every other case fails.
            if(qBlock != null && qBlock.isForeign())
            {
                status = qBlock.getDataSource().getCapabilities().
                            getBooleanValue("supports.derivedColumnLists");
            }
            else
            {
                status = false;
            }
        }
        if (status)
        {
            traceQueryCondition(status, "Need to add derived column list.", trace);
        }
        else
        {
            traceQueryCondition(status, "Do not need to add derived column list.", trace);
        }
        return status;
    }
}
