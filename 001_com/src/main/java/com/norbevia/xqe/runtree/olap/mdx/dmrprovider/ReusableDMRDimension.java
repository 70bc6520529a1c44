/*
 * Holds a dimension whose wrapped dimension, cube and position in that cube live in
 * MultiRequestReference holders instead of plain fields. The constructor fills these holders for
 * the given execution environment. It then builds the hierarchies once through the parent class
 * and clears the parent's own cube field. The getters and setters read or replace the holder
 * values. When setCube receives a DMRCubeWithCaching, it also registers the wrapped dimension and
 * every DMRHierarchy with that cube.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.wrapper.DimensionWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;

public class ReusableDMRDimension extends DMRDimension
{
    private final MultiRequestReference<IDimension> refWrappedDimension;
    private final MultiRequestReference<ICube> refWrappedCube;
    private final MultiRequestReference<Integer> refIndex;
    
    public ReusableDMRDimension(String uname, Cube cube, IDimension dim, ExecutionEnvironment execEnv)
    {
        super(uname, cube, dim);
        
        refWrappedDimension = new MultiRequestReference<IDimension>();
        refWrappedCube = new MultiRequestReference<ICube>();
        refIndex = new MultiRequestReference<Integer>();
        
        ((Dimension) dim).setCube((ICube) ((DMRCubeWithCaching)cube).getWrapped(cube));
        // The dimension's cube has just been pointed at the wrapped form of the caching cube, and
        // only then is the dimension stored.
        refWrappedDimension.set(execEnv, dim);
        refWrappedCube.set(execEnv, cube);

        refIndex.set(execEnv, cube.getDimensionIndex(this));
        // Calls the parent's version directly because this class overrides initialiseHierarchies
        // with an empty body, so hierarchies are built only here.
        super.initialiseHierarchies();
        // Clear out the cube reference; it is kept in the request references instead
        super.setCube(null);
        if (dim instanceof DimensionWrapper) {
            fmDimension = ((DimensionWrapper) dim).getWrappedDimension();
        } else {
            fmDimension = null;
        }
    }
    
    /**
     * Left empty so that any later call to this method does not build the hierarchies a second
     * time.
     */
    @Override
    protected void initialiseHierarchies()
    {
    }
    
    
    @Override
    public IDimension getWrappedDimension()
    {
        return refWrappedDimension.get();
    }
    
    public void setWrappedDimension(IDimension dim)
    {
        refWrappedDimension.set(dim);
    }

    @Override
    public ICube getCube()
    {
        return refWrappedCube.get();
    }
    
    @Override
    public void setCube(ICube cube)
    {
        refWrappedCube.set(cube);
        // The index comes from the new cube, so it is recomputed whenever the cube changes.
        refIndex.set(cube.getDimensionIndex(this));
        
        if (cube instanceof DMRCubeWithCaching)
        {
            IDimension wrappedDim = getWrappedDimension();
            DMRCubeWithCaching dmrCube = (DMRCubeWithCaching)cube;
            ((Dimension) wrappedDim).setCube((ICube)dmrCube.getWrapped(cube));
            dmrCube.addDMRMetadataObject(wrappedDim, this);
            
            for (IHierarchy hierarchy : this.getHierarchies())
            {
                // Register each hierarchy of this dimension with the cube.
                if(hierarchy instanceof DMRHierarchy)
                {
                    ((DMRHierarchy) hierarchy).addToCubeMetadataObject(dmrCube);
                    // Compute the ordinals once the Cube is set
                    ((com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy)hierarchy).computeOrdinal();
                }
            }
        }
    }
    
    @Override
    public int getIndex()
    {
        // Unboxing throws NullPointerException if the holder returns no index.
        return refIndex.get().intValue();
    }
    
}
