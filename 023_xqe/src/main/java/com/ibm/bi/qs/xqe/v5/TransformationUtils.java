package com.ibm.bi.qs.xqe.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5PropertyExpression;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5RoleValueFunction;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp_new2.parser.ParseException;
import com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode;
import com.norbevia.xqe.ast.v5Exp_new2.parser.TokenMgrError;
import com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserUtil;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.types.StringType;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.AggregateType;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.SortOrder;
import com.ibm.bi.qs.model.api.data.queryspec.generated.Action;
import com.ibm.bi.qs.model.api.data.queryspec.generated.DataItem;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QueryHints;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QuerySpec;
import com.ibm.bi.qs.model.api.data.queryspec.generated.TopBottom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers that build and inspect V5 query trees from the query service model; the class has
 * no instance state.
 */
public abstract class TransformationUtils
{
    /**
     * Constants
     */
    public static final String PROP_CHILD_INDEX_PROCESSED = "indexProcessedChildNode";
    public static final String PROP_CHILD_INDEX           = "childIndex";
    public static final String QUERY_NAME_DEFAULT_VALUE   = "query";

    ////////////////////////////////////////////////////////
    // Methods to manipulate V5Selections, V5Sources etc.//
    ///////////////////////////////////////////////////////

    /**
     * Finds a V5DataItem given the name of that data Item.
     * @param v5Query - V5Query Node
     * @param name - The name of the dataItem to be found
     * @return If the V5Query has a dataItem with the given name and the given expression,
     * return SAME_EXPRESSION. If the V5Query does not have a dataItem with the given name,
     * return NOT_FOUND. 
     * If the V5Query has a dataItem with the given name but the provided expression doesn't
     * match the expression of the found dataItem, return DIFFERENT_EXPRESSION.
     */
    public static FoundV5DataItem findV5DataItem(final IXQEQueryNode v5Query, final String name, final IXQEQueryNode expression)
    {
        // Get the V5Selection of the v5Query Node
        IXQEQueryNode[] v5Selections = v5Query.getChildrenOfTypeOrdered(V5NodeTypeEnum.SELECTION);
        // Only the first selection child is searched; a query built by buildV5QueryNode has
        // exactly one.
        V5Selection v5Selection = (V5Selection) v5Selections[0];

        // Find if there is a dataItem with the given name
        // and compare its expression with the given one
        for (IXQEQueryNode currChild : v5Selection.getChildren())
        {
            if (V5NodeTypeEnum.DATAITEM == currChild.getType())
            {
                V5DataItem currDataItem = (V5DataItem)currChild;
                if (name.equals(currDataItem.getNameProperty()))
                {
                    // The comparison is against the item's first child, so an item without
                    // children would fail here; callers rely on data items always having an
                    // expression child.
                    if (!expression.isSameExpression(currDataItem.getChild(0), true))
                    {
                        /*
                         * There is already another V5DataItem in v5Query with the same name
                         * but different V5Expression
                         */                  
                            return FoundV5DataItem.DIFFERENT_EXPRESSION;
                    }
                    else
                    {
                        return FoundV5DataItem.SAME_EXPRESSION;
                    }
                }
            }
        }
        return FoundV5DataItem.NOT_FOUND;
    }
    
