package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.ROLAPCacheEngine;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.util.ILocalizedString;

import java.util.List;

/**
 * For the XQE ROLAP implementation, this is an interface which extends the regular IDimension
 * with additional OLAP specific methods which are O/S specific, those methods which are not
 * O/S specific are declared in the general IDimension interface.
 */
public interface IROLAPDimension extends IDimension
{
    /**
     * Gives the model-level dimension that this runtime dimension wraps.
     */
    ROLAPMetaDimension getMetaDimension();

    @Override
    String getName();

    String getName(String locale);

    @Override
    String getUniqueName();

    /**
     * Gives the ROLAP cube that owns this dimension.
     */
    IROLAPCube getROLAPCube();

    IROLAPHierarchy[] getROLAPHierarchies();

    IROLAPHierarchy getDefaultROLAPHierarchy();

    /**
     * May throw, because members can be loaded on demand.
     */
    IROLAPMember[] getROLAPMembers() throws Exception;

    int getROLAPType();

    long getROLAPCardinality();

    /**
     * May throw, because resolving the default member can require loading members.
     */
    IROLAPMember getDefaultROLAPMember() throws Exception;

    IROLAPLevel[] getROLAPLevels();

    /**
     * The flag controls whether hidden calculated members are included in the list.
     */
    List<ROLAPCalculatedMember> getROLAPCalculatedMembers(boolean includeHidden);

    /**
     * Gets the captions of all locales.
     *
     * @return the collection of captions of all locales.
     */
    ILocalizedString getLocalizedCaption();

    /**
     * Gets the names of all locales.
     *
     * @return the collection of names of all locales.
     */
    ILocalizedString getLocalizedName();

    /**
     * Gets the descriptions of all locales.
     *
     * @return the collection of descriptions of all locales.
     */
    ILocalizedString getLocalizedDescription();

    String getV5UniqueName(String locale);

    /**
     * Gives the cache engine that stores metadata for this dimension.
     */
    ROLAPCacheEngine getMetadataStorage();
    
    /**
     * Determines whether the members of this dimension roll up for the supplied cube.
     *
     * @param cube The cube to check against.
     * @return Whether the members roll up.
     */
    public boolean getMembersRollup(ICube cube);
    
   /**
    * Same check as the one-argument form, with the caller stating whether the dimension is
    * denormalized.
    */
   public boolean getMembersRollup(ICube cube, boolean denormalizedDim); 
    
}
