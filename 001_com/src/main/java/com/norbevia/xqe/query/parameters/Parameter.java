/*
 * Describes one query prompt parameter: its name, caption, data type, levels, provider and many
 * behaviour flags. The parameter's values are never stored in the object. Each value accessor
 * looks them up, keyed by this parameter, in the request parameters of the MultiRequestContext
 * from ExecutionEnvironmentContext. Values arrive by XML or JSON parsing or through binding to the
 * request and planning environments. They are then checked against the data type and levels, and
 * written out as escaped SOAP-style item strings, dom4j elements or JSON. isResolved decides
 * whether current or default values are emitted, and persist/restore round-trip the descriptive
 * fields through XQEPersistContext and XQERestoreContext.
 */
package com.norbevia.xqe.query.parameters;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.ast.macro.MacroPromptUtils;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp_new2.binding.V5NameBinding;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.types.BooleanType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DateType;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.data.types.MemberType;
import com.norbevia.xqe.data.types.MemberUniqueNameType;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Field state belongs to the object, but value state is fetched on every call. Any method touching
 * values therefore needs ExecutionEnvironmentContext.getExecutionEnvironment() and its
 * MultiRequestContext to be non-null, or it throws NullPointerException.
 */
public class Parameter implements IXQEPersist 
{
	/**
	 * Element and attribute names shared by appendItemString, createParameterElement and
	 * createParameterValueElement when building the SOAP-encoded XML.
	 */
	public static final String VALUE_ELEMENT = "value";
	public static final String VALUES_ELEMENT = "values";
	public static final String ITEM_ELEMENT = "item";
	public static final String USE_ELEMENT = "use";
	
	public static final String XSD_STRING_ATTRIBUTE_VALUE = "xsd:string";
	public static final String XSI_TYPE_ATTRIBUTE = "xsi:type";
	public static final String SOAP_ENC_ARRAY_ATTRIBUTE_VALUE = "SOAP-ENC:Array";	
	public static final String SOAP_ENC_ARRAY_TYPE_ATTRIBUTE = "SOAP-ENC:arrayType";
	public static final String NAME_PROPERTY = "name";
	public static final String TYPE_PROPERTY = "type";
	public static final String SINGLE_QUOTE = "'";
	public static final String DOT = ".";
	public static final String COMMA = ",";
	
	/**
	 * Keywords that getParameterDataType maps to data types. That method switches on the same
	 * literal texts, and any other text falls back to the string type.
	 */
	public static final String PARAMETER_VALUE_DT_INTEGER = "integer";
	public static final String PARAMETER_VALUE_DT_DATE = "date";
	public static final String PARAMETER_VALUE_DT_TIME = "time";
	public static final String PARAMETER_VALUE_DT_DATETIME = "datetime";
	public static final String PARAMETER_VALUE_DT_INTERVAL = "interval";
	public static final String PARAMETER_VALUE_DT_DECIMAL = "decimal";
	public static final String PARAMETER_VALUE_DT_BOOLEAN = "boolean";
	public static final String PARAMETER_VALUE_DT_STRING = "string";
	public static final String PARAMETER_VALUE_DT_MUN = "memberUniqueName";
	
	private static final String CLOSINGITEM="</item>";
	private static final String PARAMETER_TYPE="parameterType";
	private static final String PARAMETER_DATASOURCE="parameterDataSource";
	private static final String PARAMETER_VALUE="parameterValue";
	private static final String PARAMETER_STR="parameter";
	private static final String LOCALE_ATTR="locale";
	/**
	 * PATTERN_NUMBER accepts only plain digits, e.g. "123" matches but "-5" and "1.5" do not.
	 * PATTERN_SCI_FLOAT needs at least two digits with an optional separator between them and only
	 * an optional leading E, e.g. "12.5", "3,75" and "E12" match, while "5" and "1e5" do not.
	 */
	static final Pattern PATTERN_NUMBER = Pattern.compile("^[0-9]+$");
	static final Pattern PATTERN_SCI_FLOAT = Pattern.compile("^[E|e]?[0-9]+[.|,]?[0-9]+$");
	
	/**
	 * Keys for persisted attributes. restoreAttributeProperty compares against the same constants,
	 * so a key changed here changes what both writing and reading use.
	 */
	private static final String ATTRIUTE_ORIG_NAME 					="origName";
	private static final String ATTRIBUTE_CAPTION 					="caption";
	private static final String ATTRIBUTE_CAPTION_LOCALE 			="captionLocale";
	private static final String ATTRIBUTE_MODEL_ITEM 				="modelItem";
	private static final String ATTRIBUTE_VALUE_EXPRESSION 			="valueExpression";
	private static final String ATTRIBUTE_PROMPT_TYPE 				="promptType";
	private static final String ATTRIBUTE_DATAITEM_REF 				="dataItemRef";
	private static final String ATTRIBUTE_MASTER_DETAIL_LINK_FLAG 	="masterDetailLinkFlag";
	private static final String ATTRIBUTE_IS_LITERAL 				="isLiteral";
	private static final String ATTRIBUTE_DATATYPE_NAME 			="dataTypeName";
	private static final String ATTRIBUTE_MODEL_SIZE 				="modelSize";
	private static final String ATTRIBUTE_IS_DATA_SOURCE_PARAMETER 	="isDataSourceParameter";
	private static final String ATTRIBUTE_PROVIDER_HIERARCHY_UNIQUE_NAME 	="providerHierarchyUniqueName";
	private static final String ATTRIBUTE_PROVIDER_NAME 				="providerName";
	private static final String ATTRIBUTE_QUERY_NAME 					="queryName";
	private static final String ATTRIBUTE_IS_PARAMETER_VALUE_REQUIRED 	="isParameterValueRequired";
	private static final String ATTRIBUTE_IS_SAME_MASTER_DETAIL_LINK_LEVEL ="isSameMasterDetailLinkLevel";
	private static final String ATTRIBUTE_ORDER_INDEX 					="orderIndex";
	private static final String ATTRIBUTE_COLUMNNO 						="columnNo";
	private static final String ATTRIBUTE_ERROR_CODE 					="errorCode";
	private static final String ATTRIBUTE_EXPLICIT_VALUE_REQUIRED 		="explicityValueRequired";
	private static final String ATTRIBUTE_PARAMETER_REPLACED_BY_VALUE 	="parameterReplacedByValue";
	private static final String ATTRIBUTE_IS_SAP_VARIABLE_FIXED_VALUE 	="isSAPVariableFixedValue";
	private static final String ATTRIBUTE_INVERT						="invert";
	private static final String ELEMENT_CAPABILITIES					="capabilities";
	private static final String ELEMENT_LEVELS							="levels";
	private static final String ATTRIBUTE_MODULE_PATH					="modulePath";
	private static final String ATTRIBUTE_MODEL_PATH					="modelPath";
	private static final String DEFAULT_VALUE							="defaultValue";
	private static final String MODEL_FILTER_ITEM						="modelFilterItem";
	private static final String USE_VALUE_EXPRESSION					="useValueExpression";
	
	/**
	 * Where a parameter's value comes from. getLocation derives one from the flags unless
	 * setLocation fixed it, and only setLocation can yield MODULE.
	 */
	public static enum LOCATION {
		REQUEST("request"),
		GLOBAL("global"),
		MODULE("module"),
		DATASOURCE("datasource"),
		QUERY("query");
		
		private final String v;
		
		LOCATION(String val){
			this.v = val;
		}
		
		public String getValue(){
			return v;
		}
		
		/**
		 * Matches the lower-case text exactly and case-sensitively. Null or unknown text returns
		 * null, e.g. "Query" gives null while "query" gives QUERY.
		 */
		public static LOCATION fromString(String in){
			if(in != null){
				for(LOCATION current: LOCATION.values()){
					if(in.equals(current.v)){
						return current;
					}
				}
			}
			return null;
		}
	}
		
    /**
     * The string fields start as empty strings rather than null because appendItemString and
     * appendItemJSON call length() on them. setCaption, setModelItem, setValueExpression and
     * setPromptType ignore null so those four stay non-null.
     */
    private String name=new String();
    private String origName=new String();
    private String caption=new String();
    private Locale captionLocale=null;
    private String modelItem=new String();
    private String valueExpression = new String(); 
    private String promptType=new String();
    private String dataItemRef = new String(); 
    private boolean masterDetailLinkFlag = false;
    /**
     * Starts true; doResolveExternalName takes a different set of provider rules for literal and
     * non-literal parameters.
     */
    private boolean isLiteral = true;
    private boolean isDMRParameter = false; // true if parameter used in DMR selection
    private boolean isUsedByScrollCursor = false ; // true if the parameter is used by a scroll cursor
    
