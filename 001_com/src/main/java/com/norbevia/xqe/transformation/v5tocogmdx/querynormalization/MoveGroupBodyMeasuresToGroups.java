package com.norbevia.xqe.transformation.v5tocogmdx.querynormalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5TupleFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

// Moves the single member sets of a group body of a nondetail V5ValueSet into
// new edge groups of the enclosing edge group. The new V5ValueSets are flagged as
// nondetail group body values. The transformation is applied only once per group body
// and does not apply to list reports.

public final class MoveGroupBodyMeasuresToGroups extends AbstractV5ToCogMDXTransformation
{

    // Property set on the value set of a new edge group to mark it as
    // current context group, either before or before and after.
    public static final String TYPE_OF_CURRENT_CONTEXT_GROUP   = "typeOfCurrentContextGroup";
    public static final String CONTEXT_GROUP_BEFORE            = "before";
    public static final String CONTEXT_GROUP_BEFORE_AND_AFTER  = "beforeAndAfter";
    
    /**
     * Marks a group body as processed; passesQueryCondition rejects a node carrying Boolean.TRUE
     * here, so each group body is transformed only once.
     */
    public static final String TRANSFORMATION_APPLIED = "transformatioApplied";

    
    public MoveGroupBodyMeasuresToGroups()
    {
        mName = "Move group body measures to edge groups.";
        // Runs in pass 9 on nodes of type 101051, after pass 7 of NormalizeCalculatedMemberGroups
        // has split calculated member groups.
        mPassNumbers = new int[] { 9 };
        mTypes = new int[] { V5NodeTypeEnum.GROUPBODY };
    }
    
    /**
     * Transforms the query such that the GroupBodyMeasures are inserted as independent groups.
     * Unless the measures are projected on the current edge, a calculated measure or a plain
     * measure is placed within a planner member function with the highest solve order to force
     * the calculation evaluation. Otherwise the GBM is copied as is.
     * <br><br>
     * 
     * {@inheritDoc}
     * 
     */
    @Override
    public void apply(IXQEQueryNode aV5GroupBodyNode, PlanningEnvironment aEnv)
    {
        // The node condition has already required the parent to be a V5ValueSet, so this cast
        // holds.
        V5ValueSet aV5ValueSet = (V5ValueSet)aV5GroupBodyNode.getParent();
        RSAPIEdgeRowset aRowset = (RSAPIEdgeRowset)aV5ValueSet.getPropertyValue("RSAPIEdgeRowset");
        IXQENodeFactory aFactory = aEnv.getNodeFactory();
        
        IXQEQueryNode aInsertNode = aV5ValueSet;
        MDXQuery aQuery = (MDXQuery)aV5GroupBodyNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        
        // Number of edges with group body measures. When the measures are on the current
        // edge and more than one such edge exists, no "before" context group is marked.
        int aEdgesWithGroupBodyMeasuresCount = calcEdgesWithGroupBodyMeasures(aQuery);
        V5EdgeGroup aEdgeGroup =  ((V5EdgeGroup)aV5ValueSet.getParent());
        
        boolean aNondetailValueSetOnEdge = false;
        boolean aBodyMeasureOnQuery = false;
        
        //I have the current edge
        V5Edge aCurrentEdge = (V5Edge)aEdgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGE);
        // Find out whether any edge, and whether the current edge, projects measures
        for(IXQEQueryNode axis : aQuery.getChildren())
        {
        	if (axis.getType() == V5NodeTypeEnum.EDGE)
        	{
                IXQEQueryNode [] aValueSets = axis.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
                for(IXQEQueryNode obj: aValueSets)
                {
                    V5ValueSet aValueSet = (V5ValueSet)obj;
                    if (!aValueSet.isNonDetailGroupBodyValue())
                    {
                        MDXHierInfo aInfo = aValueSet.getHierarchyInfo();
                        if (aInfo.projectsMeasures())
                        {
                            aBodyMeasureOnQuery = true;
                            if (aCurrentEdge == axis)
                            {
                                aNondetailValueSetOnEdge = true;
                                // The break ends only the value set loop of this edge; the outer
                                // loop goes on, so aBodyMeasureOnQuery may still be set by later
                                // edges.
                                break;
                            }
                        }
                    }
                }
        	}
        }
        MDXHierInfo aGroupHierInfo = aEdgeGroup.getHierarchyInfo();
        IHierarchy aGroupHier  = aGroupHierInfo.getProjectedHierarchy(0);
        MDXHierInfo aCurrentHierInfo = null; 

