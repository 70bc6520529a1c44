package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.data.providers.olap.tm1.TM1Log;
import com.norbevia.xqe.data.providers.olap.tm1.TM1MessageKeys;
import com.norbevia.xqe.data.providers.olap.tm1.TM1ODPException;
import com.norbevia.xqe.data.providers.olap.tm1.metadata.query.MetadataQuery;
import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1RowsetView;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1RowsetAccessor;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.trace.LogLevel;
import com.ibm.norbevia.tm1.Cube;
import com.ibm.norbevia.tm1.DimensionOrder;
import com.ibm.norbevia.tm1.Rowset;
import com.ibm.norbevia.tm1.Server;
import com.ibm.norbevia.tm1.TM1Exception;
import com.ibm.norbevia.tm1.TreeOperator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

/**
 * A helper class for loading all the metadata schema.
 * 
 * Encapsulates all the rules for selecting appropriate set of properties (fields)
 * from the rowsets reported by the TM1 server.
 * 
 */
public final class TM1MetadataLoader
{
    @SuppressWarnings("nls")
    private static final String DEFAULT_MEMBER_FIELDS[] =
        {
            TM1Member.TM1MemberFields.PARENT_UNIQUE_NAME.getFieldName(),
            TM1Member.TM1MemberFields.MEMBER_ORDINAL.getFieldName(),
            TM1Member.TM1MemberFields.MEMBER_NAME.getFieldName(),
            TM1Member.TM1MemberFields.MEMBER_UNIQUE_NAME.getFieldName(),
            TM1Member.TM1MemberFields.MEMBER_CAPTION.getFieldName(),
            TM1Member.TM1MemberFields.LEVEL_NUMBER.getFieldName(),
            TM1Member.TM1MemberFields.CHILDREN_CARDINALITY.getFieldName(),
            TM1Member.TM1MemberFields.DESCRIPTION.name(),
        };

    private final TM1MetadataSession  mSession;
    
    /**
     * A constructor.
     * @param session associated TM1 session
     */
    TM1MetadataLoader(TM1MetadataSession session)
    {
        mSession = session;
    }
    
    /**
     * @return a metadata session
     */
    public TM1MetadataSession getSession()
    {
        return mSession;
    }

    /**
     * Load a cube with all the child-level information
     * (dimensions, hierarchies, levels, attributes and all the accessible roots).
     * The difference of this method with #bulkLoadCube() is that this method will
     * check TM1CubeCache (when it presents) to use/put an instance of the cube.
     * 
     * @param cubeName a cube name
     * @param cubeCache a cube cache - may be null
     * @return TM1Cube or null if cube is not available
     * @throws TM1Exception on TM1JavaAPI error
     */
    public TM1Cube loadCube(String cubeName, TM1CubeCache cubeCache) throws TM1Exception
    {
        TM1Log.TM1LogWrapper.log(TM1Log.META_LOADER, LogLevel.INFO, "Loading a TM1 cube [CUBE_NAME=%s] from cache or data source.", cubeName); //$NON-NLS-1$

        TM1Cube cube;
        
        // Without a cache, every call performs a full bulk load. A null result, meaning no such
        // cube, is never cached, so later calls query the server again.
        if (null != cubeCache)
        {
            cube = cubeCache.getCube(cubeName);
            
            if (null == cube) 
            {
                // The cube is fully loaded before it is put in the cache, so the cache never holds
                // a partially built cube. If loading throws, nothing is cached.
                cube = bulkLoadCube(cubeName);
                if (null != cube)
                {
                    TM1Log.TM1LogWrapper.log(TM1Log.META_LOADER, LogLevel.INFO, "Putting new TM1 cube [CUBE_NAME=%s] into cache.", cubeName); //$NON-NLS-1$
                    cubeCache.putCube(cube);
                }
            }
            else
            {
                TM1Log.TM1LogWrapper.log(TM1Log.META_LOADER, LogLevel.INFO, "Found a cached TM1 cube [CUBE_NAME=%s].", cubeName); //$NON-NLS-1$
            }
        }
        else
        {
            cube = bulkLoadCube(cubeName);
        }
        
        return cube;
    }
    