    /**
     * Null until a constructor or setter assigns it. getDataType(String) copes with null, but
     * setDataTypeName dereferences it, so setDataType and setAdjustedDataType need a non-null
     * resulting type.
     */
    private IDataType dataType = null;
	/**
	 * Written into every XML item; restoreElementProperty can replace the instance.
	 */
	private ParameterCapabilities capabilities = new ParameterCapabilities();
	private String dataTypeName=new String();
	/**
	 * Only the sizes 8 and 2 have an effect, in getDataType(String): they turn an integer type
	 * into LongType or SmallintType.
	 */
	private int modelSize = 0;
	private boolean isDataSourceParameter=false;
    /**
     * An empty list marks a parameter with no member levels. In that case validateValue skips its
     * member checks, resetModel does nothing and getHierarchyUniqueName returns null.
     */
    private List<ILevel> levels = new ArrayList<ILevel>();    
    private String providerHierarchyUniqueName = null;
    private String providerName = null;
    private String queryName = new String();
    
    private boolean isParameterValueRequired = false;
    private boolean isGlobalParameter = false; 
    /*
     * This is used by MasterDetailLink only.
     * This flag is set to true when a MasterDetailLink parameter is at the SAME level as
     * one of the parameter's levels.
     */
    private boolean isSameMasterDetailLinkLevel = false;
	/**
	 * Stays -1 until setOrderIndex receives a non-null value.
	 */
	private int orderIndex = -1;
	/**
	 * Zero unless one of the constructors with a column number sets it; there is no setter.
	 */
	private int columnNo;
	/**
	 * When no explicit location is set, getLocation checks this flag first, so it outranks the
	 * global and data-source flags.
	 */
	private boolean hasValueProvidedWithRequest=false;
	
	private UnresolvedParameterException.ParameterErrorCodeEnum errorCode=null;
	/* used to identify if prompt supports specifying unset values (to be ignored)
	 */
	private boolean explicitValueRequired = false;
	// true if the parameter name was replaced with its value
	private boolean parameterReplacedByValue=false; 
	/**
	 * Together with present values, this makes isSAPVariableIgnored return true.
	 */
	private boolean isSAPVariableFixedValue; 
	private boolean nameVariable=false;
	private String modulePath = null; 
	private String modelPath = null;
	
	
	private int queryReferenceCount=0; // number of this parameter being referenced in the query plan
	private boolean isOnlyReferencedInQuery=false; // if true - it implies the parameter is not referenced in report
												// but only in query plan.
	private boolean isModelPartReset=false; // used only if the value is MUN and the model part of 
											// MUN do not match with level internal unique name.
	
	private boolean promptHandlingNoFault=false; // if true the parameter is always treated as resolved
	
	/*
	 *	possible locations for parameter
	 *	"request" represents parameter cases where value is provided with request.
	 *	"global" represents parameter cases where the parameter is global
	 *	"module" represents parameter cases where value is provided within the module
	 *	"datasource" represents data source parameters
	 *	"query" represents parameter cases where value needs to be used from the query we are executing
	 */
	private LOCATION paramLocation = null;
	
	/**
	 * Persisted, and added to JSON output only when true; the XML item string never includes it.
	 */
	private boolean invert = false;
	
    public Parameter()
    {
    }

    /**
     * Leaves dataType null and dataTypeName empty.
     */
    public Parameter(String aParameterName)
    {
        name=aParameterName;
    }

    public Parameter(String aParameterName, int aColumnNo)
    {
        name=aParameterName;
        columnNo=aColumnNo;
    }
    
    /**
     * Assigns dataType directly without setDataTypeName, unlike the (name, type) constructor.
     * dataTypeName therefore stays empty, and appendItemString omits the type element until
     * setDataType or setAdjustedDataType runs.
     */
    public Parameter(String aParameterName, int aColumnNo, IDataType dType)
    {
        name=aParameterName;
        columnNo=aColumnNo;
        dataType=dType;
    }
    
    /**
     * dataType is still null here, so setDataType keeps dType as given and fills dataTypeName from
     * it; dType must not be null.
     */
    public Parameter(String aParameterName, IDataType dType)
    {
    	name=aParameterName;
        setDataType(dType);
    }
    
    /**
     * Used where a parameter belongs to a named query; getQueryName feeds the master-detail error
     * message in validateValueForLevels.
     */
    public Parameter(String aParameterName, String aQueryName)
    {
        name=aParameterName;
        queryName=aQueryName;
    }

    public String getName()
    {
    	return name;
    }

    public void setName(String theName)
    {
        name=theName;
    }

    /**
     * A null caption is ignored and the previous caption is kept.
     */
    public void setCaption(String theCaption)
    {
    	if(theCaption != null)
        {
            caption=theCaption;
    	}
    }

    /**
     * Null is ignored, so once a locale is set it cannot be cleared through this setter.
     */
    public void setCaptionLocale(Locale theCaptionLocale)
    {
    	if(theCaptionLocale != null)
        {
            captionLocale=theCaptionLocale;
    	}
    }

    public String getCaption()
    {
    	return caption;
    }
    
    public Locale getCaptionLocale(){
    	return captionLocale;
    }

    /**
     * The checks run in a fixed order: the no-fault flag, then a query-only parameter whose
     * reference count is zero, then the values. With no values, a value explicitly marked not
     * supplied counts as resolved only when explicitValueRequired is false. For example, after
     * setValueToNil a mandatory variable stays unresolved.
     */
    public boolean isResolved()
    {
    	if (promptHandlingNoFault){
    		return true;
    	}else if(isOnlyReferencedInQuery && queryReferenceCount == 0){
    		// referenced only in the query plan and no longer used there
    		return true;
    	}
    	else{
	    	// The values are fetched fresh from the request context on every call, so changes made
	    	// by binding are seen here at once.
	    	ParameterValues value=getParameterValueItems();
	    	return (value.containsValues() || (value.isValueExplicitlyNotSupplied() && !isExplicitValueRequired()));
    	}
    }

    /*
     * isSAPVariableIgnored:
     * returns true only when the variable has values and is assumed
     * to be replaced by its fixed value.
     */
    public boolean isSAPVariableIgnored(){
    	ParameterValues value=getParameterValueItems();
    	return value.containsValues() && isSAPVariableFixedValue();
    }
    

    /**
     * True when the value was explicitly marked not supplied, e.g. after setValueToNil. This holds
     * even though the list itself is empty.
     */
    public boolean isIgnored(){
    	return getParameterValueItems().isValueExplicitlyNotSupplied();
    }
    
    public void setModelItem(String theModelItem)
    {
        if(theModelItem != null)
        {
            modelItem=theModelItem;
        }
    }

    public String getModelItem()
    {
    	return modelItem; 
    }
    
    public String getValueExpression()
    {
    	return valueExpression;
    }
    
    public void setValueExpression(String value)
    {
    	if(value != null)
        {
            valueExpression=value;
    	}
    }
    
    public void setPromptType(String thePromptType)
    {
    	if(thePromptType != null)
        {
            promptType=thePromptType;
        }
    }

    public String getPromptType()
    {
    	return promptType;
    }


	/**
	 * The name comes from the text of the child "name" element, or an empty string if that child
	 * is absent. dom4j's element() returns null for a missing "value" child, and that null is
	 * passed on to ParameterValues.parse, whose result is returned.
	 */
	public boolean parse(Element parameterValueElement)
    {
    	name=getValueProperty(parameterValueElement,"name");
    	
    	return getParameterValueItems().parse(parameterValueElement.element(VALUE_ELEMENT)); 
    } 
    
    public void setValueToNil()
    {
    	// The list is emptied before the flag is set, leaving an ignored value with no items.
    	// isResolved then accepts it unless an explicit value is required.
    	getParameterValueItems().clear();
    	getParameterValueItems().setValueExplicitlyNotSupplied(true);
    }
    
    /**
     * Expects "name" to hold a String and "value" to hold a JSONArray; other types throw
     * ClassCastException at the casts.
     */
    public boolean parseJSON(JSONObject item){
    	
    	String parameterName = (String) item.get("name");
    	this.name = parameterName;	
    	
    	ParameterValues vs = getParameterValueItems();
    	JSONArray values = (JSONArray) item.get("value");
    	return vs.parseJSON(values); 
    }

    /**
     * The request binding comes first, so isResolved is judged on the state after bindToRequest.
     * Data-source parameters are never bound to the planning environment here, even when resolved.
     */
    public void bind(PlanningEnvironment environment)
    {
    	bindToRequest(environment.getRequestEnvironment());
    	if(this.isResolved() && !this.isDataSourceParameter())
    	{
    		getParameterValueItems().bind(environment);
    	}
    }
    
    
    public void bindToRequest(RequestEnvironment environment)
    {
        // Master-detail link parameters are never handed to the request environment.
        if (!isMasterDetailLinkParameter()) {
            environment.bindParameter(this);
    	}
    }
    
