package com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Transformation that decides, once per V5 edge, whether the edge handles crosstab spaces itself,
 * by looking for value spacers nested below other value spacers.
 */
public class TurnOffHandlingOfCrosstabSpaces extends AbstractV5ToCogMDXTransformation
{

    public TurnOffHandlingOfCrosstabSpaces ()
    {
        mName =  "Turns off on the given edge the handling of crosstab spaces'.";


        // Runs only in pass 4 and only on nodes of type 101049, which apply casts to V5Edge.
        mPassNumbers =  new int[] {4} ;
        mTypes =  new int[] {V5NodeTypeEnum.EDGE} ;
    }



    /*********************************************************************************
    *    Method apply
    *    The purpose of this method is to perform the actual rewrite
     */
    @Override
    public void apply (IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5Edge v5Edge =  (V5Edge)node;
        // Assumes the edge sits below an MDXQuery ancestor; a missing ancestor would fail when the
        // edge is recorded.
        MDXQuery mdxQuery = (MDXQuery)v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IXQEQueryNode children[] = v5Edge.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);

        // A top-level group that is itself a spacer starts the recursion with
        // ancestorIsCrosstabSpace set, so a spacer found anywhere below it counts as nesting.
        for (IXQEQueryNode nestedGroup: children)
        {
            // Each group's first child is assumed to be its V5ValueSet; a group with no children
            // or another first child fails here.
            V5ValueSet nestedV5ValueSet = (V5ValueSet)nestedGroup.getChild(0);

            //The handling of crosstab spaces is turned off if value spacers are nested below each other on this edge.

            boolean ancestorIsCrosstabSpace = nestedV5ValueSet.isSpacerNoCellValue() || nestedV5ValueSet.isSpacerCellValue();
            if (isNestingValueSpacers ((V5EdgeGroup)nestedGroup, ancestorIsCrosstabSpace))
            {
                v5Edge.setHandleCrossTabSpaces(false);
                int edgeID = v5Edge.getEdgeID();

                //Record this edge as one with crosstab spacers on the query.
                mdxQuery.addEdgeWithCrosstabSpacers(edgeID);
                // One nested pair is enough to switch handling off, so the remaining groups are
                // not checked.
                return;
            }
        }

        // Setting a non-null value here, as well as the false above, is what keeps
        // passesNodeCondition from accepting this edge a second time.
        v5Edge.setHandleCrossTabSpaces(true);


    }


    /*********************************************************************************
    *    Method isNestingValueSpacers
    *    The purpose of this method is to evaluate if a spacer value set is nested below another spacer value set.
     */
    protected boolean isNestingValueSpacers (V5EdgeGroup spacerGroup, boolean ancestorIsCrosstabSpace)
    {
        // Depth-first search; ancestorIsCrosstabSpace tells whether any group on the path above is
        // a spacer.
        IXQEQueryNode children[] = spacerGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP);

        boolean currAncestorIsCrosstabSpace;
        for (IXQEQueryNode nestedGroup: children)
        {
            V5ValueSet nestedV5ValueSet = (V5ValueSet)nestedGroup.getChild(0);
            // Reset for each sibling so a spacer sibling does not mark its own siblings' subtrees
            // as below a spacer.
            currAncestorIsCrosstabSpace = ancestorIsCrosstabSpace;
            if (nestedV5ValueSet.isSpacerNoCellValue() || nestedV5ValueSet.isSpacerCellValue())
            {
                currAncestorIsCrosstabSpace = true;
                // A spacer with a spacer anywhere above it is the nesting being searched for, e.g.
                // spacer > plain group > spacer returns true.
                if (ancestorIsCrosstabSpace)
                    return true;
            }

            if (isNestingValueSpacers ((V5EdgeGroup)nestedGroup, currAncestorIsCrosstabSpace))
                return true;
        }

        return false;

    }


    /*********************************************************************************
    *    Method passesNodeCondition
    *    The purpose of this method is to further filter the condition under which a transformation should be applied
     */
    @Override
    public boolean passesNodeCondition (IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        V5Edge v5Edge =  (V5Edge)node;
        MDXQuery mdxQuery = (MDXQuery)v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);

        //If the query references a v5 member set, this transformation is not applied.
        if (mdxQuery.getPropertyValue("hasMemberSetReference") == Boolean.TRUE)
        {
            traceNodeCondition(false, "Found a V5 MemberSet reference.", trace);
            return false;
        }

        //The transformation is applied only once per edge.
        if (v5Edge.getHandleCrossTabSpaces() != null)
        {
            traceNodeCondition(false, "The transformation was alrewady applied.", trace);
            return false;
        }

        traceNodeCondition(true, "The transformation is required.", trace);
        return true;
    }

}
