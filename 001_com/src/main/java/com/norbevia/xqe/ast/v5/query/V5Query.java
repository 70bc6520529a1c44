package com.norbevia.xqe.ast.v5.query;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5InvalidAttributeException;
import com.norbevia.xqe.ast.v5.V5InvalidElementException;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqemoser.MoserDataSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * <b>Class</b>: V5Query<br>
 * <b>Description</b>: XQE representation of an input V5 Query.<br>
 */ 
public class V5Query extends V5QueryNode
{
	public static final String MINIMIZE_LOCAL  = "minimizeLocal";
	public static final String DATABASE_ONLY = "databaseOnly";
	public static final String LIMITEDLOCAL = "limitedLocal";

	public static final String NODE_TYPE_NAME = "V5Query";
	public static final String V5_NODE_NAME = "query";
	
	public static final String PROP_STRING_NAME = "name";
	public static final String PROP_BOOLEAN_CUBE_IS_REQUIRED = "CubeIsRequired";
	
	public static final String QUERY_INTENT_METADATA = "metadata";
	
	public static final String PROP_BOOLEAN_IS_TABULAR = "isTabular";
	public static final String PROP_BOOLEAN_IS_RELSTYLE = "isRelStyle";
	public static final String PROP_BOOLEAN_HAS_OLAP_OPERAND = "hasOlapOperand";
	public static final String PROP_BOOLEAN_IS_DMR = "isDMR";
	public static final String PROP_BOOLEAN_IS_ROLAP ="isROLAP";
	public static final String PROP_BOOLEAN_IS_DMR_TO_RQP ="isDMRtoRQP";
	public static final String PROP_BOOLEAN_IS_DMR_V5_TO_LOAD_MEMBER = "isDMRV5toLoadMember";
	
	public static final String PROP_BOOLEAN_IS_PARTIAL_QUERYRESULT = "partialQueryResult";
	public static final String PROP_BOOLEAN_SINGLE_QUERY_MASTER_DETAIL = "singleQueryMasterDetail";
	public static final String PROP_ORIGINAL_V5QUERY = "originalV5Query";
	public static final String PROP_STRING_ROOT_QUERY_NAME = "rootQueryName";
	public static final String PROP_BOOLEAN_RELATIONAL_SUBQUERY = "relationalSubquery";
	
	public static final String PROP_BOOLEAN_SINGLE_CUBE_LOADING = "singleLoadingCubeFromDMR";
	
	public static final String PROP_ROWSTITCH = "rowStitch";
	
	public static final String PROP_SKIP_PARAMETERS_VALIDATION = "skipParametersValidation";
	
	public static final String PROP_STRING_RELATIONAL_SUBQUERY_SOURCE = "relationalSubquerySource";
	public static final String PROP_ALL_JOINS = "allJoins";
	public static final String PROP_PREFERREDMODELITEMS = "preferredModelItems";
	public static final String CURSOR_MODE = "cursorMode";
	private static final String PROP_MODEL_DATA_SOURCE = "dataSource";
	
	private static final String SOURCE = "source";
	private static final String SELECTION = "selection";
	private static final String XMLATTRIBUTES = "XMLAttributes";
	private static final String SLICER = "slicer";
	private static final String DIMENSION_INFO = "dimensionInfo";
	private static final String DETAIL_FILTERS = "detailFilters";
	private static final String SUMMARY_FILTERS = "summaryFilters";
	private static final String MEMBERSET_STRUCTUTRE = "memberSetStructure";
	
	public static final String QUERY_HINTS = "queryHints";
	private static final String VALUE = "value";
	public static final String PROP_CONTAINS_QUERY_HINT = "containsQueryHint";
	
	
    private static final String PROP_IS_REFERENCED = "isReferenced";
    private static final String PROP_REFERENCES_WALKED = "referencesWalked";


	
	/**
	 * Constant given to the <i>distinct</i> property.
	 */
	private static final String PROP_IS_DISTINCT = "isDistinct";

	public static final String PROP_IS_PARSED = "isParsed";
	public static final String PROP_IS_MULTIPARTIDENTIFIER_BOUND = "isBound";
	public static final String PROP_BOOL_REFERENCED_BY_ROOT_QRD = "referencedByRootQRD";
	public static final String PROP_REFERENCE_COUNT = "refCount";
	public static final String PROP_REFERENCE_BY_IN_PREDICATE = "refByInPredicate";
	public static final String PROP_REL_OVER_DMR = "REL_OVER_DMR";
	public static final String PROP_BOOLEAN_MODEL_SECURITY_CHECK_REQUIRED = "modelSecurityCheckRequired";
	public static final String PROP_REFERENCING_ROOT_QRD = "rootQRDName";
	public static final String PROP_ORIGINAL_QUERY_NAME = "originalQueryName";
	public static final String QUERY_USES_BRIDGE = "queryUsesBridge";
	public static final String PROP_TABLE_SAMPLING_TABLE = "tableSamplingTable";
	public static final String PROP_TABLE_SAMPLING_METHOD = "tableSamplingMethod";
	public static final String PROP_TABLE_SAMPLING_PERCENT = "tableSamplingPercent";
	public static final String PROP_TABLE_SAMPLING_ROW_COUNT = "tableSamplingRowCount";
	public static final String PROP_TABLE_SAMPLING_SEED = "tableSamplingSeed";
	public static final String PROP_TABLE_SAMPLING_THROW_ON_SUBQUERY = "tableSamplingThrowOnSubquery";
	public static final String PROP_IS_STATS_QUERY = "isStatsQuery";
	public static final String PROP_BOOLEAN_UNWOUND = "unwound";
	public static final String STR_DYNAMIC_SCOPED_TO_PROP = "DynamicScopedTo";
	public static final String PROP_PREFERRED_JOINS = "preferredJoins";
	public static final String PROP_SOURCE_MODULE = "sourceModule";
	public static final String PROP_BOOL_TESTJOINS = "queryForTestJoin";
	private static final String PROP_QS_TO_JOIN = "qsToJoin";
	public static final String PROP_XMLATTRS = "xmlAttributes";
	public static final String PROP_EXPANDED_CALCS = "expandedCalcs";

