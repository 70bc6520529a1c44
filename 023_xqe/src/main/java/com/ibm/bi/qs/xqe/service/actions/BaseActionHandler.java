/*
 * Turns one selection action on a query-spec data item into an expression string, and for
 * top/bottom ranking it also adds data items, filters and subqueries to the executor's query tree.
 * execute stores the action, init reads the incoming expression and identifier from the
 * ActionContext, and applyAction picks one branch based on the first action field that is set,
 * optionally wrapping the result in union(subject; ...). Top/bottom count takes different paths
 * for measures, for non-measures with a context, and for relational queries with the enhanced
 * implementation enabled. Rank data item names collected along the way are exposed afterwards
 * through getRankCalcIdentifiers. Fields set by execute and init are read by every helper, so
 * calls on one instance must run in that order.
 */
package com.ibm.bi.qs.xqe.service.actions;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5FilterExpression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5SortItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5IsNullExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.AggregateType;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.ColumnMetadata.DataType;
import com.ibm.bi.qs.model.api.ColumnMetadata.SourceCategory;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.model.api.data.common.generated.DataFilter;
import com.ibm.bi.qs.model.api.data.common.generated.Filter;
import com.ibm.bi.qs.model.api.data.common.generated.FilterExpression;
import com.ibm.bi.qs.model.api.data.common.generated.FilterOperator;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Between;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Context;
import com.ibm.bi.qs.model.api.data.queryspec.generated.DataItem;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Descendants;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Sort;
import com.ibm.bi.qs.model.api.data.queryspec.generated.SortOrder;
import com.ibm.bi.qs.model.api.data.queryspec.generated.TopBottom;
import com.ibm.bi.qs.model.api.data.queryspec.generated.TopBottom.Type;
import com.ibm.bi.qs.xqe.service.actions.handlers.KeepActionHandler;
import com.ibm.bi.qs.xqe.v5.DataExecutor;
import com.ibm.bi.qs.xqe.v5.FilterGenerator;
import com.ibm.bi.qs.xqe.v5.TransformationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Each instance holds per-call state (action, expression, identifier, data item) that execute sets
 * before applyAction runs, so one instance cannot serve two actions at the same time.
 * rankCalcIdentifiers is only ever appended to, so it builds up across calls on the same instance.
 */
public class BaseActionHandler implements IActionHandler
{

    /**
     * Keys for values passed through an ActionContext. init reads EXPRESSION and IDENTIFIER.
     * getContext puts CONTEXT_AGGREGATE, and the top/bottom code reads it once and removes it
     * again.
     */
    public enum ParamName
    {
        EXPRESSION,
        IDENTIFIER,
        CONTEXT_AGGREGATE
    }

    /**
     * Incoming set expression from an earlier action in a chain, or null when the action applies
     * directly to the identifier. applyAction replaces it with its own result whenever it built
     * any text.
     */
    protected String expression;
    protected ActionContext actionContext;
    protected Action action;
    protected DataExecutor executor;
    protected XQENodeFactory nodeFactory;
    protected V5MultiPartIdentifier identifier;
    protected String dataItemID;
    protected DataItem dataItem;
    /**
     * Names of rank data items that the caller is expected to handle as extra calculations.
     * Entries are added only when the top/bottom action asks for rank.
     */
    protected ArrayList<String> rankCalcIdentifiers = new ArrayList<>();
    /**
     * Set to true by getSetExpression and buildFilterExpressionBegin. getSetExpression uses it to
     * choose between a plain set(...) literal and a filter with an in list.
     */
    protected boolean isMemberSet = false;
    /**
     * Computed in init only when there is no incoming expression. getFilterInput reads it to
     * decide whether to compare the raw identifier or caption(identifier).
     */
    protected boolean isProperty = false;

    protected static final String SEPARATOR = "; ";
    private static final String V5_ADD_FUNCTION = "union";
    private static final String FOR_REPORT_STR = "for report";
    /**
     * The first %s is the ranked item and the second is either "for report" or empty. For example,
     * "[_Sales__SUM]" on a dimensional source gives "rank(distinct [_Sales__SUM] desc for
     * report)".
     */
    private static final String V5_RANK_FUNCTION_DESC_FORMAT = "rank(distinct %s desc %s)";
    private static final String V5_RANK_FUNCTION_ASC_FORMAT = "rank(distinct %s asc %s)";
    /**
     * The placeholders are the summary function, the context item, the for-item and the report
     * suffix. For example, sum, [c], [s] with an empty suffix gives "rank(distinct sum([c] for
     * [s]) desc )".
     */
    private static final String V5_RANK_FUNCTION_DIM_DESC_FORMAT = "rank(distinct %s(%s for %s) desc %s)";
    private static final String V5_RANK_FUNCTION_DIM_ASC_FORMAT = "rank(distinct %s(%s for %s) asc %s)";

    private static final String UNDERSCORE_STR = "_";
    private static final String LEFT_PAREN_STR = "(";
    private static final String RIGHT_PAREN_STR = ")";
    private static final String LEFT_BRACKET_STR = "[";
    private static final String RIGHT_BRACKET_STR = "]";

    private static final String CONTEXTUAL_V5_RANK_FUNCTION = "rank( %s( %s ) %s )"; //e.g. rank( aggregate( ctx_x_SUM ) desc )
    private static final String CONTEXTUAL_V5_RANK_FUNCTION_FOR_CALC = "rank( distinct %s %s )"; //non aggregated context  e.g. rank( distinct ctx_x desc )
    private static final String CONTEXTUAL_PROJ_V5_RANK_FUNCTION = "rank( %s( %s for %s) %s )"; //e.g. rank( aggregate( ctx_x for [Revenue].[Actual] ) desc )
    private static final String NONCONTEXTUAL_V5_RANK_FUNCTION = "rank( distinct %s( %s ) %s )"; //e.g. rank( distinct sum( [Revenue].[Actual] ) desc )
    private static final String NONCONTEXTUAL_V5_RANK_FUNCTION_FOR_CALC = "rank(distinct %s %s)";//e.g. rank( distinct [Revenue].[Actual] desc )
    /**
     * Builds the id of the context data item in the top/bottom subquery. For example, the name
     * Revenue gives "_numExpr_Revenue", which DATAITEM_REFERENCE then turns into
     * "[_numExpr_Revenue]".
     */
    private static final String NUM_EXPR_PREFIX = "_numExpr_%s";
    private static final String DATAITEM_REFERENCE = "[%s]";
    private static final String IN_FILTER = "%s in ( %s )";
    private static final String EMPTY_STRING = "";
    private static final String ASC_STR = "asc";
    private static final String DESC_STR = "desc";
    /**
     * Name of the rank item inside a top/bottom subquery. For example, numeric name Revenue and
     * set item id Product give "_rank_Revenue_for_Product".
     */
    private static final String RANK_DATAITEM_NAME = "_rank_%s_for_%s";

    /**
     * Prefix for top/bottom subqueries. The executor's next subquery id is appended, so the names
     * stay distinct, for example topBottomCountQuery3.
     */
    public static final String TOP_BOTTOM_COUNT_SUBQUERY_NAME = "topBottomCountQuery";
    /**
     * Property key placed on rank detail filters. It is set to FALSE on the primary-query filter
     * of the non-contextual path and to TRUE on the subquery filter of the contextual path.
     */
    public static final String IS_TOP_BOTTOM_COUNT_CONTEXTUAL = "isTopBottomCountContextual";

    /**
     * The executor supplies column metadata, the query spec and the queries being built. The
     * factory creates every query node made by this handler.
     */
    public BaseActionHandler(DataExecutor executor, XQENodeFactory nodeFactory)
    {
        this.executor=executor;
        this.nodeFactory=nodeFactory;
    }

    /**
     * IDENTIFIER must be present in the context, because getIdentifier dereferences it. When no
     * expression was passed in, the identifier must resolve to column metadata that has a source
     * category. In the code shown this method always returns true.
     */
    public boolean init(ActionContext actionContext, DataItem currentDataItem) throws QueryServiceException
    {
        this.actionContext=actionContext;
        this.expression = (String)actionContext.get(ParamName.EXPRESSION);
        this.identifier = (V5MultiPartIdentifier)actionContext.get(ParamName.IDENTIFIER);
        this.dataItem = currentDataItem;
        this.dataItemID = currentDataItem.getId();

        // Check whether property or not
        if( this.expression  == null)
        {
            // Properties are compared on their raw value in getFilterInput, so the category is
            // only needed when the action works on the identifier itself.
            ColumnMetadata metadata = executor.getColumnMetadata(getIdentifier());
            SourceCategory category = metadata.getSourceCategory();
            isProperty = category.equals(SourceCategory.PROPERTY);
        }
        return true;
    }

    @Override
    public String getV5ActionFunction()
    {
        return V5_ADD_FUNCTION;
    }

    /**
     * The union wrapper is used only when an incoming expression exists and the action is not a
     * sort. For example, an expression E combined with an eq action gives "union(E; filter(...))",
     * which keeps E and adds the filtered members.
     */
    @Override
    public boolean isV5ActionFunctionRequired()
    {
        Sort sort = action.getSort();
        if (sort != null)
        {
            return false;
        }
        else if (expression != null)
        {
            return true;
        }
        return false;
    }

