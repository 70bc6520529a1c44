/*
 * Presents one model data source as a cube by exposing its dimensions, hierarchies, measures,
 * names and dates. Most values are computed on first use and kept in fields, and many of them are
 * read through the data source that `getMfwDatasource` finds from this object's handle parent.
 * `getDimensions` builds the dimension list in one of two ways. Relational sources query
 * dimensions under the namespace. Other sources query project dimensions tied to this data source
 * and, for some source types, add two internal virtual dimensions. The replacement-variable checks
 * and `queryDimension` open an OLAP metadata provider for the data source and always release it in
 * a `finally` block.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.virtual.VirtualLevel;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class MFWCube extends MFWMetadata implements ICube 
{
    /**
     * One instance is shared by every cube, because bean property metadata depends only on the
     * class.
     */
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWCube.class);
    static final long serialVersionUID = 7647274105530911872L;
    /**
     * Each of the following fields starts null and is filled on first use by its getter or setter,
     * so a null value means "not loaded yet".
     */
    protected String name = null;
    protected MFWDataSource datasource = null;
    protected MFWNamespace namespace = null;
    protected List<IDimension> dimensions = null;
    protected DateTimeValue createdDate = null;
    protected IMeasure defaultMeasure = null;
    protected String uniqueName = null;

    /**
     * The connection and handles go to the base class; `getHandle()` and `getConnection()` used
     * below come from there.
     */
    MFWCube( MFWMetadataConnection mfwConnection, 
             MFWMultiRequestHandle[] mfwHandle )
    {
        super( mfwConnection, mfwHandle );         
    }

    public DateTimeValue getCreatedDate()
    {
        // Loaded once from the data source and cached, while `getUpdatedDate` below reads the data
        // source again on every call.
        if ( createdDate == null )
        {
            createdDate = getMfwDatasource().getCubeCreatedOn();
        }
        return createdDate;
    }

    public INamespace getNamespace()
    {
        return this.namespace;
    }

    protected void setNamespace( MFWNamespace mfwNamespace )
    {
        this.namespace = mfwNamespace;
    }

    public DateTimeValue getUpdatedDate()
    {
        return getMfwDatasource().getCubeDataUpdatedOn();
    }

    public List<IDimension> getDimensions()
    {
        // The list is built once and then reused, and `queryDimension` may later replace it with a
        // longer copy.
        if ( dimensions == null )
        {
            List<IDimension> dims = null;
            ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
            IModelDataSource modelDS = getModelDataSource();
            IDataSource ds = executionEnvironment.getOrAddDataSource( modelDS );

            IDataProvider provider = ProviderManager.getInstance().getProvider( ds.getType() );
            // Capabilities are resolved only for real data sources, and this happens before the
            // type test below, which reads a capability for some types.
            if( modelDS.isDummy() == false ) {

            	// Resolve data source capabilities against the current content locale.
            	Locale locale = modelDS.getConnection().getContentLocale();
            	provider.resolveDataSourceCapabilities( executionEnvironment, ds, locale );
            }


            MFWDimension virtual = null;
            MFWDimension virtual2 = null;
            // The two virtual dimensions are built only for these data source types, and only for
            // the "TM" and "TMR" types when the "v5.useLocalOLAP" capability is supported.
            if( ds.getType().equals("BW") ||
                 ds.getType().equals("EB") ||
                 ds.getType().equals("RO") ||
                 (( ds.getType().equals("TM") ||
                 ds.getType().equals("TMR")) &&
                 ds.getCapabilities().isSupported("v5.useLocalOLAP"))) {
                
                virtual = buildVirtualDimension("XQE_VD1", ds); 
                virtual2 = buildVirtualDimension("XQE_VD2", ds); 
            }
            // On the relational path the virtual dimensions built above are not added, and
            // `namespace` must already have been set through `setNamespace`, because its handle
            // scopes the query.
            if ( getModelDataSource().isRelational() )
            {
                String query = "//dimension";
                dims = Collections.unmodifiableList( CollectionCast.downcast( getConnection().queryMetadata( namespace.getHandle(),
                                                                                                            query ), 
                                                                                                            IMetadata.class, 
                                                                                                            IDimension.class ));
            }

            else {
                String datasourceID = getMfwDatasource().getID();
                // `xPathLiteral` quotes the data source ID, so an ID that contains quote
                // characters still forms a valid predicate.
                String query = "/project//dimension[dataSourceRef=" + 
                            XMLUtils.xPathLiteral(datasourceID) + "]";

                List<IMetadata> dimMeta = getConnection().queryMetadata( query );
                if(virtual != null)
                {
                    dimMeta.add(virtual);
                    dimMeta.add(virtual2);
                }                
                // Both paths return an unmodifiable list, so callers cannot change the cached
                // dimensions.
                dims = Collections.unmodifiableList( CollectionCast.downcast( dimMeta, IMetadata.class, IDimension.class ));
            }
            dimensions = dims;
        }
        return dimensions;
    }
    
    /**
     * Builds an internal dimension with unique name "[" + dimName + "]". It has one hierarchy,
     * which is also its default, and that hierarchy has one level named "VL". For example,
     * "XQE_VD1" gives the unique name "[XQE_VD1]".
     */
    private MFWDimension buildVirtualDimension(String dimName, IDataSource ds)
    {
        DimensionRecord record = new DimensionRecord();
        record.setUniqueName("[" + dimName + "]");
        record.setName(dimName);
        MFWVirtualDimension virtualDimension = new MFWVirtualDimension(this, record); 
        virtualDimension.dimensionType = DimensionTypeEnum.INTERNAL;
        virtualDimension.defaultHierarchyExistInModel = false;
        MFWVirtualHierarchy virtualHierarchy = new MFWVirtualHierarchy(virtualDimension, dimName);
        // For type "RO" the hierarchy's unique name is written twice with a dot between, so a name
        // U becomes "U.U".
        if(ds.getType().equals("RO"))
        {
            virtualHierarchy.uniqueName = virtualHierarchy.uniqueName + "." + virtualHierarchy.uniqueName;
        }
        
        virtualDimension.defaultHierarchy = virtualHierarchy;
        virtualDimension.hierarchies = new ArrayList<>();
        virtualDimension.hierarchies.add(virtualHierarchy);     

         VirtualLevel virtualLevel = 
              new VirtualLevel("VL", virtualHierarchy);
         virtualHierarchy.levels = new ArrayList<>();
         virtualHierarchy.levels.add(virtualLevel);
         
         return virtualDimension;
    }

    /**
     * Returns 0 when no list is available, and calling it also loads the cached list that
     * `getDimension(int)` reads.
     */
    public int getDimensionCount()
    {
        int dimensionCount = 0;
        if ( getDimensions() != null )
        {
            dimensionCount = getDimensions().size();
        }
        return dimensionCount;
    }

    /**
     * A linear scan that returns the first dimension whose unique name matches exactly, or null
     * when none matches. A null argument fails at `equals`.
     */
    public IDimension getDimension( String dimensionUniqueName )
    {
        IDimension dimension = null;
        if ( getDimensions() != null )
        {
            Iterator iterator = getDimensions().iterator();
            while ( iterator.hasNext() )
            {
                IDimension dim = (IDimension)iterator.next();
                if ( dimensionUniqueName.equals(dim.getUniqueName()) ) {
                     dimension = dim;
                     break;
                }
            }
        }	
        
        return dimension;
    }
    
	/**
	 * Searches every hierarchy of every dimension, in list order, and returns the first exact
	 * match on unique name, or null.
	 */
	public IHierarchy getHierarchy(String hierarchyUniqueName) {
		for(IDimension dimension : getDimensions())
		{
			for(IHierarchy hierarchy : dimension.getHierarchies())
			{
				if(hierarchyUniqueName.equals(hierarchy.getUniqueName())) 
					return hierarchy;
			}
		}
		return null;
	}

	/**
	 * Skips measures dimensions reached through a shortcut, and it casts each measures dimension
	 * to `MFWDimension`, so that list must hold only `MFWDimension` objects.
	 */
	public IHierarchy getMeasuresHierarchy() {
		IHierarchy hierarchy = null;
		for(IDimension dimension : getDimensions())
		{
			if (dimension.isMeasuresDimension() && !((MFWDimension)dimension).isAccessedViaShortcut())
			{
				hierarchy = dimension.getDefaultHierarchy();
				break;
			}
		}
		return hierarchy;
	}

    public int getDimensionIndex( IDimension dimension )
    {
        return getDimensions().indexOf( dimension );
    }
    /**
     * `getDimensionCount` runs before the `dimensions` field is read, so the field is loaded by
     * the time of the read. For example, with 3 dimensions, indexes 0 to 2 return a dimension and
     * 3 or -1 return null.
     */
    public IDimension getDimension( int index )
    {
        if ( (index >= 0) && (index < getDimensionCount()) )
        {
            return dimensions.get( index );
        }
        return null;
    }

    /**
     * Always false, whatever the data source.
     */
    public boolean getPropagateNulls()
    {
        return false;
    }

    public void initialize()
    {
        //Nothing to do for mfwCube
    }

    public ICatalog getCatalog()
    {
        return getModelDataSource().getCatalog();
    }

    public DateTimeValue getSchemaUpdatedDate()
    {
        return getMfwDatasource().getCubeSchemaUpdatedOn();
    }

    public String getCubeCurrentPeriod()
    {
        return getMfwDatasource().getCubeCurrentPeriod();
    }

    public IMeasure getDefaultMeasure()
    {
        // When no measures hierarchy exists nothing is cached, so the lookup runs again on the
        // next call. The default member must be an `IMeasure`, or the cast fails.
        if ( null == defaultMeasure )
        {
            IHierarchy measuresHierarchy = getMeasuresHierarchy();
            if ( measuresHierarchy != null )
            {
                defaultMeasure = (IMeasure)measuresHierarchy.getDefaultMember();            
            }
        }
        return defaultMeasure;
    }

    public CubeSuppressionTypeEnum getSuppressionType()
    {
        return getMfwDatasource().getSuppression();
    }

    @Override
	public final MetadataType getObjectType()
    {
        return MetadataType.CUBE;
    }

    @Override
	public BeanPropertySupport getBeanPropertySupport()
    {
        return BEAN_PROPERTY_SUPPORT;
    }

    public IModelDataSource getModelDataSource()
    {
        return getMfwDatasource();
    }

    protected void setDatasource( MFWDataSource mfwDatasource )
    {
        this.datasource = mfwDatasource;
    }

    public MFWDataSource getMfwDatasource()
    {
        // Resolved from the parent of this cube's handle unless `setDatasource` has already
        // supplied it.
        if ( datasource == null )
        {
            datasource = (MFWDataSource) getConnection().mfwObjectToMetadataObject( getHandle().getParent() );            
        }
        return datasource;
    }

    @Override
    public List<IVariable> getVariables()
    {
        return getMfwDatasource().getVariables();
    }

    public String getName()
    {
        // Relational cubes take their name from the namespace. Other cubes read it with
        // `queryValue`, the same call that gives the unique name below.
        if ( name == null )
        {
            if ( getModelDataSource().isRelational() )
            {
                name = getNamespace().getName();
            }
            else        
            {
                name = queryValue();
            }
        }
        return name;
    }

    @Override
    public String getCaption() {
    	// Falls back to the name when no caption was set, and keeps that value for later calls.
    	if(caption==null) {
    		caption = getName();
    	}
    	return caption;
    }
    
    public String getUniqueID() 
    { 
    	return null; 
    }

    public String getUniqueName()
    {
        if ( null == uniqueName )
        {
            // For relational cubes the unique name is generated from `getName()`, so the namespace
            // must be set before this runs.
            if ( getModelDataSource().isRelational() )
            {
                uniqueName = UniqueNameGenerator.createUniqueName( getName() ); 
            }
            else        
            {
               uniqueName = queryValue();
            }
        }
        return uniqueName;
    }

    @Override
    public String toString()
    {
        // Gives the data source text, a '/', and then the unique name.
        return getModelDataSource().toString() + '/' + getUniqueName();
	}

	/**
	 * Unlike `getMeasuresHierarchy`, this returns the first measures dimension even when it is
	 * reached through a shortcut.
	 */
	public IDimension getMeasureDimension() {
		List<IDimension> dimension = this.getDimensions();
		if ( dimension == null )
		{
			return null;
		}
		
		int dimCnt = dimension.size();
		
		for(int i = 0; i < dimCnt; i++)
		{
			IDimension dim = dimension.get(i);
			if ( dim.isMeasuresDimension() )
			{
				return dim;
			}
		}

		return null;		
	}
	
	private static final String CLOSING_SQ_BRACKET = "]";
		
	/**
	 * Builds metadata arguments from the shared execution environment and the connection's
	 * expression locale. It asks the provider whether a replacement variable is specified, then
	 * releases the provider even if the query throws.
	 */
	public boolean hasSAPReplacementVariable() {
		IModelDataSource modelDS = getModelDataSource();
        IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider( modelDS.getInterface() );
		ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();			
		MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments( executionEnvironment.getOrAddDataSource( modelDS ), executionEnvironment, getConnection().getExpressionLocale() );
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider( mdQueryArgs ); 
		try
		{
			return metadataProvider.isReplacementVariableSpecified();
		}
		finally
		{
			metadataProvider.release();
		}
	}
	
	public boolean isReplacementVariableUsed(IDimension dimension) {
		IModelDataSource modelDS = getModelDataSource();
		final IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider( modelDS.getInterface() );
		ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();			
		MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments( executionEnvironment.getOrAddDataSource( modelDS ), executionEnvironment, getConnection().getExpressionLocale() );
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider( mdQueryArgs ); 
		// Restricts the check to this cube object and the given dimension's unique name.
		MetadataRestriction restrictions = new MetadataRestriction(); 
		try
		{
			restrictions.add( RestrictionType.CUBE_OBJECT, this );
			restrictions.add( RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName() );
			return metadataProvider.isReplacementVariableUsedFor(restrictions);
		}
		finally
		{
			metadataProvider.release();
		}
	}

   /**
    * Asks the OLAP provider for one dimension by unique name, limited to this cube and, when there
    * is one, to its catalog. Anything other than exactly one record is treated as an internal
    * error.
    */
   public IDimension queryDimension( String dimensionUName )
    {
       IModelDataSource modelDS = getModelDataSource();
       IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider( modelDS.getInterface() );
	   ExecutionEnvironment executionEnvironment = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();			
	   IDataSource ds = executionEnvironment.getOrAddDataSource( modelDS );
	   MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments( ds, executionEnvironment, modelDS.getConnection().getExpressionLocale() );
	   IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider( mdQueryArgs );              
	   MetadataRestriction restrictions = new MetadataRestriction();
	   if ( getModelDataSource().getCatalog() != null )
       {
           restrictions.add( RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName() );
       }
       restrictions.add( RestrictionType.CUBE, getUniqueName() );
       restrictions.add( RestrictionType.DIMENSION_UNIQUE_NAME, dimensionUName );
       List<DimensionRecord> records = null;
       try
       {
           records = metadataProvider.getDimensions( restrictions );
           if( records == null || records.size() != 1) {
              getConnection().throwInternalError( "Querying a dimension of a cube" 
                              + this.getUniqueName()
                              + " returned empty result.");
           }
           MFWVirtualDimension vDim = new MFWVirtualDimension(this, records.get(0)); 
           // For type "BW" the new dimension is added to the cached list only if that list is
           // already loaded and does not already contain it. The check uses the dimension's
           // `equals`. The list is copied, the dimension is appended, and the copy is wrapped
           // again as unmodifiable. If nothing is loaded yet, the dimension is returned but not
           // added.
           if(dimensions != null && 
               ds.getType().equals("BW") &&
               ! dimensions.contains(vDim))
           {
               List<IDimension> dims = new ArrayList<IDimension>();
               dims.addAll(dimensions);
               dims.add(vDim);
               dimensions = Collections.unmodifiableList(dims);
           }
           return vDim;
       }
       finally
       {
           // The provider is released whether the query returns, fails, or raises the internal
           // error.
           metadataProvider.release();
       }

    }

    /**
     * A DMR data source wins first. Otherwise the interface string is tested against each
     * classification predicate in order, and the first match decides the type.
     */
    public CubeTypeEnum getType()
    {
        MFWDataSource dataSource = getMfwDatasource();
        if( dataSource.isDMR() ) {
            return CubeTypeEnum.DMR;
        }
        else {
            String dsInterface = getModelDataSource().getInterface();
            if( DataSourceTypeEnum.isEssbase( dsInterface )) {
                return CubeTypeEnum.ESSBASE;
            }
            else if( DataSourceTypeEnum.isMicrosoft( dsInterface )) {
                return CubeTypeEnum.MICROSOFT;
            }
            else if( DataSourceTypeEnum.isPowerCube( dsInterface )) {
                return CubeTypeEnum.POWERCUBE;
            }
            else if( DataSourceTypeEnum.isSAPBW( dsInterface )) {
                return CubeTypeEnum.SAP;
            }
            else if( DataSourceTypeEnum.isROLAP( dsInterface )) {
                return CubeTypeEnum.ROLAP;
            }
            else if( DataSourceTypeEnum.isTM1( dsInterface ))
            {
                return CubeTypeEnum.TM1;
            }
            else if( DataSourceTypeEnum.isTMR( dsInterface ))
            {
                return CubeTypeEnum.TMR;
            }
        }

        // Reached only when the interface matches none of the predicates above.
        throw new UnsupportedOperationException();
    }
}
