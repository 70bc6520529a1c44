package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;

import java.util.ArrayList;

/**
 * Decomposes the fact or member expression of a post-aggregate detail filter.
 * Runs in pass 9.
 */
public final class DecomposePostAggregateDetailFilters extends Transformation
{
    public DecomposePostAggregateDetailFilters()
    {
        mName  = "Decompose the expression of post-aggregate detail filter.";
        mPassNumbers = new int[]{9};
        mTypes = new int[]{V5NodeTypeEnum.DETAILFILTER};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Both arguments come from the filter's enclosing query, so the filter is assumed to sit
        // under a query node; a null ancestor would reach the wrapper call as null.
        TabStreamUtil.WrapCommonObjects env = TabStreamUtil.createCommonObjectsWrapper(environment, (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY));

        ArrayList<IXQEQueryNode> nonFacts = new ArrayList<IXQEQueryNode>();
        ArrayList<IXQEQueryNode> facts = new ArrayList<IXQEQueryNode>();
        ArrayList<IXQEQueryNode> projectedNonFacts = new ArrayList<IXQEQueryNode>();
        ArrayList<Object> projectedLevelsOrProperties = new ArrayList<Object>();
        ArrayList<IXQEQueryNode> nonProjectedNonFacts = new ArrayList<IXQEQueryNode>();

        TabStreamUtil.getNonFactsAndFactsInExpression(env.mEnvironment, node.getChild(0), false, 2, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC, nonFacts, facts);
        // Split the non-facts into projected and non-projected ones
        TabStreamUtil.getProjectedAndNonProjectedNonFacts(env, nonFacts, projectedNonFacts, projectedLevelsOrProperties, nonProjectedNonFacts);

        // No fact or projected non-fact in the filter expression.
        // It doesn't need post-auto-aggregation.
        if(projectedNonFacts.isEmpty() && facts.isEmpty()){
            // mark it as non-post-auto-aggregation
            V5DetailFilter filter = (V5DetailFilter)node;
            // Clearing the post-auto-aggregation flag makes passesNodeCondition reject this filter
            // on later visits, so it is never decomposed.
            filter.setPostAutoAggregation(false);
            // A filter that uses only non-projected non-facts is kept but reported as a planning
            // warning; only the first such non-fact is named in the message.
            if(!nonProjectedNonFacts.isEmpty()){
                StringBuilder expStr = new StringBuilder();
                nonProjectedNonFacts.get(0).writeFormattedText(expStr);
                environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.WRN_PAADetailFilterNonFactNonProj, expStr.toString()));
            }
            return;
        }

        //throw exception if it has both fact and non-grouping attribute which is not projected
        if((!nonProjectedNonFacts.isEmpty()) && (!projectedNonFacts.isEmpty() || !facts.isEmpty())){
            // Mixing a non-projected non-fact with any fact or projected non-fact cannot be
            // planned, so the whole query is rejected here rather than producing a partial
            // rewrite.
            StringBuilder expStr = new StringBuilder();
            nonProjectedNonFacts.get(0).writeFormattedText(expStr);
             throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_PAADetailFilterNonFactNonProjAndFact, expStr.toString());
        }

        // in the detail filter: [projected-non-fact-1] | [projected-non-fact-2] | ...| [projected-non-fact-N]
        // if [projected-non-fact-1], [projected-non-fact-2], ..., [projected-non-fact-N] are not all
        // on the path of a single edge-group of an edge, then the filter will be removed.
        if(!projectedNonFacts.isEmpty() && (projectedNonFacts.size() > 1) && facts.isEmpty())
        {
            V5DetailFilter filter = (V5DetailFilter)node;
            // logical OR expression
            if(filter.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP && ((V5LogicalExpression)filter.getChild(0)).getSubType() == V5LogicalExpression.SUBTYPE_OR)
            {
                // The query and query set are looked up again from the filter so the referenced
                // result definition can be inspected; the edge-path check runs only for crosstabs,
                // not lists.
                V5Query v5Query = (V5Query)filter.getAncestorOfType(V5NodeTypeEnum.QUERY);
                V5QuerySet v5QuerySet = (V5QuerySet)v5Query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                V5QueryResultDefinition qrd = TabStreamUtil.getReferencedQRD(v5QuerySet, v5Query);
                if(!qrd.isList()){
                    boolean doRemoveFilter = true;
                    //check every edge for an edge-group path containing all these proj-non-fact referenced data items.
                    for(IXQEQueryNode edge : qrd.getChildrenOfType(V5NodeTypeEnum.EDGE))
                    {
                        // Set to false once any leaf edge group on this edge references a
                        // projected non-fact; it is written but never read after the loop.
                        boolean noneRefDataItems = true;
                        //check every edge group which has no inner edge groups.
                        for(IXQEQueryNode edgeGroup :  edge.getDescendantsOfType(V5NodeTypeEnum.EDGEGROUP, false))
                        {
                            // this edge-group has inner edge-groups;
                            if(edgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length != 0){
                                // Only leaf edge groups start a path; their ancestors are walked
                                // upward below, so each root-to-leaf path is checked exactly once.
                                continue;
                            }

                            int numOfRefDataItemByPath = 0;
                            // Assumes every edge group has at least one value set child; an edge
                            // group without one would raise an index error here.
                            String refDataItemName = ((V5ValueSet)edgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET)[0]).getRefDataItemProperty();
                            //check all the proj-non-fact referenced data items, to see how many of them are in the innermost edge-group
                            for(IXQEQueryNode projectedNonFact : projectedNonFacts)
                            {
                                // A projected non-fact is either a bound reference to a data item
                                // or the data item itself; both resolve to a data item whose name
                                // is compared.
                                V5DataItem di;
                                if(projectedNonFact.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
                                    di = ((V5BoundDataItemReference)projectedNonFact).getRefDataItem();
                                } else{
                                    di = (V5DataItem)projectedNonFact;
                                }

                                if(di.getNameProperty().equals(refDataItemName)){
                                    // At the leaf every matching non-fact counts, so two non-facts
                                    // naming the same data item add two.
                                    numOfRefDataItemByPath ++;
                                    noneRefDataItems = false;
                                }
                            }

                            //next, iterate upper levels of edge group to see if the referenced data item is in the upper edge-group.
                            IXQEQueryNode ancestorEdgeGroup = edgeGroup.getParent();
                            // Walks up through parent edge groups until the edge itself is
                            // reached; each ancestor adds at most one because of the break below.
                            while(ancestorEdgeGroup != null && ancestorEdgeGroup.getType() == V5NodeTypeEnum.EDGEGROUP){
                                refDataItemName = ((V5ValueSet)ancestorEdgeGroup.getChildrenOfType(V5NodeTypeEnum.VALUESET)[0]).getRefDataItemProperty();
                                for(IXQEQueryNode projectedNonFact : projectedNonFacts)
                                {
                                    V5DataItem di;
                                    if(projectedNonFact.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
                                        di = ((V5BoundDataItemReference)projectedNonFact).getRefDataItem();
                                    } else{
                                        di = (V5DataItem)projectedNonFact;
                                    }
                                    if(di.getNameProperty().equals(refDataItemName)){
                                        numOfRefDataItemByPath ++;
                                        break;
                                    }
                                }
                                ancestorEdgeGroup = ancestorEdgeGroup.getParent();
                            }

                            // The path qualifies only when the count equals the number of
                            // projected non-facts, e.g. three non-facts matched by leaf, parent
                            // and grandparent give 3 == 3 and the filter is kept.
                            if(numOfRefDataItemByPath == projectedNonFacts.size()){
                                //this path contains all the referenced data items
                                doRemoveFilter = false;
                                break;
                            }
                        }// end of for-edge-group

                        if (!doRemoveFilter) {
                            break;
                        }
                    }// end of for-edge

                    //remove this detail filter.
                    if(doRemoveFilter){
                        // No single edge path holds every OR operand, so the filter is detached
                        // and the planning warning cites the filter's original expression.
                        filter.detach();
                        environment.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.WRN_PAAORDetailFilterProjNonFactNotInSingleEdgePath, ((V5DetailFilter) node).getOriginalExpression()));
                        return;
                    }

                }// end of qrd.isList() if-block
            }//end of OR if-block
        }

        // Marking the filter with "wrapTo" makes passesNodeCondition return false afterwards, so
        // this rewrite happens once.
        node.setPropertyValue("wrapTo", "none");
        if(projectedNonFacts.isEmpty())
        {
            //post-aggregate detail filter needs decompose, replace fact with measure and decompose it like datafacts
            TabStreamUtil.decomposeExpression(env, node.getChild(0), false, null, 2, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);
        }
        else
        {
            // if proj nonFacts exist
            for(int i = 0; i < projectedNonFacts.size(); i++)
            {
                // replace the non-fact with an identifier of its level key property or of its attribute
                IXQEQueryNode nonFact = projectedNonFacts.get(i);
                // Relies on getProjectedAndNonProjectedNonFacts filling both lists in step, so
                // index i pairs each non-fact with its own level or attribute.
                Object levelOrProperty = projectedLevelsOrProperties.get(i);
                V5DataItemToLevelAttributeWrapper prop = null;
                if(levelOrProperty instanceof V5DataItemToLevelWrapper){
                    // A level stands for its key property; an attribute is used as is.
                    prop = TabStreamUtil.getLevelKeyProperty(env, (V5DataItemToLevelWrapper)levelOrProperty);
                }
                else{
                    prop = (V5DataItemToLevelAttributeWrapper) levelOrProperty;
                }

                V5BoundModelIdentifier newNode = (V5BoundModelIdentifier)env.mFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
                newNode.setIdentifier(prop.getV5UniqueName());
                newNode.setMetadata(prop);
                // Replaces the non-fact in the expression tree with a model identifier bound to
                // that property.
                nonFact.exchange(newNode);
            }

            for (IXQEQueryNode fact : facts)
            {
                boolean bDecomp = false;
                // proceed fact list here
                if (fact.getType() == V5NodeTypeEnum.DATAITEM) {
                    // Type 101003 is the data item type this pass's sibling handles; plain data
                    // items ask needDecompose, other expressions ask whether any sub-expression
                    // holds a fact.
                    bDecomp =  TabStreamUtil.needDecompose(environment, (V5DataItem)fact);
                } else {
                    // If fact is not V5DataItem, we need to decompose it (and apply aggregation) when there are some fact in the sub-expressions.
                    bDecomp = TabStreamUtil.needDecomposeExpression(environment, fact, false, 1, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);
                }
                // The third argument is the negation of the need-to-decompose result, passed for
                // facts that need no decomposition.
                TabStreamUtil.decomposeExpression(env, fact, !bDecomp, null, 1, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);
            }
        }

        // Runs on both branches after the rewrite so any remaining expression the OLAP side cannot
        // handle is converted.
        MixedDMRRelUtil.convertOLAPUnsupportedExpr(env.mFactory, node);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        //check if it is processed.
        String flag = (String)node.getPropertyValue("wrapTo");
        // A non-null "wrapTo" means apply has already handled this filter.
        if(flag == null)
        {
            V5Query query = (V5Query)node.getAncestorOfType(V5NodeTypeEnum.QUERY);
            if(query != null)
            {
                V5Source src = query.getV5Source();
                Object needTabularStreamValue = src.getPropertyValue("needTabularStream");
                // Only tabular-stream sources backed by a cube qualify; any other value of
                // "needTabularStream", including Boolean.TRUE, is rejected here.
                if(needTabularStreamValue instanceof CubeWrapper)
                {
                    V5QuerySet querySet = (V5QuerySet)query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
                    V5QueryResultDefinition qrd = TabStreamUtil.getReferencedQRD(querySet, query);
                    // The result definition must exist and carry a "scope" property before the
                    // filter's own post-auto-aggregation flag is consulted.
                    if(qrd != null && qrd.getPropertyValue("scope") != null)
                    {
                        V5DetailFilter filter = (V5DetailFilter) node;
                        status = filter.getPostAutoAggregation();
                    }
                }
            }
        }

        if(status)
        {
            traceNodeCondition(status, "need to decompose the expression of post-aggregate detail filter.", trace);
        }
        else
        {
            traceNodeCondition(status, "don't decompose post-aggregate detail filter.", trace);
        }

        return status;
    }
}
