/*
 * Tags each expression node of the listed types inside a relational query block with whether that
 * block's data source supports it, during pass 2. passesNodeCondition looks for a query-block
 * ancestor with a relational data source and skips any node that already has a "supported"
 * property. apply then asks the node itself through isSupported, stores the answer and keeps the
 * first reason it was given. apply assumes the condition has already found the query-block
 * ancestor.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.LinkedList;
import java.util.List;

// TagUnsupportedNodes transformation (RQE)
public final class TagUnsupportedNodes extends RQETransformation
{
    public TagUnsupportedNodes()
    {
        mName = "Tag unsupported nodes.";
        mPassNumbers = new int[] { 2 };
        // Bottom-up order visits children before their parent.
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mTypes = new int[] {
                SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLBETWEEN, SQLNodeTypeEnum.SQLCAST, SQLNodeTypeEnum.SQLCOALESCE, SQLNodeTypeEnum.SQLCOMPARISON, SQLNodeTypeEnum.SQLFUNCTION, SQLNodeTypeEnum.SQLIN, SQLNodeTypeEnum.SQLISNULL,
                SQLNodeTypeEnum.SQLLIKE, SQLNodeTypeEnum.SQLLOGICAL, SQLNodeTypeEnum.SQLNULLIF, SQLNodeTypeEnum.SQLSIMPLECASE, SQLNodeTypeEnum.SQLSEARCHEDCASE, SQLNodeTypeEnum.SQLTRIM, SQLNodeTypeEnum.SQLVALUEEXPRESSION
        };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        SQLQueryNode qNode = (SQLQueryNode) node;
        // The condition has already checked that this ancestor exists, so it is not checked for
        // null here.
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        IDataSource dataSource = qBlock.getDataSource();

        // isSupported appends reasons to this list as it finds them, and only the first one is
        // kept.
        List<String> list = new LinkedList<String>(); // Reasons for nodes to be unsupported
        qNode.setSupported(qNode.isSupported(dataSource, list));

        /* Display 1st reason we find. */
        if (list.size() != 0)
        {
            // The suffix is appended with no space, so a reason "R" is stored as "R(Cached
            // reason)".
            qNode.setUnsupportedReason(list.get(0) + "(Cached reason)");
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = null;

        // A transformation condition fails when the dataSource cannot be determined.
        boolean status = false;
        if (qBlock != null)
        {
            dataSource = qBlock.getDataSource();
        }

        // A null "supported" property means the node has not been tagged yet, which stops a node
        // from being re-tagged on later visits.
        if (dataSource != null && dataSource.isRelational() && node.getPropertyValue("supported") == null)
        {
            status = true;
        }

        // compile the trace results
        if (status)
        {
            traceQueryCondition(status, "Annotation can be added.", trace);
        }
        else
        {
            traceQueryCondition(status, "Annotation cannot be added.", trace);
        }
        return status;
    }

}
