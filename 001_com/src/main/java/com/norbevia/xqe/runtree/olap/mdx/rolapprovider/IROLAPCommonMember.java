package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

/**
 * Interface for common members, which are ROLAPMember objects.
 */
public interface IROLAPCommonMember
{
    /**
     * Gets the level keys of this member.
     *
     * @return The level keys of this member.
     */
    ROLAPMember.LevelKeys getLevelKeys();
}
