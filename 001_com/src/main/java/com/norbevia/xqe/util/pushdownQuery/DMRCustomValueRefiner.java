/*
 * Splits a query that mixes several custom-value measures into one pushdown query per measure,
 * then rewrites the original query to join those queries. During an earlier walk, callers build
 * MeasureInfo entries on a stack with addMemberFilterInCustomValueRefiner, addMeasureInfo and
 * addContextInMeasureInfo. removeMeasureInfoFromStack moves each finished entry into a list of
 * distinct entries. refine needs at least two entries with matching contexts, and for each one
 * creates a new query holding the grouping columns, the data items that depend on that measure
 * alone, and copies of its member filters. A name-to-query map stored on the inner query records
 * where each data item ended up, and updateInnerQuery uses it to drop moved items, requalify
 * references and add join filters over the grouping columns.
 */
package com.norbevia.xqe.util.pushdownQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5FilterExpression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.dmr.DMRPushdownQueryGenerator;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class DMRCustomValueRefiner
{
    public  static final String PUSHDOWNQUERYNAME_PREFIX = "XQE_PUSHDOWNQUERY" ;
    /**
     * Property key that links each new pushdown query, and tagged data items of the inner query,
     * to their MeasureInfo; the values are compared by reference when deciding where a data item
     * goes.
     */
    public  static final String STR_MEASURE_INFO         = "measureInfo" ;
    /**
     * Key under which refine stores, on the inner query, the map from data item name to the query
     * that now produces it; an entry pointing at the inner query itself marks an item that stays
     * there.
     */
    private static final String PROP_DATA_ITEM_NAME_TO_QUERY = "dataItemNameToQuery";
    /**
     * Key that marks an inner data item which resolved to zero or several measures; its value is
     * the list collectMeasureInfos returned, and such items stay in the inner query.
     */
    private static final String PROP_MULTIPLE_MEASURES       = "multipleMeasures" ;
    /**
     * Aggregate value that identifies grouping columns; these are copied into every pushdown query
     * and become the join keys.
     */
    private static final String STR_NONE                     = "none" ;
    
    private V5QuerySet querySet   = null;

    /**
     * Distinct finished entries in the order they were popped; refine makes one pushdown query per
     * entry, and the first entry's query supplies the grouping column names for the inner query.
     */
    private List<MeasureInfo> measureInfoList = null ;
    /**
     * Entries still being built; only the top entry is ever filled in, so the filters, measure and
     * contexts for one measure must all arrive before it is popped.
     */
    private Stack<MeasureInfo> measureInfoStack = null ;

    /**
     * Selects addChild over addChildNonIndexed in addChildToParent, and is passed on to the
     * pushdown query generator.
     */
    private boolean factDriven  = false;

    protected PlanningEnvironment environment;
    protected XQENodeFactory      nodeFactory;
    
    /**
     * Set only from a non-empty expressionLocale property on the query set; when null, expression
     * strings are parsed without a locale.
     */
    protected Locale expressionLocale = null;

    /**
     * env must not be null because its node factory is read at once; the stack and list start
     * empty, so refine does nothing until two entries have been popped.
     */
    public DMRCustomValueRefiner(V5QuerySet inputQuerySet, PlanningEnvironment env, boolean factDrivenFlag)
    {
        this.querySet  = inputQuerySet;
        measureInfoList    = new ArrayList<MeasureInfo>();
        measureInfoStack   = new Stack<MeasureInfo>();
        this.environment   = env;
        this.nodeFactory   = environment.getNodeFactory();
        this.factDriven    = factDrivenFlag;
        String localeName = (String)querySet.getPropertyValue("expressionLocale");
        if( localeName != null && !localeName.isEmpty() )
        {
          expressionLocale = LocaleConverter.strToLocale(localeName);
        }             
    }
    
    /**
     * Nodes attached through here follow the factDriven choice; nodes this class attaches
     * elsewhere use addChild directly.
     */
    protected void addChildToParent(IXQEQueryNode parent, IXQEQueryNode child)
    {
      if (!factDriven)
        parent.addChildNonIndexed(child);
      else
        parent.addChild(child);
    }

    /**
     * Describes one measure as a custom value sees it: the measure, its member filters, the
     * enclosing MDX tuple and the context data item names; refine gives equal entries a single
     * pushdown query.
     */
    public class MeasureInfo
    {
        private IMeasure            measure         = null ;
        private List<String>        contextDataItems= null ;
        private List<V5DetailFilter> memberFilters  = null ;
        private MDXTuple            ancestorTuple   = null ;

        public MeasureInfo(IMeasure inputMeasure, List<V5DetailFilter> inputMemberFilters,
            MDXTuple tuple, List<String> contexts)
        {
            measure          = inputMeasure ;
            memberFilters    = inputMemberFilters ;
            ancestorTuple    = tuple ;
            contextDataItems = contexts ;
        }

        /**
         * Built when a member filter arrives before its measure; measure, tuple and contexts stay
         * null until addMeasureInfo fills in this stack entry.
         */
        public MeasureInfo(List<V5DetailFilter> inputMemberFilters)
        {
            memberFilters    = inputMemberFilters ;
        }

        /**
         * Measures must be the same object, every context of this entry must appear in the
         * other's, and the filters must match as hasSameMemberFilters decides.
         */
        public boolean equals(Object other)
        {
            if (other != null && other instanceof MeasureInfo)
            {
                MeasureInfo otherMeasureInfo = (MeasureInfo) other ;
                if (getMeasure() != otherMeasureInfo.getMeasure())
                    return false ;

                if (!hasSameContexts(otherMeasureInfo))
                    return false ;

                return hasSameMemberFilters(otherMeasureInfo) ;
            }
            return false ;
        }

        public int hashCode()
        {
            // hashCode reads the measure and the context list directly, so either being null
            // throws here, while a null ancestor tuple counts as zero; a MeasureInfo built from
            // member filters alone must be completed by addMeasureInfo before it is used as a hash
            // key in refine.
            return getMeasure().hashCode() + getContextDataItems().hashCode()
                + (getAncestorTuple() == null ? 0 : getAncestorTuple().hashCode()) ;
        }
        
        /**
         * Returns true when every name in this entry's contexts also appears in the other's, with
         * duplicates ignored. For example, {a, b} against {a, b, c} gives an intersection of size
         * 2, equal to 2, so true, while {a, b, c} against {a, b} gives 2 against 3, so false. Both
         * lists must be non-null, since each is copied into a HashSet.
         */
        public boolean hasSameContexts(MeasureInfo otherMeasureInfo)
        {
            Set<String> set1 = new HashSet<String> (getContextDataItems()) ;
            Set<String> set2 = new HashSet<String> (otherMeasureInfo.getContextDataItems()) ;
            Set<String> intersectionSet = new HashSet<String>(set1) ;
            intersectionSet.retainAll(set2) ;
            return (intersectionSet.size() == set1.size()) ;
        }
        
        private boolean hasSameMemberFilters(MeasureInfo otherMeasureInfo)
        {
            List<V5DetailFilter> memberFilters1 = getMemberFilters() ;
            List<V5DetailFilter> memberFilters2 = otherMeasureInfo.getMemberFilters() ;
            // When either side has no filter list, the entries match only if both have an ancestor
            // tuple and the tuples are the same expression; two null tuples give false.
            if (memberFilters1 == null || memberFilters2 == null)
            {
                MDXTuple tuple1 = getAncestorTuple() ;
                MDXTuple tuple2 = otherMeasureInfo.getAncestorTuple() ;
                if (tuple1 != null && tuple2 != null)
                {
                    if(tuple1.isSameExpression(tuple2, false))
                    {
                        return true ;
                    }
                }
                return false ;
            }

            if (memberFilters1.size() != memberFilters2.size())
            {
                return false ;
            }

            for (V5DetailFilter filter1: memberFilters1)
            {
                boolean found = false ;
                for (V5DetailFilter filter2: memberFilters2)
                {
                    // This is a reference comparison, so a deep copy of a filter does not count as
                    // the same filter.
                    if (filter1 == filter2)
                    {
                        found = true ;
                        break ;
                    }
                }
                if (! found)
                {
                    return false ;
                }
            }
            return true ;
        }

        public IMeasure getMeasure()
        {
            return measure;
        }

        public List<V5DetailFilter> getMemberFilters()
        {
            return memberFilters;
        }
        
        public void setMemberFilters(List<V5DetailFilter> filters)
        {
            memberFilters = filters ;
        }

        public MDXTuple getAncestorTuple()
        {
            return ancestorTuple;
        }
        
        public void setAncestorTuple(MDXTuple tuple)
        {
            ancestorTuple = tuple;
        }

        public List<String> getContextDataItems()
        {
            return contextDataItems;
        }

        public void setContextDataItems(List<String> dataItemNames)
        {
            this.contextDataItems = dataItemNames;
        }

        public void setMeasure(IMeasure measureMember)
        {
            measure = measureMember;
        }
    }

    /**
     * Needs at least two entries, since a single measure needs no split; if any entry's contexts
     * differ from the first's, the whole query is rejected. The first query in the generator's
     * order is taken as the inner query to split.
     */
    public void refine()
    {
        if (getMeasureInfoList().size() < 2)
        {
            return ;
        }
        
        if (hasDifferentContexts())
        {
            throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedDMRSubQuery);
        }
        
        List<V5Query> queryList = DMRPushdownQueryGenerator.getOrderedQueryList(querySet);
        int queryListSize = queryList.size() ;
        V5Query innerQuery = queryList.get(0);
        // Keys here use MeasureInfo.hashCode, so every listed entry must have its measure and
        // contexts set by now.
        HashMap<MeasureInfo, V5Query> measureToQuery = new HashMap<MeasureInfo, V5Query>() ;
      
        HashMap<String,V5Query> dataItemNameToQuery = new HashMap<String,V5Query>();
        // The map is stored on the inner query before the loop, so each copyDataItemsAndFilters
        // call sees the items that earlier pushdown queries already claimed.
        innerQuery.setPropertyValue(PROP_DATA_ITEM_NAME_TO_QUERY, dataItemNameToQuery);
        DMRPushdownQueryGenerator generator = new DMRPushdownQueryGenerator(environment, factDriven);
        for (MeasureInfo mi : getMeasureInfoList())
        {
          // Names continue from the current query count; with three queries, for example, the new
          // ones are PushdownQuery3, PushdownQuery4 and so on.
          V5Query newQuery = generator.createPushdownQuery(querySet, "PushdownQuery"+queryListSize++);
          newQuery.setPropertyValue(STR_MEASURE_INFO, mi) ; // read back when copying the data items
          measureToQuery.put(mi, newQuery) ;
          // Each new query is inserted just before the last child of the query set, so later
          // queries land after earlier ones.
          querySet.addChild(newQuery,  querySet.getNumberChildren() - 1) ;
          copyDataItemsAndFilters(innerQuery, newQuery, measureToQuery) ;
          // create a new query for each measures
        }
        
        updateInnerQuery(innerQuery, measureToQuery);
    }

    /**
     * Turns the inner query into a consumer of the pushdown queries: grouping columns read from
     * one of them, moved items are removed, remaining items have their references requalified, and
     * its detail filters are replaced by join filters.
     */
    private void updateInnerQuery(V5Query innerQuery, HashMap<MeasureInfo, V5Query> measureToQuery)
    {
        HashMap<String,V5Query> dataItemNameToQuery = (HashMap<String,V5Query>)innerQuery.getPropertyValue(PROP_DATA_ITEM_NAME_TO_QUERY);
        // Grouping columns exist in every pushdown query, so any one would do; the query made for
        // the first list entry is used.
        String queryRefName = measureToQuery.get(measureInfoList.get(0)).getV5QueryName();

        List<V5DataItem> groupingColumns = new ArrayList<V5DataItem>() ;
        IXQEQueryNode[] selectionItems = innerQuery.getV5Selection().getChildren();  
        List<V5DataItem> dataItemsToBeRemoved = new ArrayList<V5DataItem>() ;
        for(IXQEQueryNode selectionItem: selectionItems){
          V5DataItem dataItem = (V5DataItem)selectionItem ;
          String aggregateName = dataItem.getAggregateProperty() ;
          // A grouping column's expression becomes the unique name built from that query's name
          // and the item's own name.
          if(aggregateName != null && dataItem.getAggregateProperty().equals(STR_NONE)){      
            String exprStr = UniqueNameGenerator.createUniqueName(queryRefName, dataItem.getNameProperty()) ;
            ((V5Expression)dataItem.getChild(0)).setExpression(exprStr);
            groupingColumns.add(dataItem) ;
            continue ;
          }
          
          List<MeasureInfo> mixedMeasures = (List<MeasureInfo>) dataItem.getPropertyValue(PROP_MULTIPLE_MEASURES) ;
          
          // Items mapped to the inner query itself carry the multiple-measures list, so they are
          // kept and rewritten rather than removed.
          if(dataItemNameToQuery.get(dataItem.getNameProperty()) != null && mixedMeasures == null)
          {
              dataItemsToBeRemoved.add(dataItem) ; // the data item will be in new queries
              continue ;
          }
          
          updateQueryNameInQueryRefItems(dataItem, dataItemNameToQuery) ;
        }
        
        V5Selection selection = innerQuery.getV5Selection() ;
        for (V5DataItem dataItem: dataItemsToBeRemoved)
        {
            selection.detachChild(dataItem) ;
        }
        
        // detach the filter expressions
        IXQEQueryNode[]dfs = innerQuery.getChildrenOfType(V5NodeTypeEnum.DETAILFILTER);
        // Every detail filter of the inner query is detached; member filters were already
        // deep-copied into their pushdown queries by copyDataItemsAndFilters.
        for(IXQEQueryNode df: dfs){
          innerQuery.detachChild(df);  
        }
        
        // create a filter expression to join the 1st pushdown query and subsequent queries
        // inner join on same grouping columns
        createFiltersToJoinQueries(innerQuery, groupingColumns);      
    }
    
    /**
     * Joins consecutive queries in query set order, starting at index 2, with one filter per pair.
     * For example, queries q0 to q4 give filters for q2 with q3 and for q3 with q4, and the
     * referenced set {q2, q3, q4}. With fewer than four queries no filter is added and the
     * referenced set is empty.
     */
    private void createFiltersToJoinQueries(V5Query innerQuery, List<V5DataItem> groupingColumns)
    {
      IXQEQueryNode[] queries = querySet.getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERY);
      Set<String> queryRefs = new HashSet<String>();
      for (int i = 2; i < queries.length - 1; i++)
      {
        V5Query leftQuery  = (V5Query)queries[i];
        V5Query rightQuery = (V5Query)queries[i+1];
        String leftQueryName = leftQuery.getV5QueryName() ;
        if (i == 2)
        {
          queryRefs.add(leftQueryName);
        }
       
        String rightQueryName = rightQuery.getV5QueryName() ;
        queryRefs.add(rightQueryName);
     
        int gcSize = groupingColumns.size();
        // For grouping columns c and d the text is name(L,c) = name(R,c) AND name(L,d) =
        // name(R,d), each side built by UniqueNameGenerator; with no grouping columns the text is
        // an empty string.
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < gcSize; j++)
        {
          V5DataItem gc = groupingColumns.get(j);
          sb.append(UniqueNameGenerator.createUniqueName(leftQueryName, gc.getNameProperty()));
          sb.append(" = ");
          sb.append(UniqueNameGenerator.createUniqueName(rightQueryName, gc.getNameProperty()));
          if (j < gcSize-1)
          {
            sb.append(" AND ");
          }            
        }
        V5DetailFilter df = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        innerQuery.addChild(df);

        V5FilterExpression filterExpression = (V5FilterExpression)nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
        df.addChild(filterExpression);
        filterExpression.setPropertyValue("expression", sb.toString());
      }
      
      V5Source source = innerQuery.getV5Source();
      // The inner query's source is set to reference exactly the joined queries collected above.
      source.setReferencedQueries(queryRefs);
      
      // allow cross products
      Governors governorObj = new Governors();
      governorObj.setCrossProdAllowed("allow");
      // Governors that allow cross products are set on the second child of the query set, not on
      // the inner query.
      querySet.getChild(1).setPropertyValue("governors",governorObj);
    }
    
    /**
     * Compares each entry with the first one only, using the one-way subset test of
     * hasSameContexts.
     */
    private boolean hasDifferentContexts()
    {
        MeasureInfo firstMi = measureInfoList.get(0) ;
        
        for (int i = 1 ; i < measureInfoList.size(); i++)
        {
            if (! firstMi.hasSameContexts(measureInfoList.get(i)))
            {
                return true ;
            }
        }
        
        return false ;
    }
    
    /**
     * Rewrites every column reference that the map assigns to a query so that it names that query;
     * references whose direct parent is an aggregate break clause are left alone. For a column x
     * mapped to PushdownQuery3, the identifier becomes the unique name for PushdownQuery3 and x,
     * and the first name part becomes PushdownQuery3.
     */
    private void updateQueryNameInQueryRefItems(V5DataItem dataItem,  
        HashMap<String, V5Query> dataItemNameToQuery)
    {
        PlanningEnvironment env = (PlanningEnvironment) dataItem.getPlanningEnvironment();
        V5Expression expressionNode = (V5Expression) dataItem.getChild(0) ;
        IXQEQueryNode expression = null ;
        // A tree already attached by collectMeasureInfos is reused; otherwise the stored string is
        // parsed, with the expression locale when one was set.
        if (expressionNode.getNumberChildren() == 0)
        {
            String expr = expressionNode.getExpression() ;
            if(expressionLocale != null)
            {
              expression = RQPUtilities.createV5ValueExpression(expr, env, null, expressionLocale) ;
            }
            else
            {
              expression = RQPUtilities.createV5ValueExpression(expr, env, null) ;
            }
        }
        else
        {
            expression = expressionNode.getChild(0);
        }
        IXQEQueryNode[] boundRefs = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
        for (IXQEQueryNode ref : boundRefs)
        {
            if (ref.getParent() == null || ref.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)
            {
                String[] nameParts = ((V5MultiPartIdentifier)ref).getNameParts();
                // Only the last name part, the column name, is used for the lookup.
                String columnName = nameParts[nameParts.length-1];
                V5Query query = dataItemNameToQuery.get(columnName);
                if(query!=null)
                {// update the unique name of this data item
                  ((V5MultiPartIdentifier)ref).setIdentifier( UniqueNameGenerator.createUniqueName(query.getV5QueryName(), columnName));
                  nameParts[0] = query.getV5QueryName();
                  ((V5MultiPartIdentifier) ref).setNameParts(nameParts);
                }
            }
        }
      //create a new expression string and replace the old one in the dataItem
      StringBuilder sb = new StringBuilder();
      // The rewritten tree is written back as text and then detached, so the expression node is
      // left holding only the string.
      expression.writeFormattedText(sb);
      expressionNode.setExpression(sb.toString());
      expression.detach(); // detach the expression from its tree
    }

    /**
     * Copies currentDi through copyNode, adds the copy to the selection, and gives it a new
     * expression child holding exprStr.
     */
    private V5DataItem addNewDataItem(V5Selection selection, V5DataItem currentDi, String exprStr)
    {
        V5DataItem newDataItem = (V5DataItem) nodeFactory.copyNode(currentDi) ;
        addChildToParent(selection,newDataItem);
        IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION) ;
        expression.setPropertyValue("expression", exprStr);
        addChildToParent(newDataItem,expression);
        return newDataItem ;
    }
   
    /**
     * Fills one new pushdown query from the inner query's selection: the grouping columns always,
     * then the items tagged with or derived only from this query's entry, then that entry's member
     * filters. Items claimed on this call are recorded in the shared map, so later calls skip
     * them.
     */
    private void copyDataItemsAndFilters(V5Query innerQuery, V5Query newQuery, HashMap<MeasureInfo, V5Query> measureToQuery)
    {
        V5Selection innerQuerySelection = innerQuery.getV5Selection() ;
        V5Selection newV5Selection = newQuery.getV5Selection() ;
        MeasureInfo miNewQuery = (MeasureInfo)newQuery.getPropertyValue(STR_MEASURE_INFO) ;
        PlanningEnvironment env = (PlanningEnvironment) innerQuery.getPlanningEnvironment();
        HashMap<String,V5Query> dataItemNameToQuery = (HashMap<String,V5Query>)innerQuery.getPropertyValue(PROP_DATA_ITEM_NAME_TO_QUERY);
        IXQEQueryNode[] dataItems = innerQuery.getV5Selection().getChildren() ;
        for (IXQEQueryNode di:  dataItems)
        {
            V5DataItem currentDi = (V5DataItem) di ;
            String aggr = currentDi.getAggregateProperty();
            // Grouping columns go into every pushdown query, so they are copied without being
            // recorded in the map.
            if(aggr != null && aggr.equals(STR_NONE))
            {
              addNewDataItem(currentDi, newV5Selection);
              continue;        
            }
            
            if (dataItemNameToQuery.get(currentDi.getNameProperty()) != null || currentDi.getPropertyValue(PROP_MULTIPLE_MEASURES) != null)
            {
                continue ; // has been in the other pushdown queries
            }
            
            MeasureInfo mi = (MeasureInfo) currentDi.getPropertyValue(STR_MEASURE_INFO) ;
            if (mi != null)
            {
                // Entries are compared by reference, so only the exact MeasureInfo attached to
                // this query claims the item.
                if (mi == miNewQuery)
                {
                    addNewDataItem(currentDi, newV5Selection);
                    dataItemNameToQuery.put(currentDi.getNameProperty(), newQuery);
                }
            }
            else // derived from other data items
            {
                // A derived item that resolves to one measure other than this query's stays
                // unmapped and is checked again on a later call.
                List<MeasureInfo> mis = collectMeasureInfos(env, currentDi, innerQuerySelection, dataItemNameToQuery);
                // A result of zero measures also takes the else branch, just as several measures
                // do.
                if (mis.size() == 1)
                {
                    mi = mis.get(0) ;
                    if (mi == miNewQuery)
                    {
                        addNewDataItem(currentDi, newV5Selection);
                        dataItemNameToQuery.put(currentDi.getNameProperty(), newQuery);
                    }
                }
                else // used by more than one measure, keep it in the original query
                {
                  currentDi.setPropertyValue(PROP_MULTIPLE_MEASURES , mis);
                  dataItemNameToQuery.put(currentDi.getNameProperty(), innerQuery);
                }
            }
        }
        
        // copy member filters
        List<V5DetailFilter> memberFilters = miNewQuery.getMemberFilters() ;
        // Each member filter is deep-copied into the new query, one copy per filter.
        if (memberFilters != null)
        {
            for (V5DetailFilter df: memberFilters)
            {
                newQuery.addChild(nodeFactory.deepCopyNode(df)) ;
            }
        }
    }
        
    /**
     * Returns the tagged entry of every data item the expression references, following untagged
     * references recursively through the selection; a tagged item returns its own entry at once.
     * For A + B, with A tagged m1 and B untagged but computed from C tagged m2, the result is [m1,
     * m2].
     */
    private List<MeasureInfo> collectMeasureInfos(PlanningEnvironment env, V5DataItem dataItem, V5Selection selection,
        HashMap<String, V5Query> dataItemNameToQuery)
    {
        List<MeasureInfo> measureInfos = new ArrayList<MeasureInfo>() ;
        MeasureInfo measInfo = (MeasureInfo)dataItem.getPropertyValue(STR_MEASURE_INFO) ;
        if (measInfo != null)
        {
            measureInfos.add(measInfo) ;
            return measureInfos ;
        }
        IXQEQueryNode expressionNode = dataItem.getChild(0) ;
        IXQEQueryNode expression = null;
        if (expressionNode.getNumberChildren() == 0)
        {
            String expr = ((V5Expression)expressionNode).getExpression() ;
            if(expressionLocale != null)
            {
              expression = RQPUtilities.createV5ValueExpression(expr, env, null, expressionLocale) ;
            }
            else
            {
              expression = RQPUtilities.createV5ValueExpression(expr, env, null) ;
            }
        }
        else
        {
            expression = expressionNode.getChild(0);
        }
        IXQEQueryNode[] boundRefs = expression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER,  true);
        for (IXQEQueryNode ref: boundRefs)
        {
            if (ref.getParent() == null || ref.getParent().getType() != V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE)
            {
                String[] nameParts = ((V5MultiPartIdentifier)ref).getNameParts();
                // References are resolved against the inner selection by their last name part.
                V5DataItem refDataItem = selection.getDataItemByRefName(nameParts[nameParts.length-1]) ;
                MeasureInfo mi = (MeasureInfo) refDataItem.getPropertyValue(STR_MEASURE_INFO) ;
                if (mi != null)
                {
                    measureInfos.add(mi) ;
                }
                else
                {
                    measureInfos.addAll(collectMeasureInfos(env, refDataItem, selection, dataItemNameToQuery)) ;
                }
            }
        }
        // When a parsed string yields several measures, the parsed tree is kept as the expression
        // node's child, so updateQueryNameInQueryRefItems rewrites that tree instead of parsing
        // the string again.
        if (expressionNode.getNumberChildren() == 0 && measureInfos.size() > 1)
        {
            expressionNode.addChild(expression) ;
        }
        return measureInfos ;
    }
       
    /**
     * Deep-copies the item into the new selection, keeping its existing expression.
     */
    private V5DataItem addNewDataItem(V5DataItem currentDi, V5Selection newV5Selection)
    {
        V5DataItem dataItem = (V5DataItem)nodeFactory.deepCopyNode(currentDi) ;
        addChildToParent(newV5Selection,dataItem) ;
        return dataItem ;
    }

    public List<MeasureInfo> getMeasureInfoList()
    {
        return measureInfoList ;
    }

    public void addMeasureInfoInRefiner(MeasureInfo measureInfo)
    {
        measureInfoList.add(measureInfo) ;
    }

    /**
     * Completes the top stack entry with the measure, contexts and enclosing tuple, or pushes a
     * new entry without filters when the stack is empty. A filter-only entry made by
     * addMemberFilterInCustomValueRefiner is filled in here, and a measure already on the top
     * entry is overwritten.
     */
    public void addMeasureInfo(BaseMember measureMember, final List<String> contexts)
    {
        // The tuple is the nearest MDX tuple ancestor of the member and may be null;
        // hasSameMemberFilters compares it when filter lists are absent.
        MDXTuple tuple = (MDXTuple) measureMember.getAncestorOfType(OLAPNodeTypeEnum.MDX_TUPLE) ;
        if (measureInfoStack.isEmpty())
        {
            MeasureInfo newMi = new MeasureInfo((IMeasure)measureMember.getMember(), null, tuple, contexts) ;
            measureInfoStack.push(newMi);
        }
        else
        {
            MeasureInfo mi = measureInfoStack.peek() ;
            mi.setMeasure((IMeasure)measureMember.getMember());
            mi.setContextDataItems(contexts) ;
            mi.setAncestorTuple(tuple) ;
        }
    }

    /**
     * Appends the filter to the top entry, creating its list on first use, or pushes a new
     * filter-only entry when the stack is empty.
     */
    public void addMemberFilterInCustomValueRefiner(V5DetailFilter detailFilter)
    {
        MeasureInfo mi = null ;
        if (!measureInfoStack.isEmpty())
        {
            mi = measureInfoStack.peek();
            List<V5DetailFilter> dfs = mi.getMemberFilters();
            if (dfs == null)
            {
                dfs = new ArrayList<V5DetailFilter>()  ;
                mi.setMemberFilters(dfs);
            }
            dfs.add(detailFilter) ;
        }
        else
        {
            List<V5DetailFilter> dfs = new ArrayList<V5DetailFilter>()  ;
            dfs.add(detailFilter) ;
            mi = new MeasureInfo(dfs) ;
            measureInfoStack.push(mi) ;
        }
    }

    /**
     * Replaces the top entry's context list rather than merging into it; does nothing on an empty
     * stack.
     */
    public void addContextInMeasureInfo(List<String> dataItemNames)
    {
       if (!measureInfoStack.isEmpty())
       {
           MeasureInfo mi = measureInfoStack.peek();
           mi.setContextDataItems(dataItemNames) ;
       }
    }

    /**
     * Pops the top entry and keeps it only if no listed entry is equal to it, so repeated uses of
     * one measure with the same contexts and filters share one pushdown query. When the list is
     * not empty, the popped entry needs its context list set, because contains calls its equals.
     */
    public void removeMeasureInfoFromStack()
    {
       if (!measureInfoStack.isEmpty())
       {
           MeasureInfo mi = measureInfoStack.pop();
           if (! measureInfoList.contains(mi))
           {
                addMeasureInfoInRefiner(mi) ;
           }
       }
    }

    /**
     * Returns the entry being built, or null when none is open.
     */
    public MeasureInfo getMeasureInfoFromStack()
    {
       if (!measureInfoStack.isEmpty())
       {
           return measureInfoStack.peek();
       }
       return null ;
    }
}