    /**
     * Adds a data item from a v5Expression, if the dataItem already exists, return it
     * @param v5Query - V5Query Node
     * @param name - The name of the dataItem to be added
     * @param expression - The expression of the dataItem
     * @return The newly created V5DataItem node if no v5DataItem with the same name exists,
     * otherwise, return the dataItem with the same name.
     */
    public static V5DataItem buildDataItem(final IXQEQueryNode v5Query, final String name, final AggregateType aggType, IXQEQueryNode expression, final XQENodeFactory nodeFactory)
    {     
        // Get the V5Selection of the v5Query Node
        IXQEQueryNode[] v5Selections = v5Query.getChildrenOfTypeOrdered(V5NodeTypeEnum.SELECTION);
        // Only the first selection child is used, both for the search and for adding the new item
        // below.
        V5Selection v5Selection = (V5Selection) v5Selections[0];

        // Find if there is a dataItem with the given name.
        // If yes, return the dataItem, otherwise, generate the dataItem with given name
        for (IXQEQueryNode currChild : v5Selection.getChildren())
        {
            if (V5NodeTypeEnum.DATAITEM == currChild.getType())
            {
                V5DataItem currDataItem = (V5DataItem)currChild;
                if (name.equals(currDataItem.getNameProperty()))
                {
                    boolean differentExpression = false;
                    // Four cases decide whether an existing item of the same name conflicts: the
                    // expression may match the item's direct child or that child's first child, so
                    // an expression wrapped by the item and a bare one of the same type both count
                    // as the same.
                    if ((expression.getType() == currDataItem.getChild(0).getType())
                            && ! expression.isSameExpression(currDataItem.getChild(0), true))
                    {
                        // Found a data item with the same name whose child is
                        // the same type but is not the same expression
                        differentExpression = true;
                    }
                    else if ((currDataItem.getChild(0).getNumberChildren() > 0) && 
                             (expression.getType() == currDataItem.getChild(0).getChild(0).getType())
                             && ! expression.isSameExpression(currDataItem.getChild(0).getChild(0), true))
                    {
                        // The expression node matches the type of the first child of the child,
                        // but the first child of the child is not the same expression
                        differentExpression = true;
                    }
                    else if ((expression.getType() != currDataItem.getChild(0).getType())
                                 && (currDataItem.getChild(0).getNumberChildren() == 0) )
                    {
                        // The expression node does not match the data item's node
                        // and the data item's node has no children to match
                        differentExpression = true;
                    }
                    else if ((expression.getType() != currDataItem.getChild(0).getType())
                                 && (currDataItem.getChild(0).getNumberChildren() > 0) 
                                 && (expression.getType() != currDataItem.getChild(0).getChild(0).getType()))
                    {
                        // The expression node does not match the data item's node
                        // and the data item's first child does not match, either
                        differentExpression = true;                                                    
                    }
                    // if we have a different expression, throw an exception
                    // otherwise, we return, assuming things are the same
                    if (differentExpression)
                    {
                        // A name may only be reused for an equivalent expression; any mismatch
                        // aborts the whole transformation rather than silently renaming.
                        throw new QueryServiceException(QueryServiceMessageKeys.INTERNAL_ERROR, "Adding duplicate the data item name with different expression.");
                    }
                    else
                    {
                        // Returning the existing node keeps calls idempotent: building the same
                        // name and expression twice yields one data item in the selection.
                        return currDataItem;
                    }
                }
            }
        }
        
        // At this point, there was no data item with the same name
        // build the data item with the supplied expression or aggregate type.
        V5DataItem v5DataItem = (V5DataItem) nodeFactory.createNode(V5NodeTypeEnum.DATAITEM, v5Query);

        // Set the aggregate type, if specified.
        if (AggregateType.DEFAULT != aggType)
        {
            v5DataItem.setStringPropertyValue("aggregate", getV5DataItemAggregate(aggType));                
        }
        
        // set the detail property of V5DataItem as "automatic"
        v5DataItem.setStringPropertyValue("detail", "automatic");
        
        // set the name property of V5DataItem
        v5DataItem.setStringPropertyValue("name", name);

        // Set the dataItem reference to true since any dataItem initially is probably referenced.
        v5DataItem.setIsReferenced();
        
        // set the order property of V5DataItem as "none"
        v5DataItem.setStringPropertyValue("sort", "none");
        
        // add child expression node into v5DataItem
        if ((expression != null) && (expression.getType() != V5NodeTypeEnum.EXPRESSION))
        {            
            V5Expression v5Expression = (V5Expression)nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
            v5DataItem.addChild(v5Expression);
            v5Expression.addChild(expression);
        }
        else if (expression != null)
        {
            v5DataItem.addChild(expression);
        }
         
        // add the V5DataItem into V5Selection
        v5Selection.addChild(v5DataItem); 

        return v5DataItem;     
    } 
    
    /**
     * Utility method to convert the Sort Order into XQ string constants.
     */
    public static String getV5DataItemOrder(SortOrder sortOrder) 
    {
        // Custom sort order has no direct string form and is treated as unsorted.
        if ((sortOrder == SortOrder.NONE) || (sortOrder == SortOrder.CUSTOM))
        {
            return "none";
        }
        else if (sortOrder == SortOrder.ASC)
        {
            return "ascending";
        }
        else
        {
            // Every other value, including null, maps to descending.
            return "descending";
        }
    }
    
    /**
     * To get the SortOrder from V5DataItem's string
     * @param v5DataItem
     * @return
     */
    public static SortOrder getSortOrderFromV5DataItem(V5DataItem v5DataItem)
    {
        // Only ascending and descending are recognised; "none", any other value, a missing
        // property or a null item give null.
        if (v5DataItem != null && v5DataItem.getPropertyValue("sort") != null)
        {
            switch((String)v5DataItem.getPropertyValue("sort"))
            {
                case "ascending":
                    return SortOrder.ASC;
                case "descending":
                    return SortOrder.DESC;
            }
        }
        return null;
    }
    
    
    /**
     * Utility method to convert the AggregateType (used in QSM) into 
     * an XQ aggregate type string constant
     */
    public static String getV5DataItemAggregate(AggregateType aggType) 
    {
        // Null maps to no aggregation, while DEFAULT and unlisted values map to "automatic".
        if (aggType == null)
        {
            return "none";
        }
        switch (aggType)
        {
            case SUM:
                return "total";
            case COUNT:
                return "count";
            case COUNTDISTINCT:
                return "countDistinct";
            case AVG:
                return "average";
            case MIN:
                return "minimum";
            case MAX:
                return "maximum";
            case MEDIAN:
                return "median";
            case STDDEV:
                return "standardDeviation";
            case VARIANCE:
                return "variance";
            case NONE:
                return "none";
            case CALCULATED:
                return "calculated";
            case DEFAULT:
            default:
                return "automatic";
        }
    }
    
