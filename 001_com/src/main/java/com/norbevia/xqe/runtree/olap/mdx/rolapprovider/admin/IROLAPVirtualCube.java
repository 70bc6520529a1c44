/*
 * Extends the ROLAP cube contract for a cube built over source cubes. It hands out session
 * calculated-member ids and stores those members. It also exposes its definition, its provider, a
 * security manager per provider, and the cache engine that holds its metadata.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.cache.ICacheKey;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.MetadataCacheKey;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.IROLAPVirtualCubeDef;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;

public interface IROLAPVirtualCube extends IROLAPCube {
	/** return next Session CM id **/
	public long getNextSessionCalculatedMemberID();

	/** add Session CM into memberCacheInContent **/
	public void addCalculatedMemberToMemberCacheInContent(
			ROLAPCalculatedMember member);

	public IROLAPVirtualCubeDef getROLAPVirtualCubeDef();

	public Provider getProvider();

	public SecurityManagerInterface getSecurityManager(Provider provider);

	/**
	 * Takes source members, a tier, a final level, a cache key and a suffix, and returns a
	 * MetadataCacheKey for the cached virtual member data.
	 */
	public MetadataCacheKey cacheVirtualMemberData(IMember[] source,
			String tier, ILevel finalLevel, ICacheKey virtualFilmKey,
			String suffix);

	public ICacheEngine getMetadataStorage();

	/** return the source cubes of this virtual cube **/
	public IROLAPCube[] getSourceCubes();
}
