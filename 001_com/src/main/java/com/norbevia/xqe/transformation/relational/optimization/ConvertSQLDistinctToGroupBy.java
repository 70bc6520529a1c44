package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
 * This is a transformation to convert the SQLDistinct node to a SQLGroupBy node.
 * For example, 
 *  <pre>
 * SQLProject
 *    SQLDistinct
 *       SQLProject NODE1
 * </pre>  
 *    
 * WILL BE CONVERTED TO
 * <pre>
 * SQLProject
 *   SQLGroupBy NODE2
 * </pre>
 * 
 */

public final class ConvertSQLDistinctToGroupBy extends RQETransformation
{
	/**
	 * Capability key that lets this rewrite be switched on per data source.
	 */
	private static final String PERFORMANCE_CONVERT_DISTINCT_TO_GROUPBY = "performance.convertDistinctToGroupBy";

	public ConvertSQLDistinctToGroupBy()
	{
		mName = "Convert the SQLDistinct node to a SQLGroupBy node.";
		mPassNumbers = new int[] { 0 };
		// Indexed mode, pass 0, applied to DISTINCT nodes (301008).
		mMode = QTEAbstractTransformation.Mode.INDEXED;
		mTypes = new int[] { SQLNodeTypeEnum.SQLDISTINCT };
	}

	/**
	 * <li>Remove the SQLDistinct node</li>
	 * <li>Replace the SQLDistinct child SQLProject with a SQLGroupBy node</li>
	 * <li> For each child of group by outputList add to GroupBy list of children</li>
	 * 
	 * @param pNode:
	 *            The node to which the transformation can be applied.
	 * @param pEnv:
	 *            transformation environment
	 */
	@Override
	public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		IXQENodeFactory pNodeFactory = pEnv.getNodeFactory();
		//Create the SQLGroupBy node and its group by list
		IXQEQueryNode pGroupBy = pNodeFactory.createNode(SQLNodeTypeEnum.SQLGROUPBY);
		IXQEQueryNode pGroupByList = pNodeFactory.createNode(SQLNodeTypeEnum.SQLGROUPBYLIST);
		IXQEQueryNode pProject = pNode.getChild(0);
		// The DISTINCT node is taken out first, so its project child moves up into its place.
		pNode.extract();
		// Replace the SQLProject with the SQLGroupBy
		pProject.exchange(pGroupBy, true);
		pGroupBy.addChild(pGroupByList);
		IXQEQueryNode pOutputList = ((SQLGroupBy) pGroupBy).getOutputList();
		//For each child of group by outputList add to GroupBy list of children  
		for (int ii = 0; ii < pOutputList.getNumberChildren(); ii++)
		{
			boolean fAddToGroupBy = true;
			IXQEQueryNode pChild = pOutputList.getChild(ii);
			for (int jj = 0; jj < pGroupByList.getNumberChildren() && fAddToGroupBy; jj++)
			{
				fAddToGroupBy = !pChild.isSameExpression(pGroupByList.getChild(jj), false);
			}
			if (fAddToGroupBy)
			{
				// A copy is added, because the output list still owns the original node.
				IXQEQueryNode pGroupByChild = pNodeFactory.deepCopyNode(pChild);	
				pGroupByList.addChild(pGroupByChild);
			}
		}
		
	}

	/**
	 * This checks the environment and node for transformation.
	 * <li> If data source capabilities allows for converting distinct to group by</li>
	 * <li> If the child of the SQLDistinct node is a SQLProject</li>
	 * <li> If the output list of the SQLProject does not have an SQLAggregate node</li>
	 * <li> If expressions are not supported in group by, every output must be a column reference</li>
	 * @param pNode:
	 *            The node being considered.
	 * @param pEnv:
	 *            transformation environment
	 * @return <code>true</code> if it passes only.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
	{
		XQETrace pTrace = pEnv.getTrace();
		SQLQueryBlock pCurrentQB = (SQLQueryBlock) pNode
				.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		IXQEQueryNode pChild = pNode.getChild(0);
		boolean fConvertToGroupBy = false;
		if (pCurrentQB != null && pCurrentQB.isForeign()
				&& pChild.getType() ==  SQLNodeTypeEnum.SQLPROJECT)
		{
			IDataSource pDS = pCurrentQB.getDataSource();
			IDataSourceCapabilities pDSCapabilities = pDS.getCapabilities();
			//If data source capabilities allows for converting distinct to group by 
			if (pDSCapabilities.isSupported(PERFORMANCE_CONVERT_DISTINCT_TO_GROUPBY)
					&& SQLGroupBy.isFeatureSupported(pDSCapabilities))
			{
				IXQEQueryNode pOutputList = ((SQLProject) pChild).getOutputList();
				//If the output list of the SQLProject does not have an SQLAggregate node 
				List<IXQEQueryNode> pAggregates = pOutputList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE,
						false);
				// With an aggregate in the output, grouping would change the result, so the
				// rewrite is refused.
				if(pAggregates.size() == 0)
				{
					fConvertToGroupBy = true;
				}
				// Where the group by list may hold only columns, every output must be a plain
				// column reference (301032); a single expression blocks the rewrite.
				if(fConvertToGroupBy && !pDSCapabilities.isSupported("supports.expressionsInGroupBy"))
				{
					//Every output node must be a column reference
					for(int i=0;i<pOutputList.getNumberChildren() && fConvertToGroupBy ;i++)
					{
						if (pOutputList.getChild(i).getType() != SQLNodeTypeEnum.SQLFID)
						{
							fConvertToGroupBy = false;
						}
					}
				}
			}
		}
		if(fConvertToGroupBy)
		{
			traceQueryCondition(fConvertToGroupBy, "Distinct can be converted to Group By.", pTrace);
		}
		else
		{
			traceQueryCondition(fConvertToGroupBy, "Distinct can not be converted to Group By.", pTrace);
		}

		return fConvertToGroupBy;
	}

}
