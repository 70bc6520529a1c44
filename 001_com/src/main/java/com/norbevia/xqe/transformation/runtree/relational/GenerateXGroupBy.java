/*
 * In pass 9, converts a QEPGroupBy plan node into an XGroupBy run-tree node. The public apply
 * creates the node and passes it to the protected overload, which takes the XGroupBy as an
 * argument. That overload reads the group-by columns and collects the other columns used in the
 * output list. It then renumbers every column reference so that group columns come first, then the
 * other columns, then one slot per aggregate, and swaps each aggregate for a column that points at
 * its slot. passesQueryCondition blocks the rule under a vectorized XValueDecoration.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPGroupBy;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XColumn;
import com.norbevia.xqe.runtree.relational.XExpression;
import com.norbevia.xqe.runtree.relational.XGroupBy;
import com.norbevia.xqe.runtree.relational.XSetFunction;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Transformation rule that generates XGroupBy node from QEPGroupBy node.
 */
public class GenerateXGroupBy extends RQETransformation {
	
	/**
	 * Constructs a transformation rule. 
	 */
	public GenerateXGroupBy()
	{
		mName = "Generate XGroupBy node."; //$NON-NLS-1$
		mPassNumbers = new int[] { 9 };
		mTypes = new int[] { QEPNodeTypeEnum.QEPGROUPBY };
	}
	
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
	    XGroupBy xNode = (XGroupBy)nodeFactory.createXNode(XNodeTypeEnum.XGROUPBY);
	    
		apply(node, xNode, nodeFactory);
	}
	
	protected void apply(IXQEQueryNode node, XGroupBy xNode, XQENodeFactory nodeFactory)
	{   
	    QEPGroupBy groupBy = (QEPGroupBy)node;
	    // Child 1 must be the output value list. Its children are captured before any change so
	    // they can be re-parented to xNode at the end.
	    SQLValueList vList = (SQLValueList)groupBy.getChild(1);
	    
		SQLGroupByList gList = groupBy.getGroupByList();
	    IXQEQueryNode[] origOutputList = vList.getChildren();
		
		// With no group-by list, nGroupCols stays 0 and groupCols is an empty array.
		int nGroupCols = 0;
		
		// Support both the explicit group by and the pure aggregation operation
		if(gList != null)
		{
			nGroupCols = gList.getNumberChildren();
		}
		
		int[] groupCols = new int[nGroupCols];
		
		for(int i=0;i<nGroupCols;i++)
		{
			// A grouping expression of blob type is rejected with PLN_GroupByNotAllowed before any
			// change is made to the tree.
			if(((SQLQueryNode)gList.getChild(i)).getDataType().isBlob())
			{
				throw new XQERuntimeException(XQEMessageKeys.PLN_GroupByNotAllowed);
			}
			
		    // The group by FID can only be FREF
			if(gList.getChild(i).getType() == SQLNodeTypeEnum.SQLFID)
			{
			    SQLFid fid = (SQLFid)gList.getChild(i);
			    groupCols[i] = fid.getVirtualColumnNo();
			}
		}
		
		List<IXQEQueryNode> list = vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XCOLUMN, new int[]{ XNodeTypeEnum.XSETFUNCTION, XNodeTypeEnum.XSEARCH});
		
		ArrayList nonGroupingColumns= new ArrayList();
		
		// Pre-process list of non-aggregating columns; drop
		// any duplicates.
		
		Iterator iter;
		
        iter=list.iterator();
		
		while(iter.hasNext())
		{
			// Each column number that is neither in groupCols nor already seen is appended once.
			// For group columns [5, 2] and output columns 2, 7, 3, 7, the non-grouping list
			// becomes [7, 3].
			XColumn column = (XColumn)iter.next();
			int columnNo = column.getColumnNo();
			boolean add=true;
			
			for(int j=0;j<groupCols.length;j++)
			{
				if(columnNo == groupCols[j])
				{
				    add=false;
					break;
				}
			}
			
			if(add)
			{
				Iterator iterator = nonGroupingColumns.iterator();
				
				while(iterator.hasNext())
				{
					Integer integer = (Integer)iterator.next();
					
					if(integer.intValue() == columnNo)
					{
						add=false;
						break;
					}
				}
				
				if(add)
				{
					nonGroupingColumns.add(new Integer(columnNo));
				}
			}
		}
		
		int[] nonGroupCols = new int[nonGroupingColumns.size()];

		if(nonGroupingColumns.size()>0)
		{
			for(int i=0;i<nonGroupCols.length;++i)
			{
				nonGroupCols[i]= ((Integer) nonGroupingColumns.get(i)).intValue();
			}
		}
		
