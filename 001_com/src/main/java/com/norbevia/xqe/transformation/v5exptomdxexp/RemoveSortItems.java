package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 *  Removes V5SortItems from V5ValueSet nodes.
 */
public class RemoveSortItems extends AbstractV5ToCogMDXTransformation
{

    /**
     * Registers for pass 3 only; the node types listed here are the only ones apply and
     * passesNodeCondition are ever invoked on.
     */
    public RemoveSortItems ()
    {
        mName = "Remove V5SortItems from V5ValueSet.";
        mPassNumbers = new int[]{ 3 };
        mTypes = new int [] {V5NodeTypeEnum.SORTITEM, OLAPNodeTypeEnum.TNODE_SORTITEM};
    }
    
    /**
     * Method to apply the transformation to the specified node.
     * @param queryNode the node to transform to its representation in the AST.
     * @param environment the current planning environment.
     */
    public void apply (
        final IXQEQueryNode queryNode, final PlanningEnvironment environment)
    {
      // Type 1118 nodes are handled in place; every other registered type is simply detached.
      if (queryNode.getType() == OLAPNodeTypeEnum.TNODE_SORTITEM)
      {
        // if the parent is a CogMDXGroup, remove the node, otherwise..
        if (queryNode.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
          queryNode.detach();
        else                                  // replace the parent with its first child
          queryNode.getParent().exchange(queryNode.getParent().getChild(0));
      }
      else
        queryNode.detach(); // just get rid of it
    }
    
    /**
     * Checks if a node can apply this transformation.
     * @param queryNode the query node to check
     * @param environment the current planning environment
     * @return true if the condition for this transformation is satisfied.
     */
    public boolean passesNodeCondition (
        final IXQEQueryNode queryNode, final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        //Get the ReportSummary ancestor and, if it is of category 1080,
        //make sure that queryNode is a descendant of its first child.
        int[] queryNodeTypes = {OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY, 
            OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION};

        // Finds the nearest ancestor of either category; with no such ancestor the node is left
        // untouched.
        IXQEQueryNode reportSummary = queryNode.getAncestorOfCategories(queryNodeTypes);

        if (reportSummary == null)
        {
            traceNodeCondition (false, "V5ValueSet is not a descendant of a Report " +
                "Summary", trace);
            return false;
        }
        else if( reportSummary.isOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY) &&
         !queryNode.isAncestor(reportSummary.getChild(0)) )
        {
            traceNodeCondition (false, "V5ValueSet is not a descendant of the first child " +
            "of a Report Summary", trace);
            return false;
        }

        // Reached for any node under a qualifying ancestor; the trace text does not reflect a
        // check made here.
        traceNodeCondition(true, "The V5ValueSet node has at least one V5SortItem "+
                "child node.", trace);

        return true;
    }
}
