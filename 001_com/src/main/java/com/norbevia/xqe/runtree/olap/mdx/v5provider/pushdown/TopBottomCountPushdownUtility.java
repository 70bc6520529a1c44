package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.olap.mdx.functions.manager.ParameterFetcher;
import com.norbevia.xqe.runtree.olap.mdx.functions.set.CellValueComparatorFactory;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.FilteredTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleListFilter;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.TupleListFilter;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** 
 * Helper class to generate the custom XQE nodes required for TopCount/BottomCount pushdown.
 */
public final class TopBottomCountPushdownUtility
{
    /**
     * Building blocks for the rank expression text passed to the query engine.
     */
    private static final String ORDER_ASC = "ASC";
    private static final String ORDER_DESC = "DESC";
    private static final String STR_SPACE = " ";
    private static final String STR_REQUIRED = "required";
    private static final String STR_LESS_THAN_EQUAL = "<=";
    private final static String STR_RANK = "rank";
    private final static String CLOSE_PARENTHESIS_STR = ")";
    private final static String OPEN_PARENTHESIS_STR = "(";
    
    private final static String OPEN_SQUARE = "[";
    private final static String CLOSE_SQUARE = "]";
    
    /** 
     * Generates the OLAP 'rank' calculation expression for the custom XQE execution tree pushdown generation
     * and adds it to the drill-down query.
     * 
     * @param key - The provider capabilities key.
     * @param query - The query to add the 'rank' expression to.
     * @param groupBody - The groupBody selection of the drill-down query.
     * @param nodeFactory - The XQE node factory.
     * @param sortDescending - The sort order of the 'rank' expression.
     * @param pushdownManager - The pushdown manager.
     * @param functionName - The topXXX function name (e.g. TopCount).
     */
    public static void generateRankExpression(String key, V5Query query, 
                                              V5GroupBody groupBody, 
                                              XQENodeFactory nodeFactory, 
                                              boolean sortDescending, 
                                              PushdownManager pushdownManager, 
                                              String functionName)
    {
      
        // The count is converted to double and appended as a decimal, so 10 appears as "10.0" in
        // the filter.
        String dataItemName = (String)pushdownManager.getParameter(functionName, "dataItemName");
        double value = ((Double)pushdownManager.getParameter(functionName, "count")).doubleValue();
        // The numeric node type codes here and below are those understood by XQENodeFactory; the
        // selection must exist before the rank item is added.
        V5Selection selection = (V5Selection) query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
        
        boolean useCoalesce = false;
        IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(key);
        useCoalesce = providerCapabilities.isSupported("enableCoalesceRankInPushDownMode");
       
        String rankItemName = dataItemName;
        if (useCoalesce)
        {
            // When the provider enables it, the rank runs over a coalesced copy of the data item
            // instead of the raw item.
            rankItemName = PushdownUtility.addCoalesceDataItem(selection, nodeFactory, dataItemName);           
        }         
             
        addRankDataItem(nodeFactory, sortDescending, selection, rankItemName, groupBody, pushdownManager, functionName);
        
        V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        // The rank filter is applied after auto-aggregation so ranks refer to aggregated values.
        detailFilter.setPostAutoAggregation(true);
        detailFilter.setStringPropertyValue("use", STR_REQUIRED);
        query.addChild(detailFilter);
        
        /* create the rank(<dataitem>) <= n expression */
        IXQEQueryNode filterExpression = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);        
        // The filter keeps rows whose rank is at most the requested count; ties in rank can let
        // more rows through.
        filterExpression.setPropertyValue("expression", 
                                          UniqueNameGenerator.createUniqueName(STR_RANK) + STR_LESS_THAN_EQUAL + STR_SPACE + value);
        detailFilter.addChild(filterExpression);
    }

    /**
     * Generates the OLAP 'rank' calculation expression for the custom XQE execution tree pushdown generation
     * and adds it to the drill-down query.
     * 
     * @param key - The provider capabilities key.
     * @param query - The query to add the order expression to.
     * @param groupBody - The groupBody selection of the drill-down query
     * @param nodeFactory - The XQE node factory.
     * @param dataItemName - data item name.
     * @param sortDescending - The sort order of the 'rank' expression.
     */
    public static void generateOrderExpression(String key, V5Query query, V5GroupBody groupBody, XQENodeFactory nodeFactory, String dataItemName, boolean sortDescending)
    {
        V5Selection selection = (V5Selection) query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
        
        boolean useCoalesce = false;
        IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(key);
        useCoalesce = providerCapabilities.isSupported("enableCoalesceRankInPushDownMode");
        
        String orderItemName = dataItemName;
        if (useCoalesce)
        {
            orderItemName = PushdownUtility.addCoalesceDataItem(selection, nodeFactory, dataItemName);           
        }               
        // A null manager means no "for" clause, so the rank covers all rows instead of being
        // computed per context.
        addRankDataItem(nodeFactory, sortDescending, selection, orderItemName, groupBody, null, null);
        
    }
    
    private static void addRankDataItem(XQENodeFactory nodeFactory, 
                                        boolean sortDescending, 
                                        V5Selection selection, 
                                        String rankOrderItemName, 
                                        V5GroupBody groupBody, 
                                        PushdownManager pushdownManager, 
                                        String functionName)

    {
        final String sortOrder;
        if (sortDescending)
        {
            sortOrder = ORDER_DESC;
        }
        else
        {
            sortOrder = ORDER_ASC;
        }
        IXQEQueryNode dataItem =  nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);        
        dataItem.setPropertyValue("aggregate", "calculated");
        // Every call names the item "rank", and the group body refers to it by that name, so only
        // one rank item should exist per query.
        dataItem.setPropertyValue("name", STR_RANK);
        
        selection.addChild(dataItem);
        String forClause = "";
        IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
        if (pushdownManager != null)
        {
            Object projectedColumnsToDataItem = pushdownManager.getParameter(functionName, "projectedColumnsToDataItem");
            Set s = (Set)pushdownManager.getParameter(functionName, "contexts");           
            if (projectedColumnsToDataItem != null)
            {                          
                // The clause is built only when projected columns were provided; contexts must
                // then be non-null.
                forClause = createForClause(s, (Map<IMetadata, List<String>>) projectedColumnsToDataItem);   
            }   
        }
        expression.setPropertyValue("expression", 
                                    STR_RANK + 
                                    OPEN_PARENTHESIS_STR + 
                                    UniqueNameGenerator.createUniqueName(rankOrderItemName) + 
                                    sortOrder + 
                                    forClause + 
                                    CLOSE_PARENTHESIS_STR);
        dataItem.addChild(expression);
        IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem", STR_RANK);
        groupBody.addChild(dataItemRef);
    }
    
    
    
    /**
     * Builds " for [a], [b]" from the data items projected for each context member's level,
     * without duplicates and in first-seen order. An empty context set gives no clause. Every
     * level met must have a mapping, and at least one name must be collected, or the lookup or the
     * final append fails.
     */
    private static String createForClause(Set s, Map<IMetadata, List<String>> projectedColumnsToDataItem)
    {
        if (s.isEmpty())
        {
            return "";
        }
        else
        {
            List<String> dataItems = new ArrayList<String>();
            Iterator iterator = s.getTupleList().iterator();
            while (iterator.hasNext())
            {
                ITuple tuple = (ITuple) iterator.next();
                for(IMember member : tuple.getMembers())
                {
                    ILevel level = member.getLevel();
                    List<String> dataItemNames = projectedColumnsToDataItem.get(level);
                    for(String dataItemName : dataItemNames)
                    {
                        if (!dataItems.contains(dataItemName))
                        {
                            dataItems.add(dataItemName);
                        }
                    }
                }
            }
            StringBuilder sb = new StringBuilder(" for ");
            for(int i = 0; i < dataItems.size() - 1; i++)
            {
                sb.append(OPEN_SQUARE);
                sb.append(dataItems.get(i));
                sb.append(CLOSE_SQUARE);
                sb.append(", ");
            }
            sb.append(OPEN_SQUARE);
            sb.append(dataItems.get(dataItems.size() - 1));
            sb.append(CLOSE_SQUARE);
            return sb.toString();
        }
    }
    
    
    /**
     * determines if the parameters conform to pushdown needs.
     * @param setParam Block of set to check.
     * @param countparam Block of count parameter to check.
     * @param parameterFetcher Ptr to the function parameter fetcher.
     * @param functionName The function name (TopCount, TopSum, etc..)
     * @return true if the parameters conform to pushdown needs, false if not.
     */
    public static boolean configurePushdown(Block setParam, Block countparam, 
                                            ParameterFetcher parameterFetcher, 
                                            String functionName)
                                            throws InterpreterException
    {
        // We only handle TopCount/TopSum this way, and only if pushdown is enabled.
        InterpreterContext interpreterContext = null;
        ISet contextSet = null;
        if (parameterFetcher != null)
        {
            interpreterContext = parameterFetcher.getInterpreterContext();
        }
        
        // parameterFetcher is read for its count even when null, so callers must supply one. Only
        // calls with more than two parameters are pushed down.
        if (!PushdownUtility.getPushdownEnabled(interpreterContext)
            || !(functionName.equals("TopCount") || functionName.equals("TopSum"))
            ||  parameterFetcher.getParameterCount() <= 2)
        {
            return false;
        }
              
        // A null manager means pushdown is unavailable in this context; no cancel is recorded.
        PushdownManager pushdownManager  = PushdownManager.initializePushdownManager(interpreterContext, false);
        if(pushdownManager == null)
        {
            return false;
        }
        double count = 0;

        // get the count
        Object countVal = countparam.first();
        // validate/init count parameter, we don't have pushdown yet.
        if (countVal == null)
        {
            pushdownManager.cancel(interpreterContext, "invalid count parameter, null.");
            return false;
        }
        // we have a numeric arg
        else if (countVal instanceof NumericValue)
        {
            count = ((NumericValue) countVal).getDouble();
        }
        // we have a string arg
        else if (countVal instanceof StringValue)
        {
            // String counts are converted numerically; what happens with non-numeric text depends
            // on StringValue.
            count = ((StringValue) countVal).getDouble();
        }
        // not a supported type.
        else
        {
            pushdownManager.cancel(interpreterContext, "invalid count parameter, unsupported type.");
            return false;
        }
        
        // validate set parameter.
        if (!PushdownUtility.validateSetParameter(setParam))
        {
            pushdownManager.cancel(interpreterContext, "set contains calculated members.");
            return false;
        }
        
        // validate numeric expression
        contextSet = PushdownUtility.evaluateNumericExpression(parameterFetcher, pushdownManager, functionName);
        if (contextSet == null)
        {
            pushdownManager.cancel(interpreterContext, "only simple (base) numeric expressions are supported.");
            return false;
        }
        
        // evaluate context
        if (!PushdownUtility.evaluateContext(interpreterContext))
        {
            pushdownManager.cancel(interpreterContext, "context contains calculated members.");
            return false;
        }
        
        //Add function name to concurrently support many pushdown functions.
        pushdownManager.addPushdownFunction(functionName);
      
        // all good, we can do pushdown now, set parameter
        pushdownManager.setParameter(functionName, "contexts", contextSet);
        pushdownManager.setParameter(functionName, "count", count);
        // This comparator later decides whether fetched cells fall at or past the null position
        // during cachePushdownResult.
        pushdownManager.setParameter(functionName, "nullHandling", CellValueComparatorFactory.getComparator(interpreterContext, false));
        pushdownManager.setEnabled(true);     
        return true;
    }
    
    /**
     * method to extract from the set the cells that were pushdown qualified.
     *   required because sometimes we read more (potentially pushdown only for caching reasons)
     *   
     * @param interpreterContext
     * @param functionName
     * @param pushdown
     * @param filterSet
     * @param s
     * @param v
     * @return the filtered set, or s unchanged if no null filtering applies
     */
    public static Set handleNullFiltering(InterpreterContext interpreterContext, String functionName, 
                                           boolean pushdown, boolean filterSet, Set s, TreeSet<Cell> v)
    {
       // No pushdown? Then it gets NULL values that TopXXX/BottomXXX are entitled to...
       // Or we were in pushdown but told not to eliminate the null values from our
       // subset for some reason (most notably for coming at a later point with 
       // additional pushdowns whose set surrounded this set and for which we hope to 
       // get a cache hit).
       if ((v != null) && (PushdownManager.isNullFilteringNeeded(interpreterContext, functionName)
           || ((filterSet && (pushdown) && PushdownManager.isPushdownExecutionFinished(interpreterContext)))))
       {
           ITupleListFilter filter = new TupleListFilter(s.size());
           // build filter
           long j=0L;
           for(Iterator<Cell> cellIt = v.iterator(); cellIt.hasNext();)
           {
               Cell cell = cellIt.next();
               // Negative ordinals mark cells outside the set; they are skipped and do not use up
               // a new ordinal.
               if (cell.getOrdinal() >= 0)
               {
                  filter.enable(cell.getOrdinal());

                  // Ok, ready the cell if we know it will be part of the set, assign a new
                  //  ordinal value for the tuple within the filtered result
                  //
                  cell.setOrdinal(j);
                  j++;
               }
           }

           ITupleList outputList = FilteredTupleList.construct(s.getTupleList(), filter);
           Set retSet = new Set(outputList);
           s = retSet;
       }

       return s;
    }
}
