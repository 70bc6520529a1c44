package com.norbevia.cubics.providers.cubingservices.util;

import com.norbevia.cubics.providers.cubingservices.CSCube;
import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeName;
import com.norbevia.xqe.ast.mdx.parser.ASTCubeSpecification;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXStatement;
import com.norbevia.xqe.ast.mdx.parser.ASTSelectStatement;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.security.SecurityManagerInterface;
import com.norbevia.xqe.runtree.olap.mdx.virtual.VirtualSecurityManager;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.security.SecManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Collection of utility methods used to address the management of the XQE MDX result set 
 * cache capability.
 *
 */
public class ResultSetCacheUtility {

    /**
     * The property value that turns on debug mode for the result set cache.
     */
    private static final String DEBUG = "DEBUG";
    
    /**
     * The log message id for cache hit.
     */
    private static final int CACHE_HIT = 3014;
    
    /**
     * The log message id for cache read failure.
     */
    private static final int CACHE_READ_FAILED = 3015;

    /**
     * The log message id for cache put.
     */
    private static final int CACHE_PUT = 3016;

    /**
     * The log message id for cache directory deleted.
     */
    private static final int CACHE_DIRECTORY_DELETED = 3017;    
    
    /**
     * The log message id for removing a pending query.
     */
    private static final int CACHE_PENDING_REMOVED = 3018;   
    
    /**
     * The encoding used.
     */
    private static final String ENCODING_TYPE = "UTF-8";
    
    /**
     * The XQE property for the result set cache enabled.
     */
    public static final String ENABLE_RESULT_SET_CACHE = "enableResultSetCache";    
    
    /**
     * The static string used for DEFAULT_ROLE.
     */
    public static final String DEFAULT_ROLE =
    "DEFAULT_ROLE_FOR_RESULTSETCACHE_WHEN_NO_DIM_SEC";

    
    /**
     * This method checks to see if the XQE capability for MDX result set caching is enabled.
     * If the result set cache is enabled, then true is returned; else, false is returned.
     * 
     * @return True if the XQE MDX result set caching is enabled (default); else, false.
     */
    public static boolean isResultSetCacheEnabled() {
        // Caching is on unless the property is exactly "false" in any case; an unset property,
        // "DEBUG" or any other value leaves it enabled.
        String enableResultSetCacheStr = System.getProperty(ENABLE_RESULT_SET_CACHE);
        if ((enableResultSetCacheStr != null) && 
            (enableResultSetCacheStr.equalsIgnoreCase(Boolean.FALSE.toString()))) {
            return false;            
        }
        return true;        
    }
    
    /**
     * This method checks to see if the XQE MDX result set caching property is set to
     * debug mode.
     * 
     * @return True if the XQE MDX result set caching property is set to debug mode.
     */
    public static boolean isResultSetCacheDebug() {
        // Debug mode is only the value "DEBUG" in any case. Because it is not "false", debug mode
        // also counts as enabled in isResultSetCacheEnabled.
        String enableResultSetCacheStr = System.getProperty(ENABLE_RESULT_SET_CACHE);
        if ((enableResultSetCacheStr != null) && 
            (enableResultSetCacheStr.equalsIgnoreCase(DEBUG))) {
            return true;            
        }
        return false;        
    }  
    
    /**
     * This method removes the cube's result set cache directory and the ".data" cache files
     * it contains, based on the provided cube directory.
     * 
     * @param cubePath The cube path.
     * @param cachedFiles The cache files inside the cube's result set cache directory.
     */
    public static void deleteResultSetCacheDirectory(String cubePath, File[] cachedFiles) {
        
        // A null cube path does nothing and logs nothing. cachedFiles must not be null here,
        // because its length is logged even when the directory does not exist.
        if (cubePath != null) {
            File cubeResultSetCacheDirectory =  getCubeResultSetCacheDirectory(cubePath);
            if (cubeResultSetCacheDirectory.exists()) {
                deleteCacheFiles(cubeResultSetCacheDirectory, cachedFiles);
            }
            
            // The logged count is the number of files handed in, not the number actually deleted,
            // and it is logged whether or not the directory existed.
            LogCommon.print(CACHE_DIRECTORY_DELETED, 
                    cubeResultSetCacheDirectory.toString(), 
                    cachedFiles.length);
        }     
    }
    
