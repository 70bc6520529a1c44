/*
 * Returns a cube's security view definitions as a map from name to ROLAPMetaView. They come either
 * from the model cube already loaded on the cube or from a reloaded schema.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaView;

import java.util.Map;

public class SecViewDefinitionsFactory
{
    /**
     * Returns null when the cube has no model cube.
     */
    public static Map<String, ROLAPMetaView> getFromLoadedCubeModel(final ROLAPCube cube) {
        final ROLAPMetaCube modelCube = cube.getModelCube();
        if (modelCube != null) {
            return modelCube.getSecurityViews();
        }
        return null;
    }
    
    /**
     * Matches cubes by name, ignoring case, and takes the first match. Returns null when the
     * schema is null or no cube matches.
     */
    public static Map<String, ROLAPMetaView> getSecurityViewFromRefreshedSchema(final ROLAPMetaMdSchema schemaReload, final ROLAPBaseCube cube) {
        Map<String, ROLAPMetaView> secView = null;
        if (schemaReload != null) {
            final ROLAPMetaCube[] metaCubes = schemaReload.getCubes();

            for (ROLAPMetaCube metaCube : metaCubes) {
                if (metaCube.getName().equalsIgnoreCase(cube.getName())) {
                    secView = metaCube.getSecurityViews();
                    break;
                }
            }
        }
        return secView;
    }
}