        // With fewer than two children the edge group holds only its value set and has no nested
        // group, so it is treated as report detail.
        boolean aCurrentHierInfoIsReportDetail = aEdgeGroup.getNumberChildren() < 2;
        
        // True if there is no body measure on the query, or if the group is a
        // calculated member set of a nested rowset
        boolean aRequiresTwinCurrentGroups = !aBodyMeasureOnQuery ||  
        	            (isCalcMemberSet(aV5ValueSet.getChild(0)) && 
        	            (aRowset.getParentRowset()  != null));
        
        if (!aCurrentHierInfoIsReportDetail)
        {
            // Child 1 is the first nested edge group, and its child 0 is its value set; this is
            // only reached when at least two children exist.
            IXQEQueryNode aEdgeGroupChild = aEdgeGroup.getChild(1);
            V5ValueSet aChild = (V5ValueSet)aEdgeGroupChild.getChild(0);
            aCurrentHierInfo = aChild.getHierarchyInfo();
        }
        
        // True if the first nested group projects the same hierarchy as this group
        boolean aGbmInCurrentHier = aCurrentHierInfo != null
                && aGroupHier.equals(aCurrentHierInfo.getProjectedHierarchy(0));
        
        boolean aGbmNeedsCurrent = false;
        if ((aGbmInCurrentHier || aCurrentHierInfoIsReportDetail) && !aRequiresTwinCurrentGroups)
        {
            if (aCurrentHierInfoIsReportDetail || 
            	(!aNondetailValueSetOnEdge || aEdgesWithGroupBodyMeasuresCount <= 1))
            {
                aGbmNeedsCurrent = true;
            }
        }
        
        // Unless nested on the same hierarchy, the new groups are inserted after
        // the last child of the edge group other than the value set.
        if (!aGbmInCurrentHier)
        {
            // This keeps the last child that is not the value set, so the new groups follow all
            // existing nested groups, e.g. after child 2 of a group with three children.
            for (IXQEQueryNode aEdgeGroupChild : aEdgeGroup.getChildren())
            {
                if (aEdgeGroupChild != aV5ValueSet)
                {
                    aInsertNode = aEdgeGroupChild;
                }
            }
        }
        
        List<IXQEQueryNode> lst = new ArrayList<IXQEQueryNode>(); 
        
        for( int i = 0; i< aV5GroupBodyNode.getNumberChildren(); i++)
        {
            IXQEQueryNode aChild = aV5GroupBodyNode.getChild(i);
            if (isSingleMemberSet(aChild))
            {
                // Each new group becomes the insertion point of the next one, which keeps the
                // group body order.
                IXQEQueryNode aNewGroup = 
                	buildGroupBodyMeasureEdgeGroup(aRowset, aEdgeGroup, aChild, aInsertNode, aFactory, aNondetailValueSetOnEdge, aGroupHier);
                if (aNewGroup != null)
                {
                    aInsertNode = aNewGroup;
                    lst.add(aChild);
                    if (aGbmNeedsCurrent)
                    {
                        // Only the first new group gets the "before" mark; clearing the flag stops
                        // later groups from getting it.
                        aInsertNode.getChild(0).setPropertyValue(
                            TYPE_OF_CURRENT_CONTEXT_GROUP, CONTEXT_GROUP_BEFORE);
                        aGbmNeedsCurrent = false;
                    }
                    else if (aRequiresTwinCurrentGroups)
                    {
                        aInsertNode.getChild(0).setPropertyValue(
                            TYPE_OF_CURRENT_CONTEXT_GROUP,CONTEXT_GROUP_BEFORE_AND_AFTER);
                        // Only the first new group gets the "before and after" mark, and only when
                        // no "before" mark was given.
                        aRequiresTwinCurrentGroups = false;
                    }
                }
            }
        }
        
        // Moved children are detached after the loop, since detaching inside it would shift the
        // indexes being walked.
        for(IXQEQueryNode aItem : lst)
        {
            aItem.detach();
        }
        // A group body left with no children is removed from the value set.
        if (aV5GroupBodyNode.getNumberChildren() == 0)
        {
            aV5GroupBodyNode.detach();
        }
        
