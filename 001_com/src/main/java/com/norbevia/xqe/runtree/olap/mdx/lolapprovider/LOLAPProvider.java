/*
 * Serves at most one LOLAPCube as the provider's only catalog and cube. Until setCube is called,
 * catalog and cube lookups return empty arrays or null. Query strategy, result-set cache and cache
 * enablement are taken from that cube. A TM1-specific external aggregate strategy is used for
 * datasource types "TM" and "TMR". A result set is cacheable only when it is a dimensional result
 * set that is not empty and the query has no parameter references.
 */
package com.norbevia.xqe.runtree.olap.mdx.lolapprovider;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultsets.md.CubicsDimensionalResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;

public class LOLAPProvider extends Provider {

    /**
     * Only stored by setConnection and returned by getConnection. Connect and release do nothing
     * with it.
     */
    MetadataConnection connection;
    /**
     * The one cube this provider answers for. Lookups return nothing while it is null.
     */
    LOLAPCube cube = null;

    @Override
    public void connect() throws ProviderException {
    }

    public void initialize() throws ProviderException {
        XQEDebugLog.out.println("initializing LOLAPProvider");
    }

    public void release() {
    }

    @Override
    public String[] getCatalogs() throws ProviderException {
        String[] result = new String[0];
        ArrayList<String> resultList = new ArrayList<String>();
        // The result has one element, the cube's catalog, or is empty when no cube is set.
        if (cube != null)
            resultList.add(cube.getCatalogName());
        result = resultList.toArray(new String[0]);
        return result;
    }

    @Override
    public String[] getCubeNames(String catalogName) throws ProviderException {
        String[] result = new String[0];
        ArrayList<String> resultList = new ArrayList<String>();
        // A null or empty catalog name matches any catalog. For example, with a cube in catalog
        // Sales, both "" and "Sales" return its name, while "Other" returns an empty array.
        if (cube != null
                && ((catalogName == null || catalogName.length() == 0) || cube.getCatalogName().equals(catalogName)))
            resultList.add(cube.getName());
        result = resultList.toArray(new String[0]);
        return result;
    }

    @Override
    public Cube getCube(String cubeName) throws ProviderException {
        // Matches by cube name alone and ignores the catalog.
        if (cube != null && cube.getName().equals(cubeName))
            return cube;
        return null;
    }

    public void setCube(LOLAPCube lolapCube) {
        this.cube = lolapCube;
    }

    @Override
    public Cube retrieveCube(String catalogName, String cubeName) throws ProviderException {
        // Requires both names to match exactly, so a null catalog name never matches.
        if (cube != null && cube.getName().equals(cubeName) && cube.getCatalogName().equals(catalogName))
            return cube;
        return null;
    }

    @Override
    public QueryStrategy getQueryStrategy() {
        // Delegates to the cube, so setCube must already have been called.
        return cube.getQueryStrategy();
    }

    /**
     * Returns the connection that the provider will be using.
     * 
     * @return the connection
     */
    public MetadataConnection getConnection() {
        return connection;
    }

    /**
     * Set the connection that the provider will be using.
     * 
     * @param theConnection
     */
    public void setConnection(MetadataConnection theConnection) {
        this.connection = theConnection;
    }

    @Override
    public IExternalAggregateStrategy getExternalAggregateStrategy() {
        // Exact, case-sensitive comparison on the cube's datasource type. Any other type gets the
        // base strategy.
        if (cube.getDatasourceType().equals("TM") || cube.getDatasourceType().equals("TMR")) {
            return new LOLAPTM1ExternalAggregateStategy();
        }
        
        return super.getExternalAggregateStrategy();
    }
    
    @Override
    public boolean isResultSetCacheEnabled(ICube lolapCube) {
        // The cube passed in must be a LOLAPCube, or the cast fails.
        return ((LOLAPCube) lolapCube).isResultSetCacheEnabled();
    }

    @Override
    public boolean isResultSetCacheable(MDXQuery mdxQuery, XDataContext dataContext, ICubeResultSet executedResultSet, long elapsedQueryTime)
    {
        // The decision depends only on the result-set type, the query's parameter nodes and
        // whether the result is empty.
        if (executedResultSet instanceof CubicsDimensionalResultSet)
        {
            // node types of parameter references; queries using them are not cached
            final int[] parameterNodeTypes = { OLAPNodeTypeEnum.MDX_PARAMETER_BOOLEAN_VALUE, OLAPNodeTypeEnum.MDX_PARAMETER_DATE_TIME_VALUE, OLAPNodeTypeEnum.MDX_PARAMETER_MEMBER, OLAPNodeTypeEnum.MDX_PARAMETER_NUMERIC_VALUE, OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE };

            // Any descendant of the five parameter node types blocks caching.
            if (mdxQuery.getDescendantsOfTypes(parameterNodeTypes, false).length > 0)
            {
                return false;
            }
            else
            {
                // Empty result sets are not cached.
                return (!((CubicsDimensionalResultSet)executedResultSet).getResultSet().isEmpty());
            }
        }
        else
        {
            // Result sets that are not dimensional are never cached.
            return false;
        }
    }
    
    @Override
    public ICubeResultSetCache getResultSetCache(ICube lolapCube){
        // The cache belongs to the cube, so queries against the same cube share it.
        return ((LOLAPCube)lolapCube).getResultSetCache();
    }
}
