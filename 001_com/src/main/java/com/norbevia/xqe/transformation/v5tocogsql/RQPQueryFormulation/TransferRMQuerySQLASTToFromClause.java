/*
 * Builds the SQL FROM clause of a query from the RMQuery sources it references.
 * passesNodeCondition and apply each collect the same sources, minus model-query-as-view sources,
 * into a sorted TreeSet without duplicates. They are the RMQuery nodes that model identifiers and
 * query item references resolve to in the projection list, both filter lists and the join path.
 * For each source, apply first runs itself on nested RQPQuery nodes that lack a FROM clause, then
 * adds the source's SQL AST with UNNEST range variables for multiset items. Embedded filters of
 * set operations become detail or summary filters of the query.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RMQueryItemRef;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLOption;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class TransferRMQuerySQLASTToFromClause extends RQPTransformation {
  
  public TransferRMQuerySQLASTToFromClause() {
   
    mName = "TransferRMQuerySQLASTToFromClause";
    mPassNumbers = new int[]{22};
    mTypes = new int[]{ RQPNodeTypeEnum.RQPQUERY, 
                        RQPNodeTypeEnum.RQPTABULARQUERY, 
                        RQPNodeTypeEnum.RQPSUMMARYQUERY,
                        RQPNodeTypeEnum.RQPFOOTERQUERY  };
    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // The TreeSet keeps each source once and is iterated in sort order, so FROM clause entries are
    // appended in that order.
    TreeSet<RQPNode> sources = new TreeSet<RQPNode>();
    getDataSourcesFromRQPQuery((RQPQuery) node, sources);
    removeAsviewMDQFromSource(sources);

    IXQEQueryNode fromClause = RQPUtilities.getFromClauseNode(node, environment.getNodeFactory());
    
    
      for (IXQEQueryNode s: sources){
        // nested queries without a from clause are processed first
        IXQEQueryNode[] rqpQueryNodes = s.getDescendantsOfType(RQPNodeTypeEnum.RQPQUERY, false);
        for(IXQEQueryNode rqpQuery : rqpQueryNodes){
            IXQEQueryNode subQueryFromClause = rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
            if(subQueryFromClause == null){
                // The recursive call does not go through passesNodeCondition; it completes the
                // nested query before the SQL AST of the enclosing source is generated.
                apply(rqpQuery, environment);
            }
        }

        generateSQLForQuerySubject(environment.getNodeFactory(), fromClause, (RMQuery)s);
        transferEmbeddedFilterOfSetOperation(environment, fromClause, s);
      }
    

  }
  
  /**
   * Only RMQUERYOPERATION sources have filters to transfer; they are added to the RQPQuery that
   * owns fromClause, not to the FROM clause itself.
   */
  private void transferEmbeddedFilterOfSetOperation(PlanningEnvironment environment, IXQEQueryNode fromClause, IXQEQueryNode source){
      if(source.getType() != RQPNodeTypeEnum.RMQUERYOPERATION){
          return;
      }
      RQPQuery rqpQuery = (RQPQuery) fromClause.getParent();
      IXQEQueryNode embeddedFilterList = source.getFirstChildByType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
      if (embeddedFilterList == null) {
          return;
      }
      
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      // Each embedded filter becomes a new detail filter wrapping a deep copy of its first child,
      // tagged with the operation's correlationName; filter definitions applied asNeeded are
      // marked optional.
      for(IXQEQueryNode filter: embeddedFilterList.getChildren()){
          V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
          if("filterDefinition".equals(((RMEmbeddedFilter)filter).getFilterType()) &&
                  ((RMEmbeddedFilter)filter).getApply().equals("asNeeded")){
              detailFilter.setPropertyValue("use", "optional");
          }
          detailFilter.addChild(nodeFactory.deepCopyNode(filter.getChild(0)));
          detailFilter.setPropertyValue("RMQueryOperationName", source.getPropertyValue("correlationName"));
          // Filters containing an aggregate go to the summary filter list, all others to the
          // detail filter list.
          if(RQPUtilities.hasAggregateInExpression(detailFilter)) {
              rqpQuery.addToSummaryFilterList(environment, detailFilter);}
          else {
              rqpQuery.addToDetailFilterList(environment, detailFilter);
          }
      }
  }
  
  /**
   * Matches are gathered first and removed after the loop, because removing from a TreeSet while
   * iterating it throws ConcurrentModificationException.
   */
  private void removeAsviewMDQFromSource(TreeSet<RQPNode> sources){
      List<RQPNode> toRemove = new ArrayList<RQPNode>();
      for (RQPNode source : sources) {
          if(((RMQuery)source).getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW){
              toRemove.add(source);
          }
      }
      sources.removeAll(toRemove);
  }
  
  private void generateSQLForQuerySubject(IXQENodeFactory nodeFactory, IXQEQueryNode fromClause, RMQuery qs) {
      // Generate a SQL native "query subject" node to add to the SQLFromClause node

    IXQEQueryNode sourceAST = qs.getSQLForQuerySubject(nodeFactory);
    // When the source yields no SQL AST, an XQERuntimeException is raised instead of leaving the
    // source out of the FROM clause.
    if (null == sourceAST) {
      throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
          "BuildFromClause.generateSQLForQuerySubject requires sourceAST");
    }

    // The table is appended before the UNNEST entries because the unnest step matches range
    // variables already in the FROM clause by name.
    CreateRQPQueryFromRMQuery.setNocache(sourceAST, qs);

    // add table
    fromClause.addChild(sourceAST);
    
    // add unnest table function for each multiset identifier used in the QS
    addUnnestTableFunctionForMultisetIdentifier(nodeFactory, fromClause, qs);
    
  }
  
  /**
   * For each query item with a count above zero in the first RMQUERYITEMLIST descendant, ensures
   * that every multiset item on its path has an UNNEST range variable, reusing one with the same
   * name. It then adds the item's identifier chain to the projection list of the range variable it
   * is read from.
   */
  private void addUnnestTableFunctionForMultisetIdentifier(IXQENodeFactory nodeFactory, IXQEQueryNode sqlFromClause, RMQuery rmQuery){
    IXQEQueryNode rmQIList = rmQuery.getFirstDescendantOfTypeOrdered(RQPNodeTypeEnum.RMQUERYITEMLIST, false);
    for(IXQEQueryNode rmQI : rmQIList.getChildrenOfType(RQPNodeTypeEnum.RMQUERYITEM)){
      RMQueryItem rmQueryItem = (RMQueryItem)rmQI;
      if( rmQueryItem.getCount() > 0){
        IMetadata queryItem = rmQueryItem.getQueryItem();
        List<IMetadata> multisetItems = RQPUtilities.getListOfMultisetItems(queryItem);
        LinkedList<SQLRangeVar> sqlRangeVars = new LinkedList<SQLRangeVar>();
        for(IMetadata multisetItem: multisetItems){
          boolean foundExistingUnnest = false;
          // Every FROM clause child is treated as an SQLRangeVar; a name match means an earlier
          // query item already unnested this multiset item.
          for(IXQEQueryNode child : sqlFromClause.getChildren()){
            if(((SQLRangeVar)child).getName().equals(multisetItem.getName())){
              sqlRangeVars.add((SQLRangeVar)child);
              foundExistingUnnest = true;
              break;
            }
          }
          if(!foundExistingUnnest){
            IMetadata parentQS = multisetItem.getParentObject();
            ArrayList<String> identifierChain = new ArrayList<String>();
            identifierChain.add(multisetItem.getName());
            
            // Walks up to a query subject or an enclosing multiset, whose name becomes the table
            // the UNNEST reads. Example: multiset tags under info under query subject Orders gives
            // chain tags, info, reversed to info, tags, with table Orders; if info were itself a
            // multiset, the chain is just tags and the table is info.
            while(!(parentQS instanceof IQuerySubject) && !parentQS.getDataType().isMultiset()){
              identifierChain.add(parentQS.getName());
              parentQS = parentQS.getParentObject();
            }
            
            SQLColumn column = (SQLColumn) nodeFactory.createNode(SQLNodeTypeEnum.SQLCOLUMN);
            column.setTableName(parentQS.getName());
            column.setName(multisetItem.getName());
            Collections.reverse(identifierChain);
            column.setIdentifierChain(identifierChain.toArray(new String[identifierChain.size()]));
            SQLTableFunction tableFunction = (SQLTableFunction) nodeFactory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
            tableFunction.setSubType(SQLTableFunction.SubType.UNNEST);
            SQLOption sqlOption = (SQLOption) nodeFactory.createNode(SQLNodeTypeEnum.SQLOPTION);
            sqlOption.setValue("WITHOUT ORDINALITY");
            tableFunction.addChild(sqlOption);
            // The range variable is named after the multiset item and stores its ID in fullQSName,
            // which retrieveRangeVarAssociatedWithQS and extractIdentifierChain later compare
            // against.
            SQLRangeVar sqlRangeVar = (SQLRangeVar) nodeFactory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
            sqlRangeVar.setName(multisetItem.getName());
            sqlRangeVar.setPropertyValue("fullQSName", multisetItem.getID());
            sqlRangeVar.addChild(tableFunction);
            tableFunction.addChild(column);
            // Called before addChild so the new range variable is never compared with itself.
            associateLateralSQLRangeVars(sqlRangeVar, parentQS.getName(), sqlFromClause);
            sqlFromClause.addChild(sqlRangeVar);
            sqlRangeVars.add(sqlRangeVar);
          }
        }
        // With no multiset items, the item is read from its query subject's range variable;
        // otherwise it comes from the last one collected, which is dropped when it lacks
        // fullQSName. If none is found, no projection is added.
        SQLRangeVar directRangeVar = null;
        if(sqlRangeVars.isEmpty()){
          directRangeVar = retrieveRangeVarAssociatedWithQS(sqlFromClause, rmQueryItem.getQuerySubject());
        } else {
          directRangeVar = sqlRangeVars.getLast();
          if(directRangeVar.getPropertyValue("fullQSName") == null){
            directRangeVar = null;
          }
        }
        if(directRangeVar != null){
          directRangeVar.addToProjectionList(extractIdentifierChain(directRangeVar, queryItem));
        }
      }
    }
  }
  
  /**
   * Returns the first SQLRangeVar child whose fullQSName equals the query subject's ID, or null;
   * children without fullQSName are skipped.
   */
  private SQLRangeVar retrieveRangeVarAssociatedWithQS(IXQEQueryNode sqlFromClause, IQuerySubject qs){
    for(IXQEQueryNode child : sqlFromClause.getChildren()){
      if(child instanceof SQLRangeVar){
        SQLRangeVar rangeVarChild = (SQLRangeVar)child;
        String qsName = null;
        if(child.getPropertyValue("fullQSName") != null){
          qsName = (String)rangeVarChild.getPropertyValue("fullQSName");
          if(qsName.equals(qs.getID())){
            return rangeVarChild;
          }
        }
      }
    }
    return null;
  }
  
  public static final String JSON_ARRAY_QI_NAME_SUFFIX = "[]";
  
  /**
   * Walks up from qi, prepending the last part of each parsed ID, until it reaches the object
   * whose ID is the range variable's fullQSName or runs out of parents; qi's own part is always
   * taken. Callers pass only range variables with fullQSName set. Example: city under addresses
   * under query subject Customer gives addresses, city for the Customer range variable but only
   * city for the addresses one.
   */
  private String extractIdentifierChain(SQLRangeVar rangeVar, IMetadata qi){
    LinkedList<String> nameParts = new LinkedList<String>();
    String currentRangeVarName = null;
    if(rangeVar.getPropertyValue("fullQSName") != null){
      currentRangeVarName= (String)rangeVar.getPropertyValue("fullQSName");
    }
    String id;
    do {
      id = qi.getID();
      String [] currentIdParts = UniqueNameParser.parseNoThrow(id);
      String namePart = currentIdParts[currentIdParts.length - 1];
      // A trailing [] is removed so the chain uses the plain item name.
      if(namePart.endsWith(JSON_ARRAY_QI_NAME_SUFFIX)){
        namePart=namePart.substring(0, namePart.length() - JSON_ARRAY_QI_NAME_SUFFIX.length());
      }
      nameParts.addFirst(namePart);
      qi = qi.getParentObject();
     } while(qi!=null && !currentRangeVarName.equals(qi.getID()));
    return UniqueNameGenerator.createUniqueName(  nameParts.toArray(new String[nameParts.size()]) );
  }

  /**
   * Scans existing range variables from last to first; each one whose name matches dependentName
   * records the new range variable as lateral, and the new one is flagged lateral. With no match,
   * the flag is left unset here.
   */
  private void associateLateralSQLRangeVars(SQLRangeVar sqlRangeVar,
      String dependentName, IXQEQueryNode sqlFromClause) {
    IXQEQueryNode[] existingSQLRangeVarNodes = sqlFromClause.getChildrenOfTypesOrdered(new int[]{SQLNodeTypeEnum.SQLRANGEVAR});
    for(int i = existingSQLRangeVarNodes.length-1; i >=0; i--){
      SQLRangeVar current = (SQLRangeVar)existingSQLRangeVarNodes[i];
      if(SQLBinderUtil.compareIdentifiers(dependentName, current.getName(), true)){
        current.addLateralSQLRangeVars(sqlRangeVar.getName());
        sqlRangeVar.setLateral(true);
      }
    }
  }

  /**
   * Adds each RMQuery that a bound model identifier or an RMQueryItemRef under the first child of
   * childtype resolves to through the query's RMQueryList; references resolving to null are
   * skipped, and a missing child adds nothing.
   */
  private void getDataSourcesFromChildOfType(RQPQuery query,
      int childtype,
      TreeSet<RQPNode> sources) {
    IXQEQueryNode childNode = query.getFirstChildByType(childtype);
    if (childNode == null) {
      return;
    }
    RMQueryList rmQueryList = RQPUtilities.getRMQueryList(query);

    List<IXQEQueryNode> modelIds = childNode.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, RQPNodeTypeEnum.RQPQUERY);
    for (IXQEQueryNode q : 	modelIds) {
    	V5BoundModelIdentifier v5Id = (V5BoundModelIdentifier)q;
    	RMQuery rmQuery = rmQueryList.getRMQuery(v5Id);
    	if(rmQuery != null) {
    		sources.add(rmQuery);
    	}
    }

		List<IXQEQueryNode> rmQueryItemRefs = childNode.getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RMQUERYITEMREF, true);
    for (IXQEQueryNode q : 	rmQueryItemRefs) {
    	RMQueryItemRef rmQueryItemRef = (RMQueryItemRef)q;

    	RMQuery rmQuery = rmQueryList.getRMQuery(rmQueryItemRef);
    	if(rmQuery != null) {
    		sources.add(rmQuery);
    	}
    }
  
  }

  private void getDataSourcesFromRQPQuery(RQPQuery query, TreeSet<RQPNode> sources) {
    getDataSourcesFromChildOfType(query, RQPNodeTypeEnum.RQPPROJECTIONLIST, sources);
    getDataSourcesFromChildOfType(query, RQPNodeTypeEnum.RQPDETAILFILTERLIST, sources);
    getDataSourcesFromChildOfType(query, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST, sources);
    getDataSourcesFromChildOfType(query, RQPNodeTypeEnum.RQPJOINPATH, sources);
  }
  
  /**
   * Recomputes the same source set as apply, so both must filter sources identically; an empty set
   * means there is no FROM clause work for this query.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    if (!super.passesNodeCondition(node, environment)) {
      return false;
    }
    XQETrace xqeTrace = environment.getTrace();
    String reasoning=null;

    TreeSet<RQPNode> sources = new TreeSet<RQPNode>();
    getDataSourcesFromRQPQuery((RQPQuery) node, sources);
    removeAsviewMDQFromSource(sources);
    if (sources.isEmpty()) {
    	reasoning="This RQPQuery does not refer directly to dbQuerySubjects.";
        traceNodeCondition(false, reasoning, xqeTrace);
        return false;
    }

    reasoning="This RQPQuery refers directly to dbQuerySubjects.";
    traceNodeCondition(true, reasoning, xqeTrace);	
    return true;
  }
}
