/*
 * Helpers for planning queries that mix dimensional (OLAP) expressions with relational ones. One
 * group walks V5 expression trees for relational content under OLAP constructs and, depending on
 * an action bit mask and a configuration property, throws or appends planning warnings. A second
 * group wraps relational sub-expressions held in RelationalOlapDecorationNode markers as measures,
 * levels or level properties, and records them in a MixedDMRRelParam. The lists and
 * dimension-to-level map in that param are shared state, and collectWrappedMeasuresAndLevels must
 * fill them before any wrap or lookup method runs. The remaining helpers copy and rebind
 * sub-queries, remove caption and rolevalue calls over relational items, and attach RSAPI result
 * items to markers.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RelationalOlapDecorationNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryItem;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5ValueExpression;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateWithinClause;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IProperty;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.transformation.decomposition.DecomposeScalarFunction;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRBoundIdentifierWithExpression;
import com.norbevia.xqe.transformation.olap.XQEOlapUnsupportedQueryException;
import com.norbevia.xqe.transformation.v5.ConvertV5BetweenToANDCondition;
import com.norbevia.xqe.transformation.v5.RefineAutomaticXtab;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All behaviour is static; an instance is created only in createParam, because MixedDMRRelParam is
 * an inner, non-static class and needs an enclosing instance.
 */
public final class MixedDMRRelUtil
{
	//configuration property telling in which report styles OLAP functions over relational expressions are allowed
	static public final String OLAPFUNC_ON_REL = "OLAPFunctionOnRelational[@enabled]";
	/**
	 * Default setting used when the property is absent; it contains both substrings tested below,
	 * so by default neither list nor crosstab style denies OLAP functions on relational
	 * expressions.
	 */
	static public final String OLAPFUNC_ON_REL_LIST_XTAB = "list_crosstab";
	/**
	 * Matched with a case-sensitive contains, so any setting containing this substring, including
	 * the default, permits list style.
	 */
	static public final String OLAPFUNC_ON_REL_LIST = "list";
	static public final String OLAPFUNC_ON_REL_XTAB = "crosstab";
	static public final String OLAPFUNCONREL_CHECK_DONE = "checkOLAPFuncOnRelDone";
	
	/**
	 * Actions are tested as bit flags, with the error bit checked before the warning bit, so a
	 * combined value of 3 throws on the first offending construct.
	 */
	static public final int ACTION_NONE = 0;						//not check at all
	static public final int ACTION_WARNING = 1;						//just issue warning
	static public final int ACTION_ERROR_OLAPFUNC_REL = 2;			//error out when find olap functions on relationals
	
	/**
	 * Name of the query inside a query set that holds the mixed query; copyV5SourceForSubQuery
	 * copies its source and skips it when copying the other queries.
	 */
	static public final  String MIXED_DMR_REL = "mixedDMRRelational";
	static public final String WRAP_TYPE = "wrapType";
	static public final String WRAP_NAME = "wrapName";
	/**
	 * Separator in level wrap names of the form dimId_levelId, e.g. 0_2;
	 * collectWrappedMeasuresAndLevels splits the name at its first occurrence.
	 */
	static public final String WRAP_NAME_SP = "_";
	static public final String WRAP_OWNERNAME = "wrapOwnerName";
	static public final  String WRAP_REFOBJNAME = "wrapRefObjectName";
	
	static public final String WRAP_RSAPIITEM = "rsapiItem";
	/**
	 * Property key for a list of RSAPIDataItem on a marker; setRSAPIDataItem appends to it and
	 * resetDataType reads it.
	 */
	static public final String WRAP_MULTI_RSAPIITEMS = "multiRsapiItems";
	/**
	 * Codes stored through setWrapType on a marker and compared in collectWrappedMeasuresAndLevels
	 * and getTNodeWrapToLevel.
	 */
	static public final  int WRAP_TYPE_MEASURE = 0;
	static public final  int WRAP_TYPE_LEVEL = 1;
	static public final  int WRAP_TYPE_LEVEL_PROP = 2;
	
	/**
	 * Text passed to throwInternalError when a decomposed piece resolves to a level instead of a
	 * measure.
	 */
	static public final String ERR_UNSUPPORTED = "not supported.";
	
	static public final String 	KEY_WORD_DMR = "dmr";
	
	static public final String RSAPIDATASET_PREPLAN = "_forPrePlanSubqueriesWrappedInTempDMRCube";
	
	/**
	 * Shared state for one wrapping pass: the planning environment, the node factory, the
	 * selection whose parent query is scanned, and the registries of wrapped markers that are
	 * searched for reuse.
	 */
	final public class MixedDMRRelParam
	{
		protected PlanningEnvironment env;
		protected IXQENodeFactory factory;
		protected V5Selection selection;
		/**
		 * Maps each wrapped dimension id to the highest level id assigned in it; its size supplies
		 * the id of the next new dimension in assignLevelName.
		 */
		protected HashMap<Integer, Integer> dimToLevel;
		/**
		 * Markers wrapped as measures, in registration order; the list size at wrapping time
		 * becomes the next measure's wrap name.
		 */
		protected ArrayList<RelationalOlapDecorationNode> wrappedMeasures;
		protected ArrayList<RelationalOlapDecorationNode> wrappedLevels;
		/**
		 * Markers wrapped as level properties; getLevelProperty finds them by owner level name and
		 * property name.
		 */
		protected ArrayList<RelationalOlapDecorationNode> wrappedLevelProps;
	}

	//return true if no "list" pattern found in OLAPFunctionOnRelational[@enabled] property value
	//otherwise return false if there is "list" pattern in property value
	public static boolean  denyOLAPFuncOnRelInList(PlanningEnvironment environment)
	{	
		// The setting is never null here, because getOLAPFuncOnRelSetting falls back to the
		// default; a setting of crosstab alone makes this return true.
		String setting = getOLAPFuncOnRelSetting(environment); 
		return !setting.contains(OLAPFUNC_ON_REL_LIST);
	}	
	
	//return true if no "crosstab" pattern found in OLAPFunctionOnRelational[@enabled] property value
	//otherwise return false if there is "crosstab" pattern in property value
	public  static boolean denyOLAPFuncOnRelInXtab(PlanningEnvironment environment)
	{
		// With the setting list this returns true; with the default list_crosstab it returns
		// false.
		String setting = getOLAPFuncOnRelSetting(environment);
		return !setting.contains(OLAPFUNC_ON_REL_XTAB);
	}	
	
	protected static String getOLAPFuncOnRelSetting(PlanningEnvironment environment)
	{
		// The default is passed to the fetch and is also applied below if the fetch still yields
		// null.
		String setting = (String)environment.getMultiRequestContext().fetchXQEConfigurationProperty(OLAPFUNC_ON_REL, OLAPFUNC_ON_REL_LIST_XTAB);	
		if (setting!=null)
			return setting;

		return OLAPFUNC_ON_REL_LIST_XTAB;
	}
	
	//value summary functions to be wrapped are marked with this property
	static final public String WRAP_VALUE_SUMMARY_FUNCTION = "wrapValueSummary"; 
	/**
	 * Function types that checkUnSupportedOLAPFunctionsOverRelationalExpr looks for above a
	 * relational expression; one of them as an ancestor, combined with an aggregation of NONE,
	 * raises an error, with a separate message for union, intersect and except.
	 */
	public static final int[]	 UNSUPPORTED_OLAPFUNCTION = new int[]
	{
		V5ExpNodeTypeEnum.V5_EXP_ANCESTOR_FCN,
		V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN,
		V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN,
		V5ExpNodeTypeEnum.V5_EXP_DESCENDANTS_FCN,
		V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN,
		V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN,
		V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_FIRSTSIBLING_FCN,
		V5ExpNodeTypeEnum.V5_EXP_HIERARCHIZE_FCN,
		V5ExpNodeTypeEnum.V5_EXP_LAG_FCN,
		V5ExpNodeTypeEnum.V5_EXP_LASTCHILD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_LASTPERIODS_FCN,
		V5ExpNodeTypeEnum.V5_EXP_LASTSIBLING_FCN,
		V5ExpNodeTypeEnum.V5_EXP_LEAD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_LINKMEMBER_FCN,

		V5ExpNodeTypeEnum.V5_EXP_MTD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_NEXTMEMBER_FCN,
		V5ExpNodeTypeEnum.V5_EXP_OPENINGPERIOD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN,
		V5ExpNodeTypeEnum.V5_EXP_PREVMEMBER_FCN,
		V5ExpNodeTypeEnum.V5_EXP_QTD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_SIBLINGS_FCN,
		V5ExpNodeTypeEnum.V5_EXP_ASCENDANTS_FCN,
		V5ExpNodeTypeEnum.V5_EXP_WTD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_YTD_FCN,
		V5ExpNodeTypeEnum.V5_EXP_UNION_FCN,
		
		V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN,
		V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN,
		V5ExpNodeTypeEnum.V5_EXP_ORDINAL_FCN,
		V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN,
		V5ExpNodeTypeEnum.V5_EXP_DRILLDOWNMEMBER_FCN

	};
	