    /**
     * Utility method to convert the AggregateType (used in QSM) into 
     * an XQ summary function string constant
     */
    public static String getV5SummaryFunction(AggregateType aggType) 
    {
        // Null, DEFAULT and unlisted values fall back to the generic "aggregate" function.
        if (aggType == null)
        {
            return "aggregate";
        }
        switch (aggType)
        {
            case SUM:
                return "total";
            case COUNT:
                return "count";
            // Distinct count has no summary function of its own and uses plain count.
            case COUNTDISTINCT:
                return "count";
            case AVG:
                return "average";
            case MIN:
                return "minimum";
            case MAX:
                return "maximum";
            case MEDIAN:
                return "median";
            case STDDEV:
                return "standard-deviation";
            case VARIANCE:
                return "variance";
            case DEFAULT:
            default:
                return "aggregate";
        }
    }
    
    /**
     * Utility method to convert the query spec AggregateType into the V5 summary function type
     */
    public static int getV5SummaryFunctionType(com.ibm.bi.qs.model.api.data.queryspec.generated.AggregateType aggType) 
    {
        // Null and unlisted types give 0. Count and distinct count share the same value.
        if (aggType == null)
        {
            return 0;
        }
        
        switch (aggType)
        {
            case SUM:
                return 9;
            case COUNT:
                return 2;
            case COUNTDISTINCT:
                return 2;
            case AVG:
                return 1;
            case MIN:
                return 6;
            case MAX:
                return 4;
            case MEDIAN:
                return 5;
            case STDDEV:
                return 7;
            case VARIANCE:
                return 10;
            default:
                return 0;
        }
    }
    
    
    /**
     * Removes the children of a node whose index is lower than the given position,
     * assuming an ordering on the child nodes.
     * @param aNode IXQEQueryNode whose children will be removed.
     * @param position Index of the first child that is kept.
     */
    public static void removeAllChildNodesBefore(IXQEQueryNode aNode, int position)
    {
        // Assumes that the children are ordered by their index
        List<IXQEQueryNode> nodesToRemove = new ArrayList<IXQEQueryNode>();
        
        // Children are collected first and detached afterwards, because detaching while indexing
        // would shift later children down and skip every other one. A position beyond the child
        // count depends on what getChild returns there.
        for (int j = 0; j < position; j++)
        {
            nodesToRemove.add(aNode.getChild(j));
        }
        
        // iterate over all of those nodes, and remove them from their
        // containing parent nodes
        for (IXQEQueryNode childNode : nodesToRemove)
        {
            childNode.detach();
        }
    }

    /////////////////////////////////////////////
    // Methods for creating Query Nodes from API// 
    /////////////////////////////////////////////
    
    /**
     * Creates a new V5BoundModelIdentifier.
     * @param metadata IMetadata
     * @param nodeFactory XQENodeFactory
     * @return V5BoundModelIdentifier
     */
    public static V5BoundModelIdentifier createBoundModelIdentifier(final IMetadata metadata,
                                                                    final XQENodeFactory nodeFactory)
    {
        V5BoundModelIdentifier newNode = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        newNode.setIdentifier(metadata.getID());
        newNode.setMetadata(metadata);
        return newNode;
    }
    
    /**
     * Wraps the column id in a multi-part identifier node; no metadata is attached.
     */
    public static V5MultiPartIdentifier createMultiPartIdentifier(ColumnMetadata column, final XQENodeFactory nodeFactory)
    {
        V5MultiPartIdentifier identifier = (V5MultiPartIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);
        identifier.setIdentifier(column.getColumnId());
        return identifier;
    }
    
