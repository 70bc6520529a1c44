/*
 * Models the .MEMBERS set over one child, which is a level or a hierarchy, and passes that child's
 * hierarchy and level information through unchanged. Its fixed answers declare the result
 * hierarchized, free of duplicates and made of non-calculated members, and they allow ragged
 * compensation. A ragged hierarchy under a level child makes an empty result possible. computeOOM
 * estimates the size of the set from the order-of-magnitude values of the levels involved, summing
 * them when a whole hierarchy or several levels are covered.
 */
package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashMap;
import java.util.List;

/**
 * MDXMembers - the MEMBERS function, which resolves to the set of members
 * of a hierarchy or level.
 */
public final class MDXMembers extends AbstractMDXSetOperator
{
    public MDXMembers()
    {
        super();
    }

    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_MEMBERS;
    }

    public boolean isOfCategory(int categoryType)
    {
        if ( categoryType == getType())
        {
            return true;
        }
        return super.isOfCategory(categoryType);
    }
    
    public void writeFormattedText(StringBuilder buffer)
    {
        // The child is optional for rendering: with none, only ".MEMBERS" is written, and a level
        // child rendering as L gives "L.MEMBERS".
        if ( getNumberChildren() > 0 )
            getChild(0).writeFormattedText(buffer);
        buffer.append(".");
        buffer.append("MEMBERS");
    }
  
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply",-1);
        
        trace.beginElement("memberSet",-1);
        trace.endElement();
                
        // The same guard in the trace leaves just the "memberSet" marker inside "apply" when there
        // is no child.
        if ( getNumberChildren() > 0 )
        {
            this.getChild(0).dumpFormattedXMLQuery(trace);
        }
        
        trace.endElement();
    }

    public MDXHierInfo getHierarchyInfo()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)this.getChild(0)).getHierarchyInfo();
    }

    protected MDXLevelInfo getLevelInfo(IHierarchy hierarchy)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)this.getChild(0)).getLevelInfo(hierarchy);
    }

    public int[] getRequiredCategoriesForChildAtIndex(int index)
    {
        int[] requiredCategories = null;
        
        if ( index == 0 )
            requiredCategories = 
                new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL,
                          OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY};
        else
            requiredCategories = new int[0];
        
        return requiredCategories;
    }
    
    public int getMinimumNumberChildren()
    {
        return 1;
    }    

    /**
     * These answers are the same for every child: the set projects non-calculated members, has no
     * duplicates and is hierarchized.
     */
    public boolean projectsNonCalculatedMember()
    { 
        return true;
    }    

    public boolean projectsDuplicates()
    { 
        return false;
    }    

    public boolean isHierarchized()
    { 
        return true;
    }

    public ILevel getLowestReferencedLevel(IHierarchy hierarchy)
    {    
        return getLevelInfo(hierarchy).getLowestProjectedLevel(hierarchy);
    }

    public ILevel getHighestReferencedLevel(IHierarchy hierarchy)
    {
        return getLevelInfo(hierarchy).getHighestProjectedLevel(hierarchy);
    }

    public boolean couldResolveToEmptySet( boolean ignoreTags, 
                                           boolean ignoreRaggedUnbalanced,
                                           boolean ignoreNonEmpty)
    {
        // Raggedness is considered only when the caller does not ignore ragged or unbalanced cases
        // and the child is a level; a ragged first projected hierarchy then makes an empty result
        // possible. Hierarchy children and all other cases fall through to the provider check,
        // which receives ignoreNonEmpty.
        if ( ! ignoreRaggedUnbalanced &&
             getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) )
        {
            if ( getHierarchyInfo().getProjectedHierarchy(0).isRagged() )
            {
                return true;
            }
        }
        return couldResolveToEmptySetForProvider( ignoreNonEmpty);
    }

    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember( 
        boolean ignoreCalculatedMembers )
    { 
        // No child can make these projections narrower: the members are never limited to relatives
        // of the current member, to explicit members or to calculated ones.
        return false;
    }

    public boolean projectsOnlyExplicitMembers(IHierarchy hierarchy)
    {    
        return false;
    }
    
    public boolean projectsOnlyCalculatedMembers(IHierarchy hierarchy)
    {    
        return false;
    }
        
    /**
     * The answer is true for every child, unlike a named set, which can turn compensation off.
     */
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        return true;
    }

    public boolean onlyProjectsLevelsFromDifferentHierarchies()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXNode)this.getChild(0)).onlyProjectsLevelsFromDifferentHierarchies();
    }
    
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        // Three cases follow by child kind: a BaseLevel node, a BaseHierarchy node, or any other
        // level expression resolved through its level info.
        AbstractMDXNode levelOrHier = (AbstractMDXNode)getChild(0);
        
        if (levelOrHier instanceof BaseLevel) {
            ILevel lvl = ((BaseLevel)levelOrHier).getLevel();
            // A single level contributes its own estimate; if getNumberFromOOM gives 1000 for it,
            // the total is 1000 and the map is {level: 1000}.
            double n = MDXOOMInfo.getNumberFromOOM(lvl.getOrderOfMagnitude());
            HashMap<ILevel,Double> mp = new HashMap<ILevel,Double>();
            mp.put(lvl,n);
            return MDXOOMInfo.createOOMInfo(n,mp );
            
                 
        }
        if (levelOrHier instanceof BaseHierarchy) {
            IHierarchy hier = ((BaseHierarchy)levelOrHier).getHierarchy();
            double n = 0.0;
            HashMap<ILevel,Double> mp = new HashMap<ILevel,Double>();
            // The estimates of every level of the hierarchy are summed: levels worth 1, 10 and 100
            // give 111, and each value is kept in the map under its level.
            for (ILevel lvl : hier.getLevels()) {
                double nl = MDXOOMInfo.getNumberFromOOM(lvl.getOrderOfMagnitude());
                n+=nl;
                mp.put(lvl,nl);
            }
            return MDXOOMInfo.createOOMInfo(n,mp );
        }
        MDXLevelInfo lvlInfo = levelOrHier.getLevelInfo();

        
        // An estimate needs exactly one projected hierarchy; otherwise, and also when no levels
        // are projected, the unknown estimate from unkownOOM is returned.
        if( lvlInfo.getHierarchyInfo().getNumProjectedHierarchies()!= 1) {
            return MDXOOMInfo.unkownOOM();
        }
        
        List<ILevel> lvls = lvlInfo.getProjectedLevels(lvlInfo.getHierarchyInfo()
                .getProjectedHierarchy(0));
        if (lvls.isEmpty()) {
            return MDXOOMInfo.unkownOOM();
        }
        double n = 0.0;
        HashMap<ILevel,Double> mp = new HashMap<ILevel,Double>();
        // The summation is the same as for a hierarchy, but covers only the levels the expression
        // projects.
        for (ILevel lvl : lvls) {
            double nl = MDXOOMInfo.getNumberFromOOM(lvl.getOrderOfMagnitude());
            n+=nl;
            mp.put(lvl,nl);
        }
        return MDXOOMInfo.createOOMInfo(n,mp );
        
    }
    
}
