package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionFactory;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.ActionTypeEnum;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.InsertCrosstabSpacer;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation builds a new XOLAPEdgeMapping root node into the MDXEdge's context.
 */
public class BuildXOLAPEdgeMapping extends Transformation {

    /**
     * Constructor fills Transformation base properties.
     */
    public BuildXOLAPEdgeMapping()
    {
        mName = "This transformation builds an XOLAPEdgeMapping node.";
        mPassNumbers = new int[] {35};
        mTypes = new int[] {OLAPNodeTypeEnum.MDX_EDGE};
    }

    /** Applies on the target MDXEdge:
     *  <ul><li> 1. creates a new XOLAPEdgeMapping;
     *      <li> 2. inserts it as an ancestor of the MDXEdge.
     *  </ul>
     *  @param  node  The target node to which the transformation needs to
     *          be applied.
     *  @param  env   The planning environment useful to the transformation.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment env) {

        // Clearing this flag lets the group-position step run again on this edge once the mapping
        // exists.
        node.removeProperty("CogMDXGroupPositionWhitinMDXEdgeApplied");

        // set the target node, the MDXEdge
        MDXEdge mdxEdge = (MDXEdge)node;
        
        // make a lookup into the MDXEdge's MDXQuery parent
        MDXQuery mdxQuery = (MDXQuery)mdxEdge.getParent();

        // determine the position in the MDXQuery of the target MDXEdge (uses its ordinal)
        IXQEQueryNode predecessor = mdxQuery;
        // The ordinal is read before the loop below, which compares it with mappings already
        // placed above the query.
        int ordinal = mdxQuery.getEdgeOrdinal(mdxEdge);

        // forward moving until the predecessor doesn't preceed the target
        while (predecessor.getParent().getType() == XNodeTypeEnum.XOLAPEDGEMAPPING) {
            XOLAPEdgeMapping xOLAPEdgeMapping = (XOLAPEdgeMapping)predecessor.getParent();
            if(xOLAPEdgeMapping.getEdgeOrdinal()<ordinal)break;
            predecessor=xOLAPEdgeMapping;
        }

        // creates the XOLAPEdgeMapping instance
        IXQENodeFactory nodeFactory = env.getNodeFactory();
        XOLAPEdgeMapping xOLAPEdgeMapping = (XOLAPEdgeMapping)nodeFactory.createNode(XNodeTypeEnum.XOLAPEDGEMAPPING);
        // The edge is linked to the mapping before the tree insertion, and passesNodeCondition
        // uses that link to stop this pass running twice on one edge.
        mdxEdge.setXOLAPEdgeMapping(xOLAPEdgeMapping);
        
        // copies the MDXEdge's properties to the new XOLAPEdgeMapping
        xOLAPEdgeMapping.setEdgeOrdinal(ordinal);
        xOLAPEdgeMapping.setEdgeName(mdxEdge.getV5Name());
        xOLAPEdgeMapping.setEdgeLevelInfo(mdxEdge.getLevelInfo());
        xOLAPEdgeMapping.setV5Hierarchies(mdxEdge.getReportHierarchies());
        xOLAPEdgeMapping.setEdgeHasMDXNonEmpty(mdxEdge.getMDXNonEmptyProperty());

        // creates a main rowcycle
        xOLAPEdgeMapping.createRootRowCycle(env);

        // propagate spacers to rowcycle if necessary
        if (mdxEdge.getSpacerList() != null) {
             ActionFactory actionFactory = env.getEdgeElementFactory().getActionFactory();
             InsertCrosstabSpacer spacerAction = (InsertCrosstabSpacer)actionFactory.createActionByType(ActionTypeEnum.INSERT_CROSSTAB_SPACER_TYPE);
             xOLAPEdgeMapping.getRootRowCycle().addAction(spacerAction);
             spacerAction.setSpacerList(mdxEdge.getSpacerList());
             // The spacer list is moved rather than copied; clearing it on the edge means the
             // spacers are attached to exactly one place.
             mdxEdge.setSpacerList(null);
        }

        // sets the parent of the "predecessor" to the new XOLAPEdgeMapping
        predecessor.insertParent(xOLAPEdgeMapping);

        // For non-list reports nested below an enclosing mapping node, rows are added based on
        // the edge position; the list report flag is taken from the mdx query.
        if(!mdxQuery.isListReport() && xOLAPEdgeMapping.getAncestorOfType(XNodeTypeEnum.XV5REFORM)!=null){
            xOLAPEdgeMapping.getRootRowCycle().setRowsAddedBaseOnEdgePosition(true);
        }
        xOLAPEdgeMapping.setListReport(mdxQuery.isListReport());
    }

    /** @see Transformation#passesQueryCondition(IXQEQueryNode, PlanningEnvironment) */
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env) {
        // get the trace
        XQETrace trace = env.getTrace();

        // set the target node, the MDXEdge
        MDXEdge mdxEdge = (MDXEdge)node;

        // querify if the MDXEdge has no parent of type MDXQuery
        if ((mdxEdge.getParent() == null) || (mdxEdge.getParent().getType() != OLAPNodeTypeEnum.MDX_QUERY))  {
            traceQueryCondition(false,
                                "The target MDXEdge has not an MDXQuery parent.",
                                trace);
            return false;
        }

        traceQueryCondition(true,
                            "The target MDXEdge has an MDXQuery parent.",
                            trace);
        return true;
    }

    /** @see Transformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment) */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
        // get the trace
        XQETrace trace = env.getTrace();

        // set the target node, the MDXEdge
        MDXEdge mdxEdge = (MDXEdge)node;

        // checks if the MDXEdge has already an associated XOLAPEdgeMapping node
        if(mdxEdge.getXOLAPEdgeMapping() != null) {
            traceNodeCondition(false,
                               "The target MDXEdge has already an associated XOLAPEdgeMapping.",
                               trace);
            return false;
        // checks if the MDXEdge has no CogMDXGroup descendant
        } else if (mdxEdge.getFirstDescendantOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP, false) == null) {
            traceNodeCondition(false,
                               "The target MDXEdge has no CogMDXGroup descendant.",
                               trace);
            return false;
        }

        traceNodeCondition(true,
                           "The target MDXEdge has not yet an associated XOLAPEdgeMapping.",
                           trace);
        return true;
    }

}
