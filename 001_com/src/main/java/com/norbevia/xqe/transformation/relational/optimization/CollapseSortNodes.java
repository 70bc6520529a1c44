package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.IOutputList;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation collapses two sort nodes that occur in adjacent
 * query nodes.
 *
 */
public class CollapseSortNodes extends RQETransformation
{
	/**
	 * Constructor
	 */
	public CollapseSortNodes()
	{
		mName = "Collapse sort nodes.";
        mPassNumbers = new int[] { 5 };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		mTypes = new int[] { SQLNodeTypeEnum.SQLSORT };
	}

    /**
     * Runs in pass 5, top down, only on nodes of type 301019, the same type cast to SQLSort
     * throughout this class.
     */
    @Override
	public void apply(
            IXQEQueryNode     theSortNode,
            IPlanningEnvironment aPlanningEnv)
 	{
        XQENodeFactory    nodeFactory = aPlanningEnv.getNodeFactory();
        IXQEQueryNode     sortKeyList1 = ((SQLSort)theSortNode).getSortKeyList();
        int         nKeys = sortKeyList1.getNumberChildren();
        IXQEQueryNode     aChildNode = theSortNode.getChild(0);

        if (aChildNode.getType() == SQLNodeTypeEnum.SQLSORT){
            // If first child of sort is sort, then move the extra keys from this sort to the child; this sort is extracted below
            SQLSortKeyList  sortKeyList2 = ((SQLSort)aChildNode).getSortKeyList();

            // Only keys beyond the child's count are moved; the leading keys were already matched
            // by passesNodeCondition, so a child with as many or more keys keeps its list
            // unchanged.
            if (nKeys > sortKeyList2.getNumberChildren()){
                IXQEQueryNode[] keyArray = sortKeyList1.getChildren();
                // The array is taken before the loop, so moving a key out of sortKeyList1 does not
                // shift the indices being walked.
                for (int i=sortKeyList2.getNumberChildren();i<nKeys;i++){
                    keyArray[i].move(sortKeyList2);
                }
            }


        } else {
            // Need to get the SQLFid nodes referred to by the sort keys on the first sort
            // so that they can be placed on the second sort.  (The fids will be 
            // different than those from the first sort since we can't collapse nodes
            // without a valueList between them.
            while (aChildNode.getType() != SQLNodeTypeEnum.SQLPROJECT
                    && aChildNode.getType() != QEPNodeTypeEnum.QEPGROUPBY)
            {
                // For a 301022 node the last child is followed rather than the first, the same
                // path passesNodeCondition takes.
                if (aChildNode.getType() == SQLNodeTypeEnum.SQLWITH)
                    aChildNode = aChildNode.getChild(aChildNode.getNumberChildren() - 1);
                else
                    aChildNode = aChildNode.getChild(0);
            }

            // The descent above stops at the first 301015 or 901020 node, whose output list maps
            // the top sort's column numbers onto fids.
            SQLSort   lastSort = (SQLSort)aChildNode.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLSORT, false);

            SQLSortKeyList  sortKeyList2 = lastSort.getSortKeyList();
            if (nKeys > sortKeyList2.getNumberChildren()){

                // Each top key's column number indexes this output list, so key i becomes the fid
                // in position getColumnNo(); for example, column 2 selects the third value.
                SQLValueList    valueList = ((IOutputList)aChildNode).getOutputList();
                SQLFid[]        allFids = new SQLFid[nKeys];
                for (int i=0; i<nKeys; i++)
                {
                    SQLSortKey theSortKey = (SQLSortKey)sortKeyList1.getChild(i);
                    allFids[i] = (SQLFid)valueList.getChild(theSortKey.getColumnNo());
                }

                aChildNode = aChildNode.getChild(0);
                // Each lower 301015 or 901020 node re-maps the fids through its own output list by
                // virtual column number, until they name columns as seen by lastSort.
                while (aChildNode != lastSort)
                {
                    if (aChildNode.getType() == SQLNodeTypeEnum.SQLPROJECT
                            || aChildNode.getType() == QEPNodeTypeEnum.QEPGROUPBY)
                    {
                        valueList = ((IOutputList)aChildNode).getOutputList();
                        for (int i=0; i<allFids.length; i++)
                        {
                            // This assumes every mapped value is an SQLFid, which
                            // passesNodeCondition checked for the same chain of nodes.
                            allFids[i] = (SQLFid)valueList.getChild(allFids[i].getVirtualColumnNo());
                        }
                    }
                    aChildNode = aChildNode.getChild(0);
                }
                
                for (int i=sortKeyList2.getNumberChildren(); i<nKeys; i++)
                {
                    SQLSortKey  theSortKey = (SQLSortKey)sortKeyList1.getChild(i);
                    // A deep copy is added so the fid stays owned by its value list; only the keys
                    // past the child's count are appended, keeping each key's direction and null
                    // order.
                    SQLFid      aFidNode = (SQLFid)nodeFactory.deepCopyNode(allFids[i]);
                    sortKeyList2.addSortKey(nodeFactory, aFidNode,
                            theSortKey.isAscending(), theSortKey.getNullOrder());
                }

            
            }
        }

