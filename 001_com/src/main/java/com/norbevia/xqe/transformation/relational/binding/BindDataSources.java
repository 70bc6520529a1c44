/*
 * Attaches a data source list to each SQLQueryBlock in a bottom-up pass, by default pass 3. apply
 * asks the block's single child which of the execution environment's data sources it uses. The
 * node condition only admits blocks whose list is still null, and the query condition skips blocks
 * nested directly under another block or a range variable.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;

/**
 * This transformation is responsible for binding data sources to a <code>SQLQueryBlock</code>.
 */
public class BindDataSources extends RQETransformation
{
    public BindDataSources()
    {
        this(3);
    }

    public BindDataSources(int passNumber)
    {
        mName = "Bind data sources to query blocks.";
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mPassNumbers = new int[] { passNumber };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }

    /**
     * Process the transformation.
     * 
     * @param node the node to transform
     * @param environment the planning environment
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        SQLQueryNode child = (SQLQueryNode) qBlock.getChild(0);
        ArrayList<IDataSource> dsList = new ArrayList<IDataSource>();
            
        // The child adds to dsList the data sources it draws from the environment's list; dsList
        // starts empty, so its size afterwards is exactly what the child reported.
        child.getDataSourceList(environment.getExecutionEnvironment().getDataSources(), dsList);
        // When the child reports none, the block gets every data source of the execution
        // environment rather than an empty list.
        if (dsList.size() > 0)
        {
            qBlock.setDataSourceList(dsList);
        }
        else
        {
            qBlock.setDataSourceList(environment.getExecutionEnvironment().getDataSources());
        }
    }

    /**
     * Checks whether data sources have not yet been bound.
     * 
     * @param node the node to transform
     * @param environment the planning environment
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // Only a null list counts as unbound, so a block bound by either branch of apply is not
        // bound again.
        boolean status = (((SQLQueryBlock) node).getDataSourceList() == null);

        if (status)
        {
            traceQueryCondition(status, "Data sources have not been bound to the query block.", trace);
        }
        else
        {
            traceQueryCondition(status, "Data sources have already been bound to the query block.", trace);
        }
        
        return status;
    }
    
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // the parent node can't be a query block
        boolean status = node.getParent().getType() != SQLNodeTypeEnum.SQLQUERYBLOCK
                && node.getParent().getType() != SQLNodeTypeEnum.SQLRANGEVAR;

        if (status)
        {
            traceQueryCondition(status, "Parent node is not a query block.", trace);
        }
        else
        {
            traceQueryCondition(status, "Parent node is a query block.", trace);
        }
        return status;
    }
}