	/**
	 * Function types handed to DecomposeScalarFunction.checkScalarFunctions by containRelationals;
	 * a reported match counts as relational content.
	 */
	public static final int[]	 SCALARTYPES = new int[]
	{
		V5ExpNodeTypeEnum.V5_EXP_STRING_FCN,
		V5ExpNodeTypeEnum.V5_EXP_TRIM_FCN,
		V5ExpNodeTypeEnum.V5_EXP_COALESCE_FCN,
		V5ExpNodeTypeEnum.V5_EXP_CAST_FCN,
		V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
		V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN,
		V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN,
		V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
		V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP,
		V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN,
		V5ExpNodeTypeEnum.V5_EXP_LITERAL_SPECIAL
	};
	
	/**
	 * Categories that make checkthrowOLAPFuncOnRelError test a node for relational content below
	 * it.
	 */
	public static final int[]	V5OLAPCONSTRUCT = new int[]
	{
		V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER,
		V5ExpNodeTypeEnum.V5_ABSTRACT_SET,
		V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE,
		V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE,
		V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN,
		V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN
	};	
	
	/**
	 * The unsupported-function check runs on the whole node for any action other than NONE and may
	 * throw first; the error and warning walks then start at the node's first child.
	 */
	static public void applyActions(int action, PlanningEnvironment env, IXQEQueryNode RelOrOLAPNode)
	{
		if (action != ACTION_NONE)
			checkUnSupportedOLAPFunctionsOverRelationalExpr(env, RelOrOLAPNode);
		
		if ( (action & ACTION_ERROR_OLAPFUNC_REL) == ACTION_ERROR_OLAPFUNC_REL )
			checkthrowOLAPFuncOnRelError(env, RelOrOLAPNode.getChild(0), true);
		
		if ( (action & ACTION_WARNING) == ACTION_WARNING )
			checkthrowOLAPFuncOnRelError(env ,RelOrOLAPNode.getChild(0), false);
	}
	
