package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.data.providers.filedatasource.GenericDataSourceManager;
import com.norbevia.xqe.data.providers.filedatasource.IGenericDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.nativeodp.NativeMetadataConnection;

/**
 * MDX query built directly from a given MDX string and cube; the edge count is zero until set
 * explicitly.
 */
public class MDXQueryFake extends MDXQuery 
{
    private String mdx = null;
    private String mdQuery = null;
    private int numberOfEdges = 0;

    private ICube cube;

    private String dataSourceName= new String();

    /**
     * ctor for this object.
     * 
     * @param mdxString
     *            MDX query string
     * @param aCube
     *            ICube thats referenced by this query
     */
    public MDXQueryFake(String mdxString, ICube aCube)
    {
        super();
        setMDX(mdxString);
        cube= aCube;
    }

    /**
     * When no cube is given, the cube is looked up through the native metadata connection of the named data source.
     * 
     * A shortcut for determining the correct metadata connection and cube( populated with dimensions and measures )is done here
     * 
     * @param mdxString
     *            MDX quer string
     * @param aCube
     *            ICube thats referenced by this query
     * @param theDataSourceName
     *            name of data source
     */
    public MDXQueryFake(String mdxString, ICube aCube, String theDataSourceName)
    {
        super();
        setMDX(mdxString);

        // we need to fake the cube, or get if before trying to find the user defined datasource
        if (aCube == null)
        {
            this.dataSourceName= theDataSourceName;
            GenericDataSourceManager dataSourceMgr= GenericDataSourceManager.getInstance();
            IGenericDataSource userDataSource= dataSourceMgr.findDataSource(dataSourceName);
            MetadataConnection metadataCon= userDataSource.getMetadataConnection();
            // Only native metadata connections can supply the cube here; any other kind is an
            // internal error.
            if (!(metadataCon instanceof NativeMetadataConnection))
            {
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Expected NativeMetadataConnection");
            }
            NativeMetadataConnection connection= (NativeMetadataConnection) metadataCon;
            // Looks up the cube by catalog and cube name first, then by cube name alone; if both
            // fail the query cannot be built.
            this.cube= connection.getCube(userDataSource.getCatalogName(), userDataSource.getCubeName());
            if (this.cube == null)
                this.cube= connection.getCube(userDataSource.getCubeName());
            if (this.cube == null)
                throw new OLAPXNodeRuntimeException(XQEMessageKeys.EXE_CubeNotFound, "");
        }
        else
            cube= aCube;

    }

    /** {@inheritDoc} */ 
    @Override
    public String getMDX()
    {
        return mdx;
    }

    public void setMDX(String theMDX) 
    {
        this.mdx = theMDX;   
        // The MDX text and the MD query are always kept identical.
        this.mdQuery = theMDX;
    }

    /** {@inheritDoc} */ 
    @Override
    public String getMDQuery()
    {
        return mdQuery;
    }

    /** {@inheritDoc} */ 
    @Override
    public int getNumberOfEdges()
    {
        return numberOfEdges;
    }

    
    /**
     * set the number of edges (axes specified in the query )
     * 
     * @param numOfEdges
     */
    public void setNumberOfEdges(int numOfEdges)
    {
        this.numberOfEdges= numOfEdges;
    }

    /** {@inheritDoc} */ 
    @Override
    public ICube getReferencedCube()
    {
        // Falls back to the superclass lookup only when no cube was set.
        if (null != cube)
            return cube;
        else
            return super.getReferencedCube();
    }

}
