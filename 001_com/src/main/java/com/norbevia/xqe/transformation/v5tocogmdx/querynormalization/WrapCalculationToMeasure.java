/*
 * Finds value-set expressions in a DMR MDX query that combine exactly one measure with explicit
 * level properties, and moves each into a new measure wrapper on the query's cube wrapper.
 * passesNodeCondition calls canApply in check mode, which collects the candidate expressions and
 * their measures and also requires that the property hierarchies are not referenced anywhere else
 * in the query. apply calls canApply again without checks to rebuild the same two parallel lists,
 * marks the query, and replaces each expression. The replacement is a coercion set node whose
 * child is a bound identifier, named after the data item, that points at the wrapper.
 */
package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Wraps calculations that combine a single measure with level properties
 * into a measure wrapper.
 * 
 */
public final class WrapCalculationToMeasure extends AbstractV5ToCogMDXTransformation
{

    /**
     * Query property key set by apply; canApply in check mode rejects any query that carries it,
     * so an already rewritten query is not selected again.
     */
    private static final String STR_CALCULATION_TO_MEASURE_APPLIED = "calculationToMeasureApplied";

    /**
     * Registers the display name, restricts the rule to pass 5 and targets MDX query nodes only.
     */
    public WrapCalculationToMeasure()
    {
        mName = "Wrap Calculation To Measure.";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    /**
     * 
     * This transformation moves the calculation into measure wrapper
     * 
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        ArrayList<IXQEQueryNode> calcs = new ArrayList<IXQEQueryNode>();
        ArrayList<IMeasure> measuresCalc = new ArrayList<IMeasure>();
        // With check false, canApply skips the operation, marker, DMR, cube and projection tests
        // and only fills calcs and measuresCalc, whose entries at the same index belong together.
        canApply(node, environment, calcs, measuresCalc, false);
        MDXQuery mdxQuery = (MDXQuery) node;
        // The marker is set before rewriting so a later passesNodeCondition on this query returns
        // false.
        mdxQuery.setPropertyValue(STR_CALCULATION_TO_MEASURE_APPLIED, Boolean.TRUE);
        V5Query v5Query = mdxQuery.getRefV5Query();
        CubeWrapper cube = getCubeWrapper(mdxQuery);
        for (int i = 0; i < calcs.size(); ++i)
        {
            IXQEQueryNode calc = calcs.get(i);
            // The cast assumes the single measure found in the calculation is a MeasureWrapper.
            MeasureWrapper wrapper = (MeasureWrapper) measuresCalc.get(i);
            V5DataItem v5dataItem = getDataItem(v5Query, calc);
            String aggregate = v5dataItem.getAggregateProperty();
            // A fresh wrapper is derived from the found measure, so the original measure object is
            // not given the calculation's aggregate or expression.
            wrapper = cube.createMeasureWrapper(wrapper);
            wrapper.setV5AggregateAttribute(aggregate);
            wrapper.setReUseable(false);
            IXQENodeFactory nodeFactory = environment.getNodeFactory();
            // The copy is parked under a temporary set node because removeIsCoerce only inspects
            // children, so a coercion node at the top of the copy is reached too; detachChild(0)
            // then takes back whatever is first after stripping.
            IXQEQueryNode set = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
            IXQEQueryNode copy = nodeFactory.deepCopyNode(calc);
            set.addChild(copy);
            removeIsCoerce(set);
            copy = set.detachChild(0);
            // we need clear the metadata of original V5Parameter
            IXQEQueryNode[] v5Parameters = copy.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_PARAMETER, true);
            for (IXQEQueryNode p : v5Parameters)
            {
                V5Parameter v5Parameter = (V5Parameter) p;
                v5Parameter.setMetadata(null);
            }
            // The wrapper keeps the stripped copy, while the original calc in the tree is replaced
            // below.
            wrapper.setBinaryExpression(copy);
            ((V5SimpleNode)set).setIsCoercion(true);
            V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
            newNode.setIdentifier(v5dataItem.getNameProperty());
            newNode.setMetadata(wrapper);
            set.addChild(newNode);
            // Swaps the original expression out of the value set for the coercion set that holds
            // the identifier bound to the wrapper.
            calc.exchange(set);
        }
    }

    
    /**
     * Extracts coercion children in rounds, rescanning after each round because the child list
     * changes after extraction, then recurses into the remaining children.
     */
    private  void removeIsCoerce(IXQEQueryNode node)
    {
        ArrayList<IXQEQueryNode> coerceChildren = new ArrayList<IXQEQueryNode>();
        getCoerceChildren(node, coerceChildren);
        while (!coerceChildren.isEmpty())
        {
            for (IXQEQueryNode c : coerceChildren)
            {
                c.extract();
            }
            getCoerceChildren(node, coerceChildren);            
        }
        IXQEQueryNode[] children = node.getChildren();
        for (IXQEQueryNode c: children)
        {
            removeIsCoerce(c);
        }            
    }
    
    /**
     * Clears the list first so the caller's loop ends as soon as a scan finds no coercion child.
     */
    private void getCoerceChildren(IXQEQueryNode node, ArrayList<IXQEQueryNode> coerceChildren)
    {
        coerceChildren.clear();
        IXQEQueryNode[] children = node.getChildren();
        for (IXQEQueryNode c: children)
        {
            if (c.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
            {
                V5SimpleNode n = (V5SimpleNode) c;
                if (n.isCoercion())
                {
                    coerceChildren.add(c);
                }
            }
            
        }
    }
    
    /**
     * The lists collected here are discarded; apply collects them again.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        ArrayList<IXQEQueryNode> calcs = new ArrayList<IXQEQueryNode>();
        ArrayList<IMeasure> measuresCalc = new ArrayList<IMeasure>();
        if (canApply(node, environment, calcs, measuresCalc, true))
        {
            traceQueryCondition(true, "Need to wrap calculation to measure.", trace);
            return true;
        }
        traceQueryCondition(false, "No need to wrap calculation to measure.", trace);
        return false;
    }
    
    /**
     * Returns null when the query's cube is not a CubeWrapper, which makes canApply reject the
     * query in check mode.
     */
    private CubeWrapper getCubeWrapper(MDXQuery mdxQuery)
    {
        MDXFromCube fromCube = mdxQuery.getMDXFrom();
        ICube cube = fromCube.getCube();
        if (cube instanceof CubeWrapper)
        {
            return (CubeWrapper) cube;
        }
        return null;
    }

    private boolean canApply(IXQEQueryNode node, PlanningEnvironment environment, ArrayList<IXQEQueryNode> calcs, ArrayList<IMeasure> measuresCalc, boolean check)
    {
        if (check)
        {
            String reqType = environment.getRequestEnvironment().getOperationName();
            // getParameters requests are not data queries and are never rewritten.
            if ("getParameters".equals(reqType))
                return false; // this is not query, just for getParameters
        }
        MDXQuery mdxQuery = (MDXQuery) node;
        if (check)
        {
            Object applied = mdxQuery.getPropertyValue(STR_CALCULATION_TO_MEASURE_APPLIED);
            if (applied != null || !mdxQuery.isDMR() || getCubeWrapper(mdxQuery) == null)
            {
                return false;
            }
        }
        HashSet<IHierarchy> hiers = new  HashSet<IHierarchy>();
        HashSet<IHierarchy> propHiers = new  HashSet<IHierarchy>();
        HashSet<IMeasure> measures = new  HashSet<IMeasure>();
        IXQEQueryNode[] vSets = mdxQuery.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        for (IXQEQueryNode vs: vSets)
        {
            for ( IXQEQueryNode c : vs.getChildren())
            {
                int tp = c.getType();
                // Group body, header and footer entries are searched one level deeper; any other
                // value-set child is tested directly.
                if (tp == V5NodeTypeEnum.GROUPBODY || tp == V5NodeTypeEnum.GROUPHEADER || tp == V5NodeTypeEnum.GROUPFOOTER)
                {
                    for (IXQEQueryNode cc : c.getChildren())
                    {
                        IXQEQueryNode exp = skipDataItemRef(cc);
                        if (isCalculationWithMeasureAndLevelProps(exp, measures, propHiers))
                        {
                            calcs.add(exp);
                            // After a true result, measures holds exactly one element, so next()
                            // yields the calculation's measure.
                            measuresCalc.add(measures.iterator().next());
                            hiers.addAll(propHiers);
                        }
                    }
                } else 
                {
                    IXQEQueryNode exp = skipDataItemRef(c);
                    if (isCalculationWithMeasureAndLevelProps(exp, measures, propHiers))
                    {
                        calcs.add(exp);
                        measuresCalc.add(measures.iterator().next());
                        hiers.addAll(propHiers);
                    }
                }
            }
        }
        // Apply mode stops here and accepts whatever was collected, even an empty list.
        if (!check)
        {
            return true;
        }
        // The test on hiers is redundant with the check on calcs, because each accepted
        // calculation contributes at least one property hierarchy.
        if (calcs.isEmpty() || hiers.isEmpty())
        {
            return false;
        }
        V5Query v5Query = mdxQuery.getRefV5Query();
        for (IXQEQueryNode calc: calcs)
        {
            // apply reads each data item's aggregate and name, so every calculation must resolve
            // to one.
            if (getDataItem(v5Query, calc) == null)
            {
                return false;
            }
        }
        return unprojected(mdxQuery, calcs, hiers);
    }
    
    /**
     * Takes the name from the parent node, either a value set's referenced data item or a data
     * item reference. Any other parent, or a missing query or name, gives null.
     */
    private V5DataItem getDataItem(V5Query v5Query, IXQEQueryNode calc)
    {
        if (v5Query == null) { return null; }
        String dataItemName = null;
        IXQEQueryNode parent = calc.getParent();
        int tp = parent.getType();
        if (tp == V5NodeTypeEnum.VALUESET)
        {
            dataItemName = ((V5ValueSet) parent).getRefDataItemProperty();
        } else if (tp == V5NodeTypeEnum.DATAITEMREF)
        {
            dataItemName = ((V5DataItemRef) parent).getDataItemRefProperty();
        } 
        if (dataItemName == null)
        {
            return null;
        }
        return v5Query.getDataItemByName(dataItemName);       
    }
    
    /**
     * Returns true for metadata nodes that isAncestor relates to one of the calculations, so
     * references inside the calculations are not counted as outside uses.
     */
    private boolean exclude(ArrayList<IXQEQueryNode> calcs, IXQEQueryNode node)
    {
        for (IXQEQueryNode c : calcs)
        {
            if (node.isAncestor(c))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true only when no property hierarchy used by the calculations is bound elsewhere in
     * the query. For example, with hiers {Product} and another column bound to a Product level,
     * the intersection is {Product} and the result is false.
     */
    private boolean unprojected(MDXQuery mdxQuery, ArrayList<IXQEQueryNode> calcs, HashSet<IHierarchy> hiers)
    {
        List<IXQEQueryNode> allMetadatas = mdxQuery.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, false);
        Set<IHierarchy> referencedHierarchies = new HashSet<IHierarchy>();
        for (IXQEQueryNode xqeQueryNode : allMetadatas)
        {
            if (exclude(calcs, xqeQueryNode))
                continue;            
            V5BoundToMetadata metaNode = (V5BoundToMetadata) xqeQueryNode;
            IMetadata metaObj = metaNode.getMetadata();
            IHierarchy h = V5BoundModelIdentifier.getHierarchyFromIMetadata(metaObj);
            if (h != null)
                referencedHierarchies.add(h);
        }
        Set<IHierarchy> intersection = new HashSet<IHierarchy> (hiers);
        intersection.retainAll(referencedHierarchies);
        return intersection.isEmpty(); 
    } 
    
    /**
     * Follows first children down a chain of data item references to the expression beneath them.
     */
    private IXQEQueryNode skipDataItemRef(IXQEQueryNode node)
    {
        IXQEQueryNode rt = node;
        while (rt.getType() == V5NodeTypeEnum.DATAITEMREF)
        {
            rt = rt.getChild(0);
        }
        return rt;
    }
    
    /**
     * Accepts a simple node whose single projected hierarchy is a shell, and whose bound metadata
     * are only measures or explicit properties that have a hierarchy. It must also contain exactly
     * one distinct measure and at least one property hierarchy. For example, measures {Revenue}
     * and propHiers {Product} pass, while two measures or a plain level reference fail.
     */
    private boolean isCalculationWithMeasureAndLevelProps(IXQEQueryNode node, HashSet<IMeasure> measures, HashSet<IHierarchy> propHiers)
    {
        if (!node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            return false;
        }
        V5SimpleNode exp = ((V5SimpleNode) node);
        MDXHierInfo hierInfo = exp.getHierarchyInfo();
        if (hierInfo.getNumProjectedHierarchies() == 1)
        {
            if (hierInfo.getProjectedHierarchy(0).isShell())
            {
                // Both sets are cleared only on this path, so after an earlier false return they
                // may still hold an older candidate's values, which the caller ignores.
                measures.clear();
                propHiers.clear();
                List<IXQEQueryNode> metas = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA, true);
                for (IXQEQueryNode n : metas)
                {
                    V5BoundToMetadata metaNode = (V5BoundToMetadata) n;
                    IMetadata metaObj = metaNode.getMetadata();
                    if (metaObj instanceof IMeasure)
                    {
                        measures.add((IMeasure) metaObj);
                    }
                    else if (V5ExpressionCheck.isExplicitProperty(metaNode))
                    {
                        IHierarchy h = ((IQueryItem)metaObj).getHierarchy();
                        if ( h != null)
                        {
                            propHiers.add(h);
                        } else
                        {
                            return false;
                        }
                    } else 
                    {
                        return false;
                    }
                }
                return measures.size() == 1 && !propHiers.isEmpty();
            }
        }
        return false;
    }
}
