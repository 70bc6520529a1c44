/*
 * Exposes one model data source as lazily read metadata: each getter asks the model once through
 * queryValue or queryHandles with a resource ID and stores the answer in a field that later calls
 * return. getCube depends on getQueryType: relational sources wrap the root namespace as a cube
 * only when the gateway holds objects of type 232, and other sources take the first cube handle
 * the model returns. getInterface prefers the type derived from the content manager connection and
 * falls back to the model value. getMetadataProperties gathers many of these getters into one
 * read-only map, built on its first call.
 */
package com.norbevia.xqemfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMConnection;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.metadata.IAlias;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

class MFWDataSource extends MFWMetadata implements IModelDataSource {

    static final long serialVersionUID = 7647274105530911872L;

	/**
	 * One BeanPropertySupport is built for the class and shared by every instance;
	 * getBeanPropertySupport returns it.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWDataSource.class);
	
	protected String name = null;
	protected List<ICube> cubes = null;
	protected ICube cube = null;
	protected List<IVariable> variables = null;
	private String queryType = null;
	private IAlias alias = null;
	private String interfaceType = null;
	private String interfaceTypeFromModel = null;
	private String cmDatasource = null;
	private String schema = null;
	private String connectionString = null;
	/**
	 * Path passed to queryHandles in getVariables; it selects the child properties of the property
	 * named 'SAP BW Variables'.
	 */
	private static final String QUERY_VARIABLES = "/property[name='SAP BW Variables']/property";
	private ICatalog catalog = null;
	/**
	 * Built once by getMetadataProperties and then held as an unmodifiable map.
	 */
	Map<String, Object> metadataProperties;
	private String queryProcessing = null;
	private String rollupProcessing = null;
	private String limitedLocalScope = null;
	private DateTimeValue cubeDataUpdatedOn = null;
	private DateTimeValue cubeSchemaUpdatedOn = null;
	private String cubeCurrentPeriod = null;
	private Boolean cubeIsOptimized = null;
	private String cubeDefaultMeasure = null;
	private ICube.CubeSuppressionTypeEnum suppression = null;
	private Boolean attributeDimensionsAsProperties = null;
	private String id = null;
	private String transactionAccessMode = null;	
	private String transactionStatementMode = null;
	private String nullValueSorting = null;
	/**
	 * Set once getInterface has resolved interfaceType, so a null result is remembered too and
	 * neither the content manager nor the model is asked again.
	 */
	private boolean interfaceRead;
    /**
     * Maps the suppression text read from the model to its enum value; text that is not one of
     * these four keys, or a null read, makes getSuppression return null.
     */
    private static final Map<String, ICube.CubeSuppressionTypeEnum> SUPPRESSION_TYPE_MAP = 
            Collections.unmodifiableMap(new HashMap<String, ICube.CubeSuppressionTypeEnum>() {
		{
			put("none", ICube.CubeSuppressionTypeEnum.NONE);
			put("null", ICube.CubeSuppressionTypeEnum.NULL);
			put("zero", ICube.CubeSuppressionTypeEnum.ZERO);
			put("nullAndZero", ICube.CubeSuppressionTypeEnum.NULL_AND_ZERO);
		}
	});
	/**
	 * Marks that queryCube has run, so a data source without a cube does not query the model again
	 * on each getCube call.
	 */
	private boolean cubeInitialized = false;
	private DateTimeValue cubeCreatedOn;

	MFWDataSource(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle mfwHandle[]) {
		super(mfwConnection, mfwHandle);
	}
	
	/**
	 * On the first call that finds a cube, wraps it in an unmodifiable one-element list; with no
	 * cube, cubes stays null, so null is returned and the check runs again next time.
	 */
	public List<ICube> getCubes() {
		if (cubes == null) {
			if (getCube() != null) {
				ArrayList<ICube> datasourceCubes = new ArrayList<ICube>();
				datasourceCubes.add(getCube());
				cubes = Collections.unmodifiableList(datasourceCubes);
			}
		}
		return cubes;
	}

	/**
	 * The namespace argument is not read; the result comes from a gateway lookup of every object
	 * of type 232, true when at least one exists.
	 */
	private boolean containsMultidimensionalObjects(IMetadata namespace) {
		// Does the model have multidimensional dimension objects (object type 232)
		MFWNodeHandle[] hDims = getConnection().getGateway().getGatewayImpl().lookupObjectsByType((short) 232);
		return (hDims.length > 0);
	}

