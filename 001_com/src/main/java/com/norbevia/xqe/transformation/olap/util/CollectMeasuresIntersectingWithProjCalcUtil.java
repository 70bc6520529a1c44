package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIUsage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class CollectMeasuresIntersectingWithProjCalcUtil
{
	public static Set<AbstractMDXMember> getProjectedMeasureAncestors(AbstractMDXNode abstractMDXNode) {
        //Note if this function becomes used externally, it would need to be supportd for a cogmdxgroup with a union for detection
		Set<AbstractMDXMember> projectedMeasures = new HashSet<AbstractMDXMember>();
		// Only a group reached through child index 1 of a CogMDXGroup counts.
		CogMDXGroup group = (CogMDXGroup) abstractMDXNode.getParentWhereDescendantOfChildAtIndexForNodeOfType(OLAPNodeTypeEnum.COGMDX_GROUP, 1, true);
		if (group == null) {
			return projectedMeasures;
		}
        AbstractMDXSet unionOrLevelRef = (AbstractMDXSet)group.getChild(0);
        
        // When the group's first child projects measures, they are taken from below it; otherwise
        // the search goes up to the next enclosing group.
        if(unionOrLevelRef.getHierarchyInfo().projectsMeasures()){
            projectedMeasures = getProjectedMeasureDescendants(unionOrLevelRef);
        }else{
            projectedMeasures = getProjectedMeasureAncestors(group);
        }
		return projectedMeasures;
	}

    public static Set<AbstractMDXMember> getProjectedMeasureDescendants(AbstractMDXNode abstractMDXNode)
    {
        int[] abstractMDXMemberTypes = new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, OLAPNodeTypeEnum.MDX_DEFAULTMEMBER};
        
        List<AbstractMDXNode> measureDescendants = abstractMDXNode.getDescendantsOfCategories( abstractMDXMemberTypes , false, true, true, false, false); 
        Set<AbstractMDXMember> projMeasureDescendants = new HashSet<AbstractMDXMember>();
        for (Iterator<AbstractMDXNode> it = measureDescendants.iterator(); it.hasNext();) {
        AbstractMDXMember abstractMDXMember = (AbstractMDXMember)it.next();
        // Only measure-dimension members that this node projects are kept.
        if(abstractMDXMember.getHierarchy().getDimension().isMeasuresDimension() && abstractMDXNode.isProjectedDescendant( abstractMDXMember )){
            boolean isFact = true;
            CogMDXGroup group = (CogMDXGroup) abstractMDXMember.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
            // A group that is a detail value, or one outside any 1028 ancestor, is checked for
            // usage. A member is dropped only if its data item exists and is not FACT.
            if(group != null && 
                    (!group.isNonDetailGroupBodyValue() ||
                     group.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR) == null)) {
                RSAPIDataItem dataItem = group.getFirstRSAPIDataItem();
                if(dataItem != null) {
                    isFact = (dataItem.getUsage() == RSAPIUsage.FACT);
                }
            }
            // measures cannot intersect with summary calculations
            if(isFact) {
                projMeasureDescendants.add(abstractMDXMember);
            }
        }
        }
        return projMeasureDescendants;
     }

    //When constructing the filter for mdx generate and mdx root members, we don't necessarily have
    //the original query available to filter for measures so use this function still.    
    public static Set<AbstractMDXMember> collectMeasuresIntersectingWithProjCalc(MDXCalculatedMemberDefinition calcDef, MDXQuery query) 
    {
        
        Set<AbstractMDXMember> intersectingMeasures = new HashSet<AbstractMDXMember>();
        
        //Add measures that intersect with the projected calc reference
        addProjMeasuresIntersectingWithRefToCalcDef( calcDef, query, intersectingMeasures);    
                        
        //Add measures in calcs with a higher solve order or on a non-measure dimension
        MDXCalculatedMemberDefinition[] calcDefs = query.getCalcMemberDefinitions();        
        for(int i=0; i<calcDefs.length; i++)    
        {
            //skip the current calc, and measure dimension calcs 
            //with a lower or equal solve order
            MDXCalculatedMemberDefinition intersectingCalc = calcDefs[ i ];
            // Non-measure calcs are included at any solve order; measure calcs are included only
            // above this calc's solve order.
            if(calcDef != intersectingCalc &&
               (intersectingCalc.getSolveOrder() > calcDef.getSolveOrder() || 
                !intersectingCalc.getHierarchy().getDimension().isMeasuresDimension()))
            {
                //Filter the members by Measure, add them . However first must check whether the measure is present already 
                IXQEQueryNode[] refBaseMembers = intersectingCalc.getDescendantsOfTypes( new int[] { OLAPNodeTypeEnum.MDX_BASE_MEMBER , OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE}, false);
                for(int j=0; j< refBaseMembers.length; j++)
                {
                    AbstractMDXMember member = (AbstractMDXMember)refBaseMembers[ j ];                                                 
                    
                    if ( member.getHierarchy().getDimension().isMeasuresDimension()){
                    //Measure check                         
                    
                    //check whether the member already exists
                    boolean foundMeasure = false;
                    // Duplicates are found with isSameExpression rather than set equality, since
                    // distinct nodes for the same measure would otherwise both be added.
                    for (Iterator<AbstractMDXMember> it = intersectingMeasures.iterator(); it.hasNext();) {
                        AbstractMDXMember abstractMDXMember = it.next();
                        if(  member.isSameExpression( abstractMDXMember, false ) )
                        {
                            foundMeasure = true;
                            break;
                        }
                    }
                    if(!foundMeasure)
                    {
                        intersectingMeasures.add( member); 
                    }
                    }
                }
            } 
        }    
        return intersectingMeasures;
    }
    
    public static void addProjMeasuresIntersectingWithRefToCalcDef(MDXCalculatedMemberDefinition calcDef, MDXQuery query, Set<AbstractMDXMember> intersectingMeasures)
    {
        //Check those measures intersecting with the projected calc reference on the first edge projecting measures
         MDXEdge[] edges = query.getEdges();
         for (int i = 0; i < edges.length; i++)
         {
             //For measures to intersect with the reference they have to come from the axis
             //in the WDS calc
             MDXEdge currEdge = edges[i];
             if(!currEdge.getHierarchyInfo().projectsMeasures())
             {
                 continue;
             }
             
             List<IXQEQueryNode> projectedReferences = new ArrayList<IXQEQueryNode>();
             currEdge.getProjectedReference(projectedReferences, calcDef);
             for (Iterator<IXQEQueryNode> it = projectedReferences.iterator(); it.hasNext();)
             {
                 //Base members should come from projected calc references, although if the ref                      
           //locations are not minimal we won't find the first child containing crossjoin                            
                 //Assuming the ref locations are minimal, we would have to check for the ref one of two 
                 //levels deep inside the union contain the reference, only if there was an actual measure 
                 //on the main measure axis. 
                 MDXCalculatedMemberReference mdxCalculatedMemberReference = (MDXCalculatedMemberReference) it.next();
                    intersectingMeasures.addAll(getProjectedMeasureAncestors(mdxCalculatedMemberReference));
                    
                 //Projected reference location may not be minimal - won't contain crossjoin here                 
                 if(intersectingMeasures.size() == 0)
                 {
                     AbstractMDXNode group = (AbstractMDXNode) mdxCalculatedMemberReference.getParentWhereDescendantOfChildAtIndexForNodeOfType(OLAPNodeTypeEnum.COGMDX_GROUP, 1, true);
                     if (group == null) {
                         group = (AbstractMDXNode) mdxCalculatedMemberReference.getParentWhereDescendantOfChildAtIndexForNodeOfType(OLAPNodeTypeEnum.MDX_SET, 1, true);                             
                     }
                     // Only a group with exactly two children has a second child to collect from.
                     if (group != null && group.getNumberChildren() == 2) {
                         //Can't use projected references here since the measures being projected could themselves
                         //be calcs, or member wrappers   
                         intersectingMeasures.addAll(getProjectedMeasureDescendants((AbstractMDXNode) group.getChild(1)));                         
                     }
                 }
                 
                 //Projected reference location may not be minimal - contains a crossjoin here 
                 if(intersectingMeasures.size() == 0)
                 {
                     AbstractMDXNode group = (AbstractMDXNode)mdxCalculatedMemberReference.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_GROUP);

                     if (group == null || group.getNumberChildren() != 2) {
                         continue;                    
                     }
                         intersectingMeasures.addAll(getProjectedMeasureDescendants(group));    
                    
                 }
             }
             //Only hit if there is no projected reference to this calc
             if(projectedReferences.isEmpty())
             {
                 // If the edge has no projected reference to the calc, every projected measure on
                 // the edge is used.
                 intersectingMeasures.addAll(getProjectedMeasureDescendants(currEdge));
             }
             // Only the first edge that projects measures is looked at.
             break;
         }
    }
}
