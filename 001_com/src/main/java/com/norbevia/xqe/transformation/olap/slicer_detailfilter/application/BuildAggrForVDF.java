/*
 * Builds the aggregation for a value detail filter during planning pass 18. passesNodeCondition
 * admits a filter only when it is flagged as needing aggregation, has no aggregation yet, and
 * every TNodeApplyVDFToSet it references holds no detail filter ids. apply then folds all
 * unprocessed value detail filters of the enclosing MDX query into one condition and attaches that
 * condition and an aggregation set to the target node. Finally it flags every other filter in that
 * list, so the one aggregation serves them all.
 */
package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeAbstractMDXNode;
import com.norbevia.xqe.ast.olap.TNodeApplyVDFToSet;
import com.norbevia.xqe.ast.olap.TNodeValueDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.Iterator;
import java.util.List;

public class BuildAggrForVDF extends Transformation
{
    /**
     * Main constructor.
     */
    public BuildAggrForVDF()
    {
        mName = "Build Aggregation For Value Detail Filter.";
        // The transformation runs only in pass 18 and is offered only nodes of the value detail
        // filter type.
        mPassNumbers = new int[] {18};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER};
    }

    /**
     * Builds the aggregation condition and set for the target value detail filter.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // Find out all the VDF nodes in current query needs to build aggregation.
        List<TNodeAbstractMDXNode> tnodesVDF = DFSLAggrUtil.getUnprocessedVDFs(mdxQuery);
        // The condition covers the whole list, target included, so each filter gathered here is
        // represented in this single aggregation.
        AbstractMDXBooleanExpression dfCond = DFSLAggrUtil.generateSingleVDFCondition(factory, tnodesVDF);

        //  Construct the aggregation set.
        MDXLevelInfo queryProjLevelInfo = mdxQuery.getLevelInfo();
        AbstractMDXSet aggrSet = DFSLAggrUtil.constructVDFAggregationSet(factory, mdxQuery, queryProjLevelInfo);
        // A null aggregation set means the projected levels gave nothing to aggregate over, so a
        // one-element set holding the current member of the measures hierarchy is used instead.
        if (aggrSet == null)
        {
            MDXCurrentMember mdxCurrentMember = 
                MDXBuilder.buildMDXCurrentMemberExpr(factory, mdxQuery.getMeasuresHierarchy());
            aggrSet = MDXBuilder.buildMDXSetExpr(factory, mdxCurrentMember);
        }
        
        // The condition is added before the set, so it comes first among the children added here.
        node.addChild(dfCond);
        node.addChild(aggrSet);
        
        //  Remove current target node from tnodesVDF
        Iterator<TNodeAbstractMDXNode> iter = tnodesVDF.iterator();
        while (iter.hasNext())
        {
            // Reference identity is enough because the list holds the actual nodes of this query
            // tree.
            if ((IXQEQueryNode)iter.next() == node)
            {
                // Only the target is removed, so the flagging below reaches just the other filters
                // whose condition now lives on this node.
                iter.remove();
                break;
            }
        }
        
        // Flags the value detail filter nodes that aggregation has been already applied to them.
        DFSLAggrUtil.flagNodesWithAggregationApplied(tnodesVDF);
    }

    /**
     * Checks the target node of the transformation, and returns true if transformation must be applied
     * to the node, false otherwise.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        // A missing property means the node has not been assessed yet, which is a separate case
        // from an explicit FALSE.
        if (node.getPropertyValue("AggregationRequired") == null)
        {
            traceNodeCondition(false, "The target TNodeValueDetailFilter node has not yet been flagged as " +
                "necessitating aggregation in the query.", trace);
            return false;
        }
        else if (node.getPropertyValue("AggregationRequired") == Boolean.FALSE)
        {
            traceNodeCondition(false, "The query does not require an aggregation for the target " +
                "TNodeValueDetailFilter node.", trace);
            return false;
        }
        else if (node.getPropertyValue("AggregationApplied") == Boolean.TRUE)
        {
            traceNodeCondition(false, "Aggregation has already been applied for the target " +
                "TNodeValueDetailFilter node.", trace);
            return false;
        }
        else if (((TNodeValueDetailFilter)node).getAggregationExpression() != null)
        {
            traceNodeCondition(false, "Aggregation has already been built for the target node.", trace);
            return false;
        }
        else if (!node.validateChildCategories())
        {
            traceNodeCondition(false, "The child categories of the target TNodeValueDetailFilter node " +
                "are invalid.", trace);
            return false;
        }
        
        IXQENodeFactory factory = env.getNodeFactory();
        // These ids name the TNodeApplyVDFToSet nodes tied to this filter; aggregation waits until
        // each has no detail filter ids left.
        List<Integer> tnIds = ((TNodeValueDetailFilter)node).getTNodeApplyVDFSetIds();
        Iterator<Integer> iter = tnIds.iterator();
        while (iter.hasNext())
        {
            Integer tnId = iter.next();
            // The id is resolved through the factory's node index, so a stored id that is not
            // registered there would not yield a node.
            IXQEQueryNode tNodeApplyVDFToSet = factory.getNodeIndex().getNodeByID(tnId);
            if (((TNodeApplyVDFToSet)tNodeApplyVDFToSet).getDetailFilterIds().size() > 0)
            {
                traceNodeCondition(false, "The TNodeApplyVDFToSet still not completely processed.", trace);
                return false;
            }
        }
        traceNodeCondition(true, "Aggregatoin for the value detail filter can be built.", trace);
        return true;
    }
}