    /**
     * Perform a shallow metadata load of a single cube.
     * The result TM1Cube object will have no dimensions, hierarchies, etc.
     * 
     * @param cubeName a cube name
     * @return a TM1Cube object or null if the cube is not available
     * @throws TM1Exception on a TM1 error
     */
    public TM1Cube shallowLoadCube(String cubeName) throws TM1Exception
    {
        TM1Log.TM1LogWrapper.log(TM1Log.META_LOADER, LogLevel.INFO, "Shallow-loading a TM1 cube [CUBE_NAME=%s] from data source.", cubeName); //$NON-NLS-1$

        Server serverAPI = getSession().getServer();
        Cube cubeAPI = serverAPI.findCube(cubeName);
        
        TM1Cube cube = null;

        if (null != cubeAPI)
        {
            // The server cube handle is disposed even if populate throws. Only the copied TM1Cube
            // outlives this block.
            try
            {
                cube = new TM1Cube();
                cube.populate(cubeAPI);
            }
            finally
            {
                cubeAPI.dispose();
            }
        }
        
        return cube;
    }

    /**
     * Perform a shallow metadata load of all cubes.
     * The result TM1Cube objects will have no dimensions, hierarchies, etc.
     * 
     * @return a list of shallow-loaded TM1 cubes
     * @throws TM1Exception on a TM1 error
     */
    public List<TM1Cube> shallowLoadAllCubes() throws TM1Exception
    {
        TM1Log.TM1LogWrapper.log(TM1Log.META_LOADER, LogLevel.INFO, "Shallow-loading all TM1 cubes from data source."); //$NON-NLS-1$

        Server serverAPI = getSession().getServer();

        List<TM1Cube> allCubes = new ArrayList<TM1Cube>();
        
        // Every listed handle is disposed in the finally block, including those not yet populated
        // when an exception interrupts the loop.
        Cube[] allCubeAPIs = serverAPI.listCubes();
        try 
        {
            for (Cube cubeAPI : allCubeAPIs)
            {
                TM1Cube cube = new TM1Cube();
                cube.populate(cubeAPI);
                allCubes.add(cube);
            }
        }
        finally
        {
            for (Cube cubeAPI : allCubeAPIs)
            {
                cubeAPI.dispose();
            }
        }
        
        return allCubes;
    }

    /**
     * Load a single shallow TM1 dimension.
     * 
     * @param cube      an owning cube
     * @param dun       a full dimension name
     * @return TM1Dimension object or null if the dimension is not found
     * @throws TM1Exception on a TM1 error
     */
    public TM1Dimension shallowLoadDimension(TM1Cube cube, String dun) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        // The cube is looked up again by name on the server. A cube missing on the server yields
        // null rather than an exception.
        Cube cubeAPI = serverAPI.findCube(cube.getName());
        
        TM1Dimension dimension = null;
        
        if (cubeAPI != null)
        {
            Rowset rs = null;
            
            try
            {
                rs = cubeAPI.getDimensionsRowset(dun, true, DimensionOrder.Current);
                ITM1RowsetView<TM1Dimension.TM1DimensionFields> rsa = TM1RowsetAccessor.create(rs, TM1Dimension.TM1DimensionFields.class); 
           
                // Only the first row is used, since the rowset is filtered to a single dimension
                // unique name.
                if (rsa.next())
                {
                    dimension = new TM1Dimension(cube);
                    dimension.populate(rsa);
                }
            }
            finally
            {
                try
                {
                    if (null != rs)
                    {
                        rs.dispose();
                    }
                }
                finally
                {
                    cubeAPI.dispose();
                }
            }
        }