    /**
     * Creates a data item with a member expression that aggregates the members
     * of the given column for a dimensional model source.
     *   
     * @param query
     * @param column
     * @param name
     * @param nodeFactory
     * @return The name of the generated dataItem
     */
    public static String createMembersAggregateNEW(V5Query query, final ColumnMetadata column, String name, List<DataItem> dataItems, DataSet dataset, final XQENodeFactory nodeFactory)
    {
        //Generate the expression for MUN for Dimensional Model
        StringBuilder expression = null;
        boolean descendants = false;
        
        // Descendants are only considered when the hierarchy is projected; otherwise the
        // expression counts over the named set.
        boolean hierarchyProjected = hierarchyProjected(column, dataItems, dataset);
        if( hierarchyProjected )
        {
            descendants = generateDescendantsNEW(column, dataItems, dataset);
        }
        
        expression = new StringBuilder("member ( ");
        // Three shapes of member expression: a count over descendants of the current member when a
        // higher level of the same hierarchy is projected, a count over the named set when the
        // hierarchy is not projected at all, and the constant 1 when the hierarchy is projected
        // but no descendants are needed.
        if( descendants )
        {
            expression.append("count ( 1 within set descendants(currentmember(hierarchy(");
            expression.append(column.getHierarchy().getColumnId());
            expression.append(")); ");
            expression.append(column.getColumnId());
            expression.append("))");
        }
        else if( ! hierarchyProjected  )
        {
            expression.append("count ( 1 within set ");
            // The name is bracketed as an identifier, so any square brackets inside it are escaped
            // first.
            expression.append("["+UniqueNameParser.escapeSquareBrackets(name)+"]");
            expression.append(")");
        }
        else
        {
            expression.append("1");            
        }
        
        // Both the caption and unique-name arguments use the last part of the column id, with
        // right square brackets escaped so the quoted literal stays well formed.
        expression.append(
            // Append MUN escaped identifier
            ";" +
            " '"+UniqueNameParser.parseLastIdentifierWithEscapedRightSquareBracket(column.getColumnId())+"';" +
            " '"+UniqueNameParser.parseLastIdentifierWithEscapedRightSquareBracket(column.getColumnId())+"')");
            
        V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
        v5Expression.setExpression(expression.toString());
              
        // The suffix keeps this generated item from colliding with the user-visible item called
        // name; buildDataItem throws if the same suffixed name is reused with a different
        // expression.
        String dataItemName = name+"_OLAPAGG";
       
        TransformationUtils.buildDataItem(query, dataItemName, null, v5Expression, nodeFactory);
        
        return dataItemName;
    }    
    
    
    //*****************************************************************
    //BEGIN: MUN for Dimensional Model Source: Helper Methods
    //*****************************************************************
    /**
     * Get the lowest projected level in the hierarchy that to create a getMembersAggregate expression,
     * given a set of data items.
     * @param hierarchy Column hierarchy.
     * @param dimensions List of dimensions
     * @param dataset QueryModel dataset.
     * @return The lowest level of the set, or null if none are found.
     */
    public static ColumnMetadata getLowestProjectedLevel(final ColumnMetadata hierarchy
                                                                       , final List<DataItem> dimensions
                                                                       , final DataSet dataset)
    {
        List<ColumnMetadata> levels = hierarchy.getChildColumns();
        ColumnMetadata lowestLevel = null;
        
        for (DataItem dim : dimensions)
        {
            // Data items that carry an aggregate are measures, not dimensions, and are ignored.
            if (dim.getAggregate() != null)
            {
                continue;  // Skip DataItems with aggregates.                
            }
            
            ColumnMetadata queryColumn = FilterGenerator.findMetadata(dataset, dim.getItemId());

            // we only care about dimensions that belong to a hierarchy
            if (queryColumn == null || !hierarchy.equals(queryColumn.getHierarchy()))
            {
                continue;
            }

            ColumnMetadata level = queryColumn;            
            ColumnMetadata.SourceCategory queryColumnSourceCategory = queryColumn.getSourceCategory();
            // A property is not a level itself, so its parent level is used for ranking. If only
            // properties of that level are projected and not the level, that level is returned at
            // once.
            if( queryColumnSourceCategory != null &&queryColumnSourceCategory.equals(ColumnMetadata.SourceCategory.PROPERTY) )
            {
                level = queryColumn.getParentColumn();
                //Simple scenario: When only Level Properties are Projected not Levels
                if( ! projectsColumn(level, dimensions, dataset) )
                {
                    return level;
                }
            }
            // Projecting the hierarchy column itself wins over any level.
            if (level.equals(hierarchy))
            {
                return level;
            }

            // Levels are ordered top to bottom in the hierarchy's child list, so a higher index
            // means a lower level. A level missing from the list has index -1 and never replaces
            // an earlier one.
            if (lowestLevel == null || levels.indexOf(level) > levels.indexOf(lowestLevel))
            {
                lowestLevel = level;
            }
        }
        return lowestLevel;
    }

    private static boolean projectsColumn(final ColumnMetadata parent, final List<DataItem> dimensions, final DataSet dataset)
    {
        for( DataItem dim : dimensions )
        {
            if (dim.getAggregate() != null)
            {
                continue;   // Skip aggregates
            }
            ColumnMetadata queryColumn = FilterGenerator.findMetadata(dataset, dim.getItemId());
            if( parent.equals(queryColumn) )
            {
                return true;
            }
        }
        return false;
    }
    
