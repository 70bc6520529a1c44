/*
 * Builds a level that holds a single "all" member, named by the caller. The constructor writes
 * that member's metadata into the owning cube's member cache and registers its key with this
 * level. It wraps the key in a CSMemberProxy and marks the level as having all of its members
 * loaded. The overridden getters then report that one member, a cardinality of 1 and an all-level
 * flag.
 */
package com.norbevia.cubics.providers.cubingservices;

import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheableObject;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.util.OrderedMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CSAllLevel extends CSLevel
{
	private IMember allMember;

	public CSAllLevel(String name, CSHierarchy hierarchy, String allMemberName)
	{
		super(name, hierarchy);

		OrderedMap memberMap = new OrderedMap();
		Dimension d = (Dimension) getDimension();
		CSBaseCube c = (CSBaseCube) d.getCube();
		c.getMetadataStorage();
		try
		{
			// The cache key is built from the dimension's position in the cube and the dimension's
			// getmaxMemberId value.
			MetadataCacheKey cachedMemberKey = new MetadataCacheKey(c.getDimensionIndex(d), d.getmaxMemberId());
			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("NAME", allMemberName);
			// The unique name is cached as null, and MEMBER_ORDINAL is put only when the hierarchy
			// is recursive.
			props.put("MEMBER_UNIQUE_NAME", null);
			if (((CSHierarchy)getHierarchy()).isRecursive())
				props.put("MEMBER_ORDINAL", null);
			ICacheableObject cachedMemberContent = c.createCacheableObject(cachedMemberKey, props);

			// The member content is cached before its key is added to this level, so the key the
			// proxy refers to already resolves.
			c.cacheMember(cachedMemberContent);
			c.addMemberToCachedLevel(this, cachedMemberKey);
			allMember = new CSMemberProxy(cachedMemberKey, allMemberName, this, null);
			memberMap.put(allMember);
		}
		catch (CacheException e)
		{
			// Cache failures are reported through CSCubeCache.throwCachePutException with the cube
			// and dimension names.
			CSCubeCache.throwCachePutException(e, c.getName(), d.getName());
		}

		setMembers(memberMap);
		setGotAllMembers();
	}

	public IMember getAllMember()
	{
		return allMember;
	}

	@Override
	public int getCardinality()
	{
		return 1;
	}

	@Override
	public List getMembers() throws MetadataException
	{
		// Each call builds a new list, so callers that change it do not change this level.
		ArrayList output = new ArrayList();
		output.add(allMember);
		return output;
	}

	@Override
	public boolean isAllLevel()
	{
		return true;
	}
}
