/*
 * Represents a datasource node of the MFW model. Each setting is read from the model through
 * queryValue or queryHandles on its first request and then cached. The query type decides how the
 * cube is found. A relational source builds one MFWCube over the root namespace when the gateway
 * holds objects of a given type. Any other source converts its first cube handle. getInterface
 * prefers the connection string of the request's single content-manager connection and otherwise
 * uses the model value. getMetadataProperties gathers most settings into one map, so calling it
 * performs every lookup.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.bibushandler.content.CMConnection;
import com.norbevia.xqe.bibushandler.content.CMDataSource;
import com.norbevia.xqe.bibushandler.content.CMEntity;
import com.norbevia.xqe.bibushandler.content.CMEntityPool;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDatasource;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class MFWDataSource extends MFWMetadata implements IDatasource 
{

static final long serialVersionUID = 7647274105530911872L;
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWDataSource.class);
	protected String name = null;
	protected List<ICube> cubes = null;
	protected ICube cube = null;
	protected List<IVariable> variables = null;
	private String queryType = null;
	private IAlias alias = null;
	private String interfaceType = null;
	private String cmDatasource = null;
	private String schema = null;
	private String connectionString = null;
	/**
	 * A relative path that getVariables uses to select the nested property nodes of one named
	 * property under this datasource.
	 */
	private static final String QUERY_VARIABLES = "/property[name='SAP BW Variables']/property";
	private ICatalog catalog = null;
	/**
	 * Null until getMetadataProperties builds it, and unmodifiable after that.
	 */
	Map<String, Object> metadataProperties;
	
	private String queryProcessing = null;
	private String rollupProcessing = null;
	private String limitedLocalScope = null;
	private DateTimeValue cubeDataUpdatedOn = null;
	private DateTimeValue cubeSchemaUpdatedOn = null;
	private Boolean cubeIsOptimized = null;
	private String cubeDefaultMeasure = null;
	private ICube.CubeSuppressionTypeEnum suppression = null;
    private Boolean attributeDimensionsAsProperties = null;
    private String id = null;

	MFWDataSource(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle) 
	{
		super(mfwConnection, mfwHandle);
	}
	
	public List<ICube> getCubes() 
	{
		// When getCube returns null, the field stays null and null is returned, so each call tries
		// again.
		if ( cubes == null && getCube() != null  )
		{
			ArrayList<ICube> datasourceCubes = new ArrayList<ICube>();
			datasourceCubes.add( getCube() );
			
			cubes = Collections.unmodifiableList(datasourceCubes);
		}
		return cubes;
	}
	
	private boolean containsMultidimensionalObjects(IMetadata namespace)
	{
		MFWNodeHandle hDims[];
		// Looks up objects of one model type across the whole gateway and reports whether at least
		// one exists.
		hDims = this.getConnection().getGateway().getGatewayImpl().lookupObjectsByType((short) 232);
		if(hDims.length > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Synchronized so that concurrent callers build only one cube object; the other lazy getters
	 * in this class are not synchronized.
	 */
	public synchronized ICube getCube() 
	{
		if ( cube == null )
		{
			if ( isRelational() )
			{	
				INamespace rootNameSpace = getConnection().getRootNamespace();
				
				if(containsMultidimensionalObjects(rootNameSpace)){
				
					// The synthesized cube reuses the root namespace's handles as its own.
					MFWCube mfwCube = new MFWCube(getConnection(), ((MFWNamespace)rootNameSpace).getHandles());
					// Both setters run before the cube is published, because the relational
					// getName and getDimensions of MFWCube read the namespace.
					mfwCube.setDatasource (this);
					mfwCube.setNamespace (rootNameSpace);
					cube = mfwCube;
				}
			}
			else
			{
				MFWMultiRequestHandle[] handles = queryHandles(MFWModelRes.getInstance().RID_cube, new short[0]);
				if (handles != null && handles.length > 0) 
				{
					// When several cube handles are returned, only the first becomes this
					// datasource's cube.
					cube = (ICube)getConnection().mfwObjectToMetadataObject(handles[0]);
				}
			}
		}
		return cube;
	}
	
	public String getQueryType() 
	{
		if (queryType == null)
		{
			queryType = queryValue(MFWModelRes.getInstance().RID_queryType, new short[0]);
		}
		return queryType;
	}
	
	public boolean isMultidimensional() 
	{
		// Requires an exact, case-sensitive match, and a null query type throws here. A value
		// other than multidimensional or relational makes both checks false.
		return getQueryType().equals("multidimensional");		
	}
	
	public boolean isRelational() 
	{
		return getQueryType().equals("relational");		
	}
	
	public boolean isDummy() 
	{
		return false;		
	}

	public String getInterface() 
	{
		if (interfaceType == null) 
		{	
			try
			{
				// Any exception in these steps discards the result, and the finally block then
				// falls back to the model value.
				ExecutionEnvironment env = ExecutionEnvironmentContext.getExecutionEnvironment();
	
				Element biBusHeader = env.getRequestEnvironment().getBibusHeader();
	
				CMEntity entry = CMEntityPool.instance().get(
						env.getRequestEnvironment().getCAMPassport());
	
				CMDataSource ds = entry.getDataSource(this.getCMDataSource());
				
				// The interface is taken from the connection string only when there is exactly one connection
				Collection<CMConnection> conns = ds.getConnections(biBusHeader);
				
				// With zero connections or with several, interfaceType stays null here and the
				// model value is used.
				if (conns.size() == 1) 
				{
					String cs = conns.iterator().next().getConnectionString();
					interfaceType = DataSourceTypeEnum.getInterfaceTypeFromConnectionString(cs);
				}
			}
			catch (Exception e)
			{
				interfaceType = null;
			}
			finally
			{
				// Runs after either success or the catch. If the model value is also null, the
				// field stays null and the whole lookup repeats on the next call.
				if (interfaceType == null)
					interfaceType = queryValue(MFWModelRes.getInstance().RID_interface, new short[0]);
			}
		}
		return interfaceType;		
	}

	public String getCMDataSource() 
	{
		if (cmDatasource == null) 
		{
			cmDatasource = queryValue(MFWModelRes.getInstance().RID_cmDataSource, new short[0]);
		}
		
		return cmDatasource;		
	}
	
	public void setCMDataSource(String dataSourceVal) 
	{
		cmDatasource = dataSourceVal;		
	}
	
	public String getConnectionString() 
	{
		if (connectionString == null) 
		{
			connectionString = queryValue(MFWModelRes.getInstance().RID_connectionString, new short[0]);
		}
		return connectionString;		
	}

	public String getSchema() 
	{
		if (schema == null) 
		{
			schema = queryValue(MFWModelRes.getInstance().RID_schema, new short[0]);
		}
		return schema;		
	}

	public ICatalog getCatalog() 
	{
		if (catalog == null) 
		{
			MFWMultiRequestHandle[] handles = queryHandles(MFWModelRes.getInstance().RID_catalog, new short[0]);
			if (handles != null && handles.length > 0) 
			{
				// The catalog is built directly from the handles rather than through
				// mfwObjectToMetadataObject.
				catalog = new MFWCatalog(getConnection(), handles);
			}
		}
		return catalog;		
	}
	
	public IAlias getAlias() 
	{
		if (alias == null) 
		{
			String aliasTableMapRef = queryValue(MFWModelRes.getInstance().RID_aliasTableMapRef, new short[0]);
			// When the datasource has no alias table reference, every dimension's reference in the
			// project is gathered into one composite MFWAlias. Otherwise, the single reference is
			// bound.
			if ( aliasTableMapRef == null )
			{
				String query = "/project//dimension/aliasTableMapRef";
				MFWMultiRequestHandle[] handles = getConnection().queryHandles(query);
				
				List<IAlias> aliasTables = new ArrayList<IAlias> (handles.length);
				
				for ( MFWMultiRequestHandle handleAlias : handles )
				{
					aliasTableMapRef = getConnection().queryValue(handleAlias);				
				
					// Each reference is bound separately, and repeated references are not merged.
					aliasTables.add( (IAlias)getConnection().bindMetadataReference(aliasTableMapRef) );
				}
				
				alias = new MFWAlias(getConnection(), aliasTables);
			}
			else
			{
				alias = (IAlias)getConnection().bindMetadataReference(aliasTableMapRef);
			}
		}
		
		return alias;		
	}

	public Map<String, Object> getMetadataProperties()
	{
		if (metadataProperties == null)
		{
			Map<String, Object> properties = new HashMap<String, Object>();
			
			// Each getter may query the model, and null results are left out of the map. The cube
			// and catalog are stored as their unique names.
			if (this.getName() != null )
				properties.put("name", this.getName());
			
			if (this.getCube() != null && this.getCube().getUniqueName() != null )
				properties.put("cube", this.getCube().getUniqueName());

			if (this.getQueryType() != null )
				properties.put("queryType", this.getQueryType());

			if (this.getInterface() != null )
				properties.put("interface", this.getInterface());
			
			if (this.getCMDataSource() != null )
				properties.put("cmDataSource", this.getCMDataSource());

			if (this.getSchema() != null )
				properties.put("schema", this.getSchema());

			if (this.getCatalog() != null )
				properties.put("catalog", this.getCatalog().getUniqueName());

			if (this.getConnectionString() != null )
				properties.put("connectionString", this.getConnectionString());
			
			// This entry appears only when SAP attributes are shown as dimensions, which is also
			// the result when the setting is missing.
			if ( !getAttributeDimensionsAsProperties())
				properties.put("attribute", "dimension");

			metadataProperties = Collections.unmodifiableMap(properties);
		}

		return metadataProperties;	
	}
	
	public MetadataType getObjectType() 
	{
		return MetadataType.DATASOURCE;
	}
	
    public BeanPropertySupport getBeanPropertySupport() 
    {
        return BEAN_PROPERTY_SUPPORT;
    }
    
	public List<IVariable> getVariables() 
	{
		if ( variables == null )
		{
			MFWMultiRequestHandle[] mfwVariables = queryHandles(QUERY_VARIABLES);

			// Converts the variable handles into metadata objects and downcasts each of them to
			// IVariable.
			List<IVariable> vars = Collections.unmodifiableList(CollectionCast.downcast(getConnection().mfwObjectsToMetadataObjects(mfwVariables), IMetadata.class, IVariable.class));

			variables = vars;
		}
		return variables;
	}
	
	public String toString() 
	{
		// Returns the ID, which MFWCube.toString uses as its prefix.
		return getID();
	}
	
	public String getName() 
	{
		if (name == null) 
		{
			name = queryValue(MFWModelRes.getInstance().RID_name, new short[0]);
		}
		return name;
	}
	
	/**
	 * Retrieves the 'Query Processing' setting of the data source
	 * @return String value of the 'Query Processing' setting
	 */
	String getQueryProcessing()
	{
		if (queryProcessing == null)
		{
			queryProcessing = queryValue(MFWModelRes.getInstance().RID_queryProcessing, new short[0]);
		}
		return queryProcessing;
	}

	/**
	 * Retrieves the 'Rollup Processing' setting of the data source
	 * @return String value of the 'Rollup Processing' setting
	 */
	String getRollupProcessing()
	{
		if (rollupProcessing == null)
		{
			rollupProcessing = queryValue(MFWModelRes.getInstance().RID_rollupProcessing, new short[0]);
		}
		return rollupProcessing;
	}

	/**
	 * Retrieves the 'Limited Local Scope' setting of the data source
	 * @return String value of the 'Limited Local Scope' setting
	 */
	String getLimitedLocalScope()
	{
		if (limitedLocalScope == null)
		{
			limitedLocalScope = queryValue(MFWModelRes.getInstance().RID_limitedLocalScope, new short[0]);
		}
		return limitedLocalScope;
	}

	/**
	 * Retrieves last time data was updated on cube
	 * @return DateTimeValue for cube data update
	 */
	DateTimeValue getCubeDataUpdatedOn()
	{
		if (cubeDataUpdatedOn == null)
		{
			String dateTime = queryValue(MFWModelRes.getInstance().RID_cubeDataUpdatedOn, new short[0]);
			// A missing timestamp is not cached, so the model is queried again on the next call.
			// The text is parsed by DateTimeValue.set.
			if (dateTime != null)
			{
				DateTimeValue tempCubeDataUpdatedOn = DataValueFactory.createTimestampValue();
				tempCubeDataUpdatedOn.set(dateTime);
				cubeDataUpdatedOn = tempCubeDataUpdatedOn;
			}
		}
		return cubeDataUpdatedOn;
	}

	/**
	 * Retrieves last time schema was updated on cube
	 * @return DateTimeValue for cube schema update
	 */
	DateTimeValue getCubeSchemaUpdatedOn()
	{
		if (cubeSchemaUpdatedOn == null)
		{
			String dateTime = queryValue(MFWModelRes.getInstance().RID_cubeSchemaUpdatedOn, new short[0]);
			if (dateTime != null)
			{
				DateTimeValue tempCubeSchemaUpdatedOn = DataValueFactory.createTimestampValue();
				tempCubeSchemaUpdatedOn.set(dateTime);
				cubeSchemaUpdatedOn = tempCubeSchemaUpdatedOn;
			}
		}
		return cubeSchemaUpdatedOn;
	}

	/**
	 * Retrieves cube is optimized boolean
	 * @return true if cube is optimized; false otherwise
	 */
	boolean getCubeIsOptimized()
	{
		if (cubeIsOptimized == null)
		{
			// The setting is cached as a Boolean, and any text other than exactly "true" gives
			// false.
			cubeIsOptimized = queryValue(MFWModelRes.getInstance().RID_cubeIsOptimized, new short[0]).equals("true");
		}
		return cubeIsOptimized;
	}

	/**
	 * Retrieves cube default measure
	 * @return default measure on cube
	 */
	String getCubeDefaultMeasure()
	{
		if (cubeDefaultMeasure == null)
		{
			cubeDefaultMeasure = queryValue(MFWModelRes.getInstance().RID_cubeDefaultMeasure, new short[0]);
		}
		return cubeDefaultMeasure;
	}

	/**
	 * Retrieves cube suppression type
	 * @return suppression type of cube
	 */
	ICube.CubeSuppressionTypeEnum getSuppression()
	{
		if (suppression == null)
		{
			// MFWConstant converts the raw model text into the cube suppression enum.
			suppression = MFWConstant.convertSuppressionType(queryValue(MFWModelRes.getInstance().RID_suppression, new short[0]));
		}
		return suppression;
	}

	/**
	 * Indicates whether or not the default is to
	 * show the SAP Attributes as dimensions (false), or properties (true)
	 */
	boolean getAttributeDimensionsAsProperties()
	{
		if ( attributeDimensionsAsProperties == null )
		{
			// A missing value gives false. Only the exact text "true" means
			// properties.
			attributeDimensionsAsProperties = "true".equals(queryValue(MFWConstant.RID_ATTRIBUTEDIMENSIONSASPROPERTIES, new short[0]));
		}
		return attributeDimensionsAsProperties.booleanValue();
	}

    public String getV5UniqueName() 
    {
        // Returns the same value as getID.
        return this.getID();
    }

    public String getID() 
    {
        if (id == null) 
        {
            id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
        }
        return id;
    }	
	
}
