/*
 * Builds an in-memory model of a cube from the server behind a TM1Connection: TM1Cube,
 * TM1Dimension, TM1Hierarchy, TM1Level, TM1Attribute and TM1Member objects. loadCube first checks
 * the connection's cube cache, if there is one, and on a miss runs a bulk load. That load
 * populates the cube and then adds dimensions, hierarchies, levels, accessible root members and
 * attributes, in that order, because each step looks up objects added by earlier steps. The member
 * loaders request a Rowset with the default member fields plus the dimension's alias names, read
 * it through a typed accessor and build one TM1Member per row. Every Rowset and Cube handle
 * obtained here is disposed in a finally block, and the connection is the only state the loader
 * keeps.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member;

import com.ibm.cognos.aurora.api.query.provider.dim.EPropertyRole;
import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.norbevia.aurora.core.util.UniqueNameGenerator;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.exception.TM1MessageKeys;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Attribute.TM1AttributeFields;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Dimension.TM1DimensionFields;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Hierarchy.TM1HierarchyFields;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata.TM1Level.TM1LevelFields;
import com.ibm.norbevia.aurora.qls.query.provider.olap.tm1.metadata.TM1Member.TM1MemberFields;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.ITM1RowsetView;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util.TM1RowsetAccessor;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;
import com.ibm.norbevia.tm1.TreeOperator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Final class that holds nothing but its connection. Each public method starts a fresh server
 * request, so the results of one call are never reused by another call.
 */
public final class TM1MetadataLoader
{
    // static
    private static final String[]    DEFAULT_MEMBER_FIELDS =
                                   {
                                           TM1Member.TM1MemberFields.PARENT_UNIQUE_NAME.getFieldName(),
                                           TM1Member.TM1MemberFields.PARENT_LEVEL.getFieldName(),
                                           TM1Member.TM1MemberFields.MEMBER_ORDINAL.getFieldName(),
                                           TM1Member.TM1MemberFields.MEMBER_NAME.getFieldName(),
                                           TM1Member.TM1MemberFields.MEMBER_UNIQUE_NAME.getFieldName(),
                                           TM1Member.TM1MemberFields.MEMBER_CAPTION.getFieldName(),
                                           TM1Member.TM1MemberFields.LEVEL_NUMBER.getFieldName(),
                                           TM1Member.TM1MemberFields.CHILDREN_CARDINALITY.getFieldName() };

    /**
     * Every debug call in this class is guarded by isDebugEnabled, so String.format only runs when
     * debug logging is on. The %h of System.identityHashCode tags each message with the connection
     * instance in hex.
     */
    private static final ILogger     logger               = LoggerManager.getLogger( "ATHENA.core.qls_providers" );

    // member objects
    private final TM1Connection      mConnection;

    // c'tor
    public TM1MetadataLoader( TM1Connection connection )
    {
        // The connection supplies the Server API and the optional cube cache on each call. Neither
        // is fetched here, so a later change of either on the connection is seen by the next call.
        mConnection = connection;
    }

    /**
     * Returns a fully loaded cube, either from the cube cache or from bulkLoadCube, or null when
     * the server finds no cube of that name. With no cache on the connection, every call performs
     * a complete bulk load.
     */
    public TM1Cube loadCube( String cubeName ) throws TM1Exception
    {
        TM1CubeCache cubeCache = mConnection.getCubeCache();

        if( null != cubeCache )
        {
            // Runs before the lookup so the cache can check its stale cubes before one of them
            // could be handed out.
            cubeCache.checkStaleCubes();
            TM1Cube cube = cubeCache.getCube( cubeName );

            if( null == cube )
            {
                // cache miss: load cube & put it in the cache
                cube = bulkLoadCube( cubeName );

                // Only a non-null cube is cached. A name that does not exist is never remembered,
                // so each request for it queries the server again.
                if( null != cube )
                    cubeCache.putCube( cube );
            }
            else if( logger.isDebugEnabled() )
            {
                // Logged only on a cache hit; a miss is logged instead by bulkLoadCube.
                logger.debug( String.format( "Loading cube from cube cache [CONNECTION_ID=%h, CUBE=%s]", System.identityHashCode( mConnection ), cubeName ),
                              TM1MetadataLoader.class.getName() + "::loadCube()" );
            }

            // Returns the cached cube or the newly loaded one, which is null when the cube was not
            // found.
            return cube;
        }

        // no cube cache: just load cube
        return bulkLoadCube( cubeName );
    }