    /**
     * This method iterates throw all the cache files and removes them. Once all cache files are removed,
     * it removes the cube resultsetcache directory as well. 
     * @param cubeResultSetCacheDirectory The cubeResultSetCacheDirectory directory.
     * @param cachedFiles The cache files inside the cubeResultSetCacheDirectory.
     */
    private static void deleteCacheFiles(File cubeResultSetCacheDirectory, File[] cachedFiles) {
     
        for (File cacheFile : cachedFiles) {
            deleteCacheFile(cubeResultSetCacheDirectory, cacheFile);
        }
        
        // The directory is removed only if it is empty by now. Files that were skipped or could
        // not be deleted leave it in place, and File.delete gives no error for that.
        cubeResultSetCacheDirectory.delete();
    }
    
    /**
     * This method removes the file "cacheFile" from within the cube resultset cache directory 
     * "cubeResultSetCachePathDir". Before deleting the file, the method checks to see if it is 
     * writable. If it can not be written, the method will then try to use setWritable on the 
     * file and then attempt to delete the file.
     * @param cubeResultSetCachePathDir The cube resultset cache directory.
     * @param cacheFile The file located in the cube resultset cache directory.
     */
    private static void deleteCacheFile(File cubeResultSetCachePathDir, File cacheFile) {
        // Only names ending in ".data" are deleted; every other file is left, which keeps the
        // directory from being removed afterwards.
        if ((cacheFile.canWrite()) && (cacheFile.getName().endsWith(".data"))) {
            cacheFile.delete();
        } else if (((!cacheFile.canWrite()) && (cacheFile.getName().endsWith(".data")))) {
            attemptToDeleteNotWrittableFile(cubeResultSetCachePathDir, cacheFile);
        }
    }
    
    /**
     * This method generates the file path of an XQE resultset cache directory for a particular cube. 
     * Each cube has its own resultset cache directory.
     * @param cubePath The cube directory.
     * @return The cube's resultset cache directory.
     */
    private static File getCubeResultSetCacheDirectory(String cubePath) {
        // Example: cube path "/cubes/sales" gives "/cubes/sales/resultsetcache" on a platform
        // whose separator is "/".
        final String cubeResultSetCachePath =
            cubePath + File.separator + "resultsetcache";
        final File cubeResultSetCachePathDir = 
            new File(cubeResultSetCachePath);
        
        return cubeResultSetCachePathDir;
    }
    

    
    /**
     * This method looks up File.setWritable by reflection, uses it to make the file
     * writable, and then attempts to delete the file if it can now be written.
     * @param cubeResultSetCachePathDir The cube resultset cache directory.
     * @param cacheFile The file located inside the cube resultset cache directory.
     */
    private static void attemptToDeleteNotWrittableFile(File cubeResultSetCachePathDir, File cacheFile) {
        // Arguments for setWritable(writable, ownerOnly): true makes the file writable, and false
        // applies this to all users, not only the owner.
        final Object[] setWritableMethodArguments = new Object[] {Boolean.TRUE, Boolean.FALSE};
        
        try {
            // The method is looked up on the class of the directory object, which is File, and
            // then invoked on cacheFile. Any reflection or security failure is logged, and the
            // file stays.
            final Method setWritableMethod = cubeResultSetCachePathDir.getClass().getMethod("setWritable", boolean.class, boolean.class);
            if (setWritableMethod != null) {
                setWritableMethod.invoke(cacheFile, setWritableMethodArguments);
            }
            // The delete is tried only if the permission change took effect, so a file that is
            // still read-only is left in place without any error.
            if (cacheFile.canWrite()) {
                cacheFile.delete();
            }
        } catch (Exception e) {
            LogCommon.logStackTrace(e);
        }
    }