		// The top sort's key list is detached before extract, so only its input subtree takes the
		// sort's place.
		theSortNode.getChild(1).detach();
		theSortNode.extract();
	}
  
    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode     theQueryNode, 
            IPlanningEnvironment aPlanningEnv)
    { 
        XQETrace          pTrace = aPlanningEnv.getTrace();

	    IXQEQueryNode     topNode = theQueryNode;
        IXQEQueryNode     aChildNode = topNode.getChild(0);
        boolean           bOk = false;
        
        // A distinct sort is never collapsed, because removing it would drop its duplicate
        // elimination.
        bOk = !((SQLSort)theQueryNode).isDistinct(); 
	    // Skip down past intermediate nodes to reach the child sort
        while (bOk &&
                (aChildNode.getType() == SQLNodeTypeEnum.SQLPROJECT
                || aChildNode.getType() == SQLNodeTypeEnum.SQLFILTER
                || aChildNode.getType() == QEPNodeTypeEnum.QEPGROUPBY))
        {
            aChildNode = aChildNode.getChild(0);
        }
        if (bOk)
            bOk = aChildNode.getType() == SQLNodeTypeEnum.SQLSORT;

        // Next check top sort keys against child sort.
        if (bOk){

            IXQEQueryNode topSortKeyList = theQueryNode.getChild(1);
            IXQEQueryNode childSortKeyList = aChildNode.getChild(1);

            // aChildNode is reset to the direct child here, since the loop above left it at the
            // lower sort.
            aChildNode = theQueryNode.getChild(0);
            if (aChildNode.getType() != SQLNodeTypeEnum.SQLSORT){
                // Check fid on top sort key to make sure it has same vcno as 
                //  fid on column referred to by its columnNo
                int nKeys = topSortKeyList.getNumberChildren();

                while (aChildNode.getType() != SQLNodeTypeEnum.SQLPROJECT &&
                        aChildNode.getType() != QEPNodeTypeEnum.QEPGROUPBY)
                {
                    if (aChildNode.getType() == SQLNodeTypeEnum.SQLWITH)
                        aChildNode = aChildNode.getChild(aChildNode.getNumberChildren() - 1);
                    else
                        aChildNode = aChildNode.getChild(0);
                }

                SQLValueList  valueList = ((IOutputList)aChildNode).getOutputList();
                SQLFid[]    allFids = new SQLFid[nKeys];
                IXQEQueryNode     anExp;
                for (int i=0; i<nKeys; i++)
                {
                    SQLSortKey theSortKey = (SQLSortKey)topSortKeyList.getChild(i);
                    anExp = valueList.getChild(theSortKey.getColumnNo());
                    // Each top key must resolve to a plain fid (301032) at every level; a computed
                    // expression cannot be traced down to the child sort's columns.
                    if (anExp.getType() != SQLNodeTypeEnum.SQLFID)
                    {
                        bOk = false;
                        break;
                    }
                    allFids[i] = (SQLFid)anExp;
                }

                if (bOk){
                    aChildNode = aChildNode.getChild(0);
                
                    // Some in-line child of topSort only has one child ie PROJECT so check additional
                    // child nodes to see if value in sort key is same
                    while (aChildNode.getType() != SQLNodeTypeEnum.SQLSORT && bOk)
                    {
                        if (aChildNode.getType() == SQLNodeTypeEnum.SQLPROJECT
                                || aChildNode.getType() == QEPNodeTypeEnum.QEPGROUPBY)
                        {
                            valueList = ((IOutputList)aChildNode).getOutputList();
                            for (int i=0; i<allFids.length; i++)
                            {
                                anExp = valueList.getChild(allFids[i].getVirtualColumnNo());
                                if (anExp.getType() != SQLNodeTypeEnum.SQLFID)
                                {
                                    bOk = false;
                                    break;
                                }
                                allFids[i] = (SQLFid)anExp;
                            }
                        }
                        if (!bOk) break;
                        // A leaf ends the walk so that getChild(0) is never called on a node with
                        // no children.
                        if (aChildNode.getNumberChildren() == 0) break;
                        
                        aChildNode = aChildNode.getChild(0);
                    }
                }

                // Now see if child sort keys are the equivalent ie same vcno references
                // We only care about the first n sort keys where n = min number of keys for the two sorts.

                if (bOk){
                    // Only the common prefix of keys must match, for example 3 top keys against 2
                    // child keys compares 2. Extra top keys are appended by apply.
                    nKeys = Math.min(topSortKeyList.getNumberChildren(), childSortKeyList.getNumberChildren());
                    for(int i=0; i<nKeys && bOk; i++){

                        SQLSortKey topSortKey = (SQLSortKey)topSortKeyList.getChild(i);
                        SQLSortKey childSortKey = (SQLSortKey)childSortKeyList.getChild(i);
                        // Direction and null order must both agree; a key matching on column alone
                        // still ties rows in a different order.
                        if (topSortKey.isAscending() == childSortKey.isAscending() && topSortKey.getNullOrder() == childSortKey.getNullOrder())
                        {
                            IXQEQueryNode childKeyExp = childSortKey.getChild(0);
                            if (childKeyExp.getType() != SQLNodeTypeEnum.SQLFID
                                    || ((SQLFid)childKeyExp).getVirtualColumnNo() != allFids[i].getVirtualColumnNo())
                                bOk = false;
                        } else {
                            bOk = false;
                        }
                    }                     
                }
            }  else {
                // child is directly a sort so simple condition
                // check that the keys of the two sorts are the same
                // We only care about the first n sort keys where n = min number of keys for the two sorts.
            
                int nKeys = Math.min(topSortKeyList.getNumberChildren(), childSortKeyList.getNumberChildren());
            
                for(int i=0; i<nKeys && bOk; i++)
                {
                    SQLSortKey topSortKey = (SQLSortKey)topSortKeyList.getChild(i);
                    SQLSortKey childSortKey = (SQLSortKey)childSortKeyList.getChild(i);
            	
                    // With no node in between, the keys can be compared as expressions directly
                    // without mapping column numbers.
                    if (!topSortKey.isSameExpression(childSortKey, false))
                        bOk = false;
                }
            }
        }

	    if (bOk) 
        {
            traceQueryCondition(bOk, "Sort query block can be collapsed.", pTrace);
	    } 
        else 
        {
            traceQueryCondition(bOk, "Sort query block cannot be collapsed.", pTrace);
	    }

        return bOk;
    }

}
