/*
 * Rewrites each measure reference inside a V5 data item so that the measure wrapper it is bound to
 * carries the aggregate the data item asks for. passesNodeCondition admits only unflagged
 * identifiers that are bound to a MeasureWrapper inside a data item, and not in
 * post-auto-aggregation filters or bare top-count sets. apply then picks the aggregate and the
 * expression to aggregate. It then swaps in a wrapper of the same measure with that aggregate,
 * reuses a matching wrapper from the cube, or creates a new wrapper that holds a copy of the
 * expression. Every exit of apply sets the propagateAggregate property, which passesNodeCondition
 * reads so that a node is processed only once.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.ResponseMessageFolder;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/**
* Propagate aggcinfo to measure wrapper.
*/
public class PropagateV5Aggregate extends Transformation
{
    /**
     * Node property used as a done-flag. It is set on the identifier by every return path of apply
     * and checked first in passesNodeCondition.
     */
    private static final String PROPAGATE_AGGREGATE_ALREADY = "propagateAggregate";

    /**
     * Upper bound on attempts in ensureUniqueName: the base name, then the base name with suffixes
     * 1 through 499.
     */
    private static final int MAX_TRY = 500;

    /**
     * Registers the rule for planning pass 5 on bound model identifier nodes, visited top-down.
     */
    public PropagateV5Aggregate()
    {
        mName = "Propagates the V5 Aggregate to the measure.";
        mPassNumbers = new int[] {5};
        mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER};
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    @Override
    public void apply(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        // passesNodeCondition has already rejected metadata that is not a MeasureWrapper, so both
        // casts hold here.
        IMetadata metadata = ((V5BoundModelIdentifier)iXQEQueryNode).getMetadata();
        MeasureWrapper wrapper = (MeasureWrapper)metadata;

        // The nearest enclosing data item supplies the aggregate; a missing or "none" value is
        // treated as "automatic".
        V5DataItem dataItem = (V5DataItem)iXQEQueryNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
        String aggregate = dataItem.getAggregateProperty();

        if (aggregate == null || aggregate.equals("none"))
        {
            aggregate = "automatic";
        }

        // The last entry of the ancestor array is treated as the topmost data item. Its aggregate
        // drives the sibling-measure swap below, and "notApplicable" there stops all propagation
        // while still flagging the node.
        IXQEQueryNode[] dataItemAncestors = iXQEQueryNode.getAncestorsOfType(V5NodeTypeEnum.DATAITEM);

        V5DataItem topmostDataItem = (V5DataItem)dataItemAncestors[dataItemAncestors.length - 1];
        String topmostAgg = topmostDataItem.getAggregateProperty();
        if (topmostAgg == null)
        {
            topmostAgg = "automatic";
        }

        if (topmostAgg.equals("notApplicable"))
        {
            iXQEQueryNode.setPropertyValue(PROPAGATE_AGGREGATE_ALREADY, true);
            return;
        }

        // A detail expression wrapped in an EXPRESSION node is unwrapped to its first child, so
        // later comparisons and removals act on the real expression root.
        IXQEQueryNode expression = dataItem.getDetailExpression();
        if (expression.getType() == V5NodeTypeEnum.EXPRESSION)
        {
            expression = expression.getChild(0);
        }

        // Returns the whole detail expression, the enclosing summary function, or the identifier
        // itself. It is identical to iXQEQueryNode only when no extra expression must travel with
        // the measure.
        IXQEQueryNode expressionToCopy = expressionToAggregateByRelational(iXQEQueryNode, aggregate, expression);

        // Tried first, with the topmost aggregate. When it succeeds the identifier already points
        // at the new wrapper, so the rest of this method is skipped.
        if (replaceByMeasureWrapperWithDifferentAggregateType(environment, expressionToCopy, iXQEQueryNode, topmostAgg))
        {
            iXQEQueryNode.setPropertyValue(PROPAGATE_AGGREGATE_ALREADY, true);
            return;
        }

        //         Revert to the previous @aggregate attribute if the new aggregate is none
        if(AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregate) && dataItem.getAncestorOfType(V5NodeTypeEnum.DATAITEM) != null &&
           dataItem.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) == null)
        {
            // Walks outward through the enclosing data items and adopts the first explicit
            // aggregate. It also switches dataItem, so the planning message below names that item;
            // the walk is skipped inside a value summary function.
            V5DataItem ancestorDataItem = (V5DataItem) dataItem.getAncestorOfType(V5NodeTypeEnum.DATAITEM);

            while (ancestorDataItem != null)
            {
                if (!AggregationUtils.isNoneCalculatedOrAutomaticAggregate(ancestorDataItem.getAggregateProperty()))
                {
                    aggregate = ancestorDataItem.getAggregateProperty();
                    dataItem = ancestorDataItem;
                    break;
                }

                ancestorDataItem = (V5DataItem) ancestorDataItem.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
            }
        }

        //         Revert to the topmost @aggregate attribute if the new aggregate is none
        if (dataItem.getAncestorOfType(V5NodeTypeEnum.DATAITEM) != null)
        {
            // An explicit aggregate on the outermost data item overrides any inner one found by
            // the walk above.
            IXQEQueryNode[] dataItems = dataItem.getAncestorsOfType(V5NodeTypeEnum.DATAITEM);
            V5DataItem ancestorDataItem = (V5DataItem)dataItems[dataItems.length - 1];

            if (!AggregationUtils.isNoneCalculatedOrAutomaticAggregate(ancestorDataItem.getAggregateProperty()))
            {
                aggregate = ancestorDataItem.getAggregateProperty();
                dataItem = ancestorDataItem;
            }
        }

        if (!AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregate))
        {
            // An explicit aggregate combined with value summary functions in the expression to
            // aggregate is reported as a planning message, but processing continues.
            IXQEQueryNode[] summaryAggrs = expressionToCopy.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
            if (summaryAggrs.length > 0)
            {
                ResponseMessageFolder messageFolder = environment.getResponseMessageFolder();
                messageFolder.appendPlanningResponseMessage(new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                                                       XQEMessageKeys.PLN_NonCompatibleAggregateAttributeWithMeasureExpression,
                                                       aggregate, dataItem.getNameProperty()));
            }
        }

        // A wrapper change is needed when an expression has to be attached, or when the explicit
        // aggregate differs from the measure's regular aggregate. Otherwise the current wrapper is
        // kept and only the flag is set.
        if (expressionToCopy != iXQEQueryNode
            || (!AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregate) && !aggregate.equals(wrapper.getRegularAggregate().toV5Type())))
        {
            CubeWrapper cube = DMRUtilities.findCubeWrapper(iXQEQueryNode, environment, false);
            // Looks for an existing cube wrapper of the same measure with the same aggregate
            // subtype and expression, so equal requests share one wrapper.
            MeasureWrapper alternativeWrapper = needToCreateNewMeasureWrapper(aggregate, expressionToCopy, wrapper.getWrapped(), cube, iXQEQueryNode);

            if (alternativeWrapper == null)
            {
                wrapper = cube.createMeasureWrapper(wrapper);
               /*
                    We got wrapper that either:
                    1. come from measure dimension
                    2. comes from data item that has no aggregate attribute or aggregate attribute equals regular aggregate of the underlying measure

                    We need to set the expression and aggregate for that wrapper
                    the expression could be null
                */
                wrapper.setV5AggregateAttribute(aggregate);
                // Marking the wrapper not reusable makes
                // replaceByMeasureWrapperWithDifferentAggregateType return false for it on any
                // later node.
                wrapper.setReUseable(false);
                if (expressionToCopy != iXQEQueryNode)
                {
                    // The wrapper gets a deep copy rather than the query-tree node, because
                    // removeCalculatedMembers below may detach or replace that node.
                    IXQEQueryNode copy = environment.getNodeFactory().deepCopyNode(expressionToCopy);
                    // The new expression still has the parent in the query tree.
                    // In the wrapper tree, the expression will be an orphan node here.
                    copy.removeFromIndex();
                    wrapper.setBinaryExpression(copy);
                    // The DMR olap wrapper data type should be from
                    // the original measure. But we need to update
                    // it to the data type from the expression if the
                    // original measure is a numeric integer without scale
                    // while the expression is numeric and either not an
                    // integer or has a scale.
                    IDataType orgDT = wrapper.getDataType();
                    IDataType expDT = ((V5SimpleNode)wrapper.getBinaryExpression()).getDataType();
                    if (orgDT != null
                        && expDT != null
                        && orgDT.isNumeric()
                        && expDT.isNumeric()
                        && orgDT.isInteger())
                    {
                        // Example: an integer measure without scale, reached through an expression
                        // typed as a scaled decimal, takes the decimal type. An integer expression
                        // without scale leaves the measure type unchanged.
                        if (!orgDT.hasScale() && (!expDT.isInteger() || expDT.hasScale()))
                        {
                            wrapper.setDataType(expDT);
                        }
                    }
                }
            }
            else
            {
               wrapper = alternativeWrapper;
            }

            if (expressionToCopy != iXQEQueryNode)
            {
                // Once the wrapper holds the expression, the query tree around the reference is
                // collapsed so the expression is not also left there.
                removeCalculatedMembers(expression, aggregate, iXQEQueryNode);
            }

            ((V5BoundModelIdentifier)iXQEQueryNode).setMetadata(wrapper);
        }

        iXQEQueryNode.setPropertyValue(PROPAGATE_AGGREGATE_ALREADY, true);
    }
        
    /**
     * We are trying to find a measure that has the same original ifx measure with different aggregate type with the
     * expected target aggregate type. If we find measure, we create new measure wrapper with different aggregate type.
     *       
     * @param environment
     * @param expression
     * @param iXQEQueryNode
     * @param aggregate
     * @return true if the measure identifer is replaced with different aggregate.
     */
    protected boolean replaceByMeasureWrapperWithDifferentAggregateType(PlanningEnvironment environment,
                                                                     IXQEQueryNode expression,
                                                                     IXQEQueryNode iXQEQueryNode,
                                                                     String aggregate)
    {
        if (expression != iXQEQueryNode)
        {
            // cannot switch to different aggregate type when there is query
            // item defined
            return false;
        }
        
        // Automatic, calculated or none aggregates keep the current wrapper.
        if (AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregate))
        {
            return false;
        }
        
        IMetadata metadata = ((V5BoundModelIdentifier)iXQEQueryNode).getMetadata();
        MeasureWrapper wrapper = (MeasureWrapper)metadata;
        
        String measureAggr = wrapper.getRegularAggregate().toV5Type();

        if(measureAggr.equals(aggregate))
        {
            // we have found the aggregate type to be the requested one
            return false;
        }
           
        IMeasure fmMeasure = wrapper.getWrapped();
        
        // Only a reusable wrapper around an MFW measure with no attached expression may be
        // retargeted; wrappers created by apply are never reusable.
        if (!wrapper.isReUseable()
            || fmMeasure == null
            || !fmMeasure.isMFWMeasure()
            || wrapper.getBinaryExpression() != null)
        {
            return false;
        }
        
        CubeWrapper cube = DMRUtilities.findCubeWrapper(iXQEQueryNode, environment, false);
        
        // Example: a wrapper named Sales with aggregate A gives Sales_A. If that clashes with a
        // measure name in the same hierarchy, Sales_A1, Sales_A2 and so on are tried.
        String newName = wrapper.getName() + "_" + aggregate;
        
        IMember[] allMeasures = fmMeasure.getHierarchy().getMembers();
        newName = ensureUniqueName(newName, allMeasures, cube);
                 
        // if a measure  with the same name has been already wrapped,
        // we can get it from this list
        MeasureWrapper newWrapper = null;
        // An earlier node may already have created a wrapper with this name in the measures
        // dimension. It is reused instead of creating a second one.
        Dimension measureDim = cube.createAndReturnMeasuresDimension();

        for (IMetadata m : measureDim.getChildMetadataObjects())
        {
           if (!(m instanceof MeasureWrapper))
           {
               continue;
           }
           
           MeasureWrapper mw = (MeasureWrapper)m;
           if (newName.equals(mw.getName()))
           {
               newWrapper = mw;
               break;
           }
        }
        
        if (newWrapper == null)
        {
           newWrapper = cube.createMeasureWrapperWithDifferentAggregate(wrapper,
                                                                       newName,
                                                                       aggregate);
        }
        
        final V5BoundModelIdentifier identifier = (V5BoundModelIdentifier)iXQEQueryNode;
        // The identifier is rebound here; the caller sets the done flag after the true return.
        identifier.setMetadata(newWrapper);
        return true;
    }
    
    /**
     * Ensures we make the measure name unique
     */
    protected String ensureUniqueName(String newName, IMember[] allMeasures, CubeWrapper cube)
    {        
        // Attempt 0 uses the base name and attempt i appends i. Each candidate is compared with
        // the cube-built name of every member, and every member is cast to IMeasure. Example: if
        // Sales_A exists but Sales_A1 does not, Sales_A1 is returned.
        for (int i = 0; i < MAX_TRY; i++)
        {
            String tryName = null;
            
            if (i == 0)
            {
                tryName = newName;
            }
            else
            {
                tryName = newName + Integer.toString(i);
            }
            
            boolean found = false;
            
            for (IMember measure : allMeasures)
            {
                String measureName = cube.buildMeasureName((IMeasure)measure); 
                if (measureName.equals(tryName))
                {
                    found = true;
                    break;
                }
            }
            
            if (!found)
            {
                return tryName;
            }
        }
        
        // After 500 clashing attempts the base name is returned even though it clashes.
        return newName;
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode iXQEQueryNode, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        // A missing property counts as not yet propagated.
        Object isPropagated = (Boolean)iXQEQueryNode.getPropertyValue(PROPAGATE_AGGREGATE_ALREADY);

        if (isPropagated != null && ((Boolean)isPropagated).booleanValue())
        {
            traceNodeCondition(false, "V5 Aggregate is propagated already.", trace);
            return false;
        }

        IMetadata metadata = ((V5BoundModelIdentifier)iXQEQueryNode).getMetadata();

        if (metadata == null)
        {
            traceNodeCondition(false, "Not bounded to metadata.", trace);
            return false;
        }
        else if (!(metadata instanceof MeasureWrapper))
        {
            traceNodeCondition(false, "Not a measure wrapper.", trace);
            return false;
        }
        
        V5DataItem dataItem = (V5DataItem)iXQEQueryNode.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
        
        if (dataItem == null)
        {
            traceNodeCondition(false, "The expression does not belong to a V5 data item.", trace);
            return false;
        }

        IXQEQueryNode filter = iXQEQueryNode.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);

        // Identifiers inside a detail filter applied after auto-aggregation are left unchanged.
        if ((filter != null) && (((V5DetailFilter)filter).getPostAutoAggregation() == true))
        {
            traceNodeCondition(false, "The expression should not be pushed in PAA filter.", trace);
            return false;   
        }
        
        // For set measure expressions, the V5BoundModelIdentifier is embedded inside a set expression. No need to wrap it.        
        if (iXQEQueryNode.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_TOPCOUNT_FCN) != null    
            && iXQEQueryNode.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) == null)           
        {
            // This rejection writes no trace entry, unlike the other checks.
            return false;
        }       
    
        traceNodeCondition(true, "Propagate the V5 Aggregate.", trace);
        return true;
    }

    /**
     * Collapses the query-tree expression after its content has moved into the wrapper. With an
     * explicit aggregate and any value-expression descendants, every child of the expression's
     * parent is dropped and replaced by the measure identifier alone. Otherwise, if the identifier
     * sits in a value summary function, that function's first argument is replaced by the
     * identifier and the function itself is kept.
     */
    private void removeCalculatedMembers(IXQEQueryNode expression, String aggregate, IXQEQueryNode measureItem)
    {
        if (!AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregate))
        {
            IXQEQueryNode expressionParent = expression.getParent();
            List<IXQEQueryNode> v5ValueExpressions = expression.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, true);
            
            if (v5ValueExpressions.size() > 0)
            {
                IXQEQueryNode temp = measureItem.extract();

                expressionParent.detachChildren();
                expressionParent.addChild(temp);
            }
        }
        else
        {
            IXQEQueryNode summaryFunction = measureItem.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);
            if (summaryFunction != null)
            {
                IXQEQueryNode summaryExpression = summaryFunction.getChild(0);
                IXQEQueryNode temp = measureItem.extract();
                summaryExpression.detach();
                summaryFunction.addChild(temp, 0);
            }
        }
    }

    /**
     * Chooses what the wrapper must aggregate. An explicit aggregate outside any member function
     * takes the whole detail expression. Otherwise it takes the nearest value summary function
     * above the identifier, searched up to a member function anchor, or the identifier alone when
     * there is none. apply compares the result with the identifier by reference.
     */
    private IXQEQueryNode expressionToAggregateByRelational(IXQEQueryNode iXQEQueryNode, String aggregate, IXQEQueryNode diExpression)
    {
        IXQEQueryNode newExpression = null;
        //the selected aggregate is calculated but there's no summary function
        if (!AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregate)
            && iXQEQueryNode.getAncestorOfCategory(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)== null)
        {
            newExpression = diExpression;
        }
        else
        {
            IXQEQueryNode summaryFunction = iXQEQueryNode.getAncestorOfTypeWithAnchor(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN , V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
            if (summaryFunction != null)
            {
                newExpression = summaryFunction;
            }
            else
            {
                newExpression = iXQEQueryNode; // aggregate because we name the data item
            }
        }

        return newExpression;
    }

    /**
     * Returns an existing cube wrapper of the measure whose aggregate maps to the same V5 function
     * subtype pair as aggregateAttribute, or null. A wrapper without an expression matches only
     * when expression is the identifier n. A wrapper with an expression matches when
     * isSameExpression finds it equal to expression. Wrappers lacking a V5 aggregate attribute
     * fall back to their regular aggregate and are considered only for a bare identifier. The
     * first match in cube.getMeasures order wins.
     */
    private MeasureWrapper needToCreateNewMeasureWrapper(String aggregateAttribute, IXQEQueryNode expression, IMeasure measure, CubeWrapper cube, IXQEQueryNode n)
    {
        Pair v5AggregateSubtype = AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(aggregateAttribute, measure.getDataType());

        List<MeasureWrapper> wrappers = cube.getMeasures(measure);

        for (MeasureWrapper mw : wrappers)
        {
            String mwAggregate = mw.getV5AggregateAttribute();
            IXQEQueryNode mwExpression = mw.getBinaryExpression();

            if (mwAggregate == null)
            {
                if (expression != n)
                {
                    continue;
                }
                else
                {
                    mwAggregate = mw.getRegularAggregate().toV5Type();
                    if (mwAggregate == null)
                    {
                        continue; //wrapper is invalid...can't resolve aggregate
                    }
                }
            }

            Pair mwV5AggregateSubtype = AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(mwAggregate, mw.getDataType());

            if (mwV5AggregateSubtype.getFirst().equals(v5AggregateSubtype.getFirst())
                && mwV5AggregateSubtype.getSecond().equals(v5AggregateSubtype.getSecond())
                && mwExpression == null
                && expression == n)
            {
                return mw;
            }
            else if (mwExpression != null && mwV5AggregateSubtype.getFirst().equals(v5AggregateSubtype.getFirst())
                     && mwV5AggregateSubtype.getSecond().equals(v5AggregateSubtype.getSecond())
                     && mwExpression.isSameExpression(expression, false))
            {
                return mw;
            }

        }

        return null;
    }
}