//	    renumber group by columns and sub-queries.
//	    The group by columns are renumbered to [0 1 2 3 ...] for ease of access to 
//	    get $1$0, $2$1, $3$2, etc.
		// nonGroupCols may be an empty array
		
		boolean found;
		// For group columns [5, 2] and non-group columns [7, 3], column 2 becomes 1, column 7
		// becomes 2 (2 + 0), and column 3 becomes 3 (2 + 1).
		for(int i=0;i<list.size();++i)
		{
            found=false;
            XColumn xColumn = (XColumn)list.get(i);
			for(int j=0;j<groupCols.length;++j)
			{
				if(xColumn.getColumnNo() == groupCols[j])
                {
                    xColumn.setColumnNo(j);
                    found=true;
                    break;
                }
			}
			
			// The found flag stops a column that was just renumbered from being matched again,
			// under its new number, against nonGroupCols.
			for(int j=0;j<nonGroupCols.length && !found;++j)
			{
				if(xColumn.getColumnNo() == nonGroupCols[j])
                {
				    xColumn.setColumnNo(groupCols.length+j);
                    break;
                }
			}
		}

		List setFunctionList=vList.getDescendantsOfTypeOrdered(XNodeTypeEnum.XSETFUNCTION,false);
		XSetFunction[] functionList=new XSetFunction[setFunctionList.size()];
		setFunctionList.toArray(functionList);
		
		for(int i=0;i<functionList.length;i++)
		{
			XColumn xColumn=(XColumn)nodeFactory.createXNode(XNodeTypeEnum.XCOLUMN);
			xColumn.setContextNo(0);
//	      Add column index to start of aggregate-table (following group by cols)
			xColumn.setColumnNo(groupCols.length+nonGroupCols.length+i);
			functionList[i].exchange(xColumn);
			IXQEQueryNode parent=xColumn.getParent();
			// After the exchange, the replaced aggregate is given the new column's parent as its
			// parent reference.
			functionList[i].setParent(parent);
		}
		
//		 place goup by columns into group by node.
		if(gList != null)
		{
			groupBy.detachChild(gList);
		}
		
//		 place output list into group by node.
		groupBy.detachChild(vList);
		
		// The copy is taken after the aggregate swaps above, so the output expressions already
		// contain the new columns.
		XExpression[] outputList = new XExpression[vList.getNumberChildren()];
		System.arraycopy(vList.getChildren(), 0, outputList, 0, vList.getNumberChildren());
		List aliasList=vList.getAliasList();
		if(aliasList!=null)
		{
		    // Aliases are matched to outputs by position. A null entry leaves that output's alias
		    // unset.
		    for(int i=0;i<aliasList.size();++i)
		    {
		        SQLAlias alias=(SQLAlias)aliasList.get(i);
		        if(alias!=null)
		        {
		            outputList[i].setAlias(alias.getName());
		        }
		    }
		}
		
		// Uses the children captured at the start, before vList was detached, and points each one
		// at xNode.
		for(int i=0;i<origOutputList.length;i++)
		{
			origOutputList[i].setParent(xNode);
		}
		
		xNode.setOutputList(outputList);
		xNode.setFunctionList(functionList);
		xNode.setGroupByList(groupCols);
		xNode.setNonGroupByList(nonGroupCols);
		
		node.exchange(xNode, true);
	}
	
	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
	    XQETrace trace = environment.getTrace();
	    
	    XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
	    // A vectorized XValueDecoration ancestor makes this check fail. No ancestor, or a
	    // non-vectorized one, lets it pass.
	    boolean status = (valueDecorationNode == null) || (! valueDecorationNode.isVectorized());
	    if (status)
	    {
	        traceQueryCondition(status, "Vectorized query execution is not applicable.", trace); //$NON-NLS-1$
	    }
	    else
	    {
	        traceQueryCondition(status, "Vectorized query execution is applicable.", trace); //$NON-NLS-1$
	    }
	    return status;
	}
}