	/**
	 * A null cube with cubeInitialized already true means the lookup ran and found nothing, so
	 * null is returned without another query. The checks are not synchronized, so two threads can
	 * both run queryCube; setCube keeps whichever result is stored first.
	 */
	public ICube getCube() {
		if (cube == null) {
			if (!cubeInitialized) {
				queryCube();
				cubeInitialized = true;
			}
		}
		return cube;
	}

	private void queryCube() {
		ICube modelCube = null;
		// Relational sources build their cube from the root namespace; any other query type,
		// including multidimensional, reads a cube reference from the model.
		if (isRelational()) {
			// Get the data source root namespace
			INamespace rootNameSpace = getConnection().getRootNamespace();
			if (containsMultidimensionalObjects(rootNameSpace)) {
				// Package the root namespace with namespace
				MFWCube mfwCube = new MFWCube(getConnection(), ((MFWNamespace)rootNameSpace).getHandles());
				mfwCube.setDatasource(this);
				mfwCube.setNamespace((MFWNamespace) rootNameSpace);
				modelCube = mfwCube;
			}
		} else {
			// The name of the cube is specified in the datasource. Need to query this from
			// the MetaModel separately since namespace is not specified for class cube
			// Note: When query the model the express the value as short[]{} to enforce the
			// type properly. Otherwise, Java will interpret this as null.
			MFWMultiRequestHandle[] handles = queryHandles(MFWModelRes.getInstance().RID_cube, new short[]{});

			// Generate the IMetadata object for the first cube
			if (handles != null && handles.length > 0) {
				// Only the first handle is turned into metadata; any further cube handles are not
				// used.
				modelCube = (ICube)getConnection().mfwObjectToMetadataObject(handles[0]);
			}
		}
		// modelCube is null when no cube applies; getCube still marks the lookup as done
		// afterwards.
		setCube(modelCube);
	}

	/**
	 * Synchronized, and it assigns only while cube is still null, so the first stored result wins
	 * and later calls cannot replace it.
	 */
	private synchronized void setCube(ICube modelCube) {
		if (cube == null) {
			cube = modelCube;
		}
	}
	
	/**
	 * Like the other string getters here, a null answer is not cached, so the model is queried
	 * again on each call until it returns a value.
	 */
	public String getQueryType() {
		if (queryType == null) {
			queryType = queryValue(MFWModelRes.getInstance().RID_queryType, new short[]{});
		}
		return queryType;
	}
	
	public boolean isMultidimensional() {
		// Both checks compare the raw query type text; any other text makes isMultidimensional and
		// isRelational both return false.
		return getQueryType().equals("multidimensional");
	}

	public boolean isRelational() {
		return getQueryType().equals("relational");
	}

	public boolean isDummy() {
		// No dummy data source support at this time
		return false;
	}
	
	/**
	 * Once resolved, the value is kept, so a content manager connection that changes after the
	 * first call is not seen by this object.
	 */
	public String getInterface() {
		if (!interfaceRead) {
			// Attempt to get the interface from the connection referenced by the data
			// source. If this fails for any reason getInterfaceFromCM will return
			// null and we will use the value from the package itself
			String cmInterface = getInterfaceFromCM();
			// Null here covers no matching connection, more than one connection, or any exception
			// raised during the lookup.
			if ( cmInterface == null ) {
				cmInterface = getInterfaceTypeFromModel();		
			}
			interfaceType = cmInterface;
			interfaceRead = true;
		}
		return interfaceType;
	}
	
	/**
	 * Kept apart from interfaceType because getMetadataProperties and isROLAP use the model's own
	 * value even when the content manager gives a different one.
	 */
	private String getInterfaceTypeFromModel() {
		if (interfaceTypeFromModel == null) {
			String modelInterface = queryValue(MFWModelRes.getInstance().RID_interface, new short[]{});
			interfaceTypeFromModel = modelInterface;
		}
		return interfaceTypeFromModel;
	}
	