    public void setExternalValues(PlanningEnvironment environment)
    {
    	// Unresolved parameters get no external values set.
    	if(this.isResolved())
    	{
    		getParameterValueItems().setExternalValues(environment); 
    	}
    }

    /**
     * Default values live in the request parameters, like current values, and are looked up per
     * call with this parameter as the key.
     */
    public ParameterValues getDefaultValues()
    {
    	MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
    	return multiRequestContext.getRequestParameters().getParameterDefaultValues(this);
    }

    public ParameterValues getParameterValueItems()
    {
    	MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
    	return multiRequestContext.getRequestParameters().getParameterValueItems(this);
    }

    /**
     * The clear step also resets the explicit-not-supplied flag. The flag is copied back only when
     * items is a ParameterValues. A plain list, such as the ArrayList built by
     * validateXmlValuesWithDataType, therefore leaves the flag false.
     */
    void setParameterValueItems(List<ParameterValueItem> items)
    {
    	clearParameterValueItems();
    	if (items instanceof ParameterValues)
    		getParameterValueItems().setValueExplicitlyNotSupplied(((ParameterValues)items).isValueExplicitlyNotSupplied());
		getParameterValueItems().addAll(items);
    }

    public void clearParameterValueItems()
    {
    	getParameterValueItems().clear();
		getParameterValueItems().setValueExplicitlyNotSupplied(false);
    }
    
    /**
     * Drops this parameter's entry from the request parameters, whereas clearParameterValueItems
     * only empties it.
     */
    public void removeParameterValues()
    {
    	MultiRequestContext multiRequestContext = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
    	multiRequestContext.getRequestParameters().removeParameterValues(this);
    }
    
    public void addValue(String value) {
    	getParameterValueItems().addValue(value);
    }
    
    public void addValue(IValue value)
    {
    	getParameterValueItems().addValue(value);
    }

    public void addValue(boolean inclusive,
                         String theDisplayValue,
                         String theInternalValue)
    {
    	getParameterValueItems().addValue(inclusive, theDisplayValue, theInternalValue);
    }

    /**
     * Each item must be a SimpleParameterValueItem, or the cast throws ClassCastException. The
     * array's runtime type is Value[], so each converted value must also be a Value instance.
     */
    public IValue[] getParameterValues()
    {
    	IValue[] values = new Value[getParameterValueItems().size()];
    	for(int i=0; i <  values.length; i++) {
    		SimpleParameterValueItem valueItem =  (SimpleParameterValueItem)(getParameterValueItems().get(i));
    		values[i] = valueItem.getValueFromInternalValue();
    	}
    	return values;
    }

    public void setMasterDetailLinkParameter(boolean aMasterDetailLinkFlag)
    {
    	masterDetailLinkFlag = aMasterDetailLinkFlag;
    }

    public boolean isMasterDetailLinkParameter()
    {
    	return masterDetailLinkFlag;
    }

    /**
     * Returns the text of the named child element, or an empty string when the child is missing;
     * it never returns null.
     */
    private static String getValueProperty(Element parameterValueElement,
                                           String propertyName)
    {
    	String propText = new String();
        Element propElement=parameterValueElement.element(propertyName);
        if(null != propElement)
        {
            propText=propElement.getText();
        }
        return propText;
    }

    
    public String getDataItemRef()
    {
    	return dataItemRef;
    }

    public void setDataItemRef(String adataItemRef)
    {
    	dataItemRef = adataItemRef;
    }

    public boolean isDataSourceParameter() {
    	return isDataSourceParameter;
    }
    
    public void setIsDataSourceParameter(boolean value) {
    	this.isDataSourceParameter=value;
    }
    
    public boolean isSAPVariableFixedValue() {
    	return this.isSAPVariableFixedValue;
    }
    
    public void setSAPVariableHasFixedValue(boolean value) {
    	this.isSAPVariableFixedValue=value;
    	
    }
    
    public boolean isLiteral()
    {
    	return isLiteral;
    }
    
    public void setIsLiteral(boolean value)
    {
    	isLiteral=value;
    }
    
    public IDataType getDataType(){
    	return dataType;
    }
    
    /*
     * This adjusts the dataType of the parameter to better reflect the given value:
     * integers with a model size of 8 are promoted to LongType, integers with a
     * model size of 2 are treated as SmallintType, and if the value cannot be
     * converted to the type, a fallback type (string, double, varchar) is returned.
     */
    public IDataType getDataType(String value)
    {
    	// A null type or an empty value returns the declared type unchanged, without trying any
    	// conversion.
    	if(dataType==null || value==null || value.length()==0 )
    		return dataType;
    	
    	// Size 8 returns LongType before any value check, so even non-numeric text gets LongType.
    	if (dataType.isInteger() && modelSize == 8)
    	{
    		return LongType.LONGTYPE;
    	}
    	
    	IDataType adjustedDataType=dataType;
    	if (dataType.isInteger() && modelSize == 2){
    		adjustedDataType = SmallintType.SMALLINTTYPE;
    	}
    	
    	// Only the adjusted type code chooses the case. For example, an integer with model size 2
    	// and the value "70000" goes to the INT16 case. If the smallint conversion throws, the
    	// digits-only pattern matches and the string type is returned.
    	switch(adjustedDataType.getCCLTypeCode()){
    		case DataTypeCode.CCLDTYPEINT16:
    			adjustedDataType = adjustType(adjustedDataType, PATTERN_NUMBER, value, StringType.DEFAULTSTRINGTYPE);
    			break;
    			
    		case DataTypeCode.CCLDTYPEINT32:
    			// Any E, e, dot or comma moves the value to a float attempt. For example, "1,5":
    			// if FloatType rejects it, the scientific pattern matches and DoubleType is
    			// returned. Text with none of these characters stays on the integer path.
    			if(value.contains("E") || value.contains("e") || value.contains(".") || value.contains(",") ){
    				adjustedDataType = adjustType(FloatType.FLOATTYPE, PATTERN_SCI_FLOAT, value, DoubleType.DOUBLETYPE);
    			}else{
    				adjustedDataType = adjustType(adjustedDataType, PATTERN_NUMBER, value, StringType.DEFAULTSTRINGTYPE);
    			}
    			break;
    			
    		case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
				try {
					// The conversion test uses the declared dataType, not adjustedDataType. On
					// failure, the varchar size equals the value's length, e.g. 5 for "hello".
					Value dataValue = (Value) dataType.createValue();
					dataValue.set(value);
				} catch (ValueConversionException e) {
					adjustedDataType = DataTypeFactory.getVarcharType(value.length());
				}
				break;
			case DataTypeCode.CCLDTYPENVARCHAR:
				try {
					Value dataValue = (Value) dataType.createValue();
					dataValue.set(value);
				} catch (ValueConversionException e) {
					adjustedDataType = DataTypeFactory.getNVarcharType(value.length());
				}
				break;
    			
    		case DataTypeCode.CCLDTYPEMEMBERCAPTION:
				// Only relational providers switch member captions to varchar; for other providers
				// the type is kept.
				if (DataSourceTypeEnum.isRelational(this.getProviderName())){
    				adjustedDataType = DataTypeFactory.getVarcharType(value.length());
    			}
    			break;
    		
    		default:
    			//Nothing to do here.
    			break;
    	}
    	return adjustedDataType;
    }
    
    
    /**
     * Returns expectedDataType unless creating a value of that type throws
     * ValueConversionException and the text also matches pattern. Only then is alternateDataType
     * returned. A value that fails conversion but not the pattern keeps expectedDataType.
     */
    public IDataType adjustType(IDataType expectedDataType,Pattern pattern, String value, IDataType alternateDataType ){
    	IDataType newDataType = expectedDataType;
    	try{
			Value dataValue = (Value) expectedDataType.createValue();
			dataValue.set(value);
		}catch(ValueConversionException vce){
			// use the alternate type only if the value matches the given pattern
			Matcher m = pattern.matcher(value);
			if (m.matches()){
				newDataType = alternateDataType;
			}
		}
    	return newDataType;
    }
    
    /**
     * The first call takes dType as is. Later calls keep whichever of the old and new types
     * DataTypeComparator judges more restrictive, then refresh dataTypeName to match.
     */
    public void setDataType(IDataType dType){
    	IDataType compatibleType = dType;
    	if (null != dataType){
    		compatibleType = DataTypeComparator.getMoreRestrictiveDataType(this.getName(),dataType, dType); 
    	}
    	dataType=compatibleType;
    	setDataTypeName();
    }
    
