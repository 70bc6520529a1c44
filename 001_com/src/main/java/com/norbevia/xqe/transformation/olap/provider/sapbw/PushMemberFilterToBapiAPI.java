package com.norbevia.xqe.transformation.olap.provider.sapbw;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.AbstractMDXStringValueExpression;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.BaseProperty;
import com.norbevia.xqe.ast.olap.CogMDXEmptySet;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXStringConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class implements the SAP BW Filter optimization.
 * A filter on the members of a level whose condition compares a dimension property
 * with string values is evaluated through the BAPI member search, and the filter set
 * is replaced by the set of resulting members (or by an empty set).
 */
public class PushMemberFilterToBapiAPI extends SAPBWTransformation
{
	private static final String NEWLINE = "\n";
	
	public static final XQELogger XQELOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Timing", LogLevel.ERROR); //$NON-NLS-1$

	
	/**
	 * Constructor
	 */
	public PushMemberFilterToBapiAPI()
	{
		super();

		mName = "Push the evaluation of a Filter expression to BAPI."; //$NON-NLS-1$

		mPassNumbers = new int[] { 52 };

		mTypes = new int[] { OLAPNodeTypeEnum.MDX_NAMED_SET_DEFINITION };
	}

	/**
	 * Applies the optimization.
	 * @param node The QET node where this transformation is anchored.
	 * @param environment The current planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
	{
		MDXLevelInfo levelInfo = ((AbstractMDXNode)node.getChild(0).getChild(0)).getLevelInfo();
		MDXHierInfo hierInfo = levelInfo.getHierarchyInfo();
		List<IHierarchy> hierarchies = hierInfo.getProjectedHierarchies();
		ILevel level = levelInfo.getLowestProjectedLevel(hierarchies.get(0));
		RequestParameters parameters = environment.getMultiRequestContext().getRequestParameters();

		// The tick count is taken on every call but only logged when tracing is on.
		long ticks = System.currentTimeMillis();
		if(isTracing()) 
		{
			StringBuilder message = new StringBuilder("Evaluate Named Set with Filter through BAPI. Original MDX:").append(NEWLINE); //$NON-NLS-1$
			node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY).writeFormattedText(message);
			XQELOGGER.log(message.toString());
		}
				
		//the logic expression of filterSet 
		IXQEQueryNode booleanExprNode = node.getChild(0).getChild(1);
		// Null means no member was found; the count below treats it like an empty result.
		Map<String, MemberRecord> filteredMembers = evaluateFilter(level,booleanExprNode,parameters,-1);
		
		if(isTracing())
		{
			XQELOGGER.log("Filter Execute Time:" +(System.currentTimeMillis() - ticks));
		}
		int count = 0;

		if (filteredMembers != null)
		{
			count = filteredMembers.size();
		}

		
		// Handles the positive case when there are members left after filtering.
		// rewrite the MDX
		IXQEQueryNode child = node.getChild(0);
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// A non-empty result replaces the filter set with the found members in map order;
		// otherwise an empty set on the level's hierarchy takes its place, so the query still
		// yields a set of the same hierarchy.
		if (count > 0) {
			ICube cube = level.getDimension().getCube();
			//the filtered set replaces the original dataset
			AbstractMDXSet resolvedFilterSet= (AbstractMDXSet)nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
			ILevel memberLevel = null;
			for (MemberRecord record : filteredMembers.values()) {
				// The level is resolved from each record's own dimension, hierarchy and level
				// names, because the search can return members whose level differs from the
				// filtered level.
				memberLevel = cube.getDimension(record.getDimensionUniqueName()).getHierarchy(record.getHierarchyUniqueName()).getLevel(record.getLevelUniqueName());
				BaseMember member = MDXBuilder.buildMDXBaseMemberExpr(nodeFactory, record.getUniqueName(), memberLevel);
				resolvedFilterSet.addChild(member);
			}
			// Both replacements swap out child 0, so the filter expression read above is no longer
			// in the tree after this point.
			node.exchangeChildNode(child, resolvedFilterSet, false);
		} else {
			// no member passed the filter: replace the filter set by an empty set of the hierarchy
			CogMDXEmptySet emptyTopCount= (CogMDXEmptySet)nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_EMPTYSET);
			BaseHierarchy hier = MDXBuilder.buildMDXBaseHierarchyExpr(nodeFactory, level.getHierarchy());
			emptyTopCount.addChild(hier);
			
			node.exchangeChildNode(child, emptyTopCount, false);
		}	


		if(isTracing()) {
			StringBuilder message = new StringBuilder("MDXQuery with Filter set result: ").append(NEWLINE); //$NON-NLS-1$
			node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY).writeFormattedText(message);
			XQELOGGER.log(message.toString());
		}
		
		//if the filter references a request parameter, the v5queryset must not be reused
		if(booleanExprNode.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE, false)!=null)
		{
			((V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET)).setNonReusable(true);
		}
		
	}



    /**
     * Returns <code>true</code> when the target node satisfies following the requirement: 
     * <p><pre>
     *  - The target node is a descendant of an MDXQuery node; 
     *  - The query is against SAP BW LOLAP data source 
     *  - Filter optimization is not disabled by data source option flag
     *     - "v5.useBAPIForMemberFilterOptimization" is not "FALSE".
     *  - The dataset has a single projected hierarchy
     *  - Dataset size is large ("v5.memberFilterOptimization.datasetSize")
     *  - refer to Filter Set in Filter primitive and the string comparison expression to check 
     *    the requirements all can be push down to BAPI
     * </pre></p>
     */
    @Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		if ( mdxQuery == null )
		{
			traceNodeCondition(false, "The target node is not a descendant of an MDXQuery node.", trace);//$NON-NLS-1$
			return false;
		}
		if (mdxQuery.getUseLocalQueryProcessing() == false )
		{
			traceNodeCondition(false, "The MDXQuery is NOT against LOLAP. ", trace);//$NON-NLS-1$
			return false;
		}

		IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
		//check if the optimization is disabled
		if (!capabilities.isSupported("v5.useBAPIForMemberFilterOptimization"))
		{
			traceNodeCondition(false, "The Filter optimization is disabled",trace);//$NON-NLS-1$
			return false;
		}
		
		
		//must be a filter primitive
		node.throwOnInvalidChildCategories();
		IXQEQueryNode child = node.getChild(0);
		if (child.getType() != OLAPNodeTypeEnum.MDX_FILTER)
		{
			traceNodeCondition(false, "The Filter expression is not found",trace);//$NON-NLS-1$
			return false;
		}
	
		
		child.throwOnInvalidChildCategories();
		//check there is no reference to Named Set, Calculated Member or Set alias
		int[] refType=new int[] {OLAPNodeTypeEnum.MDX_NAMED_SET_REFERENCE, OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, OLAPNodeTypeEnum.MDX_SET_ALIAS_REFERENCE, OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION};
		IXQEQueryNode[] refs=child.getDescendantsOfTypes(refType, false);
		if(refs.length>0)
		{
			traceNodeCondition(false, "The Filter expressions contains a reference to a named set, calculated member or a set alias ", trace);//$NON-NLS-1$
			return false;
		}
		MDXLevelInfo levelInfo = ((AbstractMDXNode)child.getChild(0)).getLevelInfo();
		MDXHierInfo hierInfo = levelInfo.getHierarchyInfo();
		List<IHierarchy> hierarchies = hierInfo.getProjectedHierarchies();
		// The level used by apply is taken from the first projected hierarchy, which is only
		// meaningful when there is exactly one.
		if (hierInfo.getNumProjectedHierarchies() != 1) 
		{
			traceNodeCondition(false, "There is more than one projected hierarchies in the dataset", trace);//$NON-NLS-1$
			return false;
		}
		ILevel level = levelInfo.getLowestProjectedLevel(hierarchies.get(0));
		int cardinality = level.getDimension().getCardinality();
		// Small dimensions are left to the normal query path; the optimization is applied only
		// when the dimension cardinality is at least the configured threshold.
		if(cardinality < capabilities.getIntegerValue("v5.memberFilterOptimization.datasetSize"))
		{
			traceNodeCondition(false, "The cardinality of the set does not exceed the configurable threshold", trace);//$NON-NLS-1$
			return false;
		}	
		StringBuilder msg= new StringBuilder();
		boolean status= checkLogicExpression(child.getChild(1),environment,msg);
		traceNodeCondition(status, msg.toString(), trace);
		return status;
	}


	/**
	 * check the filter expression is able to be pushed down
	 * @param child the logic expression of the filter
	 * @param environment 
	 * @param msg receives the reason of the result
	 * @return true if the expression can be evaluated through BAPI
	 */
	private boolean checkLogicExpression(IXQEQueryNode child,PlanningEnvironment environment,StringBuilder msg) {
		// A single comparison must compare a dimension property against a string constant or a
		// request parameter, and must not use one of the rejected operator types.
		if(child.getType() == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)
		{
			if(child.getChild(0).getType()!=OLAPNodeTypeEnum.COGMDX_PROPERTIES)
			{
				msg.append("The filter set is not against a dimension property.");
				return false;
			}
			
			if(!(child.getChild(1).getType() == OLAPNodeTypeEnum.MDX_STRING_CONSTANT 
					||  child.getChild(1).getType() == OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE))
			{
				msg.append("The filter doesn't compare dimension property with an expected String constant value.");
				return false;
			}
		
			// This repeats the outer type check and is always true here.
			if(child.getType() == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)
			{
				MDXComparisonOperator mdxComparisonOperator=(MDXComparisonOperator)child;
				switch(mdxComparisonOperator.getOperatorType())
				{
				   case MDXComparisonOperator.COMP_OP_GT : 
				   case MDXComparisonOperator.COMP_OP_LT :
				   case MDXComparisonOperator.COMP_OP_LEQ :
				   case MDXComparisonOperator.COMP_OP_GEQ :
					   msg.append("The filter comparison type is not supported by BAPI.");
					   return false;
					default:
						//do nothing
				}
			}
		}else if(child.getType() ==OLAPNodeTypeEnum.MDX_OR || child.getType() ==OLAPNodeTypeEnum.MDX_AND)
		{
			  boolean isSupportedStringCompare=true;
			  // Every operand of an AND or OR must itself pass; the first failure stops the walk
			  // and leaves its reason in msg.
			  for(IXQEQueryNode grandChild : child.getChildren())
	            {
				     isSupportedStringCompare=checkLogicExpression(grandChild,environment,msg);
			         if(!isSupportedStringCompare)
			         {
			        	 return false;
			         }     
	            }   
		}else
		{
			// Any other node type is rejected without adding a reason to msg.
			return false;
		}	
		// Nested calls each append this text, so msg may hold it more than once for a compound
		// expression.
		msg.append("The filter expression matches the optimization pattern.");
		return true;
	}




	/**
	 * Recursively process the filter expression
	 *  - the logical operation AND is simplified into intersection
	 *  - the logical operation OR is simplified into union.
	 *  The optimization take advantage of the fact that both union and 
	 *  intersection result are still in sorted order
	 * @param level
	 * @param booleanExprNode
	 * @param parameters
	 * @param operation : the type of the immediate parent node 
	 * @return the filtered members by unique name, or null if there are none
	 */
	@SuppressWarnings("boxing")
	private Map<String, MemberRecord> evaluateFilter(ILevel level, IXQEQueryNode booleanExprNode, RequestParameters parameters,int operation)
	{
		int currentOpType =booleanExprNode.getType() ;
		Map<String, MemberRecord> bapiResult1=null;
		if(currentOpType == OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)
		{
			// A lone comparison reaches this with an empty values list, so executeBAPI reads the
			// compared values itself; operation is the parent operator type, or -1 at the root.
			return executeBAPI(booleanExprNode,  level, parameters,new ArrayList<String>(),operation);
		}else if(currentOpType == OLAPNodeTypeEnum.MDX_OR || currentOpType == OLAPNodeTypeEnum.MDX_AND)
		{
			List<String> currentValues=new ArrayList<String>();
			// A single search is used only when every comparison below this node uses the same
			// property and the same comparison type and no other operator type is mixed in; the
			// collected values are then all passed to one search together with this operator type.
			if(couldNormalizeToSingleBAPI(booleanExprNode, currentValues,parameters,new String[2]))
			{
				return executeBAPI(booleanExprNode,  level, parameters,currentValues,currentOpType);
			}
			
			IXQEQueryNode[] grandChildren = booleanExprNode.getChildren();
			// The first child is evaluated fully before the second, and each may issue its own
			// member search; only two children are read, so an operator node with more children
			// would have the rest ignored here.
			Map<String, MemberRecord> bapiResult2;
			bapiResult1= evaluateFilter(level,grandChildren[0], parameters,currentOpType);
			bapiResult2= evaluateFilter(level,grandChildren[1], parameters,currentOpType);
		
			//combine two bapi result
			if(booleanExprNode.getType() == OLAPNodeTypeEnum.MDX_OR)
			{
			   // A null side means that branch found no members, so the union is just the other
			   // side; when both are null, null is returned.
			   if(bapiResult1==null || bapiResult2==null)
			   {
				   if(bapiResult1!=null)
				   {
					   //bapi1 is fine, use it
				   }else if(bapiResult2!=null)
				   {
					  //bapi2 is fine
					   bapiResult1=bapiResult2;
				   }
			   }else
			   {
				   //union, ordered by member ordinal
				   Map<Integer, MemberRecord> orderedMap=new TreeMap<Integer, MemberRecord>();
				   for(Map.Entry<String, MemberRecord> entry : bapiResult1.entrySet()) 
				   {
						MemberRecord record = entry.getValue();
					    orderedMap.put(record.getMemberOrdinal(), record);
				   }
					
					for(Map.Entry<String, MemberRecord> entry : bapiResult2.entrySet()) 
					{
						MemberRecord unionRecord = entry.getValue();
						if(!bapiResult1.containsKey(entry.getKey()))
						{
							//add new 
							orderedMap.put(unionRecord.getMemberOrdinal(), unionRecord);
						}
					   
					}
					// The result map is cleared and refilled from the ordinal-keyed tree map, so
					// the union comes back in ascending member ordinal order; two members with the
					// same ordinal would keep only the last one put.
					bapiResult1.clear();
					for(MemberRecord record : orderedMap.values())
					{
						bapiResult1.put(record.getUniqueName(), record);
					}
					
			   }

			}else
			{
				//intersection set operation
				if(bapiResult1 !=null && bapiResult2!=null)
				{
					//retain only the common part.
					  bapiResult1.keySet().retainAll(bapiResult2.keySet());
				}else
				{
				   	// If either side found no members, the intersection is empty, and null is the
				   	// shared marker for that.
				   	bapiResult1=null;
				}
			}
			
		}
		
		return bapiResult1;
	}



 /**
  * Checks whether the logical expression can be evaluated by a single BAPI call:
  * all comparisons are against the same property with the same comparison type,
  * and the logical operators are not mixed. Collects the compared values.
  * @param booleanExprNode
  * @param values receives the compared values
  * @param parameters
  * @param propertyName holds the property name and the comparison type of the first comparison
  * @return true if a single BAPI call is sufficient
  */
	@SuppressWarnings("boxing")
	private boolean couldNormalizeToSingleBAPI(IXQEQueryNode booleanExprNode,List<String> values,RequestParameters parameters, String[] propertyName) {
	       boolean isSingleBAPI=true;
	       int rootOperationType = booleanExprNode.getType();
	       String currentPropertyName=null;
	       int topComparisonType=-1;
	       for(IXQEQueryNode child : booleanExprNode.getChildren())
           {
    	      if(child.getType()== OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR)
    	      {
    	    	  //check if property is the same
    	    	   IXQEQueryNode propertyNode=child.getChild(0).getChild(0);
				   currentPropertyName = ((BaseProperty)propertyNode).getMDXName();
    	    	  // propertyName[0] is shared through the recursion, so the first
    	    	  // comparison found anywhere in the tree fixes the property all others must
    	    	  // match.
    	    	  if(propertyName[0]== null)
    	    	  {
    	    		  propertyName[0]=currentPropertyName;//first occurrence of property 
    	    	  }
    	    	  if(!currentPropertyName.equals(propertyName[0]))
    	    	  {
    	    		  return false;
    	    	  }
    	    	  //compare the value and operations
    	    	  AbstractMDXStringValueExpression stringNode = (AbstractMDXStringValueExpression)child.getChild(1);
    			  // Values are appended even when a later check returns false; the caller then
    			  // discards the list and evaluates each branch separately.
    			  getStringValues(stringNode, parameters, values);
    			  int curretOp=((MDXComparisonOperator) child).getOperatorType();
    			  // The comparison type is shared through the recursion in propertyName[1], so nested
    			  // operators of the same kind must all use the first comparison type found.
    			  if(propertyName[1]!=null)
    			  {
    				  topComparisonType=Integer.parseInt(propertyName[1]);
    			  }
    			  if(topComparisonType==-1)
    			  {
    				  topComparisonType=curretOp;
    				  propertyName[1]=String.valueOf(curretOp);
    			  }else if (topComparisonType!=curretOp)
    			  {
    				  return false;
    			  }
    	      }
    	      else if(rootOperationType != child.getType() )
    	      {
    	    	  //we do not support mix and/or
    	    	  isSingleBAPI=false;
    	      }else
    	      {
    	    	  //recursively 
    	    	  isSingleBAPI=couldNormalizeToSingleBAPI(child,values,parameters,propertyName);
    	    	  if(!isSingleBAPI)
    	    	  {
    	    		  return false;
    	    	  }
    	      }
           }
	    
		return isSingleBAPI;

	}


	/**
	 * Using SAP metadata API to execute filter
	 * @param node
	 * @param level
	 * @param parameters
	 * @param values could be the property values(from comparison operator) or 
	 *                        all the values from the set(up level)
	 * @return the found members by unique name, or null if there are none
	 */
	private Map<String, MemberRecord> executeBAPI(IXQEQueryNode node,ILevel level, RequestParameters parameters,List<String> values,int operation)
	{
		//either operator is comparison  or the node is a set
		//validate to ensure node is comparison
		if(node.getType()== OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR && values.isEmpty())
		{
			// the compared value
			AbstractMDXStringValueExpression stringNode = (AbstractMDXStringValueExpression)node.getChild(1);
			 // Get all the string values to be searched for.
			
			 getStringValues(stringNode, parameters, values);
		}else
		{   
			//all values have been collected already, use the first comparison below the node
			node=node.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.MDX_COMPARISONOPERATOR, false);
		}
		String propertyName=null;
		String propertyUniqueName=null;
		 // Get the property name
		IXQEQueryNode propertyNode=node.getChild(0).getChild(0);
		propertyName = ((BaseProperty)propertyNode).getMDXName();
		IQueryItem propertyMetada = ((BaseProperty)propertyNode).getPropertyMetadata();
		ILevel propertyLevel=null;
		// Without property metadata the search has no unique property name and no level
		// restriction.
		if(propertyMetada!=null)
		{
			propertyUniqueName = propertyMetada.getUniqueName();
			propertyLevel=propertyMetada.getLevel();
		}
		// Create the member search criteria.
		MemberFilterCriteria filterCriteria = new MemberFilterCriteria(
				propertyName, 
				propertyUniqueName,
				((MDXComparisonOperator) node).getOperatorType(), //comparison operator 
				values,
				operation
				);
				
		// Get Cube, Dimension and Hierarchy from Level.
		IHierarchy hierarchy = level.getHierarchy();
		IDimension dimension = hierarchy.getDimension();
		ICube cube = dimension.getCube();
		IModelDataSource modelDS = cube.getModelDataSource();
		ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		IDataSource ds = executionEnvironment.getOrAddDataSource(modelDS);

		// Get the metadata provider for retrieving the members.
		IOLAPDataProvider dataProvider = ProviderManager.getInstance().getOLAPProvider(ds.getType());
		MetadataQueryArguments mdQueryArgs =
				MetadataQueryArguments.buildArguments(ds, executionEnvironment, modelDS.getConnection().getExpressionLocale());
		IOLAPMetadataProvider metadataProvider = dataProvider.getMetadataProvider(mdQueryArgs);
			
		MetadataRestriction restrictions = new MetadataRestriction();
		if (modelDS.getCatalog() != null) {
			restrictions.add(RestrictionType.CATALOG, modelDS.getCatalog().getUniqueName());
		}
			
		String keyDate =
			 MetadataUtil.getKeydateWithConfig((String)level.getHierarchy().getProperty("Valid_From"), //$NON-NLS-1$ 
			        (String)level.getHierarchy().getProperty("Valid_To"),
			             ds.getCapabilities().isSupported("use.valid.from"));

		restrictions.add(RestrictionType.CUBE, cube.getUniqueName());
		restrictions.add(RestrictionType.DIMENSION_UNIQUE_NAME, dimension.getUniqueName());
		restrictions.add(RestrictionType.HIERARCHY_UNIQUE_NAME, hierarchy.getUniqueName());
		if(propertyLevel != null)
		{
		   restrictions.add(RestrictionType.LEVEL_UNIQUE_NAME, propertyLevel.getUniqueName());
		}
		restrictions.add(RestrictionType.MEMBERSEARCH, filterCriteria);
		if(keyDate!=null)
		{
			 restrictions.add(RestrictionType.KEY_DATE,keyDate);
        }

		List<MemberRecord> memberRecords = null;
		// The metadata provider is released even when the member search throws.
		try
		{
			memberRecords = metadataProvider.getMembers(restrictions);
		}
		finally 
		{
			metadataProvider.release();
		}
		// An empty search result becomes null so that callers have a single marker for no members.
		if (memberRecords == null || memberRecords.size() == 0) 
		{ 
			return null;
		}
		else 
		{
			// The LinkedHashMap keeps the order in which the provider returned the members; a
			// repeated unique name keeps the later record in the first position.
			Map<String, MemberRecord> memberRecordMap = new LinkedHashMap<String, MemberRecord>(memberRecords.size());
			for (MemberRecord record : memberRecords) 
			{
				memberRecordMap.put(record.getUniqueName(), record);
			}
			return memberRecordMap;
		}
	}


	private void getStringValues(AbstractMDXStringValueExpression stringNode,RequestParameters parameters,List<String> values)
	{
		// A request parameter may supply several external values, all of which are added to the
		// search values.
		if(stringNode.getType()==OLAPNodeTypeEnum.MDX_PARAMETER_STRING_VALUE)
		{
			//extract value from request parameter
			ParameterValues parameterValues = parameters.getParametersValueList().get(stringNode.getName());
			values.addAll(parameterValues.getExternalValues(true));
		}else
		{
			values.add(((MDXStringConstant)stringNode).getConstantValue());
		}
	}
	/**
	 * Helper function to determine if the engine is in tracing mode.
	 * 
	 * @return Returns {@code true} if tracing is on, otherwise {@code false}.
	 */
	private boolean isTracing() 
	{
		return XQELOGGER.isOn(LogLevel.INFO);
	}

}
