/*
 * Removes a SORT that sits on a PROJECT over a merge join when the sorted inputs of that join
 * already give the order the top sort asks for. passesNodeCondition checks the shape of the tree
 * and then matches each top sort key against the same key position in the lower sort on the side
 * of the join that supplies its column. apply copies any extra top keys onto one lower sort,
 * rebasing column numbers for the second sort, and then removes the top sort. Both methods map top
 * keys to join columns through getFieldIdentifiers.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPPlan;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation collapses a top sort node over a project over a
 * join that has at least two sort node children.  Extra keys of the top
 * sort node are added to the first or the second lower sort node,
 * depending on which side of the join the column comes from.
 *
 */
public class CollapseSortOverMergeJoin extends RQETransformation
{
	
  /**
	 * Constructor
	 */
	public CollapseSortOverMergeJoin()
	{
		// Runs in pass 5, top-down, and only on sort nodes.
		mName = "Collapse sort nodes.";
        mPassNumbers = new int[] { 5 };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		mTypes = new int[] { SQLNodeTypeEnum.SQLSORT };
	}

    @Override
	public void apply(
            IXQEQueryNode     theSortNode,
            IPlanningEnvironment aPlanningEnv)
 	{
        XQENodeFactory    nodeFactory = aPlanningEnv.getNodeFactory();
        // apply casts and indexes without checking. passesNodeCondition is what tests that the
        // child is a project over a merge join with at least two sort children and that every top
        // key maps to a field identifier.
        SQLProject     projNode = (SQLProject)theSortNode.getChild(0);
		IXQEQueryNode[]   sortNodes = projNode.getChild(0).getChildrenOfType(SQLNodeTypeEnum.SQLSORT); 
        SQLSortKeyList  topKeyList = (SQLSortKeyList)theSortNode.getChild(1);
        // Only the first lower sort's key count decides how many top keys count as already
        // matched; top keys past that count are the extra ones copied down.
        SQLSortKeyList  lowerSortKeyList = (SQLSortKeyList)sortNodes[0].getChild(1);
        
        // Add each extra top sort key to the lower sort node whose side of the
        // join supplies its column; columns of the second sort are renumbered.

        if (topKeyList.getNumberChildren() > lowerSortKeyList.getNumberChildren()){

            SQLValueList    valueList = projNode.getOutputList();
            // Join virtual column numbers below the first sort's column count come from the left
            // input, and the rest come from the right input.
            int             nColumns = ((SQLQueryNode)sortNodes[0]).getNumberColumns();
            SQLSortKeyList  farRightSortKeyList = (SQLSortKeyList)sortNodes[1].getChild(1);
            // allFids is indexed like the top key list, so allFids[i] is the project column that
            // top key i refers to.
            SQLFid[]        allFids = getFieldIdentifiers(topKeyList, valueList);

            for (int i=lowerSortKeyList.getNumberChildren(); i<topKeyList.getNumberChildren(); i++)
            {
                SQLSortKey theSortKey = (SQLSortKey)topKeyList.getChild(i);
                int       vColumnNo = allFids[i].getVirtualColumnNo();

                SQLFid  anFid = (SQLFid)valueList.getChild(theSortKey.getColumnNo());
                // A deep copy is added so that the project's output list keeps its own field
                // identifier node.
                SQLFid  aFidNode = (SQLFid)nodeFactory.deepCopyNode(anFid);

                // Example: with nColumns 3, a key whose column has vcno 2 goes to the first sort
                // unchanged, and a key with vcno 4 goes to the second sort renumbered to 1.
                if (vColumnNo < nColumns)
                {
                    lowerSortKeyList.addSortKey(
                                  nodeFactory,
                                  aFidNode, 
                                  theSortKey.isAscending(),
                                  theSortKey.getNullOrder());
                } else {
                    aFidNode.setVirtualColumnNo(vColumnNo - nColumns);
                    farRightSortKeyList.addSortKey(
                                  nodeFactory,
                                  aFidNode, 
                                  theSortKey.isAscending(),
                                  theSortKey.getNullOrder());
                }
            }
        }

		// The extra keys now live on a lower sort, so the top key list is detached and the sort
		// node is extracted from the tree.
		theSortNode.getChild(1).detach();
		theSortNode.extract();
	}
  
    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode     theQueryNode, 
            IPlanningEnvironment aPlanningEnv)
    { 
        XQETrace          pTrace = aPlanningEnv.getTrace();

		IXQEQueryNode     aChildNode = theQueryNode.getChild(0);
        // A DISTINCT sort also removes duplicates, so it is never collapsed; the sort must also
        // sit directly on a project that sits directly on a merge join.
        boolean           bOk = !((SQLSort)theQueryNode).isDistinct() && 
		                        aChildNode.getType() == SQLNodeTypeEnum.SQLPROJECT && 
                                aChildNode.getChild(0).getType() == QEPNodeTypeEnum.QEPMERGEJOIN;

		IXQEQueryNode[]   sortNodes = null;
		
        // Top node is a project over a join
        if (bOk) {
			// Need at least two sort children
			sortNodes = aChildNode.getChild(0).getChildrenOfType(SQLNodeTypeEnum.SQLSORT);
			// The join needs at least two sort children, and the first of them must not have a
			// QEPPlan as its input.
			bOk = sortNodes.length >= 2 && !(sortNodes[0].getChild(0) instanceof QEPPlan);
		}	

        // Make sure that every top sort key refers to a field identifier
        if (bOk) {
			SQLValueList	valueList = ((SQLProject)aChildNode).getOutputList();
            IXQEQueryNode aSortKeyList = theQueryNode.getChild(1);
            // A null result means at least one top key orders by a project column that is not a
            // plain field identifier.
            SQLFid[]    allFids = getFieldIdentifiers(aSortKeyList, valueList);
            bOk = allFids != null;

			// Now see if child sort keys are the equivalent 
			if (bOk) 
			{
                int   nColumns = ((SQLQueryNode)sortNodes[0]).getNumberColumns();
                IXQEQueryNode loweSortKeyList = sortNodes[0].getChild(1);
                IXQEQueryNode farRightSortKeyList = sortNodes[1].getChild(1);
				
                int nExtra = 0;
                // Top keys within the first sort's key count must match key i of the lower sort on
                // their side; keys past that count are only tallied by side.
                for (int i = 0; i < aSortKeyList.getNumberChildren() && bOk; i++)
                {
					SQLFid  topSortFid = allFids[i];
				    int       vColumnNo = topSortFid.getVirtualColumnNo();
                    
                    if (i >= loweSortKeyList.getNumberChildren())
                    {
						// nExtra counts +1 for each extra key from the left input and -1 for each
						// from the right.
						if (vColumnNo < nColumns)
                            nExtra++;
                        else
                            nExtra--;
                    } else {
						SQLSortKey  topSortKey = (SQLSortKey)aSortKeyList.getChild(i);
	                    SQLSortKey  childSortKey = null;

						if (vColumnNo < nColumns)
	                    {
	                        childSortKey = (SQLSortKey)loweSortKeyList.getChild(i);
	                    } else {
                            // A right-side key is compared at the same index i in the second
                            // sort's list, with its column rebased to that input.
                            childSortKey = (SQLSortKey)farRightSortKeyList.getChild(i);
	                        vColumnNo -= nColumns;
	                    }

	                    // Direction and null ordering must be equal, and the lower key's field
	                    // identifier must point at the same rebased column.
	                    if (topSortKey.isAscending() == childSortKey.isAscending() && topSortKey.getNullOrder() == childSortKey.getNullOrder())
	                    {
	                        SQLFid  srcFid = (SQLFid)childSortKey.getChild(0);
						
                            if (srcFid.getVirtualColumnNo() != vColumnNo)
	                            bOk = false;
	                    } else
	                        bOk = false;
	                }
				}
                // Example: two extra keys both from the left give nExtra 2, which equals 2 and
                // passes; one from each side gives 0 and fails, since apply adds extras to one
                // list per side.
                if (bOk && aSortKeyList.getNumberChildren() > loweSortKeyList.getNumberChildren())
                    // Ensure that all additional sort keys come from the same side of the join
                    bOk = Math.abs(nExtra) == (aSortKeyList.getNumberChildren() - loweSortKeyList.getNumberChildren());
                
			}
		}

	    if (bOk) 
        {
            traceQueryCondition(bOk, "Sort nodes can be collapsed.", pTrace);
	    } 
        else 
        {
            traceQueryCondition(bOk, "Sort nodes cannot be collapsed.", pTrace);
	    }

        return bOk;
    }

    /**
     * Maps each sort key's column number to the entry at that position in the value list. The
     * returned array lines up with the key list. It returns null at the first entry that is not a
     * field identifier.
     */
    private SQLFid[] getFieldIdentifiers(IXQEQueryNode aSortKeyList, SQLValueList valueList)
    {
		int 	nKeys = aSortKeyList.getNumberChildren();
        SQLFid[]	allFids = new SQLFid[nKeys];
	    IXQEQueryNode anExp;
        for (int i=0; i<nKeys; i++)
	    {
			SQLSortKey	theSortKey = (SQLSortKey)aSortKeyList.getChild(i);
			
			anExp = valueList.getChild(theSortKey.getColumnNo());
			if (anExp.getType() != SQLNodeTypeEnum.SQLFID)
				return null;
		
			allFids[i] = (SQLFid)anExp;
		}

		return allFids;
    }	

}