    //Sets data type without comparing with existing
    public void setAdjustedDataType(IDataType dType){
    	dataType = dType;
    	setDataTypeName();
    }
    
    public ParameterCapabilities getCapabilities() {
		return capabilities;
	}

    
    /**
     * Maps the type code to the data type name used in the XML type element and in persistence.
     * MemberType values replace their code with the constant 43 before the switch, so their name
     * comes from whichever case that code hits. Codes not listed give "xsdString".
     */
    public void setDataTypeName()
    {
    	int cclDataType = dataType.getCCLTypeCode();
    	if(dataType instanceof MemberType)
    	{
    		cclDataType=43;
    	}
    	
    	switch (cclDataType)
    	{
            case DataTypeCode.CCLDTYPEINT16:
            	dataTypeName="xsdShort";
            	break;
            case DataTypeCode.CCLDTYPEINT32:
            	dataTypeName="xsdInt";
            	break;
            case DataTypeCode.CCLDTYPEINT64:
                dataTypeName="xsdLong";
                break;
            case DataTypeCode.CCLDTYPEFLOAT:
                dataTypeName="xsdFloat";
                break;
            case DataTypeCode.CCLDTYPEDOUBLE:
                dataTypeName="xsdDouble";
                break;
            case DataTypeCode.CCLDTYPEDECIMAL:
            	dataTypeName="xsdDecimal";
            	break;
            case DataTypeCode.CCLDTYPEDATE:
            case DataTypeCode.CCLDTYPEDATE2:
                dataTypeName="xsdDate";
                break;
            case DataTypeCode.CCLDTYPETIME:
            case DataTypeCode.CCLDTYPETIMETZ:
            case DataTypeCode.CCLDTYPETIME2:
                dataTypeName="xsdTime";
                break;
            case DataTypeCode.CCLDTYPEDATETIME:
            case DataTypeCode.CCLDTYPETIMESTAMPTZ:
            case DataTypeCode.CCLDTYPETIMESTAMP2:
                dataTypeName="xsdDateTime";
                break;
            case DataTypeCode.CCLDTYPEYMINTERVAL:
            case DataTypeCode.CCLDTYPEINTERVAL2:
            	dataTypeName = "xsdDuration";
            	break;
            case DataTypeCode.CCLDTYPEBINARY:
            case DataTypeCode.CCLDTYPEVARBINARY:
            	dataTypeName="xsdHexBinary";
            	break;
            case DataTypeCode.CCLDTYPEMEMBERUNIQUENAME:
            case DataTypeCode.CCLDTYPEHIERARCHYUNIQUENAME:
            case DataTypeCode.CCLDTYPELEVELLABEL:
            case DataTypeCode.CCLDTYPEMEMBERTYPE:
            	dataTypeName="memberUniqueName";
            	break;
            case DataTypeCode.CCLDTYPEDIMENSIONUNIQUENAME:
            	dataTypeName="hierarchyUniqueName";
            	break;
            default:
            	dataTypeName="xsdString";
    	}

    }

    public String getDataTypeName()
    {
    	return dataTypeName;
    }

    public void setModelSize(int size)
    {
    	modelSize = size;
    }

    public int getModelSize()
    {
    	return modelSize;
    }
    
    /**
     * replaceNulls is passed straight to ParameterValues, which decides what it changes.
     */
    public List<String> getExternalValues(boolean replaceNulls)
    {
    	return getParameterValueItems().getExternalValues(replaceNulls);
    }

    public List<ILevel> getLevels()
    {
    	return levels;
    }

    /**
     * addAll copies the elements, so later changes to theLevels do not reach this parameter;
     * theLevels must not be null.
     */
    public void setLevels(List<ILevel> theLevels)
    {
        // CAN NOT REPLACE THE REFERENCE - MUST USE existing reference to levels
        // list!!!
    	levels.clear();
    	levels.addAll(theLevels);
    }

    public void setHierarchy(IHierarchy theHierarchy)
    {
        if(theHierarchy != null)
        {
            setLevels(theHierarchy.getLevels());
        }
    }

    public String getHierarchyUniqueName()
    {
        // Data-source parameters never report a hierarchy; otherwise the first level's hierarchy
        // stands for all levels.
        if(isDataSourceParameter() || levels.isEmpty())
        {
            return null;
        }
        else
        {
        	return levels.get(0).getHierarchy().getV5UniqueName();
        }
    }
    
    public String getProviderHierarchyUniqueName()
    {
        return providerHierarchyUniqueName;
    }

    public void setProviderHierarchyUniqueName(String value)
    {
    	providerHierarchyUniqueName = value;
    }

    public String getProviderName()
    {
        return providerName;
    }

    /**
     * Acts only while no provider name is set and metadata is given. It then takes the interface
     * of the cube's model data source, and does nothing if MetadataUtil finds no cube.
     * planningEnvironment is not read.
     */
    public void setProviderName(IPlanningEnvironment planningEnvironment, IMetadata metadata) {
    	if (providerName == null && null != metadata) {
        	ICube cube = MetadataUtil.getCube(metadata);
	    	if (null != cube){
	    		setProviderName(cube.getModelDataSource().getInterface());
	    	}
	    }
	}
	
	public void setProviderName(String value)
	{
	    providerName = value;
	}
	
	public final String getQueryName()
	{
	    return queryName;
	}

	public void setQueryName(String aQueryName)
	{
	    queryName = aQueryName;
	}

	public void appendDefaultValueString(StringBuilder buffer)
	{
		// Default values are serialized under the "defaultValue" element, and nothing is appended
		// when that text is empty.
		String defaultValuesString = getDefaultValues().asDOMString(DEFAULT_VALUE);
		if ( defaultValuesString.length() > 0){		
			buffer.append(defaultValuesString);
		}
	}