    /**
     * The branches are checked in a fixed priority order, and only the first action field that is
     * set contributes. An action that carries both topBottom and a filter therefore yields only
     * the top/bottom part.
     */
    @Override
    public String applyAction()
    {
        StringBuilder builder = new StringBuilder();

        boolean v5ActionFunctionRequired = isV5ActionFunctionRequired();
        if(v5ActionFunctionRequired)
        {
            builder.append(getV5ActionFunction());
            builder.append(LEFT_PAREN_STR);
            builder.append(getSubject());
            builder.append(SEPARATOR);
        }

        // getTopBottomExpression returns null on the measure paths, which add rank items and
        // filters to the query instead of producing text. In that case nothing is appended here.
        if (action.getTopBottom() != null)
        {
            String v5TopBottomExp = getTopBottomExpression();
            if (v5TopBottomExp != null)
            {
                builder.append(v5TopBottomExp);

            }
        }
        else if( action.getDescendants() != null  )
        {
            builder.append(getDescendantsExpression());
        }
        else if( action.getChildren() != null  )
        {
            builder.append( getChildrenExpression() );
        }
        else if( action.getSiblings() != null  )
        {
            builder.append( getSiblingsExpression() );
        }
        else if( action.getHead() != null )
        {
            builder.append(getHeadExpression());
        }
        else if( action.getSet() != null && !action.getSet().isEmpty())
        {
            builder.append( getSetExpression() );
        }
        else if( action.getAscendants() != null && !action.getAscendants().isEmpty() )
        {
            builder.append( getAscendantsExpression() );
        }
        else if( action.getRootMembers() != null && action.getRootMembers() )
        {
            builder.append( getRootMembersExpression() );
        }
        else if (action.getIsNull() != null )
        {
            builder.append( getIsNullSelectionFilterExpression() );
        }
        else if( action.getBetween() != null )
        {
            builder.append( getBetweenSelectionFilterExpression() );
        }
        else if( action.getContainsignorecase() != null )
        {
            builder.append( getContainsSelectionFilterExpression() );
        }
        else if (action.getFilter() != null)
        {
            builder.append(getSelectionFilterExpression());
        }
        else if( action.getEq() != null )
        {
            builder.append( getComparisonSelectionFilterExpression(" = ", action.getEq()) );
        }
        else if( action.getLt() != null )
        {
            builder.append( getComparisonSelectionFilterExpression(" < ", action.getLt()) );
        }
        else if( action.getLte() != null )
        {
            builder.append( getComparisonSelectionFilterExpression(" <= " , action.getLte()) );
        }
        else if( action.getGt() != null )
        {
            builder.append( getComparisonSelectionFilterExpression(" > " , action.getGt()) );
        }
        else if( action.getGte() != null )
        {
            builder.append( getComparisonSelectionFilterExpression(" >= " , action.getGte()) );
        }
        else if( action.getDrillUp() != null )
        {
            builder.append( getDrillUpExpression() );
        }
        else if( action.getSelectDepth() != null )
        {
            builder.append( getSelectDepthExpression() );
        }
        else if( action.getSort() != null )
        {
            builder.append( getSortExpression() );
        }

        if(v5ActionFunctionRequired)
        {
            builder.append(RIGHT_PAREN_STR);
        }

        // When nothing was appended, the incoming expression is returned unchanged. This is null
        // if there was none, for example a measure top/bottom with no chained expression.
        if (builder.length() > 0)
        {
            expression = builder.toString();
        }

        return expression;
    }

    /**
     * Joins the member, distance and flag with "; ". For example, member M, distance 2 and flag F
     * give "descendants(M; 2; F)".
     */
    private String getDescendantsExpression()
    {
        Descendants descendants = action.getDescendants();

        StringBuilder builder = new StringBuilder( "descendants(" );
        builder.append(descendants.getMember()).append(SEPARATOR)
                      .append(descendants.getDistance()).append(SEPARATOR)
                      .append(descendants.getFlag()).append(RIGHT_PAREN_STR);
        return builder.toString();
    }

    /**
     * The shape depends on the column's source category. Level hierarchies use members(levels(S;
     * d)), parent-child hierarchies use descendants(rootMembers(S); d), and plain columns use
     * descendants(ID->all; d). Any other category is rejected. For example, depth 2 on column X
     * gives "descendants(X->all; 2)".
     */
    private String getSelectDepthExpression()
    {
        StringBuilder builder = new StringBuilder();
        int depth = action.getSelectDepth();

        // Metadata is looked up by the subject, which is the chained expression when one exists.
        // This differs from the identifier-based lookups elsewhere in the class.
        ColumnMetadata metadata = executor.getColumnMetadata(getSubject());
        if (metadata == null)
        {
            throw new QueryServiceException( QueryServiceMessageKeys.REST_COLUMN_IDX_NOT_FOUND, getSubject(), executor.getDataset().getName());
        }
        SourceCategory category = metadata.getSourceCategory();
        if( category.equals( SourceCategory.HIERARCHY_LEVEL ) )
        {
            builder.append( "members(levels(" ).append( getSubject()).append( SEPARATOR ).append( depth ).append( "))");
        }
        else if( category.equals( SourceCategory.HIERARCHY_PARENT_CHILD ) )
        {
            builder.append( "descendants(rootMembers(" ).append( getSubject()).append(RIGHT_PAREN_STR)
                    .append( SEPARATOR ).append( depth ).append( RIGHT_PAREN_STR );
        }
        else if( category.equals( SourceCategory.COLUMN ) )
        {
            builder.append( "descendants(" ).append( getIdentifier() + "->all")
                    .append( SEPARATOR ).append( depth ).append( RIGHT_PAREN_STR );
        }
        else
        {
            throw new QueryServiceException( QueryServiceMessageKeys.REST_SELECT_DEPTH_NOT_SUPPORTED, getSubject() );
        }
        return builder.toString();
    }