	/**
	 * Returns at the first relational sign found, testing in this order: a value summary flagged
	 * by needWrapValueSummaryFunctions, a bound query item with no level, a data item reference
	 * that is a query-ref item, any query-item or SQL query-item reference, and last the scalar
	 * functions. When relStr is non-null, the native name of the node found is appended, except
	 * for flagged value summaries, which append nothing.
	 */
	static public boolean containRelationals(IXQEQueryNode item, StringBuilder relStr)
	{
		List<IXQEQueryNode> funcs = item.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
		for (IXQEQueryNode f : funcs)
		{
			if (f.getPropertyValue(WRAP_VALUE_SUMMARY_FUNCTION)== Boolean.TRUE)
				return true;	
		}
		
		List<IXQEQueryNode> modelObjects = item.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for (IXQEQueryNode obj : modelObjects)
		{
			IMetadata metaData = ((V5BoundModelIdentifier)obj).getMetadata();
			// A query item whose getLevel() is null counts as relational; items with a level do
			// not stop the search.
			if(metaData.getObjectType() == MetadataType.QUERY_ITEM) 
			{
				if (((IQueryItem)metaData).getLevel() == null) {
					if (relStr!=null)
						relStr.append(((V5BoundModelIdentifier)obj).getNativeName());			
					return true;
				}
			}
		}
		
		int[] types = new int[]{V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE};
		List<IXQEQueryNode> refItems = item.getDescendantsOfTypesOrdered(types, true);
		for (IXQEQueryNode ref : refItems)
		{
			// Data item references count only when they are query-ref items; other ones are
			// skipped and the loop goes on.
			if (ref.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
			{
				V5BoundDataItemReference refObj = (V5BoundDataItemReference)ref;
				if (refObj.isQueryRefItem())
				{
					if (relStr!=null)
						relStr.append(refObj.getNativeName());
		
					return true;
				}
			}
			else
			{
				// Query-item and SQL query-item references count unconditionally; the buffer only
				// decides whether a name is recorded.
				if (relStr!=null)
				{
					if (ref.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE)
					{
						V5BoundQueryItemReference queryItemRef = (V5BoundQueryItemReference)ref;
						relStr.append(queryItemRef.getNativeName());
					}
					else
					{
						V5BoundSQLQueryItemReference sqlItemRef = (V5BoundSQLQueryItemReference)ref;
						relStr.append(sqlItemRef.getNativeName());	
					}
				}
	
				return true;			
			}
		}
		
		List<IXQEQueryNode> fncs = item.getDescendantsOfTypesOrdered(SCALARTYPES, true);
		IXQEQueryNode[] fncsArray = fncs.toArray(new IXQEQueryNode[fncs.size()]);
		
		// One-slot out parameter that checkScalarFunctions fills with the matching node; it is
		// read only when a match was reported.
		IXQEQueryNode[] whichOne = new IXQEQueryNode[]{null};
		boolean scalarFound = DecomposeScalarFunction.checkScalarFunctions(fncsArray, whichOne); 
		if (scalarFound && relStr!=null)
			relStr.append(((AbstractV5ValueExpression)whichOne[0]).getNativeName());
		
		return scalarFound;
	}
	
	//return false if there are no slicers, otherwise true
	static public boolean checkSlicers(IXQEQueryNode[] slicers, int action, PlanningEnvironment env)
	{
		// An empty array returns before the action is looked at; with ACTION_NONE any non-empty
		// array returns true without checking any slicer.
		if (slicers.length == 0)
			return false;
		if (action == ACTION_NONE)
			return true;

        for (IXQEQueryNode slicer : slicers)
        {
            checkthrowOLAPFuncOnRelSlicer(slicer, action, env);                   
        }
        
        return true;
	}

	/**
	 * Unlike applyActions, the unsupported-function check runs whatever the action is, and the
	 * warning bit appends a slicer warning with the text of the first child without testing that
	 * child for relational content.
	 */
	static public void checkthrowOLAPFuncOnRelSlicer( IXQEQueryNode slicer, int action, PlanningEnvironment env )
	{		
		checkUnSupportedOLAPFunctionsOverRelationalExpr(env, slicer);
		
		if ( (action & ACTION_ERROR_OLAPFUNC_REL) == ACTION_ERROR_OLAPFUNC_REL )
			checkthrowOLAPFuncOnRelError(env, slicer.getChild(0), true);
		
		if ( (action & ACTION_WARNING) == ACTION_WARNING )
		{
			StringBuilder exp = new StringBuilder();
			((V5SimpleNode)slicer.getChild(0)).writeFormattedText(exp);
	
			// Same severity value as the other planning warnings built in this class.
			int aSeverity = 1;
			env.getResponseMessageFolder().appendPlanningResponseMessage( new ResponseMessage(
					aSeverity,
					ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT ,
					XQEMessageKeys.WRN_slicerContainsRelationalExpression,	
					exp.toString()));
		}		
	}
	
	//OLAP functions on top of relational expressions throw an error or give a warning
	static public void checkthrowOLAPFuncOnRelError(PlanningEnvironment env, IXQEQueryNode expr, boolean bWarnOrError) 
	{
		// A node outside the simple-node category ends the walk, so its children are never
		// visited.
		if (!expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
			return;

		V5SimpleNode simpleNode = (V5SimpleNode) expr;
		StringBuilder relStr = new StringBuilder();

		// containRelationals searches the whole subtree, so nested OLAP constructs over the same
		// relational item each match, the outer one first because the walk visits a node before
		// its children.
		if (expr.isOfCategories(V5OLAPCONSTRUCT) && containRelationals(expr, relStr))
		{
			StringBuilder expStr = new StringBuilder();
			simpleNode.writeFormattedText(expStr);
			
			// true throws at the outermost offending construct; false appends a warning and keeps
			// descending, so nested constructs can add further warnings.
			if (bWarnOrError)
				throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_OLAPFunctionOnRelational, expStr.toString(), relStr.toString());
			else
			{
				int aSeverity = 1;
				env.getResponseMessageFolder().appendPlanningResponseMessage( new ResponseMessage(
						aSeverity,
						ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT ,
						XQEMessageKeys.WRN_OLAPFunctionOverRelationalExpression,	
						expStr.toString(),
						relStr.toString()));		
			}
			
		}

		//check recursively
		IXQEQueryNode[] children = expr.getChildren();
		for (IXQEQueryNode child : children)
			checkthrowOLAPFuncOnRelError(env, child, bWarnOrError);
	}

	/*
	 * OLAP constructs are not checked themselves, only their children are
	 */
	static public void checkUnSupportedOLAPFunctionsOverRelationalExpr(PlanningEnvironment env, IXQEQueryNode expr)
	{
		if (!expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
			return;
				
		V5SimpleNode simpleNode = (V5SimpleNode) expr;
		// The first non-construct node with relational content ends the walk for its branch: the
		// method returns without visiting its children, whether or not an error is raised.
		if (simpleNode.isOLAPConstruct() == false && containRelationals(expr, null))
		{
			// Looks upward for the nearest ancestor of an unsupported function type; without one,
			// the relational expression is accepted.
			IXQEQueryNode fnc = simpleNode.getAncestorOfTypes(UNSUPPORTED_OLAPFUNCTION);
			if (fnc != null)
			{
				// Only an aggregation of NONE, resolved with AUTOMATIC as the default, makes this
				// an error; an expression that resolves to an aggregate is accepted under the
				// function.
				RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(env, expr, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
				if (aggrType == RefineAutomaticXtab.AggrTypeEnum.NONE)
				{
					StringBuilder expStr = new StringBuilder();
					fnc.writeFormattedText(expStr);
					if (fnc.getType() == V5ExpNodeTypeEnum.V5_EXP_EXCEPT_FCN ||
						fnc.getType() == V5ExpNodeTypeEnum.V5_EXP_INTERSECT_FCN ||
						fnc.getType() == V5ExpNodeTypeEnum.V5_EXP_UNION_FCN)
					{
						throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedOLAPOnMultiSetsOnRelStyle, expStr.toString());
					}
					else
					{
						throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.PLN_UnsupportedOLAPOnRelStyle, expStr.toString());
					}						
				}						
			}
			return;
		}
		
		//check recursively
		IXQEQueryNode[] children = expr.getChildren();
		for (IXQEQueryNode child : children)
			checkUnSupportedOLAPFunctionsOverRelationalExpr(env, child);
	}
	
	//whether it is from report summary
	static public boolean isReportSummaryDataItem(V5QueryResultDefinition v5QRD, V5DataItem dataItem)
	{
		// True only when exactly one value set refers to the item by name and that value set
		// yields a report summary detail edge group; a referring value set without such a group,
		// or a second referring value set, makes it false.
		boolean found = false;
		String name = dataItem.getNameProperty();
		IXQEQueryNode[] valueSets = v5QRD.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
		for (IXQEQueryNode vs : valueSets)
		{
			String refDataItem = ((V5ValueSet)vs).getRefDataItemProperty();
			if (refDataItem.equals(name))
			{
				if (TabStreamUtil.getReportSummaryDetailEdgeGroup((V5ValueSet)vs, dataItem, null) == null)
					return false;
				if (found) // more than one detail group
					return false;
				found = true;
			}
		}

		return found;
	}

	static public void checkthrowWarningReportSummaryWithinSet(PlanningEnvironment env, V5DataItem item)
	{
		// The item is expected to hold a within clause with a data item inside it; for any within
		// type other than detail, a warning is appended that names the inner item twice, and the
		// tree is left unchanged.
		V5AggregateWithinClause withinClause = (V5AggregateWithinClause)item.getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_WITHIN_CLAUSE, false);
		if (withinClause.getWithinClauseType() != V5AggregateWithinClause.SUBTYPE_WITHIN_DETAIL)
		{
			V5DataItem withitem = (V5DataItem)withinClause.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false);
			int aSeverity = 1;
			env.getResponseMessageFolder().appendPlanningResponseMessage( new ResponseMessage(
					aSeverity,
					ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT ,
					XQEMessageKeys.WRN_convertWithinSetToWithinDetailRelXtab ,
					item.getNameProperty(), withitem.getNameProperty(), withitem.getNameProperty()
					));			
		}
	}	
	
	public static MixedDMRRelParam createParam()
	{
		// The returned object has every field null; callers set env, factory and selection, and
		// collectWrappedMeasuresAndLevels must run before the lists or map are used.
		MixedDMRRelUtil util = new MixedDMRRelUtil();
		return util.new MixedDMRRelParam();
	}
	
	/**
	 * Decides whether an outer data item's value replaces the one gathered so far: null and
	 * automatic never do, calculated does only when nothing or automatic was gathered, and any
	 * other value always does. For example, an inner total with an outer calculated keeps total,
	 * while an inner automatic with an outer calculated takes calculated.
	 */
	protected static boolean needOverride(String newAggr, String oldAggr)
	{
		if (newAggr == null)
			return false;
		if (RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(newAggr) == RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC  )				
			return false;
		
		if (RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(newAggr) == RefineAutomaticXtab.AggrTypeEnum.CALCULATED )
		{
			return oldAggr == null || RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(oldAggr)== RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC;
		}

		return true;
	}

	/**
	 * Fills slots 0, 1 and 2 with aggregate, rollup and name, starting at the given item and
	 * moving up through data item parents; the name always ends as the outermost one's, while
	 * aggregate and rollup change only where needOverride allows.
	 */
	protected static void pickUpAggregateRollUpFromTopMost(V5DataItem dataItem,  String aggrRollUp[] )
	{
		//search the top most one
		aggrRollUp[0] = dataItem.getAggregateProperty();
		aggrRollUp[1] = dataItem.getRollupAggregateProperty();
		aggrRollUp[2] = dataItem.getNameProperty();
		                
		// Stops at the first parent that is not a data item, so only directly nested data items
		// take part.
		while (dataItem.getParent().getType() == V5NodeTypeEnum.DATAITEM)
		{
			dataItem = (V5DataItem)dataItem.getParent();
			String aggr = dataItem.getAggregateProperty();
			String rollUp = dataItem.getRollupAggregateProperty();
			//walking outwards, override the aggregate and rollup if it is not automatic and was not "calculated", label as well
			if (needOverride(aggr, aggrRollUp[0]))
				aggrRollUp[0] = aggr;
			if (needOverride(rollUp, aggrRollUp[1]))
				aggrRollUp[1] = rollUp;
			aggrRollUp[2] = dataItem.getNameProperty();
		}
	}	
	
	public static int getWrapType(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String aggrRollUp[])
	{
		return getWrapTypeWithDefaultAggr(tnode, param, aggrRollUp, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
	}
	//return WRAP_TYPE_LEVEL or WRAP_TYPE_MEASURE, the resolved aggregate and rollup are put into aggrRollUp
	public static int getWrapTypeWithDefaultAggr(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String aggrRollUp[], RefineAutomaticXtab.AggrTypeEnum defaulAggr)
	{
		// Measure is the default result; level is chosen when the marker's data item parent is not
		// a fact item, or, without a data item parent, when the aggregation resolves to NONE.
		int result = WRAP_TYPE_MEASURE;
		IXQEQueryNode parent = tnode.getParent();
		// With a data item parent, the aggregate and rollup are resolved, written back onto that
		// data item and, for fact items, read again from it.
		if (parent.getType() == V5NodeTypeEnum.DATAITEM)
		{
			V5DataItem dataItem = (V5DataItem)parent;
			pickUpAggregateRollUpFromTopMost(dataItem, aggrRollUp);
			
			RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.AggrTypeEnum.NONE;
			
			// Aggregate resolution: null or automatic defers to determineAggrType with the
			// caller's default, calculated asks it with CALCULATED, an explicit none is recomputed
			// as calculated only when the caller's default is CALCULATED, and any other explicit
			// value is taken as is.
			if( aggrRollUp[0] == null ||
				RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrRollUp[0]) == RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC )					
				aggrType = RefineAutomaticXtab.determineAggrType(param.env, tnode.getChild(0), defaulAggr);
			else if (RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrRollUp[0]) == RefineAutomaticXtab.AggrTypeEnum.CALCULATED)
				aggrType = RefineAutomaticXtab.determineAggrType(param.env, tnode.getChild(0),  RefineAutomaticXtab.AggrTypeEnum.CALCULATED);
			else if (RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrRollUp[0]) == RefineAutomaticXtab.AggrTypeEnum.NONE   &&
					 defaulAggr == RefineAutomaticXtab.AggrTypeEnum.CALCULATED)
			{
				aggrType = RefineAutomaticXtab.determineAggrType(param.env, tnode.getChild(0),  RefineAutomaticXtab.AggrTypeEnum.CALCULATED);								
			}
			else 
				aggrType = RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrRollUp[0]);					
			
			if (aggrType == RefineAutomaticXtab.AggrTypeEnum.SUMMARIZE)
			{
				// A summarize result is turned into a concrete aggregation type before it is
				// stored.
				aggrType = RefineAutomaticXtab.resolveSummarized(param.env, tnode.getChild(0));
			}
			
			// An explicit none that resolved to a real aggregate gets a rollup derived from that
			// aggregate, replacing the rollup gathered from the data items.
			if (aggrType != RefineAutomaticXtab.AggrTypeEnum.NONE  && RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrRollUp[0]) ==  RefineAutomaticXtab.AggrTypeEnum.NONE )
			{	
				RefineAutomaticXtab.AggrTypeEnum rollType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
				aggrRollUp[1] = rollType.getV5Name();
			}
			
			aggrRollUp[0] = aggrType.getV5Name();

			dataItem.setAggregateProperty(aggrRollUp[0]);

			// A rollup still null or automatic at this point is derived from the final aggregate.
			if ( aggrRollUp[1] == null ||
				 RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrRollUp[1]) == RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC   )
			{
				RefineAutomaticXtab.AggrTypeEnum rollType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
				aggrRollUp[1] = rollType.getV5Name();					
			}
			dataItem.setRollupAggregateProperty(aggrRollUp[1]);		

			// Only a fact item keeps the measure type; the array is then refreshed from the data
			// item, which holds the values just set.
			if (TabStreamUtil.isFactItem(dataItem) == false)
				result = WRAP_TYPE_LEVEL;
			else 
			{
				result = WRAP_TYPE_MEASURE;
				aggrRollUp[0] = dataItem.getAggregateProperty();
				aggrRollUp[1] = dataItem.getRollupAggregateProperty();
			}
		}
		else
		{
			// Without a data item parent nothing is written back, and the array is filled only for
			// a measure; for a level it stays as passed in.
			RefineAutomaticXtab.AggrTypeEnum aggrType = RefineAutomaticXtab.determineAggrType(param.env, tnode.getChild(0), defaulAggr );
			RefineAutomaticXtab.AggrTypeEnum rollType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
			
			if (aggrType == RefineAutomaticXtab.AggrTypeEnum.NONE )
				result = WRAP_TYPE_LEVEL;
			else
			{
				result = WRAP_TYPE_MEASURE;
				aggrRollUp[0] = aggrType.getV5Name();
				aggrRollUp[1] = rollType.getV5Name();
			}
		}
		
		return result;
	}
	
	//wrap the olap function to a new level or an existing level
	public static void wrapToNewOrExistLevel(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String label)
	{
		// A marker that already has a wrap type is left unchanged, so a second call has no effect.
		Integer wrappedType = tnode.getWrapType();
		if (wrappedType != null)
			return;

		if (label == null)
			label = "TBlevel_";
		// The type is set before the lookup, so the marker counts as wrapped on both the reuse and
		// the new-level path.
		tnode.setWrapType(new Integer(WRAP_TYPE_LEVEL));
	
		// A wrapped level with the same label and expression turns this marker into a reference to
		// that level's name; its children are dropped and it is not registered.
		RelationalOlapDecorationNode exist = getTNodeWithSameDefinition(tnode, param, label);
		if (exist != null)
		{
			tnode.setWrapRefObjectName(exist.getWrapName());
			tnode.detachChildren();				
		}
		else
		{
			// A dimension id of -1 asks assignLevelName to open a new dimension.
			int[] dimId = {-1};
			wrapToLevel(tnode, param, dimId, label);
		}	
	}
	//to wrap it as new level
	public static String wrapToLevel(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, int[] dimIdUse, String label)
	{
		if (label == null)
			label = "TBlevel_";		
		tnode.setWrapType(new Integer(WRAP_TYPE_LEVEL));
		//detach the data items before copying the expression
		IXQEQueryNode[] dataItems = tnode.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
		for (IXQEQueryNode item : dataItems)
		{
			item.extract();
		}
		// The child subtree is deep-copied into the marker's expression after its data item nodes
		// were extracted; the children are then detached, so the marker keeps only the copy.
		IXQEQueryNode newExpr = param.factory.deepCopyNode(tnode.getChild(0));
		tnode.setExpression(newExpr);
		tnode.setLabel(label);			
		// The data type comes from the copied expression, which must be a simple node.
		tnode.setDataType(((V5SimpleNode)newExpr).getDataType());
		tnode.detachChildren();		
		// Names the marker and adds it to wrappedLevels; the returned name is the dimId_levelId
		// pair.
		return assignLevelName(tnode, param, dimIdUse);
	}
	
	protected static String assignLevelName(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, int[] dimIdUse)
	{
		// A negative dimIdUse[0] opens a new dimension whose id is the map size, with level 0;
		// otherwise the level is one above the highest recorded in the given dimension. For
		// example, with the map {0:0, 1:2}, -1 gives 2_0 and 1 gives 1_3.
		int dimId = 0;
		int levelId = 0;			
		if (dimIdUse[0] < 0)				
			dimId = param.dimToLevel.size();				
		else
		{
			dimId = dimIdUse[0];
			levelId = param.dimToLevel.get(dimId).intValue();
			levelId++;
		}
		param.dimToLevel.put(dimId, levelId);
		String wrapName = Integer.toString(dimId) + WRAP_NAME_SP + Integer.toString(levelId);
		tnode.setWrapName(wrapName);
		
		param.wrappedLevels.add(tnode);
		
		// The chosen id is written back so that later calls with the same array add levels to the
		// same dimension.
		dimIdUse[0]= dimId;
		return wrapName;
	}
	//to wrap it as new level
	//already wrapped to level, and the expression and label passed in
	public static String updateClonedTNodeWrappedToLevel(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, int[] dimIdUse)
	{
		// For a marker that already holds an expression and label: its expression is replaced by a
		// deep copy made by the factory, and it is then given a new level name and registered.
		IXQEQueryNode exp = tnode.getExpression();
		IXQEQueryNode newExpr = param.factory.deepCopyNode( exp);		
		tnode.setExpression(newExpr);
		
		return assignLevelName(tnode, param, dimIdUse);		
	}
	
	//to wrap it as level property
	public static void wrapToLevelProperty(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String leveName, String propName, String label)
	{
		// Unlike the level and measure paths, there is no existing-wrap guard and no reuse check:
		// the marker is always rewritten, named propName under the owner leveName, and registered.
		tnode.setWrapType(new Integer(WRAP_TYPE_LEVEL_PROP) );		
		tnode.setWrapOwnerName(leveName);
		tnode.setWrapName(propName);
		tnode.setLabel(label);
		
		IXQEQueryNode[] dataItems = tnode.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
		for (IXQEQueryNode item : dataItems)
		{
			item.extract();
		}
		IXQEQueryNode newExpr = param.factory.deepCopyNode(tnode.getChild(0));
		tnode.setExpression(newExpr);
		tnode.setDataType(((V5SimpleNode)newExpr).getDataType());
		tnode.detachChildren();		
		
		param.wrappedLevelProps.add(tnode);
	}
	
	//find a wrapped level with the same label and expression
	public static RelationalOlapDecorationNode getTNodeWithSameDefinition(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String label)
	{
		// The label is compared first, then the expression through isSameExpression with the
		// EXPRESSION node type as its type list; the first match in registration order wins.
		int[] types = {V5NodeTypeEnum.EXPRESSION};
		for (RelationalOlapDecorationNode t: param.wrappedLevels)
		{
			String labelWrap = t.getLabel();
			if (labelWrap.equals(label) && TabStreamUtil.isSameExpression(t.getExpression(), tnode.getChild(0),types) )
				return t;
		}
		return null;
	}	
	
	public static RelationalOlapDecorationNode getTNodeWithSameDefinition(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String []aggrRollUpLabel)
	{
		int[] types = {V5NodeTypeEnum.EXPRESSION};
		// A wrapped measure matches when its aggregate equals slot 0 exactly, its rollup, if it
		// has one, equals slot 1 ignoring case, and its expression matches; a measure without a
		// rollup is matched on aggregate and expression only.
		for (RelationalOlapDecorationNode t: param.wrappedMeasures)
		{
			String aggrWrap = t.getAggregate();
			if (!aggrWrap.equals(aggrRollUpLabel[0]))
				continue;
			V5RollupAggregateEnum rollUpWrap = t.getRollupAggregate();
			if (rollUpWrap != null &&
				!rollUpWrap.getName().toLowerCase().equals(aggrRollUpLabel[1].toLowerCase()))
				continue;
			if ((TabStreamUtil.isSameExpression(t.getExpression(), tnode.getChild(0),types)) )
				return t;
		}
		return null;		
	}
	
	//to wrap it as measure
	public static void wrapToMeasure(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String aggrRollUpLabel[])
	{
		// As with levels, a marker that already has a wrap type is skipped.
		Integer wrappedType = tnode.getWrapType();
		if (wrappedType != null)
			return;
			
		tnode.setWrapType(new Integer(WRAP_TYPE_MEASURE));
		RelationalOlapDecorationNode exist = getTNodeWithSameDefinition(tnode, param, aggrRollUpLabel);
		if (exist != null)
		{
			tnode.setWrapRefObjectName(exist.getWrapName());
			tnode.detachChildren();
			tnode.setDataType(exist.getDataType());
		}
		else
		{
			// When setMeasureInfo reports that it decomposed the expression instead of registering
			// it, the marker is removed from the tree.
			if (setMeasureInfo(tnode, param, aggrRollUpLabel))
				tnode.extract();
		}
	}	
	
	/*
	 * return true if the current RelationalOlapDecorationNode has been extracted
	 */
	public static boolean setMeasureInfo(RelationalOlapDecorationNode tnode, MixedDMRRelParam param, String aggrRollUpLabel[])
	{
		//for the expression "calculated()", it need check if there is any levels need to be decomposed
	  	if (aggrRollUpLabel[0].equals("calculated") && 
		  		TabStreamUtil.needDecomposeExpression(param.env, tnode.getChild(0), false, 1, RefineAutomaticXtab.AggrTypeEnum.CALCULATED ))
	  	{
	  		// After decomposition the inner pieces have been wrapped by decomposeExpression, so
	  		// this marker is not registered and the caller extracts it.
	  		boolean decomposed = decomposeExpression(param, tnode.getChild(0), false, 1);
	  		if (decomposed)
	  			return true;
	  	}	
			  	
		// The wrap name is the list size before adding, so measures are numbered 0, 1, 2 in
		// registration order.
		String wrapName =  Integer.toString(param.wrappedMeasures.size());
		tnode.setWrapType( new Integer(WRAP_TYPE_MEASURE));
		tnode.setWrapName(wrapName);		
		tnode.setAggregate(aggrRollUpLabel[0]);
		// Slots 0 and 1 must be filled by the caller; slot 0 is compared with equals above and
		// must not be null.
		V5RollupAggregateEnum rollupAggregate = V5RollupAggregateEnum.valueOfV5String(aggrRollUpLabel[1]);		
		tnode.setRollupAggregate(rollupAggregate);

		//detach the data items before copying the expression
		IXQEQueryNode[] dataItems = tnode.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
		for (IXQEQueryNode item : dataItems)
		{
			item.extract();
		}
		IXQEQueryNode newExpr = param.factory.deepCopyNode(tnode.getChild(0));
		tnode.setExpression(newExpr);
		// The label falls back to the wrap name, e.g. 0 for the first measure, when no data item
		// name was gathered.
		if (aggrRollUpLabel[2] != null)
			tnode.setLabel(aggrRollUpLabel[2]);
		else
			tnode.setLabel(wrapName);
		tnode.setDataType(((V5SimpleNode)newExpr).getDataType());
		tnode.detachChildren();				
		param.wrappedMeasures.add(tnode);
		return false;
	}	
	
	private static void resolveAutoMaticInCalculation(MixedDMRRelParam param, V5DataItem aDI)
	{
	  	//now the root node is calculation(), set the correct aggregate and rollup
		String aggrStr = aDI.getAggregateProperty();
		RefineAutomaticXtab.AggrTypeEnum aggrType = null;
		
		String rollUpStr = aDI.getRollupAggregateProperty();
		// An unset or automatic aggregate is computed from the data item's expression and stored;
		// an explicit one is only parsed. A rollup that is unset or automatic is then derived from
		// that aggregate and stored, while an explicit rollup stays.
		if (aggrStr == null ||
			RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrStr) == RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC  )
		{
			aggrType = RefineAutomaticXtab.determineAggrType(param.env, aDI.getChild(0), RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
			aDI.setAggregateProperty(aggrType.getV5Name());
		}
		else
		{
			aggrType = RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(aggrStr);				
		}
		
		if (rollUpStr == null || RefineAutomaticXtab.AggrTypeEnum.valueOfV5String(rollUpStr) == RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC)
		{
			RefineAutomaticXtab.AggrTypeEnum rType = RefineAutomaticXtab.determineRoolupAggrType(aggrType, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
			aDI.setRollupAggregateProperty(rType.getV5Name());
		}	
	  	
	}

	/**
	 * Recursively splits a calculated expression at decompose points so that each piece below them
	 * is wrapped as its own measure. bDecompose is false at the top call and true for children of
	 * a decompose point. sepRules is a bit set passed to TabStreamUtil: bit 1 is set under a
	 * decompose point, bit 4 for the condition of an if expression, and bit 2 is tested. Returns
	 * true when something was split or wrapped.
	 */
	public static boolean decomposeExpression(MixedDMRRelParam param, IXQEQueryNode expr, boolean bDecompose, int sepRules)
	{
		//look through a cast
		if (expr.getType() == V5NodeTypeEnum.EXPRESSION)
			expr = expr.getChild(0);
		
		// An expression that uses no metadata objects is left as it is.
		if ( !TabStreamUtil.useMetadataObjects(expr, true) )
			return false;
		
		boolean bDecompPoint = false;
		if (expr.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
		{
			V5SimpleNode simpleNode = (V5SimpleNode) expr;
			bDecompPoint = TabStreamUtil.checkDecomposePoint(simpleNode, sepRules);
		}
				
		if (bDecompPoint)
		{
			if (!TabStreamUtil.needDecomposeExpression(param.env, expr, false, sepRules, RefineAutomaticXtab.AggrTypeEnum.CALCULATED ))
				return false;

			if ( (sepRules & 1) != 1)
				sepRules |= 1;
			
			IXQEQueryNode[] children = expr.getChildren();
			for (IXQEQueryNode child : children)
			{
				// Bit 4 is added at the first child of an if expression; since sepRules is a local
				// variable, it stays set for the later children in the same loop.
				if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_IF_EXP     && child == children[0])															
					sepRules |= 4;
				decomposeExpression(param, child, true, sepRules);  //check recursively, only when it is decomposable point, so after the decompose of current node, its all sub nodes should be decomposed automatically
			}
			
			return true;
		}
		
		// Below a decompose point, a data item first gets its aggregate and rollup resolved, then
		// is either decomposed further or wrapped.
		if (bDecompose)
		{
			if (expr.getType() == V5NodeTypeEnum.DATAITEM)					
			{
				boolean bNeedDecomp = false;
				resolveAutoMaticInCalculation(param, (V5DataItem)expr);
				
				// Without bit 2 the data item as a whole is tested; with it only its expression is
				// tested, using AUTOMATIC.
				if ( (sepRules & 2) != 2)
					 bNeedDecomp = TabStreamUtil.needDecompose(param.env, (V5DataItem)expr);
				else
					 bNeedDecomp = TabStreamUtil.needDecomposeExpression(param.env, expr.getChild(0), false, sepRules, RefineAutomaticXtab.AggrTypeEnum.AUTOMATIC);
				
				if (bNeedDecomp)
				{
					return decomposeExpression(param, expr.getChild(0), bDecompose, sepRules);
				}
				
				// The marker goes directly above the innermost expression below any nested data
				// items, so getWrapTypeWithDefaultAggr sees a data item parent and uses that
				// item's aggregate.
				RelationalOlapDecorationNode marker = (RelationalOlapDecorationNode)param.factory.createNode(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION);

				IXQEQueryNode child = expr.getChild(0);
				while (child.getType() == V5NodeTypeEnum.DATAITEM)
					child = child.getChild(0);				
				
				child.insertParent(marker);

				String[] aggrRollUp = new String[]{null, null, null};
				int tp = getWrapTypeWithDefaultAggr(marker, param, aggrRollUp, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);					
				if ( tp == WRAP_TYPE_MEASURE )
				{
					MixedDMRRelUtil.wrapToMeasure(marker, param, aggrRollUp );
					
					// The data item node is exchanged with the value(tuple(marker)) chain built by
					// coerceToValue.
					expr.exchange( coerceToValue(marker,param.factory) );
				}
				else
				{
					// A piece that resolves to a level cannot be wrapped here and raises an
					// internal error.
					expr.throwInternalError(ERR_UNSUPPORTED);
				}
			}
			else
			{
				// Other expressions get a marker directly above them; without a data item parent
				// the aggregation comes from the expression with CALCULATED as the default, and
				// level results are rejected the same way.
				RelationalOlapDecorationNode marker = (RelationalOlapDecorationNode)param.factory.createNode(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION);
				expr.insertParent(marker);
				
				String[] aggrRollUp = new String[]{null, null, null};
				int tp = getWrapTypeWithDefaultAggr(marker, param, aggrRollUp, RefineAutomaticXtab.AggrTypeEnum.CALCULATED);					
				if ( tp == WRAP_TYPE_MEASURE )
				{
					MixedDMRRelUtil.wrapToMeasure(marker, param, aggrRollUp );
					
					// The wrapping chain already stands where the expression was, so the returned
					// value node is not needed.
					coerceToValue(marker,param.factory) ;
				}
				else
				{
					expr.throwInternalError(ERR_UNSUPPORTED);					
				}
			}

			return true;
		}

		return false;
	}
	
	//add V5Tuple, V5Value
	public static IXQEQueryNode coerceToValue(IXQEQueryNode tnode, IXQENodeFactory factory)
	{
		// Builds value(tuple(tnode)) by inserting a tuple node above tnode and a value node above
		// that; the returned value node now sits where tnode was.
		IXQEQueryNode tuple = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN)  ;
		tnode.insertParent(tuple);
		IXQEQueryNode value = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
		tuple.insertParent(value);
		return value;
	}		

	public static void collectWrappedMeasuresAndLevels(MixedDMRRelParam param)
	{
		// The registries are rebuilt from scratch on every call, replacing any earlier lists and
		// map in the param.
		param.dimToLevel = new HashMap<Integer, Integer>();
		param.wrappedMeasures = new ArrayList<RelationalOlapDecorationNode>();
		param.wrappedLevels = new ArrayList<RelationalOlapDecorationNode>();
		param.wrappedLevelProps = new ArrayList<RelationalOlapDecorationNode>();
		

		// Scans the whole query under the selection's parent, so markers in every clause are
		// registered in the order the search returns them.
		IXQEQueryNode[] tnodes = param.selection.getParent().getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
		for (IXQEQueryNode tnode : tnodes)
		{
			RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode)tnode;
			Integer tp =  relOLAPDeco.getWrapType();			
			// Markers not yet wrapped, and reference markers whose children were dropped without
			// an expression, are skipped.
			if (tp == null || relOLAPDeco.getExpression()== null) //not wrapped yet
				continue;
			
			if ( tp.intValue() == WRAP_TYPE_MEASURE)
			{
				param.wrappedMeasures.add(relOLAPDeco);
			}
			else if (tp.intValue() == WRAP_TYPE_LEVEL)
			{
				param.wrappedLevels.add(relOLAPDeco);
				// Level names are parsed back into ids, and the map keeps the highest level per
				// dimension; e.g. names 0_0, 0_2 and 1_0 give {0:2, 1:0}.
				String name = relOLAPDeco.getWrapName();
				int sp = name.indexOf(WRAP_NAME_SP);
				String dimName = name.substring(0, sp);
				String levelName = name.substring(sp+1);
				int dimId = Integer.parseInt(dimName);
				int levelId = Integer.parseInt(levelName);
				if (!param.dimToLevel.containsKey(dimId) ||
						param.dimToLevel.get(dimId).intValue() < levelId)
					param.dimToLevel.put(dimId, levelId);
			}
			else if (tp.intValue() == WRAP_TYPE_LEVEL_PROP)
			{
				param.wrappedLevelProps.add(relOLAPDeco);			
			}
		}			
	}
	
	public static CubeWrapper createDummyCube(MixedDMRRelParam param)
	{
		// Looks for the model path first on the query's own source, then on the enclosing query
		// set; a blank path counts as absent and clears the model type as well.
		V5Query v5Query = (V5Query)param.selection.getParent();
		V5Source src = v5Query.getV5Source();
		String modelPath = null;
		String modelType = null;
		if (src != null)
		{
			modelPath = src.getModel();
			modelType = src.getModelType();
			if (modelPath != null)
			{
				modelPath = modelPath.trim();
				if (modelPath.length() == 0)
				{
					modelPath = null;
					modelType= null;
				}
			}			
		}
		
		if (modelPath == null)
		{
			// Fallback when the source has no model or only whitespace; the query is expected to
			// sit inside a query set.
			V5QuerySet querySet = (V5QuerySet)v5Query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
			modelPath = querySet.getModelPath();
			modelType = querySet.getModelType();
			if (modelPath != null)
			{
				modelPath = modelPath.trim();
				if (modelPath.length() == 0)
				{
					modelPath = null;
					modelType= null;
				}
			}			
		}
		
		ExecutionEnvironment execEnv = param.env.getExecutionEnvironment();
		
		// The request metric is started before the metadata connection is opened; the provider
		// type is derived from the model type and path.
		MetricsService.startCollectingMetric(param.env.getRequestEnvironment(), "mfwRequest");
		String ident=modelType;
		MetadataConnection con = MetadataService.getInstance().getConnection(MetadataService.getProviderTypeFromModelPath(ident, modelPath), modelPath, execEnv, true);
		return new CubeWrapper(con, v5Query.getGovernors());
	}

	public static RelationalOlapDecorationNode getTNodeWrapToLevel(V5DataItem v5DataItem, MixedDMRRelParam param)
	{
		IXQEQueryNode[] tnodes = v5DataItem.getDescendantsOfType(LocalProcessingNodeTypeEnum.RELATIONAL_OLAP_DECORATION, false);
		boolean hasTNodeToLevel = false;		
		for (IXQEQueryNode tnode : tnodes)
		{
			RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode)tnode;
			Integer tp =  relOLAPDeco.getWrapType();
			if (tp == null)
			{
				String[] aggrRollUp = new String[]{null, null, null};
				tp = getWrapType(relOLAPDeco, param, aggrRollUp);
			}
			if ( tp.intValue() == WRAP_TYPE_LEVEL)
			{
				hasTNodeToLevel = true;
				break;
			}					
		}
		
		if (!hasTNodeToLevel)
			return null;
		
		//use DMR hierarchy info to determine the wrapping
		//create a dummy DMR cube
		CubeWrapper theCubeWrapper = createDummyCube(param);

		// set hierarchies for the wrapped olap functions
		int i = -1;
		for (IXQEQueryNode tnode : tnodes)
		{
			RelationalOlapDecorationNode relOLAPDeco = (RelationalOlapDecorationNode)tnode;
			i++;
			
			Integer tp =  relOLAPDeco.getWrapType();
			if (tp == null)
			{
				String[] aggrRollUp = new String[]{null, null, null};
				tp = getWrapType(relOLAPDeco, param, aggrRollUp);
			}

			if ( tp.intValue() == WRAP_TYPE_LEVEL)
			{
				// The dimension is named by the marker's index in tnodes, e.g. 2 for the third
				// marker.
				Dimension dim = TabStreamUtil.createDimensionWrapper(theCubeWrapper, Integer.toString(i));
				relOLAPDeco.setMixedDMRRelationalHierarchy(dim.getDefaultHierarchy());
			}
			else
			{
				Dimension measuresDim = theCubeWrapper.createAndReturnMeasuresDimension();
				relOLAPDeco.setMixedDMRRelationalHierarchy(measuresDim.getDefaultHierarchy());
			}
		}
		
		//clean up
		MDXHierInfo hier = v5DataItem.getHierarchyInfo();
		
		for (i = 0; i < tnodes.length; ++i)
		{
			((RelationalOlapDecorationNode)tnodes[i]).setMixedDMRRelationalHierarchy(null);			
		}

		if (hier.getNumProjectedHierarchies() == 1)
		{
			IHierarchy h = hier.getProjectedHierarchy(0);
			String name = h.getName();
			// A projected hierarchy named with the TBhierarchy_ prefix is mapped back to a marker
			// by the number after its last underscore, e.g. TBhierarchy_2 gives tnodes[2]; a
			// number not below the marker count yields null.
			if (name.startsWith("TBhierarchy_"))
			{
				int idx = name.lastIndexOf("_");
				String hierPos = name.substring(idx+1);
				int pos = Integer.parseInt(hierPos);
				if (pos < tnodes.length)
					return (RelationalOlapDecorationNode)tnodes[pos];
			}
		}
		
		return null;
	}

	public static IXQEQueryNode copyV5SourceForSubQuery(IXQENodeFactory nodeFactory, IXQEQueryNode querySetSource, IXQEQueryNode querySet)
	{
		// Returns a deep copy of the mixed query's source from querySetSource; every other query
		// there whose name querySet lacks is deep-copied into querySet, and existing queries are
		// neither replaced nor rebound.
		V5Query query = ((V5QuerySet)querySetSource).getV5Query(MixedDMRRelUtil.MIXED_DMR_REL);
		V5Source src = query.getV5Source();
		IXQEQueryNode rtSrc = nodeFactory.deepCopyNode(src);
		
		ArrayList<IXQEQueryNode> allCopiedSubQueries = new ArrayList<IXQEQueryNode>();
		
		//copy the other queries that are not in the target query set yet
		IXQEQueryNode[] subqueries = querySetSource.getChildrenOfType(V5NodeTypeEnum.QUERY);
		for (IXQEQueryNode v5QueryNode : subqueries)
		{
			V5Query orgV5Query = (V5Query)v5QueryNode;
			String v5QueryName = orgV5Query.getV5QueryName();
			if (!v5QueryName.equals(MIXED_DMR_REL))
			{
				IXQEQueryNode subQuery = ((V5QuerySet)querySet).getV5Query(v5QueryName);
				if (subQuery == null)
				{
					subQuery = nodeFactory.deepCopyNode(orgV5Query);
					querySet.addChild(subQuery);
					allCopiedSubQueries.add(subQuery);
				}
			}
		}
		
		// Rebinding runs only after all copies are added, so references between copied queries
		// resolve within the target set.
		for (IXQEQueryNode copiedQuery : allCopiedSubQueries)
		{
			reBindReferences(nodeFactory, copiedQuery,((V5Query)copiedQuery).getV5Source(), querySet);
		}
		
		return rtSrc;
	}
	
	public static void reBindReferences(IXQENodeFactory nodeFactory, IXQEQueryNode expression, IXQEQueryNode source, IXQEQueryNode querySet)
	{
		// Query-item references are bound to the query item named by their two name parts in
		// source, and to the data item that has that item's name in the first query the source
		// refers to. Query-ref and nested-query-set data item references are bound to the data
		// item in the querySet query named by their first part. An unresolved query item or data
		// item throws, while a missing data item for a query item is simply set to null.
		IXQEQueryNode[] queryItemRefs = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE, true);
		for (IXQEQueryNode aItemRef : queryItemRefs)
		{
			V5BoundQueryItemReference aQueryItemRef = (V5BoundQueryItemReference)aItemRef;
			String[] nameParts = aQueryItemRef.getNameParts();
			
			V5QueryItem queryItem = getRefQueryIntemInSource(nameParts, source);
			if (queryItem == null)
				throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,aQueryItemRef.getIdentifier());
			
			aQueryItemRef.setRefQueryItem(queryItem);
			
			aQueryItemRef.setRefDataItem(getDataItemReference(queryItem, source, querySet));
		}
		
		IXQEQueryNode[] dataItemRefs = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, true);
		for (IXQEQueryNode aRef : dataItemRefs)
		{
			V5BoundDataItemReference aDataItemRef = (V5BoundDataItemReference) aRef;
			
			if (aDataItemRef.isQueryRefItem() ||
					aDataItemRef.isNestedQuerySetRefItem()
					)
			{
				String[] nameParts = aDataItemRef.getNameParts();
				
				V5DataItem dataItem = getRefDataItemInSource(nameParts, querySet);
				if (dataItem == null)
					throw new XQEOlapUnsupportedQueryException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,aDataItemRef.getIdentifier());
				
				aDataItemRef.setRefDataItem(dataItem);
				aDataItemRef.setIsQueryRefItem();
			}
		}
	}
	
	protected static V5QueryItem getRefQueryIntemInSource(String[] nameParts, IXQEQueryNode source)
	{
		// Expects exactly two name parts, the query operation name and the query item name; any
		// other count yields null.
		if (nameParts.length != 2)
			return null;
		
		List<IXQEQueryNode> queryOps = source.getDescendantsOfTypeOrdered(V5NodeTypeEnum.QUERYOPERATION, false);
		for (IXQEQueryNode aQueryOp : queryOps)
		{
			String nameOperationQuery = (String)aQueryOp.getPropertyValue("name");
			// Only the first query operation with a matching name is searched, and only if it has
			// exactly one projection list; otherwise null is returned without trying later
			// operations.
			if (nameParts[0].equals(nameOperationQuery))
			{
				IXQEQueryNode[] proj = aQueryOp.getChildrenOfType(V5NodeTypeEnum.PROJECTION_LIST);
				if (proj.length == 1)
				{
					IXQEQueryNode[] queryItems  = proj[0].getChildrenOfType(V5NodeTypeEnum.QUERYITEM);
					for (IXQEQueryNode aQueryItem : queryItems)
					{
						String queryItemName = ((V5QueryItem)aQueryItem).getName();
						if (nameParts[1].equals(queryItemName))
							return (V5QueryItem)aQueryItem;
					}
				}
				
				return null;
			}
		}
		return null;
	}
	
	protected static V5DataItem getDataItemReference(V5QueryItem v5QueryItem, IXQEQueryNode src, IXQEQueryNode querySet)
	{
		// Only the first query reference in the source, in the order the search returns, is used
		// to pick the query whose selection is searched.
		V5QueryRef firstSubV5Query = (V5QueryRef)src.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERYREF, false);
		if (firstSubV5Query == null)
			return null;
		
		String name = firstSubV5Query.getRefQuery();
		V5Query orgV5Query = ((V5QuerySet)querySet).getV5Query(name);
		if (orgV5Query == null)
			return null;
		V5Selection selection = orgV5Query.getV5Selection();
		return selection.getDataItemByRefName( v5QueryItem.getName() );
	}
	
	protected static V5DataItem getRefDataItemInSource(String[] nameParts, IXQEQueryNode querySet)
	{
		// Expects a query name and a data item name; a wrong part count or an unknown query yields
		// null.
		if (nameParts.length != 2)
			return null;
		
		V5Query query = ((V5QuerySet)querySet).getV5Query(nameParts[0]);
		if (query == null)
			return null;
		V5Selection selection = query.getV5Selection();
		return selection.getDataItemByRefName( nameParts[1] );
	}	
	
	public static RelationalOlapDecorationNode getExistingLevelOrProperty(MixedDMRRelParam param, RelationalOlapDecorationNode tnode)
	{
		// Compares expressions only, passing DATAITEM and EXPRESSION as the type list, and ignores
		// labels; levels are searched before level properties.
		int[] types = {V5NodeTypeEnum.DATAITEM, V5NodeTypeEnum.EXPRESSION};
		for (RelationalOlapDecorationNode t : param.wrappedLevels)
		{
			if (TabStreamUtil.isSameExpression(t.getExpression(), tnode.getChild(0),types) )
				return t;
		}
		
		for (RelationalOlapDecorationNode t : param.wrappedLevelProps)
		{
			if (TabStreamUtil.isSameExpression(t.getExpression(), tnode.getChild(0),types) )
				return t;
		}

		return null;
	}	
	
	public static RelationalOlapDecorationNode getLevelProperty(MixedDMRRelParam param, String levelName, String propName)
	{
		for (RelationalOlapDecorationNode t : param.wrappedLevelProps)
		{
			String lvlName = t.getWrapOwnerName();
			String pName = t.getWrapName();
			// Markers lacking an owner name or a wrap name are skipped; otherwise both must match
			// exactly.
			if (lvlName!=null && pName!=null &&
				lvlName.equals(levelName) && pName.equals(propName))
				return t;
		}
	
		return null;
	}
	
	public static boolean cleanUpCaptionOnRelational(V5Query v5Query)
    {
		boolean bCleanUp = false;
		int[] types = {V5ExpNodeTypeEnum.V5_EXP_CAPTION_FCN, V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN};

	  	List<IXQEQueryNode> caps = v5Query.getDescendantsOfTypesOrdered(types, false);
	  	// The matched caption and rolevalue calls are processed back to front.
	  	Collections.reverse(caps);

	    for (IXQEQueryNode cap : caps)    
	    {
    		// Only calls whose second child has relational content and that have no member or set
    		// ancestor are considered.
    		if ( canRemoveCaptionRoleValueOnRelational(cap, cap.getChild(1)) )
    		{
    			V5LiteralValue literalValue = (V5LiteralValue)cap.getFirstChildByType(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);

    			// May throw before any removal when a level-less query item under the call lies in
    			// a detail filter or data item.
    			invalidSecondArgumentForRoleValueFunction(v5Query, cap, literalValue);
    			
    			// Only a literal argument equal to _memberCaption leads to removal of the literal
    			// and the call; other literals leave the call in place.
    			if ( literalValue.getValue().getString().equals("_memberCaption") )
	    		{	
	    			literalValue.extract();
	    			cap.extract();  
	    			bCleanUp = true;
	    		}
    		}
    	}
	    
	    return bCleanUp;
    }
	
	public static void invalidSecondArgumentForRoleValueFunction(V5Query v5Query, IXQEQueryNode node, V5LiteralValue literalValue)
	{
		List<IXQEQueryNode> modelObjects = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for (IXQEQueryNode obj : modelObjects)
		{
			IMetadata metaData = ((V5BoundModelIdentifier)obj).getMetadata();
			if(metaData.getObjectType() == MetadataType.QUERY_ITEM) 
			{
				// The first level-less query item under the node ends the method with an error
				// when the node is inside a detail filter or, failing that, a data item; outside
				// both, nothing is thrown.
				if (((IQueryItem)metaData).getLevel() == null) {
					String queryName = v5Query.getV5QueryName();
					String functionName = "rolevalue";
					int pos = 2;
					String expectedType = "memberSet, member, hierarchy, level";
					
					// The convertedFromCaption property switches the message from rolevalue with
					// argument 2 to caption with argument 1, and narrows the expected types
					// accordingly.
					Boolean caption = node.getBooleanPropertyValue("convertedFromCaption");
					if (caption!=null && caption)
					{
						functionName = "caption";
						pos = 1;
						expectedType = "memberSet, member, level";
					}					
					
					if (node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER)!=null)
					{
						V5DetailFilter df = (V5DetailFilter)node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
						throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentForCaptionOrRolevalueInDetailFilter, 
								queryName, 
								df.getOriginalExpression(),
								Integer.valueOf(pos),
								functionName,
								expectedType);						
					}
					else if (node.getAncestorOfType(V5NodeTypeEnum.DATAITEM)!=null)
					{
						V5DataItem di = (V5DataItem)node.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
						StringBuilder diExp = new StringBuilder();						
						di.writeFormattedText(diExp);
						
						throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidArgumentForCaptionOrRolevalueInDataItem, 
								queryName, 
								di.getNameProperty(),
								diExp.toString(),
								Integer.valueOf(pos),
								functionName,
								expectedType);						
					}
				}
			}
		}
    }
	
	protected static boolean canRemoveCaptionRoleValueOnRelational(IXQEQueryNode func, IXQEQueryNode child)
    {
    	// True only when the argument has relational content and the call is not nested inside a
    	// member or set expression.
    	if (!MixedDMRRelUtil.containRelationals(child, null))
    		return false;

    	int[] categories = {V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER , V5ExpNodeTypeEnum.V5_ABSTRACT_SET};

    	IXQEQueryNode[] olapFuncs = func.getAncestorsOfCategories(categories);

    	return	olapFuncs.length == 0;
    }
	
	static public boolean needWrapValueSummaryFunctions(V5Query v5Query)
	{
		// Flags value summary functions of subtype 2 whose first argument is a bound query item
		// that is a property; containRelationals then treats flagged functions as relational, and
		// unwindDimentionalObjectsAndSetScopes unwinds their argument. Returns whether any
		// function was flagged.
		List<IXQEQueryNode> funcs = v5Query.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
		boolean r = false;
		for (IXQEQueryNode f : funcs)
		{
			int subType = ((V5SimpleNode)f).getSubType();
			if (subType == 2)			
			{
				//break clause?
				V5AggregateBreakClause brk = ((V5AggregateFunction)f).getForClause();
				// A for clause that is for report, or that has children, excludes the function; a
				// missing for clause does not.
				if (brk != null && (brk.getSubType() == V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT  || brk.getNumberChildren() != 0) )
					continue;
				
				//only when the first argument is a bound level property
	      		IXQEQueryNode firstObj = f.getChild(0);
	      		if (firstObj == null || firstObj.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
	      			continue;

	    		IMetadata metadataObj = ((V5BoundModelIdentifier)firstObj).getMetadata();
	    		if (metadataObj == null || metadataObj.getObjectType() != com.norbevia.xqe.metadata.MetadataType.QUERY_ITEM ||
	    				metadataObj instanceof IProperty == false)
	    			continue;

				f.setPropertyValue(WRAP_VALUE_SUMMARY_FUNCTION, Boolean.TRUE);
				r = true;
			}
		}
		
		return r;
	}
	
	static public void setRSAPIDataItem(IXQEQueryNode tnode, V5QueryResultDefinition qrd, V5ValueSet valueSet, String itemName, int flag)
	{
		// The RSAPI dataset is the definition's ancestor, and the edge and rowset are found by the
		// names of the value set's edge and of the value set itself.
		IXQEQueryNode rsapiNode = qrd.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		V5Edge edge = (V5Edge) valueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
		String edgeName = (String)edge.getPropertyValue("name");
		String rowsetName = valueSet.getNameProperty();
		RSAPIDataItem item = null;
		RSAPIEdgeRowset rowSet = null;
		// flag selects the source: -1 looks the item up by name through TabStreamUtil, 0 in the
		// rowset's header, 1 in its footer, and 2 takes the rowset's reference item; other values
		// or failed lookups add nothing.
		switch (flag)
		{
			case -1:
				item = TabStreamUtil.getRSAPIDataItemByName(rsapiNode, edgeName, rowsetName, itemName);
				break;
			case 0:
				rowSet = getRowSetByName(rsapiNode, edgeName, rowsetName);
				if (rowSet != null)
				{
					rowSet = rowSet.getHeaderRowset();
					if (rowSet != null)
					{
						item = getDataItemByName(rowSet, itemName);
					}
				}					
				break;
			case 1:
				rowSet = getRowSetByName(rsapiNode, edgeName, rowsetName);
				if (rowSet != null)
				{
					rowSet = rowSet.getFooterRowset();
					if (rowSet != null)
					{
						item = getDataItemByName(rowSet, itemName);
					}
				}					
				break;
			case 2:
				rowSet = getRowSetByName(rsapiNode, edgeName, rowsetName);
				if (rowSet != null)
					item = rowSet.getRefDataItem();
				break;
			default:
				break;
		}
		if (item != null)
		{
			// The list is created on first use and stored on the marker, so repeated calls with
			// different flags accumulate items on the same marker.
			List<RSAPIDataItem> lst = (List<RSAPIDataItem>)tnode.getPropertyValue(WRAP_MULTI_RSAPIITEMS);
			if (lst == null)
			{
				lst = new ArrayList<RSAPIDataItem>();
				tnode.setPropertyValue(WRAP_MULTI_RSAPIITEMS, lst);
			}
			lst.add(item);						
		}		
	}
	
	static protected RSAPIEdgeRowset getRowSetByName(IXQEQueryNode rsapiNode, String edgeName, String rowsetSetName)
	{
		RSAPIEdgeRowset rowSet = null;
		// A node that is not an RSAPI dataset yields null.
		if (rsapiNode.getType() != RSAPINodeTypeEnum.DATASET)
			return null;
		RSAPIEdge[] rsapiEdges = ((RSAPIDataset)rsapiNode).getEdges();
		for (RSAPIEdge aEdge : rsapiEdges)
		{
			if (!aEdge.getName().equals(edgeName))
				continue;
			//found the edge
			RSAPIEdgeRowset[] rowsets = aEdge.getRowsets();
			for (RSAPIEdgeRowset aRowset : rowsets)
			{
				if (aRowset.getName().equals(rowsetSetName))
				{
					rowSet = aRowset;
					break;
				}
			}
			// Only the first edge with a matching name is searched; a rowset missing from it
			// yields null even if a later edge has the same name.
			break;
		}	
		
		return rowSet;
	}
	
	static protected RSAPIDataItem getDataItemByName(RSAPIEdgeRowset aRowset, String itemName)
	{
		RSAPIDataItem item = null;
		RSAPIDataItem[] items = aRowset.getDataItems();
		for (RSAPIDataItem aItem : items)
		{
			// Returns the first item with a matching name, or null.
			if (aItem.getName().equals(itemName))
			{
				item = aItem;
				break;
			}
		}
		
		return item;
	}
	
	public static void unwindDimentionalObjectsAndSetScopes(PlanningEnvironment env, V5DataItemToMeasureWrapper measure)
	{
		IXQEQueryNode expr = measure.getBinaryExpression();
		if (expr == null)
			return;
		// Acts only on a measure whose expression was flagged by needWrapValueSummaryFunctions and
		// whose first argument is still a bound model identifier.
		if (!(expr.getPropertyValue(WRAP_VALUE_SUMMARY_FUNCTION)== Boolean.TRUE))
			return;
  		IXQEQueryNode firstObj = expr.getChild(0);
  		if (firstObj == null || firstObj.getType() != V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
  			return;
  		unwindLevelPropertyToRelational(env, firstObj);
	}
	
	//replace a bound level property with its relational expression
	public static void unwindLevelPropertyToRelational(PlanningEnvironment env, IXQEQueryNode firstObj)
	{
		// Only bound query items that are properties are replaced; anything else returns
		// unchanged.
		IMetadata metadataObj = ((V5BoundModelIdentifier)firstObj).getMetadata();
		if (metadataObj == null || metadataObj.getObjectType() != com.norbevia.xqe.metadata.MetadataType.QUERY_ITEM)
			return;
		if (metadataObj instanceof IProperty == false)
			return;
		
		// If metadata is property, get corresponding level property expression and bind it
		V5BoundToMetadata v5BoundId = (V5BoundToMetadata)firstObj;
		// The role type selects which level property expression text is fetched; when no text is
		// found, the bound identifier stays in place.
		String roleType = ReplaceDMRBoundIdentifierWithExpression.resolveRoleType(v5BoundId);
		
		String exprString =  ReplaceDMRBoundIdentifierWithExpression.getModelIdentifierExpression(env, v5BoundId, roleType);
        if (exprString != null)
        {
            // Create an expression tree from the string found, and exchange it
            IXQEQueryNode tree = RQPUtilities.createV5ValueExpressionMetadata(exprString, env, null, DMRUtilities.getWrapped(metadataObj) );
            firstObj.exchange(tree);
        }

	}
	
	/*
	 * reset the datatype from measure wrapper 
	 */
	public static void resetDataType(V5DataItemToMeasureWrapper measure, IXQEQueryNode deco)
	{
		List<RSAPIDataItem> items = (List<RSAPIDataItem>)deco.getPropertyValue(MixedDMRRelUtil.WRAP_MULTI_RSAPIITEMS);
		if (items != null)
		{
			// Each RSAPI item collected on the marker becomes a fact item backed by the measure
			// and takes the measure's data type.
			for (RSAPIDataItem item : items)
			{
				item.setUsage(RSAPIUsage.FACT); 
				item.setModelReference(measure);
				item.setDataType(measure.getDataType());
			}
		}		
	}		
	
	/*
	 * a source made of a single tabular model reference has no sub queries
	 */
	static public Set<String> getSubQueryNamesFromV5Query(V5Query query, PlanningEnvironment environment)
	{	
		V5Source source = query.getV5Source();
		IXQEQueryNode[] children = source.getChildren();
		// A source whose only child is a cube reference yields an empty, immutable set; any other
		// source asks the query for its sub query names.
		if ((children.length == 1) && (children[0].getType() == OLAPNodeTypeEnum.MDX_FROM_CUBE))
		{
			return Collections.<String>emptySet();
		}		
		return query.getSubQueryNames(environment);
	}
	
	static public void getAllSubQueryNamesFromV5Query(V5Query query, PlanningEnvironment environment, V5QuerySet queryset, Set<String> allSubqueryNames)	
	{
		// Adds the transitive sub query names depth-first; names already present are skipped,
		// which also ends cycles, and names missing from the query set are neither added nor
		// followed.
		Set<String> subs = getSubQueryNamesFromV5Query(query, environment);
		for (String s : subs)
		{
			if(allSubqueryNames.contains(s))
				continue;
			V5Query sq = queryset.getV5Query(s);
			if (sq== null)
				continue;
			allSubqueryNames.add(s);
			getAllSubQueryNamesFromV5Query(sq, environment, queryset, allSubqueryNames);	
		}
		return;
	}	
	
	static public Set<String> dataItemNamesInGroupSort(V5QueryResultDefinition v5QRD)
	{
		// Collects the referenced data item names of every sort item in the definition; duplicates
		// collapse in the set.
		Set<String> sortItemNames = new HashSet<String>();
		IXQEQueryNode[] sorts = v5QRD.getDescendantsOfType(V5NodeTypeEnum.SORTITEM, false);
		for (IXQEQueryNode aSort : sorts)
		{
			String refName = ((V5SortItem)aSort).getRefDataItem();
			sortItemNames.add(refName);
		}

		return sortItemNames;
	}
	
	//turn between expressions into AND conditions
	static public void convertOLAPUnsupportedExpr( IXQENodeFactory f, IXQEQueryNode node)
	{
		IXQEQueryNode[] exprs = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP, true); 
		for (IXQEQueryNode e : exprs)
		{
			ConvertV5BetweenToANDCondition.convertV5BetweenToANDCondition(f, e);
		}
	}
}
