/*
 * Stores a deep copy of a value detail filter's boolean expression on its parent MDX query under
 * the queryValueDetailFilter property. passesNodeCondition allows this once per query, and only
 * when the provider fetches data with query context and the filter references measure hierarchies
 * alone. The filter must also be the query's only value detail filter, and every value expression
 * in the query must lie inside it. apply reads the filter's first child and treats the node's
 * parent as the MDX query, which the condition also casts it to.
 */
package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.Set;

/**
 * When there is only one query filter statement and it has valude detail filter in
 * it, put the metadata filter information into the MDXQuery.
 */
public final class CopyValueDetailFilterToQuery extends Transformation {

    /**
     * Property key shared by the condition and apply; a non-null value means the copy has already
     * been made.
     */
    public static final String PROP_QUERY_VDF = "queryValueDetailFilter";

    public CopyValueDetailFilterToQuery() {
        mName = "Copy V5 detail filters and Slicer within a CogMDX query as CogMDXDetailFilter and Slicer.";
        mPassNumbers = new int[] {10};
        mTypes = new int[] {OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        final IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The expression is deep-copied rather than referenced, so the stored property is a
        // separate node tree from the filter's child.
        node.getParent().setPropertyValue(PROP_QUERY_VDF,
                (AbstractMDXBooleanExpression)nodeFactory.deepCopyNode(node.getChild(0)));
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
            PlanningEnvironment environment) {
        // Assert the node has correct number of children and valid category of children
        node.throwOnInvalidChildCategories();
        XQETrace trace = environment.getTrace();

        MDXQuery mdxQuery = (MDXQuery)node.getParent();
        // An existing property value means an earlier run already copied a filter, which keeps the
        // rule from applying twice to the same query.
        if (mdxQuery.getPropertyValue(PROP_QUERY_VDF) != null) {
            traceNodeCondition(false, "The query detail filters are already copied to MDXQuery.", trace);
            return false;
        }

        if (!mdxQuery.supportFetchingDataWithQueryContext()) {
            traceNodeCondition(false, "No filter context support in LOLAP cube for this provdier.", trace);
            return false;
        }

        // First check if the filter only has measureHierarchy
        Set<IHierarchy> hierarchies =
            ((AbstractMDXBooleanExpression)node.getChild(0)).getReferencedHierarchies();
        // An empty hierarchy set passes this loop, while a single non-measure hierarchy rejects
        // the filter.
        for (IHierarchy hierarchy : hierarchies) {
            if (!hierarchy.getDimension().isMeasuresDimension()) {
                traceNodeCondition(false,
                        "Exclude the case when VDF has non measure hierarchy involved.",
                        trace);
                return false;
            }
        }

        // Counts value detail filters among the query's children, so a second one rejects the
        // node.
        if (mdxQuery.getNumberChildrenOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER) > 1) {
            traceNodeCondition(false,
                    "The query has more than one valude detail filters after normalizatin. Exclude the case.",
                    trace);
            return false;
        }

        // Then check to make sure there is no other value expressions in the query
        IXQEQueryNode[] mdxValuesInQuery = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_VALUE, false);
        List<IXQEQueryNode> mdxValuesInFilter =
            node.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_VALUE, false);

        // Every value node in the query must also be among the filter's own value nodes; one value
        // expression found anywhere else stops the copy.
        for (IXQEQueryNode mdxValue : mdxValuesInQuery) {
            if (!mdxValuesInFilter.contains(mdxValue)) {
                traceNodeCondition(false, "The query has other value expression.", trace);
                return false;
            }
        }

        traceNodeCondition(true, "Copy the VDF to the MDX property for later use.", trace);
        return true;

    }
}
