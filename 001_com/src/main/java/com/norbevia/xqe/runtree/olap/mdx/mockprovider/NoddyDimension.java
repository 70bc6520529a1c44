/*
 * Represents one mock dimension. On construction it creates a level for each name the cube's
 * metadata gives for its index. On demand it builds the root members of level 0 from the
 * metadata's root member names. It reports that it rolls up members and is not shell, DMR or
 * shareable.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.OrderedMap;

public class NoddyDimension extends Dimension {

    public NoddyDimension(String name, Cube cube) {
        super(name, cube);
        // Levels are built only after super(name, cube) has run, because initialiseLevels reads
        // the cube back through getCube.
        initialiseLevels();
    }

    private void initialiseLevels() {

        int idx = ((Cube) getCube()).getDimensionIndex(this);

        NoddyCube noddyCube = (NoddyCube) getCube();

        String[] levelNames = noddyCube.getMockMetadata().getLevelNames(noddyCube, idx);

        int levelCount = levelNames.length;

        for (int i = 0; i < levelCount; i++) {
            // Level order follows the metadata array, so the first name becomes level 0, the level
            // that fetchFirstLevelMembers fills.
            new NoddyLevel(levelNames[i], this);
        }

    }

    @Override
    protected OrderedMap<IMember> fetchFirstLevelMembers() throws MetadataException, ProviderException {

        OrderedMap<IMember> result = new OrderedMap<IMember>();
        ILevel firstLevel = getLevel(0);
        XQEDebugLog.out.println("Create Members for Level " + firstLevel.getName() + " in Dimension " + getName());

        int idx = ((Cube) getCube()).getDimensionIndex(this);

        NoddyCube noddyCube = (NoddyCube) getCube();

        // Each name becomes one member of the first level; for example, Sales Time yields two
        // members, 1997 and 1998.
        String[] memberNames = noddyCube.getMockMetadata().getRootMemberNames(noddyCube, idx);

        for (int i = 0; i < memberNames.length; i++)
            result.put(new NoddyMember(memberNames[i], firstLevel));

        return result;
    }

    @Override
    public boolean getMembersRollup() {
        return true;
    }

    @Override
    public boolean isShell() {
        return false;
    }

    @Override
    public boolean isDMR() {
        return false;
    }

    @Override
    public boolean isShareable() {
        return false;
    }

}
