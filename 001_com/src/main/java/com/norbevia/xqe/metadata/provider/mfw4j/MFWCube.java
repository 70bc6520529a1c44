/*
 * Represents one cube in the metadata layer, built over handles from an MFW metadata connection,
 * and lazily works out and caches its name, unique name, dimensions, default measure and owning
 * datasource. Most lookups branch on whether the owning MFWDataSource reports the relational query
 * type. A relational cube takes its dimensions and name from the namespace it was given. Any other
 * cube asks the connection, using the datasource ID or its own handle. Timestamps, suppression and
 * variables are read through MFWDataSource, and the replacement-variable checks ask the OLAP
 * provider that matches the datasource interface.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MFWCube extends MFWMetadata implements ICube {

	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
			MFWCube.class);

	static final long serialVersionUID = 7647274105530911872L;
	protected String name = null;
	protected MFWDataSource datasource = null;
	protected INamespace namespace = null;
	/**
	 * Null until the first getDimensions call, after which it holds an unmodifiable list that is
	 * never replaced; getDimension(int) reads this field directly.
	 */
	protected List<IDimension> dimensions = null; 
	protected DateTimeValue createdDate = null;
	protected IMeasure defaultMeasure = null;
	protected String uniqueName = null;
	
	/**
	 * MFWDataSource.getCube builds relational cubes through this constructor and then calls
	 * setDatasource and setNamespace. The namespace must be set before getName or getDimensions
	 * runs on a relational cube, because both read it without a null check.
	 */
	MFWCube(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) {
		super(mfwConnection, mfwHandle);
	}
	
	public DateTimeValue getCreatedDate() {
		// The model holds no creation date for a cube, so the first call creates a timestamp value
		// and every later call returns that same object.
		if (createdDate == null) {
			createdDate = DataValueFactory.createTimestampValue();
		}
		return createdDate;
	}
	
	public INamespace getNamespace() {
		return namespace;
	}
	
	protected void setNamespace(INamespace mfwNamespace) {
		namespace = mfwNamespace;
	}
	
	public DateTimeValue getUpdatedDate() {
		return getMfwDatasource().getCubeDataUpdatedOn();
	}
	
	public List<IDimension> getDimensions() {
		if ( dimensions == null )
		{
			if ( getDatasource().isRelational() )
			{	
				List<IDimension> tempDimensions = new ArrayList<IDimension>();		
				// Null children and children that are not dimensions are skipped. The namespace's
				// child order is kept, and getDimensionIndex and getDimension(int) depend on that
				// order.
				for(IMetadata childMetaObj : namespace.getChildMetadataObjects())
				{
					if (childMetaObj != null && childMetaObj.getObjectType() == MetadataType.DIMENSION) 
					{
						tempDimensions.add((IDimension)childMetaObj);
					}
				}
				dimensions = Collections.unmodifiableList(tempDimensions);
			}
			else
			{
				String datasourceID = getMfwDatasource().getID();
				// Selects dimension elements at any depth under the project whose dataSourceRef
				// matches this datasource. For example, the ID ds1 gives
				// /project//dimension[dataSourceRef='ds1'].
				String query = "/project//dimension[dataSourceRef='" + datasourceID + "']";
				dimensions = Collections.unmodifiableList(CollectionCast.downcast(getConnection().queryMetadata(query), IMetadata.class, IDimension.class));
			}
		}
		return dimensions;
	}
	
	public int getDimensionCount() 
	{
        int dimensionCount = 0;
        if(getDimensions() != null)
        {
        	dimensionCount = getDimensions().size();
        }
        return dimensionCount;
	}
	
	public IDimension getDimension(String dimensionUniqueName) 
	{
        IDimension dimension = null;
        if (getDimensions() != null) {
            for (Iterator iterator = getDimensions().iterator(); iterator.hasNext();) {
                IDimension dim = (IDimension) iterator.next();
                // Equals is called on the argument, so a null name throws. The first dimension in
                // list order that matches is returned.
                if (dimensionUniqueName.equals(dim.getUniqueName())) {
                    dimension = dim;
                    break;
                }
            }
        }
        return dimension;
	}
	
	public IHierarchy getHierarchy(String hierarchyUniqueName) 
	{
		// Searches dimensions in list order and then each dimension's hierarchies. It returns the
		// first hierarchy whose unique name matches, or null when nothing matches.
		for (IDimension dimension : this.getDimensions()) {
            for(IHierarchy hierarchy : dimension.getHierarchies()) {
                if (hierarchyUniqueName.equals(hierarchy.getUniqueName())) {
                    return hierarchy;
                }
            }
        }

        return null;
	}
	
	public IHierarchy getMeasuresHierarchy() 
	{
        IHierarchy hierarchy = null;
        for (IDimension dimension : this.getDimensions()) {
            if (dimension.isMeasuresDimension()) {
            	// Measure dimensions reached through a shortcut are skipped
            	if ( !((MFWDimension)dimension).isAccessedViaShortcut() )
            	{
            		hierarchy = dimension.getDefaultHierarchy();
                	break;
            	}
            }
        }
        return hierarchy;
	}
	
	public int getDimensionIndex(IDimension dimension) 
	{
		// Matching uses the dimension's equals method, and the result is -1 when the dimension is
		// absent.
		return getDimensions().indexOf(dimension);
	}
	
	public IDimension getDimension(int index) 
	{
		// getDimensionCount calls getDimensions, which fills the field read below. An out-of-range
		// index returns null instead of throwing: with 3 dimensions, index 3 gives null.
		if ( index < 0 || index >= getDimensionCount() )
			return null;
		
		return (IDimension) dimensions.get(index);
	}
	
	public boolean getPropagateNulls() 
	{
		return false;
	}
	
	public void initialize()
	{
		// Nothing to do
	}
	
	public ICatalog getCatalog() 
	{
		return getDatasource().getCatalog();
	}
	
    public DateTimeValue getSchemaUpdatedDate() 
    {
        return getMfwDatasource().getCubeSchemaUpdatedOn();
    }
    
	public IMeasure getDefaultMeasure() 
	{
		// A measure is cached only once one is found. When the cube has no measures hierarchy,
		// every call repeats the search.
		if(null == defaultMeasure) {
			IHierarchy measuresHierarchy = getMeasuresHierarchy();
	        if (measuresHierarchy != null) {
	            defaultMeasure = (IMeasure) measuresHierarchy.getDefaultMember();
	        }
		}
		return defaultMeasure;
	}
	
	public CubeSuppressionTypeEnum getSuppressionType() 
	{
		return getMfwDatasource().getSuppression();
	}
	
	public MetadataType getObjectType() 
	{
		return MetadataType.CUBE;
	}	
	
    public BeanPropertySupport getBeanPropertySupport() 
    {
        return BEAN_PROPERTY_SUPPORT;
    }
    
	public IDatasource getDatasource() 
	{
		return getMfwDatasource();
	}
	
	protected void setDatasource(MFWDataSource mfwDatasource) 
	{
		datasource = mfwDatasource;
	}
	
	public MFWDataSource getMfwDatasource() 
	{
		if (datasource == null) 
		{
			// Converts the parent of this cube's handle into its metadata object. The cast assumes
			// that this parent is the datasource.
			datasource = (MFWDataSource)getConnection().mfwObjectToMetadataObject(getHandle().getParent());
		}
		return datasource;
	}
	
	public List<IVariable> getVariables() 
	{
		return getMfwDatasource().getVariables();
	}
	
	public String getName()
	{
		if (name == null)
		{
			if ( getDatasource().isRelational() )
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

	public String getCaption()
	{
		// The caption field comes from MFWMetadata. When it is unset, it falls back to the name
		// and keeps that value.
		if (caption == null)
		{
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
		if (null == uniqueName) 
		{
			if ( getDatasource().isRelational() )
			{	
				// For relational cubes, the unique name is derived from getName, so it depends on
				// the namespace having been set.
				uniqueName = UniqueNameGenerator.createUniqueName(getName());
			}
			else
			{
				uniqueName = queryValue();
			}
		}
		return uniqueName;
	}
	
	public String toString()
	{
		// MFWDataSource.toString returns its ID, so a datasource ds1 and a cube named C give
		// ds1/C.
		return getDatasource().toString() + "/" + getUniqueName();
	}
	
	public IDimension getMeasureDimension() 
	{
		// Unlike getMeasuresHierarchy, this method returns the first measures dimension even when
		// it is reached through a shortcut.
		List<IDimension> dimension = getDimensions();
		if (dimension == null) {
			return null;
		}
		int dimCnt = dimension.size();
		for (int i=0; i<dimCnt; i++) {
			IDimension dim = (IDimension)dimension.get(i);
			if (dim.isMeasuresDimension()) {
				return dim;
			}
		}
		return null;
	}

	
	public boolean hasSAPReplacementVariable() 
	{
		// The provider is chosen by the datasource's interface string. The execution environment
		// is taken from ExecutionEnvironmentContext and used without a null check.
		IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider( getDatasource().getInterface() );
		
		ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
		MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments ( executionEnvironment.getDataSource(this), executionEnvironment, getDatasource().getConnection().getExpressionLocale());
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider (mdQueryArgs);
		
		return metadataProvider.isReplacementVariableSpecified();
	}
	
	public boolean isReplacementVariableUsed(IDimension dimension) 
	{
		IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider( getDatasource().getInterface() );
		
		ExecutionEnvironment executionEnvironment = ExecutionEnvironmentContext.getExecutionEnvironment();
		MetadataQueryArguments mdQueryArgs = MetadataQueryArguments.buildArguments ( executionEnvironment.getDataSource(this), executionEnvironment, getDatasource().getConnection().getExpressionLocale());
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider (mdQueryArgs);
		
		// Narrows the provider's check to this cube object and the given dimension's unique name.
		MetadataRestriction restrictions =  new MetadataRestriction();
		restrictions.add(RestrictionType.CUBE_OBJECT, this);
		restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName() );
		
		return metadataProvider.isReplacementVariableUsedFor (restrictions);
	}
	

}
