package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.ROLAPMemoryWalker;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual.ROLAPVirtualCube;

/**
 * Member cache for virtual cubes.  Its initialization sets up the dimensions of the virtual cube,
 * loads the calculated members and named sets, and analyzes the memory size of what was loaded.
 */
public class ROLAPVirtualMemberCache extends ROLAPMemberCache {
    
    public ROLAPVirtualMemberCache(ROLAPCube cube) {
        super(cube);
    }
    
    @Override
    protected void initializeCacheImpl() {
        // The cast holds only for caches built for a ROLAPVirtualCube; any other cube throws
        // ClassCastException.
        ROLAPVirtualCube cube = (ROLAPVirtualCube) getCube();
        ROLAPMemoryWalker.ROLAPMemoryWalkerState state = ROLAPMemoryWalker.initMemoryWalker(cube);
        // Dimensions are set up first because calculated members are loaded against them, and the
        // memory walker is started before any loading so that analyzeSizes covers all of it.
        cube.initialiseDimensions();
        cube.loadCalculatedMembers(getDimensions());
        cube.loadNamedSets();
        ROLAPMemoryWalker.analyzeSizes(cube, state);
    }
    
    
}