    private static boolean hierarchyProjected(final ColumnMetadata column, final List<DataItem> dimensions, final DataSet dataset)
    {       
        ColumnMetadata hierarchy = column.getHierarchy();
        boolean isProjected = false;
        if( hierarchy == null)
        {
            return isProjected;
        }
        
        for( DataItem dim : dimensions )
        {
            if (dim.getAggregate() != null)
            {
                continue;  
            }
            
            // Every non-aggregate data item (or each of its nested items) is checked
            if( dim.getNest().isEmpty() )
            {               
                if( isHierarchyProjected( hierarchy, dataset, dim.getItemId() ) )
                {
                    return true;
                }
            }
            else
            {
                List<String> nestDataItems = dim.getNest();
                for (Iterator<String> iterator = nestDataItems.iterator(); iterator.hasNext();)
                {
                    String dataItemId = iterator.next();
                    if( isHierarchyProjected( hierarchy, dataset, dataItemId ) )
                    {
                        return true;
                    }
                }
            }
        }
        return isProjected;        
    }

    private static boolean isHierarchyProjected(final ColumnMetadata hierarchy, final DataSet dataset,
            String dataItemId)
    {
        ColumnMetadata queryColumn = FilterGenerator.findMetadata(dataset, dataItemId);
        if( queryColumn == null )
        {
            return false;
        }
        ColumnMetadata queryColumnHierarchy = queryColumn.getHierarchy();
        if( hierarchy.equals(queryColumnHierarchy) )
        {
            //if hierarchy of Level Property is projected, return true;
            return true;
        }
        return false;
    }
    