	/**
	 * Finds content manager connections by the name from getCMDataSourceName and derives the
	 * interface type from the connection string, only when exactly one connection matches.
	 */
	private String getInterfaceFromCM() {
		try {
			// The connections are looked up through the request environment of the current execution environment
			ExecutionEnvironment env = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
			Collection<ICMConnection> conns = ContentManager.getConnections(env.getRequestEnvironment(), getCMDataSourceName());
			// Zero or several matching connections give null, so getInterface uses the model value
			// instead.
			if ( conns.size() != 1 ) {
				return null;
			}
			String cs = conns.iterator().next().getConnectionString();
			return DataSourceTypeEnum.getInterfaceTypeFromConnectionString(cs);
		} catch (Exception e) {
		}
		return null;
	}

	public String getCMDataSourceName() {
		if (cmDatasource == null) {
			cmDatasource =queryValue(MFWModelRes.getInstance().RID_cmDataSource, new short[]{});
		}
		return cmDatasource;
	}
	
	/**
	 * Replaces the cached name, so getCMDataSourceName returns this value without querying unless
	 * it is null; an interface already resolved by getInterface is not recomputed.
	 */
	public void setCMDataSource(String dataSourceVal) {
		cmDatasource = dataSourceVal;
	}

	public String getConnectionString() {
		if (connectionString == null) {
			connectionString = queryValue(MFWModelRes.getInstance().RID_connectionString, new short[]{});
		}
		return connectionString;
	}
	
	public String getSchema() {
		if (schema == null) {
			schema = queryValue(MFWModelRes.getInstance().RID_schema, new short[]{});
		}		
		return schema;
	}
	
	public ICatalog getCatalog() {
		if (catalog == null) {
			MFWMultiRequestHandle[] handles = queryHandles(MFWModelRes.getInstance().RID_catalog, new short[]{});
			if (handles != null && handles.length > 0) {
				catalog = new MFWCatalog(getConnection(), handles);
			}
		}		
		return catalog;
	}
	
	/**
	 * A reference held on the data source itself is preferred; otherwise the aliases of every
	 * dimension whose dataSourceRef equals this data source's ID are combined into one MFWAlias.
	 */
	public IAlias getAlias() {
		if (alias == null) {
			
			// from data source
			String aliasTableMapRef = queryValue(MFWModelRes.getInstance().RID_aliasTableMapRef, new short[]{});
			if (aliasTableMapRef == null) {
				
				// from dimension
				String query = "/project//dimension[dataSourceRef=" + XMLUtils.xPathLiteral(getID()) + "]/"
				+ "aliasTableMapRef";
				MFWMultiRequestHandle[] handles = getConnection().queryHandles(query);
				List<IAlias> aliasTables = new ArrayList<IAlias>(handles.length);
				for (MFWMultiRequestHandle handleAlias : handles) {
					aliasTableMapRef = getConnection().queryValue(handleAlias);
					aliasTables.add((IAlias)getConnection().bindMetadataReference(aliasTableMapRef));
				}
				// With no matching dimensions the MFWAlias wraps an empty list, so alias is still
				// non-null and the search is not repeated.
				alias = new MFWAlias(getConnection(), aliasTables);
			}
			else
				alias = (IAlias) getConnection().bindMetadataReference(aliasTableMapRef);
		}
		return alias;
	}