	/**
	 * Query hints that can be specified on a V5 query, keyed by their property name.
	 */
	public enum QueryHint
	{
		AVOID_ZERODIV("avoidZeroDiv"),
		USE_SQL_WITH_CLAUSE("useSQLWithClause"),
		LOCAL_CACHE("localCache"),
		USE_V4_INTERPRETATION("useV4Interpretation"),
		USE_FOR_PARAMETER_INFO("useForParameterInfo"),
		AUTOSORT("autoSort"),
		EXECUTION_OPTIMIZATION("executionOptimization"),
		QUERY_PROCESSING("queryProcessing"),
		OUTERJOIN_ALLOWED("outerJoinAllowed"),
		CROSS_PRODUCT_ALLOWED("crossProductAllowed"),
		SUPPRESS("suppress"),
		DASHBOARD("dashboard"),
		ROLLUP_PROCESSING("rollupProcessing"),
		REPORT_MEASURE("reportMeasure"),
		EXECUTION_METHOD("executionMethod"),
		QUERY_INTENT("queryIntent"),
		MEASURE_REFINER("measureRefiner"),
		MAX_ROWS_RETRIEVED("maxRowsRetrieved"),
		MAX_TABLES_PER_QUERY("maxTablesPerQuery"),
		MAX_QUERY_EXECUTION_TIME("maxQueryExecutionTime"),
		MAX_TEXT_BLOB_CHARACTERS("maxTextBlobCharacters"),
		USE_SAP_MUN_AS_BUSINESS_KEY("useSAPMUNAsBusinessKey"),
		USE_AGGREGGATE_CACHE("useAggregateCache"),
		EXACT_NUMERIC_DIVISION("exactNumericDivision"),
		GROUPBY_OPTIMIZATION("groupByOptimization"),
		RELATIONAL_SUBQUERY("relationalSubquery"),
		ALLJOINS("allJoins"),
		CURSORMODE("cursorMode"),
		USE_SQL_PARAMETERS("useSQLParameters"),
		SUPPRESS_DUPLICATE_MEASURE_VALUES("suppressDuplicateMeasureValues"),
		CONTEXT_SENSITIVE_JOIN_SELECTION(Governors.AllGovernors.CONTEXT_SENSITIVE_JOIN_SELECTION.getKey()),
		TABLE_SAMPLING_TABLE("tableSamplingTable"),
		TABLE_SAMPLING_METHOD("tableSamplingMethod"),
		TABLE_SAMPLING_PERCENT("tableSamplingPercent"),
		TABLE_SAMPLING_ROW_COUNT("tableSamplingRowCount"),
		TABLE_SAMPLING_SEED("tableSamplingSeed"),
		TABLE_SAMPLING_THROW_ON_SUBQUERY("tableSamplingThrowOnSubquery"),
		IS_STATS_QUERY("isStatsQuery"),
		MAX_OOM_MDX_RESULT(Governors.AllGovernors.MAX_OOM_MDX_RESULT.getKey()),
		REPORT_AS_DATASOURCE("rads"),
		SQLWINDOWFUNCTION_GENERATION(Governors.AllGovernors.SQLWINDOWFUNCTION_GENERATION.getKey()),
		SUMMARYQUERY_JOIN_OPERATOR(Governors.AllGovernors.SUMMARYQUERY_JOIN_OPERATOR.getKey()),
		MAX_TABLE_NAME_LENGTH(Governors.AllGovernors.MAX_TABLE_NAME_LENGTH.getKey()),
		DATASET_MODULE_TYPE(Governors.AllGovernors.DATASET_MODULE_TYPE.getKey()),
		IGNORE_FILTERS_NOT_APPLICABLE(Governors.AllGovernors.IGNORE_FILTERS_NOT_APPLICABLE.getKey()),
		PREFERREDMODELITEMS("preferredModelItems"),
		TREAT_EMPTY_DMR_MUN(Governors.AllGovernors.TREAT_EMPTY_DMR_MUN.getKey()),
		DATA_CACHE_EXPIRY(Governors.AllGovernors.DATA_CACHE_EXPIRY.getKey()),
		DATA_CACHE_USE_POLICY(Governors.AllGovernors.DATA_CACHE_USE_POLICY.getKey()),
		USE_VECTORIZED_QUERY_EXECUTION(Governors.AllGovernors.USE_VECTORIZED_QUERY_EXECUTION.getKey()),
		GENERATE_SUBQUERY_FOR_CALCS(Governors.AllGovernors.GENERATE_SUBQUERY_FOR_CALCS.getKey()),
		PROCESS_NULL_CONSUMERS_AFTER_JOIN(Governors.AllGovernors.PROCESS_NULL_CONSUMERS_AFTER_JOIN.getKey()),
		FJO_MAX_KEYS(Governors.AllGovernors.FJO_MAX_KEYS.getKey());

		private final String propertyName;

		QueryHint(String propName)
		{
			propertyName = propName;
		}

		public String getPropertyName()
		{
			return propertyName;
		}
	}

	/**
	 * Origins of a relational subquery.
	 */
	public enum RelationalSubquerySource
	{
		DMR("DMR"),
		XTABREL("XTABREL"),
		ROLAP("ROLAP"),
		REL_DECOMPOSITION_FROM_OLAP("REL_DECOMPOSITION_FROM_OLAP");

		private final String subquerySourceName;

		RelationalSubquerySource(String name)
		{
			subquerySourceName = name;
		}

		public String getName()
		{
			return subquerySourceName;
		}
	}

	
	@Override
	public int getType()
	{
		return V5NodeTypeEnum.QUERY;
	}
	
	@Override
	public String getNodeTypeName()
	{
		return NODE_TYPE_NAME;
	}

	/**
	 * This method returns the XML element name for a V5 Query element
	 */
	public String getV5ElementName()
	{
		return V5_NODE_NAME;
	}
	
	@Override
	public void formatForMessage(StringBuilder sb)
	{
		super.formatForMessage(sb, getV5ElementName(), getV5QueryName());
	}
	
	@Override 
	public V5QueryNode getEffectiveNodeForMessage()  
	{  
		 return this;   
	}
	