    /**
     * Returns true when some other projected column of the same hierarchy sits on a higher level
     * than the member column, meaning the member must be counted among descendants of that
     * projected member.
     */
    private static boolean generateDescendantsNEW(final ColumnMetadata column, List<DataItem> dimensions, DataSet dataset)
    {              
        ColumnMetadata hierarchy;
        //Find the parent column and its children
        ColumnMetadata memberColumn = column;        
        
        ColumnMetadata.SourceCategory sourceCategory = column.getSourceCategory();
        // A property column stands for its parent level member.
        if( sourceCategory != null && sourceCategory.equals(ColumnMetadata.SourceCategory.PROPERTY) )
        {
            memberColumn = column.getParentColumn();
        }
        
        ColumnMetadata.SourceCategory memberSourceCategory = column.getSourceCategory();
        // Hierarchy-level and parent-child columns never produce a descendants expression.
        if( memberSourceCategory != null && (memberSourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_LEVEL) ||
                                       memberSourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_PARENT_CHILD) ))
        {
            return false;
        }
        
        // The hierarchy is taken as the parent of the member column, and its child list gives
        // level order.
        hierarchy = memberColumn.getParentColumn();
        List<ColumnMetadata> levels = hierarchy.getChildColumns();
        //Find the hierarchy info from the list of data items.
        for( DataItem dim : dimensions)
        {
            if (dim.getAggregate() != null)
            {
                continue;  // Skip DataItems with aggregates.                
            }
            
            //DataItems without nest property are checked directly.
            if( dim.getNest().isEmpty() )
            {                
                if( isDesendantsGenerated(dataset, dim.getItemId(), column, hierarchy, levels, memberColumn) )
                {
                    return true;
                }
            }
            else
            {
                List<String> nestDataItems = dim.getNest();
                for (Iterator<String> iterator = nestDataItems.iterator(); iterator.hasNext();)
                {
                    String dataItemId = iterator.next();
                    if( isDesendantsGenerated(dataset, dataItemId, column, hierarchy, levels, memberColumn))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isDesendantsGenerated(DataSet dataset, String itemId, ColumnMetadata column,
                                                 ColumnMetadata hierarchy,
                                                 List<ColumnMetadata> levels, ColumnMetadata memberColumn)
    {
        ColumnMetadata queryColumn;
        queryColumn = FilterGenerator.findMetadata(dataset, itemId);
        // The column itself does not count, nor does an item without metadata.
        if( ! column.equals(queryColumn) && queryColumn != null )
        {
            ColumnMetadata q_memberColumn = queryColumn;
            
            ColumnMetadata.SourceCategory queryColumnSourceCategory = queryColumn.getSourceCategory();
            // A projected property is ranked by its parent level.
            if( queryColumnSourceCategory != null && queryColumnSourceCategory.equals(ColumnMetadata.SourceCategory.PROPERTY) )
            {
                q_memberColumn = queryColumn.getParentColumn();
            }
            
            ColumnMetadata q_hierarchy = q_memberColumn.getParentColumn();
            if( hierarchy.equals(q_hierarchy) ) //Same Hierarchy
            {
                // A lower index means a higher level. A column absent from the list has index -1
                // and therefore counts as higher than any listed member column.
                if( levels.indexOf(q_memberColumn) < levels.indexOf(memberColumn) )
                {
                    //The projected column is on a higher level than the member column
                    return true;
                }
            }
        }     
        return false;
    }
    //*****************************************************************
    //END: MUN for Dimensional Model Source: Helper Methods
    //***************************************************************** 
    
    /**
     * Build a new V5Query node
     * @param nodeFactory
     * @param name - query name
     * @param sourceQuery - if not null, the new created V5Query node
     * references the given source query
     * @return new created V5Query node
     */
    public static V5Query buildV5QueryNode(final XQENodeFactory nodeFactory, String name, V5Query sourceQuery, Boolean isModule, QueryHints hints)
    {
        V5Query v5Query  = (V5Query) nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        v5Query.setStringPropertyValue("name", (name != null) ? name : QUERY_NAME_DEFAULT_VALUE);
        // Every query built here is marked as a dashboard query and starts with the all-rows
        // execution optimization.
        v5Query.setPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName(), "true");
        
        v5Query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), Governors.ExecutionOptimization.ALLROWS.toString());
        //setting hint values at top-level query
        if (hints != null)
        {
            Map<String, Object> ap = hints.getAdditionalProperties();
            // Only a FIRSTROW value, matched case-insensitively, overrides the all-rows default;
            // any other value is ignored.
            String v = (String) ap.get(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName());
            // Process only FIRSTROW value. 
            if (v != null)
            {
                if (Governors.ExecutionOptimization.FIRSTROW.toString().equalsIgnoreCase(v))
                    v5Query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), Governors.ExecutionOptimization.FIRSTROW.toString());
            }
            String dataCacheExpiry = (String) ap.get(V5Query.QueryHint.DATA_CACHE_EXPIRY.getPropertyName());
            String dataCacheUsePolicy = (String) ap.get(V5Query.QueryHint.DATA_CACHE_USE_POLICY.getPropertyName());
            // Explicit data-cache controls take precedence: the local cache hint is read only when
            // neither expiry nor use policy is given.
            if((dataCacheExpiry == null) && (dataCacheUsePolicy == null))
            {
                // No cache controls, fall back to the local cache hint
                String localCache = (String) ap.get(V5Query.QueryHint.LOCAL_CACHE.getPropertyName());
                if (localCache != null)
                {
                    // Only "yes" and "no" (any case) set the local cache flag; other values leave
                    // it unset.
                    if(localCache.equalsIgnoreCase("yes"))
                        v5Query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), true);
                    else if(localCache.equalsIgnoreCase("no"))
                        v5Query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
                }
            } else
            {
                // Cache Controls present
                if((dataCacheExpiry != null) && (! "automatic".equalsIgnoreCase(dataCacheExpiry)))
                {
                    v5Query.setPropertyValue(V5Query.QueryHint.DATA_CACHE_EXPIRY.getPropertyName(), dataCacheExpiry);
                }
                if(dataCacheUsePolicy != null)
                {
                    v5Query.setPropertyValue(V5Query.QueryHint.DATA_CACHE_USE_POLICY.getPropertyName(), dataCacheUsePolicy);
                }
            }
        }
        
        //don't allow user set the mode of DMR treatment
        v5Query.setPropertyValue("containsQueryHint", Boolean.TRUE);        
        v5Query.setPropertyValue(V5Query.QueryHint.TREAT_EMPTY_DMR_MUN.getPropertyName(), Governors.DMREmptyMUNTreatment.EMPTY_OR_NULL.getValue());
        v5Query.setPropertyValue("isTabular",Boolean.TRUE);
        
        // Set the V5Query Reference flag to 'true' by default
        v5Query.setIsReferenced();
        
        // add source node and selection node
        V5Source v5Source = (V5Source) nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        V5Selection v5Selection = (V5Selection) nodeFactory.createNode(V5NodeTypeEnum.SELECTION);  

        // A query built on another query references it by name and is never a module source;
        // otherwise the caller's isModule flag is stored as given, which may be null.
        if (sourceQuery != null)
        {
            v5Query.setPropertyValue("sourceModule", Boolean.FALSE);
            // add query ref name into V5Source node
            String refName = (String)sourceQuery.getPropertyValue("name");
            v5Source.setQueryRef(refName);

        }
        else
        {
            v5Query.setPropertyValue("sourceModule", isModule);
        }
        
        // Source is added before selection; findV5DataItem and buildDataItem read the first
        // selection child.
        v5Query.addChild(v5Source);
        v5Query.addChild(v5Selection);
        return v5Query;
    }
    
    /**
     * Build a new V5Query node
     * @param nodeFactory
     * @param name - query name
     * @param sourceQuery - if not null, the new created V5Query node
     * references the given source query
     * @return new created V5Query node
     */
    public static V5Query buildV5QueryNodeDEPRECATED(final XQENodeFactory nodeFactory, String name, V5Query sourceQuery, XQELocalCacheController localCacheController, Boolean isModule)
    {
        V5Query v5Query  = (V5Query) nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        v5Query.setStringPropertyValue("name", (name != null) ? name : QUERY_NAME_DEFAULT_VALUE);
        
        //the query hint for local cache
        v5Query.setPropertyValue(V5Query.QueryHint.DASHBOARD.getPropertyName(), "true");
        // Local cache is taken from the controller instead of query hints.
        v5Query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), localCacheController.isXQELocalCacheEnabled());
        v5Query.setPropertyValue("containsQueryHint", Boolean.TRUE); //we are setting local cache hint 

        //Set the query scoped Governor for the local cache policy, if any
        Governors governorObj = localCacheController.getLocalCachePolicyGovernor(v5Query);
        // A governor is attached only when the controller supplies a policy for this query.
        if (governorObj != null)
        {
            v5Query.setGovernors(governorObj);
        }
                    
        v5Query.setPropertyValue("isTabular",Boolean.TRUE);
        
        // Set the V5Query Reference flag to 'true' by default
        v5Query.setIsReferenced();
        
        // add source node and selection node
        V5Source v5Source = (V5Source) nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        V5Selection v5Selection = (V5Selection) nodeFactory.createNode(V5NodeTypeEnum.SELECTION);  

        if (sourceQuery != null)
        {
            v5Query.setPropertyValue("sourceModule", Boolean.FALSE);
            // add query ref name into V5Source node
            String refName = (String)sourceQuery.getPropertyValue("name");
            v5Source.setQueryRef(refName);

        }
        else
        {
            v5Query.setPropertyValue("sourceModule", isModule);
        }
        
        v5Query.addChild(v5Source);
        v5Query.addChild(v5Selection);
        return v5Query;
    }
    
    /**
     * Creates a V5Expression BoundDataItemReference node with the identifier,
     * or null if the query has no data item with the given name
     */
    public static V5BoundDataItemReference createBoundDataItemReference(V5Query query, String name,
                                                                        final XQENodeFactory nodeFactory, boolean isInterQueryRef)
    {
        // No reference is created for a name the query does not define, so callers must handle
        // null.
        final V5DataItem dataItem = query.getDataItemByName(name);
        if (dataItem == null)
        {
            return null;
        }

        V5BoundDataItemReference newNode =
            (V5BoundDataItemReference)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
        
        if (isInterQueryRef)
        {
            // generate query name and name 
            newNode.setIdentifier(createInterQueryRefName(query, name));

            newNode.setPropertyValue("isQueryRefItem", Boolean.TRUE);
        }
        else
        {
            newNode.setIdentifier(UniqueNameGenerator.createUniqueName(name));
        }

        newNode.setRefDataItem(dataItem);
        return newNode;
    }    
    
    /**
     * Generates the identifier for inter-query reference
     * @param query - V5Query node
     * @param v5DataItemName - name of V5DataItem
     * @return identifier for inter-query reference
     */
    public static String createInterQueryRefName(final V5Query query, final String v5DataItemName)
    {
        // generate identifier for v5MultiPartIdentifier
        String queryName = (String) query.getPropertyValue("name");
        // Square brackets in the item name are escaped before the name is combined with the query
        // name into a unique name.
        final String escapedName = UniqueNameParser.escapeSquareBrackets(v5DataItemName);
        return UniqueNameGenerator.createUniqueName(queryName, escapedName);
    }
    
    public static V5PropertyExpression createV5PropertyExpression(XQENodeFactory nodeFactory, RoleTypeEnum role)
    {
        V5PropertyExpression v5PropertyExpression = (V5PropertyExpression) nodeFactory.createNode(V5NodeTypeEnum.PROPERTYEXPRESSION);
        V5RoleValueFunction v5RoleValueFn = (V5RoleValueFunction) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ROLEVALUE_FCN);
        V5LiteralValue v5LiteralValue = (V5LiteralValue) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
        v5LiteralValue.setDataType(StringType.DEFAULTSTRINGTYPE);
        // The role is passed as a string literal argument to the role value function.
        v5LiteralValue.setValue(role.toV5Keyword());
        v5RoleValueFn.addChild(v5LiteralValue);        
        v5PropertyExpression.addChild(v5RoleValueFn);

        return v5PropertyExpression;
    }

    /**
     * Utility method to create a V5MemberUniqueName from a Facet Unique Name
     */
    public static V5MemberUniqueName createV5MemberUniqueNameForFUN(final XQENodeFactory nodeFactory, String facetUniqueName, Locale locale)
    {
        V5MemberUniqueName v5MemberUniqueName = (V5MemberUniqueName)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_UNIQUE_NAME);
        
        /* Parse the facetUniqueName with the new parser
         */        
        SimpleNode node = parseUsingNewParser(facetUniqueName, locale);
        // Anything other than a member unique name, including a failed parse, yields null.
        if (node != null && node instanceof ASTMemberUniqueName)
        {
            String logical = ((ASTMemberUniqueName)node).getLogical();
            String model = ((ASTMemberUniqueName)node).getModel();
            String physical = ((ASTMemberUniqueName)node).getPhysical();
            String nativeName = ((ASTMemberUniqueName)node).getNativeName();

            v5MemberUniqueName.setLogical(logical);
            
            // Model, physical and native parts are optional and set only when the parser found
            // them; the logical part is always copied.
            if (model != null) v5MemberUniqueName.setModel(model);
            if (physical != null) v5MemberUniqueName.setPhysical(physical);
            if (nativeName != null) v5MemberUniqueName.setNativeName(nativeName);
            
            return v5MemberUniqueName;
        }
        
        //something went wrong, return null.
        return null;
    }

    /**
     * Parse a given expression using the new parser.
     * 
     * @param expression The expression to parse
     * @param expressionLocale The locale to parse with
     * @return Returns a SimpleNode representing the parsed expression or returns null if there was
     *         a parse exception.
     */
    private static SimpleNode parseUsingNewParser(String expression, Locale expressionLocale)
    {
    	SimpleNode parserNode = null;  
	    // Every parse failure, including token errors that are not Exceptions, is turned into a
	    // null result so callers deal with one failure signal.
	    try
        {
            parserNode = V5ExpressionParserUtil.parseExpression(expression, expressionLocale);
		}
	    catch (ParseException pe)
	    {
	    	//ignore
	    }
	    catch (TokenMgrError pe)
        {
	    	//ignore
        }
	    catch (Exception e)
	    {
		    //ignore
     	}
	    
	    return parserNode;
    }

    /**
     * Return the TopBottom of the first action preceding the given action in the selection
     * of the given DataItem.
     * 
     * @param anAction The action at which the search stops.
     * @param dataItem The dataItem which has the actions
     * @return The TopBottom found before the given action, or null
     */
    public static TopBottom getTopBottomBeforeGiven(Action anAction, DataItem dataItem)
    {
    	// Actions are scanned in selection order. Reaching the given action first means no earlier
    	// TopBottom exists, and null is returned. If the action is absent, the first TopBottom in
    	// the whole selection is returned.
    	for (Action currAction : dataItem.getSelection())
    	{
    		if (currAction.equals(anAction))
    		{
    			return null;
    		}

    		if (null != currAction.getTopBottom())
    		{
    			return currAction.getTopBottom();
    		}
    	}
    	
    	return null;
    }

	public static boolean getMultiEdgeSortQueryHint(QuerySpec qs)
	{		
		boolean multiEdgeSort = false;
		boolean hint = false;
		
		if (qs.getQueryHints() != null)
		{
			QueryHints qh = qs.getQueryHints();
			Map<String, Object> ap = qh.getAdditionalProperties();
			// A hint value must be a Boolean; an explicit false in the query spec overrides the
			// configuration.
			Object hintValue = ap.get("multiEdgeSort");
			
			if (hintValue != null)
			{
				multiEdgeSort = ((Boolean)hintValue).booleanValue();
				hint = true;
			}
		}
		
		if (!hint)
		{
			// try XQE Configuration settings
			XQEConfiguration configuration = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			
			if (configuration.getBooleanProperty("queryPlanning.multiEdgeSort.[@enabled]", false))
				multiEdgeSort = true;
		}
		
		return multiEdgeSort;
	}
    
    /**
     * Generates a name to be used for the Aggregate Deflection Data Item.
     * 
     * @param deflectedReference The base data item name.
     * @return The name string we'll use.
     */
    public static String getDeflectedDataItemName(String deflectedReference)
    {
    	// For example, "Revenue" gives "_MIN (Revenue)".
    	return "_MIN (" + deflectedReference + ")";   	
    }    
    
    /**
     * Returns true if the passed in column is a member set like
     *   Level, HierarchyLevel, HierarchyParentChild or a Named Set.
     * @param column ColumnMetadata to check for set.
     */
    public static boolean isMemberSet(ColumnMetadata column)
    {
        // Null, an unknown category and all other categories are not member sets.
        if (column == null)
        {
            return false;
        }

        ColumnMetadata.SourceCategory sourceCategory = column.getSourceCategory();
        if (sourceCategory != null
            && (sourceCategory.equals(ColumnMetadata.SourceCategory.LEVEL)
                || sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_LEVEL)
                || sourceCategory.equals(ColumnMetadata.SourceCategory.HIERARCHY_PARENT_CHILD)
                || sourceCategory.equals(ColumnMetadata.SourceCategory.NAMED_SET)))
        {
            return true;
        }

        return false;
    }
    
    /**
     * Result of findV5DataItem: whether a data item with the name exists and, if so, whether its
     * expression matches.
     */
    public enum FoundV5DataItem {
        SAME_EXPRESSION,
        NOT_FOUND,
        DIFFERENT_EXPRESSION
    }
}
