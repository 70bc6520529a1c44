/*
 * Specializes the cube context for one dimension. buildDMRCube wraps the cube in a caching DMR
 * cube over a catalog named by the key's model path, fetches the requested dimension through it,
 * and makes this context that dimension's storage.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCubeWithCaching;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Catalog;

public class DimensionContext extends CubeContext {

 
    public DimensionContext(CubeContextKey contextKey, DMRMemberStorage memberStore, int resultSetCacheSize, int id) {
        super(contextKey, memberStore, resultSetCacheSize, id);
 
    }

    public void buildDMRCube(CubeWrapper cubeWrapper, IDimension dim, ExecutionEnvironment execEnvironment) {
        Catalog catalog = new Catalog(key.getModelPath());
        DMRCubeWithCaching cube = new DMRCubeWithCaching(catalog, cubeWrapper, this);
        DMRDimension dmrDimension = getDimension(cube, dim, execEnvironment);
        // A dimension that cannot be resolved stops the build with a runtime exception.
        if (dmrDimension == null) {
            throw new XQERuntimeException();
        }
        dmrDimension.setStorage(this);
    }

}
