package com.norbevia.mfw4j.framework;

import java.util.List;

/**
 * The index manages indexing/assigning unique keys to model objects, providing
 * object lookup via a key and maintaining references to model objects via their
 * keys.  An implementation of this class might choose to only store the object
 * keys in its indexes and maintain a cache for the objects themselves.  When
 * a request for an object is made, the cache is first checked and if no object
 * is found, its index is traversed to retrieve the associated model object.
 *
 */
public interface MFWIndexManager
{
	/**
	 * Look up the object associated with a key in this index.
	 */
	public MFWNodeObject lookup(MFWInfoProperty keyProperty, String keyValue );

	/**
	 * Index an object based on the MFWNodeObject's key value.  Subsequent
	 * lookup() calls using this key will return this object.
	 */
	 public void indexObject( MFWNodeObject keyObject );

	 /**
	 * Adds to list the objects with given guid.
	 */
	public void lookupObjectsByType(short guid, List<MFWNodeObject> list);

	 /**
	 * Cleanup the indexes and the objects which have been indexed.
	 */
	 public void destroy();
}