	/**
	 * Only non-null values become entries, so a property the model lacks is left out instead of
	 * mapped to null; the first call runs every lazy getter used here, including the cube, catalog
	 * and alias-free lookups.
	 */
	public Map<String, Object> getMetadataProperties() {
		if (metadataProperties == null) {

			// Create a hash map to store the metadata properties
			Map<String, Object> properties = new HashMap<String, Object>();

			if (getName() != null) {
				properties.put("name", getName());
			}
			if (getCube() != null && getCube().getUniqueName() != null) {
				properties.put("cube", getCube().getUniqueName());
			}
			if (getQueryType() != null) {
				properties.put("queryType", getQueryType());
			}
			// Use the interface type read from the model, rather than the one read
			// from the content manager
			if (getInterfaceTypeFromModel() != null) {
				properties.put("interface", getInterfaceTypeFromModel());
			}
			if (getCMDataSourceName() != null) {
				properties.put("cmDataSource", getCMDataSourceName());
			}
			if (getSchema() != null) {
				properties.put("schema", getSchema());
			}
			if (getCatalog() != null) {
				// Unlike the other entries, this key can map to null when the catalog has no
				// unique name.
				properties.put("catalog", getCatalog().getUniqueName());
			}
			if (getConnectionString() != null) {
				properties.put("connectionString", getConnectionString());
			}
			// A missing model value, or any text other than "true", counts as false, so the entry
			// is added in those cases too.
			if (!getAttributeDimensionsAsProperties()) {
				// The "attribute" metadata property is only added when attribute
				// dimensions are not treated as properties.
				properties.put("attribute", "dimension");
			}
			if (getTransactionAccessMode() != null) {
				properties.put("transactionAccessMode", getTransactionAccessMode());
			}
			if (getTransactionStatementMode() != null) {
				properties.put("transactionStatementMode", getTransactionStatementMode());
			}
			if (getNullValueSorting() != null) {
				properties.put("nullValueSorting", getNullValueSorting());
			}

			// Locales from project
			List<String> projectLocales = getConnection().queryLocales();
			if (projectLocales != null) {
				// Copying into a LinkedHashSet drops duplicate locales while keeping the order the
				// project lists them in.
				properties.put("project_locales", new LinkedHashSet<String>(projectLocales));
			}

			// Cached read-only, so later model reads or a later setCMDataSource call do not change
			// the returned map.
			metadataProperties = Collections.unmodifiableMap(properties);
		}
		return metadataProperties;
	}

	public MetadataType getObjectType() {
		return MetadataType.DATASOURCE;
	}

	public BeanPropertySupport getBeanPropertySupport() {
		return BEAN_PROPERTY_SUPPORT;
	}
	
	public List<IVariable> getVariables() {
		if (variables == null) {
			// Query the model to get all the cube's variables
			MFWMultiRequestHandle mfwVariables[] = queryHandles(QUERY_VARIABLES);
			List<IVariable> vars = Collections.unmodifiableList(CollectionCast.downcast(
					getConnection().mfwObjectsToMetadataObjects(mfwVariables),  IMetadata.class, IVariable.class));
			variables = vars;
		}
		return variables;
	}

	/**
	 * Returns the model ID, which is null when the model has none.
	 */
	public String toString() {
		return getID();
	}

	public String getName() {
		if (name == null) {
			name = queryValue(MFWModelRes.getInstance().RID_name, new short[]{});
		}
		return name;
	}

	String getQueryProcessing() {
		if (queryProcessing == null) {
			queryProcessing = queryValue(MFWModelRes.getInstance().RID_queryProcessing, new short[]{});
		}
		return queryProcessing;
	}

	String getRollupProcessing() {
		if (rollupProcessing == null) {
			rollupProcessing = queryValue(MFWModelRes.getInstance().RID_rollupProcessing, new short[]{});
		}
		return rollupProcessing;
	}

	String getLimitedLocalScope() {
		if (limitedLocalScope == null) {
			limitedLocalScope = queryValue(MFWModelRes.getInstance().RID_limitedLocalScope, new short[]{});
		}
		return limitedLocalScope;
	}

	DateTimeValue getCubeDataUpdatedOn() {
		if (cubeDataUpdatedOn == null) {
			// A null read leaves the field null so the query repeats next call; otherwise the
			// text, without a trailing Z, is parsed into a new timestamp value that is then
			// cached.
			String dateTime = queryValue(MFWModelRes.getInstance().RID_cubeDataUpdatedOn, new short[]{});
			// Strip a trailing Z before the timestamp is parsed
			if (dateTime != null) {
				dateTime = removeTrailingZ(dateTime);
				DateTimeValue tempCubeDataUpdatedOn = DataValueFactory.createTimestampValue();
				tempCubeDataUpdatedOn.set(dateTime);
				cubeDataUpdatedOn = tempCubeDataUpdatedOn;
			}
		}
		return cubeDataUpdatedOn;
	}

	DateTimeValue getCubeSchemaUpdatedOn() {
		if (cubeSchemaUpdatedOn == null) {
			String dateTime = queryValue(MFWModelRes.getInstance().RID_cubeSchemaUpdatedOn, new short[]{});
			if (dateTime != null) {
				dateTime = removeTrailingZ(dateTime);
				DateTimeValue tempCubeSchemaUpdatedOn = DataValueFactory.createTimestampValue();
				tempCubeSchemaUpdatedOn.set(dateTime);
				cubeSchemaUpdatedOn = tempCubeSchemaUpdatedOn;
			}
		}
		return cubeSchemaUpdatedOn;
	}

