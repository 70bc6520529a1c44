/*
 * Expands a V5ValueSet so that later MDX generation can work from the data item expressions
 * themselves rather than from their names. apply finds the V5 query named by the enclosing
 * MDXQuery's refQuery property in the ancestor V5QuerySet, then deep-copies data items from that
 * query's selection. It copies either the one item named by the node's own refDataItem, or one
 * item per data item reference in its first group body, and in both cases one item per sort item.
 * Sort items also get the position of the enclosing edge within the ancestor RSAPIDataset. The
 * retrieveV5ValueSetExpressionApplied flag set at the end of apply makes passesNodeCondition
 * refuse the same node again.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.v5.binding.BindIdentifierNotFoundException;

final public class RetrieveV5ValueSetExpression extends AbstractV5ToCogMDXTransformation
{

    public RetrieveV5ValueSetExpression()
    {
        super();
        mName = "Retrieve V5ValueSet data item expression to copy it within the MDX query.";
        // Runs only in planning pass 2, and only on nodes of type VALUESET.
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }

    /**
     * Is applied to the V5ValueSet node.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        MDXQuery mdQuerySpec = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String refQueryName = mdQuerySpec.getRefQueryProperty();
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        // Data items are looked up in the selection of the query that the MDX query refers to, so
        // each copy carries that query's definition of the item.
        V5Selection v5Selection = v5QuerySet.getV5Query(refQueryName).getV5Selection();

        // A value set either names a single data item through refDataItem or, when that property
        // is null, lists member sets inside a group body; the sort items below are handled in both
        // cases.
        String refDataItemName = (String) node.getPropertyValue("refDataItem");
        if ( refDataItemName != null )
        {

            // find the data item reference in the original query
            V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);

            // deep copy of the data item, added as the first child
            V5DataItem v5DataItemCopy = (V5DataItem) nodeFactory.deepCopyNode(v5DataItem);
            // Inserting at index 0 puts the copy ahead of any existing children, such as a group
            // body or sort items.
            node.addChild(v5DataItemCopy, 0);

            // A copy without a solve order gets the undefined data item ref solve order, so every
            // copy made here carries a solve order value.
            if ( null == v5DataItemCopy.getSolveOrderProperty() )
                v5DataItemCopy.setSolveOrderProperty(SolveOrderUtil.getUndefinedV5DataItemRefSolveOrder());

            // The context is copied only when the original data item has a non-empty context
            // array; a null or empty array leaves the value set's context untouched.
            if ( v5DataItem.getContextProperty() != null && v5DataItem.getContextProperty().length > 0 )
            {
                ((V5ValueSet) node).setContextProperty(v5DataItem.getContextProperty());
            }

        }
        else if ( node.getNumberChildrenOfType(V5NodeTypeEnum.GROUPBODY) > 0 )
        { // support for member sets in edge groups.
          // we have to copy these into the MemberSet node we are processing.
            V5GroupBody groupBody = (V5GroupBody) node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY)[0];
            // Only the first group body is read; its references are processed in child order, and
            // each one receives its own copy as its first child.
            IXQEQueryNode[] dataItemRefs = groupBody.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
            for ( int i = 0; i < dataItemRefs.length; i++ )
            {
                refDataItemName = (String) dataItemRefs[i].getPropertyValue("refDataItem");
                V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
                // In this branch a name that is missing from the selection stops planning with
                // BindIdentifierNotFoundException.
                if ( v5DataItem == null )
                {
                    throw new BindIdentifierNotFoundException(refDataItemName);
                }
                V5DataItem v5DataItemCopy = (V5DataItem) nodeFactory.deepCopyNode(v5DataItem);
                dataItemRefs[i].addChild(v5DataItemCopy, 0);
                if ( null == v5DataItemCopy.getSolveOrderProperty() )
                    v5DataItemCopy.setSolveOrderProperty(SolveOrderUtil.getUndefinedV5DataItemRefSolveOrder());
            }
        }

        // handle sort hints
        String edgeName = null;

        RSAPIEdge[] edges = null;
        int edgeNum = 0;

        // The value set must sit under a V5Edge and an RSAPIDataset; the edge's name is matched
        // against the dataset's edges.
        V5Edge edge = (V5Edge) node.getAncestorOfType(V5NodeTypeEnum.EDGE);
        edgeName = (String) edge.getPropertyValue("name");
        RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        edges = rsapiDataset.getEdges();

        // find the position of the edge within the dataset
        for ( edgeNum = 0; edgeNum < edges.length; edgeNum++ )
        {
            if ( edgeName == null )
                break;
            else if ( edges[edgeNum].getName().equals(edgeName) )
                break;
        }

        // copy the referenced data item into each sort item

        IXQEQueryNode sortItems[] = node.getChildrenOfType(V5NodeTypeEnum.SORTITEM);
        for ( int i = 0; i < sortItems.length; i++ )
        {
            refDataItemName = (String) sortItems[i].getPropertyValue("refDataItem");
            V5DataItem v5DataItem = v5Selection.getDataItemByRefName(refDataItemName);
            V5DataItem v5DataItemCopy = (V5DataItem) nodeFactory.deepCopyNode(v5DataItem);
            sortItems[i].addChild(v5DataItemCopy, 0);
            if ( null == v5DataItemCopy.getSolveOrderProperty() )
                v5DataItemCopy.setSolveOrderProperty(SolveOrderUtil.getUndefinedV5DataItemRefSolveOrder());
            // edgeID is set only when the edge has a name, so with a null name the sort items get
            // no edgeID.
            if ( edgeName != null )
                sortItems[i].setPropertyValue("edgeID", edgeNum);
        }

        // Once this flag is TRUE, passesNodeCondition returns false for this node.
        node.setPropertyValue("retrieveV5ValueSetExpressionApplied", Boolean.TRUE);

    }

    /**
     * Ensures that the node being transformed has not had the transformation applied.
     * 
     * @see com.norbevia.xqe.query.engine.ITransformation#passesNodeCondition( IXQEQueryNode,
     *      PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {

        if ( node.getPropertyValue("retrieveV5ValueSetExpressionApplied") != Boolean.TRUE )
        {
            traceNodeCondition(true, "The transformation already applied.", environment.getTrace());
            return true;
        }
        else
        {
            traceNodeCondition(false, "The transformation not already applied.", environment.getTrace());
            return false;
        }

    }

}