    /**
     * Get the name of the cube by parsing the MDX statement.
     * Returns null if the statement cannot be encoded or parsed.
     */
    public String getCubeName(Provider provider,
                              String query,
                              QueryContext infoData) {
        // Returns null on encoding or parse failure. The node factory has to be set before
        // MDXStatement runs, because the parser builds its tree nodes through it.
        InputStream ioStream = null;
        try
        {
            ioStream = new ByteArrayInputStream (query.getBytes(ENCODING_TYPE));
        }
        catch ( UnsupportedEncodingException e )
        {
            return null;
        }
        MDXParser parser = new MDXParser( ioStream, ENCODING_TYPE );        

        // Set up the planning environment that supplies the node factory for the parser.
        RequestEnvironment reqEnv = Provider.getOrCreateRequestEnvironment( provider.getQueryContext() );
        Element commandElement = DocumentHelper.createElement( "prepare" );
        // A "prepare" command element carrying the multi-request context ID is needed before a
        // planning environment can be created from the request environment.
        String requestId = Provider.setUpRequestID( commandElement );
        reqEnv.extractParametersFromCommand( commandElement );
        // The engine's execution environment and multi-request context, as Provider.runQuery sets
        // them up, which the planning environment reads.
        if ( null == reqEnv.getSessionContextID() )
            reqEnv.setSessionContextID( requestId );
        QueryEngine.getInstance().configureRequestEnvironment( reqEnv );
        QueryEngine.getInstance().configureMultiRequestContext( reqEnv, null );
        PlanningEnvironment planEnv = QueryPlanner.setupEnvironment( reqEnv );
        IXQENodeFactory nodeFactory = planEnv.getNodeFactory();
        
        //Must set the catalog on the newly created XMdxLocal Node.
        XMdxLocal xNode = (XMdxLocal)nodeFactory.createNode( XNodeTypeEnum.XMDXLOCAL );
        xNode.setCatalog(infoData.getCatalogName());

        parser.setNodeFactory(planEnv.getNodeFactory());
        
        try
        {
            parser.MDXStatement();
        }
        catch ( ParseException e )
        {
            return null;
        }
        
        MDXParserVisitor visitor = 
            new MDXParserVisitor(parser);
        IXQEQueryNode[] children =  
            visitor.getMDXStatement().getChildren();      
        
        // Only a SELECT statement gives a cube name. Other statement kinds, or a missing cube
        // specification, give null.
        return getCubeName(children);
    }
       
    
    /**
     * Get the result set associated with the cube and the string from the query cache. 
     * The returned result set corresponding to the same query may be different based on 
     * the change of security roles of the user, the session and statement count.
     * 
     * @param provider The provider.
     * @param cube The user cube.
     * @param userIdentifer The user identifier.
     * @param mdxQuery The query string.
     * @param queryId The query identifier.
     * @return The IStatementResult the user wants back.
     */
    public IStatementResult getResultSetFromQueryCache(
            Provider provider, Cube cube, String userIdentifer, String mdxQuery, QueryId queryId) {

        /*
         * Construct a map key based on user and query
         */ 
        final String identifier = getUserIdentifierRolesAsString(provider, cube, userIdentifer);
        // The key mixes the user's role restrictions with the query, so users who share roles can
        // share an entry, and different roles never see each other's results.
        final IResultSetCacheKey key = new ResultSetCacheKey(identifier, mdxQuery, queryId);
       
        /*
         * Check to see if we already have a value in the cache for the query.  
         * This will return a null if no entry is found.
         */
        IResultSetCacheEntry value = null;
                
        // Both the cube passed in and the cube whose entries are read must be CSCube; any other
        // Cube makes the cast fail with ClassCastException.
        value = ((CSCube) cube).getResultSetEntryFromQueryCache(key);
        if (value != null) {
            // There is a value in the cache.  Return the result set
            IStatementResult rs = value.getResultSet(cube);
            
            // An entry that exists but cannot be read back is logged as a read failure and
            // returned as null, exactly like a cache miss.
            if (rs == null) {
                LogCommon.print(CACHE_READ_FAILED, 
                                value.getSessionId(), 
                                value.getStatementId(), 
                                cube.getName());
            } else {
                LogCommon.print(CACHE_HIT, 
                                value.getSessionId(), 
                                value.getStatementId(), 
                                cube.getName());
            }
            return rs;
        }

        return null;
    }


