package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
* This transformation changes s_within set clause to s_within detail in 
* relational crosstab. 
*/
public final class ConvertWithinSetToWithinDetailForRelationalXtab extends Transformation
{
    public ConvertWithinSetToWithinDetailForRelationalXtab()
    {
        // Runs in pass 6 on nodes of type 201039, which are cast to V5AggregateWithinClause.
        mName = "Converts within set to winthin detail for report summary.";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE };
    }

    /**
     * The pattern of the tree that this transformation rewrites looks like this:</br>
     *  
     * </pre> <code> 
     *      old expression:<br/>
     *      AggregateWithinClause(withinSet)<br/>
     *          DataItem (not a fact)<br/>
     *   
     *      new expression:<br/>
     *      AggregateWithinClause(withinSet, scope=true)<br/>
     *          DataItem (not a fact)<br/>
     * </code> </pre>
     * @param node - A node to transform.
     * @param environment - A PlanningEnvironment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        V5AggregateWithinClause withinClause = (V5AggregateWithinClause) node;
        // Once scope is set, passesNodeCondition rejects the node, so the rewrite happens only
        // once.
        withinClause.setPropertyValue("scope",
                Boolean.TRUE);
    }

    /**
     * This method is here to check the within clause and the V5Source of
     * the enclosing V5Query for some characteristics to see whether
     * or not to apply the transformation.
     * 
     * @param node - a V5AggregateWithinClause.
     * @param environment - a PlanningEnvironment.
     * @return boolean True if the tests pass and thus the transformation
     *         should be applied, False if not.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        V5AggregateWithinClause withinClause = (V5AggregateWithinClause) node;
        // Type 1 is excluded, and a clause whose scope is already set in any way is also skipped.
        if (withinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL &&
                withinClause.getPropertyValue("scope")== null)
        {
            V5Query v5Query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
            if (v5Query != null)
            {
                V5Source src = v5Query.getV5Source();
                Object cube = src.getPropertyValue(
                		"needTabularStream");
                // Applies only after a CubeWrapper has been stored on the source. In the same pass
                // this is done by CreateCubeWrapperForRelationalCrosstab.
                if (cube instanceof CubeWrapper)
                {
                    // check the refDataItem of the node 
                    // the dataItem should not be a fact
                    String refDataItem = getSingleRefDataItem(node);
                    // With zero or several children, or with a child that is not a data item, the
                    // result is null and no change is made.
                    if (refDataItem != null)
                    {
                        V5DataItem item = 
                            v5Query.getV5Selection().
                                getDataItemByRefName(refDataItem);
                        // Fact items are left alone, and only non-fact data items get the detail
                        // scope. The item is not checked for null here.
                        status = !TabStreamUtil.isFactItem(item); 
                    }
                }
            }
        }
        
        if (status)
        {
            traceNodeCondition(status, "need to convert within set to within detail in Relational XTab.", trace);
        } else
        {
            traceNodeCondition(status, "not within set .", trace);
        }
        return status;
    }

    /**
     * Checks whether the within clause node is associated with a single data item.
     * 
     * @param node - a node to transform.
     * @return String - The name of the data item if the node has exactly one
     *         child and that child is a V5DataItem, null otherwise.
     */
    protected String getSingleRefDataItem(IXQEQueryNode node) 
    {
        // Type 101003 is the V5DataItem node type; the check must come before the cast on the next
        // line.
        if (node.getNumberChildren() == 1 && node.getChild(0).getType() == V5NodeTypeEnum.DATAITEM)
        {
            V5DataItem detailItem = (V5DataItem)node.getChild(0);
            return detailItem.getNameProperty();
        }
        return null;
    }
}