	/**
	 * The item's xsi:type comes from the data-source flag first, then from resolvedParameter.
	 * Whether values or defaults are written is decided separately by isResolved, so a caller can
	 * pass a flag that differs from the actual resolution. Name, caption, model item, value
	 * expression and paths are escaped, while prompt type and data type name are written as they
	 * are.
	 */
	public void appendItemString(StringBuilder buffer,
                                 boolean resolvedParameter)
    {
    	if (isDataSourceParameter()){
    		buffer.append("<"+ITEM_ELEMENT+" "+XSI_TYPE_ATTRIBUTE+"=\"bus:" + PARAMETER_DATASOURCE + "\">");
    	}
    	else if (resolvedParameter){
    		buffer.append("<"+ITEM_ELEMENT+" "+XSI_TYPE_ATTRIBUTE+"=\"bus:" + PARAMETER_VALUE + "\">");
    	}
    	else{
    		buffer.append("<"+ITEM_ELEMENT+" "+XSI_TYPE_ATTRIBUTE+"=\"bus:" + PARAMETER_STR + "\">");
    	}
    	// use the original prompt name if it differs from the internal name
		if (getParameterName().length() > 0){
			buffer.append("<"+NAME_PROPERTY+" "+XSI_TYPE_ATTRIBUTE+"=\""+XSD_STRING_ATTRIBUTE_VALUE+"\">"+StringSubstitutionEngine.escapeString(getParameterName())+"</" + NAME_PROPERTY + ">");
		}
		if (getPromptType().length() > 0) {
			buffer.append("<"+ATTRIBUTE_PROMPT_TYPE+" "+ XSI_TYPE_ATTRIBUTE + "=\"bus:promptTypeEnum\">" + getPromptType()	+ "</"+ATTRIBUTE_PROMPT_TYPE+">");
		}
		if (getDataTypeName().length() > 0) {
			buffer.append("<" + TYPE_PROPERTY + " " + XSI_TYPE_ATTRIBUTE + "=\"bus:parameterDataTypeEnum\">" + getDataTypeName() + "</" + TYPE_PROPERTY + ">");
		}
		if (getCaption().length() > 0) {

			// CAPTION: BEGIN
			/*
			 * to print something like this
			 * <caption SOAP-ENC:arrayType="bus:multilingualString[1]" xsi:type="SOAP-ENC:Array">
			 * 	<item xsi:type="bus:multilingualString">
			 *		      <value xsi:type="xsd:string">cLabel_Year</value>
			 *    		  <locale xsi:type="xsd:string">en-us</locale>
			 *   </item>
			 * </caption>
			 */
			// we add the counter "1" as we support only one caption
			// which means the size is 1.
			int firstIndex = 1;
			// Always declares an array of size 1 holding a single multilingualString item.
			buffer.append("<"+ATTRIBUTE_CAPTION+" "+SOAP_ENC_ARRAY_TYPE_ATTRIBUTE+"=\"bus:multilingualString[");
			buffer.append(firstIndex);
			buffer.append("]\" "+ XSI_TYPE_ATTRIBUTE + "=\""+SOAP_ENC_ARRAY_ATTRIBUTE_VALUE
					+ "\">");
			buffer.append("<"+ITEM_ELEMENT+" "+XSI_TYPE_ATTRIBUTE+"=\"bus:multilingualString\">");
			buffer.append("<"+VALUE_ELEMENT+" " + XSI_TYPE_ATTRIBUTE + "=\""+ XSD_STRING_ATTRIBUTE_VALUE + "\">"
				+ StringSubstitutionEngine.escapeString(getCaption()) + "</"+VALUE_ELEMENT+">");

			if(getCaptionLocale() != null) {
				buffer.append("<" + LOCALE_ATTR + " "+ XSI_TYPE_ATTRIBUTE + "=\"" + XSD_STRING_ATTRIBUTE_VALUE
						+ "\">" + getCaptionLocale() + "</" + LOCALE_ATTR + ">");
			}

			buffer.append(CLOSINGITEM);
			buffer.append("</"+ATTRIBUTE_CAPTION+">");
			// CAPTION: END
		}

		// Capabilities are written unconditionally, even when they add nothing.
		buffer.append(capabilities.asDOMString());
		
		// Unresolved parameters send their defaults, resolved ones their current values under
		// "values".
		if (!isResolved()) {
			appendDefaultValueString(buffer);
		} else {			
			String valueItemsString = getParameterValueItems().asDOMString(VALUES_ELEMENT);
			buffer.append(valueItemsString);
		}

    	// At most one of the two is written, and the model item wins when both are set.
    	if (!isDataSourceParameter()) {
			if (getModelItem().length() > 0) {
				buffer.append("<"+MODEL_FILTER_ITEM+" "+XSI_TYPE_ATTRIBUTE+"=\""+XSD_STRING_ATTRIBUTE_VALUE+"\">"+StringSubstitutionEngine.escapeString(getModelItem())+"</"+MODEL_FILTER_ITEM+">");
			} else if (getValueExpression().length() > 0) {
				buffer.append("<"+USE_VALUE_EXPRESSION+" "+XSI_TYPE_ATTRIBUTE+"=\"bus:metadataModelExpression\">"+StringSubstitutionEngine.escapeString(getValueExpression())+"</"+USE_VALUE_EXPRESSION+">");
			} 
			
    	}
		// The checks are for null, not length, so an empty path still produces an empty element.
		if (modulePath!=null){
			buffer.append("<"+ATTRIBUTE_MODULE_PATH+" " + XSI_TYPE_ATTRIBUTE + "=\"" +XSD_STRING_ATTRIBUTE_VALUE + "\">" +StringSubstitutionEngine.escapeString(getModulePath())+ "</"+ATTRIBUTE_MODULE_PATH+">");;				
		}		
		if (modelPath!=null){
			buffer.append("<"+ATTRIBUTE_MODEL_PATH+" " + XSI_TYPE_ATTRIBUTE + "=\"" +XSD_STRING_ATTRIBUTE_VALUE + "\">" +StringSubstitutionEngine.escapeString(getModelPath())+ "</"+ATTRIBUTE_MODEL_PATH+">");;				
		}		
		buffer.append(CLOSINGITEM);
    }
    
	
	/**
	 * Builds the JSON counterpart of appendItemString and appends it to jItems before filling it.
	 * Unlike the XML form, capabilities are skipped when empty and invert is added only when true.
	 * The values are not escaped here, and the caption locale is put as a Locale object rather
	 * than as text.
	 */
	public void appendItemJSON(JSONArray jItems, boolean resolvedParameter)
    {
		JSONObject jParam = new JSONObject();
		jItems.add(jParam);
		
    	if (isDataSourceParameter()){
    		jParam.put("parameterType", PARAMETER_DATASOURCE);
    	}
    	else if (resolvedParameter){
    		jParam.put("parameterType", PARAMETER_VALUE);
    	}
    	else{
    		jParam.put("parameterType", PARAMETER_STR);
    	}    	
    	
    	// use the original prompt name if it differs from the internal name
		if (getParameterName().length() > 0){
			jParam.put("name", getParameterName());
		}
		if (getPromptType().length() > 0) {
			jParam.put("promptType", getPromptType());
		}
		if (getDataTypeName().length() > 0) {
			jParam.put(TYPE_PROPERTY, getDataTypeName());
		}

		if (getCaption().length() > 0) {
			JSONArray capItems = new JSONArray();
			// Caption is a one-element array holding an object with value and optional locale,
			// matching the single-caption XML shape.
			jParam.put("caption", capItems);			
			JSONObject capObj = new JSONObject();
			capItems.add(capObj);
			
			capObj.put(VALUE_ELEMENT, getCaption());
			
			if(getCaptionLocale() != null) {
				capObj.put(LOCALE_ATTR, getCaptionLocale());
			}
		}

		if(capabilities != null && !capabilities.isEmpty())
			capabilities.appendJSON(jParam);
		
		if (!isResolved()) {
			getDefaultValues().appendJSON(DEFAULT_VALUE, jParam);
		} else {			
			getParameterValueItems().appendJSON(VALUES_ELEMENT, jParam);
		}

    	if (!isDataSourceParameter()) {
			if (getModelItem().length() > 0) {
				jParam.put(MODEL_FILTER_ITEM, getModelItem());
			} else if (getValueExpression().length() > 0) {
				jParam.put(USE_VALUE_EXPRESSION, getValueExpression());
			} 
			
    	}
		if (modulePath!=null){
			jParam.put(ATTRIBUTE_MODULE_PATH, getModulePath());	
		}		
		if (modelPath!=null){
			jParam.put(ATTRIBUTE_MODEL_PATH, getModelPath());					
		}
		if(invert)
			jParam.put(ATTRIBUTE_INVERT, invert);
    }

	
    
	/**
	 * The item type is always the plain parameter type. The name is the argument rather than this
	 * object's name. The type and model-filter elements are written even when their text is empty.
	 */
	public Element createParameterElement(String parameterName) {
		Element parameterElement =  DocumentHelper.createElement(ITEM_ELEMENT);
		parameterElement.addAttribute(XSI_TYPE_ATTRIBUTE, "bus:"+PARAMETER_STR);
		Element nameElement = parameterElement.addElement(NAME_PROPERTY);
		nameElement.addAttribute(XSI_TYPE_ATTRIBUTE, XSD_STRING_ATTRIBUTE_VALUE);
		nameElement.setText(parameterName);
		
		Element typeElement = parameterElement.addElement(TYPE_PROPERTY);
		typeElement.addAttribute(XSI_TYPE_ATTRIBUTE, "bus:parameterDataTypeEnum");
		typeElement.setText(getDataTypeName());

		capabilities.asDOMElement(parameterElement);

		Element modelFilterItemElement = parameterElement.addElement(MODEL_FILTER_ITEM);
		modelFilterItemElement.addAttribute(XSI_TYPE_ATTRIBUTE, XSD_STRING_ATTRIBUTE_VALUE);		
		modelFilterItemElement.setText(getModelItem());
				
		return parameterElement;
	}

	/**
	 * Create an XML DOM Element for the parameter value object.
	 */
	public Element createParameterValueElement() {
		Element parameterValueElement = DocumentHelper.createElement(VALUE_ELEMENT);

		ParameterValues values = getParameterValueItems();

		if (!values.isEmpty()) {
			V5ParameterValueItem value = (V5ParameterValueItem) values.get(0);
			Element itemElem = parameterValueElement.addElement(ITEM_ELEMENT);
			if ( values.isValueExplicitlyNotSupplied()) {				
				itemElem.addAttribute("nil", "true");
			}else {
				Element useElem = itemElem.addElement(USE_ELEMENT);
				useElem.setText(value.getInternalValue());
			}
		}

		return parameterValueElement;
	}
    
    /**
     * OR-ing makes the flag sticky: once true, later calls with false leave it true.
     */
    public void setParameterValueRequiredBeforePlanning(boolean aParameterValueRequired){
    	isParameterValueRequired |= aParameterValueRequired; 
    }
    
    public boolean isParameterValueRequiredBeforePlanning(){
    	return isParameterValueRequired; 
    }
    
    public void setIsDMRParameter(boolean isDMRParameterUsed)
    {
    	/*
    	 * Once the parameter was used inside a DMR selection,
    	 * it stays marked as a DMR parameter.
    	 */
    	isDMRParameter|=isDMRParameterUsed;
    }
    
    public boolean isDMRParameter()
	{
		return isDMRParameter;
	}

    public void setIsUsedByScrollCursor(boolean value)
    {
        isUsedByScrollCursor = value;
    }
    public boolean isUsedByScrollCursor()
    {
        return isUsedByScrollCursor;
    }
    