    // The drillUpExpression is union( children( parent(x) ); head( rootMembers(x); if ( count( 1 within set children( parent(x) ) )
    //                                                                                  = 0 ) then ( count( 1 within set rootMembers(x) ) ) else (0) ))
    private String getDrillUpExpression()
    {
        // An empty or missing pun is rejected before any text is built.
        StringBuilder builder = new StringBuilder();

        String punRef = action.getDrillUp();
        if( punRef == null || punRef.isEmpty() )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "drillUp function requires one pun." );
        }

        builder.append( "union ( children(parent(").append( action.getDrillUp() ).append( "))" )
                .append( SEPARATOR ).append( "head(" );
        // Construct the rootMembers expression for x
        ColumnMetadata column = executor.getColumnMetadata( getIdentifier() );
        SourceCategory category = column.getSourceCategory();
        // A plain column has no root-member function, so its root set becomes set(ID->all).
        // Hierarchies use rootMembers of the subject.
        String rootMembers = EMPTY_STRING;
        if( category.equals( SourceCategory.COLUMN ) )
        {
            rootMembers = "set(" + getIdentifier() + "->all)";
        }
        else
        {
            rootMembers = "rootMembers(" + getSubject() + ")";
        }

        // head(...) returns the whole root set only when parent(x) has no children. Otherwise the
        // count is 0, and the union reduces to the parent's children.
        builder.append( rootMembers ).append( SEPARATOR )
                .append( "if ( count ( 1 within set children(parent(")
                .append( action.getDrillUp() ).append( "))" ) .append( RIGHT_PAREN_STR )
                .append( " = 0) then (  count(1 within set " +  rootMembers)
                .append( ") ) else (0)" )
                .append( RIGHT_PAREN_STR )
                .append( RIGHT_PAREN_STR );

        return builder.toString();
    }

    /**
     * Actions chain on earlier results: once an expression was passed in, every builder that uses
     * the subject works on that expression instead of the bare identifier.
     */
    private String getSubject()
    {
        return (expression == null) ? getIdentifier() : expression;
    }

    private String getIdentifier()
    {
        return identifier.getIdentifier();
    }

    /**
     * The action must be stored before init and applyAction, because every builder reads
     * this.action. A false result from init would return null.
     */
    @Override
    public String execute(ActionContext actionContext, Action action, DataItem currentDataItem) throws QueryServiceException
    {
        this.action=action;
        if(init(actionContext, currentDataItem))
        {
            return applyAction();
        }
        return null;
    }

    /**
     * Returns null on the measure paths, the subject on the contextual paths that add a rank
     * filter, and a text such as type(subject; n; ctx) on the contextual path without a secondary
     * query.
     */
    protected String getTopBottomExpression() {
        TopBottom topBottom = action.getTopBottom();
        Type type = topBottom.getType();

        /**
         * First, validate that query specs using percent top/bottom don't also involve auto grouping
         */
        boolean percentType = (type == TopBottom.Type.TOPPERCENT) || (type == TopBottom.Type.BOTTOMPERCENT);
        // Percent top/bottom and auto-binned items cannot appear in the same query spec. Once the
        // check passes, the executor records that percent items are present.
        if(percentType){
            if( executor.queryIncludesAutoBinningDataItems() )
            {
                throw new QueryServiceException( QueryServiceMessageKeys.REST_ERROR_TOPBOTTOM_PERCENT_AUTOGROUP_INVALID_SPEC );
            }
            executor.setQueryIncludesTopBottomPercentDataItems(true);
        }

        // Metadata is looked up by the identifier, but the error message reports the subject.
        ColumnMetadata metadata = executor.getColumnMetadata(getIdentifier());
        if (metadata == null)
        {
            throw new QueryServiceException(QueryServiceMessageKeys.REST_COLUMN_IDX_NOT_FOUND, getSubject(), executor.getDataset().getName());
        }

        //Case 1:  Measures
        boolean useContext = dataItem.getBinning() == null &&
                (executor.getDataItemProjectionType( dataItemID ) == DataExecutor.ProjectionType.METRIC || metadata.getType() == ColumnMetadata.Type.FACT );
        // An item counts as a measure when it is not binned and is either projected as a metric or
        // backed by a fact column. Measures cannot carry a context or use a percent type.
        if( useContext )
        {
            List<Context> context = action.getContext();
            if( context != null && !context.isEmpty() )
            {
                throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Context not supported on measures" );
            }
            if(percentType) {
                throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "topPercent and bottomPercent not supported on measures" );
            }
            //check and translate AggType from SPEC to that of V5 if possible
            AggregateType convertedAggType = null;
            // The spec aggregate is converted to the model AggregateType through its string value,
            // and stays null when the data item has no aggregate.
            if(dataItem.getAggregate() != null) {
                convertedAggType = AggregateType.fromValue(dataItem.getAggregate().toString());
            }

            //Non-contextual topBottomCount on measures OR facts with no aggregation
            if( useNewRelationalTopBottomCount( type, executor ) ) {
                processNonContextualTopBottomCountForRelational(topBottom, convertedAggType);
                return null;
            }

          // Non-contextual, Old implementation for dimensional

            //brackets in the data item id are replaced, e.g. [Revenue].[Actual] becomes _Revenue_._Actual_ ,
            //plus aggregate type appended to provide unique naming so that we avoid name collision during metadata resolution.
            //Example: _Revenue_._Actual__SUM is used as data item name for [Revenue].[Actual] with SUM
            String ctxName = dataItemID;
            // When no aggregate is set, the suffix AGG_NULL is used. For example, [Sales] without
            // an aggregate becomes "_Sales__AGG_NULL".
            ctxName = ctxName.replace(LEFT_BRACKET_STR, UNDERSCORE_STR);
            ctxName = ctxName.replace(RIGHT_BRACKET_STR, UNDERSCORE_STR);
            if(convertedAggType != null) {
                ctxName = ctxName + UNDERSCORE_STR + convertedAggType.toString();
            } else {
                ctxName = ctxName + UNDERSCORE_STR + "AGG_NULL";
            }


            // An existing item with the same name is reused, so ranking the same measure with the
            // same aggregate twice shares one context item.
            if( executor.getPrimaryQuery().getDataItemByName( ctxName )== null )
            {
                V5MultiPartIdentifier ctxIdentifier = TransformationUtils.createMultiPartIdentifier( metadata, nodeFactory );
                TransformationUtils.buildDataItem(executor.getPrimaryQuery(), ctxName, convertedAggType, ctxIdentifier, nodeFactory);
            }

            String rankMeasureDataItem = LEFT_BRACKET_STR  + ctxName + RIGHT_BRACKET_STR;
            String rankItemName = getRankDataItemName();
            V5Expression v5Expression = (V5Expression)nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );

            // Only TOPCOUNT ranks in descending order. BOTTOMCOUNT ranks ascending, and percent
            // types never reach this line.
            v5Expression.setExpression(getMetricRankExpression( rankMeasureDataItem, Type.TOPCOUNT.equals(type), executor.isDimensional() ));
            TransformationUtils.buildDataItem( executor.getPrimaryQuery(), rankItemName, AggregateType.AUTOMATIC, v5Expression, nodeFactory );
            // On relational sources with a secondary query, the rank is computed in the primary
            // query, referenced into the secondary query and filtered there. Otherwise the filter
            // goes on the primary query.
            if( !executor.isDimensional() )
            {
                if( executor.getSecondaryQuery() != null )
                {
                    V5BoundDataItemReference rankRef = TransformationUtils.createBoundDataItemReference(executor.getPrimaryQuery(), rankItemName, nodeFactory, true);
                    TransformationUtils.buildDataItem(executor.getSecondaryQuery(), rankItemName, null, rankRef, nodeFactory );
                    // injectTopBottomFilter uses the LT operator, so passing N+1 keeps ranks up to
                    // N. For example, top 5 becomes rank < 6.
                    V5DetailFilter v5filter = injectTopBottomFilter( rankItemName, Integer.toString( topBottom.getValue().intValue() + 1 ), executor.getSecondaryQuery());
                    executor.getSecondaryQuery().addChild( v5filter );
                }
                else
                {
                    V5DetailFilter v5filter = injectTopBottomFilter( rankItemName, Integer.toString( topBottom.getValue().intValue() + 1 ), executor.getPrimaryQuery());
                    executor.getPrimaryQuery().addChild( v5filter );
                }
            }
            else
            {
                // Add filter
                V5DetailFilter v5filter = injectTopBottomFilter( rankItemName, Integer.toString( topBottom.getValue().intValue() + 1 ), executor.getPrimaryQuery());
                executor.getPrimaryQuery().addChild( v5filter );
            }
            if( action.getTopBottom().getRank() )
            {
                rankCalcIdentifiers.add(rankItemName);
            }

            return null;
        }

        // Case II:  Non Measures
        // -- with context:  Set instance func
        List<Context> context = action.getContext();
        // The context list is checked for null first, then for too many entries when rank is
        // requested, and then for being empty. Calling size() on a null list would fail.
        if (context == null)
        {
            throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Context supports one parameter");
        }

        if( context.size() > 1 && action.getTopBottom().getRank() ) {
            throw new QueryServiceException( QueryServiceMessageKeys.PLN_RANK_CONTEXT_ERROR );
        }

        if( context.isEmpty() )
        {
            throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Context required on non-measures");
        }

        //Contextual topBottomCount on
        // RELATIONAL - use the new relational enhanced implementation
        // MDS - Old implementation
        if( useNewRelationalTopBottomCount( type, executor ) ) {
            processContextualTopBottomCountForRelational(topBottom, context);
            return getSubject();
        }
        // getContext returns text that starts with "; ". The substring(2) calls below strip that
        // prefix for the rank function, so "; [Revenue]" becomes "[Revenue]".
        String ctx = getContext( context );
        // Without a secondary query the result uses the type's string form as a function name. For
        // example, n = 10 and a single context C give "<type>(S; 10; C)".
        if (executor.getSecondaryQuery()==null)
        {
            StringBuilder builder = new StringBuilder();

            String n = topBottom.getValue().toString();
            builder.append(type.toString()).append(LEFT_PAREN_STR).append(getSubject()).append(SEPARATOR).append(n).append(ctx);

            if(action.getTopBottom().getRank())
            {
                String rankItemName = getRankDataItemName();
                V5Expression v5Expression = (V5Expression)nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );
                // The aggregate put by getContext is taken out here, so a later action on the same
                // context cannot pick it up.
                AggregateType aggregate = (AggregateType) actionContext.get(ParamName.CONTEXT_AGGREGATE);
                actionContext.remove(ParamName.CONTEXT_AGGREGATE);          // only used here for ctx aggregate
                // rank(distinct aggregate(ctx for subject) desc|asc [for report])
                v5Expression.setExpression(getCategoricalRankExpression(ctx.substring(2), getSubject(), Type.TOPCOUNT.equals(type) || Type.TOPPERCENT.equals(type), executor.isDimensional(), aggregate));
                TransformationUtils.buildDataItem(executor.getPrimaryQuery(), rankItemName, AggregateType.AUTOMATIC, v5Expression, nodeFactory);
                rankCalcIdentifiers.add(rankItemName);
            }
            builder.append( RIGHT_PAREN_STR );
            return builder.toString();
        }
        else
        {
            String rankItemName = getRankDataItemName();
            V5Expression v5Expression = (V5Expression)nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );
            AggregateType aggregate = (AggregateType) actionContext.get(ParamName.CONTEXT_AGGREGATE);
            actionContext.remove(ParamName.CONTEXT_AGGREGATE);          // only used here for ctx aggregate
            // rank(distinct aggregate(ctx for subject) desc|asc [for report])
            String forClauseDataItemId = getSubject();
            // When a base query exists and the subject is the item's own item id, the rank's for
            // clause uses the data item id instead. This makes it name the item as projected in
            // the primary query.
            if (executor.getBaseQuery() != null && forClauseDataItemId.equals(dataItem.getItemId()))
            {
                forClauseDataItemId = dataItem.getId();
            }
            v5Expression.setExpression(getCategoricalRankExpression(ctx.substring(2), forClauseDataItemId,
                    Type.TOPCOUNT.equals(type) || Type.TOPPERCENT.equals(type), executor.isDimensional(), aggregate));
            TransformationUtils.buildDataItem(executor.getPrimaryQuery(), rankItemName, AggregateType.AUTOMATIC, v5Expression, nodeFactory);
            String topValue = Integer.toString( topBottom.getValue().intValue() + 1 );
            // Add filter
            V5DetailFilter v5filterForRank = injectTopBottomFilter( rankItemName, topValue, executor.getPrimaryQuery());

            executor.getPrimaryQuery().addChild( v5filterForRank );
            // A not-null filter on the rank is added only when another projected item, not this
            // one, maps to a fact column whose query subject differs from the context column's.
            // The loop stops after the first such item, so at most one null filter is added.
            List<String> projections = DataExecutor.getProjections( executor.getQuerySpec() );
            String contxtId = context.get( 0 ).getItemId();
            ColumnMetadata contextMetadata = executor.getColumnMetadata(contxtId);
            if (contextMetadata != null && contextMetadata.getQuerySubjectID() != null)
            {
                // Remains false when the context column has no metadata or no query subject id,
                // and in that case the projection scan is skipped.
                boolean needNullFilterForContext = false;
                for( String projection:projections )
                {
                    // Skip the current dataItem, we need to verify if there is another dataItem that is projecting the same subject/database table
                    if( projection.equals(dataItem.getId() ) )
                        continue;
                    DataItem aDataItem = executor.findDataItem(projection);
                    if( aDataItem!=null && aDataItem.getItemId() != null )
                    {
                        ColumnMetadata column = executor.getColumnMetadata(aDataItem.getItemId());
                        // Check that:
                        // a) the other dataitem column is not a null and querySubject ID is also not null (as required to do comparison)
                        // b) verify that they are different columns and they are not using the same querysubject ID
                        if ( column!=null && column.getQuerySubjectID() != null && !column.equals(contextMetadata) &&
                                !column.getQuerySubjectID().equals(contextMetadata.getQuerySubjectID()))
                        {
                            // Inject the null filter only if the other dataitem is a fact.
                            needNullFilterForContext = (column.getType() == ColumnMetadata.Type.FACT);
                            if( needNullFilterForContext )
                            {
                                V5DetailFilter v5filterForNullRank = injectNullFilter(rankItemName, executor.getPrimaryQuery());
                                executor.getPrimaryQuery().addChild( v5filterForNullRank );
                                break;
                            }
                        }
                    }
                }
            }

            // Add the rank calcs
            if(action.getTopBottom().getRank())
            {
                rankCalcIdentifiers.add(rankItemName);
            }
        }
        return getSubject();
    }

    /**
     * Non-contextual topBottomCount on relational:
     * 1) sort item for the numeric expression if it is sorted and projected
     * 2) rank data item in the primary query
     * 3) filter on the rank that also excludes null ranks
     * 4) project the rank if requested
     * @param topBottom
     * @param aggrType
     */
    private void processNonContextualTopBottomCountForRelational(TopBottom topBottom, AggregateType aggrType ) {

        // Setting up basic variables
        Type type = topBottom.getType();

        // The ranked value is the data item's own expression (itemId). The rank refers to it
        // through its data item id in brackets, for example "[Revenue]".
        String numericExpr = dataItem.getItemId();
        String numericExprId = dataItem.getId();
        ColumnMetadata numericExprMetadata = executor.getColumnMetadata(numericExpr);
        String numericExprDIRef = String.format(DATAITEM_REFERENCE, numericExprId );

        String aggregateForRank = EMPTY_STRING;

        // aggregateForRank stays empty when no aggregate is given. The rank text then reads, for
        // example, "rank( distinct ( [Revenue] ) desc )". The AUTOMATIC fallback that follows is
        // used only for the sort step.
        if (aggrType != null)
        {
            aggregateForRank = TransformationUtils.getV5SummaryFunction(aggrType);
        }

        if( aggrType == null )
        {
            // take the default aggregation
            aggrType = AggregateType.AUTOMATIC;
        }
        V5QueryResultDefinition qrd = getQRD();

        addSortItemForNumExpression( numericExpr, numericExprId, aggrType, qrd);


        // Handling of DI for N(numeric Expression) / Rank
        String rankItemName = getRankDataItemName();
        // Only TOPCOUNT and BOTTOMCOUNT reach this path, because useNewRelationalTopBottomCount
        // admits no other type. The sort direction is therefore always set.
        String sortType = EMPTY_STRING;
        if( type == Type.TOPCOUNT )
        {
            sortType = DESC_STR;
        }
        else if( type == Type.BOTTOMCOUNT )
        {
            sortType = ASC_STR;
        }

        // Calculations are ranked directly, without a summary function around the reference.
        String rankExpression = null;
        if( !numericExprMetadata.isCalculation() )
        {
            // rank over the aggregated column
            rankExpression = String.format(NONCONTEXTUAL_V5_RANK_FUNCTION, aggregateForRank, numericExprDIRef, sortType);
        }
        else
        {
            // rank over a calculation
            rankExpression = String.format(NONCONTEXTUAL_V5_RANK_FUNCTION_FOR_CALC, numericExprDIRef, sortType);
        }
        buildDataItem( executor.getPrimaryQuery(), AggregateType.AUTOMATIC, rankExpression, rankItemName );
        // The filter is "rank <= N and not isNull(rank)", evaluated after auto-aggregation. Since
        // the operator is LESSEQUAL, the literal is N itself: top 5 keeps ranks 1 to 5 and drops
        // rows without a rank.
        V5DetailFilter detailfilterForRankMainQuery = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        detailfilterForRankMainQuery.setUseProperty("required");
        detailfilterForRankMainQuery.setPostAutoAggregation(true);
        detailfilterForRankMainQuery.setPropertyValue(IS_TOP_BOTTOM_COUNT_CONTEXTUAL, Boolean.FALSE);

        V5FilterExpression filterExpr = (V5FilterExpression)nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
        detailfilterForRankMainQuery.addChild( filterExpr );
        //op1
        V5ComparisonExpression compExpr= (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        V5BoundDataItemReference rankIdentifier = TransformationUtils.createBoundDataItemReference( executor.getPrimaryQuery(), rankItemName, nodeFactory, false );
        compExpr.addChild( rankIdentifier );
        compExpr.setSubType(V5ComparisonExpression.SUBTYPE_LESSEQUAL);
        //op2
        V5LiteralValue lit = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        compExpr.addChild(lit);
        // The literal's numeric type is chosen from its text, and the value object is created from
        // that type before being set.
        String index = Integer.toString( topBottom.getValue().intValue() );
        lit.setDataType(FilterGenerator.getNumericDataType(index));
        Value v = (Value) lit.getDataType().createValue();
        v.set(index);
        lit.setPropertyValue("value", v);
        // null filter
        // not(op)
        V5IsNullExpression isNull = (V5IsNullExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
        // The isNull operand gets its own reference node, separate from the comparison's first
        // operand.
        rankIdentifier = TransformationUtils.createBoundDataItemReference( executor.getPrimaryQuery(), rankItemName, nodeFactory, false );
        isNull.addChild( rankIdentifier );
        V5LogicalExpression not = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        not.setSubType(V5LogicalExpression.SUBTYPE_NOT);
        not.addChild( isNull );
        // comparison AND not(isNull)
        V5LogicalExpression and = (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        and.setSubType(V5LogicalExpression.SUBTYPE_AND);
        and.addChild( compExpr );
        and.addChild( not );
        // expr
        filterExpr.setExpression(and.getOriginalExpression());
        // END filtering
        executor.getPrimaryQuery().addChild( detailfilterForRankMainQuery );

        // Projecting rank if needed
        projectRank(qrd);
        // The executor is told that the query holds a non-contextual relational top/bottom count.
        executor.setHasNonContextualTopBottomCount(true);
    }

    /**
     * 1) Project unique TopCountDIs in subqueries per topbottomcount
     * 2) with each ctx, Projection in main query
     * 3) Query hint to subqueries
     * 4) Top count filter in subqueries
     * 5) Rank in subquery
     * 6) in filter in main query
     * 7) Rank toggle in main query
     *
     * @param topBottom
     * @param context
     */
    private void processContextualTopBottomCountForRelational(TopBottom topBottom, List<Context> context) {

        // Setting up basic variables
        Type type = topBottom.getType();
        // These two flags decide how the main query uses the subquery. A projected item, or one
        // that is not filtered, gets an in filter. An item that is only filtered takes its values
        // from the subquery directly.
        boolean isTopbottomCountProj = isProjectedByQuerySpec( this.dataItem );
        boolean isTopbottomCountInFilter = isFilteredByQuerySpec( this.dataItem );

        //Step 1a -   Project unique TopCountDIs in subqueries per topbottomcount
        StringBuilder subQueryName = new StringBuilder(TOP_BOTTOM_COUNT_SUBQUERY_NAME);
        // The subquery is placed right after the primary query in the same parent and registered
        // with the executor. It carries hints, including one to ignore filters that do not apply
        // to it.
        subQueryName.append(executor.getNextSubQueryId());
        V5Query topBottomQuery = TransformationUtils.buildV5QueryNode(nodeFactory, subQueryName.toString(), null, executor.isModuleDataset(), null);
        topBottomQuery.setBooleanPropertyValue("containsQueryHint", Boolean.TRUE.toString());
        // hint the subquery to ignore filters that don't apply to it
        topBottomQuery.setBooleanPropertyValue(V5Query.QueryHint.IGNORE_FILTERS_NOT_APPLICABLE.getPropertyName(), Boolean.TRUE.toString());
        executor.getPrimaryQuery().getParent().addChildAfterNode( topBottomQuery, executor.getPrimaryQuery() );
        executor.addTopBottomQuery( topBottomQuery );
        // If the dataItem of the top/bottom count is not projected, but it is being filtered, then we need
        // to set up the dataItem in the main query, and add a filter to it
        if( !isTopbottomCountProj && isTopbottomCountInFilter )
        {
            executor.addNonProjTopBottomCountInFilterDIs( this.dataItem );
        }


        // Step 1b -  Project unique TopCountDIs in subqueries per topbottomcount
        String setExpression = dataItem.getItemId();
        String setExprId = dataItem.getId();
        V5DataItem setExprDataItem = buildDataItem( topBottomQuery, AggregateType.NONE, setExpression, setExprId );

        // Step 2 - Handling of ctx for numeric expression

        String numericExpr = context.get( 0 ).getItemId();
        ColumnMetadata numericExprMetadata = executor.getColumnMetadata(numericExpr);

        String numericExprDIRef = numericExprMetadata.getColumnName();
        String numericExprName = numericExprDIRef;
        if( numericExprDIRef.startsWith(LEFT_BRACKET_STR) && numericExprDIRef.endsWith(RIGHT_BRACKET_STR) )
        {
            numericExprName = numericExprDIRef.replaceAll("(]\\.\\[)","_");
            //strip off brackets if needed
            numericExprName = numericExprDIRef.replaceAll("\\u005B|\\u005D", EMPTY_STRING);
        }
        // For a column name without brackets, such as Revenue, the id becomes "_numExpr_Revenue"
        // and the reference becomes "[_numExpr_Revenue]".
        String numericExprId = String.format( NUM_EXPR_PREFIX, numericExprName );
        numericExprDIRef = String.format(DATAITEM_REFERENCE, numericExprId );
        // The aggregate comes from the context first, then from the column's default aggregation.
        // Only when both are missing does the rank have no summary function and the item fall back
        // to AUTOMATIC.
        AggregateType aggregateType = (AggregateType) actionContext.get(ParamName.CONTEXT_AGGREGATE);
        actionContext.remove(ParamName.CONTEXT_AGGREGATE);          // only used here for ctx aggregate

        String aggregateForRank = EMPTY_STRING;

        // Get the aggregation in case of missing
        if( aggregateType == null )
        {
            aggregateType = numericExprMetadata.getDefaultAggregation();
        }

        if( aggregateType != null)
        {
            aggregateForRank = TransformationUtils.getV5SummaryFunction(aggregateType);
        }

        // Step 3 - creating dataItem for context in the subquery
        if( aggregateType == null )
        {
            aggregateType = AggregateType.AUTOMATIC;
        }

        buildDataItem( topBottomQuery, aggregateType, numericExpr, numericExprId );

        V5QueryResultDefinition qrd = getQRD();

        addSortItemForNumExpression(numericExpr, numericExprId, aggregateType, qrd);


        // Step 4a - Handling of DI for N(numeric Expression) / Rank - using setExpression from the beginning
        String rankItemName = String.format( RANK_DATAITEM_NAME, numericExprName, setExprId );
        // Rank direction follows the type: descending for top counts and ascending for bottom
        // counts.
        String sortType = EMPTY_STRING;
        if( type == Type.TOPCOUNT )
        {
            sortType = DESC_STR;
        }
        else if( type == Type.BOTTOMCOUNT )
        {
            sortType = ASC_STR;
        }

        String rankExpression = null;
        // With a summary function f, the rank reads "rank( f( [_numExpr_Revenue] ) desc )". For a
        // calculation it reads "rank( distinct [_numExpr_Revenue] desc )".
        if( !numericExprMetadata.isCalculation() )
        {
            // rank over the aggregated column
            rankExpression = String.format(CONTEXTUAL_V5_RANK_FUNCTION, aggregateForRank, numericExprDIRef, sortType);
        }
        else
        {
            // rank over a calculation
            rankExpression = String.format(CONTEXTUAL_V5_RANK_FUNCTION_FOR_CALC, numericExprDIRef, sortType);
        }
        buildDataItem( topBottomQuery, AggregateType.AUTOMATIC, rankExpression, rankItemName );

        // Step 4b: Create the rank that is going to be used when projecting contextually.
        List<String> projections = DataExecutor.getProjections( executor.getQuerySpec() );
        // A rank for the result is built only when the set item is projected and rank was
        // requested. It ranks the context item for each value of the set item and uses
        // getRankDataItemName, the name projectRank later references.
        boolean isProjectedTopBottom = projections.contains( setExprId );
        if( isProjectedTopBottom && action.getTopBottom().getRank())
        {
            // Create the context item
            buildDataItem( executor.getPrimaryQuery(), aggregateType, numericExpr, numericExprId );

            String rsRankItemName = getRankDataItemName();
            String projRankExpression = String.format(CONTEXTUAL_PROJ_V5_RANK_FUNCTION, aggregateForRank, numericExprDIRef, String.format(DATAITEM_REFERENCE, setExprId), sortType );
            buildDataItem( executor.getPrimaryQuery(), AggregateType.NONE, projRankExpression, rsRankItemName );
        }
        // Step 5 - injecting filter for top N in corresponding subquery
        V5DetailFilter detailfilterForRankSubQuery = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        // The subquery keeps ranks up to N after aggregation. Unlike the non-contextual filter,
        // null ranks are not excluded here.
        detailfilterForRankSubQuery.setUseProperty("required");
        detailfilterForRankSubQuery.setPostAutoAggregation(true);
        // Mark the filter as a contextual top/bottom count filter
        detailfilterForRankSubQuery.setPropertyValue(IS_TOP_BOTTOM_COUNT_CONTEXTUAL, Boolean.TRUE);

        V5FilterExpression filterExpr = (V5FilterExpression)nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
        detailfilterForRankSubQuery.addChild( filterExpr );
        //op1
        V5ComparisonExpression compExpr= (V5ComparisonExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
        V5BoundDataItemReference rankIdentifier = TransformationUtils.createBoundDataItemReference( topBottomQuery, rankItemName, nodeFactory, false );
        compExpr.addChild( rankIdentifier );
        compExpr.setSubType(V5ComparisonExpression.SUBTYPE_LESSEQUAL);
        //op2
        V5LiteralValue lit = (V5LiteralValue)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        compExpr.addChild(lit);
        String index = Integer.toString(topBottom.getValue().intValue());
        lit.setDataType(FilterGenerator.getNumericDataType(index));
        Value v = (Value) lit.getDataType().createValue();
        v.set(index);
        lit.setPropertyValue("value", v);
        // expr
        filterExpr.setExpression(compExpr.getOriginalExpression());

        topBottomQuery.addChild( detailfilterForRankSubQuery );

        //Step 7a - Metric placed in the primary query to calculate Measures
        AggregateType convertedAggType = null;
        // The ranked data item is recreated in the primary query with its own aggregate, or with
        // none when the spec gives none.
        com.ibm.bi.qs.model.api.data.queryspec.generated.AggregateType aggType = dataItem.getAggregate();
        if(aggType != null) {
            convertedAggType = AggregateType.fromValue(aggType.toString());
        }
        String dataItemExpr =  dataItem.getItemId();
        String dataItemID = dataItem.getId();
        // When the item is only filtered, its expression becomes a reference to the subquery item,
        // so the main query reads the already restricted values.
        if( !isTopbottomCountProj && isTopbottomCountInFilter )
        {
            String subQueryDIName = createInterQueryRefName(topBottomQuery, dataItemID);
            dataItemExpr = subQueryDIName;
        }
        V5DataItem v5DataItem = buildDataItem( executor.getPrimaryQuery(), convertedAggType, dataItemExpr, dataItemID );

        //Step 6: generateInFilterExpression on TopCountDI in main query
        if( isTopbottomCountProj || !isTopbottomCountInFilter  )
        {
            // Adds a regular, pre-aggregation filter of the form "item in ( subqueryRef )". This
            // keeps only the set members that survived the subquery's top/bottom filter.
            V5DetailFilter detailfilterForMainQuery = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
            detailfilterForMainQuery.setUseProperty("required");
            detailfilterForMainQuery.setPostAutoAggregation(false); //it's a regular filter
            executor.getPrimaryQuery().addChild( detailfilterForMainQuery );
            filterExpr = (V5FilterExpression)nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
            detailfilterForMainQuery.addChild(filterExpr);
            // escape square brackets in the name
            String escapedName = UniqueNameParser.escapeSquareBrackets(v5DataItem.getNameProperty());
            // Brackets in the item name are escaped before the unique name is made, so a name such
            // as [a] stays a single identifier.
            String primaryQueryDIName = UniqueNameGenerator.createUniqueName(escapedName);
            String subQueryDIName = createInterQueryRefName(topBottomQuery, setExprDataItem.getNameProperty());
            String inFilterExpr = String.format(IN_FILTER, primaryQueryDIName, subQueryDIName );
            filterExpr.setExpression(inFilterExpr);
        }

        // Step 7b:  Projecting rank dataitem
        if( isProjectedTopBottom)
        {
            // The rank is projected only when the set item is projected, which matches where the
            // rank item was created above.
            projectRank(qrd);
        }
    }

    /**
     * Escapes square brackets in the id before building the reference name to the item in the
     * given query.
     */
    public static String createInterQueryRefName(V5Query query, String dataItemID)
    {
        String escapedName = UniqueNameParser.escapeSquareBrackets(dataItemID);    // escape [] for inter-query ref name
        String subQueryDIName = TransformationUtils.createInterQueryRefName( query, escapedName );
        return subQueryDIName;
    }  

    /**
     * Does nothing unless rank was requested. Otherwise it adds a reference to the rank item to
     * the first group body of the result definition, and throws when there is none.
     */
    private void projectRank(V5QueryResultDefinition qrd)
    {
        if( !action.getTopBottom().getRank() )
        {
            return;
        }
        String rankItemName = getRankDataItemName();
        IXQEQueryNode[] v5GroupBodyArray = qrd.getDescendantsOfType(V5NodeTypeEnum.GROUPBODY,false);
        if (v5GroupBodyArray!=null&&v5GroupBodyArray.length!=0)
        {
            V5DataItemRef v5DataItemRef= (V5DataItemRef) nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
            v5DataItemRef.setPropertyValue("refDataItem", rankItemName);
            v5GroupBodyArray[0].addChild(v5DataItemRef);
        }
        else
        {
            throw new IllegalStateException("No V5GroupBody");
        }
    }

    /**
     * Uses the first result definition that references the primary query in its query set, and
     * throws when none exists.
     */
    private V5QueryResultDefinition getQRD()
    {
        V5QueryResultDefinition qrd = null;
        V5QuerySet v5QuerySetNode = (V5QuerySet) executor.getPrimaryQuery().getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        List<V5QueryResultDefinition> qrds = v5QuerySetNode.getReferencedQRDs( executor.getPrimaryQuery() );
        if (qrds != null && !qrds.isEmpty())
        {
            qrd = qrds.get(0);  //use the first result
        }
        else
        {
            throw new IllegalStateException("No V5QueryResultDefinition");
        }
        return qrd;
    }

    public void addSortItemForNumExpression(String numericExpr, String numericExprId, AggregateType aggregateType, V5QueryResultDefinition qrd )
    {

        // Sort item to sort top bottom
        List<DataItem> dataItems = executor.getQuerySpec().getDataItems();
        // A query-spec item whose itemId matches is preferred if it is projected. If none is
        // projected, the last match is kept, because the loop stops only on a projected match.
        DataItem numericExprInQuerySpec = null;
        boolean isNumericExprProjected = false;

        // Checking if the numericExpression in the querySpec (gives access to the sort action)
        for( DataItem aDataItem:dataItems )
        {
            if( numericExpr.equals(aDataItem.getItemId()) )
            {
                numericExprInQuerySpec = aDataItem;
                isNumericExprProjected = isProjectedByQuerySpec( aDataItem );
                if( isNumericExprProjected )
                {
                    break;
                }
            }
        }
        SortOrder numExprInQuerySpecSortOrderType = null;
        List<Action> selection = null;
        // Takes the order of the first sort action in the matched item's selection. Actions after
        // it are ignored.
        if( numericExprInQuerySpec != null )
        {
            selection = numericExprInQuerySpec.getSelection();
            Sort sort = null;
            for( Action action : selection )
            {
                if((sort = action.getSort()) != null)
                {
                    numExprInQuerySpecSortOrderType = sort.getType();
                    break;
                }
            }
        }

        // Check whether the numeric expression is referenced in the QRD
        boolean foundInQRD = false;
        // The result definition is checked only for projected items, by comparing each data item
        // reference with the spec item's id.
        if( isNumericExprProjected )
        {
            IXQEQueryNode[] qrdDataItemRefs = qrd.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF,false);
            for( IXQEQueryNode dataItemRef:qrdDataItemRefs )
            {
                if( ((V5DataItemRef)dataItemRef).getDataItemRefProperty().equals( numericExprInQuerySpec.getId() ) )
                {
                    foundInQRD = true;
                    break;
                }
            }
        }

        // Add the sort, if the numeric expression is projected add sorting items, was defined in the querySpec and it is projected in the QRD
        if(numExprInQuerySpecSortOrderType != null && isNumericExprProjected && foundInQRD )
        {
            // A sort item is added only when a sort order was found, the item is projected and the
            // result definition references it.
            addV5SortItemForTopBottom( numExprInQuerySpecSortOrderType, qrd, numericExprInQuerySpec.getId() );
        }
    }

    /**
     * Linear scan over the query spec's projection ids, comparing with the data item's id.
     */
    private boolean isProjectedByQuerySpec( DataItem aDataItem )
    {
        List<String> projections = DataExecutor.getProjections(executor.getQuerySpec());
        for( String projection:projections )
        {
            if( projection.equals(aDataItem.getId() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This utility function determines if the passed in DI is referenced by a filter of the querySpec
     *
     * @param   aDataItem the DI to check if it is being filtered by the querySpec
     *
     * @return  true if the DI is referenced by one of the querySpec filters
     */
    private boolean isFilteredByQuerySpec( DataItem aDataItem )
    {
        // Returns true as soon as any top-level filter's expression refers to the item. No filters
        // means false.
        List<Filter> filters = executor.getQuerySpec().getFilters();
        if( filters != null && !filters.isEmpty() )
        {
            FilterExpression targetFilterExpr = null;
            for (Filter currFilter : filters )
            {
                targetFilterExpr = currFilter.getExpression();
                if (isDataItemReferencedByFilterExpression(targetFilterExpr, aDataItem.getId())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks Not, And and Or filters recursively and returns true on the first match. Any other
     * expression is read as a DataFilter and matched on its value data item, not on the item it
     * filters.
     */
    public static boolean isDataItemReferencedByFilterExpression(FilterExpression targetFilterExpr, String aDataItemId)
    {
        if (targetFilterExpr instanceof com.ibm.bi.qs.model.api.data.common.generated.NotFilter)
        {
            targetFilterExpr = ((com.ibm.bi.qs.model.api.data.common.generated.NotFilter) targetFilterExpr).getNot();
            return isDataItemReferencedByFilterExpression(targetFilterExpr, aDataItemId);
        }
        else if (targetFilterExpr instanceof com.ibm.bi.qs.model.api.data.common.generated.AndFilter)
        {
            List<FilterExpression> aFilterExprList = ((com.ibm.bi.qs.model.api.data.common.generated.AndFilter) targetFilterExpr)
                    .getAnd();
            for (FilterExpression aFilterExp : aFilterExprList)
            {
                if (isDataItemReferencedByFilterExpression(aFilterExp, aDataItemId)) {
                    return true;
                }
            }
        }
        else if (targetFilterExpr instanceof com.ibm.bi.qs.model.api.data.common.generated.OrFilter)
        {
                List<FilterExpression> aFilterExprList = ((com.ibm.bi.qs.model.api.data.common.generated.OrFilter) targetFilterExpr)
                        .getOr();
            for (FilterExpression aFilterExp : aFilterExprList)
            {
                if (isDataItemReferencedByFilterExpression(aFilterExp, aDataItemId)) {
                    return true;
                }
            }
        }
            else if ((((com.ibm.bi.qs.model.api.data.common.generated.DataFilter) targetFilterExpr)
                    .getValueDataItem() != null) && (aDataItemId.equals(((com.ibm.bi.qs.model.api.data.common.generated.DataFilter) targetFilterExpr)
                    .getValueDataItem())))
            {
                return true;
            }
        return false;
    }

    /**
     * ASC maps to "ascending", DESC to "descending", and any other order to an empty string. The
     * sort item goes into the first value set of the result definition.
     */
    private void addV5SortItemForTopBottom(SortOrder sortOrderType, V5QueryResultDefinition qrd, String sortByItem )
    {
        V5SortItem sortItem = (V5SortItem)nodeFactory.createNode( V5NodeTypeEnum.SORTITEM );
        String orderString = "";
        if( sortOrderType == SortOrder.ASC )
        {
            orderString = "ascending";
        }
        else if( sortOrderType == SortOrder.DESC )
        {
            orderString = "descending";
        }
        sortItem.setStringPropertyValue( "sortOrder", orderString );
        sortItem.setStringPropertyValue( "refDataItem", sortByItem );

        // adding to the first value set
        IXQEQueryNode[] valueSets = qrd.getDescendantsOfType(V5NodeTypeEnum.VALUESET,false);
        valueSets[0].addChild(sortItem);
    }

    /**
     * Wraps expression text in an expression node and adds a data item with the given name and
     * aggregate to the query. The new item is returned so callers can read its name.
     */
    private V5DataItem buildDataItem(V5Query query, AggregateType aggregateType, String expression, String dataItemID)
    {
        V5Expression v5Expression = (V5Expression)nodeFactory.createNode( V5NodeTypeEnum.EXPRESSION );
        v5Expression.setExpression(expression);
        V5DataItem v5DataItem = TransformationUtils.buildDataItem( query, dataItemID, aggregateType, v5Expression, nodeFactory );
        return v5DataItem;
    }

    /**
     * Depends only on the data item id, so every path for the same item produces the same name.
     * For example, id Product gives "calc_Product.calculated".
     */
    private String getRankDataItemName() {
        return "calc_" + dataItem.getId() + ".calculated";
    }

    /**
     * Builds a post filter "rank < value" through FilterGenerator, resolved against the given
     * query. Callers pass N+1 to keep the first N ranks.
     */
    private V5DetailFilter injectTopBottomFilter(String rankItemName, String value,
            V5Query query) {
        Filter filter = new Filter();
        filter.setType(Filter.Type.POST); // Post filter
        DataFilter dataFilter = new DataFilter();

        dataFilter.setOperator(FilterOperator.LT);
        dataFilter.setItemId(rankItemName);
        dataFilter.setValues(Arrays.asList(value));
        filter.setExpression(dataFilter);

        V5DetailFilter v5filter = FilterGenerator.generateFilter(nodeFactory, query, executor.getDataset(), executor.getQuerySpec().getDataItems(), filter, null);
        return v5filter;
    }

    /**
     * Builds a post filter that keeps only rows where the target item is not null.
     */
    private V5DetailFilter injectNullFilter(String target,
            V5Query query) {
        DataFilter dataFilter = new DataFilter();
        dataFilter.setOperator(FilterOperator.ISNOTNULL);
        dataFilter.setItemId(target);
        Filter filter = new Filter();
        filter.setType(Filter.Type.POST); // Post filter
        filter.setExpression(dataFilter);

        V5DetailFilter v5filter = FilterGenerator.generateFilter(nodeFactory, query, executor.getDataset(), executor.getQuerySpec().getDataItems(), filter, null);

        return v5filter;
    }

    /**
     * The output always starts with "; ", and several contexts are wrapped as tuple(a; b). A
     * context without selection uses either a generated aggregate item reference or its raw item
     * id. A context with selection runs its nested actions and aggregates the current measure over
     * the resulting set.
     */
    protected String getContext( List<Context> contextList)
    {
        StringBuilder builder = new StringBuilder();
        builder.append( SEPARATOR  );
        if( contextList.size() > 1 )
            builder.append( "tuple(" );

        for( int i=0; i<contextList.size(); i++)
        {
            Context context = contextList.get(i);
            String itemId = context.getItemId();
            List<Action> actions = context.getSelection();

            if(i > 0)
            {
                builder.append(SEPARATOR);
            }

            // With an aggregate, the context refers to a generated item named like "_Cost__SUM",
            // built once in the primary query or through the base query. Without an aggregate, the
            // item id is used as it is.
            if( actions == null || actions.isEmpty() )
            {
                ColumnMetadata measureColumn = executor.getColumnMetadata(itemId);
                com.ibm.bi.qs.model.api.data.queryspec.generated.AggregateType aggType = context.getAggregate();
                if(aggType != null)
                {
                    V5MultiPartIdentifier ctxIdentifier = TransformationUtils.createMultiPartIdentifier( measureColumn, nodeFactory );
                    AggregateType convertedAggType = AggregateType.fromValue(aggType.toString());

                    //pass the aggregate type in context (specific for ctx) so the rank calc can use it as aggregate; the caller removes it
                    actionContext.add(ParamName.CONTEXT_AGGREGATE, convertedAggType);

                    //brackets in the item id are replaced, e.g. [Revenue].[Actual] becomes _Revenue_._Actual_ ,
                    //plus aggregate type appended to provide unique naming so that we avoid name collision during metadata resolution.
                    //Example: _Revenue_._Actual__SUM is used as data item name for [Revenue].[Actual] with SUM
                    String ctxName = generateItemName(itemId, convertedAggType);
                    if(executor.getPrimaryQuery().getDataItemByName( ctxName ) == null)
                    {
                        /*
                         * a new ctx dataItem is needed in the primary query. two cases:
                         *
                         * 1.  There is no baseQuery: buildDataItem() on the primary query.
                         *
                         * 2.  There is a baseQuery: buildDataItem() on the base query, then build
                         *     a placeholder reference to it in the primary query.
                         */
                        if( executor.getBaseQuery() == null )
                        {
                            TransformationUtils.buildDataItem(executor.getPrimaryQuery(), ctxName, convertedAggType, ctxIdentifier, nodeFactory );
                        }
                        else
                        {
                            TransformationUtils.buildDataItem(executor.getBaseQuery(), ctxName, convertedAggType, ctxIdentifier, nodeFactory );
                            V5BoundDataItemReference ref = TransformationUtils.createBoundDataItemReference(executor.getBaseQuery(), ctxName, nodeFactory, true);
                            TransformationUtils.buildDataItem( executor.getPrimaryQuery(), ctxName, null, ref, nodeFactory );

                        }

                    }
                    //use the newly created ctx dataItem in place of ctx
                    builder.append( generateItemNameReference(itemId, convertedAggType));
                }
                else
                {
                    // No aggregate on the context: the raw item id goes straight into the
                    // expression.
                    builder.append(itemId);
                }
            }
            else
            {
                // Each nested action's result becomes the next one's EXPRESSION. The first action
                // gets no expression, because contextExpression starts empty, so it works on the
                // context column's identifier.
                ColumnMetadata column = executor.getColumnMetadata( itemId );
                V5MultiPartIdentifier identifier = TransformationUtils.createMultiPartIdentifier( column, nodeFactory );

                String contextExpression = EMPTY_STRING;
                ActionFactory actionFactory = ActionFactory.getInstance();
                for (Action nestedAction : actions)
                {
                    ActionContext nestedActionContext = new ActionContext();
                    nestedActionContext.add( ParamName.IDENTIFIER, identifier);
                    if( contextExpression != null && !contextExpression.isEmpty() )
                    {
                        nestedActionContext.add( ParamName.EXPRESSION, contextExpression );
                    }

                    IActionHandler actionHandler = actionFactory.create( nestedAction, executor, nodeFactory );
                    // Nested handlers receive this handler's data item, not one for the context
                    // column.
                    contextExpression = actionHandler.execute( nestedActionContext, nestedAction, dataItem );
                }
                // Wrap in member() unless the dataset is a module
                if( !executor.getDataset().getType().equals(DataSetType.MODULE))
                {
                    // Outside module datasets, the aggregate is wrapped in member(...). The
                    // closing parenthesis is added below under the same condition.
                    builder.append( "member(" );
                }

                builder.append( "aggregate(" ).append( "currentmeasure within set " ).append( contextExpression );
                builder.append(RIGHT_PAREN_STR);
                if( !executor.getDataset().getType().equals(DataSetType.MODULE))
                {
                    ColumnMetadata hierarchy = column.getHierarchy();
                    if( hierarchy != null )
                    {
                        // For hierarchy columns, the same freshly generated quoted UUID is
                        // appended twice, followed by the hierarchy column id. Each call therefore
                        // produces distinct text.
                        String uuid = " '" + UUID.randomUUID().toString() + "'";
                        builder.append(SEPARATOR).append( uuid).append( SEPARATOR ).append( uuid ).append( SEPARATOR )
                        .append( " " ).append( hierarchy.getColumnId());
                    }
                    builder.append(")");
                }
            }
        }
        // Closes the tuple opened for several contexts.
        if( contextList.size() > 1 )
            builder.append( RIGHT_PAREN_STR );

        return builder.toString();
    }

    /**
     * Turns every bracket into an underscore and appends the aggregate. For example, "[Cost]" with
     * SUM gives "_Cost__SUM". The aggregate must not be null.
     */
    public static String generateItemName(String itemId, AggregateType convertedAggType)
    {
        String ctxName = itemId;
        ctxName = ctxName.replace("[","_");
        ctxName = ctxName.replace("]","_");
        ctxName = ctxName + "_" + convertedAggType.toString();
        return ctxName;
    }

    /**
     * Brackets the generated name for use in expressions. For example, "[Cost]" with SUM gives
     * "[_Cost__SUM]".
     */
    public static String generateItemNameReference(String name, AggregateType convertedAggType)
    {
        return String.format("[%s]", generateItemName(name, convertedAggType));
    }

    /**
     * "for report" is added only on dimensional sources. For example, "[_Sales__SUM]" ascending on
     * a relational source gives "rank(distinct [_Sales__SUM] asc )".
     */
    protected String getMetricRankExpression(String dataItemItemID, boolean isDescending, boolean isDimensional ) {
        String forReport = EMPTY_STRING;
        if( isDimensional )
            forReport = FOR_REPORT_STR;
        if(isDescending) {
            return String.format(V5_RANK_FUNCTION_DESC_FORMAT, dataItemItemID, forReport);
        }
        return String.format(V5_RANK_FUNCTION_ASC_FORMAT, dataItemItemID, forReport);
    }

    protected String getCategoricalRankExpression(String ctxDataItemID, String dataItemID, boolean isDescending, boolean isDimensional, AggregateType aggregateType) {
        String forReport = EMPTY_STRING;
        if( isDimensional )
            forReport = FOR_REPORT_STR;

        // When no aggregate type is given, the generic aggregate function is used. Otherwise the
        // type's summary function is used.
        String aggregate = "aggregate";
        if( aggregateType != null )
        {
            aggregate = TransformationUtils.getV5SummaryFunction(aggregateType);
        }

        if(isDescending) {
            return String.format(V5_RANK_FUNCTION_DIM_DESC_FORMAT, aggregate, ctxDataItemID, dataItemID, forReport);
        }
        return String.format(V5_RANK_FUNCTION_DIM_ASC_FORMAT, aggregate, ctxDataItemID, dataItemID, forReport);
    }

    /**
     * Rejects an empty child and otherwise returns "children(child)", using the action's member
     * text as it is.
     */
    protected String getChildrenExpression()
    {
        StringBuilder builder = new StringBuilder();
        String child = action.getChildren();
        if( child == null || child.isEmpty() )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Children function requires one child member." );
        }
        builder.append( "children(" ).append( child ).append( ")" );
        return builder.toString();
    }

    /**
     * Rejects an empty sibling and otherwise returns "siblings(member)".
     */
    protected String getSiblingsExpression()
    {
        StringBuilder builder = new StringBuilder();
        String sibling = action.getSiblings();
        if( sibling == null || sibling.isEmpty() )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Siblings function requires one sibling member." );
        }
        builder.append( "siblings(" ).append( sibling ).append( ")" );
        return builder.toString();
    }

    /**
     * For example, subject S with a head count of 5 gives "head(S; 5)".
     */
    protected String getHeadExpression()
    {
        StringBuilder builder = new StringBuilder();

        Integer headCount = action.getHead();
        if( headCount == null )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Head count required." );
        }
        builder.append( "head(" ).append( getSubject()).append( SEPARATOR ).append( headCount ).append( RIGHT_PAREN_STR );
        return builder.toString();
    }

    /**
     * Produces one of three shapes. A named set gives "intersect( ID; set( a; b))". A member set
     * gives "set(a; b)". Anything else gives a filter whose text ends in "ID in (a; b))", with the
     * values quoted and escaped when they are strings.
     */
    protected String getSetExpression()
    {
        List<String> selectedValues = action.getSet();
        if( selectedValues == null || selectedValues.isEmpty() )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Missing set values" );
        }

        StringBuilder builder = new StringBuilder();
        SourceCategory sourceCategory = null;
        try
        {
            // Facet-enabled columns are treated as member sets unless display values are
            // requested.
            boolean useFUN = false;
            ColumnMetadata column = executor.getColumnMetadata( identifier.getIdentifier());
            if( column != null )
            {
                sourceCategory = column.getSourceCategory();
                Action.ValueType valueType = action.getValueType();

                // A property compared by its value, not its display text, is resolved to its
                // parent column before the facet check.
                if( sourceCategory != null && sourceCategory.equals( SourceCategory.PROPERTY ) && valueType != Action.ValueType.DISPLAY )
                {
                    // Handle Properties ( i.e. multi-value )
                    String columnId = column.getParentColumn().getColumnId();
                    column = executor.getColumnMetadata( columnId );

                }
                useFUN = column.isFacetEnabled() && valueType != Action.ValueType.DISPLAY;
            }
            isMemberSet = useFUN || TransformationUtils.isMemberSet( column );
        }
        catch( QueryServiceException qse )
        {
            // If a metadata lookup throws, the values are treated as members. sourceCategory then
            // stays null, so the named-set branch is skipped.
            isMemberSet  = true;
        }

        if( SourceCategory.NAMED_SET == sourceCategory )
        {
            buildIntersectExpressionBegin(builder, selectedValues);
        }
        else
        {
            // isString stays false for member sets, so members are listed unquoted.
            boolean isString = false;
            if(isMemberSet)
            {
                builder.append( "set(" );
            }
            else
            {
                isString = buildFilterExpressionBegin(builder);
            }

            if( !isMemberSet )
            {
                builder.append( getIdentifier() ).append( " in " ).append( "(" );
            }

            boolean first = true;
            for (String value : selectedValues)
            {
                if( first )
                {
                    first = false;
                }
                else
                {
                    builder.append( SEPARATOR  );
                }
                if( isString  )
                {
                    builder.append("'");
                    builder.append( escapeStringLiteral( value ) );
                }
                else
                {
                    builder.append( value );
                }
                if( isString  )
                {
                    builder.append("'");
                }
            }
            if( !isMemberSet )
            {
                builder.append( RIGHT_PAREN_STR );
            }
            builder.append( RIGHT_PAREN_STR );
        }
        return builder.toString();
    }

    /**
     * A plain column has no root members, so it uses set(ID->all). Hierarchies use rootMembers of
     * the subject.
     */
    protected String getRootMembersExpression()
    {
        StringBuilder builder = new StringBuilder();

        // Construct the rootMembers expression for x
        ColumnMetadata column = executor.getColumnMetadata( getIdentifier() );
        SourceCategory category = column.getSourceCategory();
        String rootMembers = EMPTY_STRING;
        if( category.equals( SourceCategory.COLUMN ) )
        {
            rootMembers = "set(" + getIdentifier() + "->all)";
        }
        else
        {
            rootMembers = "rootMembers(" + getSubject() + ")";
        }

        builder.append( rootMembers );
        return builder.toString();
    }

    /**
     * A null sort returns the subject. Any order other than HIERARCHIZE returns empty text, which
     * makes applyAction return the incoming expression unchanged.
     */
    protected String getSortExpression()
    {
        StringBuilder builder = new StringBuilder();

        Sort sort = action.getSort();
        if( sort == null )
        {
            builder.append(getSubject()  );
            return builder.toString();
        }
        SortOrder order = sort.getType();
        if( order == SortOrder.HIERARCHIZE )
        {
            builder.append( "hierarchize(" ).append( getSubject() ).append( RIGHT_PAREN_STR );
        }
        return builder.toString();
    }

    /**
     * For example, ascendants a and b with subject S give "hierarchize(generate(set(a; b);
     * ascendants(currentmember(S))))".
     */
    protected String getAscendantsExpression()
    {
        List<String> ascendants = action.getAscendants();
        if( ascendants == null || ascendants.isEmpty() )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Missing ascendants values" );
        }

        StringBuilder builder = new StringBuilder();
        builder.append( "hierarchize(" );
        builder.append( "generate(" );
        builder.append( "set(" );
        builder.append( String.join( SEPARATOR, ascendants ));
        builder.append( ")" );
        builder.append( SEPARATOR );
        builder.append( "ascendants(" );
        builder.append( "currentmember(" );
        builder.append( getSubject() ).append( RIGHT_PAREN_STR ).append( RIGHT_PAREN_STR ).append( RIGHT_PAREN_STR ).append( RIGHT_PAREN_STR );
        return builder.toString();
    }
    // ===-- Others ===

    protected String getIsNullSelectionFilterExpression()
    {
        // isNull true gives "filter(op; isEmpty(input))". isNull false wraps it as
        // "not(isEmpty(input))".
        StringBuilder builder = new StringBuilder();

        Boolean isNull = action.getIsNull();
        if( isNull == null )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Boolean for isNull required." );
        }
        buildFilterExpressionBegin(builder);
        boolean isNot = !isNull;
        if( isNot )
        {
            builder.append( "not(" );
        }
        builder.append( "isEmpty(" ).append( getFilterInput() ).append( ")" );
        if( isNot )
        {
            builder.append( ")" );
        }
        buildFilterExpressionEnd(builder);
        return builder.toString();
    }

    protected String getBetweenSelectionFilterExpression()
    {
        // Both bounds are required. String bounds are quoted and escaped, for example "S between
        // 'a' and 'z'", while numbers are added as they are. The subject is compared, not the
        // filter input.
        StringBuilder builder = new StringBuilder();

        Between between = action.getBetween();
        if( between == null || between.getFrom() == null || between.getTo() == null )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "From and to values for between required." );
        }
        boolean isString = buildFilterExpressionBegin(builder);
        builder.append( getSubject() ).append( " between " );
        if( isString  )
        {
            builder.append("'");
        }
        if( isString  )
        {
            builder.append( escapeStringLiteral( String.valueOf( between.getFrom() ) ) );
            builder.append("' and '");
            builder.append( escapeStringLiteral( String.valueOf( between.getTo() ) ) );
        }
        else
        {
            builder.append( between.getFrom() );
            builder.append(" and ");
            builder.append( between.getTo() );
        }
        if( isString  )
        {
            builder.append("'");
        }
        buildFilterExpressionEnd(builder);
        return builder.toString();
    }


    protected String getContainsSelectionFilterExpression()
    {
        // Case is ignored by lowering both sides, for example "lower(caption(X)) contains
        // lower('ab')".
        StringBuilder builder = new StringBuilder();

        String containsString = action.getContainsignorecase();
        if( containsString == null || containsString.isEmpty() )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "String for containsignorecase required." );
        }
        buildFilterExpressionBegin(builder);
        builder.append( "lower(" ).append( getFilterInput() ).append( ") contains lower('" ).append( escapeStringLiteral( containsString ) ).append( "')" );
        buildFilterExpressionEnd(builder);
        return builder.toString();
    }

    protected String getSelectionFilterExpression()
    {
        // The quoting decided from the column is passed down to every leaf of the filter tree.
        FilterExpression filter = action.getFilter();
        StringBuilder builder = new StringBuilder();
        boolean isString = buildFilterExpressionBegin(builder);
        builder.append( getAssembledFilterExpression(filter, isString) );
        buildFilterExpressionEnd(builder);
        return builder.toString();
    }

    /*
     * Assemble returned expression from Norbevia filter expression for Cube
     */
    protected String getAssembledFilterExpression(FilterExpression filter, boolean isString)
    {
        // The children of And and Or are joined flat with " and " or " or ". Only Not adds
        // parentheses, so nested groups rely on the expression language's precedence.
        StringBuilder builder = new StringBuilder();
        if( filter instanceof com.ibm.bi.qs.model.api.data.common.generated.DataFilter )
        {
            getFilterExpression(  builder, (com.ibm.bi.qs.model.api.data.common.generated.DataFilter)filter, isString );
        }

        if( filter instanceof com.ibm.bi.qs.model.api.data.common.generated.NotFilter )
        {
            builder.append( "not(" );
            FilterExpression subFilter = ((com.ibm.bi.qs.model.api.data.common.generated.NotFilter)filter).getNot();
            builder.append( getAssembledFilterExpression(subFilter, isString) );
            builder.append(")");
        }

        if( filter instanceof com.ibm.bi.qs.model.api.data.common.generated.AndFilter )
        {
            List<com.ibm.bi.qs.model.api.data.common.generated.FilterExpression> filters =
                    ((com.ibm.bi.qs.model.api.data.common.generated.AndFilter)filter).getAnd();
            for( int idx=0; idx<filters.size(); idx++)
            {
                String expression = getAssembledFilterExpression( filters.get( idx ), isString );
                if(idx > 0)
                {
                    builder.append( " and " );
                }
                builder.append( expression );
            }
        }
        if( filter instanceof com.ibm.bi.qs.model.api.data.common.generated.OrFilter )
        {
            List<com.ibm.bi.qs.model.api.data.common.generated.FilterExpression> filters =
                    ((com.ibm.bi.qs.model.api.data.common.generated.OrFilter)filter).getOr();
            for( int idx=0; idx<filters.size(); idx++)
            {
                String expression = getAssembledFilterExpression( filters.get( idx ), isString );
                if(idx > 0)
                {
                    builder.append( " or " );
                }
                builder.append( expression );
            }
        }

        return builder.toString();
    }

    /**
     * Each data filter must hold exactly one value. That value is escaped once and reused by every
     * string-form operator.
     */
    private void getFilterExpression( StringBuilder builder, DataFilter filter, boolean isString )
    {
        FilterOperator operator = filter.getOperator();
        List<String> values = filter.getValues();
        if(values.size() != 1)
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Search condition only supports one value." );
        }
        boolean ignoreCase = filter.getIgnoreCase();
        String filterInput = getFilterInput();
        String literal = escapeStringLiteral( values.get( 0 ) );
        // CONTAINSIGNORECASE, and CONTAINS with ignoreCase, both lower both sides. For example,
        // value O'Neil gives "lower(X) contains lower('O''Neil')".
        if( operator.equals( FilterOperator.CONTAINSIGNORECASE ) || (operator.equals( FilterOperator.CONTAINS ) && ignoreCase ))
        {
            builder.append( "lower(" ).append( filterInput )
            .append( ") contains lower('" ).append( literal ).append( "')" );
        }
        else if( operator.equals( FilterOperator.CONTAINS ) && !ignoreCase )
        {
            builder.append( filterInput ).append( " contains '" ).append( literal ).append( "'" );
        }

        else if( operator.equals( FilterOperator.BEGINSWITH ))
        {
            if( ignoreCase )
            {
                builder.append( "lower(" ).append( filterInput )
                .append( ") starts with lower('" ).append( literal ).append( "')" );
            }
            else
            {
                builder.append( filterInput ).append( " starts with '" ).append( literal ).append( "'" );
            }
        }

        else if( operator.equals( FilterOperator.ENDSWITH ))
        {
            if( ignoreCase )
            {
                builder.append( "lower(" ).append( filterInput )
                .append( ") ends with lower('" ).append( literal ).append( "')" );
            }
            else
            {
                builder.append( filterInput ).append( " ends with '" ).append( literal ).append( "'" );
            }
        }
        else if( operator.equals( FilterOperator.IN ))
        {
            // Case-insensitive in lists are used only for string values. Numeric values are
            // written unquoted and unescaped, for example "X in (42)".
            if( isString && ignoreCase  )
            {
                builder.append( "lower(" ).append( filterInput ).append( ") in (lower('" ).append( literal ).append( "'))" );
            }
            else
            {
                builder.append( filterInput ).append( " in (" );
                if( isString  )
                {
                    builder.append("'");
                    builder.append( literal );
                    builder.append("'");
                }
                else
                {
                    builder.append( values.get( 0 ) );
                }
                builder.append(")");
            }
        }
        else if( operator.equals( FilterOperator.NOTIN ))
        {
            if( isString && ignoreCase  )
            {
                builder.append( "lower(" ).append( filterInput ).append( ") not in (lower('" ).append( literal ).append( "'))" );
            }
            else
            {
                builder.append( filterInput ).append( " not in (" );
                if( isString  )
                {
                    builder.append("'");
                    builder.append( literal );
                    builder.append("'");
                }
                else
                {
                    builder.append( values.get( 0 ) );
                }
                builder.append(")");
            }
        }
        else
        {
            // Operators other than contains, begins, ends, in and not in are rejected.
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "Invalid seach condition filter." );
        }
    }

    /**
     * Compares the identifier with one value. For example, " > " with 100 on a numeric column
     * gives "filter(op; ID > 100)", while string values are quoted and escaped.
     */
    protected String getComparisonSelectionFilterExpression(String operator, String value)
    {
        StringBuilder builder = new StringBuilder();
        if( value == null || value.isEmpty() )
        {
            throw new QueryServiceException( QueryServiceMessageKeys.INTERNAL_ERROR, "String for comparison required." );
        }
        boolean isString = buildFilterExpressionBegin(builder);
        builder.append( identifier.getIdentifier() ).append( operator );
        if( isString  )
        {
            builder.append("'");
            builder.append( escapeStringLiteral( value ) );
            builder.append("'");
        }
        else
        {
            builder.append( value );
        }
        buildFilterExpressionEnd(builder);
        return builder.toString();
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted literal, for example O'Neil becomes
     * O''Neil. A null value is returned as null.
     */
    private static String escapeStringLiteral( String value )
    {
        return value == null ? null : value.replace( "'", "''" );
    }

    /**
     * For example, identifier N with values a and b gives "intersect( N; set( a; b))".
     */
    private void buildIntersectExpressionBegin( StringBuilder builder, List<String> selectedValues  )
    {
        String filterIdentifier = identifier.getIdentifier();
        builder.append( "intersect( ").append( filterIdentifier ).append( SEPARATOR )
        .append( "set( " );
        boolean first = true;
        for (String value : selectedValues)
        {
            if( first )
            {
                first = false;
            }
            else
            {
                builder.append( SEPARATOR  );
            }
            builder.append(value);
        }
        builder.append( RIGHT_PAREN_STR );
        builder.append( RIGHT_PAREN_STR );
    }

    /**
     * Appends "filter(operand; " and returns whether values must be quoted. It also sets
     * isMemberSet for member columns. The caller must close the filter with
     * buildFilterExpressionEnd.
     */
    private boolean buildFilterExpressionBegin( StringBuilder builder )
    {
        boolean isString = false;

        ColumnMetadata column = executor.getColumnMetadata( identifier.getIdentifier() );
        SourceCategory sourceCategory = column.getSourceCategory();
        DataFilter.ValueType valueType = null;
        String filterOperand;
        FilterExpression filter = action.getFilter();
        if( filter instanceof com.ibm.bi.qs.model.api.data.common.generated.DataFilter )
        {
            valueType = ((com.ibm.bi.qs.model.api.data.common.generated.DataFilter)filter).getValueType();
        }

        if( TransformationUtils.isMemberSet( column ) )
        {
            isMemberSet = true;
        }

        // KeepActionHandler with a chained expression filters that expression. Properties filter
        // their parent column and are quoted for string, date, time and datetime types.
        if( expression != null &&  this instanceof KeepActionHandler)
        {
            filterOperand = expression;
        }
        else if( sourceCategory != null && sourceCategory.equals( SourceCategory.PROPERTY ) )
        {
            // Handle Properties ( i.e. multi-value )
            DataType dataType = column.getDataType();
            if( DataType.STRING.equals( dataType ) || DataType.DATE.equals( dataType )
                            || DataType.TIME.equals( dataType ) || DataType.DATETIME.equals( dataType ) )
            {
                isString = true;
            }
            filterOperand = column.getParentColumn().getColumnId();
        }
        else
        {
            // For other columns, values are quoted only when the column is a member set and the
            // filter asks for display values.
            isString = TransformationUtils.isMemberSet( column ) && valueType == DataFilter.ValueType.DISPLAY;
            filterOperand = column.getColumnId();
        }
        builder.append("filter(").append( filterOperand ).append( SEPARATOR );
        return isString;
    }

    /**
     * Closes the filter( opened by buildFilterExpressionBegin.
     */
    private void buildFilterExpressionEnd( StringBuilder builder )
    {
        builder.append( RIGHT_PAREN_STR );
    }

    // ===-- End of Others ===

    @Override
    public boolean hasAdditionalCalculations()
    {
        // True when at least one rank item was recorded, which happens only when rank was
        // requested.
        return !rankCalcIdentifiers.isEmpty();
    }

    @Override
    public List<String> getRankCalcIdentifiers()
    {
        // The live list is returned, so the caller sees any names added later.
        return rankCalcIdentifiers;
    }

    /**
     * The raw identifier is compared when the column is not a member set and it is either a
     * property or part of a chain. Otherwise caption(ID) is used, for example caption([x]) for a
     * plain member column.
     */
    private String getFilterInput()
    {
        boolean members = TransformationUtils.isMemberSet( executor.getColumnMetadata( identifier.getIdentifier() ) );
        return !members && (isProperty || expression != null) ? getIdentifier() : "caption(" + getIdentifier() + ")" ;
    }

        /**
         * Determines whether or not topcount or bottomcount on relational query should use the new relational enhanced implementation
         * @param aType
         * @param aExecutor
         */
    public static boolean useNewRelationalTopBottomCount(Type aType, DataExecutor aExecutor) {
        // All of these must hold: the type is TOPCOUNT or BOTTOMCOUNT, the spec is not MINMAX, the
        // feature flag is on, the source is not dimensional, and DMR was not triggered. Percent
        // types therefore always take the older path.
        return  (aType == Type.TOPCOUNT || aType == Type.BOTTOMCOUNT) && (aExecutor.getQuerySpec().getType() != QuerySpec.Type.MINMAX) && aExecutor.isNewRelTopBottomCountEnabled && !aExecutor.isDimensional() && !aExecutor.isDMRTriggeredForRelational();
    }
}
