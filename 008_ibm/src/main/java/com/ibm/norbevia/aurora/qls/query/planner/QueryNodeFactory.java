/*
 * Turns an integer node-type code into a new, empty tree node for the query planner. All the work
 * happens in componentCreateNode, a single switch over the constants in QueryNodeTypeEnum. Codes
 * below 2000 build query-specification nodes such as views, axes, selections, filters and sorts.
 * Codes from 2000 build MDX tree nodes, and codes from 3000 build SQL tree nodes, though a few
 * query-specification types carry codes in the 2000 range. The factory keeps no state of its own,
 * and any code without a case ends in an IllegalStateException.
 */
package com.ibm.norbevia.aurora.qls.query.planner;
import com.ibm.cognos.aurora.qls.query.planner.BoundPhysicalModel;

import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseLevel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseProperty;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXAnd;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberDefinition;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCalculatedMemberReference;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXChildren;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXComparisonOperator;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCount;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCrossjoin;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXCurrentMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXDefaultMember;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXDescendants;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXDimensionLine;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXDistinct;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXEdge;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXExcept;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXFilter;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXFromCube;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXGenerate;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXHeadTailFunction;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXHierarchize;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXIntersect;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLastPeriods;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLevel;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLevels;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXMembers;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericOperator;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXOr;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXOrder;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXOrdinal;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXParent;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXPeriodsToDate;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXProperties;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXQuery;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXSet;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXSiblings;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXSummaryFunction;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTopBottomFunction;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXTuple;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXUnionSet;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAggregate;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLAlias;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLBetween;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLCast;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLColumn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLComparison;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLDataType;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLDistinct;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLFilter;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLFunction;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLGroupBy;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLGroupByList;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLHaving;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLIn;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLPartition;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLProduct;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLProject;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRangeVar;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRelation;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLRowLimit;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSelect;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSort;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSortKey;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLSortKeyList;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLValueExpression;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLValueList;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLWindow;
import com.ibm.cognos.aurora.qls.query.queryspec.AggregationSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.AxisSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.CategoryMetricNode;
import com.ibm.cognos.aurora.qls.query.queryspec.Count;
import com.ibm.cognos.aurora.qls.query.queryspec.ExpressionAttributeValue;
import com.ibm.cognos.aurora.qls.query.queryspec.Filter;
import com.ibm.cognos.aurora.qls.query.queryspec.FilterByData;
import com.ibm.cognos.aurora.qls.query.queryspec.FilterOnRange;
import com.ibm.cognos.aurora.qls.query.queryspec.LiteralNode;
import com.ibm.cognos.aurora.qls.query.queryspec.OperatorNode;
import com.ibm.cognos.aurora.qls.query.queryspec.QuerySpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.ScalarFunction;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionAll;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionAttribute;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionCategory;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionDefaultValue;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionExpandMembers;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionExpandMembersToDepth;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionExpandToDepth;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionMembers;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionMembersByDepth;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionMetrics;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionNodes;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionValues;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.SetFunction;
import com.ibm.cognos.aurora.qls.query.queryspec.SetSpecification;
import com.ibm.cognos.aurora.qls.query.queryspec.Sort;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByAttribute;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByData;
import com.ibm.cognos.aurora.qls.query.queryspec.SortByHierarchyOrder;
import com.ibm.cognos.aurora.qls.query.queryspec.SortKey;
import com.ibm.cognos.aurora.qls.query.queryspec.ValueList;
import com.ibm.cognos.aurora.qls.query.queryspec.View;

/**
 * NodeFactory for our inhouse structures
 *
 */

