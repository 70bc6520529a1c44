/*
 * Orders metadata objects by their names, using case-sensitive String ordering.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.metadata.provider.Metadata;

import java.util.Comparator;

/**
 * Simple name comparator.
 *  
 * 
 */
public class NameComparator implements Comparator<Metadata>
{
	public int compare(Metadata o1, Metadata o2)
	{
		// A null name on either side throws a NullPointerException.
		return o1.getName().compareTo(o2.getName());
	}
}