    /**
     * Without a provider name the answer is always false. For non-literal parameters, && binds
     * tighter than ||, so the last alternative needs both the provider match and a date type. That
     * branch calls getDataType(), which must then be non-null. For literal parameters, the type is
     * compared by reference with the single TIMESTAMPTYPE instance, so another timestamp type
     * object does not qualify.
     */
    public boolean doResolveExternalName()
    {
	/*
	 * if the isLiteral attribute is true, we should NOT call resolveExternalName
	 * unless it is a timestamp parameter on Microsoft or Essbase
	 */
	if( providerName == null ){
	    return false;
	}

	if(!isLiteral()) {
	    if (DataSourceTypeEnum.isEssbase(providerName)
			||
			(providerName.equals("PC") && !this.getLevels().isEmpty())
			|| providerName.equals("BW") && this.getDataType().isDate()
		)  {
		return true;
	    }
	}
	else
       	    if(this.getDataType() == TimestampType.TIMESTAMPTYPE && 
            		   (DataSourceTypeEnum.isMicrosoft(providerName) || DataSourceTypeEnum.isEssbase(providerName)))
	    {
	    	return true;
	    }
	        return false;
    	}
    
    /**
     * True only when a provider name is set and DataSourceTypeEnum places it in the one family
     * checked here.
     */
    public boolean allowDateOnlyTimestampValue()
    {
    	if( providerName == null ){
   	    	return false;
   		}
       	if(DataSourceTypeEnum.isEssbase(providerName))
	    {
	    	return true;
	    }
    	return false;
    }
    
    
    
    /**
     * A null argument leaves the current index, initially -1, unchanged.
     */
    public void setOrderIndex(Integer theOrderIndex)
    {
    	if(theOrderIndex != null) {
            orderIndex=theOrderIndex;
    	}    
    }
    
    public int getOrderIndex()
    {
    	return orderIndex;
    }

    public int getColumnNo()
    {
    	return columnNo;
    }
    
    public void setErrorCode(UnresolvedParameterException.ParameterErrorCodeEnum code)
    {
    	errorCode=code;
    }
    
    public UnresolvedParameterException.ParameterErrorCodeEnum getErrorCode()
    {
    	return errorCode;
    }
    
