/*
 * Represents a model variable read from the metadata framework. Each attribute is fetched lazily
 * through a property path query on the variable's handle and then cached in a field. A getter only
 * queries while its field is null and a handle exists, so a query that returns nothing is tried
 * again on the next call. Dimension and hierarchy are resolved in a fixed order: the dimension
 * unique name is looked up in the cube of the owning data source, then the hierarchy unique name
 * is looked up inside that dimension. getDisambiguatedUniqueName computes, once, a name qualified
 * enough to tell apart variables that share a unique name across cubes.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import java.util.Objects;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.VariablePromptTypeEnum;
import com.norbevia.xqe.metadata.VariableSelectionTypeEnum;
import com.norbevia.xqe.metadata.VariableTypeEnum;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

public class MFWVariable extends MFWMetadata implements IVariable
{
	final static private String QUOTE_CLOSEBRACKET = "']"; //$NON-NLS-1$
	final static private String EQUAL_QUOTE = "='"; //$NON-NLS-1$
	final static private String OPENBRACKET = "["; //$NON-NLS-1$
	final static private String CLOSEBRACKET_PERIOD = "]."; //$NON-NLS-1$

	/**
	 * Built once for this class and shared by every instance; getBeanPropertySupport returns it.
	 */
	private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(
			MFWVariable.class);
	
	// static values
	final static String SEPARATOR = ":"; //$NON-NLS-1$
	final static String EOL = "\n"; //$NON-NLS-1$
	
	/**
	 * Path queries relative to the variable's handle; each selects the __Value of the property
	 * with the given name, and the getters treat a null result from queryValue as a missing value.
	 */
	private static final String QUERY_DEFAULTHIGH = "/property[name='defaultHigh']/__Value"; //$NON-NLS-1$
	private static final String QUERY_DEFAULTLOW = "/property[name='defaultLow']/__Value"; //$NON-NLS-1$
	private static final String QUERY_ENTRYTYPE = "/property[name='entryType']/__Value"; //$NON-NLS-1$
	private static final String QUERY_HIERARCHY = "/property[name='hierarchy']/__Value"; //$NON-NLS-1$
	private static final String QUERY_LOWCAPTION = "/property[name='lowCaption']/__Value"; //$NON-NLS-1$
	private static final String QUERY_HIGHCAPTION = "/property[name='highCaption']/__Value"; //$NON-NLS-1$
	private static final String QUERY_ISKEYDATE = "/property[name='isKeyDate']/__Value"; //$NON-NLS-1$
	private static final String QUERY_FIXEDVALUE = "/property[name='fixedValue']/__Value"; //$NON-NLS-1$
	private static final String QUERY_SELECTIONTYPE = "/property[name='selectionType']/__Value"; //$NON-NLS-1$
	private static final String QUERY_PROMPTTYPE = "/property[name='promptType']/__Value"; //$NON-NLS-1$
	private static final String QUERY_DIMENSION = "/property[name='dimension']/__Value"; //$NON-NLS-1$
	private static final String QUERY_DATATYPE = "/property[name='dataType']/__Value"; //$NON-NLS-1$
	private static final String QUERY_TYPE = "/property[name='type']/__Value"; //$NON-NLS-1$
	private static final String QUERY_UNIQUENAME = "/property[name='name']/__Value";//$NON-NLS-1$

	/**
	 * Creates the variable and keeps a reference to its owning data source.
	 */
	MFWVariable(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandle)
	{
		// The data source lookup below needs getHandle, so it can only run after the superclass
		// has stored the handle; the data source is the object two levels above the handle and is
		// resolved once into the final field that getCube relies on.
		super(mfwConnection,mfwHandle);
		// get the datasource and keep quick access to it
		mfwDatasource = (MFWDataSource)getConnection().mfwObjectToMetadataObject(getHandle().getParent().getParent());
	}

	/**
	 * Cache fields: null means not fetched yet, and each getter fills its own field on first use.
	 */
	protected String name = null;
	protected String caption = null;
	protected String uniqueName = null;
	private MFWDataSource getDatasource() {
		return mfwDatasource;
	}
	/**
	 * Computed by the first call to getDisambiguatedUniqueName and returned unchanged on later
	 * calls, whatever cubes are passed then.
	 */
	protected String disambiguatedUniqueName = null;
	
	final MFWDataSource mfwDatasource;
	protected VariableTypeEnum type =null;
	protected IDataType datatype =null;
	protected VariableSelectionTypeEnum selectionType =null;
	protected VariablePromptTypeEnum promptType =null;
	protected VariableEntryTypeEnum	entryType =null;
	protected IDimension dimension =null; // this is inside the datasource
	/**
	 * Unique names as read from the model; getDimension and getHierarchy use them as lookup keys
	 * for the resolved objects.
	 */
	protected String dimensionUniqueName =null;
	protected IHierarchy hierarchy =null;  // this is inside the datasource
	protected String hierarchyUniqueName =null;
	protected IValue defaultLow =null;
	protected String lowCaption =null;
	protected IValue defaultHigh =null;
	protected String highCaption =null;
	/**
	 * Boolean wrappers, so that null can mark a flag that has not been fetched yet.
	 */
	protected Boolean isFixedValue = null;
	protected Boolean isKeyDate = null;
	/**
	 * Filled by getID on its first call that yields a value.
	 */
	private String id =null;

	/**
	 * Qualifies the unique name with the cube name when it occurs more than once,
	 * and additionally with the data source name when cubes of the same name share it.
	 */
	public String getDisambiguatedUniqueName(ICube[] cubes, ICube variableCube ){
		// The name is worked out only on the first call, so cubes and variableCube matter only
		// then.
		if (disambiguatedUniqueName == null){
			int variableNameCount =0;
			int cubeNameCount = 0;
			
			String tempDisambiguatedUniqueName = getUniqueName();
			// Counts every variable in the given cubes that has this unique name, and separately
			// counts how many of those matches sit in a cube whose name equals variableCube's
			// name; this variable itself is counted when its cube is in the array.
			for (ICube cube:cubes){
				IVariable[] variables = cube.getVariables();
				for (IVariable variable: variables){
					if (variable.getUniqueName().equals(tempDisambiguatedUniqueName)){
						variableNameCount++;
						if (Objects.equals(cube.getName(), variableCube.getName())){
							cubeNameCount++;
						}
					}
				}
			}
			
			// Example: unique name V in cubes Sales and Stock gives variableNameCount 2 and
			// cubeNameCount 1, so the result is Sales.V; if two cubes named Sales in different
			// data sources both hold V, cubeNameCount is 2 and the result becomes [DS].Sales.V,
			// where DS is the name of variableCube's data source.
			if ( variableNameCount > 1){
				fullyQualifiedVariableUniqueNameExists = true;
				tempDisambiguatedUniqueName = variableCube.getName() + "." + tempDisambiguatedUniqueName;  //$NON-NLS-1$				
				if ( cubeNameCount > 1){
					tempDisambiguatedUniqueName = "[" + variableCube.getDatasource().getName() + "]." + tempDisambiguatedUniqueName; //$NON-NLS-1$  //$NON-NLS-2$
				}
			}
			disambiguatedUniqueName = tempDisambiguatedUniqueName;			
		}
		return disambiguatedUniqueName;
	}
	/**
	 * @return the defaultHigh
	 */
	public IValue getDefaultHigh() {
		// The default is kept as a string value whatever getDataType reports; when there is no
		// value the field stays null and the query runs again on the next call.
		if (defaultHigh == null && getHandle() != null) {
			String defaultHighString =  queryValue(QUERY_DEFAULTHIGH);
			if ( defaultHighString != null ){
				StringValue value = DataValueFactory.createStringValue();
				value.set(defaultHighString);
				defaultHigh  = value;
			}
		}
		return defaultHigh;
	}

	/**
	 * @return the defaultLow
	 */
	public IValue getDefaultLow() {
		if (defaultLow == null && getHandle() != null) {
			String defaultLowString = queryValue(QUERY_DEFAULTLOW);
			if ( defaultLowString != null ){
				StringValue value = DataValueFactory.createStringValue();
				value.set(defaultLowString);
				defaultLow = value;
			}
		}
		return defaultLow;
	}

	/**
	 * @return the entryType
	 */
	public VariableEntryTypeEnum getEntryType() {
		if (entryType == null && getHandle() != null) {
			// The enum is looked up from the raw property text; if the lookup result is null the
			// field stays unset and the query runs again on the next call.
			entryType = VariableEntryTypeEnum.get(queryValue(QUERY_ENTRYTYPE));
		}
		return entryType;
	}

	/**
	 * @return the hierarchy
	 */
	public IHierarchy getHierarchy() {
		if (hierarchy == null && getHandle() != null) {
			// The dimension is resolved first because the hierarchy is only looked up inside it;
			// with no dimension the hierarchy stays null.
			dimension = getDimension();
			if (dimension != null){
				hierarchy = dimension.getHierarchy(getHierarchyUniqueName());
			}
		}
		return hierarchy;
	}
	
	public String getHierarchyUniqueName(){
		if (hierarchyUniqueName == null && getHandle() != null) {
			hierarchyUniqueName = queryValue(QUERY_HIERARCHY);
		}
		return hierarchyUniqueName;
	}

	/**
	 * @return the highCaption
	 */
	public String getHighCaption() {
		if (highCaption == null && getHandle() != null) {
			highCaption = queryValue(QUERY_HIGHCAPTION);
		}
		return highCaption;
	}

	/**
	 * @return the lowCaption
	 */
	public String getLowCaption() {
		if (lowCaption == null && getHandle() != null) {
			lowCaption = queryValue(QUERY_LOWCAPTION);
		}
		return lowCaption;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IVariable#isFixedValue()
	 */
	public boolean isFixedValue() {
		if (isFixedValue == null && getHandle() != null) {
			// Boolean.valueOf returns true only for the text true, ignoring case, so a missing
			// property becomes false and is cached as false.
			isFixedValue = Boolean.valueOf(queryValue(QUERY_FIXEDVALUE));
		}
		return isFixedValue.booleanValue();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IVariable#isKeyDate()
	 */
	public boolean isKeyDate() {
		if (isKeyDate == null && getHandle() != null) {
			isKeyDate = Boolean.valueOf(queryValue(QUERY_ISKEYDATE));
		}
		return isKeyDate.booleanValue();
	}

	/**
	 * @return the selectionType
	 */
	public VariableSelectionTypeEnum getSelectionType() {
		if (selectionType == null && getHandle() != null) {
			selectionType = VariableSelectionTypeEnum.get(queryValue(QUERY_SELECTIONTYPE));
		}
		return selectionType;
	}
	/**
	 * @return the promptType
	 */
	public VariablePromptTypeEnum getPromptType() {
		if (promptType == null && getHandle() != null) {
			promptType = VariablePromptTypeEnum.get(queryValue(QUERY_PROMPTTYPE));
		}
		return promptType;
	}
	
	/**
	 * @return the type
	 */
	public VariableTypeEnum getType() {
		if (type == null && getHandle() != null) {
			type = VariableTypeEnum.get(queryValue(QUERY_TYPE));
		}
		return type;
	}

	/**
	 * @return the dimension
	 */
	public IDimension getDimension() {
		if (dimension == null && getHandle() != null) {
			// Looked up by dimension unique name in the cube of the data source that the
			// constructor resolved.
			dimension = getCube().getDimension(getDimensionUniqueName());
		}
		return dimension;
	}

	/**
	 * @return the dimensionUniqueName
	 */
	public String getDimensionUniqueName() {
		if (dimensionUniqueName == null && getHandle() != null) {
			dimensionUniqueName = queryValue(QUERY_DIMENSION);
		}
		return dimensionUniqueName;
	}

	/**
	 * @return the cube
	 */
	public ICube getCube() {
		return getDatasource().getCube();
	}


	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getName()
	 */
	public String getName() {
		if (name == null && getHandle() != null) {
			// The name is read by resource id with an empty path rather than by a property path
			// query.
			name = queryValue(MFWModelRes.getInstance().RID_name, new short[0]);
		}
		return name;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.metadata.IMetadata#getCaption()
	 */
	public String getCaption() {
		if (caption == null && getHandle() != null) {
			// The caption is read for the connection's content locale on the first call and then
			// cached, so a later change of locale does not refresh it.
			String locale = getConnection().getContentLocaleString();
			caption = queryValue("/property[name='caption']/property[name='" + locale + "']/__Value");   //$NON-NLS-1$  //$NON-NLS-2$
		}
		return caption;
	}

	/**
	 * Calls every lazy getter, so printing triggers metadata queries; a dimension or
	 * hierarchy that is null is left out of the description.
	 */
	public String toString() {
		StringBuffer toString = new StringBuffer();
		toString.append("VARIABLE:").append(getName()).append(EOL); //$NON-NLS-1$
		toString.append("name").append(SEPARATOR).append(getUniqueName()).append(EOL); //$NON-NLS-1$
		toString.append("type").append(SEPARATOR).append(getType()).append(EOL); //$NON-NLS-1$
		toString.append("datatype").append(SEPARATOR).append(getDataType()).append(EOL); //$NON-NLS-1$
		// Each getter caches a value once found, so calling it a second time to append the value
		// does not repeat the query.
		if (getDefaultHigh() != null) {
			toString.append("defaultHigh").append(SEPARATOR).append(getDefaultHigh()).append(EOL); //$NON-NLS-1$
		}
		if (getDefaultLow() != null) {
			toString.append("defaultLow").append(SEPARATOR).append(getDefaultLow()).append(EOL); //$NON-NLS-1$
		}
		if (getDimension() != null) {
			// Dimension and hierarchy are printed by their V5 unique names, not by the unique
			// names stored in this object.
			toString.append("dimension").append(SEPARATOR).append(getDimension().getV5UniqueName()).append(EOL); //$NON-NLS-1$
		}
		if (getHierarchy() != null) {
			toString.append("hierarchy").append(SEPARATOR).append(getHierarchy().getV5UniqueName()).append(EOL); //$NON-NLS-1$
		}
		toString.append("entryType").append(SEPARATOR).append(getEntryType()).append(EOL); //$NON-NLS-1$
		if (getHighCaption() != null) {
			toString.append("highCaption").append(SEPARATOR).append(getHighCaption()).append(EOL); //$NON-NLS-1$
		}
		if (getLowCaption() != null) {
			toString.append("lowCaption").append(SEPARATOR).append(getLowCaption()).append(EOL); //$NON-NLS-1$
		}
		toString.append("fixedValue").append(SEPARATOR).append(isFixedValue()).append(EOL); //$NON-NLS-1$
		toString.append("isKeyDate").append(SEPARATOR).append(isKeyDate()).append(EOL); //$NON-NLS-1$

		
		return toString.toString();
	}
	/**
	 * @return the name
	 */
	public String getUniqueName() {
		if (uniqueName == null && getHandle() != null) {
			uniqueName = queryValue(QUERY_UNIQUENAME);
		}
		return uniqueName;
	}

	public MetadataType getObjectType()
	{
		return MetadataType.VARIABLE;
	}

	public BeanPropertySupport getBeanPropertySupport()
	{
		return BEAN_PROPERTY_SUPPORT;
	}

	public IDataType getDataType() {
		if (datatype == null && getHandle() != null) {
			// Maps the model's type name to an engine type, so xsdInt gives the integer type; an
			// absent or unknown name falls back to the string type, so the field is never left
			// null and the query runs only once.
			String nodeValue = queryValue(MFWVariable.QUERY_DATATYPE);

			if (nodeValue == null)
			{
				// no datatype given: treat it as a string
				datatype = DataTypeFactory.getStringType();
			}
			else if (nodeValue.equals("xsdDate")){ //$NON-NLS-1$
				datatype = DataTypeFactory.getDateType();
			}
			else if (nodeValue.equals("xsdDatetime")){ //$NON-NLS-1$
				datatype = DataTypeFactory.getTimestampType();
			}
			else if (nodeValue.equals("xsdInt")){ //$NON-NLS-1$
				datatype = DataTypeFactory.getIntegerType();
			}
			else if (nodeValue.equals("xsdFloat")){ //$NON-NLS-1$
				datatype = DataTypeFactory.getFloatType();
			}
			else if (nodeValue.equals("xsdLong")){ //$NON-NLS-1$
				datatype = DataTypeFactory.getLongType();
			}
			else if (nodeValue.equals("memberUniqueName")){ //$NON-NLS-1$
				datatype = DataTypeFactory.getMemberUniqueNameType();
			}
			else {
				datatype = DataTypeFactory.getStringType();
			}
		}
		return datatype;
	}

	public String getID() {

		if (id == null){
			// Read by resource id, like getName, and cached once it is non-null.
			id = queryValue(MFWModelRes.getInstance().RID_ID, new short[0]);
		}
		return id;
	}

	/**
	 * Set only by getDisambiguatedUniqueName, and only when the name needed a cube prefix, so it
	 * reads false until that method has run.
	 */
	protected boolean fullyQualifiedVariableUniqueNameExists = false;
	public boolean getFullyQualifiedVariableUniqueNameExists() {
		return fullyQualifiedVariableUniqueNameExists;
	}
	
}