        // The flag is set even when the node was detached, so a later visit of the same node is
        // rejected.
        aV5GroupBodyNode.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);        
    }

    /**
     * Counts the edges that contain group body measures, either as a group body node
     * or as a nondetail group body value set.
     * 
     * @param aQuery the query whose edges are counted
     * @return the number of edges with group body measures
     */
    private int calcEdgesWithGroupBodyMeasures(MDXQuery aQuery)
    {
        int aEdgesWithGroupBodyMeasuresCount = 0;
        
        for(IXQEQueryNode aItem: aQuery.getChildren())
        {
            if (aItem.getType() == V5NodeTypeEnum.EDGE)
            {

                // An edge counts once whether it has a group body node or, failing that, any value
                // set already marked as a nondetail group body value, e.g. one built by an earlier
                // run.
                IXQEQueryNode aGroupBodyMeasuresNode = 
                	aItem.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.GROUPBODY, false);
                if (aGroupBodyMeasuresNode == null)
                {
                    IXQEQueryNode [] aValueSets = aItem.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
                    for(IXQEQueryNode aGenericValueSet: aValueSets)
                    {
                        V5ValueSet aValueSet = (V5ValueSet)aGenericValueSet;
                        if (aValueSet.isNonDetailGroupBodyValue())
                        {
                             ++aEdgesWithGroupBodyMeasuresCount;
                             break;
                        }
                    }
                }
                else
                {
                  ++aEdgesWithGroupBodyMeasuresCount;
                }
            }
            
        }
        return aEdgesWithGroupBodyMeasuresCount;
    }
    
    private V5EdgeGroup buildGroupBodyMeasureEdgeGroup(
        RSAPIEdgeRowset aRowset,
        V5EdgeGroup aEdgeGroup, 
        IXQEQueryNode aNode, 
        IXQEQueryNode aBlockNode, 
        IXQENodeFactory aFactory,
        boolean aGroupByOnValueEdge,
        IHierarchy aGroupHier)
    {
        // Only data item references are supported
        if ( aNode.getType() != V5NodeTypeEnum.DATAITEMREF) 
            throw new IllegalArgumentException();

        V5DataItemRef aRef = (V5DataItemRef)aNode;
        
        // From here aNode is the child of the reference; the reference itself is kept for its data
        // item property.
        aNode = aNode.getChild(0);
        
        // Data item referenced by the new value set, flagged as group body measure.
        RSAPIDataItem aRefDataItem = (RSAPIDataItem)aRef.getPropertyValue("RSAPIRefDataItem");
        
        MDXHierInfo aCurrHierInfo = 
        	V5SimpleNode.getHierarchyInfo((V5SimpleNode)aNode);
        
        boolean aMeasuresHier = aCurrHierInfo.getProjectedHierarchy(0).getDimension().isMeasuresDimension();
        
        // A calculated measure, or a plain measure that is not a member function, is wrapped
        // in a planner member function unless the measures are on the current edge.
        boolean aNodeIsCalculatedMeasure = false;
        boolean aIsV5MemberFunction = false;
        
        if(aNode.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN)
        {
            aIsV5MemberFunction = true;
            V5MemberFunction aV5MemberFunction = ((V5MemberFunction)aNode.getChild(0));
            if (aV5MemberFunction.isCalculatedMeasure())
            {
                aNodeIsCalculatedMeasure = true;
            }
        }

        IXQEQueryNode aTmpNode = null;
        // A calculated measure, or a measure that is not a member function, is wrapped only when
        // the measures are not on the current edge.
        if (!aGroupByOnValueEdge && (aNodeIsCalculatedMeasure || (!aIsV5MemberFunction && aMeasuresHier)))
        {
            aTmpNode = aFactory.deepCopyNode(aNode);
            
            // The original member set moves inside a tuple within a value function within a new
            // member function, which takes its place in the copy.
            IXQEQueryNode aMemberSetNode = aTmpNode.detachChild(0);
            V5MemberFunction aV5MemberFuction = 
            	(V5MemberFunction)aFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
            // Set the v5 member function as a planner generated node
            aV5MemberFuction.setPlannerV5MemberFn(true);

            // This is done to make the GroupBody measures the latest.
            aV5MemberFuction.setSolveOrder(SolveOrderUtil.getMaxMDXSolveOrder()+1);
            aV5MemberFuction.setAbsoluteSolveOrder(true);

            V5ValueFunction aV5ValueFunction = 
                (V5ValueFunction)aFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
            aV5MemberFuction.addChild(aV5ValueFunction);
            
            V5TupleFunction aTpl = 
            	(V5TupleFunction)aFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
            aV5ValueFunction.addChild(aTpl);
            aTpl.addChild(aMemberSetNode);
            
            
            aTmpNode.addChild(aV5MemberFuction);
            
        }
        if (aTmpNode == null)
        {
            
            if (aIsV5MemberFunction || aMeasuresHier)
            {
                aTmpNode = aFactory.deepCopyNode(aNode);
	            // When the insertion point is an edge group, its value set hierarchy is added as a
	            // bound model identifier to a member function with exactly three children.
	            if ((aIsV5MemberFunction) && (aBlockNode != null) &&
	                (aBlockNode.getType() == V5NodeTypeEnum.EDGEGROUP))
	            {
		            // getting the member function and check if the V5MemberFunction has 3 children
		            V5MemberFunction aV5MemFn = (V5MemberFunction)aTmpNode.getChild(0);
		            if (aV5MemFn.getNumberChildren() == 3)
		            {
		                // getting the value set of the preceding edge group and then its hierarchy
		                V5ValueSet aVSet = (V5ValueSet)(aBlockNode.getChild(0));
		                MDXHierInfo aVSMHInfo = aVSet.getHierarchyInfo();
		    
		                // creating the bound model id node and setting the value set's hierarchy to it
		                V5BoundModelIdentifier aBndMIN = 
		                	(V5BoundModelIdentifier)aFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
		                aBndMIN.setMetadata(aVSMHInfo.getProjectedHierarchy(0));
		    
		                aV5MemFn.addChild(aBndMIN);   
		            }
                }
            }
        }
    
        
        if (aTmpNode == null)
        {
            // neither a member function nor a measure, not supported
            return null;         
        }
        
        
        aRefDataItem.setIsGroupbodyMeasure(true);
        
        
        RSAPIUsage aUsage = aRefDataItem.getUsage();
        // Group body measures are always given FACT usage, whatever their usage was.
        if ( aUsage != RSAPIUsage.FACT )
        {
            // Group body measures are always treated as facts.
            aRefDataItem.setUsage(RSAPIUsage.FACT);
        }
        
        // Build the new edge group holding the group body measure and insert it
        // into the edge group after the given node.
        V5EdgeGroup aNestedEdgeGroup = 
            (V5EdgeGroup)aFactory.createNode(V5NodeTypeEnum.EDGEGROUP);        
        aNestedEdgeGroup.setPropertyValue("detail", "false");        
        // Make a new ValueSet that will be as the members.
        V5ValueSet aMemberSet = 
        	(V5ValueSet) aFactory.createNode(V5NodeTypeEnum.VALUESET);
        aMemberSet.setNonDetailGroupBodyValue(true);
        aMemberSet.setRefDataItemProperty(aRef.getDataItemRefProperty());
        aMemberSet.setPropertyValue("RSAPIRefDataItem", aRefDataItem);
        aMemberSet.setRSAPIEdgeRowset(aRowset);
        aMemberSet.setIsReportDetail(Boolean.FALSE);
        aMemberSet.addChild(aTmpNode);
        aNestedEdgeGroup.addChild(aMemberSet);
        // The new group goes directly after aBlockNode, which the caller then advances to this
        // group.
        aEdgeGroup.addChildAfterNode(aNestedEdgeGroup, aBlockNode);

        return aNestedEdgeGroup;
        
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aV5GroupBodyNode, PlanningEnvironment aEnv)
    {
        // Only a group body whose parent value set has a nonempty data item reference is a
        // nondetail and qualifies.
        XQETrace aTrace = aEnv.getTrace();
        
        IXQEQueryNode aParentNode = aV5GroupBodyNode.getParent();
        // Group body node has to be a child of a V5ValueSet && 
        // the value set has to have a non detail value.
        if (aParentNode == null || aParentNode.getType() != V5NodeTypeEnum.VALUESET)
        {
            traceQueryCondition(false, "The V5GroupBody node is not a child of a V5ValueSet.",aTrace);
            return false; 
        }
    
        V5ValueSet aValueSet = (V5ValueSet)aParentNode;
        String aRef = aValueSet.getRefDataItemProperty();
        if (aRef == null || aRef.length() == 0)
        {
            traceQueryCondition(false, "The V5GroupBody node is a detail.",aTrace);
            return false;
        }
        
        // a nondetail group body needs at least one child
        // which is a single member set
        for(int i = 0; i < aV5GroupBodyNode.getNumberChildren(); i++)
        {
            IXQEQueryNode aChild = aV5GroupBodyNode.getChild(i);
            if (isSingleMemberSet(aChild))
            {
                traceQueryCondition(true, "The V5GroupBody node is a nondetail with a value.",aTrace);
                return true;
            }
        }
        
        traceQueryCondition(false, " The V5GroupBody node is a nondetail with no values.",aTrace);
        return false;
    }
    
    @Override
    public boolean passesQueryCondition(IXQEQueryNode aGroupBodyNode, PlanningEnvironment aEnv)
    {
    	boolean aGbmExist = super.passesQueryCondition(aGroupBodyNode, aEnv);
        if (!aGbmExist) return false;
        
        XQETrace  aTrace = aEnv.getTrace();
        
        if (aGroupBodyNode.getPropertyValue(TRANSFORMATION_APPLIED) == Boolean.TRUE)
        {
            traceQueryCondition(false, "The transformation was applies already.",aTrace);
            return false;
        }
        
        aGbmExist = false;
        if (null != aGroupBodyNode.getAncestorOfType(V5NodeTypeEnum.EDGE))
        {
            aGbmExist = true;
            traceQueryCondition(aGbmExist, "The V5GroupBody node is within a V5Edge.", aTrace);
        }
        else 
        {
            traceQueryCondition(aGbmExist, "The V5GroupBody node is not within a V5Edge.", aTrace);
        }
        
        // Assumes an MDXQuery ancestor; a list report is rejected even inside an edge.
        MDXQuery aQuery = (MDXQuery)aGroupBodyNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (aQuery.isListReport())
        {
            aGbmExist = false;
            traceQueryCondition(false, "The transformation does not apply to list reports.", aTrace);
        }
        
        return aGbmExist;
    }

    
        
    /**
     * 
     * 
     * @return  true if aSetExprNode is a single member set, false otherwise.
     */
    private boolean isSingleMemberSet (IXQEQueryNode aSetExprNode)
    {
    	IXQEQueryNode aChild = aSetExprNode;
        // Set, union and nonempty data item reference wrappers are skipped to reach the actual set
        // expression.
        while (aChild.getType() == V5NodeTypeEnum.DATAITEM || 
        	   aChild.getType() == V5NodeTypeEnum.EXPRESSION || 
        	   (aChild.getType() == V5NodeTypeEnum.DATAITEMREF && aChild.getNumberChildren() > 0))
            aChild = aChild.getChild(0);
        
        if ((aChild.getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN) || 
                (aChild.getNumberChildren() != 1))
            return false;
        
        IXQEQueryNode bChild = aChild.getChild(0);
        
        // A single member set is a set (201101) of one element that is either of category 201121
        // or a bound model identifier naming a measure.
        return ((bChild.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER)) || 
                (bChild.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER && 
                ((V5BoundModelIdentifier)bChild).isMeasure()));

    }

    /**
     * 
     * 
     * @return  true if aSetExprNode is a set of a single member function, false otherwise.
     */
    private boolean isCalcMemberSet(IXQEQueryNode aSetExprNode)
    {
    	IXQEQueryNode SetExprNode = aSetExprNode;
        while (SetExprNode.getType() == V5NodeTypeEnum.DATAITEM || 
        	   SetExprNode.getType() == V5NodeTypeEnum.EXPRESSION || 
        	   (SetExprNode.getType() == V5NodeTypeEnum.DATAITEMREF && SetExprNode.getNumberChildren() > 0))
            SetExprNode = SetExprNode.getChild(0);
        
        if ((SetExprNode.getType() != V5ExpNodeTypeEnum.V5_EXP_SET_FCN) || 
        	(SetExprNode.getNumberChildren() != 1))
            return false;
        
        
        // Same unwrapping as isSingleMemberSet, but the one element has to be a member function.
        return SetExprNode.getChild(0).getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN;
    }

}