	// Reads the query's attributes and child elements from the V5 XML
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException, V5InvalidElementException
	{
		boolean readV5SpecFormat = env.isReadV5SpecFormat();
		XQENodeFactory factory = env.getNodeFactory();
		
		int size = inputNode.attributeCount();
		for (int i = 0; i < size; i++)
		{
			Attribute att = inputNode.attribute(i);
			String attname = att.getName();
			
			if(attname.equals("name"))
			{
				setStringPropertyValue(attname, att.getValue());
			}
			else if(attname.equals("CubeIsRequired"))
			{
				setBooleanPropertyValue(attname,att.getValue());
			}
			else if(attname.equals("queryForTestJoin"))
			{
				setBooleanPropertyValue(attname,att.getValue());
			}
			else
			{
				// In spec format only name, CubeIsRequired and queryForTestJoin are accepted, and
				// any other attribute is rejected. In other formats, attributes not listed below
				// are silently ignored.
				if (readV5SpecFormat) 
				{
					throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname, inputNode.getName());
				}
				if (attname.equals("governors"))
				{
					captureGovernors(env, att.getValue());
				}
				else if (attname.equals(QueryHint.LOCAL_CACHE.getPropertyName()))
				{
				    setBooleanPropertyValue(attname, att.getValue());
				}else if (attname.equals(PROP_CONTAINS_QUERY_HINT))
				{
				    setBooleanPropertyValue(attname, att.getValue());
				} else if (attname.equals(PROP_BOOLEAN_RELATIONAL_SUBQUERY))
				{
				    setBooleanPropertyValue(attname, att.getValue());
				}else if (attname.equals(PROP_STRING_RELATIONAL_SUBQUERY_SOURCE))
				{
				    setStringPropertyValue(attname, att.getValue());
				} else if (attname.equals(PROP_BOOLEAN_SINGLE_CUBE_LOADING))
				{
					setBooleanPropertyValue(attname, att.getValue());
				}else if (attname.equals(QueryHint.DASHBOARD.getPropertyName())){
				    setStringPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.IGNORE_FILTERS_NOT_APPLICABLE.getPropertyName()))
            {
                setBooleanPropertyValue(attname, att.getValue());
            }
            else if (attname.equals(PROP_BOOLEAN_IS_TABULAR))
	   			{
	   				setBooleanPropertyValue(attname, att.getValue());
	   			}
	   			else if (attname.equals(QueryHint.TREAT_EMPTY_DMR_MUN.getPropertyName()))
	   			{
	   				setStringPropertyValue(attname, att.getValue());
	   			}
				else if (attname.equals(PROP_SOURCE_MODULE))
				{
					setStringPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(PROP_IS_REFERENCED))
				{
					setBooleanPropertyValue(attname, att.getValue());
				} 				
				else if (attname.equals(QueryHint.DATA_CACHE_EXPIRY.getPropertyName()))
				{
					// Same rule as the data cache expiry query hint: an "automatic" value (any
					// case) leaves the property unset.
					if (!"automatic".equalsIgnoreCase(att.getValue()))
					{
	   		  		setStringPropertyValue(attname, att.getValue());
					}
				}
				else if (attname.equals(QueryHint.DATA_CACHE_USE_POLICY.getPropertyName()))
				{
					setStringPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.TABLE_SAMPLING_METHOD.getPropertyName()))
				{
					setStringPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.TABLE_SAMPLING_ROW_COUNT.getPropertyName()))
				{
					setIntegerPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.TABLE_SAMPLING_SEED.getPropertyName()))
				{
					setIntegerPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.TABLE_SAMPLING_PERCENT.getPropertyName()))
				{
					setStringPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.TABLE_SAMPLING_THROW_ON_SUBQUERY.getPropertyName()))
				{
					setBooleanPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.IS_STATS_QUERY.getPropertyName()))
				{
					setStringPropertyValue(attname, att.getValue());
				}
				else if (attname.equals(QueryHint.USE_SQL_WITH_CLAUSE.getPropertyName()))
				{
					setStringPropertyValue(attname, att.getValue());
				}
			}
    	}
    	
    	List<Element> children = inputNode.elements();
    	size = children.size();
    	for (int i = 0; i < size; i++)
    	{
    		Element child = children.get(i);
    		String childname = child.getName();
    		
    		if (childname.equals(DETAIL_FILTERS) || childname.equals(SUMMARY_FILTERS) || childname.equals(MEMBERSET_STRUCTUTRE))
    		{
    			List<Element> grandchildren = child.elements();
    			int gsize = grandchildren.size();
    			for (int j = 0; j < gsize; j++)
    			{
    				Element grandchild = grandchildren.get(j);
    				String grandchildname = grandchild.getName();
    				
	    			// The node is added before it captures, so during its own capture it already
	    			// sits under this query. Names the factory does not know give null and are
	    			// skipped.
	    			V5QueryNode node = factory.createV5Node(grandchildname);
	    			if (node != null)
	    			{
	    				addChild(node);
	    				node.capture(env, grandchild);
	    			}
    				
    			}
    		}
    		else if (childname.equals(SOURCE) || childname.equals(SELECTION) || childname.equals(SLICER) || childname.equals(DIMENSION_INFO)  ||
    				 childname.equals("V5Source") 						|| childname.equals("V5Selection") ||
    				 childname.equals("V5Slicer") 							|| childname.equals("V5DetailFilter") ||
    				 childname.equals("V5SummaryFilter") 			|| childname.equals("V5MemberSet"))
    		{
	    			V5QueryNode node = factory.createV5Node(childname);
	    			if (node != null)
	    			{
	    				addChild(node);
	    				
	    				node.capture(env, child);
	    			}
    		}
    		else if(childname.equals(QUERY_HINTS))
    		{
    			List<Element> grandchildren = child.elements();
    			int gsize = grandchildren.size();
    			for (int j = 0; j < gsize; j++)
    			{
    				Element grandchild = grandchildren.get(j);
    				String grandchildname = grandchild.getName();
    				// See if we have to use "value" or Text to get the hint value
    				String grandchildValue = grandchild.attributeValue(VALUE);
    				// With no "value" attribute, the hint value used here comes from the children
    				// (allJoins, preferredModelItems) or the element text. This value is only
    				// logged; the branches below still read the "value" attribute themselves.
    				if (null==grandchildValue) 
    				{
    					if (grandchildname.equals(PROP_ALL_JOINS))
    					{
    						List<String> joins = readAllJoins(grandchild);
    						grandchildValue = String.valueOf(joins);
    					}
    					else if (grandchildname.equals(PROP_PREFERREDMODELITEMS))
    					{	
    						List<String> prefQS = readPreferredQS(grandchild);
    						grandchildValue = String.valueOf(prefQS);
    					}
    					else
    					{
    						grandchildValue = grandchild.getText();
    					}
    				}
    				TraceLogManager.getInstance()
    				.logQueryHint(getPlanningEnvironment().getRequestEnvironment(), grandchild.getName(), grandchildValue);
	    				   
	    			// When both of these hints lack a "value" attribute they are stored as false,
	    			// unlike the other boolean hints, which pass the missing value straight
	    			// through.
	    			if(grandchildname.equals(QueryHint.USE_FOR_PARAMETER_INFO.getPropertyName()) || 
					   grandchildname.equals(QueryHint.USE_V4_INTERPRETATION.getPropertyName()))
	    			{
	    				// These hints are always bound to the query; without a value they are set to "false".
	    				
	    				if (grandchild.attributeValue(VALUE) == null)
	    				{
	    					// A null value means the element is <useForParameterInfo> and not
	    					// <useForParameterInfo value="">
	    				
	    					setBooleanPropertyValue(grandchildname, Boolean.FALSE.toString());
	    				}
	    				else
	    				{
		    				setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
	    				}
	    				setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
	    			}
	    			else if(grandchildname.equals(QueryHint.AVOID_ZERODIV.getPropertyName()))
	    			{
	    				setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
	    				setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
	    			}
	    			else if(grandchildname.equals(QueryHint.USE_SQL_WITH_CLAUSE.getPropertyName()))
	    			{
			            setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
			            setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
	    			}else if (grandchildname.equals(QueryHint.LOCAL_CACHE.getPropertyName()))
				{
			            setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
			            setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				}
    			
				 else if (grandchildname.equals(QueryHint.USE_AGGREGGATE_CACHE.getPropertyName()))
				 {
					 setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if (grandchildname.equals(QueryHint.USE_SAP_MUN_AS_BUSINESS_KEY.getPropertyName()))
				 {
					 setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if (grandchildname.equals(QueryHint.RELATIONAL_SUBQUERY.getPropertyName()))
				 {
					 setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if (grandchildname.equals(QueryHint.IGNORE_FILTERS_NOT_APPLICABLE.getPropertyName()))
				 {
					 setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
                            }
				 else if (grandchildname.equals(QueryHint.REPORT_AS_DATASOURCE.getPropertyName()))
				 {
					 setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if (grandchildname.equals(QueryHint.TABLE_SAMPLING_THROW_ON_SUBQUERY.getPropertyName()))
				 {
					 setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if(grandchildname.equals(QueryHint.AUTOSORT.getPropertyName()) ||
						 grandchildname.equals(QueryHint.EXECUTION_OPTIMIZATION.getPropertyName()) ||
						 grandchildname.equals(QueryHint.QUERY_PROCESSING.getPropertyName()) ||
						 grandchildname.equals(QueryHint.OUTERJOIN_ALLOWED.getPropertyName()) ||
						 grandchildname.equals(QueryHint.CROSS_PRODUCT_ALLOWED.getPropertyName()) ||
						 grandchildname.equals(QueryHint.SUPPRESS.getPropertyName()) ||
						 grandchildname.equals(QueryHint.DASHBOARD.getPropertyName()) ||
						 grandchildname.equals(QueryHint.ROLLUP_PROCESSING.getPropertyName()) ||
						 grandchildname.equals(QueryHint.EXECUTION_METHOD.getPropertyName()) ||
						 grandchildname.equals(QueryHint.QUERY_INTENT.getPropertyName()) ||
						 grandchildname.equals(QueryHint.MEASURE_REFINER.getPropertyName()) ||
						 grandchildname.equals(QueryHint.EXACT_NUMERIC_DIVISION.getPropertyName()) ||
						 grandchildname.equals(QueryHint.GROUPBY_OPTIMIZATION.getPropertyName()) ||
						 grandchildname.equals(QueryHint.CONTEXT_SENSITIVE_JOIN_SELECTION.getPropertyName()) ||
						 grandchildname.equals(QueryHint.CURSORMODE.getPropertyName()) ||
						 grandchildname.equals(QueryHint.USE_SQL_PARAMETERS.getPropertyName()) ||
						 grandchildname.equals(QueryHint.SUPPRESS_DUPLICATE_MEASURE_VALUES.getPropertyName()) ||
						 grandchildname.equals(QueryHint.SQLWINDOWFUNCTION_GENERATION.getPropertyName()) ||
						 grandchildname.equals(QueryHint.SUMMARYQUERY_JOIN_OPERATOR.getPropertyName()) ||
						 grandchildname.equals(QueryHint.TABLE_SAMPLING_TABLE.getPropertyName()) ||
						 grandchildname.equals(QueryHint.TABLE_SAMPLING_METHOD.getPropertyName()) ||
						 grandchildname.equals(QueryHint.TABLE_SAMPLING_PERCENT.getPropertyName()) ||
						 grandchildname.equals(QueryHint.DATASET_MODULE_TYPE.getPropertyName()) ||
						 grandchildname.equals(QueryHint.DATA_CACHE_USE_POLICY.getPropertyName()) ||
						 grandchildname.equals(QueryHint.TREAT_EMPTY_DMR_MUN.getPropertyName())
						)
				 {
					setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));   
					setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if (grandchildname.equals(QueryHint.MAX_ROWS_RETRIEVED.getPropertyName()) ||
						 grandchildname.equals(QueryHint.MAX_TABLES_PER_QUERY.getPropertyName()) ||
						 grandchildname.equals(QueryHint.MAX_QUERY_EXECUTION_TIME.getPropertyName()) ||
						 grandchildname.equals(QueryHint.MAX_TEXT_BLOB_CHARACTERS.getPropertyName()))
				 {
					 // These four limits go through the rule-checked integer setter.
					 // isValueOptionalForProperty lists the same four, so they may be given
					 // without a value.
					 setIntegerPropertyValueWithRules(grandchildname, grandchild.attributeValue(VALUE));   
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
                 else if (grandchildname.equals(QueryHint.MAX_TABLE_NAME_LENGTH.getPropertyName()) ||
                		 grandchildname.equals(QueryHint.TABLE_SAMPLING_ROW_COUNT.getPropertyName()) ||
                		 grandchildname.equals(QueryHint.TABLE_SAMPLING_SEED.getPropertyName()) ||
                		 grandchildname.equals(QueryHint.FJO_MAX_KEYS.getPropertyName())
						)
				 {
					 setIntegerPropertyValue(grandchildname, grandchild.attributeValue(VALUE));   
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if(grandchildname.equals(PROP_ALL_JOINS))
				 {
					 List<String> joins = readAllJoins(grandchild);
					 setPropertyValue(grandchildname, joins);
				 }
				 else if(grandchildname.equals(PROP_PREFERREDMODELITEMS))
				 {
					 List<String> qs = readPreferredQS(grandchild);
					 setPropertyValue(grandchildname, qs);
				 }
				 else if(grandchildname.equals(QueryHint.DATA_CACHE_EXPIRY.getPropertyName()))
				 {
					 // "automatic" (any case) means the default expiry. No property is stored and
					 // the query is not marked as having a hint.
					 if (!"automatic".equalsIgnoreCase( grandchild.attributeValue(VALUE) ) )
				 	 {
					 setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));   
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				     }
				 }
				 else if(grandchildname.equals(QueryHint.MAX_OOM_MDX_RESULT.getPropertyName()) )
				 {
					 setPropertyValue(grandchildname, grandchild.attributeValue(VALUE));   
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if(grandchildname.equals(QueryHint.USE_VECTORIZED_QUERY_EXECUTION.getPropertyName()) ||
						 grandchildname.equals(QueryHint.GENERATE_SUBQUERY_FOR_CALCS.getPropertyName()))
				 {
					 setPropertyValue(grandchildname, grandchild.attributeValue(VALUE));   
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else if(grandchildname.equals(QueryHint.PROCESS_NULL_CONSUMERS_AFTER_JOIN.getPropertyName())) {
					 setPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
					 setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
				 }
				 else
    				{
					 V5InvalidElementException e = new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, grandchildname, childname);
					 ExecutionEnvironment ee = env.getExecutionEnvironment();
					 ee.addNag(e.getLocalizedMessage());
    				}
    			}
    		}
    		else if(childname.equals(XMLATTRIBUTES))
    		{
    		    List<Element> xmlAttrs = child.elements();
    			String aEleName;
    			String nm, v;
    			TreeMap<String, String> xmlAttrProp = null;
    			
    			for(Element xmlAttr:xmlAttrs)
    			{
    				aEleName = xmlAttr.getName();
    				if(aEleName.equals("XMLAttribute"))
    				{
    				    nm = xmlAttr.attributeValue("name");
    				    v = xmlAttr.attributeValue("value");
    				    if(nm != null && v != null)
    				    {
    				        if(xmlAttrProp == null)
    				        {
    				            xmlAttrProp = new TreeMap<String, String>();
    				            
    				            setPropertyValue(PROP_XMLATTRS, xmlAttrProp);
    				        }
    				        xmlAttrProp.put(nm, v);
    				    }
    				}
    			}
    		}
    		else
    		{
    			throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
    		}
    	}
	}

    /**
     * Captures governors attribute for V5 query 
     */
    public void captureGovernors(PlanningEnvironment env, String governors)
    {
        // This is a plain substring test on the governors text, for example "localCache:false"
        // anywhere in it. Only turning the local cache off is recognised here.
        if (governors.contains(QueryHint.LOCAL_CACHE.getPropertyName()+":false"))
        {
            setBooleanPropertyValue(QueryHint.LOCAL_CACHE.getPropertyName(), Boolean.FALSE.toString());
            setBooleanPropertyValue(PROP_CONTAINS_QUERY_HINT, Boolean.TRUE.toString());
        }
    }
	
	/**
	 * Returns the V5Selection node if there is one, null otherwise.
	 * If we have an originalV5Query use that V5Selection
	 * @return  The V5Selection node if there is one, null otherwise
	 */
	public V5Selection getV5Selection()
	{
		// A query built by let expansion answers with its original query's selection, and likewise
		// for filters and slicers. The source is always read from this node itself.
		V5Query originalV5Query = (V5Query)getPropertyValue(PROP_ORIGINAL_V5QUERY);
		if(originalV5Query != null)
		{
			return originalV5Query.getV5Selection();
		}
		return (V5Selection) getFirstChildByType(V5NodeTypeEnum.SELECTION); 
	}
	
	/**
	 * Returns the V5Source node if there is one, null otherwise
	 * @return The V5Source node if there is one, null otherwise
	 */
	public V5Source getV5Source()
	{
		return (V5Source) getFirstChildByType(V5NodeTypeEnum.SOURCE); 
	}
	
	/**
	 * If Original V5 Query available use V5 Summary Filters from there
	 * @return all the V5 Summary Filters that V5Query has
	 */
	public IXQEQueryNode[] getV5SummaryFilters()
	{
		V5Query originalV5Query = (V5Query)getPropertyValue(PROP_ORIGINAL_V5QUERY);
		if(originalV5Query != null)
		{
			return originalV5Query.getV5SummaryFilters();
		}		
		return getChildrenOfType(V5NodeTypeEnum.SUMMARYFILTER);
	}
	
	
	/**
	 * If Original V5 Query available use V5 Detail Filters from there
	 * @return all the V5 Detail Filters that V5Query has
	 */
	public IXQEQueryNode[] getV5DetailFilters()
	{
		V5Query originalV5Query = (V5Query)getPropertyValue(PROP_ORIGINAL_V5QUERY);
		if(originalV5Query != null)
		{
			return originalV5Query.getV5DetailFilters();
		}		
		return getChildrenOfType(V5NodeTypeEnum.DETAILFILTER);
	}
	
	
	/**
	 * If Original V5 Query available use V5 Slicers from there
	 * @return all the V5 Slicers that V5Query has
	 */
	public IXQEQueryNode[] getV5Slicers()
	{
		V5Query originalV5Query = (V5Query)getPropertyValue(PROP_ORIGINAL_V5QUERY);
		if(originalV5Query != null)
		{
			return originalV5Query.getV5Slicers();
		}		
		return getChildrenOfType(V5NodeTypeEnum.V5_SLICER);
	}
	
	public boolean isTabular()
	{
		return getPropertyValue(PROP_BOOLEAN_IS_TABULAR)==Boolean.TRUE;
	}

	/**
	 * @return true if the model data source of this query is a MoserDataSource
	 */
	public boolean isMoserDataSource()
	{
	    // The instanceof test alone would already be false for null, so the null check adds
	    // nothing to the result.
	    return getModelDataSource() != null && getModelDataSource() instanceof MoserDataSource;
	}
	
	public boolean isRelStyle()
	{
		return getPropertyValue(PROP_BOOLEAN_IS_RELSTYLE)==Boolean.TRUE;
	}
	
	/**
	 * Is this query DMR
	 * @return
	 */
	public boolean isDMR()
	{
		// Booleans are compared by identity with Boolean.TRUE, so a value stored as a distinct
		// Boolean object that is true would read as false here.
		if(getPropertyValue(PROP_BOOLEAN_IS_DMR)==null)
		{
			return false;
		}
		return getPropertyValue(PROP_BOOLEAN_IS_DMR)==Boolean.TRUE;
	}
	
	public boolean isRelationalSubquery()
	{
		return getPropertyValue(PROP_BOOLEAN_RELATIONAL_SUBQUERY)==Boolean.TRUE;
	}
	
	/**
	 * Does this query use ROLAP
	 * @return
	 */
	public boolean isROLAP()
	{
		if(getPropertyValue(PROP_BOOLEAN_IS_ROLAP)==null)
		{
			return false;
		}
		return getPropertyValue(PROP_BOOLEAN_IS_ROLAP)==Boolean.TRUE;
	}
	
	/** Is this a DMR to RQP query
	 */
	public boolean isDMRtoRQP()
	{
		if(getPropertyValue(PROP_BOOLEAN_IS_DMR_TO_RQP)==null)
		{
			return false;
		}
		return getPropertyValue(PROP_BOOLEAN_IS_DMR_TO_RQP)==Boolean.TRUE;
	}
	
	/** Is this a DMR V5 query for loading members
	 */
	public boolean isDMRMemberQuery()
	{
		if(getPropertyValue(PROP_BOOLEAN_IS_DMR_V5_TO_LOAD_MEMBER)==null)
		{
			return false;
		}
		return getPropertyValue(PROP_BOOLEAN_IS_DMR_V5_TO_LOAD_MEMBER)==Boolean.TRUE;
	}
	
	
	public boolean hasOlapOperand()
	{	
		return getPropertyValue(PROP_BOOLEAN_HAS_OLAP_OPERAND)==Boolean.TRUE;
	}
	public String getV5QueryName()
	{
		return (String) getPropertyValue(PROP_STRING_NAME);
	}
	
	public void setV5QueryName(String name)
	{
		setPropertyValue(PROP_STRING_NAME, name);
	}
	
	/**
	 * @return true if query contains query hint, false otherwise.
	 */
    public boolean containsQueryHints()
    {
        Object obj = getPropertyValue(PROP_CONTAINS_QUERY_HINT);
        if(null == obj)
        {
            return false;
        }
        // Assumes the stored value is a Boolean. Any other type throws ClassCastException.
        return (Boolean)obj;
    }
    
    public void setIsReferenced()
    {
        setPropertyValue(PROP_IS_REFERENCED, true);
    }
    
    public boolean isReferenced()
    {
        return getBooleanPropertyValue(PROP_IS_REFERENCED) == Boolean.TRUE;
    }

    public void setReferencesWalked()
    {
    	setPropertyValue(PROP_REFERENCES_WALKED, Boolean.TRUE);
    }
    
    public boolean referencesWalked()
    {
    	return getBooleanPropertyValue(PROP_REFERENCES_WALKED) == Boolean.TRUE;
    }
    
    /**
     * returns true if child query is Detail and master query is Summary query and we are confirming to Master Detail Behaviour.
     * 
     * @return
     */
    public boolean isSingleQueryMasterDetail()
    {
        return Boolean.TRUE.equals(getBooleanPropertyValue(PROP_BOOLEAN_SINGLE_QUERY_MASTER_DETAIL));
    }
    
    /**
     * @param isSingleQueryMasterDetail
     *            the isSingleQueryMasterDetail to set
     */
    public void setSingleQueryMasterDetail(boolean isSingleQueryMasterDetail)
    {
        setPropertyValue(PROP_BOOLEAN_SINGLE_QUERY_MASTER_DETAIL, isSingleQueryMasterDetail);
    }
	
	
	/**
	 * @return true if this property can be set without a value specified.
	 */
    @Override
	public boolean isValueOptionalForProperty(String propName)
	{
		if (propName.equals(QueryHint.MAX_ROWS_RETRIEVED.getPropertyName()) || 
				propName.equals(QueryHint.MAX_TABLES_PER_QUERY.getPropertyName()) ||
				propName.equals(QueryHint.MAX_QUERY_EXECUTION_TIME.getPropertyName()) ||
				propName.equals(QueryHint.MAX_TEXT_BLOB_CHARACTERS.getPropertyName()))
		 
			return true;
		else
			return false;
	}
	
	/**
	 * @return If Property for Query has been set to distinct or not
	 */
	public boolean getDistinct()
	{
		Boolean b = getBooleanPropertyValue(PROP_IS_DISTINCT);
		return (b != null && b);
	}
	
	/**
	 * Set if this property is distinct or not
	 * @param b
	 */
	public void setDistinct(boolean b)
	{
		setPropertyValue(PROP_IS_DISTINCT, b);
	}

	/**
	 * @return the originalV5Query if this one is created with let expansions, 
	 * otherwise return itself. 
	 */
	public V5Query getOriginalV5Query()
	{
		V5Query originalV5Query = (V5Query)getPropertyValue(PROP_ORIGINAL_V5QUERY);
		if(originalV5Query != null)
		{
			return originalV5Query;
		}
		return this;
	}
	
	/**
	 * Set original V5 query. 
	 */
	public void setOriginalV5Query(V5Query originalV5Query)
	{
		setPropertyValue(PROP_ORIGINAL_V5QUERY, originalV5Query);
	}
	
	/**
	 * Get all the query names that are referenced by this query
	 * that include query references and query operations.
	 * @param environment
	 * @return Set of all names of other queries
	 */
	public Set<String> getSubQueryNames(PlanningEnvironment environment)
	{
		Set<String> subQueryNames = new HashSet<String>();		
		V5Source source = getV5Source();		
		
		if(source == null)
			return subQueryNames;
		
		Set<String> queryRefs = source.getReferencedQueries();
		
		if (queryRefs != null && queryRefs.size() > 0)
			subQueryNames.addAll(queryRefs);		
		
		// Query references were already collected above, so an empty source still returns them.
		if(source.getNumberChildren()==0)
			return subQueryNames;
		
		//Is there a join?
		IXQEQueryNode joinNode = source.getFirstChildByType(V5NodeTypeEnum.JOINOPERATION);
		if(joinNode != null)
		{
			Set<String> joinOperands = ((V5JoinOperation)joinNode).getJoinOperandNames();
			if(joinOperands != null)
				subQueryNames.addAll(joinOperands);
		}
		
		//Check for query operation
		IXQEQueryNode queryOperationNode = source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
		if(queryOperationNode != null)
		{			
			V5Query[] v5QueryRefs = ((V5QueryOperation)queryOperationNode).getReferencedV5Queries(environment);			
			for (V5Query query : v5QueryRefs)
			{
				// Every query reached through a query operation takes this query's root name, so
				// all nested queries report the same root.
				subQueryNames.add(query.getV5QueryName());				
	            //A named query is used by another
	            //query. Set the root query name of the
	            //referenced query to the root query name
	            //of this query.
				query.setRootQueryName(this.getRootQueryName());
			}			
		}		
		return subQueryNames;
	}
	
	/**
	 * Recursive method to get all the subquery names referenced in this query and 
	 * append them into the passed set.
	 * @param queryRefs The set of current subquery names
	 * @param querySet The querySet
	 * @param environment The Planning Env.
	 */
	public void getAllSubQueryNames(Set<String> queryRefs, V5QuerySet querySet, PlanningEnvironment environment)
	{
		// Names already in the set are not walked again. This stops cycles between queries from
		// recursing forever, and a name with no query in the set is kept but not followed.
		Set<String> newQueryRefs = getSubQueryNames(environment);
		for (String subQueryRef : newQueryRefs)
		{
			if (!queryRefs.contains(subQueryRef))
			{
				queryRefs.add(subQueryRef);
				V5Query subQuery = querySet.getV5Query(subQueryRef);
				if (subQuery != null) {
					subQuery.getAllSubQueryNames(queryRefs, querySet, environment);
				}
			}
		}
	}
	
	/**
	 * Return the QueryPlan node: the first child that is neither a factory node
	 * nor a query plan node, or null if there is none.
	 * 
	 * @return
	 */
	public IXQEQueryNode getQueryPlan()
	{ 
		IXQEQueryNode[] queryChildren = getChildren();
	    for(int i = 0; i < queryChildren.length; ++i)
	    {
	    	IXQEQueryNode queryChild = queryChildren[i];
	    	// Skips children in category 101064 and children of type 801046, and returns the first
	    	// child that is neither.
	    	if((!queryChild.isOfCategory(V5NodeTypeEnum.V5_ABSTRACT_NODE)) && (queryChild.getType() != RQPNodeTypeEnum.RQPJOININFO) )         
	    		return queryChild;         
	    }    
	    
	    return null;     
	}
	
	public void initializeCount()
	{
		setPropertyValue(PROP_REFERENCE_COUNT, 0);
	}
	
	/**
	 * Throws if initializeCount was never called, because the stored value is null and cannot be
	 * unboxed.
	 */
	public int getCount()
	{
		return (Integer)getPropertyValue(PROP_REFERENCE_COUNT);
	}

	public void incrementCount()
	{
		setPropertyValue(PROP_REFERENCE_COUNT, getCount()+1);
	}
	
	public void decrementCount()
	{
		// Nothing stops the count from going below zero.
		setPropertyValue(PROP_REFERENCE_COUNT, getCount()-1);
	}
	
	/**
	 * Each query is associated with a root query
	 * with reference to let in the request.
	 * 
	 * RootQueryName is the name of the main
	 * query. Falls back to this query's own
	 * name if none is set.
	 * 
	 * @return
	 */
	public String getRootQueryName()
	{
		String queryName = (String)getPropertyValue(PROP_STRING_ROOT_QUERY_NAME);
		if(queryName == null)
		{
			// When no root name is set, the query counts as its own root.
			queryName = getV5QueryName();
		}
		return queryName;
	}
	
	/**
	 * Set the root query name
	 * 
	 * @param rootQueryName
	 */
	public void setRootQueryName(String rootQueryName)
	{
		setPropertyValue(PROP_STRING_ROOT_QUERY_NAME, rootQueryName);
	}
	
	/**
	 * Return the ModelDataSource , if none returns null
	 * 
	 * @return
	 */
	public IModelDataSource getModelDataSource()
	{
		return (IModelDataSource)getPropertyValue(PROP_MODEL_DATA_SOURCE);
	}
	
	
	/** 
	 * Set the ModelDataSource
	 * 
	 * @param modelDataSource
	 */
	public void setModelDataSource(IModelDataSource modelDataSource)
	{
		setPropertyValue(PROP_MODEL_DATA_SOURCE, modelDataSource);
	}

	/**
	 * Returns a list of IMetadata references, or null if the properties is not set
	 * @param planningEnv
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<IMetadata> getPropertyAllJoins(PlanningEnvironment planningEnv)
    {
        Object  allJoinsObj = getPropertyValue(PROP_ALL_JOINS);
        
        if(allJoinsObj == null)
            return null;
        
        if(!(allJoinsObj instanceof List))
            return null;
        
           
        final MetadataConnection mc = planningEnv.getMetadataConnection();
        List<IMetadata> output = new ArrayList<IMetadata>();
        
        List<Object> listObject =  (List<Object>)allJoinsObj;
        
        try
        {
	        // Only the first element decides the shape. An IMetadata first element returns the
	        // stored list as it is, without binding. A first element that is neither IMetadata nor
	        // String makes the whole result null.
	        for(Object joinObj: listObject)
	        {
	            
	           if(joinObj instanceof IMetadata)
	               return (List<IMetadata>)getPropertyValue(PROP_ALL_JOINS);
	           
	           if(!(joinObj instanceof String))
	               return null;
	           
	            // String entries are bound through the metadata connection. Names that bind to
	            // null are dropped, so the output can be shorter than the stored list.
	            IMetadata newJoin = mc.bindMetadataReference((String)joinObj);
	            if(newJoin != null)
	                output.add(newJoin);
	        }
	        return output;
        }
        catch(XQERuntimeException e)
        {
            return null;
        }
        
        
        
    }
	
	
	public List<String> readAllJoins(Element allJoins)
    {
		List<String> output = new ArrayList<String>();
	
		List<Element> joinList = allJoins.elements();
        
        for(Element join : joinList)
        {
        	// getData returns the element's text content. Elements without text are skipped.
        	String joinName = (String)join.getData();
        	if ( joinName != null )
        	{
        		output.add(joinName);
        	}
        }
        
        return output;
    }
	
	/**
	 * Reads the refModelItem attribute of the child elements of the given element.
	 * This list consists of the preferred query subjects.
	 * 
	 * @param qsRefs
	 * @return
	 */
	public List<String> readPreferredQS(Element qsRefs)
	{
		List<String> output = new ArrayList<String>();
	
		List<Element> qsRefList = qsRefs.elements();
        
        for(Element qsRef : qsRefList)
        {
        	String qs = qsRef.attributeValue("refModelItem");
        	if ( qs != null )
        	{
        		output.add(qs);
        	}
        }
        
        return output;
	}
	
	
	
	/**
	 * Does this query need model security to be applied later?
	 * 
	 * @return
	 */
	public boolean isModelSecurityCheckRequired()
	{
		return getPropertyValue(PROP_BOOLEAN_MODEL_SECURITY_CHECK_REQUIRED) == Boolean.TRUE;
	}
	
	/**
	 * @param isModelSecurityCheckRequired the isModelSecurityCheckRequired to set
	 */
	public void setModelSecurityCheckRequired(boolean isModelSecurityCheckRequired)
	{
		if (isModelSecurityCheckRequired)
		{
			setPropertyValue(PROP_BOOLEAN_MODEL_SECURITY_CHECK_REQUIRED,Boolean.TRUE);
		}
		else
		{
			setPropertyValue(PROP_BOOLEAN_MODEL_SECURITY_CHECK_REQUIRED,Boolean.FALSE);
		}
	}
	
	
	/**
	 * Returns true if the DMR query is forced to be processed as relational.
	 * 
	 * @return boolean true if this query should be converted to relational
	 */
	public boolean getForcedDMRToRelational()
	{
		return Boolean.TRUE == getBooleanPropertyValue("forceDMRtoRQP");
	}


	/**
	 * Returns a dynamic query subject associated with V5 query. this is set when v5 query is mapped with a new query subject.
	 *  
	 * @return
	 */
	public IQuerySubject getDynamicSQS()
    {

		return (IQuerySubject)getPropertyValue("dynamicSQSQuery");
    }
	
	/*
	 * return list of query subjects referenced by this query. getDynamicSqs() method will return list of query subjects defined by this query.
	 */
	
	@SuppressWarnings ("unchecked")
    public TreeSet<IQuerySubject> getReferencedDynamicSQS()
    {
      
        return (TreeSet<IQuerySubject>)getPropertyValue("referencedDynamicSQS");
    }

	/**
	 * Sets the preferred joins
	 * @param joins
	 */
	public void setPreferredJoins(List<IMetadata> joins)
	{
		setPropertyValue(PROP_PREFERRED_JOINS, joins);
	}

	/**
	 * Gets the preferred joins
	 * @return List<IMetadata> joins
	 */

	@SuppressWarnings("unchecked")
	public  List<IMetadata> getPreferredJoins()
	{
	return (List<IMetadata>)getPropertyValue(PROP_PREFERRED_JOINS);	    
	}

	/**
	 * Returns the metadataPath set on the V5Query node.
	 *
	 * @return
	 */
	public String getMetadataPath() {
		return (String)getPropertyValue("metadataPath");
	}

	/**
	 * Sets the metadataPath on the V5Query node.
	 * @param path
	 */
	public void setMetadataPath(String path) {
		// A null or empty path removes the property, so getMetadataPath then returns null, not "".
		if ((path == null) || (path.isEmpty())) {
			removeProperty("metadataPath");
		} else {
			setPropertyValue("metadataPath", path);
		}
	}

	/**
	 * Gets the MetadataConnection that this query should use, keyed off the metadataPath
	 * set on the V5Query node.
	 *
	 * @param environment
	 * @return
	 */
	public MetadataConnection getMetadataConnectionMetadataPath(PlanningEnvironment environment) {
		String localPath = this.getMetadataPath();
		return environment.getMetadataConnectionMetadataPath(localPath);
	}

	/**
	 * Returns the metadataPath that was set in the V5Source node if one exists, null otherwise
	 * @return
	 */
	public String getMetadataPathInSource() {
		V5Source src = getV5Source();
		if (src == null) {
			return null;
		}
		return (String)src.getPropertyValue("metadataPath");
	}

	/**
	 * Returns whether this is a SQL query or not.
	 * @return True if the query's a SQL query. It doesn't check the contents of the SQL text, just whether the source has an SQL design query child or not.
	 */
	public boolean isSqlQuery() {
		V5Source src = getV5Source();
		if (src == null)
		{
			return false;
		}
		
		// Only checks for an SQL design query child. The SQL text itself is not inspected.
		if(src.getFirstChildByType(V5NodeTypeEnum.SQLQUERY) != null){
			return true;
		}		
		return false;		
	}

    public void addQSToJoin(IQuerySubject qs)
    {
        // The set is created on first use and stored, and later calls add to that same set. A
        // TreeSet needs the query subjects to be mutually comparable.
        Set<IQuerySubject> qsToJoin = getQSToJoin();
        if(qsToJoin == null)
        {
            qsToJoin = new TreeSet<IQuerySubject>();
            setPropertyValue(PROP_QS_TO_JOIN, qsToJoin);
        }
        qsToJoin.add(qs);
    }
    
    public Set<IQuerySubject> getQSToJoin()
    {
        return (Set<IQuerySubject>)getPropertyValue(PROP_QS_TO_JOIN);
    }

	/**
	 * Records an expanded calculation once per query. A reference matching one already in the list
	 * (by isSameExpression) only bumps that entry's reference count and adds nothing. A null
	 * expression records nothing.
	 */
	public void addExpandedCalculation(V5BoundDataItemReference node, IXQEQueryNode expr) 
	{
		if ( expr == null )
			return;
			
		@SuppressWarnings("unchecked")
		List<IXQEQueryNode> expandedCalcs = (List<IXQEQueryNode>)getPropertyValue(PROP_EXPANDED_CALCS);
		if ( expandedCalcs == null )
		{
			expandedCalcs = new ArrayList<IXQEQueryNode>();
			setPropertyValue(PROP_EXPANDED_CALCS, expandedCalcs);
		}
		
		for ( IXQEQueryNode ref : expandedCalcs )
		{
			if ( ref.isSameExpression(node, false)) 
			{
				((V5BoundDataItemReference)ref).incrementNumTimesReferenced();
				return;
			}
		}
				
		// A new entry starts with its own count incremented, so the first reference counts as one,
		// matching what a later duplicate adds.
		node.incrementNumTimesReferenced();
		// The expression is deep-copied before being attached, so later rewrites of the stored
		// calculation do not change the tree the expression came from.
		IXQEQueryNode refExpr = environment.getNodeFactory().deepCopyNode(expr);
		node.setRefDataItemExpression(refExpr);
		expandedCalcs.add(node);
		// The shared list is stored on the reference node too, so code holding only the node can
		// reach every calculation expanded in this query.
		node.setPropertyValue(V5Query.PROP_EXPANDED_CALCS, expandedCalcs);
		
		// make sure to add the expanded calcs to all DataItemReferences that are nested inside
		// this expanded calculation.
		for ( IXQEQueryNode refInExpr : refExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true) )
		{
			refInExpr.setPropertyValue(V5Query.PROP_EXPANDED_CALCS, expandedCalcs);
		}
	}
	
	/**
	 * 
	 * @return A list of all calculations found in the query (in the context of this query) that have been expanded and inlined into the 
	 *   query. Some calculations of this type may not be reachable by walking the tree. As the
	 *   list is added to when calculations are found, the list is not fully populated until the query reaches a state where all query
	 *   nodes have been checked for calculations. 
	 */
	public List<IXQEQueryNode> getExpandedCalculations()
	{
		return (List<IXQEQueryNode>)getPropertyValue(PROP_EXPANDED_CALCS);
	}

	/**
	 * Is this a mixed DMR Relational query
	 * @return
	 */
	public Boolean isMixedDMRRelational()
	{
		// Returns null when the value was never set, as distinct from false.
		return (Boolean) getPropertyValue("mixedDMRRelational");	    
	}

	/**
	 * Set whether this is a mixed DMR Relational query or not
	 * @param mixedDMRRelational true means this is a mixed DMR Relational query
	 */
	public void setMixedDMRRelational(Boolean mixedDMRRelational)
	{
		// Passing null clears the property, so the getter returns null again.
		if (mixedDMRRelational == null)
		{
			removeProperty("mixedDMRRelational");
		}
		else
		{
			setPropertyValue("mixedDMRRelational", mixedDMRRelational);
		}
	}
	
	/**
	 * Should we use model labels for indirect (relationship) modelRefs, ie. references to
	 * items that are not directly included in the query's sources, such as load members,
	 * or DMR relationships? True only when the data item label behaviour governor is set
	 * to direct and indirect model references.
	 * 
	 * @return
	 */
	public Boolean getUseModelLabelsForIndirectModelRefs()
	{
		Boolean useModelLabelsForIndirectModelRefs = Boolean.FALSE;
		if (Governors.DataItemLabelBehaviour.DIRECT_AND_INDIRECT_MODELREFS.equals(
				getGovernors().getDataItemLabelBehaviour())) {
			useModelLabelsForIndirectModelRefs = Boolean.TRUE;
		}
		
		return useModelLabelsForIndirectModelRefs;
	}
}