	/**
	 * Returns normally only through the two early exits; any other path throws. The levels list
	 * must be non-empty, which validateValue guarantees before calling.
	 */
	private void validateValueForLevels(V5MemberUniqueName munNode,V5BoundMemberUniqueName boundMun) 
	{
		if (isMasterDetailLinkParameter() && isSameMasterDetailLinkLevel(munNode)) {
			return;
		}
				
	    /*
	     * The model part of the MUN was already reset to match a level of this
	     * parameter, so the value is accepted once.
	     */
	    if (isModelPartReset) {
	    	// The flag is consumed here, so a single reset accepts exactly one validation; the
	    	// next value needs another resetModel.
	    	isModelPartReset=false;
	    	return;		
		}
	    
		// Level names are joined with commas for the message, e.g. levels L1 and L2 give "L1,L2".
		StringBuilder sbLevelNames = new StringBuilder( levels.get(0).getV5UniqueName() );
		for ( int idx=1; idx<levels.size(); idx++ ) {
			sbLevelNames.append(",");
			sbLevelNames.append(levels.get(idx).getV5UniqueName());
		}
		
		// Master-detail parameters report their query name, while other parameters report their
		// own name.
		if (isMasterDetailLinkParameter()) {
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidMasterDetailLinkValue, getQueryName(), sbLevelNames.toString(), munNode.getModel());
		}
		throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidPromptValue, getName(), sbLevelNames.toString(), munNode.getModel());		
	}

	// For a MUN value, reset the model name to match the metadata internal name of the level
	public void resetModel(V5MemberUniqueName munNode,V5BoundMemberUniqueName boundMun) 
	{
		// Does nothing without levels or while an earlier reset has not yet been consumed by
		// validateValueForLevels.
		if( getLevels().isEmpty() || isModelPartReset)
			return;
		
		isModelPartReset=resetModelPart(munNode, boundMun);
	}
	
	private boolean resetModelPart(V5MemberUniqueName munNode,V5BoundMemberUniqueName boundMun) 
	{		
	    /*
	     * Compares the model part of the MUN (or the bound level) with the levels of
	     * this parameter. If it matches a level by its ID or by its name without the
	     * leading prefix, the model of the MUN is set to the level's unique name.
	     */
		String munName = munNode.getModel();
		// A bound value's level name replaces the MUN's model text for the comparisons below;
		// boundMun may be null.
		if(boundMun!=null)
		{
			munName=boundMun.getLevel().getV5UniqueName();
		}
		for( ILevel level : levels) {			
			String levelName = level.getV5UniqueName();
			// An exact match returns true without changing munNode.
			if (munName.compareTo(levelName) == 0 )
				return true;
			
			if ( ! level.isDMR() ) {
				ILevel mfwLevel = level;
				if ( ! mfwLevel.isMFW() ) {
					// Non-MFW levels are rebound through the planning environment's metadata
					// connection, and the result must be an ILevel for the cast to hold.
					mfwLevel = (ILevel) (munNode.getPlanningEnvironment().getMetadataConnection().bindMetadataReference(level.getV5UniqueName()));
				}
				if ( mfwLevel.isMFW() ) {
					String id = (String) mfwLevel.getProperty("ID");
					// The ID is compared against the MUN node's own model text, not against the
					// bound level name used elsewhere.
					if ( id != null && id.equals(munNode.getModel()) ) {
						munNode.setModel( mfwLevel.getV5UniqueName() );
						return true;
					}
					// Check again after stripping the prefix up to the first dot
					String munWithoutNS = null;
					String levelNameWithoutNS = null;
					// For example, MUN "B.Year" and level "A.Year" both give "Year", so the model
					// becomes "A.Year". A name without a dot yields null on its side, and then no
					// match is made.
					int index1 = munName.indexOf(DOT);
					int index2 = levelName.indexOf(DOT);
					
					if(index1!= -1)
						 munWithoutNS = munName.substring(index1+1, munName.length());
					if(index2!= -1)
						 levelNameWithoutNS = levelName.substring(index2+1, levelName.length());
					
					if ( levelNameWithoutNS != null && levelNameWithoutNS.equals( munWithoutNS ) ) {
					    munNode.setModel( levelName );
					    return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * node must be a V5MemberUniqueName, or the casts throw. The result is cached in the field,
	 * which is also persisted. With no levels the cached value is returned unchanged. A failed
	 * direct comparison is retried with the bound metadata's unique name when a metadata
	 * connection exists.
	 */
	public boolean isSameMasterDetailLinkLevel(IXQEQueryNode node)
	{	      
		if(levels.isEmpty()){
			return isSameMasterDetailLinkLevel;
		}
		isSameMasterDetailLinkLevel = isSameMasterDetailLinkLevel(((V5MemberUniqueName)node).getModel());
		if(!isSameMasterDetailLinkLevel){
			PlanningEnvironment env = (PlanningEnvironment)((V5MemberUniqueName)node).getPlanningEnvironment();
			if(env.getMetadataConnection() != null){
				V5NameBinding nameBinding = new V5NameBinding(env);
			    IMetadata metaData = nameBinding.bindModelIdentifier(((V5MemberUniqueName)node).getModel(), false);
				isSameMasterDetailLinkLevel = isSameMasterDetailLinkLevel(metaData.getV5UniqueName());
			}
		}
		return isSameMasterDetailLinkLevel;
	}
    
	
	/**
	 * With a multi-valued capability and a value count other than one, only the first level is
	 * compared. The loop otherwise falls back to the stored field, so a true from an earlier call
	 * carries over. A null value list skips the multi-valued branch.
	 */
	public boolean isSameMasterDetailLinkLevel(String level) {
		List<String> parameterValues = getExternalValues(false);
		// with several values only the first level is compared
		if (getCapabilities().isMultivalued() && null != parameterValues &&
				parameterValues.size() != 1) {
			String paramLevel = levels.get(0).getV5UniqueName();
			return level.equals(paramLevel);
		}
		
		for (int i=0; i<levels.size(); i++) {
			if (level.equals(levels.get(i).getV5UniqueName())) {
				return true;
			}
		}
		return isSameMasterDetailLinkLevel;
    }
	
	/**
	 * A parameter with levels needs a V5MemberUniqueName value, and anything else throws. Without
	 * levels no check is done. boundValue may be null.
	 */
	public void validateValue(IXQEQueryNode value, V5BoundMemberUniqueName boundValue)
	{
		if ( ! getLevels().isEmpty() && ! (value instanceof V5MemberUniqueName)) {
			throw new XQERuntimeException( XQEMessageKeys.PLN_InvalidPromptValueForMember, getName() );
		}

		if ( ! getLevels().isEmpty()) {
			validateValueForLevels( (V5MemberUniqueName) value, boundValue );
		}
	}
	
    public boolean isExplicitValueRequired() {
		return explicitValueRequired;
	}
	
	public void setExplicitValueRequired(boolean explicitValueRequiredParam) {
    	explicitValueRequired |= explicitValueRequiredParam;
	}
	
	
	/**
	 * Sets the original prompt name the user defined.
	 */
	public void setOriginalName(String theOrigName)
	{
        origName = theOrigName;
	}

	/**
	 * Returns the original name if it is set and differs from the name, otherwise the name.
	 */
	public final String getParameterName()
	{
		// For example, name "p1" with origName "Year" gives "Year", while an empty origName or one
		// equal to "p1" gives "p1".
		if(origName.length() > 0 && !origName.equals(name))
		{
			return origName;
		}
		else return name;
    }
	
	public boolean parameterReplacedByValue(){
		return this.parameterReplacedByValue;
	}
	
	public void setParameterReplacedByValue(boolean value){
		this.parameterReplacedByValue=value;
	}
	
	/**
	 * Converts the internal values which are valid XML constants of the parameter's
	 * data type to their corresponding UDA values. Returns false if a value can't be converted.
	 */
	public boolean validateXmlValuesWithDataType(){
		// An empty value list passes with no rewrite.
		ParameterValues valueItems = getParameterValueItems();
		if(valueItems.isEmpty()){
			return true;
		}
		
		ArrayList<ParameterValueItem> newValueItems = new ArrayList<ParameterValueItem>(); 
		for(int i = 0; i < valueItems.size(); i++){
			
			// Every item must be a V5ParameterValueItem, otherwise this throws before any later
			// item is looked at.
			if (!(valueItems.get(i) instanceof V5ParameterValueItem))
				throw new XQERuntimeException( XQEMessageKeys.PLN_Invalid_Parameter_Value,getName());			
				
			V5ParameterValueItem valueItem = (V5ParameterValueItem)valueItems.get(i);
			String userValue = valueItem.getInternalValue();
			
			if ( userValue != null) {
				// If the user value is a valid XML const type then convert it to 
				//the corresponding UDA value.
	  			String udaValue = MacroPromptUtils.convertValidXMLConstToUDAValue(userValue, this.getDataType());
	  			// Items are rewritten in place, so when one fails here the earlier items already
	  			// hold their converted values. Null internal values are kept as they are.
	  			if(udaValue == null)
	  				return false;
	   
				valueItem.setInternalValue(udaValue);
			}
			
			newValueItems.add(valueItem);			
		}
		
		// The list passed is a plain ArrayList, so setParameterValueItems leaves the
		// explicit-not-supplied flag false.
		setParameterValueItems(newValueItems);
		return true;
	}


	/**
	 * The variable's data type goes through setDataType, so it is merged with any existing type. A
	 * mandatory entry type sets explicitValueRequired, which stays true afterwards. External
	 * values are set last, after the type and flags are in place.
	 */
	public void setVariableInfo(PlanningEnvironment environment, IVariable variable) {
		setCaption(variable.getCaption());
		setIsDataSourceParameter(true);
		setDataType(variable.getDataType());
		setIsLiteral(false);
		setProviderHierarchyUniqueName(variable.getHierarchyUniqueName());
		boolean isMandatoryVariable = (variable.getEntryType() == VariableEntryTypeEnum.MANDATORY);
		this.setExplicitValueRequired(isMandatoryVariable);
		this.getParameterValueItems().setExternalValues(environment);
	}

	@Override
	public void persist(XQEPersistContext ctx, String optionalName) {
		
		// When beginElement returns false, nothing is written and endElement is not called.
		if(ctx.beginElement(this, optionalName, -1)) {
			persistAttributeProperties(ctx);
			persistElementProperties(ctx);
			ctx.endElement();
		}
	}
	 public void persistAttributeProperties(XQEPersistContext ctx){
	 	// The persisted fields are these scalars only. dataType itself, the value lists and the
	 	// run-time flags (DMR, scroll cursor, global, request-provided, reference counts, model
	 	// reset, no-fault, location, name variable) are not written, so a restored object starts
	 	// with dataType null.
	 	ctx.property(NAME_PROPERTY,name);
		ctx.property(ATTRIUTE_ORIG_NAME,origName);
		ctx.property(ATTRIBUTE_CAPTION,caption);
		ctx.property(ATTRIBUTE_CAPTION_LOCALE,captionLocale);
		ctx.property(ATTRIBUTE_MODEL_ITEM,modelItem);
		ctx.property(ATTRIBUTE_VALUE_EXPRESSION,valueExpression);
		ctx.property(ATTRIBUTE_PROMPT_TYPE,promptType);
		ctx.property(ATTRIBUTE_DATAITEM_REF,dataItemRef);
		ctx.property(ATTRIBUTE_MASTER_DETAIL_LINK_FLAG,(Boolean)masterDetailLinkFlag);
		ctx.property(ATTRIBUTE_IS_LITERAL,(Boolean)isLiteral);
		ctx.property(ATTRIBUTE_DATATYPE_NAME,dataTypeName);
		ctx.property(ATTRIBUTE_MODEL_SIZE,(Integer)(modelSize));
		ctx.property(ATTRIBUTE_IS_DATA_SOURCE_PARAMETER,(Boolean)isDataSourceParameter);
		ctx.property(ATTRIBUTE_PROVIDER_HIERARCHY_UNIQUE_NAME,providerHierarchyUniqueName);
		ctx.property(ATTRIBUTE_PROVIDER_NAME,providerName);
		ctx.property(ATTRIBUTE_QUERY_NAME,queryName);
		ctx.property(ATTRIBUTE_IS_PARAMETER_VALUE_REQUIRED,(Boolean)isParameterValueRequired);
		ctx.property(ATTRIBUTE_IS_SAME_MASTER_DETAIL_LINK_LEVEL,(Boolean)isSameMasterDetailLinkLevel);
		ctx.property(ATTRIBUTE_ORDER_INDEX,(Integer)orderIndex);
		ctx.property(ATTRIBUTE_COLUMNNO,(Integer)columnNo);
		ctx.property(ATTRIBUTE_ERROR_CODE,errorCode);
		ctx.property(ATTRIBUTE_EXPLICIT_VALUE_REQUIRED,(Boolean)explicitValueRequired);
		ctx.property(ATTRIBUTE_PARAMETER_REPLACED_BY_VALUE,(Boolean)parameterReplacedByValue);
		ctx.property(ATTRIBUTE_IS_SAP_VARIABLE_FIXED_VALUE,(Boolean)isSAPVariableFixedValue);
		ctx.property(ATTRIBUTE_MODULE_PATH,modulePath);		
		ctx.property(ATTRIBUTE_MODEL_PATH,modelPath);
		ctx.property(ATTRIBUTE_INVERT,(Boolean)invert);
	 }
	 
	 /**
	  * capabilities and levels go out as element properties, which restoreChildren reads back by
	  * their pname.
	  */
	 public void persistElementProperties(XQEPersistContext ctx){
	 	if(capabilities!=null)
	 	ctx.elementProperty(ELEMENT_CAPABILITIES,capabilities);
	 	
	 	if(levels!=null)
	 	ctx.elementProperty(ELEMENT_LEVELS,levels);
	 }
	 
	 @Override
	 public void restore(XQERestoreContext ctx,Element node) {
	 	restoreAttributes(ctx,node);
	 	restoreChildren(ctx,node);
	 	
	 }
	 /**
	  * Each attribute goes through restoreAttributeProperty, and attributes with unrecognised
	  * names are ignored.
	  */
	 public void restoreAttributes(XQERestoreContext ctx,Element node){
	 	int size = node.attributeCount();
	 	for(int i=0;i<size;i++){
	 		Attribute att = node.attribute(i);
	 		restoreAttributeProperty(ctx,att);
	 	}
	 }
	 /**
	  * Each value is cast to the field's type, and Boolean and Integer values unbox into
	  * primitives. The context must therefore return non-null values of those types for those
	  * keys.
	  */
	 protected void restoreAttributeProperty(XQERestoreContext ctx,Attribute att) {
	 	String attName = att.getName();
		if(attName.equals(NAME_PROPERTY))
		{
			Object val = ctx.attributeValue(att);
			this.name = (String)val; 	
		}
		else if(attName.equals(ATTRIUTE_ORIG_NAME))
		{
			Object val = ctx.attributeValue(att);
			this.origName = (String)val; 	
		}
		else if(attName.equals(ATTRIBUTE_CAPTION))
		{
			Object val = ctx.attributeValue(att);
			this.caption = (String)val; 	
		}
		else if(attName.equals(ATTRIBUTE_CAPTION_LOCALE))
		{
			Object val = ctx.attributeValue(att);
			this.captionLocale = (Locale)val; 	
		}
		else if(attName.equals(ATTRIBUTE_MODEL_ITEM))
		{
			Object val = ctx.attributeValue(att);
			this.modelItem = (String)val; 	
		}
		else if(attName.equals(ATTRIBUTE_VALUE_EXPRESSION))
		{
			Object val = ctx.attributeValue(att);
			this.valueExpression = (String)val; 	
		}
		else if(attName.equals(ATTRIBUTE_PROMPT_TYPE))
		{
			Object val = ctx.attributeValue(att);
			this.promptType = (String)val; 	
		}
		else if(attName.equals(ATTRIBUTE_DATAITEM_REF))
		{
			Object val = ctx.attributeValue(att);
			this.dataItemRef = (String)val; 
		}
		else if(attName.equals(ATTRIBUTE_MASTER_DETAIL_LINK_FLAG))
		{
			Object val = ctx.attributeValue(att);
			this.masterDetailLinkFlag = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_IS_LITERAL))
		{
			Object val = ctx.attributeValue(att);
			this.isLiteral = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_DATATYPE_NAME))
		{
			Object val = ctx.attributeValue(att);
			this.dataTypeName = (String)val; 
		}
		else if(attName.equals(ATTRIBUTE_MODEL_SIZE))
		{
			Object val = ctx.attributeValue(att);
			this.modelSize = (Integer)val; 
		}
		else if(attName.equals(ATTRIBUTE_IS_DATA_SOURCE_PARAMETER))
		{
			Object val = ctx.attributeValue(att);
			this.isDataSourceParameter = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_PROVIDER_HIERARCHY_UNIQUE_NAME))
		{
			Object val = ctx.attributeValue(att);
			this.providerHierarchyUniqueName = (String)val; 
		}
		else if(attName.equals(ATTRIBUTE_PROVIDER_NAME))
		{
			Object val = ctx.attributeValue(att);
			this.providerName = (String)val; 
		}
		else if(attName.equals(ATTRIBUTE_QUERY_NAME))
		{
			Object val = ctx.attributeValue(att);
			this.queryName = (String)val; 
		}
		else if(attName.equals(ATTRIBUTE_IS_PARAMETER_VALUE_REQUIRED))
		{
			Object val = ctx.attributeValue(att);
			this.isParameterValueRequired = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_IS_SAME_MASTER_DETAIL_LINK_LEVEL))
		{
			Object val = ctx.attributeValue(att);
			this.isSameMasterDetailLinkLevel = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_ORDER_INDEX))
		{
			Object val = ctx.attributeValue(att);
			this.orderIndex = (Integer)val; 
		}
		else if(attName.equals(ATTRIBUTE_COLUMNNO))
		{
			Object val = ctx.attributeValue(att);
			this.columnNo = (Integer)val; 
		}
		else if(attName.equals(ATTRIBUTE_ERROR_CODE))
		{
			Object val = ctx.attributeValue(att);
			this.errorCode = (UnresolvedParameterException.ParameterErrorCodeEnum)val; 
		}
		else if(attName.equals(ATTRIBUTE_EXPLICIT_VALUE_REQUIRED))
		{
			Object val = ctx.attributeValue(att);
			this.explicitValueRequired = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_PARAMETER_REPLACED_BY_VALUE))
		{
			Object val = ctx.attributeValue(att);
			this.parameterReplacedByValue = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_IS_SAP_VARIABLE_FIXED_VALUE))
		{
			Object val = ctx.attributeValue(att);
			this.isSAPVariableFixedValue = (Boolean)val; 
		}
		else if(attName.equals(ATTRIBUTE_MODULE_PATH))
		{
			Object val = ctx.attributeValue(att);
			this.modulePath = (String)val;
		}
		else if(attName.equals(ATTRIBUTE_MODEL_PATH))
		{
			Object val = ctx.attributeValue(att);
			this.modelPath = (String)val;
		}
		else if(attName.equals(ATTRIBUTE_INVERT))
		{
			Object val = ctx.attributeValue(att);
			this.invert = (Boolean)val; 
		}
		
	}
	/**
	 * Only children with a non-empty namespace URI count as element properties; others are
	 * skipped.
	 */
	protected void restoreChildren(XQERestoreContext ctx,Element node){
		List<Element> childList = node.elements();
		int nChildren = childList.size();
		for(int i=0;i<nChildren;i++){
			Element child = childList.get(i);
			String namespace = child.getNamespace().getURI();
			if(!namespace.isEmpty())
			restoreElementProperty(ctx,child);
		}
	}
	/**
	 * Each such child must carry a pname attribute, or the equals call throws. The restored levels
	 * list replaces the field's reference, unlike setLevels.
	 */
	protected void restoreElementProperty(XQERestoreContext ctx,Element node) {
		String pname = node.attributeValue("pname");
		if(pname.equals(ELEMENT_CAPABILITIES))
		{
			Object val = ctx.elementValue(node);
			this.capabilities = (ParameterCapabilities)val; 
		}
		else if(pname.equals(ELEMENT_LEVELS))
		{
			Object val = ctx.elementValue(node);
			this.levels = (List<ILevel>)val; 
		}
	}

	public void setNameVariable(boolean value) {
		nameVariable=value;
	}

	public boolean getNameVariable() {
		return nameVariable;
	}

	public String getModulePath() {
		return modulePath;
	}

	public void setModulePath(String path) {
		this.modulePath = path;
	}

	public String getModelPath() {
		return modelPath;
	}

	public void setModelPath(String path) {
		this.modelPath = path;
	}


	public boolean hasValueProvidedWithRequest() {
		return hasValueProvidedWithRequest;
	}
	
	public void setHasValueProvidedWithRequest(boolean value){
		hasValueProvidedWithRequest=value;
	}

	/**
	 * @return the isGlobalParameter
	 */
	public boolean isGlobalParameter() {
		return isGlobalParameter;
	}

	/**
	 * @param value the isGlobalParameter to set
	 */
	public void setIsGlobalParameter(boolean value) {
		this.isGlobalParameter = value;
	}
	
	
	public void setIsOnlyReferencedInQuery(boolean value){
		this.isOnlyReferencedInQuery=value;
	}
	
	public void incrementQueryReferenceCount(){
		// While this count is zero, a parameter marked as referenced only in the query counts as
		// resolved in isResolved.
		queryReferenceCount++;
	}

	public void decrementQueryReferenceCount(){
		queryReferenceCount--;
	}

	/**
	 * There is no call to undo this; afterwards isResolved always returns true.
	 */
	public void setPromptHandlingNoFault() {
		promptHandlingNoFault=true;		
	}

	/**
	 * An explicitly set location wins. Otherwise the order is request, global, data source, and
	 * query as the fallback. For example, a global parameter whose value came with the request
	 * gives REQUEST.
	 */
	public LOCATION getLocation() {
		
		if (paramLocation != null)
			return paramLocation;
		
		if(hasValueProvidedWithRequest){
		   return LOCATION.REQUEST;
		}
		
		if(isGlobalParameter){
		   return LOCATION.GLOBAL;
		}
		
		if(isDataSourceParameter){
		   return LOCATION.DATASOURCE;
		}

		return LOCATION.QUERY;
	}

	public void setLocation( LOCATION location ) {
		paramLocation = location;
	}

	/**
	 * A null argument throws NullPointerException from the string switch, and any unknown keyword
	 * yields the default string type.
	 */
	public static IDataType getParameterDataType(String dataType){
		
		switch (dataType) {
		case "boolean":
			return BooleanType.BOOLEANTYPE;
		case "string":
			return StringType.DEFAULTSTRINGTYPE;
		case "integer":
			return IntegerType.INTEGERTYPE;
		case "decimal":
			return DecimalType.DEFAULT_DECIMALTYPE;
		case "datetime":
			return TimestampType.TIMESTAMPTYPE;
		case "time":
			return TimeType.TIMETYPE;
		case "date":
			return DateType.DATETYPE;
		case "interval":
			return IntervalDayTimeType.DEFAULT_INTERVALDAYTIMETYPE;
		case "memberUniqueName":
			return MemberUniqueNameType.DEFAULTMEMBERUNIQUENAMETYPE;
		default:
			return StringType.DEFAULTSTRINGTYPE;
		}
	}

	public void setInvert(boolean invertValue) {
		this.invert = invertValue;
	}
	public boolean getInvert(){
		return this.invert;
	}
}