    /**
     * Put the result set associate it with the cube and the string in the query cache. 
     * The returned result set corresponding to the same query may be different based
     * on the role identifiers of the user, the session ID, and the statement count.
     * 
     * @param result The result set user wants to cache.
     * @param provider The provider.
     * @param cube The user cube.
     * @param userIdentifer The user identifier.
     * @param mdxQuery The query string.
     * @param queryId The query identifier.
     */
    public void putResultSetInQueryCache(
            IStatementResult result, Provider provider, Cube cube,        
            String userIdentifer, String mdxQuery, QueryId queryId) {
        
        /*
         * Construct a map key based on user and query
         */ 
        final String identifier = getUserIdentifierRolesAsString(provider, cube, userIdentifer);
        // The key is built exactly as in getResultSetFromQueryCache, so that a later lookup with
        // the same user roles, query and queryId finds this entry.
        final IResultSetCacheKey key = new ResultSetCacheKey(identifier, mdxQuery, queryId);
       
        /*
         * Create the entry to be stored in memory.
         */
        final IResultSetCacheEntry entry = new ResultSetCacheEntry(queryId);
       
        /*
         * Write the result set into this entry.
         */
        entry.writeResultSetToCache(cube, result);
 
        ((CSCube) cube).putResultSetIntoQueryCache(key, entry);
        // The put is logged only after the entry has been written and stored.
        LogCommon.print(CACHE_PUT,
                        queryId.getSessionId(),
                        queryId.getStatementId(),
                        cube.getName());
    }

    /**
     * In the case where the result set is never added to cache, this is used to 
     * remove the pending key for the query from the cube.
     */
    public void removePendingQueryKey(
            Provider provider, Cube cube, String userIdentifer, String mdxQuery, QueryId queryId) {
        /*
         * Construct a map key based on user and query
         */ 
        final String identifier = getUserIdentifierRolesAsString(provider, cube, userIdentifer);
        // The key must match the one used for the lookup, or the pending entry stays on the cube.
        final IResultSetCacheKey key = new ResultSetCacheKey(identifier, mdxQuery, queryId);
        ((CSCube)cube).removePendingQueryKey(key);
        LogCommon.print(CACHE_PENDING_REMOVED, 
                queryId.getSessionId(),
                queryId.getStatementId(),
                cube.getName());       
    }
    

