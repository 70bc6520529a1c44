package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.metadata.ILevel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds information gathered during optimization that can be used to optimize a query.
 * 
 * -Levels and their member restrictions for the query
 * -Members that should be projected in the query result
 * -Levels that are filtered in the query
 */
public class DMRQueryOptimizationInfo
{
    /**
     * The defaults are immutable empty collections, so callers must replace them through the
     * setters rather than add to them.
     */
    private Map<ILevel, List<BaseMember>> levelRestrictions = Collections.emptyMap();
    private List<BaseMember> projectedMembers = Collections.emptyList();
    private Set<ILevel> filteredLevels = Collections.emptySet();
    /**
     * Defaults to true; a caller must clear it to keep member restrictions out of the relational
     * subquery.
     */
    private boolean pushMemberRestrictionsToRelationalSubquery = true;
    
    /**
     * Returns a Map of levels to their member restrictions.
     */
    public Map<ILevel, List<BaseMember>> getLevelRestrictions()
    {
        return levelRestrictions;
    }
    
    public void setLevelRestrictions(Map<ILevel, List<BaseMember>> restrictions)
    {
        // The map is stored as given, without a copy, so later changes made by the caller are
        // visible here. A null argument replaces the empty default.
        this.levelRestrictions = restrictions;
    }
    
    /**
     * Returns a List of members that should be returned as part of the cube result set
     */
    public List<BaseMember> getProjectedMembers()
    {
        return projectedMembers;
    }
    
    public void setProjectedMembers(List<BaseMember> listMember)
    {
        this.projectedMembers = listMember;
    }
    
    /**
     * Returns a Set of levels that have a filter/ restriction placed on them.
     */
    public Set<ILevel> getFilteredLevels()
    {
        return this.filteredLevels;
    }
    
    /**
     * Sets the levels that are being filtered in the query
     */
    public void setFilteredLevels(Set<ILevel> levelSet)
    {
        this.filteredLevels = levelSet;
    }

    public boolean getPushMemberRestrictionsToRelationalSubquery()
    {
        return pushMemberRestrictionsToRelationalSubquery;
    }
    
    public void setPushMemberRestrictionsToRelationalSubquery(boolean flag)
    {
        this.pushMemberRestrictionsToRelationalSubquery = flag;
    }
}
