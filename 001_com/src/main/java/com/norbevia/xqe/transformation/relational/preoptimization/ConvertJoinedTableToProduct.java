package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProduct;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Transforms a joined table that was created during Explicit Join
 * handling into an SQL Product and re-writes the join to a filter predicate.
 *
 * Applies to left-nested inner joins.
 */
public class ConvertJoinedTableToProduct extends RQETransformation {
  public ConvertJoinedTableToProduct() {
    this(3);   
  }

  /**
   * @param pass to apply
   */
  public ConvertJoinedTableToProduct(int pass) {
    mName = "ConvertJoinedTableToProduct.";
    mPassNumbers = new int[] {pass};
    mTypes = new int[] {SQLNodeTypeEnum.SQLJOIN};
  }

  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
    // Replace the join with a product and filter
    XQENodeFactory nodeFactory = environment.getNodeFactory();
    SQLProduct product = (SQLProduct) nodeFactory.createNode(SQLNodeTypeEnum.SQLPRODUCT);
    SQLFilter filter = (SQLFilter) nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);

    // flatten the join
    List<Integer> list = doTransformation((SQLJoin) node, product, filter, nodeFactory);

    // if we're already attached at the filter, don't create another.
    if (node.getParent().getType() != SQLNodeTypeEnum.SQLFILTER) {
      node.exchange(filter);
      filter.addChild(product, 0);
    } else {
      // already within a filter.
      SQLQueryNode wherePredicate = (SQLQueryNode) node.getParent().getChild(1);
      List <SQLFid> fids = wherePredicate.getFieldIdentifiers();
      // Fids in the existing WHERE predicate still point at the join's sources and have to be
      // renumbered for the product.
      recalculateFIDs(list, fids);
      
      SQLLogical logical = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
      logical.setSubType(SQLLogical.SubType.AND);
      
      wherePredicate.insertParent(logical);
      logical.addChild(filter.getChild(0).detach(), 0);
      node.exchange(product);
    }
    
    // Fix the fids
    SQLQueryNode qblock = (SQLQueryNode) product.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    
    // Fids anywhere below these anchor types in the block may reference the old join sources.
    int anchorTypes []= {SQLNodeTypeEnum.SQLQUERYBLOCK, SQLNodeTypeEnum.SQLSUBQUERY, SQLNodeTypeEnum.SQLFILTER};
    List <SQLFid> fids = qblock.getFieldIdentifiers(anchorTypes);
    recalculateFIDs(list, fids);
  }

  /**
   * Flattening affects fids such that the vci source needs recalculation.
   * Other fields in the fid remain the same.
   * @param columnCount number of columns of each source of the product
   * @param fids the fids to update
   */
  private void recalculateFIDs(List<Integer>columnCount, List<SQLFid> fids) {
    // Maps each fid to the product source whose cumulative column range holds its virtual column
    // number. Example: counts [3,2] put virtual column 4 in source 1. If a number is past the
    // total, the fid keeps its source number.
    for (SQLFid fid : fids) {
      int sourceNo = 0;
      int columnTotal = 0;
      for (Integer count : columnCount) {
        columnTotal += count.intValue();
        if (fid.getVirtualColumnNo() < columnTotal) {
          fid.setSourceNo(sourceNo);
          break;
        }
        sourceNo++;
      }
    }
  }

  /**
   * Tests if the explicit inner join should be converted to an implicit join.
   *
   * @param node the join node to check
   * @param environment the environment that the planner is using
   * @return true if it should pass the condition and be converted to implicit
   */
  public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
    final XQETrace trace = environment.getTrace();
    SQLJoin jNode = (SQLJoin) node;
    SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IXQEQueryNode parent = node.getParent();
    SQLJoin.Hint hint = jNode.getHint();
    // Only the outermost join of a nested chain is converted, and only if it has no explicit hint.
    boolean status = ((parent.getType() != SQLNodeTypeEnum.SQLJOIN) &&
                      (parent.getType() != SQLNodeTypeEnum.SQLPRODUCT) &&
                      (hint == SQLJoin.Hint.DEFAULT)
                      );
    // Check if the left joined expr is an inner join expression.
    if (status) {
      status = isLeftNestedInnerJoinExpr(jNode);
    }
    List<String> list = new LinkedList<String>();
    if (status) {
    	// With a single data source, the join is converted only when that source cannot express
    	// the join.
    	if ( qBlock.getDataSourceList().size() == 1) {
        // If the datasource does not support explicit joins, then do the
        // conversion that way. If the datasource does support explicit joins,
        // then look at the rest of the conditions below.
        status = (!SQLJoin.isFeatureSupported(
          jNode, qBlock.getDataSource().getCapabilities()) || 
          !jNode.isSupported(qBlock.getDataSource(), list));
      }
      else {
        // Convert if the left input is itself a join.
        status = (( node.getChild(0).getType() == SQLNodeTypeEnum.SQLJOIN ));

        // Otherwise, check whether a simple filter above this join is on
        // one of its join columns. If it is, convert the join.
        if ( !status )  {
          SQLJoin join = (SQLJoin)node;
          // The return value is ignored.
          join.getJoinType();
          IRelationship.JoinFilterType jft =
            (IRelationship.JoinFilterType)join.getPropertyValue(
                "joinFilterType");

          boolean filterJoinOptimization = false;
          if (jft == IRelationship.JoinFilterType.FILTER_TYPE_IN ||
              jft == IRelationship.JoinFilterType.FILTER_TYPE_BETWEEN ||
              jft == IRelationship.JoinFilterType.FILTER_TYPE_TABLE) {
            filterJoinOptimization = true;
          }
          List<filterWrapper> simpleFactors = new ArrayList<filterWrapper>();
          IXQEQueryNode joinPredicate = join.getChild(2);
          SQLFid leftFid = null;
          SQLFid rightFid = null;
          // The filter-column match applies only to a plain fid-to-fid join predicate.
          if (!filterJoinOptimization &&
              joinPredicate.getChild(0).getType() == SQLNodeTypeEnum.SQLFID &&
              joinPredicate.getChild(1).getType() == SQLNodeTypeEnum.SQLFID ) {
            leftFid = (SQLFid)joinPredicate.getChild(0);
            rightFid = (SQLFid)joinPredicate.getChild(1);
          }

          if ((leftFid != null) && (rightFid != null))  {
            // Walks up the chain of filters directly above the join and collects comparisons of a
            // fid with a literal.
            while (parent.getType() == SQLNodeTypeEnum.SQLFILTER) {
              SQLFilter factor = (SQLFilter) parent;
              IXQEQueryNode predicate = factor.getPredicate();
              if (predicate.getType() == SQLNodeTypeEnum.SQLCOMPARISON) {
                SQLComparison comparison = (SQLComparison) predicate;
                SQLComparison.SubType subType = comparison.getSubType();
                if ( subType ==  SQLComparison.SubType.EQUAL ||
                     subType ==  SQLComparison.SubType.LESS ||
                     subType ==  SQLComparison.SubType.LESSEQUAL ||
                     subType ==  SQLComparison.SubType.GREATER ||
                     subType ==  SQLComparison.SubType.GREATEREQUAL  ) {
                  if ((predicate.getChild(0).getType()==SQLNodeTypeEnum.SQLFID) &&
                      (predicate.getChild(1).getType()==SQLNodeTypeEnum.SQLLITERAL)){
                    simpleFactors.add(new filterWrapper(factor));
                  } else  if ((predicate.getChild(1).getType()==SQLNodeTypeEnum.SQLFID) &&
                      (predicate.getChild(0).getType()==SQLNodeTypeEnum.SQLLITERAL)){
                    simpleFactors.add(new filterWrapper(factor));
                  }
                }
              }

              // Look at the parent.
              parent = parent.getParent();
            }
          }

          filterWrapper sFactor = null;
          for ( int i = 0; i < simpleFactors.size(); i++ ) {
            sFactor = simpleFactors.get(i);
            // It's a match if the source number and virtual column number
            // are the same.
            if ( ((sFactor.getSourceNo() == leftFid.getSourceNo()) &&
                  (sFactor.getVirtualColumnNo() == leftFid.getVirtualColumnNo())) ||
                 ((sFactor.getSourceNo() == rightFid.getSourceNo()) &&
                  (sFactor.getVirtualColumnNo() == rightFid.getVirtualColumnNo())) ) {
              // We found a match, convert this node.
              status = true;
              break;
            }
          }
        }
      }

      // Also convert if the governor asks for the implicit join syntax.
      Governors governor = node.getGovernors();
      // An implicit join-syntax governor forces the conversion whenever the join shape allows it.
      status = status || (governor != null &&
                          (governor.getSqlJoinSyntax() ==
                           Governors.SqlJoinSyntax.IMPLICIT));
            
    }
    if (status) {
      traceQueryCondition(status, "Explicit inner join needs to be converted to an implicit join." + 
                        SQLQueryNode.getUnsupportedReason(list), trace);
    } else {
      traceQueryCondition(status, "Explicit inner join does not need to be converted to an implicit join.", trace);
    }
    return status;
  }

  /**
   * True only when every join down the left spine is INNER and no right input is itself a join.
   */
  private boolean isLeftNestedInnerJoinExpr(SQLJoin node) {
    boolean status = (node.getJoinType() == SQLJoin.SubType.INNER);
    if (status) {
      status = (((node.getChild(0)).getType() != SQLNodeTypeEnum.SQLJOIN) ||
                 isLeftNestedInnerJoinExpr((SQLJoin)node.getChild(0)));
    }
    if (status) {
      status = ((node.getChild(1)).getType() != SQLNodeTypeEnum.SQLJOIN);
    }
    return status;
  }

  /**
   * Recursively moves the join inputs into the product from left to right and ANDs the join
   * predicates into the filter, returning the column count for each input.
   */
  private List<Integer> doTransformation(SQLJoin node,
                       SQLProduct product,
                       SQLFilter filter,
                       XQENodeFactory nodeFactory) {
    List<Integer> list = new ArrayList<Integer>();
    
    // Detaching or extracting child 0 shifts the next child into slot 0, so index 0 is read on
    // every pass.
    for (int i=0; i<2; i++) {
      SQLQueryNode child = (SQLQueryNode) node.getChild(0);
      if (child.getType() == SQLNodeTypeEnum.SQLJOIN) {
        // A join in the right input position would be a bushy join, and this flattening cannot
        // keep its source order.
        if (i != 0) {
          // oops, there is possibly a bushy join here.  We can't allow these.
          throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "i != 0" );
        }
        list.addAll(doTransformation((SQLJoin) child, product, filter, nodeFactory));
        // After recursion only the nested join node is left, so extracting it pulls nothing else
        // along.
        child.extract();
      } else {
        child.detach();
        product.addChild(child);
        list.add(child.getQueryItemList().size());
      }
    }
        
    // By now, we only have the filter left
    SQLQueryNode joinPredicate = (SQLQueryNode) node.getChild(0).detach();
    
    // Recalculate the source numbers of the predicate's fids.
    List <SQLFid> fids = joinPredicate.getFieldIdentifiers();
    recalculateFIDs(list, fids);

    if (filter.getNumberChildren() > 0) {
      // filter already has a predicate, so create logical and
      SQLLogical logical = (SQLLogical) nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
      logical.setSubType(SQLLogical.SubType.AND);
      logical.addChild(joinPredicate);
      // The earlier, inner predicates go after this join's predicate in the AND.
      logical.addChild(filter.getChild(0).detach());
      filter.addChild(logical);
    } else {
      filter.addChild(joinPredicate);
    }
    return list;
  }
  
  /**
   * Private wrapper for filter factors we want to extract.
   */
  private final class filterWrapper { 
    
    private SQLFilter factor = null;
    private SQLComparison predicate = null;
    private SQLFid fid = null;
    
    filterWrapper(SQLFilter theFactor) {
      factor = theFactor;
      predicate = (SQLComparison) factor.getPredicate();
      
      // The fid is the operand opposite the literal.
      if ((predicate.getChild(0).getType() == SQLNodeTypeEnum.SQLLITERAL))    {
        fid = (SQLFid) predicate.getChild(1);
      } else if ((predicate.getChild(1).getType() == SQLNodeTypeEnum.SQLLITERAL)) {
        fid = (SQLFid) predicate.getChild(0);
      }
    }
    /**
     * @return source no.
     */
    public int getSourceNo() {
      return fid.getSourceNo();
    }
    
    /**
     * 
     * @return vci
     */
    public int getVirtualColumnNo() {
      return fid.getVirtualColumnNo();
      
    }
    
  }
  
}
