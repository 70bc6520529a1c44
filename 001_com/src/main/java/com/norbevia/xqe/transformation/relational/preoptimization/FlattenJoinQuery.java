package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Simplifies the query for newly joined table or view. Query block chain or nested query example:
 * <pre>
 * SELECT ... FROM (SELECT ...
 *                 FROM (SELECT ...
 *                      FROM T1, T2
 *                      WHERE T1.B = T2.B) T1
 *                (SELECT ...
 *                 FROM (SELECT ...
 *                       FROM T3, T4
 *                       WHERE T3.B = T4.B) T1
 *                 WHERE T1.B = T2.B) T2
 * WHERE (....) 
 * </pre>
 * inner-most query block Q1 is merged into Q2, then
 * into Q3. The number of source foreign query blocks
 * equals (M + N - 1), where M is the number of query block
 * in first nesting level and N is the number of query block
 * in second nesting level.
 * Q1 and Q2 are join and only project query blocks like Q1
 * can be merged out.
 * <p>
 * For example, new query:
 * <pre>
 * SELECT ...
 * FROM (DB2.T1 INNER JOIN INF.T2
 *      ON T1.INTEGER_VALUE = T2.INTEGER_VALUE)
 * </pre><p>
 * Technical Note:
 * <p>
 *
 *            ...                       ...               <br/>
 *             |                         |                <br/>
 *           SJoin     -----&gt;           |                <br/>
 *          /     \                 /   |  \              <br/>
 *      T1        T2            T1      T2 Joint Pred
 */
public final class FlattenJoinQuery extends RQETransformation
{
    public FlattenJoinQuery()
    {
        mName = "Flatten simple join query.";
        mPassNumbers = new int[] {
                7
        };
        // Runs in pass 7 on query blocks only.
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLQUERYBLOCK
        };
    }

    // Assume node is a query block and first child is a project
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQEQueryNode baseNode = null;
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        SQLQueryBlock qBlock = (SQLQueryBlock)node;
        SQLQueryItemList queryItemList = qBlock.getQueryItemList();
        SQLQueryItemList baseQueryItemList = qBlock.getBaseQueryItemList();
        SQLQueryNode child;
        IXQEQueryNode parent = qBlock.getParent();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)qBlock.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

        // before we even start, we need to add aliases to existing project node 
        // in parent query block. This is needed because project node might not 
        // have aliases as follows:
        // SELECT f1,f1 FROM (SELECT D1.ID,E.ID FROM D1 JOIN EMP...)
        //
        SQLValueList vList=pQueryBlock.getOutputList();
        List<SQLAlias> aliasList=vList.getAliasList();
        
        // Parent outputs that are plain FIDs are given their own names as aliases before any FIDs
        // are renamed below. Otherwise output names such as f1,f1 could change when their FIDs are
        // redirected to the flattened tables.
        if (aliasList == null) {
            aliasList=new ArrayList<SQLAlias>();
            for( int i=0; i <vList.getNumberChildren(); i++ )
            {
                aliasList.add(null);
            }
            vList.setAliasList(aliasList);
        }
        
        for (int i=0; i<vList.getNumberChildren(); i++) {
            SQLAlias alias=aliasList.get(i);
            if (alias == null) {
 
                IXQEQueryNode exprNode=vList.getChild(i);
                if (exprNode.getType() == SQLNodeTypeEnum.SQLFID) {
                    alias = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                    alias.setName(((SQLFid)exprNode).getName());
                    aliasList.set(i,alias);
                }
            }
        }
 
        
        // Get the nodes in the parent        
        int position = parent.getPositionOfChild(node);
        int vColumnNo = 0;
        int sourceNoDelta = 0;
        int baseNodeNumberColumns = 0;
        // vColumnNo is the sum of the column counts of the siblings before this block. For
        // example, siblings with 3 and 2 columns give 5, the offset of this block's first column
        // in the parent list.
        for( int i=0; i<position; i++ )
        {
            vColumnNo += ((SQLQueryNode)parent.getChild(i)).getNumberColumns();
        }
        
        child = (SQLQueryNode)node.getChild(0);

        // We may have 2 levels of nested SJoins, so collect the FIDs 2 levels up from here
        List<SQLFid> fidList = child.getFieldIdentifiers();

        // Also collect all FIDs referring to this SQLQueryBlock 2 levels up from here
        BitSet mask = new BitSet();
        // The mask covers this block and every later sibling; only FIDs on those sources need
        // rewriting after the flatten.
        mask.set(position, parent.getNumberChildren());
        List<SQLFid> pQueryBlockfidList = pQueryBlock.getFieldIdentifiers(parent, mask);

        // Detach the output list from the project node and dump the project node
        
        baseNode = child;
        
        // The output list is kept, because parent FIDs that point at this block's columns are
        // replaced with copies of its entries.
        vList = (SQLValueList)baseNode.detachSecondChild();
        baseNode.extract();
        
        // Now, detach all children except the base node (the first child of the SQLJoin) and
        // then extract it so it replaces the SJoin. If the base node is still a SJoin then 
        // continue with the detach and extract above.
        baseNode = node.getChild(0);
        // Nested joins are unwrapped one level at a time. Each right input is re-attached to the
        // join node, which is hoisted above the parent. The loop ends when child 0 is no longer a
        // join of type 301009.
        while(baseNode.getType() == SQLNodeTypeEnum.SQLFILTER)
        {
            IXQEQueryNode tmpNode = baseNode.detachSecondChild();            
            parent.insertParent(baseNode.extract());
            baseNode.addChild(tmpNode);
            baseNode = node.getChild(0);            
        }
        
        String tableName =  qBlock.getName();
        if (baseNode.getType() == SQLNodeTypeEnum.SQLPRODUCT)
        {
        	// This is a list of table nodes
        	// we need to flatten
        	IXQEQueryNode children[] = baseNode.getChildren();
 
        	SQLQueryBlock qBlock2;
        	for( int i=0; i < children.length; i++ )
        	{
        		child = (SQLQueryNode)children[i];
        		if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
        		{
        			qBlock2 = (SQLQueryBlock)child;
        		}
        		else
        		{
        			qBlock2 = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        			qBlock2.setForeign(true);
        			qBlock2.setQueryItemList(child.getQueryItemList());
        			qBlock2.setDataSource(child.getDataSource());
        			child.insertParent(qBlock2);
        		}
        		// Each source in the list is renamed to the block name plus its index, for example
        		// T10 and T11 for block T1, and inner FIDs are matched to it by source number.
        		String tName =  tableName + i;
        		qBlock2.setName(tName);

        		for( SQLFid fid : fidList)
        		{
        			if (fid.getSourceNo() == i)
        			{
        				fid.setTableName(tName);
        			} 
        		}
        		baseNodeNumberColumns += qBlock2.getNumberColumns(); 
        	}
			baseNode.extract();
        	// One source becomes N sources, so later sibling source numbers shift by N minus 1.
        	// For example, 3 sources shift them by 2.
        	sourceNoDelta = children.length - 1;
        }
        else
        {
        	SQLQueryBlock qBlock2;
        	if (baseNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
        	{
        		qBlock2 = (SQLQueryBlock)baseNode;
        	}
        	else
        	{
        		qBlock2 = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        		qBlock2.setForeign(true);
        		qBlock2.setQueryItemList(((SQLQueryNode)baseNode).getQueryItemList());
        		// This branch uses the data source of the flattened block itself, while the list
        		// branch uses each child's own data source.
        		qBlock2.setDataSource(qBlock.getDataSource());
        		baseNode.insertParent(qBlock2);
        	}
        	qBlock2.setName(tableName);

        	for( SQLFid fid : fidList)
        	{
        		fid.setTableName(tableName);
        	}
        	baseNodeNumberColumns += qBlock2.getNumberColumns();
        	sourceNoDelta = 0;
        }

        // Parameter flags are copied onto the base query item list before the block is removed.
        // Query items with a negative virtual column number are skipped.
        fixQueryItems( queryItemList, baseQueryItemList  );
        
        // Now, extract the current node, thus removing the parent query block and replacing 
        // it with its child which was the base node from the SJoin
        node.extract();
        
        // Re-number the columns and sources in all FIDs two levels up from here, since the
        // joined query block is now in the parent and thus our grandparent's child's row numbers
        // and source numbers have shifted
        for( SQLFid fid : fidList )
        {
            // Inner FIDs now live in the parent's source list, so they are shifted by this block's
            // position and column offset.
            fid.setSourceNo(fid.getSourceNo() + position);
            fid.setVirtualColumnNo(fid.getVirtualColumnNo() + vColumnNo);
        }
        
        // Re-number the columns and sources in all FIDs referring to the joined query block, 
        // now that it has been removed. This must be done last because if a FID refers to the 
        // joined query blocks's expected output list it must be replaced by an expression from
        // the children of its source query blocks. First, we put a clone of the expression
        // at the current location of the FID and then extract the FID from the tree.
        // Note: We assume the expression does not reference anything above this node two levels
        // up since the query block it is from does not contain a join query, and thus it cannot
        // refer to parameters or external columns.
        int vColumnNoDelta = baseNodeNumberColumns - vList.getNumberChildren();
        for (SQLFid fid : pQueryBlockfidList )
        {
            if (fid.getSourceNo() == position)
            {
                // A FID that pointed at this block is replaced with a deep copy of the projected
                // expression it named. This must come after the block is removed and the inner
                // FIDs are renumbered.
                fid.exchange(nodeFactory.deepCopyNode(vList.getChild(fid.getColumnNo())));
            }
            else
            {
                fid.setSourceNo(fid.getSourceNo() + sourceNoDelta);
                fid.setVirtualColumnNo(fid.getVirtualColumnNo() + vColumnNoDelta);
            }
        }
    }
    
    private void fixQueryItems(SQLQueryItemList qItemList, SQLQueryItemList baseQueryItemList)
    {
        for (int i=0; i<qItemList.size(); i++)
        {
            SQLQueryItem qItem1 = qItemList.get(i);
            int vColumnNo = qItem1.getVirtualColumnNo();
            if (vColumnNo >= 0 )
            {
                SQLQueryItem qItem2 = baseQueryItemList.get(vColumnNo);
                qItem2.setIsParameter(qItem1.isParameter());
            }
        }
    }

    // Assume node is a simple query block whose first child is a
    // SQLProject over joins whose sources are either SQLQueryNode or SQLQueryBlock.
    // So to be clear we allow only named simple project only query blocks.
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQEQueryNode child;
        XQETrace trace = environment.getTrace();
        boolean status = true;
        SQLQueryBlock qBlock = (SQLQueryBlock)node;
        IXQEQueryNode parent = qBlock.getParent();

        // First check to see if we have a named query block in a list under its parent.
        // If not, then return false.
        if (qBlock.getName() == null || qBlock.getReusableQuery() != null || qBlock.isLateralDerivedTable() || parent.getType() != SQLNodeTypeEnum.SQLPRODUCT)
        {
            status = false;
        }
        else
        {            
            child = node.getChild(0);
            
            // Verify all of our source nodes:
            // 1: first is a project node only
            // 2: project node only has FIDs in it
            // 3: underneath is a list or a single source,
            // 4: each source can only be a table source, table function or query block.
            if (child.getType() == SQLNodeTypeEnum.SQLPROJECT)
            {
                // if we have something other than FIDs then return false.
                SQLValueList vList = ((SQLProject)child).getOutputList();
                for (IXQEQueryNode eNode: vList.getChildren())
                {
                    // The project may contain only plain FIDs, since parent FIDs are later
                    // replaced by copies of these entries.
                    if (eNode.getType() != SQLNodeTypeEnum.SQLFID)
                    {
                        status = false;
                        break;
                    }
                }
                if (status)
                {
                    // Get our next child to be the base node.
                    while (child.getType() == SQLNodeTypeEnum.SQLPROJECT || child.getType() == SQLNodeTypeEnum.SQLFILTER)
                    {
                        child = child.getChild(0);
                    }
                    if (child.getType() == SQLNodeTypeEnum.SQLPRODUCT)
                    {
                        // Make sure we only have sources of type table source, table function and query block.
                        for (int i=0; i<child.getNumberChildren();i++)
                        {
                            if (child.getChild(i).getType() != SQLNodeTypeEnum.SQLRELATION
                                && child.getChild(i).getType() != SQLNodeTypeEnum.SQLTABLESAMPLE
                                && child.getChild(i).getType() != SQLNodeTypeEnum.SQLQUERYBLOCK)
                            {
                                status = false;
                                break;
                            }
                        }
                    }
                    else if (child.getType() != SQLNodeTypeEnum.SQLRELATION
                        && child.getType() != SQLNodeTypeEnum.SQLTABLESAMPLE
                        && child.getType() != SQLNodeTypeEnum.SQLQUERYBLOCK)
                    {
                        status = false;
                    } 
                    else if (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && child.getChild(0).getType() == SQLNodeTypeEnum.SQLTABLEFUNCTION)
                    {
                        // A query block whose first child is of type 301038 is not flattened
                        status = false;
                    }
                }
            }
            else
            {
                status = false;
            }
        }

        if (status)
        {
            traceQueryCondition(status, "Query can be flattened.", trace);
        }
        else
        {
            traceQueryCondition(status, "Query cannot be flattened.", trace);
        }

        return status;
    }

}