    /**
     * Determine if there are session objects for the cube.
     * Session object member names are not checked.
     * 
     * @param sessionObjects Passed in by the VirtualSessionState object.
     * @param cube The cube from the VirtualSessionstate object.
     * @return true if cube has session objects.
     */
    public boolean hasSessionObjects(Map sessionObjects, ICube cube) {
        if ( sessionObjects != null )
        {
            Set entries = sessionObjects.entrySet();
            Iterator it = entries.iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                Object sessionObject = e.getValue();
                if (sessionObject instanceof CalculatedMember) {
                    CalculatedMember mem = (CalculatedMember)sessionObject;
                    // A calculated member matches only by identity of its dimension's cube, not by
                    // cube name.
                    if (mem.getDimension().getCube() == cube)
                    {
                        return true;
                    } 
                } else if (sessionObject instanceof NamedSet) {
                    NamedSet set = (NamedSet)sessionObject;
                    // A named set without a cube name counts as belonging to every cube.
                    if (set.getCubeName() == null ||
                        set.getCubeName().equals(cube.getName())) {
                        return true;
                    }
                }
            }                
        }
        return false;
    }
    
    /**
     * Find the cube name in the ASTMDXNode children of the cube name node.
     * 
     * @param cubeNameNode The cube name node of the MDX parse.
     * @return cubeName The cube name from the MDX statement.
     */
    private String getCubeNameFromASTMDXNode(ASTCubeName cubeNameNode) {
        IXQEQueryNode[] children = cubeNameNode.getChildren();
        
        // Null, empty or non-matching children all give null. Each level takes the first child of
        // the expected type and ignores the rest.
        if ( children != null && children.length > 0 )
        {
            for (IXQEQueryNode node : children ) {
                
                if (node != null && node instanceof ASTMDXNode ) {
                    return ((ASTMDXNode)node).getText();
                }
            }
            
        }
        return null;
    }

    
    /**
     * Find the cube name from the ASTCubeName node.
     * 
     * @param cubeSpecificationNode Node in the ASTCubeSecification.
     * @return cubeName
     */
    private String getCubeNameFromASTCubeName(IXQEQueryNode cubeSpecificationNode) {
        IXQEQueryNode[] children = cubeSpecificationNode.getChildren();
        if ( children != null && children.length > 0 )
        {
            for (IXQEQueryNode node : children ) {
                
                if (node != null && node instanceof ASTCubeName) {
                    return getCubeNameFromASTMDXNode((ASTCubeName)node);
                }
            }
        }
        return null;
    }
    
    /**
     * Find the cube name from the ASTCubeSpecification node.
     * 
     * @param children Selectstatement child in the statement rootnode.
     * @return cubeName find the first and only Cube name in the cubenode of 
     * the parslet tree.
     * 
     */
    private String getCubeNameFromASTCubeSpecification(IXQEQueryNode[] children) {
        if ( children != null && children.length > 0 )
        {
            for (IXQEQueryNode node : children ) {
                
                if (node != null && node instanceof ASTCubeSpecification) {
                    return getCubeNameFromASTCubeName(node);
                }
            }
        }
        return null;
    }
    
    /**
     * Find the cube name in the MDX parser string passed in.
     * 
     * @param children Statement rootnode child.
     * @return cubeName The cube name inside the parse tree.
     */
    private String getCubeName(IXQEQueryNode[] children) {
        if ( children != null && children.length > 0 )
        {
            for (IXQEQueryNode node : children ) {
                
                if (node != null && node instanceof ASTSelectStatement) {
                    return getCubeNameFromASTCubeSpecification(node.getChildren());
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the role restrictions of the user as a string, taken from the
     * security manager of the cube.  If the cube has no supported security
     * manager, the default role string is returned.
     * 
     * @return The role restrictions of the user, or DEFAULT_ROLE.
     */
    public String getUserIdentifierRolesAsString(Provider provider,
            Cube cube, String userIdentifer) {
        SecurityManagerInterface securityManager = 
            cube.getSecurityManager(provider);
        // A null or unrecognized security manager falls back to DEFAULT_ROLE, so every such user
        // shares one cache key space for the cube.
        if (securityManager != null) {
            if (securityManager instanceof SecManager) {
                return ((SecManager)securityManager).getRoleRestrictionsForUserAsString(userIdentifer);
            } else if (securityManager instanceof VirtualSecurityManager) {
                return ((VirtualSecurityManager)securityManager).getRoleRestrictionsForUserAsString(userIdentifer);
            }
        } 
        return DEFAULT_ROLE;
    }

    /**
     * Inner, non-static class, so it needs an enclosing ResultSetCacheUtility instance. It only
     * exposes the parser's root node, typed as the MDX statement.
     */
    class MDXParserVisitor extends MDXParserVisitorBase {
        public MDXParserVisitor( MDXParser parser ) {
            super( parser );
        }
        
        public ASTMDXStatement getMDXStatement()
        {
            return (ASTMDXStatement)getRootNode();
        }
    }
}