	DateTimeValue getCubeCreatedOn() {
		if (cubeCreatedOn == null) {
			String dateTime = queryValue(MFWModelRes.getInstance().RID_cubeCreatedOn, new short[]{});

			if (dateTime != null) {

				dateTime = removeTrailingZ(dateTime);

				DateTimeValue tempCubeCreatedOn = DataValueFactory.createTimestampValue();
				tempCubeCreatedOn.set(dateTime);
				cubeCreatedOn = tempCubeCreatedOn;
			}
		}
		return cubeCreatedOn;
	}

	String getCubeCurrentPeriod() {
		if (cubeCurrentPeriod == null) {
			cubeCurrentPeriod = queryValue(MFWModelRes.getInstance().RID_cubeCurrentPeriod, new short[]{});
		}
		return cubeCurrentPeriod;
	}

	/**
	 * Removes one trailing 'Z' only: "abcZ" becomes "abc" and "ZZ" becomes "Z"; an empty string is
	 * returned unchanged thanks to the length check, and callers check for null before calling.
	 */
	public String removeTrailingZ(String dateTime) {
		if (dateTime.length() > 0 && dateTime.charAt(dateTime.length() - 1) == 'Z') {
			dateTime = dateTime.substring(0,  dateTime.length() - 1);
		}
		return dateTime;
	}

	boolean getCubeIsOptimized() {
		if (cubeIsOptimized == null) {
			// Any answer other than exactly "true", including null, is stored as false, so unlike
			// the string getters this query runs only once.
			cubeIsOptimized = "true".equals(queryValue(MFWModelRes.getInstance().RID_cubeIsOptimized, new short[]{}));
		}
		return cubeIsOptimized;
	}

	String getCubeDefaultMeasure() {
		if (cubeDefaultMeasure == null) {
			cubeDefaultMeasure = queryValue(MFWModelRes.getInstance().RID_cubeDefaultMeasure, new short[]{});
		}
		return cubeDefaultMeasure;
	}

	ICube.CubeSuppressionTypeEnum getSuppression() {
		if (suppression == null) {
			// A null or unknown value maps to null, which is not cached, so the model is read
			// again on the next call.
			suppression = SUPPRESSION_TYPE_MAP.get(queryValue(MFWModelRes.getInstance().RID_suppression, new short[]{}));
		}
		return suppression;
	}

	boolean getAttributeDimensionsAsProperties() {
		if (attributeDimensionsAsProperties == null) {
			// This resource ID is looked up by its name through getResourceID rather than by a
			// named constant.
			attributeDimensionsAsProperties = "true".equals(queryValue(
					MFWModelRes.getInstance().getResourceID("attributeDimensionsAsProperties"),
					new short[]{}));
		}
		return attributeDimensionsAsProperties;
	}

	/**
	 * Same value as getID and toString.
	 */
	public String getV5UniqueName() {
		return getID();
	}

	public String getID() {
		if (id == null) {
			id = queryValue(MFWModelRes.getInstance().RID_ID, new short[]{});
		}
		return id;
	}

	/**
	 * Uses the model's interface value rather than getInterface, so the content manager connection
	 * does not affect this check.
	 */
	public boolean isROLAP() {
		return "RO".equals(getInterfaceTypeFromModel());
	}

	String getTransactionAccessMode() {
		if (transactionAccessMode == null)
			transactionAccessMode = queryValue(MFWModelRes.getInstance().RID_transactionAccessMode, new short[]{});
		return transactionAccessMode;
	}

	String getTransactionStatementMode() {
		if (transactionStatementMode == null) {
			transactionStatementMode = queryValue(MFWModelRes.getInstance().RID_transactionStatementMode, new short[]{});
		}
		return transactionStatementMode;
	}
	String getNullValueSorting() {
		if (nullValueSorting == null) {
			nullValueSorting = queryValue(MFWModelRes.getInstance().RID_nullValueSorting,  new short[]{});
		}
		return nullValueSorting;
	}
	/**
	 * Always true for this class.
	 */
	public boolean isContentManager() { return true; }
}
