/*
 * Maps a query type name to a new instance of the matching CustomQuery subclass, bound to the
 * given cube. Names are matched exactly and are case-sensitive. An unknown or null name returns
 * null, so callers must check for it. Each call creates a new object, and no instances are shared
 * or cached between calls.
 */
package com.norbevia.xqe.runtree.olap.querytemplates;

import com.norbevia.xqe.metadata.ICube;

/**
 * This factory can return a CustomQuery given a query type name
 */
public final class CustomQueryFactory
{

    private CustomQueryFactory()
    {
        //no-op
    }

    public static CustomQuery createCustomQuery(String typeName, ICube aCube)
    {
    	if ("FetchHierarchyLevelCountQuery".equals(typeName))
            return new FetchHierarchyLevelCountQuery(aCube);
    	if ("NamedSetLevelNumberQuery".equals(typeName)) 
    		return new NamedSetLevelNumberQuery(aCube);
    	
        // AncestorQuery is matched through its TYPE_NAME constant, while every other branch
        // compares against a string literal.
        if (AncestorQuery.TYPE_NAME.equals(typeName))
            return new AncestorQuery(aCube);
        if ("DefaultMemberQuery".equals(typeName))
            return new DefaultMemberQuery(aCube);
        if ("MissingMemberValidateQuery".equals(typeName))
            return new MissingMemberValidateQuery(aCube);
        if ("MemberQueryBasedOnLevel".equals(typeName))
            return new MemberQueryBasedOnLevel(aCube);
        if ("MemberQueryBasedOnMUN".equals(typeName))
            return new MemberQueryBasedOnMUN(aCube);
        if ("MemberQueryTM1".equals(typeName))
            return new MemberQueryTM1(aCube);
        if ("ValidateMemberBW".equals(typeName))
            return new ValidateMemberBW(aCube);
        else
            return null;
    }
    
}
