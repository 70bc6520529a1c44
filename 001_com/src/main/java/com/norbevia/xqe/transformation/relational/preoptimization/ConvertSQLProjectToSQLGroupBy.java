package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class ConvertSQLProjectToSQLGroupBy  extends RQETransformation
{
	
	/**
	 * INDEXED mode with pass 0 limits this to project nodes of the listed type.
	 */
	public ConvertSQLProjectToSQLGroupBy() 
	{
		mName = "Convert a PROJECT node to a GROUP BY node.";
		mPassNumbers = new int[] { 0 };
		mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT };

	}
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory factory = environment.getNodeFactory();

		IXQEQueryNode groupBy = factory.createNode(SQLNodeTypeEnum.SQLGROUPBY);
		// The second argument keeps the project's children under the new group-by node, so the
		// output list survives the swap.
		node.exchange(groupBy, true);

		// Add the group-by list as the second child of the SQLGroupBy
		SQLGroupByList groupByList = (SQLGroupByList)factory.createNode(SQLNodeTypeEnum.SQLGROUPBYLIST);
		// Added after the exchange so it follows the children carried over from the project.
		groupBy.addChild(groupByList);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment pe)
	{

		XQETrace trace = pe.getTrace();
		boolean containsAggregate = false;
			// Only the output list is searched, so aggregates elsewhere under the project do not
			// trigger the conversion.
			SQLProject project = (SQLProject)node;
			SQLValueList vList = project.getOutputList();

			// if we find a SQLAggregate which is not a window function then the conditions are met.  
			List<IXQEQueryNode> aggregates = vList.getDescendantsOfTypeOrdered(
									SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLSUBQUERY);
			// Stops at the first plain aggregate; a project whose aggregates all carry a window
			// child is not converted.
			for (IXQEQueryNode queryNode : aggregates)
			{
				// If there is a best practices windowing function then skip over it, otherwise we have found an aggregate.
				if (queryNode.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW) == null)
				{
					containsAggregate = true;
					break;
				}
			}

        if (containsAggregate)
        {
            traceQueryCondition(containsAggregate, "SQLProject node contains a standard aggregate.", trace);
        } else
        {
            traceQueryCondition(containsAggregate, "SQLProject node doesn't contain a standard aggregate.", trace);
        }

        return containsAggregate;
	}
}