    /**
     * Shallow-load the cube's meta-data. The returned {@link TM1Cube} object is not associated with the {@link TM1Connection} and does not
     * refer any child objects such as dimensions or hierarchies.
     *
     * @param cubeName
     *            The cube name to be retrieved.
     * @return An instance of {@link TM1Cube} or <code>null</code> if a cube with given name does not exist or is not accessible by the
     *         user.
     * @throws TM1Exception
     */
    public TM1Cube shallowLoadCube( String cubeName ) throws TM1Exception
    {
        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Shallow-loading cube [CONNECTION_ID=%h, CUBE=%s]", System.identityHashCode( mConnection ), cubeName ),
                          TM1MetadataLoader.class.getName() + "::shallowLoadCube()" );

        Server serverAPI = mConnection.getServer();
        // A null from findCube skips the whole block, so the method returns null and has no handle
        // to dispose.
        Cube cubeAPI = serverAPI.findCube( cubeName );
        TM1Cube cube = null;

        if( null != cubeAPI )
        {
            try
            {
                cube = new TM1Cube();
                // Only the cube's own fields are copied. No dimensions, hierarchies or members are
                // requested, which is what makes this load shallow.
                cube.populate( cubeAPI );
            }
            finally
            {
                // The handle is released even if populate throws; the exception then propagates
                // and no cube is returned.
                cubeAPI.dispose();
            }
        }