public class QueryNodeFactory extends XQENodeFactory {
	/**
	 * Maps one type code to a newly constructed node, so no two calls ever return the same
	 * instance. The switch matches on compile-time constants, so the order of the cases has no
	 * effect on which one is chosen. For example, SELECTION_ACTION_NODES (22) is listed right
	 * after SELECTION_ACTION_ATTRIBUTE (7) and still matches. Adding a node type means adding both
	 * a constant in QueryNodeTypeEnum and a case here; a constant alone reaches the default and
	 * throws.
	 */
	protected IXQEQueryNode componentCreateNode(int nodeType) {
		// Starts as null, but every case assigns it and the default throws, so the method never
		// returns null.
		IXQEQueryNode aNode=null;
		switch (nodeType) 
		{
			// The cases from here to FILTER_BY_DATA build query-specification nodes. Most have
			// codes from 0 to 32, so isQuerySpec is true for them.
			case QueryNodeTypeEnum.QUERYSPEC :
			{
				aNode = new QuerySpecification();
				break;
			}
			case QueryNodeTypeEnum.VIEWSPEC :
			{
				aNode = new View();
				break;
			}
			case QueryNodeTypeEnum.AXISSPEC :
			{
				aNode = new AxisSpecification();
				break;
			}
			case QueryNodeTypeEnum.SETSPEC :
			{
				aNode = new SetSpecification();
				break;
			}
			case QueryNodeTypeEnum.SELECTIONSPEC :
			{
				aNode = new SelectionSpecification();
				break;
			}
			// Metric, category, attribute and node selections each get their own class and code
			// (5, 6, 7 and 22).
			case QueryNodeTypeEnum.SELECTION_ACTION_METRIC :
			{
				aNode = new SelectionActionMetrics();
				break;
			}
			case QueryNodeTypeEnum.SELECTION_ACTION_CATEGORY :
			{	
				aNode = new SelectionActionCategory();
				break;
			}
			case QueryNodeTypeEnum.SELECTION_ACTION_ATTRIBUTE :
			{	
				aNode = new SelectionActionAttribute();
				break;
			}
			case QueryNodeTypeEnum.SELECTION_ACTION_NODES :
			{	
				aNode = new SelectionActionNodes();
				break;
			}
			case QueryNodeTypeEnum.CATEGORY_METRIC:
			{
				aNode = new CategoryMetricNode();
				break;
			}
			case QueryNodeTypeEnum.QUERYSPEC_ATTRIBUTE_VALUE :
			{
				aNode = new ExpressionAttributeValue();
				break;
			}
			case QueryNodeTypeEnum.FILTER:
			{
				aNode = new Filter();
				break;		
			}
			case QueryNodeTypeEnum.LITERAL:
			{
				aNode = new LiteralNode();
				break;
			}
			case QueryNodeTypeEnum.OPERATOR:
			{
				aNode = new OperatorNode();
				break;
			}
			case QueryNodeTypeEnum.SCALAR_FUNCTION :
			{
				aNode = new ScalarFunction();
				break;
			}
			case QueryNodeTypeEnum.SET_FUNCTION :
			{
				aNode = new SetFunction();
				break;
			}
			case QueryNodeTypeEnum.SORT :
			{
				aNode = new Sort();
				break;
			}
			case QueryNodeTypeEnum.SORTKEY :
			{
				aNode = new SortKey();
				break;
			}
			case QueryNodeTypeEnum.VALUELIST :
			{
				aNode = new ValueList();
				break;
			}
			case QueryNodeTypeEnum.SELECTION_ACTION_ALL :
			{
				aNode = new SelectionActionAll();
				break;
			}
			case QueryNodeTypeEnum.SELECTION_ACTION_DEFAULT:
			{
				aNode = new SelectionActionDefaultValue();
				break;
			}
			case QueryNodeTypeEnum.SELECTION_ACTION_VALUES:
			{
				aNode = new SelectionActionValues();
				break;
			}
			case QueryNodeTypeEnum.SORT_BY_DATA:
			{
				aNode = new SortByData();
				break;
			}
			case QueryNodeTypeEnum.SORT_BY_ATTRIBUTE :
			{
				aNode = new SortByAttribute();
				break;
			}	
			// Builds the imported BoundPhysicalModel for code 24. Because that code is below 2000,
			// isQuerySpec classifies this node with the specification nodes.
			case QueryNodeTypeEnum.BOUND_PHYSICAL_MODEL :
			{
				aNode = new BoundPhysicalModel();
				break;
			}	
			case QueryNodeTypeEnum.FILTER_ON_RANGE :
			{
				aNode = new FilterOnRange();
				break;
			}	
			case QueryNodeTypeEnum.SORT_BY_HIERARCHY_ORDER :
			{
				aNode = new SortByHierarchyOrder();
				break;
			}	
			// The four expansion and depth variants have codes 27, 28, 32 and 29, and each maps to
			// its own SelectionAction class. EXPAND_MEMBERS_TO_DEPTH, at 32, is the highest code
			// below 2000. CATEGORY_CONTEXT (31) sits between these codes but has no case, so it
			// throws.
			case QueryNodeTypeEnum.EXPAND_TO_DEPTH :
			{
				aNode = new SelectionActionExpandToDepth();
				break;
			}	
			case QueryNodeTypeEnum.EXPAND_MEMBERS :
			{
				aNode = new SelectionActionExpandMembers();
				break;
			}	
			case QueryNodeTypeEnum.EXPAND_MEMBERS_TO_DEPTH :
			{
				aNode = new SelectionActionExpandMembersToDepth();
				break;
			}	
			case QueryNodeTypeEnum.MEMBERS_BY_DEPTH	:
			{
				aNode = new SelectionActionMembersByDepth();
				break;
			}	
			// SelectionActionMembers is created for code 2041 and AggregationSpecification for
			// 2042. Both codes lie in the MDX range, so isMDX rather than isQuerySpec is true for
			// them. SelectionActionMembers is also a different class from the MDXMembers built for
			// MDX_MEMBERS (2006).
			case QueryNodeTypeEnum.SELECTION_ACTION_MEMBERS :
			{
				aNode = new SelectionActionMembers();
				break;
			}	
			case QueryNodeTypeEnum.AGGREGATE_SPECIFICATION	:
			{
				aNode = new AggregationSpecification();
				break;
			}	
			case QueryNodeTypeEnum.FILTER_BY_DATA :
			{
				aNode = new FilterByData();
				break;
			}	
			// Count is the only class in this switch built with a constructor argument: it is
			// given the COUNT calculation type from ICalculation. Its code, 2044, lies in the MDX
			// range, so isMDX(2044) is true even though Count comes from the query-specification
			// package. It is also separate from MDX_COUNT (2029), which builds an MDXCount with no
			// argument.
			case QueryNodeTypeEnum.COUNT :
			{
				aNode = new Count(ICalculation.ECalculationType.COUNT);
				break;
			}	
			// MDX tree nodes start here, from MDX_QUERY (2000) up to MDX_SUMMARY_FUNCTION (2053).
			// The abstract MDX codes have no case, nor do MDX_DIMENSIONPROPERTIES (2040) or
			// CALCULATION (2043), so all of them reach the default.
			case QueryNodeTypeEnum.MDX_QUERY:
			{
				aNode = new MDXQuery();
				break;
			}
			case QueryNodeTypeEnum.MDX_FROM_CUBE	:
			{
				aNode = new MDXFromCube();
				break;
			}
			case QueryNodeTypeEnum.MDX_EDGE	:
			{
				aNode = new MDXEdge();
				break;
			}
			case QueryNodeTypeEnum.MDX_SET  :
			{
				aNode = new MDXSet();
				break;
			}
			case QueryNodeTypeEnum.MDX_MEMBERS  :
			{
				aNode = new MDXMembers();
				break;
			}
			// Members, hierarchies, levels and properties are created as Base* classes. MDX_LEVELS
			// (2009) and MDX_LEVEL (2051) are two distinct codes that map to MDXLevels and
			// MDXLevel.
			case QueryNodeTypeEnum.MDX_BASE_MEMBER  :
			{
				aNode = new BaseMember();
				break;
			}
			case QueryNodeTypeEnum.MDX_BASE_HIERARCHY  :
			{
				aNode = new BaseHierarchy();
				break;
			}
			case QueryNodeTypeEnum.MDX_BASE_LEVEL  :
			{
				aNode = new BaseLevel();
				break;
			}
			case QueryNodeTypeEnum.MDX_LEVELS  :
			{
				aNode = new MDXLevels();
				break;
			}
			case QueryNodeTypeEnum.MDX_LEVEL  :
			{
				aNode = new MDXLevel();
				break;
			}
			// The numeric constant gets a case, but the abstract numeric codes 2014 and 2054 do
			// not. Only this concrete node and the operators and functions below can be built.
			case QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT	:
			{
				aNode = new MDXNumericConstant();
				break;
			}
			case QueryNodeTypeEnum.MDX_CROSSJOIN :
			{
				aNode = new MDXCrossjoin();
				break;
			}
			case QueryNodeTypeEnum.MDX_HIERARCHIZE :
			{
				aNode = new MDXHierarchize();
				break;
			}
			case QueryNodeTypeEnum.MDX_CHILDREN  :
			{
				aNode = new MDXChildren();
				break;
			}
			case QueryNodeTypeEnum.MDX_PARENT  :
			{
				aNode = new MDXParent();
				break;
			}
			case QueryNodeTypeEnum.MDX_SIBLINGS  :
			{
				aNode = new MDXSiblings();
				break;
			}
			case QueryNodeTypeEnum.MDX_DEFAULT_MEMBER	:
			{
				aNode = new MDXDefaultMember();
				break;
			}
			case QueryNodeTypeEnum.MDX_ORDER: 
			{
				aNode = new MDXOrder();
				break;
			}
			case QueryNodeTypeEnum.MDX_TUPLE: 
			{
				aNode = new MDXTuple();
				break;
			}
			case QueryNodeTypeEnum.MDX_CURRENTMEMBER: 
			{
				aNode = new MDXCurrentMember();
				break;
			}
			case QueryNodeTypeEnum.MDX_PROPERTIES : 
			{
				aNode = new MDXProperties();
				break;
			}
			case QueryNodeTypeEnum.MDX_BASE_PROPERTY: 
			{
				aNode = new BaseProperty();
				break;
			}
			// A calculated member has two node types, a definition (2027) and a reference to it
			// (2028), and each maps to its own class.
			case QueryNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION	: 
			{
				aNode = new MDXCalculatedMemberDefinition();
				break;
			}
			case QueryNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE: 
			{
				aNode = new MDXCalculatedMemberReference();
				break;
			}
			case QueryNodeTypeEnum.MDX_COUNT: 
			{
				aNode = new MDXCount();
				break;
			}
			case QueryNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION : 
			{
				aNode = new MDXTopBottomFunction();
				break;
			}
			case QueryNodeTypeEnum.MDX_HEADTAIL_FUNCTION : 
			{
				aNode = new MDXHeadTailFunction();
				break;
			}
			case QueryNodeTypeEnum.MDX_LASTPERIODS : 
			{
				aNode = new MDXLastPeriods();
				break;
			}
			case QueryNodeTypeEnum.MDX_PERIODSTODATE : 
			{
				aNode = new MDXPeriodsToDate();
				break;
			}
			case QueryNodeTypeEnum.MDX_FILTER: 
			{
				aNode = new MDXFilter();
				break;
			}
			case QueryNodeTypeEnum.MDX_AND  :
			{
				aNode = new MDXAnd();
				break;
			}
			case QueryNodeTypeEnum.MDX_OR : 
			{
				aNode = new MDXOr();
				break;
			}
			case QueryNodeTypeEnum.MDX_NUMERIC_OPERATOR  :
			{
				aNode = new MDXNumericOperator();
				break;
			}
			case QueryNodeTypeEnum.MDX_COMPARISONOPERATOR  :
			{
				aNode = new MDXComparisonOperator();
				break;
			}
			case QueryNodeTypeEnum.MDX_DIMENSIONLINE  :
			{
				aNode = new MDXDimensionLine();
				break;
			}
			case QueryNodeTypeEnum.MDX_GENERATE  :
			{
				aNode = new MDXGenerate();
				break;
			}
			// Union, except and intersect each map to a concrete class. ABSTRACT_MDX_SET_OPERATOR
			// (2005) has no case and so cannot be created here.
			case QueryNodeTypeEnum.MDX_UNIONSET  :
			{
				aNode = new MDXUnionSet();
				break;
			}
			case QueryNodeTypeEnum.MDX_EXCEPT  :
			{
				aNode = new MDXExcept();
				break;
			}
			case QueryNodeTypeEnum.MDX_INTERSECT  :
			{
				aNode = new MDXIntersect();
				break;
			}
			case QueryNodeTypeEnum.MDX_DISTINCT  :
			{
				aNode = new MDXDistinct();
				break;
			}
			case QueryNodeTypeEnum.MDX_DESCENDANTS  :
			{
				aNode = new MDXDescendants();
				break;
			}
			case QueryNodeTypeEnum.MDX_ORDINAL:
			{
				aNode = new MDXOrdinal();
				break;
			}
			case QueryNodeTypeEnum.MDX_SUMMARY_FUNCTION :
			{
				aNode = new MDXSummaryFunction();
				break;
			}
			// SQL tree nodes, codes 3000 to 3032. isSQL is true for all of them. SQLEXTRACT,
			// SQLISNULL, SQLJOIN, SQLLIKE and SQLTOP have constants but no case here, so
			// requesting any of them throws.
			case QueryNodeTypeEnum.SQLAGGREGATE  :
			{
				aNode = new SQLAggregate();
				break;
			}
			case QueryNodeTypeEnum.SQLALIAS  :
			{
				aNode = new SQLAlias();
				break;
			}
			case QueryNodeTypeEnum.SQLBETWEEN  :
			{
				aNode = new SQLBetween();
				break;
			}
			case QueryNodeTypeEnum.SQLCAST  :
			{
				aNode = new SQLCast();
				break;
			}
			case QueryNodeTypeEnum.SQLCOLUMN  :
			{
				aNode = new SQLColumn();
				break;
			}
			case QueryNodeTypeEnum.SQLCOMPARISON  :
			{
				aNode = new SQLComparison();
				break;
			}
			case QueryNodeTypeEnum.SQLDATATYPE  :
			{
				aNode = new SQLDataType();
				break;
			}
			case QueryNodeTypeEnum.SQLDISTINCT  :
			{
				aNode = new SQLDistinct();
				break;
			}
			case QueryNodeTypeEnum.SQLFILTER  :
			{
				aNode = new SQLFilter();
				break;
			}
			case QueryNodeTypeEnum.SQLFUNCTION  :
			{
				aNode = new SQLFunction();
				break;
			}
			case QueryNodeTypeEnum.SQLGROUPBY  :
			{
				aNode = new SQLGroupBy();
				break;
			}
			// Group-by and sort keys each have a list type separate from the single-item type
			// (SQLGroupByList and SQLSortKeyList). The list and its items are therefore created
			// through separate calls.
			case QueryNodeTypeEnum.SQLGROUPBYLIST	:
			{
				aNode = new SQLGroupByList();
				break;
			}
			case QueryNodeTypeEnum.SQLHAVING  :
			{
				aNode = new SQLHaving();
				break;
			}
			case QueryNodeTypeEnum.SQLIN  :
			{
				aNode = new SQLIn();
				break;
			}
			case QueryNodeTypeEnum.SQLLITERAL  :
			{
				aNode = new SQLLiteral();
				break;
			}
			case QueryNodeTypeEnum.SQLLOGICAL  :
			{
				aNode = new SQLLogical();
				break;
			}
			case QueryNodeTypeEnum.SQLPARTITION  :
			{
				aNode = new SQLPartition();
				break;
			}
			case QueryNodeTypeEnum.SQLPRODUCT  :
			{
				aNode = new SQLProduct();
				break;
			}
			case QueryNodeTypeEnum.SQLPROJECT  :
			{
				aNode = new SQLProject();
				break;
			}
			case QueryNodeTypeEnum.SQLRANGEVAR  :
			{
				aNode = new SQLRangeVar();
				break;
			}
			case QueryNodeTypeEnum.SQLRELATION  :
			{
				aNode = new SQLRelation();
				break;
			}
			case QueryNodeTypeEnum.SQLROWLIMIT  :
			{
				aNode = new SQLRowLimit();
				break;
			}
			case QueryNodeTypeEnum.SQLSELECT  :
			{
				aNode = new SQLSelect();
				break;
			}
			case QueryNodeTypeEnum.SQLSORT  :
			{
				aNode = new SQLSort();
				break;
			}
			case QueryNodeTypeEnum.SQLSORTKEY  :
			{
				aNode = new SQLSortKey();
				break;
			}
			case QueryNodeTypeEnum.SQLSORTKEYLIST  :
			{
				aNode = new SQLSortKeyList();
				break;
			}
			case QueryNodeTypeEnum.SQLVALUEEXPRESSION  :
			{
				aNode = new SQLValueExpression();
				break;
			}
			case QueryNodeTypeEnum.SQLVALUELIST  :
			{
				aNode = new SQLValueList();
				break;
			}
			case QueryNodeTypeEnum.SQLWINDOW  :
			{
				aNode = new SQLWindow();
				break;
			}
			// Any code without a case, including negative or out-of-range values, throws an
			// IllegalStateException with no message. The failing code therefore has to be traced
			// from the caller's stack.
			default :
			{
				throw new IllegalStateException();
			}
		}
		// Reached only after one of the cases has assigned a new node.
		return aNode;
	}


	/**
	 * Returns the constant 0 no matter which codes the switch accepts.
	 */
	public int getLowNodeID()
	{
		return 0;
	}

	/**
	 * Also returns the constant 0, the same value getLowNodeID reports.
	 */
	public int getHighNodeID()
	{
		return 0;
	}

}
