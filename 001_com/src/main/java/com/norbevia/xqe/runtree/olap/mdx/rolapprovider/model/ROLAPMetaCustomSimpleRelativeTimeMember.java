package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model;

/**
 * Meta data object that represents a simple Custom Relative Time member.
 *
 */
public class ROLAPMetaCustomSimpleRelativeTimeMember extends
		ROLAPMetaCustomBaseRelativeTimeMember {
}
