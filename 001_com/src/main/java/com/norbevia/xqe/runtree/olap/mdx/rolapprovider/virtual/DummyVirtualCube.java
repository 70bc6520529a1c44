/*
 * Implements the virtual cube contract with most storage, measure and variable methods returning
 * null or doing nothing, while the name, default locale and source cubes come from the supplied
 * cube definition. Calculated members live in two places: a local list filled by
 * addCalculatedMemberToMemberCacheInContent and searched by getCalculatedMember, and per-cube
 * lists held by each ROLAPVirtualHierarchy under this cube's name, which the getCalculations
 * overloads read and removeCalculatedMembers prunes alongside the local list. Every hierarchy
 * reached this way is cast to ROLAPVirtualHierarchy, so any other hierarchy type fails with a
 * ClassCastException.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.IROLAPVirtualCube;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Mocks up a Virtual Cube object
 */
public class DummyVirtualCube extends Cube implements IROLAPVirtualCube
{
/**
 * Definition supplying the default locale and source cubes; it is not checked for null, so a null
 * definition fails only when those getters are called.
 */
IROLAPVirtualCubeDef cubeDef;
/**
 * Local calculated members in insertion order; duplicates are kept because adding does not check
 * for them.
 */
ArrayList<ROLAPCalculatedMember> calcList;

    public DummyVirtualCube(String name,
               IROLAPVirtualCubeDef def
               ) throws ProviderException
    {
        // The third argument is the construction time in milliseconds.
        super(name, "RO", System.currentTimeMillis());
        cubeDef = def;
        calcList = new ArrayList<ROLAPCalculatedMember>();
    }

    public IROLAPVirtualCubeDef getROLAPVirtualCubeDef()
    {
        return cubeDef;
    }

    public void addMeasuresDimension() throws ProviderException
    {

    }

    protected IBlockTupleStorage createBlockTupleStorage() throws ProviderException
    {
        return null;
    }

    public IMember getMeasure(String measureName) throws MetadataException
    {
        return null;
    }

    public List<IVariable> getVariables()
    {
        return null;
    }

    public void addInvalidCalculatedMember(IHierarchy hierarchy, String calculatedMemberName)
    {

    }

    /**
     * Linear search of the local list only, by exact case-sensitive unique name; returns the first
     * match or null, so members held only by hierarchies are not found.
     */
    public CalculatedMember getCalculatedMember(String externalName)
    {
        for(ROLAPCalculatedMember calcMem: calcList)
        {
            if (calcMem.getUniqueName().equals(externalName))
            {
                return calcMem;
            }
        }
        return null;
    }

    public void addCalculatedMemberToMemberCacheInContent(ROLAPCalculatedMember calcMem)
    {
        calcList.add(calcMem);
    }

    public void removeCalculatedMembers(List<ROLAPCalculatedMember> calcsToRemove) {
        for(ROLAPCalculatedMember calcMem: calcsToRemove)
        {
            calcList.remove(calcMem);
            // The lookup key is this cube's name, so only this cube's entries in the hierarchy are
            // touched.
            List<ROLAPCalculatedMember> calcs = ((ROLAPVirtualHierarchy)calcMem.getHierarchy()).getROLAPCalculatedMembers(getName());
            ROLAPCalculatedMember calcToRemove = null;
            for (ROLAPCalculatedMember calc : calcs)
            {
                if(calc.equals(calcMem))
                {
                    calcToRemove = calc;
                    // Stops at the first equal entry, so a member listed twice in the hierarchy
                    // loses only one copy per call.
                    break;
                }
            }
            if(calcToRemove != null)
            {
                calcs.remove(calcToRemove);
            }
        }
    }

    public Provider getProvider()
    {
        // Looked up on each call by the ROLAPProvider class name.
        return Provider.getProvider(com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPProvider.class.getName());
    }

    public MetadataCacheKey cacheVirtualMemberData(final IMember[] members,
                       final String name,
                       final ILevel level,
                       final ICacheKey cachedParentMemberKey,
                       final String caption)
    {
        return null;
    }

    public ArrayList<CalculatedMember> getCalculations(ILevel virtualLevel)
    {
        List<ROLAPCalculatedMember> calcs = ((ROLAPVirtualHierarchy)virtualLevel.getHierarchy()).
            getROLAPCalculatedMembers(getName());
        ArrayList<CalculatedMember> result = new ArrayList<CalculatedMember>();
        Iterator<ROLAPCalculatedMember> it = calcs.iterator();
        while (it.hasNext())
        {
            CalculatedMember calcMem = it.next();
            // Identity comparison: a level that is equal but not the same instance does not match.
            if (calcMem.getLevel() == virtualLevel)
            {
                result.add(calcMem);
            }
        }
        return result;
    }

    public ArrayList<CalculatedMember> getCalculations(IMember parentMember)
    {
        List<ROLAPCalculatedMember> calcs = ((ROLAPVirtualHierarchy)parentMember.getHierarchy()).
            getROLAPCalculatedMembers(getName());
        ArrayList<CalculatedMember> result = new ArrayList<CalculatedMember>();
        Iterator<ROLAPCalculatedMember> it = calcs.iterator();
        while (it.hasNext())
        {
            CalculatedMember calcMem = it.next();
            // Called on parentMember, so members whose parent is null never match.
            if (parentMember.equals(calcMem.getParent()))
            {
                result.add(calcMem);
            }
        }
        return result;
    }

    public ArrayList<CalculatedMember> getCalculations(IDimension dimension)
    {
        ArrayList<CalculatedMember> result = new ArrayList<CalculatedMember>();
        List<IHierarchy> hierarchies = dimension.getHierarchies();
        // Collects every calculated member of every hierarchy in the dimension with no level or
        // parent filter; a dimension with no hierarchies yields an empty list.
        for (IHierarchy hierarchy : hierarchies)
        {
            List<ROLAPCalculatedMember> calcs =
                ((ROLAPVirtualHierarchy)hierarchy).getROLAPCalculatedMembers(getName());
            Iterator<ROLAPCalculatedMember> it = calcs.iterator();
            while (it.hasNext())
            {
                CalculatedMember calcMem = it.next();
                result.add(calcMem);
            }
        }
        return result;
    }

    public ICacheEngine getMetadataStorage()
    {
        return null;
    }

    @Override
    public String getName(String locale)
        {
        // The locale is ignored; the plain cube name is returned for every locale.
        return this.getName();
        }

    @Override
    public String getDefaultLocale()
        {
        return cubeDef.getDefaultLocale();
        }

    @Override
    public IROLAPCube[] getSourceCubes()
        {
        return cubeDef.getSourceCubes();
        }

    @Override
    public ICube.CubeTypeEnum getType()
        {
        // Callers must not ask this cube for its type; it always throws.
        throw new UnsupportedOperationException();
        }

    @Override
    public String getCubeCurrentPeriod()
        {
        return null;
        }

}
