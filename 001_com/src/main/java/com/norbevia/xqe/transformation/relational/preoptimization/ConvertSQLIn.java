package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/** 
 * IN transformation
 */
public class ConvertSQLIn extends RQETransformation {
  
  /** 
   * Only IN lists with fewer values than this are converted.
   */
  public static final int MAX_IN_LIST_LENGTH = 10;
 
  /**
   * Constructor for an ConvertSQLIn query rewriter transformation.
   */
  public ConvertSQLIn() {
    mName = "Convert IN predicate to equivalent OR predicate.";
    mPassNumbers = new int[] {0};
    // Pass 0, on IN predicates only.
    mTypes = new int[] { SQLNodeTypeEnum.SQLIN };
  }

  /**
   * Apply this transformation to the passed in node.
   *
   * @param node the node
   * @param environment the XQE planning environment.
   */
  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
    IXQENodeFactory factory = environment.getNodeFactory();
    
    // Check for redundant NOT NOT parents
    trimNotNotParent(node);
    
    // Determine which parse subtree we will replace with the predicate subtree
    IXQEQueryNode parent = node.getParent();

    SQLComparison.SubType cmpTp = SQLComparison.SubType.EQUAL;
    SQLLogical.SubType lgTp = SQLLogical.SubType.OR;
    
    IXQEQueryNode toReplace = node;
    
    // If the IN predicate is contained in a NOT predicate, modify the parent
    if (
        parent != null && parent.getType() == SQLNodeTypeEnum.SQLLOGICAL) {
      if (((SQLLogical) parent).getSubType() == SQLLogical.SubType.NOT) {
        toReplace = parent;
        cmpTp = SQLComparison.SubType.NOTEQUAL;
        lgTp = SQLLogical.SubType.AND;
      }
    }
    
    // do the actual substitution
    toReplace.exchange(createPredicate(factory, node, cmpTp, lgTp));
  }

  /**
   * Trim redundant NOT NOT predicates before building the replacement tree.
   * 
   * @param node the tree node
   */
  protected void trimNotNotParent(IXQEQueryNode node) {
    // check parent exists
    IXQEQueryNode parent = node.getParent();
    if (parent == null) {
      return;
    }
    
    // check parent's parent exists
    IXQEQueryNode parentParent = parent.getParent();
    if (parentParent == null) {
      return;
    }

    // Remove both NOT parents as long as two are there
    while (
            parent.getType() == SQLNodeTypeEnum.SQLLOGICAL
            && ((SQLLogical) parent).getSubType() == SQLLogical.SubType.NOT
            && parentParent.getType() == SQLNodeTypeEnum.SQLLOGICAL
            && ((SQLLogical) parentParent).getSubType() == SQLLogical.SubType.NOT) {

      // extract both NOT parents
      parent.extract();
      parentParent.extract();
 
      // check if parent and parent's parent still exists
      parent = node.getParent();
      if (parent == null) {
        return;
      }
      parentParent = parent.getParent();
      if (parentParent == null) {
        return;
      }
    }
  }
  
/**
 * <pre>
 *    
 *                        ^                 ^
 *                        | ("or" or "and") | ("=" or "!=")
 *                        |                 |
 *    or("and")           |                 |
 *  /     \     <=>    pred1(<value>, 3) and pred2(<value>, 4) and .....
 * 3       4
 * 
 * </pre>
 * @param factory   the node factory 
 * @param node      the node that should be converted
 * @param cmpTp     the subtype of the comparison operator
 * @param lgTp      the subtype of the logical operator
 * @return the newly created subtree
 */
  private IXQEQueryNode createPredicate(IXQENodeFactory factory,
                                        IXQEQueryNode node,
                                        SQLComparison.SubType cmpTp,
                                        SQLLogical.SubType lgTp) {
    
    // Create the desired predicate for each node in the list
    // and combine them with logical nodes
    
    IXQEQueryNode predicate = null;
    
    // Init the <value>
    IXQEQueryNode exprNode = node.getChild(0);
   
    // Init the list of values, "3" and "4" in the example above
    IXQEQueryNode[] vList = node.getChild(1).getChildren();

    // The tree is left-deep: for values 3, 4, 5 it yields ((x = 3 OR x = 4) OR x = 5).
    for (int i = 0; i < vList.length; i++) {
      SQLComparison compareNode = (SQLComparison)
          factory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);

      // add the new values as childs to the new created node
      // the <subtype> is now either '=' or '!='
      compareNode.setSubType(cmpTp);
      
      // add the <value>
      compareNode.addChild(factory.
          deepCopyNode(exprNode));
      
      // add the next value
      compareNode.addChild(vList[i].detach());
      
      // if this is the first modified node just promote it
      // to the predicate
      if (predicate == null) {
        predicate = compareNode;
        
      // if the predicate already exists create 'or' or 'and'
      // and set the previous predicate and the new predicate
      // as childs
      } else {
        SQLLogical logicalNode = (SQLLogical)
            factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);

        logicalNode.setSubType(lgTp);

        // append the "old" or "and" node
        logicalNode.addChild(predicate);
        
        // append the new predicate node
        logicalNode.addChild(compareNode);
        
        // the resulting logical node adds another predicate :)
        predicate = logicalNode;
      }
    }
  
    // Returns null if the list is empty; the node condition only admits lists of literals.
    return predicate;
  }
 
  /**
   * Return true if node is 
   * <ul>
   *  <li>not supported on data source,</li>
   *  <li>of the form (SQLFid) IN (c1, c2, ... cN)
   *  <li>fewer than 10 elements in the list.
   * </ul>
   * 
   * @param node The IN node.
   * @param environment The planning environment.
   * 
   * @return true if node need to be converted; false otherwise.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    SQLQueryBlock qBlock = (SQLQueryBlock)
        node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource dataSource = qBlock.getDataSource();

    IXQEQueryNode child = node.getChild(1);

    // The tested value must be a plain column, the list a value list of fewer than 10 entries, and
    // the source unable to run IN.
    boolean status = dataSource != null
                     && node.getChild(0).getType() == SQLNodeTypeEnum.SQLFID
                     && child.getType() == SQLNodeTypeEnum.SQLVALUELIST
                     && child.getNumberChildren() < MAX_IN_LIST_LENGTH
                     && !node.isSupported(dataSource);

    if (status) {
      // Every list entry must be a literal; the loop stops at the first that is not.
      for (int i = 0; i < child.getNumberChildren() && status; i++) {
        status = child.getChild(i).getType() == SQLNodeTypeEnum.SQLLITERAL;
      }
    }

    if (status) {
      traceQueryCondition(status, "IN predicate needs to be converted.",
        trace);
    } else {
      traceQueryCondition(status, "IN predicate does not need to be converted.", trace);
    }

    return status;
  }
}
