/*
 * Rewrites an IN predicate whose right side is a subquery into an XSearch run-tree node during
 * pass 7. The subquery is first replaced by a distinct XSort that sorts on every column of the
 * subquery's row type, with nulls last. A distinct node directly under that sort is removed.
 * passesNodeCondition requires the subquery as the second child, and passesQueryCondition blocks
 * vectorized contexts.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.OrderBy;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XSearch;
import com.norbevia.xqe.runtree.relational.XSort;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Description: This transformation will be applied for SQLComparison node where the sub-type is 'IN'.
 */
public class GenerateXSearch extends RQETransformation {
    public GenerateXSearch() {
        mName = "Generate XSearchNode node.";
        mPassNumbers = new int[] {7};
        mTypes = new int[] {SQLNodeTypeEnum.SQLIN};
    }


    /**
     * Two run-tree nodes are built: the search replaces the IN node itself, and the sort replaces
     * its subquery operand.
     */
    public void apply(final IXQEQueryNode node, final IPlanningEnvironment planningEnvironment) {
          IXQENodeFactory factory = planningEnvironment.getNodeFactory();
       
          XSearch xSearch = (XSearch) factory.createXNode(XNodeTypeEnum.XSEARCH);
          
          //keeping the sorting distinct logic here.
          XSort xSort = (XSort) factory.createXNode(XNodeTypeEnum.XSORT);
          // Marking the sort distinct removes duplicate rows from the subquery result before the
          // search uses it.
          xSort.setDistinct(true);
                   
          int numberOfCols = 1;        
          // The subquery's data type is cast to RowType, so its column count sets the number of
          // sort keys; the initial value of 1 is always overwritten.
          IDataType dType = ((SQLSubQuery)node.getChild(1)).getDataType();
          numberOfCols = ((RowType)dType).getNumberColumns();
          
          
          OrderBy[] orderByList = new OrderBy[numberOfCols];          
          // One key is made per column, in column order. For a two-column subquery this gives keys
          // on columns 0 and 1, each with flag true and nulls last.
          for(int i = 0; i < numberOfCols; i++ )
          {
              orderByList[i] = new OrderBy(i, true, SQLSortKey.NullOrdering.NULLS_LAST );
          }
          xSort.setSortKeyList(orderByList);

          // The subquery operand is exchanged for the sort, and the sort's children are inspected
          // right after this.
          node.getChild(1).exchange(xSort, true);
          
          //Remove the sort's first child if it is of type 501022 or 301008.
          if (xSort.getChild(0).getType() == XNodeTypeEnum.XDISTINCT || xSort.getChild(0).getType() == SQLNodeTypeEnum.SQLDISTINCT) {
                      xSort.getChild(0).extract();
          }

          // The IN node is exchanged for the search only after its operand has been rebuilt.
          node.exchange(xSearch, true);          
    }

    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment) {
          XQETrace trace = planningEnvironment.getTrace();
          // Only the second child's type is checked, so an IN over a literal value list fails
          // here.
          boolean status = node.getChild(1).getType() == SQLNodeTypeEnum.SQLSUBQUERY; //this is IN predicate?
          
           if(status) {
              this.traceQueryCondition(status, "Comparison node is an IN predicate.", trace);
          } else {
              this.traceQueryCondition(status, "Comparison node is not an IN predicate.", trace);
          }
          
          return status;
    }
    
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment planningEnvironment){
          XQETrace trace = planningEnvironment.getTrace();
          XValueDecoration valueDecorationNode = (XValueDecoration)node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
          // A missing decoration ancestor counts as not vectorized, so the node passes.
          boolean status = valueDecorationNode == null || !valueDecorationNode.isVectorized();
          if(status){
              this.traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
          }else{
              this.traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
          }
          return status;
    }
}
