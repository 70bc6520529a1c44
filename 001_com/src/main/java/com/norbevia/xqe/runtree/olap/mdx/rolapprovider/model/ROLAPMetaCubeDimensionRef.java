/*
 * Resolves which of a cube dimension reference's hierarchies is the default. It matches the name
 * of the first default-hierarchy reference child against the hierarchies reachable from this
 * reference.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

import java.util.List;

public class ROLAPMetaCubeDimensionRef extends ROLAPMetaDimensionRef
{
    private ROLAPMetaHierarchy defaultHierarchy = null;

    public ROLAPMetaCubeDimensionRef()
    {
        super();
    }

    public ROLAPMetaHierarchy getDefaultHierarchy()
    {
        // Only a found hierarchy is cached. When there is no default-hierarchy child or no name
        // matches, null is returned and the search runs again on the next call.
        if( defaultHierarchy == null )
        {
            final String defaultHierarchyName = getDefaultHierarchyName();
            if( defaultHierarchyName != null )
            {
                final ROLAPMetaHierarchy[] hierarchies = getHierarchies();
                for( final ROLAPMetaHierarchy hierarchy : hierarchies )
                {
                    if( defaultHierarchyName.equals( hierarchy.getName() ) )
                    {
                        defaultHierarchy = hierarchy;
                        break;
                    }
                }
            }
        }
        return defaultHierarchy;
    }

    private String getDefaultHierarchyName()
    {
        String name = null;
        for( final ROLAPMetaObject obj : getChildren() )
        {
            if( obj instanceof ROLAPMetaDefaultHierarchyRef )
            {
                name = obj.getName();
                break;
            }
        }
        return name;
    }

    public ROLAPMetaHierarchy[] getHierarchies()
    {
        // Not cached: each call rebuilds the array from the inherited lookup rooted at this
        // reference.
        final List<ROLAPMetaHierarchy> hierList = getHierarchies( this );
        return hierList.toArray( new ROLAPMetaHierarchy[hierList.size()] );
    }

}