        return dimension;
    }
    
    /**
     * Load a single shallow TM1 hierarchy.
     * Without alternate hierarchy support only the default hierarchy is accepted.
     * 
     * @param dimension an owning dimension
     * @param hun a full hierarchy name
     * @return TM1Hierarchy object or null if hierarchy does not match filter criteria
     * @throws TM1Exception on a TM1 error
     */
    public TM1Hierarchy shallowLoadHierarchy(TM1Dimension dimension, String hun) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        TM1Cube cube = dimension.getCube();
        Rowset rs = serverAPI.getHierarchiesRowset(cube.getName(), dimension.getProviderUniqueName(), hun);
        TM1Hierarchy hierarchy = null;
        
        try
        {
            ITM1RowsetView<TM1Hierarchy.TM1HierarchyFields> rsa = TM1RowsetAccessor.create(rs, TM1Hierarchy.TM1HierarchyFields.class); 
           
            if(rsa.next())
            {
                if(dimension.getCube().getAlternateHierarchySupport())
                {
                    hierarchy = new TM1Hierarchy(dimension);
                }
                else
                {
                    String hn = rsa.getStringField(TM1Hierarchy.TM1HierarchyFields.HIERARCHY_NAME);
                
                    if (hn.equals(dimension.getDefaultHierarchyName()))
                    {   
                        hierarchy = new TM1Hierarchy(dimension);
                    }
                    else
                    {
                        // not the default hierarchy
                        return null;
                    }
                }
                
                hierarchy.populate(rsa);
            }
        }
        finally
        {
            rs.dispose();
        }

        return hierarchy;
    }
    
    /**
     * Load all accessible root member for the Norbevia TM1 hierarchy.
     * @param hierarchy a hierarchy object
     * @param dimProps valid dimension property codes
     * @return a list of root members
     * @throws TM1Exception on TM1 errors
     */
    public List<TM1Member> loadAccessibleRootMembers(TM1Hierarchy hierarchy, String dimProps[]) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        List<TM1Member> roots = new ArrayList<TM1Member>();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
                
        List<String> aliasNames = hierarchy.getAliasNames();
        String[] fields;
        
        // Default fields are used only when there are no aliases and no requested properties.
        // Otherwise buildMemberFields prepends them, so the eight default fields are always
        // requested.
        if (aliasNames.isEmpty() && (dimProps == null || dimProps.length == 0))
        {
            fields = DEFAULT_MEMBER_FIELDS;
        }
        else
        {
            fields = buildMemberFields(aliasNames, dimProps);
        }
        
        Rowset rs = serverAPI.getAccessibleRootsRowset(
                cube.getName(),
                dimension.getProviderUniqueName(),
                hierarchy.getProviderUniqueName(),
                fields);
        
        try
        {
            ITM1RowsetView<TM1Member.TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create(rs, TM1Member.TM1MemberFields.class);
        
            while (rowsetAccessor.next())
            {
                roots.add(loadMemberFromRowset(hierarchy, rowsetAccessor, dimProps));
            }
        }
        finally
        {
            rs.dispose();
        }
        
        return roots;
    }
    
    /**
     * Load a single member.
     * @param hierarchy a hierarchy object
     * @param mun member unique name
     * @param dimProperties valid property codes
     * @return a member or null if not found
     * @throws TM1Exception on TM1 error
     */
    public TM1Member loadSingleMember(TM1Hierarchy hierarchy, String mun, String[] dimProperties) throws TM1Exception
    {
        List<TM1Member> members = new ArrayList<TM1Member>(1);
        // Self over the given member unique name returns at most the member itself. Only the first
        // row is returned if more come back.
        loadMembersTreeOp(hierarchy, mun, EnumSet.of(TreeOperator.Self), dimProperties, members);
        
        if (members.size() > 0)
        {
            return members.get(0);
        }
        
        return null;
    }
    
    /**
     * @param hierarchy the parent hierarchy to restrict member search to.
     * @param mun the member unique name to base the tree operator search upon.
     * @param treeOps the tree operators.
     * @param dimProperties the property codes.
     * @param result the result list to populate.
     * @throws TM1Exception on TM1 errors.
     */
    public void loadMembersTreeOp(
        TM1Hierarchy hierarchy,
        String mun,
        EnumSet<TreeOperator> treeOps,
        String[] dimProperties,
        List<TM1Member> result
    )
        throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
                
        List<String> aliasNames = hierarchy.getAliasNames();

        String[] fields;
        
        if (aliasNames.isEmpty() && (dimProperties == null || dimProperties.length == 0))
        {
            fields = DEFAULT_MEMBER_FIELDS;
        }
        else
        {
            fields = buildMemberFields(aliasNames, dimProperties);
        }
        
        Rowset rs = serverAPI.getMembersRowset(
            cube.getName(), 
            dimension.getProviderUniqueName(), 
            hierarchy.getProviderUniqueName(),
            /* levelName */ null,
            mun,
            treeOps,
            fields);
        
        try
        {
            ITM1RowsetView<TM1Member.TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create(rs, TM1Member.TM1MemberFields.class);
            
            while (rowsetAccessor.next())
            {
                result.add(loadMemberFromRowset(hierarchy, rowsetAccessor, dimProperties));
            }
        }
        finally
        {
            rs.dispose();
        }
    }
    
    /**
     * Load all members for a hierarchy and all its levels without loading children.
     * @param hierarchy a hierarchy
     * @param dimProperties dimension properties
     * @param result a list to populate.
     * @throws TM1Exception on TM1 errors
     */
    public void loadHierarchyMembers(TM1Hierarchy hierarchy, String[] dimProperties, List<TM1Member> result) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
                
        List<String> aliasNames = hierarchy.getAliasNames();

        String[] fields;
        
        if (aliasNames.isEmpty() && (dimProperties == null || dimProperties.length == 0))
        {
            fields = DEFAULT_MEMBER_FIELDS;
        }
        else
        {
            fields = buildMemberFields(aliasNames, dimProperties);
        }
        
        Rowset rs = serverAPI.getMembersRowset(
                cube.getName(), 
                dimension.getProviderUniqueName(), 
                hierarchy.getProviderUniqueName(),
                /* levelName */ null,
                /* mun */ null,
                EnumSet.of(TreeOperator.Self),
                fields);

        try
        {
            ITM1RowsetView<TM1Member.TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create(
                rs, 
                TM1Member.TM1MemberFields.class);
        
            while (rowsetAccessor.next())
            {
                result.add(loadMemberFromRowset(hierarchy, rowsetAccessor, dimProperties));
            }
        }
        finally
        {
            rs.dispose();
        }
    }

    /**
     * Load all members for a level without loading children.
     * @param level TM1 level.
     * @param dimProperties TM1 property codes.
     * @param result result list
     * @throws TM1Exception on TM1 errors
     */
    public void loadLevelMembers(TM1Level level, String[] dimProperties, List<TM1Member> result) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        
        TM1Hierarchy hierarchy = level.getHierarchy();
        TM1Dimension dimension = hierarchy.getDimension();
        TM1Cube cube = dimension.getCube();
                
        List<String> aliasNames = hierarchy.getAliasNames();
        
        String[] fields;
        
        if (aliasNames.isEmpty() && (dimProperties == null || dimProperties.length == 0))
        {
            fields = DEFAULT_MEMBER_FIELDS;
        }
        else
        {
            fields = buildMemberFields(aliasNames, dimProperties);
        }
        
        Rowset rs = serverAPI.getMembersRowset(
                cube.getName(), 
                dimension.getProviderUniqueName(), 
                hierarchy.getProviderUniqueName(),
                level.getProviderUniqueName(),
                /* mun */ null,
                EnumSet.of(TreeOperator.Self),
                fields);
        try
        {
            ITM1RowsetView<TM1Member.TM1MemberFields> rowsetAccessor = TM1RowsetAccessor.create(rs, TM1Member.TM1MemberFields.class);
            
            while (rowsetAccessor.next())
            {
                boolean isAccessible = true;

                TM1Member tm1Member = loadMemberFromRowset(level, rowsetAccessor, dimProperties);
                
                /* 
                 * Only on ragged hierarchies, for members whose parent level number is 0,
                 * verify that the member is listed as an accessible root, otherwise exclude it.
                 */
                if ((tm1Member.getParentLevelNumber() == 0) && (hierarchy.isRagged())) 
                {
                    isAccessible = hierarchy.getAccessibleRoots().contains(tm1Member);
                }

                if (isAccessible)
                {
                    result.add(tm1Member);
                }
            }
        }
        finally
        {
            rs.dispose();
        }
    }


    /**
     * Load one shallow TM1 member from the current rowset position.
     * @param hierarchy an owning hierarchy
     * @param rowsetAccessor a rowset accessor for TM1 members
     * @param dimProperties a list of selected dimension property codes 
     * @return a new TM1 member object attached to the level found by its level number
     * @throws TM1Exception on TM1 errors, or if no level matches the member's level number
     */
    private TM1Member loadMemberFromRowset(
        TM1Hierarchy hierarchy,
        ITM1RowsetView<TM1Member.TM1MemberFields> rowsetAccessor, 
        String[] dimProperties
    ) throws TM1Exception
    {
        // The level number is read as a wider integer and cast to int. A value without a matching
        // level in the hierarchy fails the whole load rather than dropping the row.
        int levelNum = (int) rowsetAccessor.getIntegerField(TM1Member.TM1MemberFields.LEVEL_NUMBER);
        TM1Level level = hierarchy.findLevel(levelNum);
        
        if (null == level)
        {
            throw new TM1ODPException(TM1MessageKeys.MET_LEVEL_NUMBER_NOT_FOUND, 
                                      Integer.toString(levelNum), 
                                      hierarchy.getUniqueName());
        }
       
        TM1Member member = new TM1Member(level);
        member.populate(rowsetAccessor, dimProperties);
        return member;
    }

    /**
     * Load one shallow TM1 member from the current rowset position.
     * @param level an owning level
     * @param rowsetAccessor a rowset accessor for TM1 members
     * @param dimProperties a list of selected dimension property codes 
     * @return a new TM1 member object (attached to the level) 
     * @throws TM1Exception on TM1 errors
     */
    private TM1Member loadMemberFromRowset(
        TM1Level level,
        ITM1RowsetView<TM1Member.TM1MemberFields> rowsetAccessor, 
        String[] dimProperties
    ) throws TM1Exception
    {
        TM1Member member = new TM1Member(level);
        member.populate(rowsetAccessor, dimProperties);
        return member;
    }
   
    /**
     * Load a single cube together with its dimensions, hierarchies, levels,
     * attributes and accessible root members.
     * 
     * @param cubeName a cube name
     * @return a TM1Cube object or null if the cube is not available
     * @throws TM1Exception on a TM1 error
     */
    private TM1Cube bulkLoadCube(String cubeName) throws TM1Exception
    {
        TM1Log.TM1LogWrapper.log(TM1Log.META_LOADER, LogLevel.INFO, "Bulk-loading a TM1 cube [CUBE_NAME=%s] from data source.", cubeName); //$NON-NLS-1$

        Server serverAPI = getSession().getServer();
        Cube cubeAPI = serverAPI.findCube(cubeName);
        
        TM1Cube cube = null;

        if (null != cubeAPI)
        {
            try
            {
                cube = new TM1Cube();
                cube.populate(cubeAPI);
            }
            finally
            {
                cubeAPI.dispose();
            }
        }
        
        if (null != cube)
        {
            // The order matters: hierarchies are matched to dimensions already added, levels to
            // hierarchies already added, attributes are copied onto the hierarchies and levels
            // present at that point, and root members need the levels to resolve their level
            // numbers.
            bulkLoadDimensions(cube);
            bulkLoadHierarchies(cube);
            bulkLoadLevels(cube);
            bulkLoadAttributes(cube);
            bulkLoadAccessibleRootMembers(cube);
        }

        return cube;
    }

    /**
     * Load a single TM1 cube dimensions using a cube name taken from
     * a cube argument (cube name is used as an input).
     * @param cube the TM1 cube to load dimensions for.
     * @throws TM1Exception on TM1 errors.
     */
    private void bulkLoadDimensions(TM1Cube cube) throws TM1Exception
    {
        Server serverAPI = getSession().getServer(); 
        Cube cubeAPI = serverAPI.findCube(cube.getName());
        
        if (cubeAPI != null)
        {
            Rowset rs = null;
            
            try
            {
                rs = cubeAPI.getDimensionsRowset(null, true, DimensionOrder.Current);
                ITM1RowsetView<TM1Dimension.TM1DimensionFields> rsa = TM1RowsetAccessor.create(rs, TM1Dimension.TM1DimensionFields.class); 
            
                while (rsa.next())
                {
                    TM1Dimension dimension = new TM1Dimension(cube);
                    dimension.populate(rsa);
                    cube.addDimension(dimension);
                }
            }
            finally
            {
                try
                {
                    if (null != rs)
                    {
                        rs.dispose();
                    }
                }
                finally
                {
                    cubeAPI.dispose();
                }
            }
        }
    }
    
    /**
     * Load all hierarchies for a single cube.
     * @param cube the TM1 cube to load hierarchies for.
     * @throws TM1Exception on TM1 errors.
     */
    private void bulkLoadHierarchies(TM1Cube cube) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        
        Rowset rs = serverAPI.getHierarchiesRowset(
                cube.getName(), 
                null, // no particular dimension filtering
                null); // there might be more than one hierarchy in a dimension (alternate hierarchies)
        
        try
        {
            ITM1RowsetView<TM1Hierarchy.TM1HierarchyFields> rsa = TM1RowsetAccessor.create(rs, TM1Hierarchy.TM1HierarchyFields.class);
        
            while (rsa.next())
            {
                String dun = rsa.getStringField(TM1Hierarchy.TM1HierarchyFields.DIMENSION_UNIQUE_NAME);
                TM1Dimension dimension = cube.findDimension(dun);
                
                // A hierarchy row whose dimension was not returned by the dimensions rowset aborts
                // the whole cube load rather than being dropped.
                if (null == dimension)
                {
                    throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_DIMENSION, dun);
                }
                
                if(dimension.getCube().getAlternateHierarchySupport())
                {
                    // all hierarchies are accepted
                    TM1Hierarchy hierarchy = new TM1Hierarchy(dimension);
                    hierarchy.populate(rsa);
                    dimension.addHierarchy(hierarchy);
                }
                else
                {
                    // in this case, we're ignoring hierarchies that aren't Default 
                    String hn = rsa.getStringField(TM1Hierarchy.TM1HierarchyFields.HIERARCHY_NAME);
                
                    // A dimension with no matching default hierarchy name ends up with no
                    // hierarchies, so it also gets no levels, attributes or root members.
                    if (hn.equals(dimension.getDefaultHierarchyName()))
                    {   
                        TM1Hierarchy hierarchy = new TM1Hierarchy(dimension);
                        hierarchy.populate(rsa);
                        dimension.addHierarchy(hierarchy);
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
     * Load all levels in all hierarchies for the specified cube.
     * @param cube a cube
     * @throws TM1Exception on TM1 errors
     */
    private void bulkLoadLevels(TM1Cube cube) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        
        Rowset rs = serverAPI.getLevelsRowset(
                cube.getName(),
                null, // dimension unique name
                null, // hierarchy unique name (there might be more than one hierarchy defined for the dimension (alternate hierarchies))
                null);
        
        try
        {
            ITM1RowsetView<TM1Level.TM1LevelFields> rsa = TM1RowsetAccessor.create(rs, TM1Level.TM1LevelFields.class); 
            
            while (rsa.next())
            {
                String dun = rsa.getStringField(TM1Level.TM1LevelFields.DIMENSION_UNIQUE_NAME);
                TM1Dimension dimension = cube.findDimension(dun);
                
                if (null == dimension)
                {
                    throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_DIMENSION, dun);
                }
                
                String hun = rsa.getStringField(TM1Level.TM1LevelFields.HIERARCHY_UNIQUE_NAME);
                TM1Hierarchy hierarchy = dimension.findHierarchy(hun);
                
                // With alternate hierarchy support off, bulkLoadHierarchies added only the default
                // hierarchy, so a level row of any other hierarchy finds nothing and is skipped.
                // With support on, every hierarchy was added, so a miss means inconsistent server
                // data and fails the whole load.
                if(null == hierarchy)
                {
                    if(dimension.getCube().getAlternateHierarchySupport())
                    {
                        // only consider it an exception if we can support alternate hierarchies
                        throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_HIERARCHY, hun);
                    }
                    else
                    {
                        // the hierarchy was rejected as a non-default one
                        continue;
                    }
                }

                TM1Level level = new TM1Level(hierarchy);
                level.populate(rsa);
                hierarchy.addLevel(level);
            }
        }
        finally
        {
            rs.dispose();
        }
    }
    
    /**
     * Build both custom and default attributes and appropriately attach them to a cube (and all its
     * dimensions, hierarchies and levels.
     * @param cube a cube to load all attributes for
     * @throws TM1Exception on TM1 API errors
     */
    private void bulkLoadAttributes(TM1Cube cube) throws TM1Exception
    {
        // Custom attributes come first, so on every hierarchy and level they are added ahead of
        // the default business key attributes.
        bulkLoadCustomAttributes(cube);
        bulkLoadDefaultAttributes(cube);
    }
    
    /**
     * Build default (out of the box) member attributes for TM1, such as Business Keys for
     * levels and Hierarchy Business Keys for hierarchies. Measure dimensions are skipped.
     * 
     * @param cube a cube to load all attributes for.
     */
    private void bulkLoadDefaultAttributes(TM1Cube cube)
    {
        final Locale locale = this.getSession().getLocale();
        
        // The dash name is localized with the session locale and shared by every business key
        // attribute built here.
        final String dashName = XQEMessages.getMessage(TM1MessageKeys.STR_DASH_NAME, locale);
        
        TM1Attribute attribute = null;
        
        for (TM1Dimension dimension : cube.getDimensions())
        {
            // Measure dimensions get no default business keys, although custom attributes may
            // still be attached to them.
            if (dimension.isMeasureDimension())
            {
                // no attributes on Measures dimensions.
                continue;
            }
            
            for (TM1Hierarchy hierarchy : dimension.getHierarchies())
            {
                // build a default hierarchy business key attribute
                attribute = TM1Attribute.createHierarchyBusinessKey(hierarchy, dashName);
                hierarchy.addAttribute(attribute);

                if (!hierarchy.isParentChild())
                {
                    // build default level business keys for each level in
                    // non-parent-child hierarchies
                    for (TM1Level level : hierarchy.getLevels())
                    {
                        attribute = TM1Attribute.createLevelBusinessKey(level,
                                dashName);
                        level.addAttribute(attribute);
                    }
                }
            }
        }
    }

    /**
     * Build custom member attributes and appropriately attach them to a cube (and all its
     * dimensions, hierarchies and levels.
     * @param cube a cube to load custom attributes for.
     * @throws TM1Exception on TM1 API errors.
     */
    private void bulkLoadCustomAttributes(TM1Cube cube) throws TM1Exception
    {
        Server serverAPI = getSession().getServer();
        
        Rowset rs = serverAPI.getAttributesRowset(
                cube.getName(),
                null, // dimension unique name
                null, // hierarchyName 
                null, 
                null);
       
        try
        {
            ITM1RowsetView<TM1Attribute.TM1AttributeFields> rsa = TM1RowsetAccessor.create(rs, TM1Attribute.TM1AttributeFields.class); 
            
            while (rsa.next())
            {
                String dun = rsa.getStringField(TM1Attribute.TM1AttributeFields.DIMENSION_UNIQUE_NAME);
                TM1Dimension dimension = cube.findDimension(dun);
                
                if (null == dimension)
                {
                    throw new TM1ODPException(TM1MessageKeys.MET_NONEXISTANT_DIMENSION, dun);
                }

                TM1Attribute attribute = new TM1Attribute(
                    dimension, 
                    RoleTypeEnum.MEMBER_CUSTOM_PROPERTY);
                
                attribute.populate(rsa);
                
                // A skipped attribute is not attached anywhere: not to the dimension, its
                // hierarchies or its levels. Each attached one is populated from the same row into
                // a separate object per dimension, hierarchy and level.
                if (!canSkipAttribute(attribute))
                {
                    dimension.addAttribute(attribute);
                }
                else
                {
                    continue;
                }
                
                for (TM1Hierarchy hierarchy : dimension.getHierarchies())
                {
                    attribute = new TM1Attribute(
                        hierarchy, 
                        RoleTypeEnum.MEMBER_CUSTOM_PROPERTY);
                    
                    attribute.populate(rsa);

                    /* 
                     * Attach the attribute to every hierarchy of the dimension
                     * and, for non-parent-child hierarchies, to each of their levels.
                     */ 
                    
                    hierarchy.addAttribute(attribute);
                    // Parent-child hierarchies get the attribute only at the hierarchy level,
                    // matching how default business keys are assigned in
                    // bulkLoadDefaultAttributes.
                    if (!hierarchy.isParentChild())
                    {
                        for (TM1Level level : hierarchy.getLevels())
                        {
                            attribute = new TM1Attribute(level, RoleTypeEnum.MEMBER_CUSTOM_PROPERTY);
                            attribute.populate(rsa);
                            level.addAttribute(attribute);
                        }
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
     * Filter attributes reported by TM1 API that can't be added to our model:
     * a 'Format' attribute without a description, and a non-alias 'DESCRIPTION' attribute.
     * 
     * @param attribute The attribute to evaluate.
     * @return true if the attribute can be skipped; else false.
     * @throws TM1Exception on TM1 API errors
     */
    private static boolean canSkipAttribute(TM1Attribute attribute) throws TM1Exception
    {
        // filter out format attribute
        if ((null == attribute.getDescription() || 0 == attribute.getDescription().length())
                &&
                "Format".equals(attribute.getName())) //$NON-NLS-1$
            return true;

        // filter out a non-alias 'DESCRIPTION' attribute
        if ("DESCRIPTION".equals(attribute.getName()) && !attribute.isAlias()) //$NON-NLS-1$
            return true;

        return false;
    }
    
    /**
     * Load all accessible root members for all hierarchies for a single cube.
     * @param cube a cube
     * @throws TM1Exception on TM1 errors
     */
    private void bulkLoadAccessibleRootMembers(TM1Cube cube) throws TM1Exception
    {
        for(TM1Dimension dimension: cube.getDimensions())
        {
           for(TM1Hierarchy hierarchy: dimension.getHierarchies())
           {
               List<TM1Member> roots = loadAccessibleRootMembers(hierarchy, MetadataQuery.EMPTY_PROPERTY_ARRAY);
               hierarchy.setAccessibleRoots(roots);
           }
        }
    }
    
    /**
     * Construct an appropriate set of TM1 members property codes (ODP names).
     * @param customFields a list of names for all custom TM1 attributes/properties.
     * @param dimProps a list of selected dimension property codes (may be null)
     * @return an array of all ODP names
     */
    private String[] buildMemberFields(List<String> customFields, String[] dimProps)
    {
        // A null dimProps is treated as empty. customFields must not be null.
        int propCount = (null == dimProps) ? 0 : dimProps.length;
        // The layout is default fields, then requested property codes, then alias names. For
        // example, 8 defaults, 2 properties and 3 aliases give 13 entries with aliases at indexes
        // 10 to 12. Duplicates are not removed.
        String[] result = new String[DEFAULT_MEMBER_FIELDS.length + propCount + customFields.size()];

        System.arraycopy(DEFAULT_MEMBER_FIELDS, 0, result, 0, DEFAULT_MEMBER_FIELDS.length);
        if (propCount > 0)
        {
            System.arraycopy(dimProps, 0, result, DEFAULT_MEMBER_FIELDS.length, propCount);
        }
        
        int i = DEFAULT_MEMBER_FIELDS.length + propCount;
        
        for (String fieldName : customFields)
        {
            result[i++] = fieldName;
        }
        
        return result;
    }
    
    /**
     * Check whether a property name is a default one.
     * @param propName a property name
     * @return true if the property is a default one
     */
    public static boolean isDefaultField(String propName)
    {
        for (String fieldName : DEFAULT_MEMBER_FIELDS)
        {
            if (fieldName.equals(propName))
            {
                return true;
            }
        }
        return false;
    }
}