        return cube;
    }

    /**
     * Shallow-load all accessible cubes meta-data. The returned {@link TM1Cube} objects are not associated with the {@link TM1Connection}
     * and do not refer any child objects such as dimensions or hierarchies.
     *
     * @return A list of {@link TM1Cube} objects. The list is never null.
     * @throws TM1Exception
     */
    public List<TM1Cube> shallowLoadAllCubes() throws TM1Exception
    {
        Server serverAPI = mConnection.getServer();
        List<TM1Cube> allCubes = new ArrayList<TM1Cube>();

        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Shallow-loading all cubes [CONNECTION_ID=%h]", System.identityHashCode( mConnection ) ),
                          TM1MetadataLoader.class.getName() + "::shallowLoadAllCubes()" );

        // One request returns a handle for every cube. If the array is empty, the loop does
        // nothing and an empty list is returned.
        Cube[] allCubeAPIs = serverAPI.listCubes();

        try
        {
            for( Cube cubeAPI : allCubeAPIs )
            {
                TM1Cube cube = new TM1Cube();
                cube.populate( cubeAPI );
                allCubes.add( cube );
            }
        }
        finally
        {
            // All handles are disposed, including those the first loop never reached because
            // populate threw partway through the array.
            for( Cube cubeAPI : allCubeAPIs )
                cubeAPI.dispose();
        }

        return allCubes;
    }

    /**
     * Load the hierarchy's accessible root members.
     *
     * @param hierarchy
     *            The hierarchy, must not be null.
     * @return A list of {@link TM1Member} objects representing accessible root members. The list is never null. The elements of the list
     *         are not cached anywhere (i.e. are truly "new").
     * @throws TM1Exception
     *             Some metadata errors.
     */
    public List<TM1Member> loadAccessibleRootMembers( TM1Hierarchy hierarchy ) throws TM1Exception
    {
        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Loading accessible root members [CONNECTION_ID=%h, CUBE=%s, HUN=%s]", System.identityHashCode( mConnection ),
                                         hierarchy.getDimension().getCube().getName(), hierarchy.getUniqueName() ),
                          TM1MetadataLoader.class.getName() + "::loadAccessibleRootMembers()" );

        Server serverAPI = mConnection.getServer();
        List<TM1Member> roots = new ArrayList<TM1Member>();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();

        // Alias names become extra rowset fields, appended after the eight default member fields.
        // For example, two aliases produce a ten-field request, while no aliases reuse the shared
        // default array without copying it.
        List<String> aliasNames = dimension.getAliasNames();
        String[] fields;

        if( aliasNames.isEmpty() )
            fields = DEFAULT_MEMBER_FIELDS;
        else
            fields = buildMemberFields( aliasNames );

        // The server filters the rows to roots the current user can access. Cube, dimension and
        // hierarchy are passed by their provider unique names, not by their display unique names.
        Rowset rs = serverAPI.getAccessibleRootsRowset( cube.getName(), dimension.getProviderUniqueName(), hierarchy.getProviderUniqueName(),
                                                        fields );

        try
        {
            // Wraps the rowset in a view typed by TM1MemberFields, so each column is read by enum
            // constant rather than by position.
            ITM1RowsetView<TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create( rs, TM1MemberFields.class );

            // Uses the hierarchy overload, which resolves each root's TM1Level from its
            // LEVEL_NUMBER field. This requires the hierarchy's levels to be loaded already.
            while( rowsetAccessor.next() )
                roots.add( loadMemberFromRowset( hierarchy, rowsetAccessor ) );
        }
        finally
        {
            // Disposed even when a row fails to map. Any roots already read are then dropped,
            // because the exception skips the return.
            rs.dispose();
        }

        return roots;
    }

    /**
     * Load a single member. This is a convenience method based on {@link #loadMembersTreeOp(TM1Hierarchy, String, EnumSet, List)}.
     *
     * @param hierarchy
     *            The member's hierarchy.
     * @param mun
     *            The member's unique name.
     * @return The member or <code>null</code>. The returned instance of {@link TM1Member} is not cached. It conforms to given hierarchy's
     *         level hierarchy but it is not inserted anywhere in it.
     * @throws TM1Exception
     */
    public TM1Member loadSingleMember( TM1Hierarchy hierarchy, String mun ) throws TM1Exception
    {
        // Capacity 1, since the Self operator alone is requested and selects only the member
        // itself.
        List<TM1Member> members = new ArrayList<TM1Member>( 1 );
        loadMembersTreeOp( hierarchy, mun, EnumSet.of( TreeOperator.Self ), members );

        // An empty list means the rowset yielded no row for that unique name, and null is
        // returned.
        if( members.size() > 0 )
            return members.get( 0 );

        return null;
    }

    /**
     * Load the members selected by the given tree operators relative to a member of a hierarchy. Each member's level is looked up in the
     * hierarchy by its level number.
     *
     * @param hierarchy
     *            The member's hierarchy.
     * @param mun
     *            The member's unique name.
     * @param treeOps
     *            Specify the tree operators used to load the member and its "relatives".
     * @param result
     *            The result list. The result set is not cached. It conforms to given hierarchy's level hierarchy but is not inserted
     *            anywhere in it.
     * @throws TM1Exception
     *             Some metadata errors.
     */
    public void loadMembersTreeOp( TM1Hierarchy hierarchy, String mun, EnumSet<TreeOperator> treeOps, List<TM1Member> result )
        throws TM1Exception
    {
        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Loading members with TREEOPS [CONNECTION_ID=%h, CUBE=%s, HUN=%s, MUN=%s, TREEOPS=%s]",
                                         System.identityHashCode( mConnection ), hierarchy.getDimension().getCube().getName(), hierarchy.getUniqueName(),
                                         mun, String.valueOf( treeOps ) ), 
                                     TM1MetadataLoader.class.getName() + "::loadMembersTreeOp()" );

        Server serverAPI = mConnection.getServer();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
        List<String> aliasNames = dimension.getAliasNames();
        String[] fields;

        if( aliasNames.isEmpty() )
            fields = DEFAULT_MEMBER_FIELDS;
        else
            fields = buildMemberFields( aliasNames );

        // The level argument is null and mun is the reference member, so the rows are the members
        // the tree operators select relative to it.
        Rowset rs = serverAPI.getMembersRowset( cube.getName(), dimension.getProviderUniqueName(), hierarchy.getProviderUniqueName(), null, mun,
                                                treeOps, fields );

        try
        {
            ITM1RowsetView<TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create( rs, TM1MemberFields.class );

            // Rows are appended to the caller's list and earlier entries are kept. If a row fails
            // to map, the list keeps the members added before the failure.
            while( rowsetAccessor.next() )
                result.add( loadMemberFromRowset( hierarchy, rowsetAccessor ) );
        }
        finally
        {
            rs.dispose();
        }
    }

    /**
     * Return the number of ancestors of given member. This is a convenience method that loads the members rowset with treeop
     * {@link TreeOperator#Ancestors} and checks just the rowset's {@link Rowset#getCount()}.
     *
     * @param hierarchy
     *            The member's hierarchy, must not be <code>null</code>.
     * @param mun
     *            The member's unique name.
     * @return The ancestor count.
     * @throws TM1Exception
     *             Some metadata errors.
     */
    public int loadAncestorCount( TM1Hierarchy hierarchy, String mun ) throws TM1Exception
    {
        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Loading member ancestor count [CONNECTION_ID=%h, CUBE=%s, HUN=%s, MUN=%s]", System.identityHashCode( mConnection ),
                                         hierarchy.getDimension().getCube().getName(), hierarchy.getUniqueName(), mun ),
                          TM1MetadataLoader.class.getName() + "::loadAncestorCount()" );

        Server serverAPI = mConnection.getServer();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();

        // A zero-length field array is passed because only the row count is read.
        Rowset rs = serverAPI.getMembersRowset( cube.getName(), dimension.getProviderUniqueName(), hierarchy.getProviderUniqueName(), null, mun,
                                                TreeOperator.Ancestors, new String[0] );

        try
        {
            // The count is cast to int. Dispose still runs in the finally after the return value
            // has been computed.
            return (int)rs.getCount();
        }
        finally
        {
            rs.dispose();
        }
    }

    /**
     * Load all the members of a hierarchy. The result set is not stored by the hierarchy.
     *
     * @param hierarchy
     *            The hierarchy, must not be <code>null</code>.
     * @param result
     *            The result set, must not be <code>null</code>.
     * @throws TM1Exception
     */
    public void loadHierarchyMembers( TM1Hierarchy hierarchy, List<TM1Member> result ) throws TM1Exception
    {
        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Loading hierarchy members [CONNECTION_ID=%h, CUBE=%s, HUN=%s]", System.identityHashCode( mConnection ),
                                         hierarchy.getDimension().getCube().getName(), hierarchy.getUniqueName() ),
                          TM1MetadataLoader.class.getName() + "::loadHierarchyMembers()" );

        Server serverAPI = mConnection.getServer();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
        List<String> aliasNames = dimension.getAliasNames();
        String[] fields;

        if( aliasNames.isEmpty() )
            fields = DEFAULT_MEMBER_FIELDS;
        else
            fields = buildMemberFields( aliasNames );

        // A null level and a null member with the Self operator request every member of the
        // hierarchy, each looked up to its level by LEVEL_NUMBER.
        Rowset rs = serverAPI.getMembersRowset( cube.getName(), dimension.getProviderUniqueName(), hierarchy.getProviderUniqueName(), null, null,
                                                EnumSet.of( TreeOperator.Self ), fields );

        try
        {
            ITM1RowsetView<TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create( rs, TM1MemberFields.class );

            while( rowsetAccessor.next() )
                result.add( loadMemberFromRowset( hierarchy, rowsetAccessor ) );
        }
        finally
        {
            rs.dispose();
        }
    }

    /**
     * Load all the members of a level. The result set is not stored by the level.
     *
     * @param level
     *            The level, must not be <code>null</code>.
     * @param result
     *            The result set, must not be <code>null</code>.
     * @throws TM1Exception
     */
    public void loadLevelMembers( TM1Level level, List<TM1Member> result ) throws TM1Exception
    {
        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Loading level members [CONNECTION_ID=%h, CUBE=%s, LUN=%s]", System.identityHashCode( mConnection ),
                                         level.getHierarchy().getDimension().getCube().getName(), level.getUniqueName() ),
                          TM1MetadataLoader.class.getName() + "::loadLevelMembers()" );

        Server serverAPI = mConnection.getServer();
        TM1Hierarchy hierarchy = level.getHierarchy();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
        List<String> aliasNames = dimension.getAliasNames();
        String[] fields;

        if( aliasNames.isEmpty() )
            fields = DEFAULT_MEMBER_FIELDS;
        else
            fields = buildMemberFields( aliasNames );

        // Passing the level's provider unique name limits the rows to that level's members.
        Rowset rs = serverAPI.getMembersRowset( cube.getName(), dimension.getProviderUniqueName(), hierarchy.getProviderUniqueName(),
                                                level.getProviderUniqueName(), null, EnumSet.of( TreeOperator.Self ), fields );

        try
        {
            ITM1RowsetView<TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create( rs, TM1MemberFields.class );

            // Uses the level overload, which attaches each member to the given level without
            // checking its LEVEL_NUMBER.
            while( rowsetAccessor.next() )
                result.add( loadMemberFromRowset( level, rowsetAccessor ) );
        }
        finally
        {
            rs.dispose();
        }
    }

    // private helpers
    private TM1Member loadMemberFromRowset( TM1Hierarchy hierarchy, ITM1RowsetView<TM1MemberFields> rowsetAccessor ) throws TM1Exception
    {
        // LEVEL_NUMBER is read as an integer field and cast to int before the lookup. A row whose
        // number matches no TM1Level of the hierarchy raises an unchecked QLSRuntimeException
        // carrying that number and the hierarchy's unique name.
        int levelNum = (int)rowsetAccessor.getIntegerField( TM1MemberFields.LEVEL_NUMBER );
        TM1Level level = hierarchy.findLevel( levelNum );

        // sanity check
        if( null == level )
            throw new QLSRuntimeException( TM1MessageKeys.MET_LevelNumberNotFound, Integer.valueOf( levelNum ), hierarchy.getUniqueName() );

        // The member is bound to its level first, and populate then reads the remaining fields of
        // the current row.
        TM1Member member = new TM1Member( level );
        member.populate( rowsetAccessor );

        return member;
    }

    /**
     * Overload for callers that already know the level. It skips the lookup and the sanity check,
     * so the rowset must contain only that level's members.
     */
    private TM1Member loadMemberFromRowset( TM1Level level, ITM1RowsetView<TM1MemberFields> rowsetAccessor ) throws TM1Exception
    {
        TM1Member member = new TM1Member( level );
        member.populate( rowsetAccessor );
        return member;
    }

    /**
     * Performs the full cube load. It uses the same find, populate and dispose pattern as
     * shallowLoadCube and returns null when findCube finds nothing.
     */
    private TM1Cube bulkLoadCube( String cubeName ) throws TM1Exception
    {
        if( logger.isDebugEnabled() )
            logger.debug( String.format( "Bulk-loading cube metadata [CONNECTION_ID=%h, CUBE=%s]", System.identityHashCode( mConnection ), cubeName ),
                          TM1MetadataLoader.class.getName() + "::bulkLoadCube()" );

        Server serverAPI = mConnection.getServer();
        Cube cubeAPI = serverAPI.findCube( cubeName );
        TM1Cube cube = null;

        if( null != cubeAPI )
        {
            try
            {
                cube = new TM1Cube();
                cube.populate( cubeAPI );
                // The order matters. Hierarchies look up dimensions, levels look up dimensions and
                // hierarchies, root members resolve levels by number, and attributes walk every
                // hierarchy and its levels. Moving a step earlier would cause not-found exceptions
                // or missing attributes.
                bulkLoadDimensions( cube );
                bulkLoadHierarchies( cube );
                bulkLoadLevels( cube );
                bulkLoadAccessibleRootMembers( cube );
                bulkLoadAttributes( cube );
            }
            finally
            {
                // The handle is released even when a sanity check throws. The exception then
                // reaches loadCube before putCube, so a half-built cube is never cached.
                cubeAPI.dispose();
            }
        }

        return cube;
    }

    private void bulkLoadDimensions( TM1Cube cube ) throws TM1Exception
    {
        Server serverAPI = mConnection.getServer();
        // The null dimension filter requests every dimension of the cube, and the cube's
        // control-object flag is passed along with it.
        Rowset rs = serverAPI.getDimensionsRowset( cube.getName(), null, cube.isControlObject() );

        try
        {
            ITM1RowsetView<TM1DimensionFields> rsa = TM1RowsetAccessor.create( rs, TM1DimensionFields.class );

            while( rsa.next() )
            {
                // Each dimension is created against its cube, filled from the row and registered
                // so that later steps can find it by unique name.
                TM1Dimension dimension = new TM1Dimension( cube );
                dimension.populate( rsa );
                cube.addDimension( dimension );

                if( logger.isDebugEnabled() )
                    logger.debug( String.format( "Bulk-loaded dimension [CONNECTION_ID=%h, CUBE=%s, DUN=%s]", System.identityHashCode( mConnection ),
                                                 cube.getName(), dimension.getUniqueName() ),
                                  TM1MetadataLoader.class.getName() + "::bulkLoadDimensions()" );

                // control dimensions also get their default hierarchy loaded here
                if( dimension.isControlObject() )
                    loadDefaultHierarchy( dimension );
            }
        }
        finally
        {
            rs.dispose();
        }
    }

    private void bulkLoadHierarchies( TM1Cube cube ) throws TM1Exception
    {
        Server serverAPI = mConnection.getServer();
        // Null dimension and hierarchy filters request every hierarchy of the cube in a single
        // rowset.
        Rowset rs = serverAPI.getHierarchiesRowset( cube.getName(), null, null );

        try
        {
            ITM1RowsetView<TM1HierarchyFields> rsa = TM1RowsetAccessor.create( rs, TM1HierarchyFields.class );

            while( rsa.next() )
            {
                // Each row names its owning dimension, which must be one that bulkLoadDimensions
                // added. Otherwise the load stops with MET_DimensionNotFound.
                String dun = rsa.getStringField( TM1HierarchyFields.DIMENSION_UNIQUE_NAME );
                TM1Dimension dimension = cube.findDimension( dun );

                // sanity check
                if( null == dimension )
                    throw new QLSRuntimeException( TM1MessageKeys.MET_DimensionNotFound, dun );

                // The hierarchy is created against its dimension and added to it, so
                // bulkLoadLevels can find it through findHierarchy.
                TM1Hierarchy hierarchy = new TM1Hierarchy( dimension );
                hierarchy.populate( rsa );
                dimension.addHierarchy( hierarchy );

                if( logger.isDebugEnabled() )
                    logger.debug( String.format( "Bulk-loaded hierarchy [CONNECTION_ID=%h, CUBE=%s, HUN=%s]", System.identityHashCode( mConnection ),
                                                 cube.getName(), hierarchy.getUniqueName() ),
                                  TM1MetadataLoader.class.getName() + "::bulkLoadHierarchies()" );
            }
        }
        finally
        {
            rs.dispose();
        }
    }

    /**
     * Used by bulkLoadDimensions for control dimensions. It requests only the hierarchy named by
     * getDefaultHierarchyName, wrapped by UniqueNameGenerator.createSingleNamePart.
     */
    private void loadDefaultHierarchy( TM1Dimension dimension ) throws TM1Exception
    {
        TM1Cube cube = dimension.getCube();
        Server serverAPI = mConnection.getServer();
        Rowset rs = serverAPI.getHierarchiesRowset( cube.getName(), dimension.getProviderUniqueName(),
                                                    UniqueNameGenerator.createSingleNamePart( dimension.getDefaultHierarchyName() ) );

        try
        {
            ITM1RowsetView<TM1HierarchyFields> rsa = TM1RowsetAccessor.create( rs, TM1HierarchyFields.class );

            // Only the first row is read, and when the rowset is empty no hierarchy is added.
            if( rsa.next() )
            {
                TM1Hierarchy hierarchy = new TM1Hierarchy( dimension );
                hierarchy.populate( rsa );
                dimension.addHierarchy( hierarchy );

                if( logger.isDebugEnabled() )
                    logger.debug( String.format( "Loaded default hierarchy of dimension [CONNECTION_ID=%h, CUBE=%s, DUN=%s, HUN=%s]",
                                                 System.identityHashCode( mConnection ), cube.getName(), dimension.getUniqueName(),
                                                 hierarchy.getUniqueName() ),
                                  TM1MetadataLoader.class.getName() + "::loadDefaultHierarchy()" );
            }
        }
        finally
        {
            rs.dispose();
        }
    }

    private void bulkLoadLevels( TM1Cube cube ) throws TM1Exception
    {
        Server serverAPI = mConnection.getServer();
        // All null filters request every level of the cube. Each row is placed by its dimension
        // and hierarchy unique names.
        Rowset rs = serverAPI.getLevelsRowset( cube.getName(), null, null, null );

        try
        {
            ITM1RowsetView<TM1LevelFields> rsa = TM1RowsetAccessor.create( rs, TM1LevelFields.class );

            while( rsa.next() )
            {
                // find dimension
                String dun = rsa.getStringField( TM1LevelFields.DIMENSION_UNIQUE_NAME );
                // A level row whose dimension was not loaded stops the whole load with
                // MET_DimensionNotFound.
                TM1Dimension dimension = cube.findDimension( dun );

                // sanity check
                if( null == dimension )
                    throw new QLSRuntimeException( TM1MessageKeys.MET_DimensionNotFound, dun );

                // find hierarchy
                String hun = rsa.getStringField( TM1LevelFields.HIERARCHY_UNIQUE_NAME );
                // Found only among hierarchies already added to that dimension, whether by
                // bulkLoadHierarchies or by loadDefaultHierarchy.
                TM1Hierarchy hierarchy = dimension.findHierarchy( hun );

                // sanity check
                if( null == hierarchy )
                    throw new QLSRuntimeException( TM1MessageKeys.MET_HierarchyNotFound, hun );

                // load level
                TM1Level level = new TM1Level( hierarchy );
                // Levels are added in rowset order. That is the order bulkLoadAttributes later
                // sees when it walks getLevels.
                level.populate( rsa );
                hierarchy.addLevel( level );

                if( logger.isDebugEnabled() )
                    logger.debug( String.format( "Bulk-loaded level [CONNECTION_ID=%h, CUBE=%s, LUN=%s]", System.identityHashCode( mConnection ),
                                                 cube.getName(), level.getUniqueName() ),
                                  TM1MetadataLoader.class.getName() + "::bulkLoadLevels()" );
            }
        }
        finally
        {
            rs.dispose();
        }
    }

    private void bulkLoadAttributes( TM1Cube cube ) throws TM1Exception
    {
        Server serverAPI = mConnection.getServer();
        // All null filters request every attribute of every dimension in the cube.
        Rowset rs = serverAPI.getAttributesRowset( cube.getName(), null, null, null, null );

        try
        {
            ITM1RowsetView<TM1AttributeFields> rsa = TM1RowsetAccessor.create( rs, TM1AttributeFields.class );

            while( rsa.next() )
            {
                // find dimension
                String dun = rsa.getStringField( TM1AttributeFields.DIMENSION_UNIQUE_NAME );
                TM1Dimension dimension = cube.findDimension( dun );

                // sanity check
                if( null == dimension )
                    throw new QLSRuntimeException( TM1MessageKeys.MET_DimensionNotFound, dun );

                // load dimension property
                TM1Attribute attribute = new TM1Attribute( dimension, EPropertyRole.CUSTOM_PROPERTY );
                // Populated before the skip test, because canSkipAttribute reads the attribute's
                // name and description.
                attribute.populate( rsa );

                // skip an undescribed "Format" attribute and any "DESCRIPTION" attribute
                if( canSkipAttribute( attribute ) )
                    continue;

                // Only attributes that were not skipped reach the dimension and the hierarchy and
                // level copies below.
                dimension.addAttribute( attribute );

                if( logger.isDebugEnabled() )
                    logger.debug( String.format( "Bulk-loaded attribute [CONNECTION_ID=%h, CUBE=%s, DUN=%s, PUN=%s]",
                                                 System.identityHashCode( mConnection ), cube.getName(), dimension.getUniqueName(),
                                                 attribute.getUniqueName() ),
                                  TM1MetadataLoader.class.getName() + "::bulkLoadAttributes()" );

                // load hierarchy & level properties
                for( TM1Hierarchy hierarchy : dimension.getHierarchies() )
                {
                    // load hierarchy property
                    attribute = new TM1Attribute( hierarchy, EPropertyRole.CUSTOM_PROPERTY );
                    // The same row is read again into an attribute scoped to the hierarchy. For
                    // example, a dimension with one parent-child hierarchy and one hierarchy of
                    // three levels gets 1 + 1 + (1 + 3) = 6 attributes from a single row.
                    attribute.populate( rsa );
                    hierarchy.addAttribute( attribute );

                    // no level properties for a parent-child hierarchy
                    if( hierarchy.isParentChild() )
                        continue;

                    // A separate attribute object is built for each level, so no attribute
                    // instance is shared between owners.
                    for( TM1Level level : hierarchy.getLevels() )
                    {
                        // load level property
                        attribute = new TM1Attribute( level, EPropertyRole.CUSTOM_PROPERTY );
                        attribute.populate( rsa );
                        level.addAttribute( attribute );
                    }
                }
            }
        }
        finally
        {
            rs.dispose();
        }
    }

    /**
     * Returns true when the name equals "Format" exactly and the description is null or empty, or
     * when the name equals "DESCRIPTION" exactly. The matching is case-sensitive, so "Format" with
     * description "x" is kept and so is "Description".
     */
    private static boolean canSkipAttribute( TM1Attribute attribute ) throws TM1Exception
    {
        // "Format" attribute without a description
        if( ( null == attribute.getDescription() || 0 == attribute.getDescription().length() ) && "Format".equals( attribute.getName() ) )
            return true;

        // "DESCRIPTION" attribute
        if( "DESCRIPTION".equals( attribute.getName() ) )
            return true;

        // Every other attribute is kept.
        return false;
    }

    /**
     * Runs after bulkLoadLevels so that findLevel can resolve each root's level number. It issues
     * one rowset request per hierarchy and replaces that hierarchy's roots with the new list.
     */
    private void bulkLoadAccessibleRootMembers( TM1Cube cube ) throws TM1Exception
    {
        for( TM1Dimension dimension : cube.getDimensions() )
            for( TM1Hierarchy hierarchy : dimension.getHierarchies() )
            {
                List<TM1Member> roots = loadAccessibleRootMembers( hierarchy );
                hierarchy.setAccessibleRoots( roots );
            }
    }

    private String[] buildMemberFields( List<String> customFields )
    {
        // The array is sized for the eight default fields plus one slot per custom field. For
        // example, aliases ["A", "B"] give length 10.
        String[] result = new String[DEFAULT_MEMBER_FIELDS.length + customFields.size()];
        // The defaults come first at fixed positions 0 to 7, so the custom fields start at index
        // 8.
        System.arraycopy( DEFAULT_MEMBER_FIELDS, 0, result, 0, DEFAULT_MEMBER_FIELDS.length );
        int i = DEFAULT_MEMBER_FIELDS.length;

        // Custom fields are placed in list order, and duplicates are copied unchanged.
        for( String fieldName : customFields )
            result[i++] = fieldName;

        // A new array is returned on each call, and DEFAULT_MEMBER_FIELDS itself is never written.
        return result;
    }
}
