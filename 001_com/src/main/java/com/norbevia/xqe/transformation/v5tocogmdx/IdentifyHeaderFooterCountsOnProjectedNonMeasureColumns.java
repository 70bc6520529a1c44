/*
 * Marks a data item reference in a group header or footer whose COUNT or COUNT_DISTINCT rollup
 * refers to a projected, non-measure column. passesNodeCondition walks a chain of checks on the
 * tree shape and on the referenced expression. apply then stores the matching projected item name
 * in the node's CountOnProjectedNonMeasureColumn property. getProjectedItemName does the matching
 * for both methods: it indexes the edge group's projected expressions by refDataItem name and
 * compares each with the node's first child. passesNodeCondition tests first for the property that
 * apply writes, so a marked node is rejected on later visits.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceProjectedPropertyBoundMultiPartIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class IdentifyHeaderFooterCountsOnProjectedNonMeasureColumns extends AbstractV5ToCogMDXTransformation
{
    /**
     * Property key that holds the result and also serves as the already-applied marker.
     */
    public static final String PROP_COUNT_ON_PROJECTED_NON_MEASURE_COLUMN = "CountOnProjectedNonMeasureColumn";

    public IdentifyHeaderFooterCountsOnProjectedNonMeasureColumns()
    {
        mName = "Identify Counts On Projected Non-measure Columns";
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { V5NodeTypeEnum.DATAITEMREF };
    }

    @Override
    public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        // passesNodeCondition has already confirmed that this name is not null, so the property
        // receives the matched refDataItem name.
        String name = getProjectedItemName(node);
        node.setPropertyValue(PROP_COUNT_ON_PROJECTED_NON_MEASURE_COLUMN, name);
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        // Check if this transformation has already been applied to the node.
        if (node.getPropertyValue(PROP_COUNT_ON_PROJECTED_NON_MEASURE_COLUMN) != null)
        {
            traceQueryCondition(false, "The transformation has already been applied to the target node.", trace);
            return false;
        }

        // The DataItemRef must be a child of either a V5GroupHeader or V5GroupFooter.
        IXQEQueryNode v5GroupHeaderFooter = node.getParent();
        // A null parent is rejected here, so getProjectedItemName can later dereference the parent
        // without checking it.
        if (v5GroupHeaderFooter == null
                || (v5GroupHeaderFooter.getType() != V5NodeTypeEnum.GROUPHEADER && v5GroupHeaderFooter.getType() != V5NodeTypeEnum.GROUPFOOTER))
        {
            traceQueryCondition(false, "The V5DataItemRef node is not a child of an V5GroupHeader or V5GroupFooter node.", trace);
            return false;
        }

        // Determine what the DataItemRef is referencing.
        IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(node.getChild(0), V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
        // Only a simple (resolved) expression can be compared with the projected expressions
        // collected below.
        if (node.getNumberChildren() == 0 || !child.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            traceQueryCondition(false, "The V5DataItemRef expression has not yet been fully resolved.", trace);
            return false;
        }

        // The rollup aggregate of the reference must be COUNT or COUNT_DISTINCT.
        if (((V5SimpleNode) child).getRollupAggregate() != V5RollupAggregateEnum.COUNT
                && ((V5SimpleNode) child).getRollupAggregate() != V5RollupAggregateEnum.COUNT_DISTINCT)
        {
            traceQueryCondition(false, "The rollupAggregate property on the V5DataItem expression is not V5RollupAggregateEnum.COUNT or V5RollupAggregateEnum.COUNT_DISTINCT.", trace);
            return false;
        }

        // None of the descendant V5DataItem nodes can be unresolved.
        IXQEQueryNode[] unresolvedV5DataItems = node.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        // getProjectedItemName also skips projected expressions that contain DATAITEM nodes, so
        // both sides of the later comparison are resolved.
        if (unresolvedV5DataItems.length > 0)
        {
            traceQueryCondition(false, "The V5DataItemRef expression has unresolved V5DataItem nodes.", trace);
            return false;
        }

        // The DataItemRef must be a descendant of a V5EdgeGroup.
        IXQEQueryNode v5ValueSet = v5GroupHeaderFooter.getParent();
        // The grandparent must be the value set, because getProjectedItemName reaches the edge
        // group through the same parent chain.
        if (v5ValueSet == null || v5ValueSet.getType() != V5NodeTypeEnum.VALUESET)
        {
            traceQueryCondition(false, "The V5DataItemRef node is not a descendant of an V5ValueSet node.", trace);
            return false;
        }
        IXQEQueryNode v5EdgeGroup = v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        if (v5EdgeGroup == null)
        {
            traceQueryCondition(false, "The V5DataItemRef node is not a descendant of an V5EdgeGroup node.", trace);
            return false;
        }
        
    	// Classifies the referenced expression. A bound identifier uses its own measure flag. A
    	// member function counts as a measure unless it has four children and its hierarchy info
    	// projects at least one non-measure hierarchy. Any abstract calculation counts as a
    	// measure, and every other expression type is treated as a non-measure.
    	boolean isMeasure = false;
        if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
        	V5BoundModelIdentifier boundIdentifier = (V5BoundModelIdentifier) child;
        	isMeasure = boundIdentifier.isMeasure();
        	// A non-measure bound identifier that is a valid property query item is rejected as a
        	// property rather than a column.
        	if (!isMeasure && ReplaceProjectedPropertyBoundMultiPartIdentifier.isValidPropertyQueryItem(boundIdentifier.getMetadata())) {
        		traceQueryCondition(false, "The refDataItem expression is a property.", trace);
        		return false;
        	}
        } else if (child.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
        	isMeasure = true;
        	V5MemberFunction v5MembFn = (V5MemberFunction) child;
        	if (v5MembFn.getNumberChildren() == 4 && v5MembFn.getHierarchyInfo().getNumberOfNonMeasureHierarchiesProjected() > 0) {
        		isMeasure = false;
        	}
        } else if (child.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)){
        	isMeasure = true;
        }
        // Counts on measures are excluded; only non-measure references continue to the projection
        // check.
        if (isMeasure) {
    		traceQueryCondition(false, "The refDataItem expression matches a projected measure expression", trace);
    		return false;
    	}

        // Check if the child is a projected item. If it is not, then it cannot be
        // the target of this transformation.
        if(getProjectedItemName(node) == null)
        {
            traceQueryCondition(false, "The V5DataItem is not projected.", trace);
            return false;
        }

        // The target node should satisfy the criteria.
        return true;
    }

    /**
     * Looks up the name of the projected item whose expression matches the
     * expression of the given node.
     * @param node - the node on which target would be fired. 
     * @return - returns name of the projected item if it is the projected item. If it is not returns null  
     */
    public String getProjectedItemName(IXQEQueryNode node)
    {
        // Index the projected value set and group body expressions of the
        // edge group by their refDataItem names.
        boolean isProjected=false;
        // Assumes that the parent, the grandparent and an EDGEGROUP ancestor exist, which
        // passesNodeCondition checks before it calls this method.
        IXQEQueryNode v5GroupHeaderFooter = node.getParent();
        IXQEQueryNode v5ValueSet = v5GroupHeaderFooter.getParent();
        IXQEQueryNode v5EdgeGroup = v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        String name = null;
        
        // Maps refDataItem name to projected expression; a later value set or group-body reference
        // with the same name replaces the earlier entry.
        Map<Object,IXQEQueryNode> refDataItemName2ProjExprMap = new HashMap<Object,IXQEQueryNode>();
        IXQEQueryNode[] v5ValueSetNodes = v5EdgeGroup.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        for (int i = 0; i < v5ValueSetNodes.length; i++)
        {
            if (v5ValueSetNodes[i].getPropertyValue("refDataItem") != null) // if "refDataItem" exists
            {
                // A value set counts only if its first child is a simple node with no DATAITEM
                // descendant, that is, a resolved expression.
                if (v5ValueSetNodes[i].getNumberChildren() > 0
                        && v5ValueSetNodes[i].getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)
                        && v5ValueSetNodes[i].getChild(0).getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false) == null)
                {
                    refDataItemName2ProjExprMap.put(v5ValueSetNodes[i].getPropertyValue("refDataItem"), v5ValueSetNodes[i]
                            .getChild(0));
                }
            }
            else // use group by items
            {
                // When there is no refDataItem, the data item refs under the first GROUPBODY
                // descendant supply the projected expressions; other group bodies are not read.
                IXQEQueryNode[] groupBodyNodes = v5ValueSetNodes[i].getDescendantsOfType(V5NodeTypeEnum.GROUPBODY,
                        false);
                if (groupBodyNodes.length > 0) // if group by is not empty
                {
                    IXQEQueryNode[] gbDataItemRefs = groupBodyNodes[0].getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF,
                            false);
                    for (int j = 0; j < gbDataItemRefs.length; j++)
                    {
                        // Applies the same resolved-simple-node test used for value sets to each
                        // group-body reference.
                        if (gbDataItemRefs[j].getNumberChildren() > 0
                                && gbDataItemRefs[j].getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE)
                                && gbDataItemRefs[j].getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false) == null)
                        {
                            refDataItemName2ProjExprMap.put(gbDataItemRefs[j].getPropertyValue("refDataItem"),
                                    gbDataItemRefs[j].getChild(0));
                        }
                    }
                }
            }
        }
        // Returns the first key whose expression matches the node's first child under
        // isSameExpression with false as its second argument. HashMap iteration order is
        // unspecified, so when several keys match, any one of them may be returned.
        Set<Object> projRefDataItemNames = refDataItemName2ProjExprMap.keySet();
        Iterator<Object> it = projRefDataItemNames.iterator();
        while (it.hasNext())
        {
            name =(String) it.next();
            IXQEQueryNode projExpr= refDataItemName2ProjExprMap.get(name); 
            if (node.getChild(0).isSameExpression(projExpr, false))
            {
                isProjected = true;
                break;
            }
        }
        // After a full loop without a match, name still holds the last key tried, so it is reset
        // to null; an empty map also yields null.
        if (! isProjected)
            name=null;
        return name;
    }
}
