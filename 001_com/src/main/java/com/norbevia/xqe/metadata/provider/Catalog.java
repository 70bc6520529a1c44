package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.MetadataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Allows local Metadata object to be an ICatalog.
 *
 */
public class Catalog extends Metadata implements ICatalog
{
    /**
     * Guarded by synchronizing on the list itself; readers get array copies, so iteration never
     * sees a concurrent add.
     */
    private final List<ICube> cubes = new ArrayList<ICube>();

    /**
     * Shallow copy from the source catalog object to this object, including the list of cubes
     */
    public void copyFrom(Catalog from) {
        super.copyFrom(from);
        // Clear before adding so cubes already held are replaced, not duplicated. The copy shares
        // the same cube objects with the source.
        this.cubes.clear();
        this.cubes.addAll(from.cubes);
    }

    /**{@inheritDoc}
     */
    public MetadataType getObjectType() {
        return MetadataType.CATALOG;
    }

    public void addCube(Cube cube) {
        // The back-link is set before the cube is visible in the list, so a reader never finds a
        // cube whose catalog is unset.
        cube.setCatalog(this);
        synchronized(cubes) {
            cubes.add(cube);
        }
    }

    public ICube[] getCubes() {
        synchronized(cubes) {
            return cubes.toArray(new ICube[cubes.size()]);
        }
    }

    /**{@inheritDoc}
     */
    public ICube getCube(String name) {
        synchronized(cubes) {
            for (ICube cube : cubes) {
                // Exact, case-sensitive match on the display name; the first match wins when names
                // repeat, and a null name returns null.
                if (cube.getName().equals(name))
                    return cube;
            }
        }

        return null;
    }
}
